/*
 * Exercises the Api client against the server that Stand.start launches once for the class: login
 * success and failure, token and signature errors, the three reply shapes, and what calls return
 * when the base address points at a closed port. The single test depends on its order, because
 * Api.getInstance is shared, its token, uid and secret are set partway through, and its base
 * address is left unreachable at the end.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    @Test
    public void repliesAndErrors() throws Exception {
        Api api = Api.getInstance();
        Api.ApiLoginResult login = api.login(0, "+79990000001", "secret1");
        assertTrue(login.success);
        assertEquals(1, login.uid);
        assertEquals("invalid_client", api.login(0, "+79990000001", "nope123").error);

        // not logged in yet: the server refuses the token
        Api.ApiResult refused = api.getSystemInfo(0, new Api.RequestSend());
        assertFalse(refused.success());
        assertEquals(5, refused.error_code);

        // The login reply carries the token, uid and secret that later calls sign with. The secret
        // is first spoiled to get a signature error, then restored.
        api.setAccessToken(login.access_token);
        api.setUid(login.uid);
        // a wrong secret signs the call wrongly
        api.setSecret("x" + login.secret);
        assertEquals(4, api.getSystemInfo(0, new Api.RequestSend()).error_code);
        api.setSecret(login.secret);

        // Each reply shape lands in its own field. An object goes to responseObject, an array to
        // responseArray and a number to responseInt, so each check reads the field for its call.
        Api.ApiResult object = api.getSystemInfo(0, new Api.RequestSend());
        assertTrue(object.success());
        assertEquals(1, object.responseObject.getInt("fr"));
        Api.ApiResult array = api.searchContacts("+7 999 000-00-02", new Api.RequestSend());
        assertEquals(2, array.responseArray.getJSONObject(0).getInt("uid"));
        Api.ApiResult number = api.createChat(0, "2,3", new Api.RequestSend());
        assertTrue(number.responseInt > 0);
        Api.ApiResult error = api.getMessages(0, 0, 999, 0, new Api.RequestSend());
        assertFalse(error.success());
        assertEquals(15, error.error_code);

        // no server: request methods give a failed result, never null; a raw request gives null
        System.setProperty(Api.BASE_PROPERTY, "https://localhost:1");
        Api.ApiResult down = api.checkPhone("+79991112233", new Api.RequestSend());
        assertNotNull(down);
        assertEquals(-1, down.error_code);
        assertNull(api.reqRequest("https://localhost:1/im", Api.Method.GET, "", 1000, true));
        assertEquals("internet_error", api.login(0, "+79990000001", "secret1").error);
    }
}
