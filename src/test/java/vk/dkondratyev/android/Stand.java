package vk.dkondratyev.android;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import apistub.ApiStub;

/** The stand-in server started in-process, and what the tests do as a user would. */
final class Stand {
    static ApiStub stub;

    private Stand() {
    }

    /** starts the stand-in on a free loopback port and points the app's Api at it */
    static ApiStub start() throws Exception {
        return start(20);
    }

    /** the same, asking for a captcha past floodLimit messages a minute from one user */
    static ApiStub start(int floodLimit) throws Exception {
        stub = new ApiStub(0, floodLimit);
        System.setProperty(Api.BASE_PROPERTY, "https://localhost:" + stub.port());
        return stub;
    }

    private static boolean graphicsReady = false;

    /**
     * Robolectric's native graphics set up their JNI state on the first file decode; done on the
     * main thread before a screen opens, the app's image threads never race to do it.
     */
    private static void readyGraphics() {
        if (graphicsReady) return;
        graphicsReady = true;
        try {
            File png = File.createTempFile("ready", ".png");
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", png);
            BitmapFactory.decodeFile(png.getAbsolutePath());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** runs the main looper, its clock going with the real one, until cond holds */
    static void waitFor(String what, BooleanSupplier cond) {
        readyGraphics();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** the activity the given one started last, created and resumed */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        readyGraphics();
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !intent.getComponent().getClassName().equals(type.getName())) {
            fail("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return open(type, intent);
    }

    /** waits for the screen to start one for a result, and gives its intent */
    static Intent nextForResult(Activity from, String what) {
        Intent[] found = new Intent[1];
        waitFor(what, () -> {
            ShadowActivity.IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
            if (r != null && (what.equals(r.intent.getAction())
                    || r.intent.getComponent() != null && what.equals(r.intent.getComponent().getClassName()))) {
                found[0] = r.intent;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** the screens opened here, so that one can come back to the front */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        readyGraphics();
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        controllers.put(c.get(), c);
        return c.get();
    }

    /**
     * below, which went behind top when top opened, comes back to the front as top closes (by
     * itself or through back)
     */
    static void back(Activity top, Activity below) {
        if (!top.isFinishing()) top.onBackPressed();
        controllers.get(below).pause().stop().restart().resume();
    }

    /** a saved session of that user, as a login leaves it */
    static void saveSession(String login, String password) throws Exception {
        String[] s = stub.session(login, password);
        long uid = Long.parseLong(s[2]);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login_acess_token", s[0]).putString("login_secret", s[1]).putLong("login_uid", uid).commit();
    }

    /** the app as that user opens it: a saved session, then the launcher screen */
    static ActivityDialogs loggedIn(String login, String password) throws Exception {
        readyGraphics();
        saveSession(login, password);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityLogin start = Robolectric.buildActivity(ActivityLogin.class, launch).setup().get();
        return next(start, ActivityDialogs.class);
    }

    /** what another user's client sends: a message to uid or chat, returns its id */
    static int send(String login, String password, int uid, int chat, String text) throws Exception {
        Map<String, String> p = new HashMap<>();
        p.put("uid", String.valueOf(uid));
        p.put("chat_id", String.valueOf(chat));
        p.put("message", text);
        return (Integer) stub.callAs(stub.session(login, password)[0], "messages.send", p);
    }

    /** the texts of a list row as the adapter shows it */
    static String row(ListView list, int position) {
        return texts(list.getAdapter().getView(position, null, list));
    }

    /** a push message, as the push service hands it to the app's GCMIntentService */
    static void push(String text, String uid, String badge) {
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("collapse_key", "msg")
                .putExtra("badge", badge).putExtra("text", text).putExtra("uid", uid);
        Robolectric.buildService(GCMIntentService.class, i).create().startCommand(0, 1);
    }

    /** a content provider of the device's that the tests fill: only queries are answered */
    abstract static class Provider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** the text of the last toast shown */
    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.toast_text)).getText().toString();
    }

    /** all texts shown under a view */
    static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        collect(v, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
