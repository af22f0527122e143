/*
 * Drives the search screen as a logged-in user against the in-process stub server, which the class
 * setup fills with 55 extra signed-up and confirmed accounts. One test goes from the dialogs
 * screen to search and checks the list with no query: the incoming request, then suggestions. It
 * then types queries, including one that needs a second page, and opens profiles to accept,
 * message, delete, request and cancel friendship. The helpers count rows by their shown text and
 * open a profile by tapping a row. Server calls finish asynchronously, so every check goes through
 * Stand.waitFor, which runs the main looper until its condition holds.
 */
package vk.dkondratyev.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import apistub.ApiStub;

@RunWith(RobolectricTestRunner.class)
public class SearchProfileTest {
    static ApiStub stub;

    @BeforeClass
    public static void server() throws Exception {
        stub = Stand.start();
        // more people than one page of search results
        for (int i = 0; i < 55; i++) {
            // Phones run from +79997001000 to +79997001054; for i = 42 this gives +79997001042,
            // the phone whose session is opened at the end.
            String phone = "+7999700" + (1000 + i);
            stub.callAs("", "auth.signup", MessagesTest.params("client_id", "vk-messenger", "phone", phone,
                    "first_name", "Проба", "last_name", "Номер" + i));
            // Confirming with the code the stub issued sets the password secret<i>, so account 42
            // logs in with secret42.
            stub.callAs("", "auth.confirm", MessagesTest.params("client_id", "vk-messenger", "phone", phone,
                    "code", stub.signupCode(phone), "password", "secret" + i));
        }
    }

