/*
 * Drives the contacts screens in one ordered test. It covers the phone-book sync error for an
 * account without a phone, the friends list with letter headers and its online filter, phone-book
 * sync matched on the server, composing a new chat, renaming a chat and adding a member, the admin
 * leaving, and logout dropping phone-book matches. The address book is PhoneBook, registered as
 * the contacts provider. Its static rows are changed before the last account syncs, so stale
 * matches would show. Screens are reached through Stand helpers and checked by row texts and by
 * server calls made with the first account's session.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
    static ApiStub stub;

    /** the phone's address book, as the contacts provider gives it */
    public static class PhoneBook extends Stand.Provider {
        /**
         * The numbers are written in different formats. The third one shows up later on the
         * profile's call button without its spaces, brackets and dashes.
         */
        static final Object[][] PEOPLE = {{1, "Аня", "+7 999 000-00-02"}, {2, "Петя", "+79990000005"}, {3, "Бабушка", "+7 (999) 123-45-67"}};

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // Any path not ending in /contacts gets the two phone columns. A path ending in
            // neither /contacts nor /phones gets those columns with no rows.
            MatrixCursor c = new MatrixCursor(path.endsWith("/contacts") ? new String[] {"_id", "display_name", "photo_id"}
                    : new String[] {"contact_id", "data1"});
            for (Object[] p : PEOPLE) {
                if (path.endsWith("/contacts")) c.addRow(new Object[] {p[0], p[1], 0});
                else if (path.endsWith("/phones")) c.addRow(new Object[] {p[0], p[2]});
            }
            return c;
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
    }

    /**
     * Returns the first row whose text contains the given text, or -1 when there is none. The < 0
     * checks below rely on that value to show a row is gone.
     */
    static int rowWith(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (Stand.row(list, i).contains(text)) return i;
        return -1;
    }

    static void tap(ListView list, String text) {
        int i = rowWith(list, text);
        // Builds a fresh row view for the position and passes the position as the id too, so the
        // click does not depend on the list having been laid out.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void friendsPhoneBookNewChatAndChatSettings() throws Exception {
        // Registering under ContactsContract.AUTHORITY routes the app's address-book queries to
        // PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);

        // a user without a phone is told so when syncing the phone book
        ActivityDialogs elena = Stand.loggedIn("elena@example.org", "secret6");
        elena.findViewById(R.id.bottom_contacts).performClick();
        ActivityContacts hers = Stand.next(elena, ActivityContacts.class);
        hers.findViewById(R.id.top_contacts).performClick();
        hers.findViewById(R.id.contact_syncbutton).performClick();
        Stand.waitFor("no-phone error", () -> hers.getString(R.string.lang_contacts_has_numer_error).equals(Stand.toast()));
        // Clearing the default preferences drops what this account left behind before the next
        // account logs in.
        PreferenceManager.getDefaultSharedPreferences(hers).edit().clear().commit();

        // friends, with letter headers, and the online ones
        ActivityDialogs dialogs = Stand.loggedIn("+79990000001", "secret1");
        dialogs.findViewById(R.id.bottom_contacts).performClick();
        ActivityContacts contacts = Stand.next(dialogs, ActivityContacts.class);
        ListView list = contacts.findViewById(R.id.contacts_list);
        Stand.waitFor("friends", () -> rowWith(list, "Олег Кузнецов") > 0 && rowWith(list, "Елена Попова") > 0);
        assertTrue(rowWith(list, "Анна Смирнова") > 0);
        // The row just above the first person under a letter holds only that letter and a newline.
        assertEquals("А\n", Stand.row(list, rowWith(list, "Анна Смирнова") - 1));
        contacts.findViewById(R.id.top_online).performClick();
        Stand.waitFor("online friends", () -> rowWith(list, "Олег Кузнецов") < 0);
        assertTrue(rowWith(list, "Анна Смирнова") > 0);
        assertTrue(rowWith(list, "Елена Попова") < 0);
        tap(list, "Анна Смирнова");
        // The conversation opens with the friend's uid as a long extra.
        assertEquals(2L, Stand.next(contacts, ActivityMessagesShow.class).getIntent().getExtras().get("uid"));
        // onResume brings the contacts screen back to the front after the started activity, so
        // later taps act on it.
        contacts.onResume();

        // the phone book: synced, matched on the server, friends open the conversation,
        // others the contact's profile, the invite row an SMS
        contacts.findViewById(R.id.top_contacts).performClick();
        // Before any sync the sync button's frame is visible.
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.frame_contact_syncbutton).getVisibility());
        contacts.findViewById(R.id.contact_syncbutton).performClick();
        Stand.waitFor("phone book", () -> rowWith(list, "Бабушка") > 0 && rowWith(list, "Петя") > 0);
        tap(list, "Аня");
        assertEquals(2L, Stand.next(contacts, ActivityMessagesShow.class).getIntent().getExtras().get("uid"));
        contacts.onResume();
        tap(list, "Бабушка");
        ActivityShowProfile grandma = Stand.next(contacts, ActivityShowProfile.class);
        assertEquals(View.VISIBLE, grandma.findViewById(R.id.profile_invitation).getVisibility());
        // The unmatched contact's number is shown on the call button with its punctuation
        // stripped.
        assertTrue(((Button) grandma.findViewById(R.id.profile_call_new)).getText().toString().contains("+79991234567"));
        contacts.onResume();
        tap(list, contacts.getString(R.string.lang_invite_friend));
        Intent sms = shadowOf(contacts).getNextStartedActivity();
        assertEquals(contacts.getString(R.string.lang_sms_body), sms.getStringExtra("sms_body"));

        // compose: two friends make a new chat, which opens
        dialogs.findViewById(R.id.dialogs_top_new).performClick();
        ActivityContacts pick = Stand.next(dialogs, ActivityContacts.class);
        ListView pickList = pick.findViewById(R.id.contacts_list);
        Stand.waitFor("friends to pick", () -> rowWith(pickList, "Олег Кузнецов") > 0);
        tap(pickList, "Анна Смирнова");
        tap(pickList, "Олег Кузнецов");
        Button create = pick.findViewById(R.id.button_create_chat);
        assertEquals(pick.getString(R.string.lang_create_chat), create.getText().toString());
        create.performClick();
        // Creating the chat takes a server round trip, so the test waits for the next started
        // activity rather than checking at once.
        Stand.waitFor("chat created", () -> shadowOf(pick).peekNextStartedActivity() != null);
        long chatId = (Long) Stand.next(pick, ActivityMessagesShow.class).getIntent().getExtras().get("chat_id");
        // The first element of session is used as the token. callAs then asks the server directly,
        // so the chat is checked as stored, not as shown.
        String ivan = stub.session("+79990000001", "secret1")[0];
        JSONObject chat = (JSONObject) stub.callAs(ivan, "messages.getChat", MessagesTest.params("chat_id", "" + chatId));
        // Three uids are the two friends picked plus the creator.
        assertEquals(3, chat.getJSONObject("usersI").getJSONArray("uids").length());

        // chat settings from the chat's header: rename, add a member
        ActivityMessagesShow weekend = Stand.open(ActivityMessagesShow.class, new Intent().putExtra("chat_id", 1L)
                .setClassName("vk.messenger.android", ActivityMessagesShow.class.getName()));
        Stand.waitFor("chat history", () -> MessagesTest.find(weekend.findViewById(R.id.list_messages), "Я еду") != null);
        weekend.findViewById(R.id.img_messages_group_count).performClick();
        ActivityChatEdit edit = Stand.next(weekend, ActivityChatEdit.class);
        LinearLayout members = edit.findViewById(R.id.chat_users_ll);
        Stand.waitFor("members", () -> Stand.texts(members).contains("Олег Кузнецов"));
        assertEquals(3 + 1, members.getChildCount()); // each member once, then the add row
        ((EditText) edit.findViewById(R.id.chat_edittitle)).setText("Выходные на даче");
        edit.findViewById(R.id.change_title).performClick();
        // The confirming toast marks the rename as accepted. The server is then asked for the
        // stored title.
        Stand.waitFor("renamed", () -> edit.getString(R.string.lang_dialog_title_change).equals(Stand.toast()));
        chat = (JSONObject) stub.callAs(ivan, "messages.getChat", MessagesTest.params("chat_id", "1"));
        assertEquals("Выходные на даче", chat.getJSONObject("dialog").getString("title"));

        edit.findViewById(R.id.add_user).performClick();
        ActivityContacts add = Stand.next(edit, ActivityContacts.class);
        ListView addList = add.findViewById(R.id.contacts_list);
        Stand.waitFor("friends to add", () -> rowWith(addList, "Елена Попова") > 0);
        tap(addList, "Елена Попова");
        assertEquals(add.getString(R.string.lang_add_to_chat), ((Button) add.findViewById(R.id.button_create_chat)).getText().toString());
        add.findViewById(R.id.button_create_chat).performClick();
        // The picker finishes once the member is added. Stand.back returns to the settings screen,
        // whose member list then shows the new member.
        Stand.waitFor("added", add::isFinishing);
        Stand.back(add, edit);
        Stand.waitFor("member shown", () -> Stand.texts(members).contains("Елена Попова"));
        // Four members plus the add row.
        assertEquals(4 + 1, members.getChildCount());
        assertFalse(Stand.texts(edit.findViewById(R.id.top_text_select)).isEmpty());

        // the admin leaves the chat: off the member list, and the conversation can't be written to
        int own = 0;
        while (!Stand.texts(members.getChildAt(own)).contains("Иван Петров")) own++;
        members.getChildAt(own).findViewById(R.id.img_delete_member).performClick();
        Stand.waitFor("left", () -> !Stand.texts(members).contains("Иван Петров"));
        assertTrue(Stand.texts(members).contains("Елена Попова"));
        Stand.back(edit, weekend);
        // Back in the conversation, the can't-write notice appears and the input bar is gone.
        Stand.waitFor("can't write", () -> weekend.findViewById(R.id.message_cant).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, weekend.findViewById(R.id.message_show_bottom).getVisibility());

        // logging out forgets the phone book's matches: the next account reads the phone book anew
        dialogs.findViewById(R.id.bottom_settings).performClick();
        Stand.next(dialogs, ActivitySettings.class).findViewById(R.id.logout_bottom).performClick();
        // PEOPLE is static and read by the provider on each query, so renaming the third entry
        // changes what the next sync returns. A match kept from the earlier account would still
        // show the old name.
        PhoneBook.PEOPLE[2][1] = "Дедушка";
        ActivityDialogs maria = Stand.loggedIn("+79990000004", "secret4");
        maria.findViewById(R.id.bottom_contacts).performClick();
        ActivityContacts hersNow = Stand.next(maria, ActivityContacts.class);
        ListView book = hersNow.findViewById(R.id.contacts_list);
        hersNow.findViewById(R.id.top_contacts).performClick();
        hersNow.findViewById(R.id.contact_syncbutton).performClick();
        // The adapter can be unset until the sync completes, so it is checked before the rows are
        // read.
        Stand.waitFor("her phone book", () -> book.getAdapter() != null && rowWith(book, "Дедушка") > 0);
        assertTrue(rowWith(book, "Бабушка") < 0);
    }
}
