/*
 * Walks the dialogs screen in one ordered test: list order and last messages, live messages
 * arriving on their own, search for a user, a chat and a message, deleting a dialog after
 * confirmation, opening a conversation, a first message from a new peer while a conversation is
 * open, and a fresh account's empty list after logout. Each step starts from the list the previous
 * one left, so row positions and counts shift as dialogs move up or are removed.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {
    @BeforeClass
    public static void server() throws Exception {
        Stand.start();
    }

    /**
     * Clicks a row through a freshly built view, passing the position as both position and id.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Typing into the search field refilters the list. The wait ends once the first row contains
     * the expected text.
     */
    private static void search(ActivityDialogs screen, ListView list, String text, String expect) {
        ((EditText) screen.findViewById(R.id.edit_search)).setText(text);
        Stand.waitFor("search hit " + expect, () -> list.getAdapter().getCount() > 0 && Stand.row(list, 0).contains(expect));
    }

    @Test
    public void listLiveSearchDeleteOpen() throws Exception {
        ActivityDialogs screen = Stand.loggedIn("+79990000001", "secret1");
        ListView list = screen.findViewById(R.id.dialogs_listview);
        // row 0 is the search row, then the dialogs newest first with their last message
        Stand.waitFor("dialogs", () -> list.getAdapter().getCount() == 4);
        assertTrue(Stand.row(list, 1), Stand.row(list, 1).startsWith("Анна Смирнова\n"));
        assertTrue(Stand.row(list, 1).contains("Отлично, смотри фото"));
        assertTrue(Stand.row(list, 2).startsWith("Олег Кузнецов\n"));
        assertTrue(Stand.row(list, 3).startsWith("Выходные\n"));

        // a new message from Oleg comes through the long poll and moves his dialog to the top
        Stand.send("+79990000003", "secret3", 1, 0, "Новости есть?");
        // The sender's dialog moves to row 1, above the others.
        Stand.waitFor("live message", () -> Stand.row(list, 1).contains("Новости есть?"));
        assertTrue(Stand.row(list, 1).startsWith("Олег Кузнецов\n"));
        // and one in the chat
        Stand.send("+79990000002", "secret2", 0, 1, "Кто за рулём?");
        Stand.waitFor("live chat message", () -> Stand.row(list, 1).contains("Кто за рулём?"));
        assertTrue(Stand.row(list, 1).startsWith("Выходные\n"));

        // search: a user, a chat and a message
        tap(list, 0);
        search(screen, list, "Анна", "Анна Смирнова");
        search(screen, list, "Выход", "Выходные");
        search(screen, list, "отчёт", "Вот отчёт и музыка");
        // With a message hit on top, the tap opens that single message by its mid rather than a
        // conversation.
        tap(list, 0);
        Intent message = shadowOf(screen).getNextStartedActivity();
        assertEquals(ActivityMessage.class.getName(), message.getComponent().getClassName());
        assertEquals(7L, message.getExtras().get("mid"));
        search(screen, list, "Выход", "Выходные");
        tap(list, 0);
        // A chat hit opens the conversation by chat_id instead.
        assertEquals(1L, shadowOf(screen).getNextStartedActivity().getExtras().get("chat_id"));
        screen.onBackPressed();

        // delete Anna's dialog after confirming
        Stand.waitFor("list back", () -> list.getAdapter().getCount() == 4);
        // After the live messages reordered the list, row 3 is the bottom dialog. Confirming the
        // alert removes it and leaves three rows.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 3, 3);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.waitFor("dialog deleted", () -> list.getAdapter().getCount() == 3);
        assertTrue(Stand.row(list, 2).startsWith("Олег Кузнецов\n"));

        // a tap opens the conversation with that peer
        tap(list, 2);
        ActivityMessagesShow oleg = Stand.next(screen, ActivityMessagesShow.class);
        assertEquals(3L, oleg.getIntent().getExtras().get("uid"));

        // while it is open, Maria writes for the first time: back on the list, her dialog is on top
        int first = Stand.send("+79990000004", "secret4", 1, 0, "Добрый день!");
        // Waits until HiApi holds the new message, so the list check after returning does not race
        // its arrival.
        Stand.waitFor("message at the conversation", () -> HiApi.getInstance().getMessageData(first) != null);
        Stand.back(oleg, screen);
        Stand.waitFor("new dialog", () -> Stand.row(list, 1).startsWith("Мария Иванова\n"));
        assertTrue(Stand.row(list, 1).contains("Добрый день!"));

        // logged out, an account with no dialogs sees none of the previous one's
        screen.findViewById(R.id.bottom_settings).performClick();
        ActivitySettings settings = Stand.next(screen, ActivitySettings.class);
        settings.findViewById(R.id.logout_bottom).performClick();
        ActivityLogin login = Stand.next(settings, ActivityLogin.class);
        ((EditText) login.findViewById(R.id.edit_login_phone)).setText("+79990000005");
        ((EditText) login.findViewById(R.id.edit_login_password)).setText("secret5");
        login.findViewById(R.id.button_login_submit).performClick();
        // A successful login finishes the login screen, which is the signal to move on.
        Stand.waitFor("logged in", login::isFinishing);
        ActivityDialogs petr = Stand.next(login, ActivityDialogs.class);
        TextView empty = petr.findViewById(R.id.dialogs_empty);
        Stand.waitFor("empty list", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals(petr.getString(R.string.lang_no_messages), empty.getText().toString());
        // The single remaining row is the search row.
        assertEquals(1, ((ListView) petr.findViewById(R.id.dialogs_listview)).getAdapter().getCount());
    }
}