    /**
     * Inflates every row through the adapter, so rows scrolled out of view count too; matching is
     * by substring, so "Проба Номер" matches all 55 seeded names.
     */
    static int count(ListView list, String text) {
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) if (Stand.row(list, i).contains(text)) n++;
        return n;
    }

    /**
     * INVISIBLE and GONE both count as hidden.
     */
    static boolean visible(ActivityShowProfile p, int id) {
        return p.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Stand.next fails unless the tap started ActivityShowProfile.
     */
    static ActivityShowProfile profile(ListView list, ActivitySearch search, String name) {
        ContactsTest.tap(list, name);
        return Stand.next(search, ActivityShowProfile.class);
    }

    @Test
    public void requestsSearchAndFriendship() throws Exception {
        // The uid-1 account; the last check expects the friend request to arrive from uid 1.
        ActivityDialogs dialogs = Stand.loggedIn("+79990000001", "secret1");
        dialogs.findViewById(R.id.bottom_search).performClick();
        ActivitySearch search = Stand.next(dialogs, ActivitySearch.class);
        ListView list = search.findViewById(R.id.search_list);

        // no query: the incoming request, then suggestions (friends of friends)
        Stand.waitFor("requests and suggestions", () -> count(list, "Дмитрий Волков") == 1);
        // Order is checked by row index: request header, then Maria as the requester, then the
        // suggestions header, then Dmitry.
        assertTrue(ContactsTest.rowWith(list, search.getString(R.string.lang_friends_request))
                < ContactsTest.rowWith(list, "Мария Иванова"));
        assertTrue(ContactsTest.rowWith(list, "Мария Иванова") < ContactsTest.rowWith(list, search.getString(R.string.lang_sug_friends)));
        assertTrue(ContactsTest.rowWith(list, search.getString(R.string.lang_sug_friends)) < ContactsTest.rowWith(list, "Дмитрий Волков"));
        // The shared friends counter holds the one pending request and must fall to 0 once it is
        // accepted below.
        Stand.waitFor("request counter", () -> VKContest.Counters.friends == 1);

        // a query: friends first, then the server's matches, 50 a page
        ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0).performClick();
        EditText query = search.findViewById(R.id.edit_search);
        query.setText("ов");
        Stand.waitFor("people", () -> count(list, "Дмитрий Волков") == 1);
        // Friends come before server matches, so Oleg must sit above Maria, whose request is still
        // pending.
        assertTrue(ContactsTest.rowWith(list, "Олег Кузнецов") < ContactsTest.rowWith(list, "Мария Иванова"));
        query.setText("Проба");
        // One page holds 50, so the first load stops at 50 of the 55 seeded accounts.
        Stand.waitFor("first page", () -> count(list, "Проба Номер") == 50);
        // Rendering the last row is what the test relies on to load the next page, which brings
        // the remaining 5.
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        Stand.waitFor("second page", () -> count(list, "Проба Номер") == 55);

        // accept Maria's request, write to her, then delete her again
        query.setText("Мария");
        Stand.waitFor("Maria", () -> count(list, "Мария Иванова") == 1);
        ActivityShowProfile maria = profile(list, search, "Мария Иванова");
        // While her request is pending, both the add and the cancel buttons show.
        assertTrue(visible(maria, R.id.profile_add) && visible(maria, R.id.profile_cancel));
        maria.findViewById(R.id.profile_add).performClick();
        Stand.waitFor("friends", () -> visible(maria, R.id.profile_delete));
        Stand.waitFor("request counter", () -> VKContest.Counters.friends == 0);
        maria.findViewById(R.id.profile_write_message).performClick();
        // The chat gets her uid as a Long extra; assertEquals with 4L compares boxed values, so an
        // Integer 4 would not match.
        assertEquals(4L, Stand.next(maria, ActivityMessagesShow.class).getIntent().getExtras().get("uid"));
        // Called directly so that the profile runs its resume step again after the chat was opened
        // over it.
        maria.onResume();
        maria.findViewById(R.id.profile_delete).performClick();
        Stand.waitFor("deleted", () -> visible(maria, R.id.profile_add) && !visible(maria, R.id.profile_delete));

        // Dmitry can't be written to; a request to him is sent, then cancelled
        search.onResume();
        query.setText("Дмитрий");
        Stand.waitFor("Dmitry", () -> count(list, "Дмитрий Волков") == 1);
        ActivityShowProfile dmitry = profile(list, search, "Дмитрий Волков");
        // Unlike Maria's profile, Dmitry's hides the write button.
        assertTrue(!visible(dmitry, R.id.profile_write_message));
        dmitry.findViewById(R.id.profile_add).performClick();
        Stand.waitFor("request sent", () -> visible(dmitry, R.id.profile_request_sent));
        dmitry.findViewById(R.id.profile_cancel).performClick();
        Stand.waitFor("request cancelled", () -> visible(dmitry, R.id.profile_add) && !visible(dmitry, R.id.profile_request_sent));

        // someone the app has never seen, found on the server: name, photo and add, then a request
        Stand.back(dmitry, search);
        // Only seeded numbers 0 to 54 exist, so "Номер42" matches exactly one account.
        query.setText("Номер42");
        Stand.waitFor("server hit", () -> count(list, "Проба Номер42") == 1);
        ActivityShowProfile found = profile(list, search, "Проба Номер42");
        assertEquals("Проба Номер42", ((TextView) found.findViewById(R.id.text_reg_caption)).getText().toString());
        ImageView photo = found.findViewById(R.id.profile_photo);
        // the loaded picture, not the placeholder resource
        Stand.waitFor("photo", () -> photo.getDrawable() != null && shadowOf(photo.getDrawable()).getCreatedFromResId() == 0);
        found.findViewById(R.id.profile_add).performClick();
        Stand.waitFor("request sent", () -> visible(found, R.id.profile_request_sent));
        // Opens a session for account 42 on the stub directly, without the app, to read its
        // incoming requests.
        String asked = stub.session("+79997001042", "secret42")[0];
        JSONObject requests = (JSONObject) stub.callAs(asked, "friends.getRequests", MessagesTest.params());
        // The request must come from uid 1, the user logged in to the app.
        assertEquals(1, requests.getJSONArray("uid").getInt(0));
    }
}
