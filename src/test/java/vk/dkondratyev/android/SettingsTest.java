/*
 * Checks the settings screen for the uid-1 user: the shown name, the avatar opening in the photo
 * viewer, changing the avatar by camera and by gallery, and the notification switches as the push
 * handler applies them. changePhoto drives the avatar's context menu and answers the intent it
 * starts with a freshly written PNG. It then checks that the server's photo URL changed and
 * matches the user record the app caches. The Gallery provider returns the static picture file, so
 * picture has to be set before the gallery item is picked.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.ImageView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static ApiStub stub;
    /**
     * Set by the test and read by Gallery.query.
     */
    static File picture;

    /** the gallery's images, as the media provider gives them */
    public static class Gallery extends Stand.Provider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Gives one row whatever the uri, projection or selection, so any gallery lookup
            // resolves to picture.
            MatrixCursor c = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME});
            c.addRow(new Object[] {picture.getAbsolutePath(), picture.getName()});
            return c;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    /**
     * Reads uid 1's big photo URL straight from the stub with a session of its own, apart from
     * anything the app caches.
     */
    static String photoOnServer() throws Exception {
        String ivan = stub.session("+79990000001", "secret1")[0];
        JSONObject r = (JSONObject) stub.callAs(ivan, "users.get", MessagesTest.params("uids", "1"));
        return r.getJSONObject("users").getJSONArray("big").getString(0);
    }

    /** picks a menu item of the avatar's context menu and answers the intent it starts */
    static void changePhoto(ActivitySettings settings, int item, String intentAction, File image, int width) throws Exception {
        // Builds a real context menu for the avatar button and selects an item by index: the test
        // uses 0 with the capture action and 1 with the pick action.
        ContextMenuBuilder menu = new ContextMenuBuilder(settings);
        settings.onCreateContextMenu(menu, settings.findViewById(R.id.button_change_ava), null);
        settings.onContextItemSelected(menu.getItem(item));
        Intent asked = Stand.nextForResult(settings, intentAction);
        Intent answer = new Intent();
        // For capture the app names the output file in EXTRA_OUTPUT and the image is written
        // there, replacing the image argument, which is null on this path; for pick the answer
        // carries a media uri ending in /1, and Gallery resolves it to image.
        if (item == 0) {
            image = new File(((Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        } else {
            answer.setData(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"));
        }
        // Height is always 320; a width of 120 gives a narrow, tall image.
        ImageIO.write(new BufferedImage(width, 320, BufferedImage.TYPE_INT_RGB), "png", image);
        // Read before the result is delivered, so that the URL afterwards can be compared with it.
        String before = photoOnServer();
        shadowOf(settings).receiveResult(asked, Activity.RESULT_OK, answer);
        Stand.waitFor("photo changed", () -> settings.getString(R.string.lang_success).equals(Stand.toast()));
        assertTrue(!photoOnServer().equals(before));
        // Both sides are cut to the part after the host: the stub's @HOST@ marker is removed, and
        // the app's https host prefix is stripped by the regex.
        assertEquals(photoOnServer().replace("@HOST@", ""), HiApi.getInstance().getUserData(1).photoBig.replaceAll("https://[^/]*", ""));
    }

    @Test
    public void profilePhotoAndSwitches() throws Exception {
        // External storage is reported as mounted before any screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityDialogs dialogs = Stand.loggedIn("+79990000001", "secret1");
        dialogs.findViewById(R.id.bottom_settings).performClick();
        ActivitySettings settings = Stand.next(dialogs, ActivitySettings.class);
        assertTrue(Stand.texts(settings.findViewById(R.id.profile)).contains("Иван Петров"));
        settings.findViewById(R.id.ava).performClick();
        Intent viewer = shadowOf(settings).getNextStartedActivity();
        assertEquals(ActivityAttachPhotos.class.getName(), viewer.getComponent().getClassName());
        // uid 1 starts out with the stub's u1_big.png.
        assertTrue(viewer.getStringExtra("url").endsWith("/files/u1_big.png"));

        changePhoto(settings, 0, MediaStore.ACTION_IMAGE_CAPTURE, null, 320);
        picture = File.createTempFile("gallery", ".png");
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        // a photo narrower than the avatar and taller shows, cut to the avatar's height
        changePhoto(settings, 1, Intent.ACTION_PICK, picture, 120);
        ImageView ava = settings.findViewById(R.id.ava);
        // The 120x320 image must keep its 120 width once shown.
        Stand.waitFor("narrow photo", () -> ava.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) ava.getDrawable()).getBitmap().getWidth() == 120);

        // the switches flip their settings and say what a tap will do; the push obeys them
        Button notify = settings.findViewById(R.id.button_off_push);
        Button vibrate = settings.findViewById(R.id.button_push_vibrate);
        // Vibration starts on, so its label offers to turn it off; one tap flips both the setting
        // and the label.
        assertEquals(settings.getString(R.string.lang_vibrate_off), vibrate.getText().toString());
        vibrate.performClick();
        assertEquals(settings.getString(R.string.lang_vibrate_on), vibrate.getText().toString());
        settings.findViewById(R.id.button_push_song).performClick();
        assertEquals(settings.getString(R.string.lang_song_on), ((Button) settings.findViewById(R.id.button_push_song)).getText().toString());
        NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        Vibrator vibrator = (Vibrator) settings.getSystemService(Context.VIBRATOR_SERVICE);
        // A push with text from uid 2 and badge 1, handled by GCMIntentService when its start
        // command runs.
        Stand.push("Привет", "2", "1");
        Stand.waitFor("notification", () -> shadowOf(nm).getAllNotifications().size() == 1);
        // Vibration and sound were both switched off by the taps above, so the notification
        // neither vibrates nor carries a sound.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertEquals(null, shadowOf(nm).getAllNotifications().get(0).sound);

        notify.performClick();
        assertEquals(settings.getString(R.string.lang_notify_on), notify.getText().toString());
        // Clears the first notification, so the count below reflects only the second push.
        nm.cancelAll();
        Stand.push("Ещё", "2", "2");
        // The sleep and an always-true waitFor still run the main looper at least once, so work
        // the handler posted runs before the count.
        Thread.sleep(500);
        Stand.waitFor("push handled", () -> true);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
