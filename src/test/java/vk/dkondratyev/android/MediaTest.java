/*
 * Exercises the media screens against the stub server: zoom and pan in the photo viewer, and a
 * photo that finishes loading while its screen is stopped. It also covers video playback and
 * orientation, a video handed to an outside viewer, and audio and document attachments in a
 * conversation. Helpers build an intent for a screen class, dispatch raw touch events, read the
 * image matrix's X translation and find a view inside the list row of a given message. Files come
 * from the base URL held in the Api.BASE_PROPERTY system property. The audio part drives the app's
 * shared player, VKContest.player, through Robolectric's ShadowMediaPlayer, whose static state is
 * set up before each tap that starts playback.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @BeforeClass
    public static void server() throws Exception {
        Stand.start();
    }

    /**
     * The class is named explicitly, so the intent targets that screen whatever its action.
     */
    static Intent to(Class<?> screen) {
        return new Intent().setClassName("vk.messenger.android", screen.getName());
    }

    /**
     * The caller sets both down time and event time, so gestures can be timed precisely. The event
     * is recycled once dispatched.
     */
    static void touch(View v, int action, long down, long at, float x, float y) {
        MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Casts to ImageView and returns the matrix's horizontal offset. A drag to the left makes it
     * smaller.
     */
    static float translateX(View v) {
        float[] m = new float[9];
        ((android.widget.ImageView) v).getImageMatrix().getValues(m);
        return m[Matrix.MTRANS_X];
    }

    /** the view with that id in the conversation's row holding that message */
    static View inRow(ListView list, String body, int id) {
        // Every adapter item is cast to ChatMessage, and the first row whose body matches is used.
        // The result is null when none matches.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (body.equals(((StaticClass.ChatMessage) list.getAdapter().getItem(i)).body)) {
                // getView(i, null, list) builds a new row view for that position rather than
                // reading one attached to the list.
                return ((ViewGroup) list.getAdapter().getView(i, null, list)).findViewById(id);
            }
        }
        return null;
    }

    @Test
    public void photoVideoAudioDocument() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String base = System.getProperty(Api.BASE_PROPERTY);
        Stand.loggedIn("+79990000001", "secret1");

        // the photo viewer: loaded, fitted, zoomed by a double tap, panned by a drag
        ActivityAttachPhotos viewer = Stand.open(ActivityAttachPhotos.class, to(ActivityAttachPhotos.class).putExtra("url", base + "/files/p1.png"));
        // The progress overlay turning GONE marks the photo as loaded.
        Stand.waitFor("photo", () -> viewer.findViewById(R.id.fl_dialog_progress).getVisibility() == View.GONE);
        ImageViewTouch image = viewer.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        long t = SystemClock.uptimeMillis();
        // The two taps are 120 ms apart, which counts as a double tap. The expected zoom is a
        // scale of about 2.
        touch(image, MotionEvent.ACTION_DOWN, t, t, 100, 100);
        touch(image, MotionEvent.ACTION_UP, t, t + 50, 100, 100);
        touch(image, MotionEvent.ACTION_DOWN, t + 120, t + 120, 100, 100);
        touch(image, MotionEvent.ACTION_UP, t + 120, t + 170, 100, 100);
        Stand.waitFor("zoomed in", () -> image.getScale() > 1.99f);
        float before = translateX(image);
        // The drag starts 1000 ms later, so it is not joined to the double tap.
        t = SystemClock.uptimeMillis() + 1000;
        // The drag goes from x 200 to x 100 in two moves, so the image's X translation must
        // decrease.
        touch(image, MotionEvent.ACTION_DOWN, t, t, 200, 200);
        touch(image, MotionEvent.ACTION_MOVE, t, t + 50, 150, 200);
        touch(image, MotionEvent.ACTION_MOVE, t, t + 100, 100, 200);
        touch(image, MotionEvent.ACTION_UP, t, t + 150, 100, 200);
        assertTrue(translateX(image) < before);
        viewer.findViewById(R.id.img_reg_back).performClick();
        assertTrue(viewer.isFinishing());
        // left while its photo loads and back again: the photo shows
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            ActivityController<ActivityAttachPhotos> away = Robolectric.buildActivity(ActivityAttachPhotos.class,
                    to(ActivityAttachPhotos.class).putExtra("url", "http://127.0.0.1:" + slow.getLocalPort() + "/p.png")).setup();
            // The screen is paused and stopped before the server accepts, so the load is still
            // pending while it is away.
            away.pause().stop();
            try (Socket c = slow.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // The request headers are read up to the blank line before answering.
                while (!request.readLine().isEmpty()) { }
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", png);
                // An HTTP/1.0 reply with Content-Length, then the PNG bytes. Closing the socket
                // ends the response.
                c.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + png.size() + "\r\n\r\n").getBytes());
                png.writeTo(c.getOutputStream());
            }
            away.restart().resume();
            Stand.waitFor("photo after return", () -> away.get().findViewById(R.id.fl_dialog_progress).getVisibility() == View.GONE);
        }

        // a video: the link for this screen's size plays, and pauses
        ActivityVideoShow video = Stand.open(ActivityVideoShow.class, to(ActivityVideoShow.class).putExtra("video", "3_1")
                .putExtra("image", base + "/files/v1.png").putExtra("title", "Море"));
        // The shadow exposes the URI and play state the screen set on the VideoView.
        ShadowVideoView player = Shadow.extract(video.findViewById(R.id.video));
        Stand.waitFor("video link", () -> player.getVideoURIString() != null);
        // For this screen size the file with the "_360" suffix is expected.
        assertTrue(player.getVideoURIString(), player.getVideoURIString().endsWith("/files/v1_360.mp4"));
        // The same button toggles between start and pause.
        video.findViewById(R.id.video_small_play).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        video.findViewById(R.id.video_small_play).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        // opened in landscape and turned upright, the video fits the upright screen
        RuntimeEnvironment.setQualifiers("+land");
        // The screen is built under landscape qualifiers, then switched to portrait and given the
        // configuration change. Its video must then be as wide as the upright display.
        ActivityController<ActivityVideoShow> turned = Robolectric.buildActivity(ActivityVideoShow.class, to(ActivityVideoShow.class)
                .putExtra("video", "3_1").putExtra("image", base + "/files/v1.png").putExtra("title", "Море")).setup();
        RuntimeEnvironment.setQualifiers("+port");
        turned.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        View upright = turned.get().findViewById(R.id.video);
        Stand.waitFor("upright video", () -> upright.getMeasuredWidth() > 0
                && upright.getMeasuredWidth() == turned.get().getWindowManager().getDefaultDisplay().getWidth());
        // a video kept elsewhere opens in a viewer
        ActivityVideoShow external = Stand.open(ActivityVideoShow.class, to(ActivityVideoShow.class).putExtra("video", "2_2").putExtra("title", "Клип"));
        // For video "2_2" the screen finishes and starts an ACTION_VIEW intent with the outside
        // link.
        Stand.waitFor("viewer", external::isFinishing);
        Intent view = shadowOf(external).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://video.example.org/clip/2", view.getDataString());

        // audio and a document in the conversation with Oleg
        // the track can't be reached at first: nothing plays, and a later tap plays it
        DataSource track = DataSource.toDataSource(base + "/files/a1.wav");
        // Preparing this data source fails with IOException. EMULATE makes calls in an invalid
        // state behave as on a device instead of throwing.
        ShadowMediaPlayer.addException(track, new IOException("unreachable"));
        ((ShadowMediaPlayer) Shadow.extract(VKContest.player.player)).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ActivityMessagesShow chat = Stand.open(ActivityMessagesShow.class, to(ActivityMessagesShow.class).putExtra("uid", 3L));
        ListView list = chat.findViewById(R.id.list_messages);
        Stand.waitFor("history", () -> MessagesTest.find(list, "Вот отчёт и музыка") != null);
        inRow(list, "Вот отчёт и музыка", R.id.audio_start).performClick();
        // After the failed prepare nothing plays, and the test checks this without waiting.
        assertTrue(!VKContest.player.isPlaying());
        // Clearing the static state removes the exception. The track is then given a 30000 ms
        // duration with no preparation delay.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaPlayer.addMediaInfo(track, new ShadowMediaPlayer.MediaInfo(30000, 0));
        inRow(list, "Вот отчёт и музыка", R.id.audio_start).performClick();
        Stand.waitFor("playing", () -> VKContest.player.isPlaying());
        // A tap while playing pauses, and isPaused tells this apart from a stop. The next tap
        // resumes.
        inRow(list, "Вот отчёт и музыка", R.id.audio_start).performClick();
        assertTrue(!VKContest.player.isPlaying() && VKContest.player.isPaused);
        inRow(list, "Вот отчёт и музыка", R.id.audio_start).performClick();
        assertTrue(VKContest.player.isPlaying());
        // played to its end, the track plays again on the next tap
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // Idling the main looper for 31 s runs past the 30 s duration, so playback completes.
        assertTrue(!VKContest.player.isPlaying());
        inRow(list, "Вот отчёт и музыка", R.id.audio_start).performClick();
        Stand.waitFor("playing again", () -> VKContest.player.isPlaying());

        inRow(list, "Вот отчёт и музыка", R.id.doc_box).performClick();
        Intent[] open = new Intent[1];
        // The lambda cannot assign a local, so the array carries the started intent out of the
        // polling condition.
        Stand.waitFor("document opened", () -> (open[0] = shadowOf(chat).getNextStartedActivity()) != null);
        assertEquals("text/plain", open[0].getType());
        File kept = new File(open[0].getData().getPath());
        // The document is kept under the name "Отчёт_1.txt" and must exist on disk.
        assertTrue(kept.getName(), kept.exists() && kept.getName().equals("Отчёт_1.txt"));
        inRow(list, "Вот отчёт и музыка", R.id.doc_box).performClick();
        // A second tap starts an intent with the same data URI as the first.
        assertEquals(open[0].getData(), shadowOf(chat).getNextStartedActivity().getData());
    }
}
