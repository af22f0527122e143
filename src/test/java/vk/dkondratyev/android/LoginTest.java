package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @BeforeClass
    public static void server() throws Exception {
        Stand.start();
    }

    @Test
    public void logInFailAndSucceed() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityLogin login = Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();
        EditText phone = login.findViewById(R.id.edit_login_phone);
        EditText password = login.findViewById(R.id.edit_login_password);
        Button go = login.findViewById(R.id.button_login_submit);

        phone.setText("+79990000002");
        password.setText("wrong");
        assertFalse(go.isEnabled());
        password.setText("wrong-password");
        assertTrue(go.isEnabled());
        go.performClick();
        View overlay = login.findViewById(R.id.fl_dialog_progress);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        Stand.waitFor("login error", () -> overlay.getVisibility() != View.VISIBLE);

        password.setText("secret2");
        go.performClick();
        Stand.waitFor("dialogs screen", () -> shadowOf(login).getNextStartedActivity() != null || login.isFinishing());
        System.out.println("finishing " + login.isFinishing());
    }
}
