/*
 * Shows a group chat's settings screen: an editable title, a participant count and one row per
 * member with photo, online mark and, on the current user's own row, a remove icon. onCreate binds
 * the views and reads the chat id; onPing then reads the chat from hiApi.getDialog, fills the
 * title and count, wires the buttons and inflates the member rows. sendAction rebuilds the screen
 * on a "dialog_update" for this chat by dropping the member rows and running onPing again, and
 * onResume asks for that rebuild once the chat has been loaded. Title changes and member removal
 * go out as requests through hiApi, each followed by a request-sent message.
 */
package vk.dkondratyev.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActivityChatEdit extends VkActivity {
    /**
     * Chat whose settings are shown, taken from the "chat_id" extra; every request and the
     * "dialog_update" filter in sendAction use it.
     */
    private long chat_id = 0;
    private ImageView topBack = null;
    private TextView topText = null;
    private EditText editTitle = null;
    private FrameLayout addUser = null;
    private LinearLayout chatUsers = null;
    private Button changeTitle = null;
    private ScrollView scrollView = null;
    /**
     * Chat read by the last onPing; null until then, which onResume uses to skip the rebuild
     * before the first load.
     */
    private StaticClass.ChatDialog dialog = null;
    
    public LayoutInflater layoutInflater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.chat_edit);
        
        topBack = (ImageView)findViewById(R.id.top_img_back);
        topText = (TextView)findViewById(R.id.top_text_select);
        editTitle = (EditText)findViewById(R.id.chat_edittitle);
        addUser = (FrameLayout)findViewById(R.id.add_user);
        changeTitle = (Button)findViewById(R.id.change_title);
        chatUsers = (LinearLayout)findViewById(R.id.chat_users_ll);

        scrollView = (ScrollView)findViewById(R.id.scrollView1);
        scrollView.setFadingEdgeLength(0);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setHorizontalFadingEdgeEnabled(false);
        scrollView.setPersistentDrawingCache(ViewGroup.PERSISTENT_SCROLLING_CACHE);
        scrollView.setAlwaysDrawnWithCacheEnabled(true);

        // Pressing Done hides the keyboard and runs the same path as the change-title button;
        // other actions return false so the keyboard's default handling still applies.
        editTitle.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(editTitle.getWindowToken(), 0); // hide keyboard
                    changeTitle.performClick();
                    handled = true;
                }
                return handled;
            }
        });

        Bundle extras = getIntent().getExtras();  
        chat_id = (Long)(extras != null ? extras.get("chat_id") : Boolean.valueOf(false));
        hiApi.ping(20);
    }

    public void onPing() {
        layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

        dialog = hiApi.getDialog(0, chat_id);
        int userCount = dialog.userCount;
        String title = dialog.title;

        editTitle.setText(title);

        addUser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(ActivityChatEdit.this, ActivityContacts.class);
                intent.putExtra("chat_id", chat_id); // chat adding
                intent.putExtra("type", true); // chat adding
                startActivity(intent, false);
                overridePendingTransition(R.anim.right, R.anim.fade_right);
            }
        });

        // Picks the caption form by count: 1 takes the first form, 2 to 4 the second, any other
        // count (0, 5, 11, 21) the third; for example 3 members gives "3" followed directly by the
        // second form, with no space added by this code.
        String participants_caption = getString(R.string.lang_participants3_caption);
        if(userCount == 1)
            participants_caption = getString(R.string.lang_participants1_caption);
        else if(userCount == 2 || userCount == 3 || userCount == 4)
            participants_caption = getString(R.string.lang_participants2_caption);

        topText.setText(userCount+participants_caption);

        /** Back */
        View.OnClickListener backListener = new View.OnClickListener() {
            public void onClick(View v) {
                backPressed();
            }
        };
        topBack.setOnClickListener(backListener);
        topText.setOnClickListener(backListener);

        changeTitle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String text = editTitle.getText().toString();
                showMessage(getString(R.string.lang_request_send)); 
                hiApi.changeTitle(chat_id, text);
            }
        });
        
        // The loop walks a shallow clone of dialog.users, so it does not depend on that list
        // changing while rows are built; a null list leaves the member list empty.
        ArrayList<Long> users = new ArrayList<Long>();
        if(dialog.users != null) users = (ArrayList<Long>)dialog.users.clone();

        long myId = hiApi.getCurrentUserId();
        boolean isAdmin = myId == dialog.adminUid;
        StaticClass.User u = null;
        
        LinearLayout ll = null;
        /* Friends vars */
        ImageView photo = null;
        TextView username = null;
        ImageView online = null;
        ImageView delete = null;
        int iCount = 0;
        ArrayList<Boolean> dialogDelete = dialog.delete;

        for (Long uid : users) {
            u = hiApi.getUserData(uid);
            ll = (LinearLayout)layoutInflater.inflate(R.layout.contacts_friends, null);
            photo = (ImageView)ll.findViewById(R.id.img_friends_photo);
            username = (TextView)ll.findViewById(R.id.text_friends_name);
            online = (ImageView)ll.findViewById(R.id.img_friends_online);
            delete = (ImageView)ll.findViewById(R.id.img_delete_member);

            // dialog.delete is read by position: entry i belongs to the i-th user, and users past
            // its end count as not removable.
            boolean canDelete = false;
            if(iCount < dialogDelete.size()) canDelete = dialogDelete.get(iCount);

            // The remove icon appears only on the current user's own row, and there only if that
            // user is the chat admin or the matching delete flag is true; other rows keep it
            // invisible, so it still takes its space in the layout.
            if(myId != uid){
                delete.setVisibility(View.INVISIBLE);
            }else{
                if(!isAdmin && !canDelete){
                    delete.setVisibility(View.INVISIBLE);
                }else{
                    delete.setVisibility(View.VISIBLE);
                    onDeleteChatUser onclick = new onDeleteChatUser();
                    onclick.uid = u.id;
                    delete.setOnClickListener(onclick);
                }
            }

            username.setText(u.firstName+" "+u.lastName);
            online.setVisibility(u.getOnline() ? View.VISIBLE:View.GONE);
            ll.setBackgroundResource(R.drawable.se_dialog_not_read_with_divider);

            ImageManager.ImageProp imgProp = new ImageManager.ImageProp();
            imgProp.defaultDrawable = R.drawable.img_contact_nophoto;
            imgProp.imageView = photo;
            imgProp.type = ImageManager.ImageType.CONTACT;
            imgProp.url = u.photo;
            imgProp.round = true;

            imageManager.displayImage(imgProp);

            onClickChatUser onclick = new onClickChatUser();
            onclick.uid = u.id;
            ll.setOnClickListener(onclick);

            // Each row is inserted before the last child, which stays at the end of the list;
            // sendAction relies on that child being last when it removes the others.
            chatUsers.addView(ll, chatUsers.getChildCount()-1); // before addButton
            iCount++;
        }

        // Both calls bring the list back to the top after the rows are added.
        scrollView.fullScroll(ScrollView.FOCUS_UP);
        scrollView.pageScroll(ScrollView.FOCUS_UP);
    }

    /**
     * Back in front, the screen shows the stored dialog: a "dialog_update" that came while another
     * screen was in front went to that screen. The first resume comes before the first onPing.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (dialog != null) sendAction("dialog_update", chat_id);
    }

    public void sendAction(String action, Object param) {
        if(action.equals("dialog_update")){
            long chat = (Long)param;
            if(chat == chat_id){
                // Removing the child at index 0 count-1 times clears all member rows while keeping
                // the final child, so onPing can insert fresh rows before it without duplicating
                // the old ones.
                int count = chatUsers.getChildCount();
                for(int i=0; i<count-1; i++) chatUsers.removeViewAt(0);
                onPing();
            }
        }
    }

    /**
     * Shows the pressed back image, closes the screen and plays the slide-left transition; both
     * the back arrow and the title text call it.
     */
    protected void backPressed(){
        topBack.setBackgroundResource(R.drawable.img_back_pressed);
        onBackPressed();
        overridePendingTransition(R.anim.left, R.anim.fade_left);
    }

    /**
     * Row click listener holding the member id; opens the message screen for that user.
     */
    private class onClickChatUser implements View.OnClickListener {
        long uid = 0;
        public void onClick(View v) {
            Intent intent = new Intent(ActivityChatEdit.this, ActivityMessagesShow.class);
            intent.putExtra("uid", uid);
            startActivity(intent, false);
        }
    };

    /**
     * Remove-icon listener holding the member id; sends the removal request for this chat and
     * shows a request-sent message, without changing the member rows itself.
     */
    private class onDeleteChatUser implements View.OnClickListener {
        long uid = 0;
        public void onClick(View v) {
            showMessage(getString(R.string.lang_request_send));
            hiApi.deleteChatUser(chat_id, uid);
        }
    };
}
