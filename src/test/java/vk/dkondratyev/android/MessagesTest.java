/*
 * Tests a conversation's whole message cycle against the stub: paged history, and sending with a
 * local id that is later confirmed with the server's id. It also covers live arrival, read marks
 * in both directions, a typing row, deletion and the last-seen date text. The helpers read the
 * list adapter directly: shown keeps only items of type message in adapter order, and find and
 * newest build on it. params turns alternating keys and values into a map for stub.callAs. All
 * steps share the conversation with uid 2 and run in order, each waiting on a condition.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    /** the messages the conversation lists, oldest first */
    static List<StaticClass.ChatMessage> shown(ListView list) {
        // Items of other types are skipped, so indexes in the result differ from adapter
        // positions.
        List<StaticClass.ChatMessage> r = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            StaticClass.ChatMessage m = (StaticClass.ChatMessage) list.getAdapter().getItem(i);
            if (m.type == StaticClass.ChatMessage.Type.message) r.add(m);
        }
        return r;
    }

    static StaticClass.ChatMessage find(ListView list, String body) {
        // Returns the first match by body, or null.
        for (StaticClass.ChatMessage m : shown(list)) if (m.body.equals(body)) return m;
        return null;
    }

    static StaticClass.ChatMessage newest(ListView list) {
        List<StaticClass.ChatMessage> s = shown(list);
        // Throws on an empty list, so callers wait for messages first.
        return s.get(s.size() - 1);
    }

    static Map<String, String> params(String... kv) {
        Map<String, String> p = new HashMap<>();
        // Expects an even number of arguments. A repeated key keeps its last value.
        for (int i = 0; i < kv.length; i += 2) p.put(kv[i], kv[i + 1]);
        return p;
    }

    @Test
    public void historySendReceiveReadDelete() throws Exception {
        String ivan = stub.session("+79990000001", "secret1")[0];
        String anna = stub.session("+79990000002", "secret2")[0];
        // Twelve messages each way add 24 to the dialog. The history totals 27 once the older page
        // loads, so 3 messages were already there.
        for (int i = 0; i < 12; i++) {
            stub.callAs(anna, "messages.send", params("uid", "1", "message", "Анна " + i));
            stub.callAs(ivan, "messages.send", params("uid", "2", "message", "Иван " + i));
        }
        Stand.loggedIn("+79990000001", "secret1");
        ActivityMessagesShow chat = Stand.open(ActivityMessagesShow.class,
                new Intent().putExtra("uid", 2L).setClassName("vk.messenger.android", ActivityMessagesShow.class.getName()));
        ListView list = chat.findViewById(R.id.list_messages);

        // the newest page first, older ones when scrolled to the top
        Stand.waitFor("first page", () -> shown(list).size() >= 20);
        assertEquals("Иван 11", newest(list).body);
        // Scrolling to the top triggers the load of the older page.
        list.setSelection(0);
        Stand.waitFor("older page", () -> shown(list).size() == 27);
        assertEquals("Привет!", shown(list).get(0).body);

        // send: shown at once with a local id, then confirmed with the server's id
        EditText text = chat.findViewById(R.id.edit_messages_text);
        text.setText("Как дела у тебя?");
        // The draft is saved under "save_text_2_0" as soon as it is typed, before anything is
        // sent.
        assertEquals("Как дела у тебя?", PreferenceManager.getDefaultSharedPreferences(chat).getString("save_text_2_0", null));
        chat.findViewById(R.id.button_messages_add).performClick();
        assertTrue(find(list, "Как дела у тебя?").mid < 0);
        Stand.waitFor("confirmed", () -> find(list, "Как дела у тебя?").mid > 0);
        long sentMid = find(list, "Как дела у тебя?").mid;

        // Anna's message arrives live; an own message from another device shows once, at the end,
        // and one to another dialog not at all
        int live = Stand.send("+79990000002", "secret2", 1, 0, "Живое сообщение");
        Stand.waitFor("live message", () -> find(list, "Живое сообщение") != null);
        stub.callAs(ivan, "messages.send", params("uid", "3", "message", "Для Олега"));
        stub.callAs(ivan, "messages.send", params("uid", "2", "message", "С другого устройства"));
        Stand.waitFor("own message", () -> newest(list).body.equals("С другого устройства"));
        // The message to uid 3 must never appear in this dialog.
        assertEquals(null, find(list, "Для Олега"));
        int count = 0;
        for (StaticClass.ChatMessage m : shown(list)) if (m.body.equals("С другого устройства")) count++;
        // Exactly one copy of the message from the other device is expected, with no duplicate.
        assertEquals(1, count);

        // read marks both ways
        Stand.waitFor("marked read on the server", () -> {
            try {
                JSONObject r = (JSONObject) stub.callAs(ivan, "messages.getByIdWithUsers", params("mids", "" + live));
                // The checked exception is wrapped because the condition lambda cannot throw it.
                // Element 1 of "read" equal to 1 means read.
                return r.getJSONObject("messages").getJSONArray("read").getInt(1) == 1;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The peer marks the sent message read, using the server id saved at confirmation.
        stub.callAs(anna, "messages.markAsRead", params("mids", "" + sentMid));
        Stand.waitFor("own message read", () -> find(list, "Как дела у тебя?").readState);

        // the peer's typing shows as a row, and goes after 5 s
        stub.callAs(anna, "messages.setActivity", params("uid", "1"));
        // The last adapter position holds the typing row. Its view is built once and then polled.
        View typing = ((ViewGroup) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list)).getChildAt(0);
        Stand.waitFor("typing row", () -> typing.getVisibility() == View.VISIBLE
                && Stand.texts(typing).contains("Анна" + chat.getString(R.string.lang_typing)));
        Stand.waitFor("typing gone", () -> typing.getVisibility() != View.VISIBLE);

        // select and delete a message: it goes when the long poll reports it
        int position = 0;
        while (((StaticClass.ChatMessage) list.getAdapter().getItem(position)).mid != live) position++;
        // Clicking the row selects it, which must show the delete button.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.delete).getVisibility());
        chat.findViewById(R.id.delete).performClick();
        Stand.waitFor("deleted", () -> find(list, "Живое сообщение") == null);
        // After deletion the delete button no longer shows.
        assertFalse(chat.findViewById(R.id.delete).getVisibility() == View.VISIBLE);

        // last seen three days ago: that day of the month, and no year within this year
        Calendar then = Calendar.getInstance();
        // 3 × 86400 × 1000 ms is three days; the L keeps the product in long arithmetic.
        then.setTimeInMillis(System.currentTimeMillis() - 3 * 86400 * 1000L);
        Resources res = chat.getResources();
        // The server time is in seconds, so three days back is 3 × 86400 below it.
        String seen = DateFormat.getInstance().getLastTime(DateFormat.getInstance().getServerNowTime() - 3 * 86400,
                res.getStringArray(R.array.months_array), res.getStringArray(R.array.lasttime_templates),
                res.getStringArray(R.array.hour_variations), res.getStringArray(R.array.minute_variations));
        // The text must start with that day of the month and a space, and no "$" may remain in it.
        assertTrue(seen, seen.startsWith(then.get(Calendar.DATE) + " ") && !seen.contains("$"));
    }
}
