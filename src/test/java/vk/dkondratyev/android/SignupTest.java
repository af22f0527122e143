/*
 * Walks a new user through the two signup screens against a stub server that asks for a captcha
 * past one message a minute, then logs in with the new account. The first screen checks the phone
 * as it is typed: a phone already in use gives an error toast and mark, and go is enabled only
 * once a new, non-empty phone is accepted. The second screen rejects a wrong code, asks for a new
 * one, then accepts the code the stub issued and saves the phone for the login screen. The test
 * ends in settings and a chat, where a second message brings up ActivityCaptcha and the typed code
 * lets it through.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        // A flood limit of 1 makes the second message sent within a minute need a captcha, which
        // the chat step at the end relies on.
        stub = Stand.start(1);
    }

    @Test
    public void signUpLogInAndAnswerCaptcha() throws Exception {
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, LoginTest.launcher()).setup().get();
        login.findViewById(R.id.ll_login_registerbox).performClick();
        // The controller is kept so that the screen can be paused and resumed later.
        ActivityController<ActivitySignup> screen1 = Robolectric.buildActivity(ActivitySignup.class,
                shadowOf(login).getNextStartedActivity()).setup();
        ActivitySignup step1 = screen1.get();
        EditText phone = step1.findViewById(R.id.edit_reg_phone);
        ImageView phoneMark = step1.findViewById(R.id.img_reg_phone);
        Button go1 = step1.findViewById(R.id.button_reg_go);

        // a phone another user has is refused with its message
        phone.setText("+79990000004");
        Stand.waitFor("phone refused", () -> step1.getString(R.string.lang_reg_phone_already_use).equals(Stand.toast()));
        // The mark beside the phone is the error drawable resource.
        assertEquals(R.drawable.img_error, shadowOf(phoneMark.getDrawable()).getCreatedFromResId());

        // after the screen was away, a new phone is checked; an emptied one disables go again
        screen1.pause().resume();
        // The phone must be checked again after the pause and resume; name and surname are filled
        // in before go is expected to enable.
        phone.setText("+79995550011");
        ((EditText) step1.findViewById(R.id.edit_reg_name)).setText("Сергей");
        ((EditText) step1.findViewById(R.id.edit_reg_surname)).setText("Новиков");
        Stand.waitFor("phone accepted", go1::isEnabled);
        // Emptying an accepted phone disables go again.
        phone.setText("");
        Stand.waitFor("phone emptied", () -> !go1.isEnabled());
        phone.setText("+79995550011");
        Stand.waitFor("phone accepted again", go1::isEnabled);
        go1.performClick();
        ActivitySignup2[] step2 = new ActivitySignup2[1];
        // Step 2 starts only after a server call, and Stand.next fails if nothing has started yet,
        // hence the wait.
        Stand.waitFor("step 2", () -> shadowOf(step1).peekNextStartedActivity() != null);
        step2[0] = Stand.next(step1, ActivitySignup2.class);
        ActivitySignup2 s2 = step2[0];
        EditText code = s2.findViewById(R.id.edit_reg_code);
        EditText password = s2.findViewById(R.id.edit_reg_pass);
        Button go2 = s2.findViewById(R.id.button_reg_go);

        // a wrong code
        code.setText("00");
        password.setText("newpass1");
        // Go is enabled for any code with a password; only the server catches the wrong code.
        assertTrue(go2.isEnabled());
        go2.performClick();
        Stand.waitFor("wrong code", () -> s2.getString(R.string.lang_reg_phone_code_incorrect).equals(Stand.toast()));

        // a new code, then the right one: registered, back to login with the phone filled in
        s2.findViewById(R.id.button_reg_getcode).performClick();
        Stand.waitFor("new code", () -> s2.getString(R.string.lang_get_new_code_ok).equals(Stand.toast()));
        // The stub keeps the issued code per phone, and reading it there takes the place of the
        // SMS.
        code.setText(stub.signupCode("+79995550011"));
        go2.performClick();
        Stand.waitFor("registered", s2::isFinishing);
        assertEquals(s2.getString(R.string.lang_reg_ok), Stand.toast());
        // The phone is saved under "login", and the login screen below shows it already filled in.
        assertEquals("+79995550011", PreferenceManager.getDefaultSharedPreferences(s2).getString("login", null));

        ActivityLogin again = Robolectric.buildActivity(ActivityLogin.class, LoginTest.launcher()).setup().get();
        assertEquals("+79995550011", ((EditText) again.findViewById(R.id.edit_login_phone)).getText().toString());
        ((EditText) again.findViewById(R.id.edit_login_password)).setText("newpass1");
        again.findViewById(R.id.button_login_submit).performClick();
        Stand.waitFor("logged in", again::isFinishing);
        ActivityDialogs dialogs = Stand.next(again, ActivityDialogs.class);

        // Settings shows the new account's own name and photo, which opens in the viewer
        HiApi hiApi = HiApi.getInstance();
        // The own record loads asynchronously; its id stays 0 until it arrives.
        Stand.waitFor("own record", () -> hiApi.getUserData(hiApi.getCurrentUserId()).id != 0);
        dialogs.findViewById(R.id.bottom_settings).performClick();
        ActivitySettings settings = Stand.next(dialogs, ActivitySettings.class);
        assertEquals("Сергей Новиков", Stand.texts(settings.findViewById(R.id.profile)).trim());
        settings.findViewById(R.id.ava).performClick();
        Intent viewer = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityAttachPhotos.class.getName(), viewer.getComponent().getClassName());
        // A new account gets u0.png, unlike uid 1's u1_big.png.
        assertTrue(viewer.getStringExtra("url").endsWith("/files/u0.png"));

        // the second message in a minute asks for a captcha; the typed code lets it through
        ActivityMessagesShow chat = Stand.open(ActivityMessagesShow.class, new Intent().putExtra("uid", 1L)
                .setClassName("vk.messenger.android", ActivityMessagesShow.class.getName()));
        ListView list = chat.findViewById(R.id.list_messages);
        // The first message stays within the flood limit of 1.
        ForwardAttachTest.send(chat, list, "Привет, я Сергей");
        ((EditText) chat.findViewById(R.id.edit_messages_text)).setText("Ты меня помнишь?");
        // The second message within the minute makes the chat start ActivityCaptcha for a result,
        // matched here by class name.
        chat.findViewById(R.id.button_messages_add).performClick();
        Intent ask = Stand.nextForResult(chat, ActivityCaptcha.class.getName());
        ActivityCaptcha captcha = Robolectric.buildActivity(ActivityCaptcha.class, ask).setup().get();
        ((EditText) captcha.findViewById(R.id.edit_captcha)).setText(stub.captchaCode(ask.getStringExtra("reqid")));
        captcha.findViewById(R.id.button_captcha_send).performClick();
        assertTrue(captcha.isFinishing());
        // Waits until the message's row has a positive mid.
        Stand.waitFor("sent after the captcha", () -> MessagesTest.find(list, "Ты меня помнишь?").mid > 0);
    }
}
