/*
 * Covers the login screen from form checks through logout to a resumed session. submit fills the
 * form and presses the button, then checks that the progress overlay and loader show. It waits
 * until the overlay hides or the activity finishes and returns the text of the latest alert
 * dialog, or null if there is none. A connection failure is forced by pointing the API base system
 * property at an unreachable address, and the property is restored before the next call. The order
 * matters: the successful login stores the session that logout removes, and a saved session is set
 * last to test resuming.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    /**
     * The package's launch intent starts ActivityLogin the way the home screen would.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static String submit(ActivityLogin login, String phone, String password) {
        ((EditText) login.findViewById(R.id.edit_login_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.edit_login_password)).setText(password);
        login.findViewById(R.id.button_login_submit).performClick();
        View overlay = login.findViewById(R.id.fl_dialog_progress);
        View loader = login.findViewById(R.id.img_login_loader);
        // Checked right after the click, so the request must still be running at this point.
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, loader.getVisibility());
        // An error hides the overlay while a success finishes the activity, and either ends the
        // wait.
        Stand.waitFor("login answer", () -> overlay.getVisibility() != View.VISIBLE || login.isFinishing());
        assertEquals(View.GONE, loader.getVisibility());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's own text view holds the message. On success the caller ignores this value.
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.dialog_text)).getText().toString();
    }

    @Test
    public void logInResumeAndLogOut() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, launcher()).setup().get();
        Button go = login.findViewById(R.id.button_login_submit);
        ((EditText) login.findViewById(R.id.edit_login_phone)).setText("+79990000001");
        ((EditText) login.findViewById(R.id.edit_login_password)).setText("short");
        // With a five-character password the submit button stays disabled.
        assertFalse(go.isEnabled());

        String address = System.getProperty(Api.BASE_PROPERTY);
        // Nothing listens on port 1 of localhost, so the request fails and the generic failure
        // text is expected.
        System.setProperty(Api.BASE_PROPERTY, "https://localhost:1");
        assertEquals(login.getString(R.string.lang_login_fail), submit(login, "+79990000001", "secret1"));
        System.setProperty(Api.BASE_PROPERTY, address);
        // The base is back on the stub, so a wrong password gets the password error instead.
        assertEquals(login.getString(R.string.lang_login_password_error), submit(login, "+79990000001", "wrong-password"));

        assertTrue(go.isEnabled());
        submit(login, "+79990000001", "secret1");
        // A successful login finishes the login screen and opens the dialogs screen.
        assertTrue(login.isFinishing());
        ActivityDialogs dialogs = Stand.next(login, ActivityDialogs.class);
        // after login: the push id reaches the server and the counters reach the bottom panel
        Stand.waitFor("push id and badges", () -> stub.device(1) != null
                && ((TextView) dialogs.findViewById(R.id.text_new_friends)).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) dialogs.findViewById(R.id.text_new_friends)).getText().toString());
        assertEquals("1", ((TextView) dialogs.findViewById(R.id.text_new_messages)).getText().toString());

        // log out from the settings tab: back to the login form, session gone
        dialogs.findViewById(R.id.bottom_settings).performClick();
        ActivitySettings settings = Stand.next(dialogs, ActivitySettings.class);
        settings.findViewById(R.id.logout_bottom).performClick();
        Stand.next(settings, ActivityLogin.class);
        // The key "login_acess_token" is read exactly as spelled. A null value means the session
        // was cleared.
        assertNull(PreferenceManager.getDefaultSharedPreferences(settings).getString("login_acess_token", null));
        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class, launcher()).setup().get();
        // With no session, a fresh launch stays on the login form and starts nothing.
        assertNull(shadowOf(again).getNextStartedActivity());

        // a saved session opens the dialogs at once, with no login call
        Stand.saveSession("+79990000002", "secret2");
        // With a session saved beforehand, launching goes straight to the dialogs screen.
        ActivityLogin resumed = Robolectric.buildActivity(ActivityLogin.class, launcher()).setup().get();
        Intent next = shadowOf(resumed).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(ActivityDialogs.class.getName(), next.getComponent().getClassName());
    }
}
