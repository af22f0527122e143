/*
 * Drives the conversation screen against the stub API server: it forwards a selected message to
 * another user through the contacts picker, attaches a camera photo and a gallery photo, receives
 * a forwarded message, and opens single messages by id. After each send the test reads the result
 * back from the server with lastSent rather than trusting the list alone. The steps in the one
 * test depend on each other, because lastSent always reads the newest message to uid 2. The
 * forward therefore has to go out before the photo. Every asynchronous answer is awaited with
 * Stand.waitFor on a condition, not a fixed delay.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Map;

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
public class ForwardAttachTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    /**
     * The uid travels as a long extra named "uid", and the class name is set explicitly so the
     * intent resolves to that activity.
     */
    static ActivityMessagesShow conversation(long uid) {
        return Stand.open(ActivityMessagesShow.class, new Intent().putExtra("uid", uid)
                .setClassName("vk.messenger.android", ActivityMessagesShow.class.getName()));
    }

    /** the server's newest message from Ivan to that user */
    static JSONObject lastSent(int uid) throws Exception {
        // Logs in as the first account on the stub and takes element 0 of the returned array as
        // the token for the history call.
        String ivan = Stand.stub.session("+79990000001", "secret1")[0];
        JSONObject h = (JSONObject) Stand.stub.callAs(ivan, "messages.getHistory", MessagesTest.params("uid", "" + uid));
        JSONObject msg = h.getJSONObject("msg");
        JSONObject r = new JSONObject();
        // Takes element 1 of each of the four arrays in "msg", so the result holds one value per
        // key. For example, after sending "Фото" to uid 2, "body" holds that text.
        for (String k : new String[] {"body", "attach", "fwd", "out"}) r.put(k, msg.getJSONArray(k).get(1));
        return r;
    }

    static void send(ActivityMessagesShow chat, ListView list, String text) {
        ((EditText) chat.findViewById(R.id.edit_messages_text)).setText(text);
        chat.findViewById(R.id.button_messages_add).performClick();
        // A positive mid marks the server's confirmation, since a just-sent message first carries
        // a negative local id. When this returns, the server already holds the message and
        // lastSent can read it.
        Stand.waitFor("sent " + text, () -> MessagesTest.find(list, text) != null && MessagesTest.find(list, text).mid > 0);
    }

    @Test
    public void forwardPhotoAndMessageView() throws Exception {
        Stand.loggedIn("+79990000001", "secret1");
        ActivityMessagesShow oleg = conversation(3);
        ListView olegList = oleg.findViewById(R.id.list_messages);
        // The adapter fills asynchronously, so the position search below only runs once the
        // message is known to be listed.
        Stand.waitFor("history", () -> MessagesTest.find(olegList, "Вот отчёт и музыка") != null);

        // forward a message through the contacts' pick mode to Anna, sent with the next message
        int position = 0;
        while (!"Вот отчёт и музыка".equals(((StaticClass.ChatMessage) olegList.getAdapter().getItem(position)).body)) position++;
        // The id argument is passed the same value as the position. The forward button is pressed
        // right after this row click.
        olegList.performItemClick(olegList.getAdapter().getView(position, null, olegList), position, position);
        oleg.findViewById(R.id.forward).performClick();
        // Pressing forward leads to the contacts screen, which Stand.next returns for the friend
        // pick below.
        ActivityContacts pick = Stand.next(oleg, ActivityContacts.class);
        ListView friends = pick.findViewById(R.id.contacts_list);
        Stand.waitFor("friends", () -> {
            for (int i = 0; i < friends.getAdapter().getCount(); i++) if (Stand.row(friends, i).contains("Анна Смирнова")) return true;
            return false;
        });
        // This loop has no bound of its own. It relies on the wait above having already seen the
        // row.
        int anna = 0;
        while (!Stand.row(friends, anna).contains("Анна Смирнова")) anna++;
        friends.performItemClick(friends.getAdapter().getView(anna, null, friends), anna, anna);
        // Choosing a friend here opens that friend's chat, where the forwarded message waits for
        // the next send.
        ActivityMessagesShow annaChat = Stand.next(pick, ActivityMessagesShow.class);
        ListView annaList = annaChat.findViewById(R.id.list_messages);
        Stand.waitFor("history", () -> MessagesTest.find(annaList, "Привет!") != null);
        send(annaChat, annaList, "Смотри, что прислал Олег");
        // The forward goes out together with the typed text, so the check reads "fwd" of the
        // message just sent and its first entry's body.
        assertEquals("Вот отчёт и музыка", lastSent(2).getJSONArray("fwd").getJSONObject(0).getString("body"));

        // a photo from the camera: previewed, uploaded and sent with the text
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The camera intent's EXTRA_OUTPUT names the file. The test writes a 300×200 PNG into it
        // itself before returning RESULT_OK, as a camera app would.
        annaChat.findViewById(R.id.attach_popup_takephoto).performClick();
        Intent camera = Stand.nextForResult(annaChat, MediaStore.ACTION_IMAGE_CAPTURE);
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", shot);
        shadowOf(annaChat).receiveResult(camera, Activity.RESULT_OK, new Intent());
        // Once the result is delivered the attachment strip must show, before anything is sent.
        assertEquals(android.view.View.VISIBLE, annaChat.findViewById(R.id.attachesScroller).getVisibility());
        send(annaChat, annaList, "Фото");
        // The first entry of "attach" on the newest message must be a photo with at least one
        // size, so the upload reached the server.
        JSONObject photo = lastSent(2).getJSONArray("attach").getJSONObject(0);
        assertEquals("photo", photo.getString("type"));
        assertTrue(photo.getJSONObject("photo").getJSONArray("sizes").length() > 0);

        // a gallery photo taken off the message again stays in the gallery
        SettingsTest.picture = File.createTempFile("gallery", ".png");
        // SettingsTest.Gallery is registered under the MediaStore authority, so the picked URI
        // EXTERNAL_CONTENT_URI/1 is answered by that provider.
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", SettingsTest.picture);
        Robolectric.setupContentProvider(SettingsTest.Gallery.class, MediaStore.AUTHORITY);
        annaChat.findViewById(R.id.attach_popup_galary).performClick();
        Intent gallery = Stand.nextForResult(annaChat, Intent.ACTION_PICK);
        shadowOf(annaChat).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1")));
        // Removing the attachment must hide the strip and leave the picked file on disk.
        annaChat.findViewById(R.id.attach_delete).performClick();
        assertEquals(android.view.View.GONE, annaChat.findViewById(R.id.attachesScroller).getVisibility());
        assertTrue(SettingsTest.picture.exists());

        // Anna forwards a message: once read here, it still carries the forward
        String annaToken = Stand.stub.session("+79990000002", "secret2")[0];
        // Sent straight to the stub as the second account to uid 1, forwarding message id 1. The
        // wait needs the row to be both read and carrying a forward.
        Stand.stub.callAs(annaToken, "messages.send", MessagesTest.params("uid", "1", "message", "Глянь", "forward_messages", "1"));
        Stand.waitFor("read with its forward", () -> {
            StaticClass.ChatMessage m = MessagesTest.find(annaList, "Глянь");
            return m != null && m.readState && m.fwd != null;
        });

        // a message by id: sender, text and attachments
        ActivityMessage view = Stand.open(ActivityMessage.class, new Intent().putExtra("mid", 7L)
                .setClassName("vk.messenger.android", ActivityMessage.class.getName()));
        // The collected texts serve as the assertion message, so a failure shows what the screen
        // held.
        String texts = Stand.texts(view.getWindow().getDecorView());
        assertTrue(texts, texts.contains("Олег Кузнецов") && texts.contains("Вот отчёт и музыка")
                && texts.contains("Отчёт") && texts.contains("Вальс"));
        // one's own message shows one's own name
        ActivityMessage own = Stand.open(ActivityMessage.class, new Intent().putExtra("mid", 9L)
                .setClassName("vk.messenger.android", ActivityMessage.class.getName()));
        texts = Stand.texts(own.getWindow().getDecorView());
        // For message id 9 the screen must show the viewer's own name and not the other sender's
        // name seen in message 7.
        assertTrue(texts, texts.contains("Иван Петров") && texts.contains("Перешлю") && !texts.contains("Олег Кузнецов"));
    }
}
