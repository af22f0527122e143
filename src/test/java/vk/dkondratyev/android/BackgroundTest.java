/*
 * Follows the app's background paths in one ordered test against the server from Stand.start: push
 * registration and delivery as notifications, the new-message badge, the long poll pausing when
 * the screen leaves and catching up on return, the caches read back by a fresh Cache, and the
 * dialog list served from cache when the server cannot be reached. Steps build on each other. The
 * login made for the dialogs list also gets the push id to the server, and the message sent while
 * paused is what the cache and offline checks look for.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    @Test
    public void pushLongPollCountersAndCaches() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // at start the app asks the push service for an id; before login it keeps it to itself
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.REGISTRATION", registration.getAction());
        Robolectric.buildService(GCMIntentService.class, registration).create().startCommand(0, 1);
        // a push reaches an app with no screen open too
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Stand.push("Ты тут?", "2", "1");
        Stand.waitFor("notification without a screen", () -> shadowOf(nm).getAllNotifications().size() == 1);
        // Before login the server has no device for uid 1. The id reaches it only after loggedIn,
        // which the registered wait checks.
        assertNull(stub.device(1));
        ActivityDialogs dialogs = Stand.loggedIn("+79990000001", "secret1");
        ListView list = dialogs.findViewById(R.id.dialogs_listview);
        // Four rows are the search row plus three dialogs, matching the three dialogs the saved
        // cache must hold later.
        Stand.waitFor("dialogs", () -> list.getAdapter().getCount() == 4);
        Stand.waitFor("registered", () -> GCMRegistrar.getRegistrationId(app).equals(stub.device(1)));

        // a push becomes a notification: the sender's name, the text, sound, vibration, badge
        Stand.push("Ты где?", "2", "3");
        // The earlier notification is already present, so the wait keys on the text at index 0
        // rather than on the notification count.
        Stand.waitFor("notification", () -> "Ты где?".equals(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Анна Смирнова", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ты где?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("android.resource://vk.messenger.android/" + R.raw.notify, n.sound.toString());
        assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(ActivityDialogs.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // The back stack for a message notification must have both intents, even when built with
        // empty arguments.
        Intent[] stack = NotifyManager.makeMessageIntentStack(app, "", "");
        assertTrue(stack[0] != null && stack[1] != null);
        // a chat's push has the chat's title, and no text shows the attachments label
        Stand.push(null, "2000000001", "1");
        Stand.waitFor("chat notification", () -> "Выходные".equals(shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE)));
        assertEquals(app.getString(R.string.lang_attachments),
                shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // counters: the server's count reaches the badge while the app is in front
        assertEquals("1", ((TextView) dialogs.findViewById(R.id.text_new_messages)).getText().toString());
        // Sent to uid 1. The badge must move from 1 to 2 on its own while the dialogs screen is in
        // front.
        Stand.send("+79990000003", "secret3", 1, 0, "Есть минутка?");
        Stand.waitFor("badge", () -> "2".equals(((TextView) dialogs.findViewById(R.id.text_new_messages)).getText().toString()));

        // leaving the app pauses the long poll; a message sent meanwhile arrives on return
        dialogs.onPause();
        // Advancing the main looper past PAUSE_DELAY_SECONDS lets the delayed pause take effect.
        // Without it the poll would still be live and the absence check below would prove nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(LongPoll.PAUSE_DELAY_SECONDS + 1));
        Stand.send("+79990000002", "secret2", 1, 0, "Пока тебя не было");
        // Real time passes so that a poll still running would have had the chance to deliver
        // before row 1 is read.
        Thread.sleep(1500);
        Stand.waitFor("nothing while away", () -> true);
        assertFalse(Stand.row(list, 1).contains("Пока тебя не было"));
        dialogs.onResume();
        Stand.waitFor("message after return", () -> Stand.row(list, 1).contains("Пока тебя не было"));

        // caches: what was saved is what the next start loads
        ActivityMessagesShow chat = Stand.open(ActivityMessagesShow.class, MediaTest.to(ActivityMessagesShow.class).putExtra("uid", 2L));
        Stand.waitFor("history", () -> MessagesTest.find(chat.findViewById(R.id.list_messages), "Пока тебя не было") != null);
        chat.onPause();
        // Each try builds a new Cache, which reads storage as a restart would. The condition holds
        // only once three dialogs, user 2 and the message sent while paused are all stored.
        Stand.waitFor("saved", () -> {
            Cache restarted = new Cache();
            boolean dialogsSaved = restarted.dialogCache.getLastDialogs().size() == 3;
            boolean usersSaved = restarted.usersCache.getUser(2) != null;
            Cache.MessagesCache anna = new Cache.MessagesCache(2, restarted.messagelinksCache);
            for (StaticClass.ChatMessage m : anna.getMessages().values()) {
                if (m.body.equals("Пока тебя не было")) return dialogsSaved && usersSaved;
            }
            return false;
        });
        // newest first, as when it was live
        Stand.waitFor("history saved", () -> new Cache.MessagesCache(2, new Cache().messagelinksCache).getMessages().size() > 1);
        Cache.MessagesCache annaAgain = new Cache.MessagesCache(2, new Cache().messagelinksCache);
        // The sorted map's first key must equal its largest key, so iteration starts from the
        // largest key.
        assertEquals(Collections.max(annaAgain.getMessages().keySet()), annaAgain.getMessages().firstKey());

        // with the server out of reach, the dialogs list shows the cached dialogs
        System.setProperty(Api.BASE_PROPERTY, "https://localhost:1");
        ActivityDialogs offline = Stand.open(ActivityDialogs.class, MediaTest.to(ActivityDialogs.class));
        ListView cached = offline.findViewById(R.id.dialogs_listview);
        // Row 1 still carrying the message received while paused shows the list came from the
        // saved cache.
        Stand.waitFor("cached dialogs", () -> cached.getAdapter().getCount() > 1 && Stand.row(cached, 1).contains("Пока тебя не было"));
    }
}
