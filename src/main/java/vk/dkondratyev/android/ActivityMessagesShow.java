/*
 * Shows one conversation, either with a single user (chat id 0) or a group chat, and lets the user
 * write and send messages with photo, location and forwarded-message attachments, select messages
 * to forward or delete, and see who is typing. The overridden callbacks (onPing, onMessagesGot,
 * onMessagesSend, onMyMessageGot, sendAction and the rest) fill the messages list, kept newest
 * first, and the mids index. MessagesAdapter.notifyDataSetChanged then rebuilds filteredItems
 * oldest first, adding date, typing and last-seen rows, and getView draws those rows from pooled
 * views. A send runs send, then one upload per photo counted in sendAction, then endSend, which
 * passes text, uploaded attachments, location and forwarded ids to sendChatMessage. Drafts and
 * pending attachments are saved per dialog in string storage, and two Handler loops repeat every
 * 1000 ms (mark visible messages read) and every 800 ms (expire typing labels).
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Any code that edits messages must then call messagesAdapter.notifyDataSetChanged, because only
 * that rebuild copies messages into filteredItems (the rows the ListView reads) and refreshes
 * mids.
 */
public class ActivityMessagesShow extends VkActivity {
    public static ArrayList<StaticClass.Attach> attaches = null;
    private MessagesAdapter messagesAdapter = null;
    private ListView listMessages = null;
    private Button buttonAdd = null;
    private ImageView buttonAttachShow = null;
    private EditText messagesText = null;
    private TextView messagesTitle = null;
    private ImageView messagesAva = null;
    private ImageView messagesBack = null;
    private LinearLayout attachBox = null;
    private ProgressBar loadingInfo = null;
    private Button messagesGroup = null;
    private ProgressBar loadingProgressBar = null;
    private FrameLayout loadingProgressBarFL = null;
    private RelativeLayout messagingRoot = null;
    /**
     * Ordered newest first. Live messages are inserted at index 0 and older history pages are
     * appended at the end, so the adapter walks this list backwards to show the oldest message at
     * the top.
     */
    private ArrayList<StaticClass.ChatMessage> messages = new ArrayList<StaticClass.ChatMessage>();
    /**
     * Rows exactly as the ListView shows them, oldest first: an optional loading row, date
     * separators, the messages, then the typing row and an optional last-seen row. Positions from
     * the list index into this, not into messages.
     */
    public ArrayList<StaticClass.ChatMessage> filteredItems = new ArrayList<StaticClass.ChatMessage>(); // + date
    /**
     * Index from message id to message. notifyDataSetChanged clears and refills it with
     * non-deleted messages, so between rebuilds its size is the number of shown messages, which is
     * also the offset used for the next history request.
     */
    private HashMap<Long, StaticClass.ChatMessage> mids = new HashMap<Long, StaticClass.ChatMessage>();
    /**
     * Used as a set of selected message ids; the values are always null. The click handler caps it
     * at 100 entries and refuses negative ids.
     */
    private HashMap<Long, Void> selectMids = new HashMap<Long, Void>();
    /**
     * Non-zero means a group chat; zero means a one-to-one dialog with dialog_uid.
     */
    private long dialog_chat_id = 0;
    private long dialog_uid = 0;
    private boolean isChat = false;
    private StaticClass.ChatDialog dialog = null;
    private MessagesRead messagesRead = new MessagesRead();
    private Button buttonCancel = null;
    private LinearLayout forwardBox = null;
    private LinearLayout deleteBox = null;
    private TextView forwardCount = null;
    private TextView deleteCount = null;
    private LinearLayout topText = null;
    private TextView ves = null;
    /**
     * True while the list is being dragged or flung; MarkAsRead skips its pass then but keeps
     * re-posting itself.
     */
    private boolean stopReadMids = false;
    /**
     * Total number of messages in this dialog as reported through sendAction. getView compares it
     * with messages.size() to decide whether older history remains; new messages raise it and
     * deletions lower it.
     */
    private int allMessages = 0;
    private StaticClass.User user = null;
    private LinearLayout attachPopupTakePhoto = null;
    private LinearLayout attachPopupGallery = null;
    private LinearLayout attachPopupLocation = null;
    private ImageView attachBottomTakePhoto = null;
    private ImageView attachBottomGallery = null;
    private ImageView attachBottomLocation = null;
    private LinearLayout attachesList = null;
    private FrameLayout uploadAttachesFrame = null;
    private ProgressBar uploadAttachesProgress = null;
    private FrameLayout frameTakePhoto = null;
    private FrameLayout framePickPhoto = null;
    private FrameLayout frameGeo = null;
    private LinearLayout bottom = null;
    private LinearLayout cant = null;
    private RelativeLayout attachesScroller = null;
    private long currentUserId = 0;
    /**
     * Stays false until the total count arrives; until then an empty list keeps the centred
     * spinner up instead of showing an empty list.
     */
    public boolean gotSomeAllMessages = false;
    /**
     * Comma-separated ids of messages to forward, taken from the launching intent. endSend passes
     * it with the next message and then sets it to null, so the forward goes out once.
     */
    public String fwdMids = null;
    /**
     * Pending attachments in the order added. Index 0 drives the thumbnail on buttonAttachShow,
     * and ten entries hide all add buttons. Created in onPing, so it is null before that.
     */
    private ArrayList<AttachToSend> attachToSend = null;
    /**
     * At most one location attachment is allowed; while this is true the location button stays
     * hidden.
     */
    private boolean isGeo = false;
    /**
     * Document id to (message id to progress bar). A document shown in several rows gets one bar
     * per message, and each loading_doc event updates all bars of that document.
     */
    private HashMap<Long, HashMap<Long, ProgressBar>> docProgressBars = null;
    /**
     * Output file handed to the camera; onActivityResult reads the preview back from it.
     */
    private File takePhotoFile = null;
    /**
     * Count of photo uploads finished in the current send; compared with attachImagesSend to know
     * when the last one is done.
     */
    private int attachImagesLoad = 0;
    private int attachImagesSend = 0;
    /**
     * Server attachments collected from uploadSuccess events during a send, in arrival order;
     * cleared at the start of each send.
     */
    private ArrayList<StaticClass.Attach> attachesToSendUpload = new ArrayList<StaticClass.Attach>();
    /**
     * True from the first photo upload until endSend; blocks leaving the screen with the back
     * button.
     */
    private boolean isSend = false;
    /**
     * Location of the pending send, copied from the geo attachment in send and read by endSend.
     */
    private String geo_one = null;
    private String geo_two = null;
    /**
     * Makes createTop run only once, on the first updateTop.
     */
    private boolean isTopCreate = false;
    /**
     * User id to typing entry; entries older than 5000 ms are dropped by checkUsersWriting.
     */
    private HashMap<Long, PairEvent> usersWrite = new HashMap<Long, PairEvent>();
    private EventWriteMessage eventWriteMessage = new EventWriteMessage();
    /**
     * The single typing row view, created by MessagesAdapter.init and shared by every rebuild;
     * null until the first rebuild.
     */
    TextView writeMessageBox = null;

    /**
     * Reloads the dialog, header and input on each return, starts marking read again and clears
     * the pressed state of the attach buttons.
     */
    @Override
    public void onResume() {
        super.onResume();
        messagesRead.restart();
        // Refreshed before reuseMessageBox, which checks this id against the chat member list to
        // decide whether the input is shown.
        currentUserId = hiApi.getCurrentUserId();
        dialog = hiApi.getDialog(0, dialog_chat_id);
        updateTop();
        reuseMessageBox();
        attachBottomTakePhoto.setSelected(false);
        attachBottomGallery.setSelected(false);
        attachBottomLocation.setSelected(false);
    }

    /**
     * Marking read stops while the screen is away; onResume starts it again.
     */
    @Override
    public void onPause() {
        // Only the one pending run is removed; since MarkAsRead re-posts itself at the end of each
        // run, that is enough to end the loop.
        messagesRead.readHandler.removeCallbacks(messagesRead.markAsRead);
        super.onPause();
    }

    /**
     * The typing check ends with the screen.
     */
    @Override
    public void onDestroy() {
        // The typing loop exists only after the first typing event, hence the null check; removing
        // its pending run ends the loop because it re-posts itself.
        if (eventWriteMessage.event != null)
            eventWriteMessage.event.handler.removeCallbacks(eventWriteMessage.event);
        super.onDestroy();
    }

    /**
     * Called when the activity is first created.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.messages_show);
        Bundle extras = getIntent().getExtras();
        try {
            // A missing key gives null, and unboxing null into the long field throws; the catch
            // turns that, or missing extras, into 0.
            dialog_chat_id = (Long) extras.get("chat_id");
        } catch (Exception e) {
            dialog_chat_id = 0;
        }
        try {
            // Same fallback: without a uid the peer id stays 0.
            dialog_uid = (Long) extras.get("uid");
        } catch (Exception e) {
            dialog_uid = 0;
        }
        try {
            // A missing key just leaves fwdMids null; the catch covers missing extras or a value
            // of another type.
            fwdMids = (String) extras.get("fwdmids");
        } catch (Exception e) {
        }
        // Every later branch between one-to-one and group behaviour reads this flag or
        // dialog_chat_id directly.
        isChat = dialog_chat_id != 0;
        messagingRoot = (RelativeLayout) this.findViewById(R.id.messaging_root);
        listMessages = (ListView) this.findViewById(R.id.list_messages);
        buttonAdd = (Button) this.findViewById(R.id.button_messages_add);
        messagesText = (EditText) this.findViewById(R.id.edit_messages_text);
        attachBox = (LinearLayout) this.findViewById(R.id.linear_attach_box);
        buttonAttachShow = (ImageView) this.findViewById(R.id.button_attach_show);
        messagesTitle = (TextView) this.findViewById(R.id.text_messages_title);
        messagesBack = (ImageView) this.findViewById(R.id.img_messages_back);
        messagesAva = (ImageView) this.findViewById(R.id.img_messages_ava);
        messagesGroup = (Button) this.findViewById(R.id.img_messages_group_count);
        buttonCancel = (Button) this.findViewById(R.id.cancel_button);
        forwardBox = (LinearLayout) this.findViewById(R.id.forward);
        forwardCount = (TextView) this.findViewById(R.id.forward_cout);
        deleteBox = (LinearLayout) this.findViewById(R.id.delete);
        deleteCount = (TextView) this.findViewById(R.id.delete_count);
        topText = (LinearLayout) this.findViewById(R.id.messages_title);
        ves = (TextView) this.findViewById(R.id.ves);
        attachPopupTakePhoto = (LinearLayout) findViewById(R.id.attach_popup_takephoto);
        attachPopupGallery = (LinearLayout) findViewById(R.id.attach_popup_galary);
        attachPopupLocation = (LinearLayout) findViewById(R.id.attach_popup_location);
        attachesScroller = (RelativeLayout) findViewById(R.id.attachesScroller);
        attachBottomTakePhoto = (ImageView) findViewById(R.id.attach_bottom_takephoto);
        attachBottomGallery = (ImageView) findViewById(R.id.attach_bottom_pickphoto);
        attachBottomLocation = (ImageView) findViewById(R.id.attach_bottom_geo);
        attachesList = (LinearLayout) findViewById(R.id.attachesList);
        uploadAttachesFrame = (FrameLayout) findViewById(R.id.upload_attaches);
        uploadAttachesProgress = (ProgressBar) findViewById(R.id.upload_progress_bar);
        frameTakePhoto = (FrameLayout) findViewById(R.id.attachFrameTakePhoto);
        framePickPhoto = (FrameLayout) findViewById(R.id.attachFramePickPhoto);
        frameGeo = (FrameLayout) findViewById(R.id.attachFrameGeo);
        bottom = (LinearLayout) findViewById(R.id.message_show_bottom);
        cant = (LinearLayout) findViewById(R.id.message_cant);
        // Only one-to-one dialogs load the peer; in chats user stays null, which the input check
        // and the last-seen row both allow for.
        if (!isChat)
            user = hiApi.getUserData(dialog_uid);
        // Wrapper frame that getView places as the loading row at the top of the list when older
        // history is being fetched.
        loadingProgressBarFL = new FrameLayout(this);
        loadingProgressBarFL.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        loadingProgressBarFL.setPadding(10, 10, 10, 10);
        loadingProgressBar = new ProgressBar(this);
        loadingProgressBar.setLayoutParams(new FrameLayout.LayoutParams(70, 70, Gravity.CENTER_HORIZONTAL));
        loadingProgressBar.setIndeterminate(true);
        loadingProgressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_grey));
        relativeLayoutPositionCenter = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        relativeLayoutPositionCenter.addRule(RelativeLayout.CENTER_IN_PARENT);
        // loadingInfo and loadingProgressBar are the same view. notifyDataSetChanged moves it
        // between the centre of messagingRoot, while nothing is loaded, and loadingProgressBarFL
        // once messages exist.
        loadingInfo = loadingProgressBar;
        messagingRoot.addView(loadingInfo, relativeLayoutPositionCenter);
        messagesAdapter = new MessagesAdapter();
        listMessages.setAdapter(messagesAdapter);
        // While the attach popup is open, the first touch on the list only closes it (through the
        // attach button's own click handler) and is consumed, so it does not also select a row.
        listMessages.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (attachBox.getVisibility() == View.VISIBLE) {
                        buttonAttachShow.performClick();
                        return true;
                    }
                }
                return false;
            }
        });
        setEvents();
        linfo("onclick end");
        hiApi.ping(1);
    }

    @Override
    public void onPing() {
        // Fetches the dialog, refreshes the header and asks for the first history page at offset
        // 0; the page comes back through onMessagesGot.
        dialog = hiApi.getDialog(dialog_uid, dialog_chat_id);
        updateTop();
        hiApi.getChatMessagesHistory(dialog_uid, dialog_chat_id, 0);
        // Tag in the form uid_chatid, for example 5_0 for a one-to-one dialog with user 5.
        this.setTag(dialog_uid + "_" + dialog_chat_id);
        // The draft key puts uid first ("save_text_5_0"), while the attachment key below puts the
        // chat id first ("attaches0_5"); each is read and written with its own order elsewhere, so
        // the two must not be swapped.
        String oldText = getStr("save_text_" + dialog_uid + "_" + dialog_chat_id);
        messagesText.setText(oldText == null ? "" : oldText);
        messagesText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        JSONArray jsonAttach = null;
        // A missing or unparsable stored value leaves jsonAttach null and nothing is restored.
        try {
            jsonAttach = new JSONArray(getStr("attaches" + dialog_chat_id + "_" + dialog_uid));
        } catch (Exception e) {

        }
        // The pending list is rebuilt from scratch here, so a forward from the intent and the
        // stored attachments are the only entries after each call.
        attachToSend = new ArrayList<AttachToSend>();
        // The forward is added first so it holds index 0 and owns the button thumbnail.
        if (fwdMids != null) {
            AttachToSend fwdSend = new AttachToSend();
            fwdSend.type = AttachToSendType.FWD;
            fwdSend.fwd = fwdMids;
            attachToSend.add(fwdSend);
            addPhotoAttachToBottom(fwdSend);
            createSmallAva(fwdSend);
        }
        if (jsonAttach != null) {
            int count = jsonAttach.length();
            for (int i = 0; i < count; i++) {
                AttachToSend attach = new AttachToSend(jsonAttach.optString(i));
                // A photo whose preview can no longer be read (for example a deleted file) is
                // dropped; location and forward entries are kept without a thumbnail.
                if (attach.thumb != null || attach.type != AttachToSendType.PHOTO) {
                    attachToSend.add(attach);
                    // The thumbnail comes from the first stored entry unless a forward already
                    // took index 0.
                    if (i == 0 && fwdMids == null)
                        createSmallAva(attach);
                    if (attach.type == AttachToSendType.GEO)
                        frameGeo.setVisibility(View.GONE);
                    addPhotoAttachToBottom(attach);
                }
            }
            // The limit counts the attachments restored, a forward included.
            if (attachToSend.size() >= 10) {
                frameGeo.setVisibility(View.GONE);
                framePickPhoto.setVisibility(View.GONE);
                frameTakePhoto.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Wraps a picked location as a GEO attachment; the two strings are passed on unchanged into
     * the map URL and the send call.
     */
    private void AttachGeo(String one, String two) {
        AttachToSend attach = new AttachToSend();
        attach.type = AttachToSendType.GEO;
        attach.geo_one = one;
        attach.geo_two = two;
        addSendAttachInList(attach);
    }

    /**
     * A null bitmap means the picture could not be read, so the user sees an error and nothing is
     * added.
     */
    private void AttachGetPhoto(Bitmap bitmap, File f) {
        if (bitmap == null) {
            showMessage(getString(R.string.lang_error_attach_upload));
        } else {
            AttachToSend attach = new AttachToSend();
            attach.type = AttachToSendType.PHOTO;
            attach.thumb = bitmap;
            attach.file = f;
            addSendAttachInList(attach);
        }
    }

    /**
     * Stores every pending attachment except forwards as a JSON array of JSON strings, one per
     * entry, which onPing parses back with the AttachToSend(String) constructor.
     */
    private void serializeAttachArray() {
        JSONArray jsonArray = new JSONArray();
        int i = 0;
        for (AttachToSend attach : attachToSend) {
            if (attach.type != AttachToSendType.FWD) {
                try {
                    jsonArray.put(i, attach.serialize());
                } catch (JSONException e) {
                }
                // The index grows only for stored entries, so a skipped forward leaves no gap in
                // the array.
                i++;
            }
        }
        this.setStr("attaches" + dialog_chat_id + "_" + dialog_uid, jsonArray.toString());
    }

    private void addSendAttachInList(AttachToSend attach) {
        // Measured before the add: only the first attachment hides the popup, shows the preview
        // strip and sets the button thumbnail.
        boolean isFirst = attachToSend.size() == 0;
        AttachToSendType attachType = attach.type;
        attachToSend.add(attach);
        if (isFirst) {
            attachBox.setVisibility(View.INVISIBLE);
            attachesScroller.setVisibility(View.VISIBLE);
            createSmallAva(attach);
        }
        addPhotoAttachToBottom(attach);
        // Ten is the attachment limit; at ten the three add buttons disappear and the delete
        // handler brings them back at nine.
        if (attachToSend.size() == 10) {
            frameTakePhoto.setVisibility(View.GONE);
            framePickPhoto.setVisibility(View.GONE);
            frameGeo.setVisibility(View.GONE);
        }
        if (attachType == AttachToSendType.GEO)
            isGeo = true;
        // Once a location is pending the location button stays hidden, even when a photo is added
        // later, until the location is deleted.
        if (isGeo)
            frameGeo.setVisibility(View.GONE);
    }

    /**
     * Sets the attach button image from one attachment: the photo bitmap scaled down by the image
     * manager, a small static map for a location, or a fixed icon for a forward.
     */
    private void createSmallAva(AttachToSend attach) {
        AttachToSendType type = attach.type;
        if (type == AttachToSendType.PHOTO) {
            ImageManager.ImageProp prop = new ImageManager.ImageProp();
            prop.defaultDrawable = R.drawable.img_contact_nophoto;
            prop.imageView = buttonAttachShow;
            prop.bitmap = attach.thumb;
            imageManager.createSmallAttach(prop);
        } else if (type == AttachToSendType.GEO) {
            // Clears the button background so the map or icon is not drawn over the plain attach
            // background.
            buttonAttachShow.setBackgroundResource(0);
            ImageManager.ImageProp prop = new ImageManager.ImageProp();
            prop.defaultDrawable = R.drawable.attach;
            prop.imageView = buttonAttachShow;
            prop.url = "http://maps.googleapis.com/maps/api/staticmap?center=" + attach.geo_one + "," + attach.geo_two + "&zoom=11&size=180x180&sensor=false&language=ru";
            prop.type = ImageManager.ImageType.GEOSMALL;
            imageManager.displayImage(prop);
        } else if (type == AttachToSendType.FWD) {
            buttonAttachShow.setBackgroundResource(0);
            buttonAttachShow.setImageResource(R.drawable.write);
        }
    }

    /**
     * Adds a removable preview frame for one attachment. Its delete button also deletes the photo
     * file when the app made it (camera shots and copies in vk-attaches) and restores the add
     * buttons.
     */
    private void addPhotoAttachToBottom(final AttachToSend attach) {
        final FrameLayout frame = (FrameLayout) messagesAdapter.layoutInflater.inflate(R.layout.attachbottomitem, null);
        ImageView image = (ImageView) frame.findViewById(R.id.attach_imge);
        ImageView delete = (ImageView) frame.findViewById(R.id.attach_delete);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AttachToSendType type = attach.type;
                if (type == AttachToSendType.GEO) {
                    isGeo = false;
                    frameGeo.setVisibility(View.VISIBLE);
                }
                // The frame, the pending entry and, for app-made photos, the file are removed
                // together so the strip, the list and storage stay in step.
                attachesList.removeView(frame);
                attachToSend.remove(attach);
                File file = attach.file;
                if (attach.file != null && "vk-attaches".equals(file.getParentFile().getName()))
                    file.delete();
                int count = attachToSend.size();
                // Nine means the list just dropped below the limit of ten; only the photo buttons
                // return here because the location button follows isGeo instead.
                if (count == 9) {
                    framePickPhoto.setVisibility(View.VISIBLE);
                    frameTakePhoto.setVisibility(View.VISIBLE);
                }
                // With nothing left the strip is hidden and the button goes back to its empty
                // look; otherwise the thumbnail moves to whichever attachment is now first.
                if (count == 0) {
                    buttonAttachShow.setBackgroundResource(R.drawable.img_attach_pressed);
                    attachesScroller.setVisibility(View.GONE);
                    buttonAttachShow.setImageBitmap(null);
                    buttonAttachShow.setBackgroundResource(R.drawable.img_attach);
                } else {
                    AttachToSend firstAttach = attachToSend.get(0);
                    createSmallAva(firstAttach);
                }
            }
        });
        if (attach.type == AttachToSendType.PHOTO) {
            ImageManager.ImageProp prop = new ImageManager.ImageProp();
            prop.defaultDrawable = R.drawable.img_contact_nophoto;
            prop.imageView = image;
            prop.bitmap = attach.thumb;
            imageManager.createBigAttach(prop);
        } else if (attach.type == AttachToSendType.GEO) {
            ImageManager.ImageProp prop = new ImageManager.ImageProp();
            prop.type = ImageManager.ImageType.GEO;
            prop.defaultDrawable = R.drawable.img_contact_nophoto;
            prop.imageView = image;
            prop.url = "http://maps.googleapis.com/maps/api/staticmap?center=" + attach.geo_one + "," + attach.geo_two + "&zoom=11&size=180x180&sensor=false&language=ru";
            imageManager.displayImage(prop);
        } else if (attach.type == AttachToSendType.FWD) {
            image.setImageResource(R.drawable.fwd);
        }
        // Inserted before the last three children of attachesList so those three stay at the end;
        // endSend relies on the same count of three when it clears the previews.
        attachesList.addView(frame, attachesList.getChildCount() - 3);
    }

    /**
     * Request codes for startActivityForResult; onActivityResult tells the three results apart by
     * them.
     */
    private static final int CAMERA_REQUEST = 1888;
    private static final int ACTIVITY_SELECT_IMAGE = 1889;
    private static final int ACTIVITY_SELECT_LOCATION = 1900;

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Camera results read the image back from takePhotoFile. Location and gallery results
        // arrive through the intent.
        if (requestCode == CAMERA_REQUEST) {
            if (resultCode == Activity.RESULT_OK) {
                // The camera wrote into takePhotoFile, which the click handler created before
                // launching it; a failed preview reaches AttachGetPhoto as null and shows an
                // error.
                Bitmap photo = imageManager.getPreview(takePhotoFile);
                AttachGetPhoto(photo, takePhotoFile);
            }
        } else {
            if (requestCode == ACTIVITY_SELECT_LOCATION) {
                if (resultCode == Activity.RESULT_OK) {
                    // The location screen returns the two coordinates as the strings "one" and
                    // "two"; either missing gives an error message instead of an attachment.
                    Bundle extras = data.getExtras();
                    String one = null;
                    String two = null;
                    try {
                        one = extras.getString("one");
                        two = extras.getString("two");
                    } catch (Exception e) {
                    }
                    if (one == null || two == null) {
                        showMessage(getString(R.string.lang_geo_fail));
                    } else
                        AttachGeo(one, two);
                }
            }
            if (requestCode == ACTIVITY_SELECT_IMAGE) {
                if (resultCode == Activity.RESULT_OK) {
                    // First tries the file path from the media store, which lets the preview be
                    // read straight from the original file.
                    Uri imageUri = data.getData();
                    String[] columns = {MediaStore.Images.Media.DATA,
                            MediaStore.Images.Media.DISPLAY_NAME};
                    ContentResolver cr = this.getContentResolver();
                    Cursor cursor = this.getContentResolver().query(imageUri, columns, null, null, null);
                    cursor.moveToFirst();
                    Bitmap selectedImage = null;
                    File f = null;
                    try {
                        int columnIndex = cursor.getColumnIndex(columns[0]);
                        String fn = cursor.getString(columnIndex);
                        if (fn != null) {
                            f = new File(fn);
                            selectedImage = imageManager.getPreview(f);
                        }
                        // Without a usable path the image is read from the content URI three
                        // times: once for its size only, once to decode a preview, and once to
                        // copy it into a new app file that the upload can use.
                        if (selectedImage == null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            InputStream assetInStream = cr.openInputStream(imageUri);
                            BitmapFactory.decodeStream(new BufferedInputStream(assetInStream), null, options);
                            if (options.outWidth == -1 || options.outHeight == -1) {
                                showMessage("failed");
                            }
                            assetInStream.close();
                            assetInStream = cr.openInputStream(imageUri);
                            BufferedInputStream in = new BufferedInputStream(assetInStream);
                            final BitmapFactory.Options options1 = new BitmapFactory.Options();
                            // Sample size is the longer side divided by 200. For a 3000 x 2000
                            // image that is 15, giving a preview about 200 pixels wide; images
                            // under 200 pixels give 0, which BitmapFactory treats as 1.
                            options1.inSampleSize = (options.outHeight > options.outWidth ? options.outHeight : options.outWidth) / 200;
                            selectedImage = BitmapFactory.decodeStream(in, null, options1);
                            in.close();

                            if (selectedImage != null) {
                                assetInStream = cr.openInputStream(imageUri);
                                f = imageManager.createImageFile();
                                FileOutputStream fi = new FileOutputStream(f);
                                copy(assetInStream, fi);
                                fi.close();
                                assetInStream.close();
                            }
                        }
                        cursor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        cursor.close();
                        selectedImage = null;
                    }
                    AttachGetPhoto(selectedImage, f);
                }
            }
        }
    }

    private static final int IO_BUFFER_SIZE = 4 * 1024;

    /**
     * Copies in 4 KiB chunks until end of stream; the caller opens and closes both streams.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }
    }

    /**
     * Centred layout params used each time the loading indicator is put back into messagingRoot.
     */
    public RelativeLayout.LayoutParams relativeLayoutPositionCenter = null;

    private void setEvents() {
        View.OnClickListener onclickPhoto = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Marks the pressed button as selected while the other screen is open; onResume
                // clears all three.
                v.setSelected(true);
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                try {
                    // The target file is created before the camera starts so its path can be
                    // passed as the output; if that fails no camera is started.
                    takePhotoFile = imageManager.createImageFile();
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(takePhotoFile));
                    startActivityForResult(cameraIntent, CAMERA_REQUEST, false);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        attachPopupTakePhoto.setOnClickListener(onclickPhoto);
        attachBottomTakePhoto.setOnClickListener(onclickPhoto);
        View.OnClickListener onclickGallery = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(i, ACTIVITY_SELECT_IMAGE, false);
            }
        };
        attachPopupGallery.setOnClickListener(onclickGallery);
        attachBottomGallery.setOnClickListener(onclickGallery);
        View.OnClickListener onclickLocation = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setSelected(true);
                Intent intent = new Intent(ActivityMessagesShow.this, ActivititySelectLocation.class);
                intent.putExtra("select", true);
                startActivityForResult(intent, ACTIVITY_SELECT_LOCATION, false);
            }
        };
        attachBottomLocation.setOnClickListener(onclickLocation);
        attachPopupLocation.setOnClickListener(onclickLocation);
        messagesText.addTextChangedListener(new TextWatcher() {
            // Kept per watcher: the time typing was last reported to the server.
            public long lastTime = 0;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String text = s.toString();
                // An empty field clears the saved draft and returns early.
                if (text == null || text.length() == 0) {
                    setStr("save_text_" + dialog_uid + "_" + dialog_chat_id, null);
                    return;
                }
                // The draft is saved on every change, so it survives leaving the screen without
                // sending.
                setStr("save_text_" + dialog_uid + "_" + dialog_chat_id, text);
                long nowTime = System.currentTimeMillis();
                // Reports typing at most once per 5000 ms: keys at 0, 3000 and 6000 ms after a
                // report lead to a new report only at 6000 ms.
                if ((lastTime + 5000) < nowTime) {
                    hiApi.setMessageActivity(dialog_uid, dialog_chat_id);
                    lastTime = nowTime;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        listMessages.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Drag and fling pause mark-as-read; the idle state sets the flag back to false.
                stopReadMids = scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        buttonAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });
        buttonAttachShow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // attachToSend is first created in onPing, so a tap before that creates it here.
                if (attachToSend == null)
                    attachToSend = new ArrayList<AttachToSend>();
                // With attachments pending the button only shows or hides the preview strip; with
                // none it opens or closes the source popup with an animation.
                if (attachToSend.size() != 0) {
                    if (attachesScroller.getVisibility() == View.GONE) {
                        attachesScroller.setVisibility(View.VISIBLE);
                    } else {
                        attachesScroller.setVisibility(View.GONE);
                    }
                } else {
                    if (attachBox.getVisibility() == View.INVISIBLE) {
                        view.setBackgroundResource(R.drawable.img_attach_pressed);
                        TypefaceInstaller.runAnimation(ActivityMessagesShow.this, attachBox, R.anim.anim_e_addshow);
                        attachBox.setVisibility(View.VISIBLE);
                    } else {
                        view.setBackgroundResource(R.drawable.se_attach_click);
                        TypefaceInstaller.runAnimation(ActivityMessagesShow.this, attachBox, R.anim.anim_e_addhide);
                        attachBox.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
        View.OnClickListener backClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        };
        messagesTitle.setOnClickListener(backClickListener);
        messagesBack.setOnClickListener(backClickListener);
        messagesGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityMessagesShow.this, ActivityChatEdit.class);
                // Opens the chat settings screen for this chat; the button is visible only in
                // group chats.
                intent.putExtra("chat_id", dialog_chat_id);
                startActivity(intent, false);
                overridePendingTransition(R.anim.right, R.anim.fade_right);
            }
        });
        messagesAva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityMessagesShow.this, ActivityShowProfile.class);
                intent.putExtra("uid", dialog_uid);
                intent.putExtra("isMessageShow", true);

                startActivity(intent, false);
                overridePendingTransition(R.anim.right, R.anim.fade_right);
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelTop();
            }
        });
        deleteBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletes every selected message, then leaves selection mode.
                hiApi.deleteMessages(selectMids);
                onCancelTop();
            }
        });
        forwardBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds ",12,15" and drops the leading comma to get "12,15"; the order follows
                // HashMap iteration. An empty selection gives null and nothing opens.
                StringBuilder builder = new StringBuilder();
                for (Long select : selectMids.keySet())
                    builder.append("," + select);
                final String mids = builder.length() > 1 ? builder.substring(1) : null;
                if (mids != null) {
                    Intent intent = new Intent(ActivityMessagesShow.this, ActivityContacts.class);
                    // The contacts screen receives the ids to forward; the selection itself is
                    // kept until cancelled.
                    intent.putExtra("type", true);
                    intent.putExtra("mids", mids);
                    startActivity(intent, false);
                }
            }
        });

        listMessages.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                StaticClass.ChatMessage clicked = filteredItems.get(position);
                // Only real message rows can be selected; date, loading, typing and last-seen rows
                // are ignored.
                if (clicked.type == StaticClass.ChatMessage.Type.message) {
                    long mid = clicked.mid;
                    if (selectMids.containsKey(mid)) {
                        selectMids.remove(mid);
                    } else {
                        // The limit of 100 is checked before the sign of the id, so a full
                        // selection reports the limit first; negative ids belong to messages not
                        // yet confirmed by the server.
                        if (selectMids.size() >= 100) {
                            String hint = getString(R.string.lang_cannot_select_more_than_X_msg).replace("$X", 100 + "");
                            showMessage(hint);
                        } else if (mid < 0) {
                            showMessage(getString(R.string.lang_cannot_select_no_send));
                        } else {
                            selectMids.put(mid, null);
                        }
                    }
                    updateTop();
                    // Each list row is the FrameLayout from getView with the message box as its
                    // only child; passing a null holder makes setupViewSelected read it from the
                    // box tag.
                    FrameLayout frame = (FrameLayout) view;
                    View container = frame.getChildAt(0);
                    setupViewSelected(container, clicked, null);
                }
            }
        });
    }

    private void send() {
        int attachessize = attachToSend.size();
        String text = messagesText.getText().toString().trim();
        // Trimmed text is checked, so a message of spaces alone with no attachments is refused.
        if (text.length() == 0 && attachessize == 0) {
            showMessage(getString(R.string.lang_please_input_message));
        } else {
            // Input is disabled until endSend so the text and the pending list cannot change while
            // uploads run.
            buttonAdd.setEnabled(false);
            messagesText.setEnabled(false);
            buttonAttachShow.setEnabled(false);
            attachesScroller.setVisibility(View.VISIBLE);
            attachImagesSend = 0;
            attachImagesLoad = 0;
            attachesToSendUpload.clear();
            geo_one = null;
            geo_two = null;
            if (attachessize > 0) {
                uploadAttachesFrame.setVisibility(View.VISIBLE);
                uploadAttachesProgress.setProgress(0);
                // Only photos are uploaded and counted. A location is copied into geo_one and
                // geo_two, and a forward needs no upload because fwdMids is passed in endSend.
                for (AttachToSend attachItem : attachToSend) {
                    AttachToSendType type = attachItem.type;
                    if (type == AttachToSendType.PHOTO) {
                        attachImagesSend++;
                        hiApi.uploadMessageImage(attachItem.file);
                        isSend = true;
                    } else if (type == AttachToSendType.GEO) {
                        geo_one = attachItem.geo_one;
                        geo_two = attachItem.geo_two;
                    }
                }
                // With no photos nothing waits for uploads, so endSend runs now with a null
                // attachment list; otherwise sendAction calls it when the last upload reports
                // success.
                if (attachImagesSend == 0)
                    endSend(null);
            } else {
                endSend(null);
            }
        }
    }

    private void endSend(ArrayList<StaticClass.Attach> attaches) {
        // Clears the stored pending attachments so they are not restored on the next visit.
        setStr("attaches" + dialog_chat_id + "_" + dialog_uid, null);
        isSend = false;
        buttonAdd.setEnabled(true);
        messagesText.setEnabled(true);
        buttonAttachShow.setEnabled(true);
        attachToSend.clear();
        int attachListCount = attachesList.getChildCount();
        // Removes all preview frames from the front, keeping the last three children: with five
        // children two are removed.
        for (int i = 0; i < attachListCount - 3; i++)
            attachesList.removeViewAt(0);
        attachesScroller.setVisibility(View.GONE);
        buttonAttachShow.setBackgroundResource(R.drawable.se_attach_click);
        buttonAttachShow.setImageBitmap(null);
        uploadAttachesFrame.setVisibility(View.GONE);
        // Text is read here rather than in send; the field was disabled in between, so it has not
        // changed.
        String text = messagesText.getText().toString().trim();

        messagesText.setText("");
        // ArrayList.clone makes a new list holding the same attachments, so clearing
        // attachesToSendUpload at the next send leaves the handed-over list intact.
        ArrayList<StaticClass.Attach> attachesClone = attaches != null ? (ArrayList<StaticClass.Attach>) attaches.clone() : attaches;
        hiApi.sendChatMessage(dialog_uid, dialog_chat_id, text, attachesClone, geo_one, geo_two, fwdMids);
        // Cleared after the call so the forward goes with this message only; the draft key is
        // cleared as well.
        fwdMids = null;
        setStr("save_text_" + dialog_uid + "_" + dialog_chat_id, null);
    }

    @Override
    public void onBackPressed() {
        // Back first closes the attach popup and stays on the screen.
        if (attachBox.getVisibility() == View.VISIBLE) {
            buttonAttachShow.performClick();
            return;
        }
        // While photos are uploading leaving is refused; otherwise pending attachments are saved
        // for the next visit before the screen closes.
        if (isSend) {
            showMessage(getString(R.string.lang_loading_attaches));
        } else {
            messagesBack.setBackgroundResource(R.drawable.img_back_pressed);
            serializeAttachArray();
            super.onBackPressed();
            overridePendingTransition(R.anim.left, R.anim.fade_left);
        }
    }

    //---------| Event stack |---------
    @Override
    public void sendAction(String string, Object value) {
        // The total count arrives here; a total of 0 forces a rebuild so the loading spinner gives
        // way to the empty list now that gotSomeAllMessages is true.
        if (string.equals("messagesAllCount")) {
            gotSomeAllMessages = true;
            allMessages = (Integer) value;
            if (allMessages == 0)
                messagesAdapter.notifyDataSetChanged();
        } else if (string.equals("dialog_update")) {
            // Only updates for this chat refresh the header and the member check.
            long chat_id = (Long) value;
            if (chat_id == dialog_chat_id) {
                dialog = hiApi.getDialog(0, dialog_chat_id);
                updateTop();
                reuseMessageBox();
            }
        }
        if (string.equals("uploadSuccess")) {
            StaticClass.Attach attach = (StaticClass.Attach) value;
            if (attach != null) {
                // Each upload adds its server attachment and raises the percentage: two of three
                // done gives 66. When all are done endSend gets the collected list.
                attachesToSendUpload.add(attach);
                attachImagesLoad++;
                int progress = (int) ((float) attachImagesLoad / attachImagesSend * 100);
                uploadAttachesProgress.setProgress(progress);
                if (attachImagesLoad == attachImagesSend)
                    endSend(attachesToSendUpload);
            }
        } else if (string.equals("loading_doc")) {
            // Value is a pair: the document id and its progress, applied to every bar registered
            // for that document in getDocView.
            long progress[] = (long[]) value;
            if (docProgressBars != null && progress != null && progress.length == 2) {
                HashMap<Long, ProgressBar> bars = docProgressBars.get(progress[0]);
                if (bars != null) {
                    for (Long mid : bars.keySet()) {
                        ProgressBar bar = bars.get(mid);
                        if (bar != null)
                            bar.setProgress((int) progress[1]);
                    }
                }
            }
        }
    }

    @Override
    public void onMessagesSend(long midSend, StaticClass.ChatMessage message) { // выслалось
        trace(null);
        if (mids.containsKey(midSend))
            messages.remove(mids.get(midSend)); // убираем тмп сообщение
        // the long poll may have shown this message already
        if (mids.containsKey(message.mid))
            messages.remove(mids.get(message.mid));
        // The confirmed message is marked as sent, which lets getView show the sent marker while
        // it stays unread.
        message.send = true;
        messages.add(0, message); // добавляем норм сообщение
        mids.put(message.mid, message);
        messagesAdapter.notifyDataSetChanged();
        // Selecting the last row scrolls to the bottom, where the newest message sits above the
        // typing row.
        listMessages.setSelection(filteredItems.size() - 1);
    }

    @Override
    public void onMyMessageGot(ArrayList<StaticClass.ChatMessage> sendMessage) {
        // Own messages sent from elsewhere go to the newest end, once, and only in their dialog.
        for (StaticClass.ChatMessage msg : sendMessage) {
            if (isMessageOnThisDialog(msg) && !mids.containsKey(msg.mid)) {
                messages.add(0, msg);
                mids.put(msg.mid, msg);
                // Each added message raises the total so the comparison that triggers older
                // history stays in step.
                allMessages++;
            }
        }
        messagesAdapter.notifyDataSetChanged();
        listMessages.setSelection(filteredItems.size() - 1);
    }

    /**
     * Проверка сообщения на подходит то под этот диалог.
     */
    public boolean isMessageOnThisDialog(StaticClass.ChatMessage msg) {
        // A group dialog accepts messages of its chat; a one-to-one dialog accepts messages from
        // its peer that belong to no chat. With dialog uid 7, a message from uid 7 in chat 3 is
        // rejected.
        if (dialog_chat_id != 0) {
            return dialog_chat_id == msg.chat_id;
        } else {
            if (msg.chat_id == 0)
                return dialog_uid == msg.uid;
            else
                return false;
        }
    }

    @Override
    public void onMessagesGot(int count, ArrayList<StaticClass.ChatMessage> newmessages, int offset) {
        trace(null);
        Log.i("allMessages", "onMessagesGot['count'=" + count + "]: messages.size=" + newmessages.size() + " ; offset = " + offset + " allMessages: " + allMessages + ", thismessages: " + messages.size());
        // An empty batch changes nothing and returns before either path.
        if (newmessages.size() == 0)
            return;
        // A count of -1 selects the live path: unseen messages for this dialog go to the newest
        // end and end their sender's typing label. Any other count is a history page placed at the
        // given offset.
        if (count == -1) {
            boolean notify = false;
            for (StaticClass.ChatMessage msg : newmessages) {
                if (isMessageOnThisDialog(msg)) {
                    long uid = msg.uid;
                    long mid = msg.mid;
                    if (!mids.containsKey(mid)) {
                        messages.add(0, msg);
                        mids.put(mid, msg);
                        allMessages++;
                        removeUserWriting(uid);
                        notify = true;
                    }
                }
            }
            if (notify) {
                messagesAdapter.notifyDataSetChanged();
                listMessages.setSelection(filteredItems.size() - 1);
            }
        } else {
            int countOld = messages.size();
            int addSize = newmessages.size();
            if (addSize == 0)
                return;
            // Offsets beyond the loaded list are clamped to its end, so the page is appended with
            // no gap.
            if (offset > countOld)
                offset = countOld;

            int newSize = offset + addSize;
            // skip is how many items of the page overlap messages already held. With 30 held,
            // offset 20 and 20 new, skip is 10: items 10 to 19 are appended and items 0 to 9
            // overwrite positions 20 to 29.
            final int skip = countOld - offset;
            Log.i("vk", "newSize: " + newSize + " appendskipping: " + skip);
            int appendcount = addSize - skip;
            if (appendcount < 0)
                appendcount = 0;
            int mod = 0;
            if (countOld < newSize) {
                messages.ensureCapacity(newSize);
                // Only the part of the page past the current end is appended; with offset 30 and
                // 20 new, all 20 are appended and nothing is overwritten.
                for (int i = skip; i < addSize; i++) {
                    messages.add(newmessages.get(i));
                }
                if (skip < addSize)
                    mod++;
            }
            final int lim = offset + (addSize - appendcount);
            int counter = 0;
            for (int i = offset; i < lim; i++) {
                StaticClass.ChatMessage newm = newmessages.get(counter++);
                // Overwritten positions count as a change only when the message id differs, so a
                // repeated page with the same ids leads to a plain invalidate instead of a
                // rebuild.
                StaticClass.ChatMessage prev = messages.set(i, newm);
                if (prev.mid != newm.mid)
                    mod++;
            }
            if (mod > 0) {
                // Keeps the position measured from the end of the list, so rows added at the top
                // do not move what the user is looking at.
                int prevselpos = listMessages.getCount() - listMessages.getSelectedItemPosition();
                // Clearing both flags removes the loading row on this rebuild and lets a later
                // scroll near the top ask for the next page.
                messagesAdapter.loadingStart = false;
                messagesAdapter.loadDataStart = false;
                messagesAdapter.notifyDataSetChanged();
                listMessages.setSelection(listMessages.getCount() - prevselpos);
            } else {
                listMessages.invalidate();
            }
        }
    }


    private void createTop() {
        ViewGroup.LayoutParams x = messagesAva.getLayoutParams();
        // The avatar is resized to the app-wide dialog photo size before any image is loaded into
        // it.
        x.width = x.height = VKContest.inDialogPhoto;
        // Only one-to-one dialogs fill the title and avatar here; a chat title is set by updateTop
        // from the dialog.
        if (dialog_chat_id == 0) {
            StaticClass.User u = hiApi.getUserData(dialog_uid);
            if (u != null) {
                messagesTitle.setText(u.firstName + " " + u.lastName);
                ImageManager.ImageProp imgProp = new ImageManager.ImageProp();
                imgProp.defaultDrawable = R.drawable.img_contact_nophoto;
                imgProp.imageView = messagesAva;
                imgProp.type = ImageManager.ImageType.INDIALOG;
                imgProp.url = u.photo;
                imgProp.round = true;
                imageManager.displayImage(imgProp);
                // The online icon is drawn at the right of the title only while the user is
                // online.
                messagesTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, u.getOnline() ? R.drawable.img_online : 0, 0);
            } else {
                // Placeholder title when the user data is not available.
                messagesTitle.setText("mmm...");
                messagesTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            }
        }
        isTopCreate = true;
    }

    private void onCancelTop() {
        selectMids.clear();
        updateTop();
        // Redraws existing rows so selected colours are dropped without rebuilding the list.
        listMessages.invalidateViews();
    }

    public void setupViewSelected(View v, StaticClass.ChatMessage item, MsgViewHolder mvh) {
        int paddTop = 5;
        if (item == null) {
            // When no item is given, the row's message is taken from the view tag that getView set
            // on the box.
            item = (StaticClass.ChatMessage) v.getTag();
        }
        if (item != null) {
            if (mvh == null) {
                mvh = (MsgViewHolder) v.getTag(R.id.messageviewholder);
            }
            if (mvh != null) {
                // Selected rows get white text, light link colour and the selected bubble for
                // their direction; others get black text and the normal bubble.
                boolean isSelected = selectMids.containsKey(item.mid);
                mvh.ViewText.setTextColor(isSelected ? Color.WHITE : Color.BLACK);
                mvh.ViewText.setLinkTextColor(isSelected ? 0xffccccff : 0xff0000aa);
                LinearLayout va = mvh.ViewAttachs;
                if (item.out) {
                    va.setBackgroundResource(isSelected ? R.drawable.img_msgout_selected : R.drawable.img_msgout);
                } else {
                    va.setBackgroundResource(isSelected ? R.drawable.img_msgin_selected : R.drawable.img_msgin_inbox);
                }
                // Top and bottom padding are set to 5 after the background change while left and
                // right keep their current values.
                va.setPadding(va.getPaddingLeft(), paddTop, va.getPaddingRight(), paddTop);
            }
        }
    }

    private void updateTop() {
        if (!isTopCreate)
            createTop();
        // Chat titles follow the dialog record each time, so a renamed chat updates on the next
        // dialog_update.
        if (dialog != null && dialog_chat_id != 0) {
            messagesTitle.setText(dialog.title);
        }
        int count = selectMids.size();
        if (count > 0) {

            // The header switches to selection mode only at the first selected message; further
            // selections just update the two counters.
            if (count == 1) {
                buttonCancel.setVisibility(View.VISIBLE);
                forwardBox.setVisibility(View.VISIBLE);
                deleteBox.setVisibility(View.VISIBLE);
                ves.setVisibility(View.VISIBLE);
                messagesBack.setVisibility(View.GONE);
                topText.setVisibility(View.GONE);
                messagesAva.setVisibility(View.GONE);
                messagesGroup.setVisibility(View.GONE);
            }
            forwardCount.setText(count + "");
            deleteCount.setText(count + "");
        } else {
            buttonCancel.setVisibility(View.GONE);
            forwardBox.setVisibility(View.GONE);
            deleteBox.setVisibility(View.GONE);
            ves.setVisibility(View.GONE);
            messagesBack.setVisibility(View.VISIBLE);
            topText.setVisibility(View.VISIBLE);
            // Leaving selection mode restores the normal header: the peer's avatar for one-to-one,
            // or a member count button for chats.
            if (dialog_chat_id == 0) {
                messagesGroup.setVisibility(View.GONE);
                messagesAva.setVisibility(View.VISIBLE);
            } else {
                messagesTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                messagesAva.setVisibility(View.GONE);
                messagesGroup.setVisibility(View.VISIBLE);
                messagesGroup.setText(dialog.userCount + " ");
            }
        }
    }

    private void reuseMessageBox() {
        // In one-to-one dialogs the input shows only when the peer is known and getCan is true;
        // otherwise the cannot-write panel replaces it.
        if (dialog_chat_id == 0) {
            if (user == null || !user.getCan()) {
                cant.setVisibility(View.VISIBLE);
                bottom.setVisibility(View.GONE);
            } else {
                cant.setVisibility(View.GONE);
                bottom.setVisibility(View.VISIBLE);
            }
        } else {
            // In chats the input shows only when the current user is in the member list; without a
            // dialog or member list the panels stay as they were.
            if (dialog != null && dialog.users != null) {
                boolean here = false;
                for (Long userId : dialog.users) {
                    // The Long from the list is unboxed against the primitive id, so this compares
                    // values.
                    if (userId == currentUserId) {
                        here = true;
                        break;
                    }
                }
                if (here) {
                    cant.setVisibility(View.GONE);
                    bottom.setVisibility(View.VISIBLE);
                } else {
                    cant.setVisibility(View.VISIBLE);
                    bottom.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onWriteMessages(ArrayList<LongPoll.WriteMessageInfo> writeMessages) {
        if (writeMessages == null || writeMessages.size() == 0)
            return;
        for (LongPoll.WriteMessageInfo msginfo : writeMessages) {
            long chat_id = msginfo.chat_id;
            long uid = msginfo.uid;
            // Same matching rule as isMessageOnThisDialog: the chat id in group chats, or the peer
            // uid with no chat in one-to-one dialogs.
            if ((dialog_chat_id != 0 && chat_id == dialog_chat_id) || (dialog_chat_id == 0 && chat_id == 0 && dialog_uid == uid))
                eventWriteMessage.start(uid);
        }
    }

    /**
     * A pending attachment before sending. PHOTO uses thumb and file, GEO the two coordinate
     * strings and FWD the comma-separated message ids.
     */
    public class AttachToSend {
        public AttachToSendType type = null;
        public Bitmap thumb = null;
        public File file = null;
        public String fwd = null;
        public String geo_one = null;
        public String geo_two = null;

        public AttachToSend() {
        }

        /**
         * Rebuilds an entry saved by serialize. A bad JSON string leaves every field at its
         * default and the type null.
         */
        public AttachToSend(String json) {
            JSONObject object = null;
            try {
                object = new JSONObject(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (object != null) {
                String fileStr = object.optString("file");
                if (fileStr != null) {
                    file = new File(fileStr);
                    // The thumbnail is read again from the saved file; onPing drops photo entries
                    // for which this preview comes back null.
                    thumb = imageManager.getPreview(file);
                }
                this.geo_one = object.optString("geo_one");
                this.geo_two = object.optString("geo_two");
                String typeStr = object.optString("type");
                // "PHOTO" and "GEO" map to their types; any other stored name becomes FWD.
                if (typeStr != null) {
                    if (typeStr.equals("PHOTO"))
                        type = AttachToSendType.PHOTO;
                    else if (typeStr.equals("GEO"))
                        type = AttachToSendType.GEO;
                    else type = AttachToSendType.FWD;
                }
            }
        }

        /**
         * Stores the enum name, both coordinates and the file path. A null file throws inside its
         * own try, so that key is left out while the others are kept.
         */
        public String serialize() {
            JSONObject object = new JSONObject();
            try {
                object.put("type", type.toString());
            } catch (JSONException e) {
            }
            try {
                object.put("geo_one", geo_one);
            } catch (JSONException e) {
            }
            try {
                object.put("geo_two", geo_two);
            } catch (JSONException e) {
            }
            try {
                object.put("file", file.getAbsolutePath());
            } catch (Exception e) {
            }
            return object.toString();
        }
    }

    /**
     * serialize stores these names and the JSON constructor matches them back.
     */
    public enum AttachToSendType {
        PHOTO, GEO, FWD;
    }
    //------------------WriteHandle-----------------------

    private class PairEvent {
        /**
         * Time of the last typing event in milliseconds; 0 marks the entry for removal on the next
         * check.
         */
        public long time = 0;
        /**
         * Display name with a leading space, as given by EventWriteMessage.start.
         */
        public String name;
        public long uid = 0;
    }

    /**
     * Builds the row list from messages and draws the rows. Message boxes and date labels are
     * recycled through pools, while the loading, last-seen and typing rows are single shared views
     * moved into whichever row frame needs them.
     */
    public class MessagesAdapter extends BaseAdapter {


        public boolean initialized = false;

        public int myposts_size = 30;
        public int hisposts_size = 30;
        public int dateposts_size = 30;
        /**
         * Pools of detached message boxes, outgoing and incoming kept apart because they use
         * different layouts.
         */
        public LinkedList<LinearLayout> containers_my = new LinkedList<LinearLayout>();
        public LinkedList<LinearLayout> containers_his = new LinkedList<LinearLayout>();
        public LinkedList<TextView> containers_date = new LinkedList<TextView>();
        public LinkedList<ImageView> containers_loading = new LinkedList<ImageView>();
        /**
         * Per-adapter cache of sender data for chat avatars and forwarded messages.
         */
        public HashMap<Long, StaticClass.User> users = new HashMap<Long, StaticClass.User>();
        private TextView lastTimeTextView = null;
        public LayoutInflater layoutInflater;

        public StaticClass.User getUserData(long uid) {
            // A null result is stored but looks the same as a miss, so that user is fetched again
            // on the next call.
            StaticClass.User res = users.get(uid);
            if (res == null)
                users.put(uid, res = HiApi.getInstance().getUserData(uid));
            return res;
        }

        public void returnToPool(View v) {

            // Views are pooled by the message in their tag: date labels and message boxes by
            // direction. The shared single rows and views without a tag are simply dropped.
            Object tag = v.getTag();
            if (tag != null) {
                StaticClass.ChatMessage m = (StaticClass.ChatMessage) tag;
                v.setTag(null);
                StaticClass.ChatMessage.Type t = m.type;
                if (t == StaticClass.ChatMessage.Type.DATE) {
                    containers_date.add((TextView) v);
                } else if (t == StaticClass.ChatMessage.Type.lasttime) {
                } else if (t == StaticClass.ChatMessage.Type.loading) {
                } else if (t == StaticClass.ChatMessage.Type.message) {
                    if (m.out)
                        containers_my.add((LinearLayout) v);
                    else
                        containers_his.add((LinearLayout) v);
                } else if (t == StaticClass.ChatMessage.Type.writeMessage) {

                }
            }
        }


        public ImageView getContainerLoading() {
            ImageView res = null;
            // Returns a pooled view if one is waiting, otherwise a new one.
            if (containers_loading.isEmpty()) {
                res = new ImageView(ActivityMessagesShow.this);
                res.setBackgroundResource(R.drawable.loader_grey);
            } else {
                res = containers_loading.poll();
            }
            return res;
        }

        @SuppressWarnings("deprecation")
        public TextView getContainerDate() {
            TextView res = null;
            if (containers_date.isEmpty()) {
                res = (TextView) layoutInflater.inflate(R.layout.message_top, null);
            } else {
                res = containers_date.poll();
            }
            return res;
        }

        @SuppressWarnings("deprecation")
        public LinearLayout getContainerMyPost() {
            LinearLayout res = null;
            if (containers_my.isEmpty()) {
                res = (LinearLayout) layoutInflater.inflate(R.layout.message_show_me, null);
                // Child views in the box cannot take focus, so taps on the row still reach the
                // list's item click handler.
                res.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            } else {
                res = containers_my.poll();
            }
            return res;
        }

        @SuppressWarnings("deprecation")
        public LinearLayout getContainerHisPost() {
            LinearLayout res = null;
            if (containers_his.isEmpty()) {
                Log.i("vk", "creating new container his");
                res = (LinearLayout) layoutInflater.inflate(R.layout.message_show_oponent, null);
                res.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            } else {
                res = containers_his.poll();
            }
            return res;
        }


        /**
         * Creates the shared last-seen and typing views; run once, from the first rebuild.
         */
        public void init() {
            initialized = true;
            lastTimeTextView = (TextView) layoutInflater.inflate(R.layout.message_show_lasttime, null);
            writeMessageBox = (TextView) layoutInflater.inflate(R.layout.message_type_message, null);
        }

        /**
         * True from the moment getView asks for older messages until the history page arrives;
         * while set the loading row is shown and no second request is made.
         */
        public boolean loadingStart = false;
        public boolean loadDataStart = false;

        @Override
        public void notifyDataSetChanged() {
            trace(null);
            if (!initialized)
                init();
            reuseMessageBox();
            filteredItems.clear();
            if (loadingStart) {
                StaticClass.ChatMessage cm = new StaticClass.ChatMessage();
                cm.type = StaticClass.ChatMessage.Type.loading;
                filteredItems.add(cm);
                // The offset is mids.size() from the previous rebuild, read before mids is cleared
                // below, so it equals the number of messages on screen.
                if (!loadDataStart)
                    hiApi.getChatMessagesHistory(dialog_uid, dialog_chat_id, mids.size());
            }
            mids.clear();
            StaticClass.DateListMessage dateOld = new StaticClass.DateListMessage();
            // Walks from the end of messages (oldest) to index 0 (newest), so rows come out oldest
            // first.
            ListIterator<StaticClass.ChatMessage> messagesReverseIterator = messages.listIterator(messages.size());
            while (messagesReverseIterator.hasPrevious()) {
                StaticClass.ChatMessage msg = messagesReverseIterator.previous();
                boolean delete = msg.delete;
                // Deleted messages are left out of both the rows and mids.
                if (!delete) {
                    long mid = msg.mid;
                    long dateMsg = msg.date;
                    StaticClass.DateListMessage newDate = DateFormat.getInstance().getMessageDataList(dateMsg);
                    Resources res = getResources();
                    String[] months = res.getStringArray(R.array.months_array);
                    String[] chatdate_templates = res.getStringArray(R.array.chatdate_templates);
                    // A date separator is added whenever this returns a label for the previous and
                    // current message dates; the first message is compared with an empty date.
                    String dateStr = DateFormat.getInstance().equalTwoDateList(dateOld, newDate, months, chatdate_templates);
                    if (dateStr != null) {
                        StaticClass.ChatMessage aitem = new StaticClass.ChatMessage();
                        aitem.type = StaticClass.ChatMessage.Type.DATE;
                        aitem.body = dateStr;
                        filteredItems.add(aitem);
                    }
                    dateOld = newDate;
                    mids.put(mid, msg);
                    filteredItems.add(msg);
                }
            }
            // The typing row is always the last message row, shown or hidden by
            // WriteMessageChange.
            StaticClass.ChatMessage aitem = new StaticClass.ChatMessage();
            aitem.type = StaticClass.ChatMessage.Type.writeMessage;
            filteredItems.add(aitem);
            if (!isChat) {
                if (user != null)
                    Log.i("user-last-time", "" + user.lastTime);
                // In one-to-one dialogs an offline peer with a known last-seen time gets a
                // last-seen row below the typing row.
                if (user != null && (!user.getOnline()) && user.lastTime != 0) {
                    StaticClass.ChatMessage aditem = new StaticClass.ChatMessage();
                    aditem.type = StaticClass.ChatMessage.Type.lasttime;
                    Resources res = getResources();
                    String[] months = res.getStringArray(R.array.months_array);
                    String[] timetemplates = res.getStringArray(R.array.lasttime_templates);
                    String[] hour_variations = res.getStringArray(R.array.hour_variations);
                    String[] minute_variations = res.getStringArray(R.array.minute_variations);
                    // The prefix is chosen by the peer's gender flag.
                    aditem.body = (user.getMale() ? "был" : "была") + " в сети " + DateFormat.getInstance().getLastTime(user.lastTime, months, timetemplates, hour_variations, minute_variations);
                    filteredItems.add(aditem);
                }
            }
            super.notifyDataSetChanged();
            // Nothing loaded and no total yet: the spinner goes to the centre and the list hides.
            // Otherwise the spinner moves into the loading row frame.
            if (messages.size() <= 0 && !gotSomeAllMessages) {
                U.detachFromParent(loadingInfo);
                messagingRoot.addView(loadingInfo, relativeLayoutPositionCenter);
                listMessages.setVisibility(View.GONE);
                loadingInfo.setVisibility(View.VISIBLE);
            } else {
                U.detachFromParent(loadingInfo);
                loadingProgressBarFL.addView(loadingInfo);
                listMessages.setVisibility(View.VISIBLE);
                loadingInfo.setVisibility(View.GONE);
            }
        }


        public MessagesAdapter() {
            layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        @SuppressWarnings("deprecation")
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are FrameLayouts; a recycled one gives its old child back to the pools before
            // the new child is added.
            FrameLayout result = (FrameLayout) view;
            if (result == null) {
                result = new FrameLayout(ActivityMessagesShow.this);
            } else {
                View detached = result.getChildAt(0);
                if (detached != null) {
                    result.removeAllViews();
                    returnToPool(detached);
                } else {
                    Log.i("vk", "detached = null");
                }
            }
            // near the top of the list: load older messages
            if (i < 5 && !loadingStart && messages.size() < allMessages) {
                loadingStart = true;
                notifyDataSetChanged();
            }
            final StaticClass.ChatMessage item = (StaticClass.ChatMessage) getItem(i);
            StaticClass.ChatMessage.Type type = item.type;
            if (type == null) {
                // A missing type means a plain message, and the type is stored back on the item.
                item.type = type = StaticClass.ChatMessage.Type.message;
            }
            if (type == StaticClass.ChatMessage.Type.DATE) {
                TextView v = getContainerDate();
                v.setText(item.body);
                v.setTag(item);
                result.addView(v);
            } else if (type == StaticClass.ChatMessage.Type.lasttime) {
                // Shared single views are detached from their previous row frame first, since a
                // view can have only one parent.
                U.detachFromParent(lastTimeTextView);
                lastTimeTextView.setText(item.body);
                result.addView(lastTimeTextView);
                lastTimeTextView.setTag(item);
            } else if (type == StaticClass.ChatMessage.Type.loading) {
                Log.i("vk", "addding loading new message component..");
                U.detachFromParent(loadingProgressBarFL);
                loadingProgressBarFL.setTag(item);
                result.addView(loadingProgressBarFL);
            } else if (type == StaticClass.ChatMessage.Type.writeMessage) {
                U.detachFromParent(writeMessageBox);
                result.addView(writeMessageBox);
            } else if (type == StaticClass.ChatMessage.Type.message) {
                StaticClass.ChatMessage msg = item;
                final long mid = msg.mid;
                String msgBody = msg.body;
                long uid = msg.uid;
                long msgDate = msg.date;
                boolean msgOut = msg.out;
                boolean msgSend = msg.send;
                final boolean msgReadState = msg.readState;
                final ArrayList<StaticClass.FwdMessage> fwd = msg.fwd;
                LinearLayout box = null;
                if (msgOut)
                    box = getContainerMyPost();
                else
                    box = getContainerHisPost();
                // Unread messages get a tinted background and read ones a transparent one; this is
                // set on every bind because the box may come from another row.
                box.setBackgroundColor(msgReadState ? 0x0 : Color.parseColor("#c2cdd8"));
                MsgViewHolder mvh = null;
                View ViewText, ViewDate, ViewAttachs, ViewPhoto;
                if (msgOut) {
                    mvh = (MsgViewHolder) box.getTag(R.id.messageviewholder);
                    View ViewSend;
                    // The holder is created once per box and kept in its tag, so recycled boxes
                    // skip the view lookups.
                    if (mvh == null) {
                        mvh = new MsgViewHolder();
                        ViewText = box.findViewById(R.id.me_text);
                        ViewDate = box.findViewById(R.id.me_time);
                        ViewAttachs = box.findViewById(R.id.me_attach);
                        ViewSend = box.findViewById(R.id.me_send);
                        mvh.ViewText = (TextView) ViewText;
                        mvh.ViewDate = (TextView) ViewDate;
                        mvh.ViewAttachs = (LinearLayout) ViewAttachs;
                        mvh.ViewSend = ViewSend;
                        box.setTag(R.id.messageviewholder, mvh);
                    } else {
                        ViewText = mvh.ViewText;
                        ViewDate = mvh.ViewDate;
                        ViewAttachs = mvh.ViewAttachs;
                        ViewSend = mvh.ViewSend;
                    }
                    // The sent marker shows only on a sent outgoing message that is still unread.
                    if (ViewSend != null)
                        ViewSend.setVisibility(msgSend && !msgReadState ? View.VISIBLE : View.INVISIBLE);
                } else {
                    mvh = (MsgViewHolder) box.getTag(R.id.messageviewholder);
                    if (mvh == null) {
                        mvh = new MsgViewHolder();
                        ViewText = box.findViewById(R.id.oponent_text);
                        ViewDate = box.findViewById(R.id.oponent_time);
                        ViewAttachs = box.findViewById(R.id.oponent_attach);
                        ViewPhoto = box.findViewById(R.id.oponent_photo);
                        mvh.ViewText = (TextView) ViewText;
                        mvh.ViewDate = (TextView) ViewDate;
                        mvh.ViewAttachs = (LinearLayout) ViewAttachs;
                        mvh.ViewPhoto = (ImageView) ViewPhoto;
                        box.setTag(R.id.messageviewholder, mvh);
                    } else {
                        ViewText = mvh.ViewText;
                        ViewDate = mvh.ViewDate;
                        ViewAttachs = mvh.ViewAttachs;
                        ViewPhoto = mvh.ViewPhoto;
                    }
                    //------------| photo |---------------
                    if (isChat) {
                        StaticClass.User user = getUserData(uid);
                        String userPhoto = user.photo;
                        ImageManager.ImageProp imgProp = new ImageManager.ImageProp();
                        imgProp.defaultDrawable = R.drawable.img_contact_nophoto;
                        imgProp.imageView = (ImageView) ViewPhoto;
                        imgProp.type = ImageManager.ImageType.INDIALOG;
                        imgProp.round = true;
                        imgProp.url = userPhoto;
                        imageManager.displayImage(imgProp);
                    } else {
                        if (ViewPhoto != null)
                            ViewPhoto.setVisibility(View.GONE);
                    }
                }
                setupViewSelected(box, item, mvh);
                LinearLayout linearLayoutAttachs = (LinearLayout) ViewAttachs;
                int countAttachViews = linearLayoutAttachs.getChildCount();
                // Removes every attachment view from a reused box, keeping only the first child:
                // with four children, three removals at index 1 leave one.
                for (int j = 0; j < countAttachViews - 1; j++)
                    linearLayoutAttachs.removeViewAt(1);
                ArrayList<StaticClass.Attach> attachs = msg.attachs;
                boolean hasAttachs = attachs != null && attachs.size() > 0;
                // Text wraps its content when there is nothing else in the bubble; with
                // attachments or forwards it fills the width.
                if (!hasAttachs && fwd == null) {
                    ((TextView) ViewText).getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    ((TextView) ViewText).getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
                }
                // Attachment views follow the list order, then the location map, then the
                // forwarded block.
                if (hasAttachs) {
                    for (StaticClass.Attach attach : attachs) {
                        StaticClass.AttachType attachType = attach.type;
                        if (attachType == StaticClass.AttachType.PHOTO) {
                            StaticClass.PhotoAttach attachPhoto = (StaticClass.PhotoAttach) attach.object;
                            if (attachPhoto != null)
                                linearLayoutAttachs.addView(getPhotoView(attachPhoto));
                        }
                        if (attachType == StaticClass.AttachType.AUDIO) {
                            StaticClass.AudioAttach audioAttach = (StaticClass.AudioAttach) attach.object;
                            if (audioAttach != null)
                                linearLayoutAttachs.addView(getAudioView(audioAttach));
                        }
                        if (attachType == StaticClass.AttachType.VIDEO) {
                            StaticClass.VideoAttach videoAttach = (StaticClass.VideoAttach) attach.object;
                            if (videoAttach != null)
                                linearLayoutAttachs.addView(getVideoView(videoAttach));
                        }
                        if (attachType == StaticClass.AttachType.DOC) {
                            StaticClass.DocAttach docAttach = (StaticClass.DocAttach) attach.object;
                            if (docAttach != null) {
                                linearLayoutAttachs.addView(getDocView(mid, docAttach));
                            }
                        }
                    }
                }
                if (msg.isGeo)
                    linearLayoutAttachs.addView(getGeo(msg.latitude, msg.longtudegeo));
                if (fwd != null) {
                    linearLayoutAttachs.addView(fwdGenerate(mid, fwd));
                }
                if (msgBody != null && msgBody.length() > 0) {
                    ((TextView) ViewText).setVisibility(View.VISIBLE);
                    // Line breaks arrive as <br> and are turned into newlines before display.
                    msgBody = msgBody.replaceAll("<br>", "\n");
                    ((TextView) ViewText).setText(msgBody);
                } else
                    ((TextView) ViewText).setVisibility(View.GONE);
                ((TextView) ViewDate).setText(dateFormat.getMessagesTime(msgDate, false));
                box.requestLayout();
                // The box tag is what returnToPool and setupViewSelected read back later.
                box.setTag(item);
                result.addView(box);
            }
            return result;
        }

        /**
         * A static map preview; tapping it opens the location screen in view mode with the same
         * coordinates.
         */
        public View getGeo(String one, String two) {
            ImageView image = new ImageView(ActivityMessagesShow.this);

            ImageManager.ImageProp imageProp = new ImageManager.ImageProp();
            imageProp.url = "http://maps.googleapis.com/maps/api/staticmap?center=" + one + "," + two + "&zoom=11&size=180x180&sensor=false&language=ru";
            imageProp.imageView = image;
            imageProp.defaultDrawable = R.drawable.img_contact_nophoto;
            imageProp.type = ImageManager.ImageType.ATTACH_PREV;
            imageManager.displayImage(imageProp);
            GeoClick onclick = new GeoClick();
            onclick.one = one;
            onclick.two = two;
            image.setOnClickListener(onclick);
            return image;
        }

        @SuppressWarnings("deprecation")
        public View getAudioView(StaticClass.AudioAttach attachAudio) {
            LinearLayout audioView = (LinearLayout) layoutInflater.inflate(R.layout.audio, null);
            TextView title = (TextView) audioView.findViewById(R.id.audio_title);
            TextView author = (TextView) audioView.findViewById(R.id.audio_author);
            ImageView play = (ImageView) audioView.findViewById(R.id.audio_start);
            SeekBar bar = (SeekBar) audioView.findViewById(R.id.audio_progress);
            // Links the row's seek bar and play button to the shared player by audio id, owner and
            // URL.
            AudioVKPlayer.AudioControllerListener audio = new AudioVKPlayer.AudioControllerListener();
            audio.aid = attachAudio.aid;
            audio.uid = attachAudio.owner_id;
            audio.bar = bar;
            audio.playButton = play;
            audio.url = attachAudio.url;
            seeker scl = new seeker();
            audio.bar.setOnSeekBarChangeListener(scl);
            VKContest.player.AudioCheckPlayer(audio);
            AudioCL acl = new AudioCL();
            acl.audio = audio;
            play.setOnClickListener(acl);
            title.setText("" + attachAudio.title);
            author.setText("" + attachAudio.performer);
            return audioView;
        }

        @SuppressWarnings("deprecation")
        public View getPhotoView(StaticClass.PhotoAttach attachPhoto) {
            ImageView image = new ImageView(ActivityMessagesShow.this);
            // The small preview is shown in the row and the large image opens on tap.
            image.setOnClickListener(new OnImageClickListener(attachPhoto.big));
            ImageManager.ImageProp imageProp = new ImageManager.ImageProp();
            imageProp.url = "" + attachPhoto.small;
            imageProp.imageView = image;
            imageProp.defaultDrawable = R.drawable.img_contact_nophoto;
            imageProp.type = ImageManager.ImageType.ATTACH_PREV;
            ImageManager.getInstance().displayImage(imageProp);
            image.setPadding(5, 10, 5, 10);
            ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(VKContest.attachWidthPhoto, VKContest.attachWidthPhoto);
            mlp.bottomMargin = 5;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mlp);
            image.setLayoutParams(lp);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return image;
        }

        @SuppressWarnings("deprecation")
        public View getDocView(Long mid, StaticClass.DocAttach docAttach) {
            // Registers this row's progress bar under the document and message ids so loading_doc
            // events can reach it.
            RelativeLayout docView = (RelativeLayout) layoutInflater.inflate(R.layout.document, null);
            LinearLayout docBox = (LinearLayout) docView.findViewById(R.id.doc_box);
            LinearLayout docLoading = (LinearLayout) docView.findViewById(R.id.doc_loader);
            ProgressBar docProgressBar = (ProgressBar) docView.findViewById(R.id.doc_progress);
            String format = docAttach.ext;
            String name = docAttach.title;
            TextView docCancel = (TextView) docView.findViewById(R.id.doc_cancel);
            long did = docAttach.did;
            DocCancelOnClickListener docCancelOnclick = new DocCancelOnClickListener();
            docCancelOnclick.did = did;
            docCancel.setOnClickListener(docCancelOnclick);
            if (docProgressBars == null)
                docProgressBars = new HashMap<Long, HashMap<Long, ProgressBar>>();
            // The loader shows only while the document id has an entry in hiApi.loadDocs.
            docLoading.setVisibility(hiApi.loadDocs.containsKey(did) ? View.VISIBLE : View.GONE);
            HashMap<Long, ProgressBar> bars = docProgressBars.get(did);
            if (bars == null) {
                bars = new HashMap<Long, ProgressBar>();
                docProgressBars.put(did, bars);
            }
            bars.put(mid, docProgressBar);
            DocOnClickListener onclick = new DocOnClickListener();
            onclick.docAttach = docAttach;
            onclick.docLoading = docLoading;
            onclick.format = format;
            onclick.name = name;
            docBox.setOnClickListener(onclick);
            TextView filename = (TextView) docView.findViewById(R.id.doc_name);
            filename.setText(docAttach.title);
            return docView;
        }

        public class DocOnClickListener implements View.OnClickListener {
            StaticClass.DocAttach docAttach = null;
            String format = null;
            String name = null;
            LinearLayout docLoading;

            @Override
            public void onClick(View v) {
                // Opens the cached file when present; otherwise starts a download that drives the
                // row's loader.
                File f = docAttach.cacheFile;
                if (f != null && f.exists()) {
                    hiApi.showDoc(f, format);
                } else {
                    hiApi.DownloadFile(docAttach.did, docAttach.url, format, name, docAttach, docLoading);
                }
            }
        }

        public class DocCancelOnClickListener implements View.OnClickListener {
            long did = 0;

            @Override
            public void onClick(View v) {
                // Cancelling only sets a flag on the running download; with no download for the id
                // nothing happens.
                HiApi.DownloadFile downloader = hiApi.loadDocs.get(did);
                if (downloader != null) {
                    downloader.isCancel = true;
                }
            }
        }

        public class GeoClick implements View.OnClickListener {

            String one = null;
            String two = null;

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityMessagesShow.this, ActivititySelectLocation.class);
                intent.putExtra("select", false);
                intent.putExtra("one", one);
                intent.putExtra("two", two);
                startActivity(intent, false);
            }
        }

        public class seeker implements SeekBar.OnSeekBarChangeListener {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only changes made by the user seek the player, so progress updates from playback
                // do not feed back.
                if (fromUser) {
                    VKContest.player.seek(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        }

        public class AudioCL implements View.OnClickListener {
            AudioVKPlayer.AudioControllerListener audio = null;

            @Override
            public void onClick(View v) {
                VKContest.player.play(audio);
            }
        }

        public class OnVideoClickListener implements View.OnClickListener {
            public String info;
            public int views;
            String image;
            public String title;
            public String video;

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ActivityMessagesShow.this, ActivityVideoShow.class);
                intent.putExtra("image", image);
                intent.putExtra("video", video);
                intent.putExtra("title", title);
                intent.putExtra("views", views);
                intent.putExtra("info", info);
                startActivity(intent, false);
            }
        }

        @SuppressWarnings("deprecation")
        public View getVideoView(StaticClass.VideoAttach attachVideo) {
            LinearLayout videoView = (LinearLayout) layoutInflater.inflate(R.layout.video, null);
            TextView title = (TextView) videoView.findViewById(R.id.video_title);
            TextView length = (TextView) videoView.findViewById(R.id.video_attach_length);
            ImageView image = (ImageView) videoView.findViewById(R.id.video_image);
            ImageManager.ImageProp img = new ImageManager.ImageProp();
            img.defaultDrawable = 1;
            img.imageView = image;
            img.url = attachVideo.image;
            img.type = ImageManager.ImageType.INDIALOG;
            imageManager.displayImage(img);
            OnVideoClickListener onVideoClick = new OnVideoClickListener();
            onVideoClick.image = attachVideo.image_big;
            onVideoClick.title = attachVideo.title;
            // The video key is owner id and video id joined by an underscore: owner 5 and video 9
            // give 5_9.
            onVideoClick.video = attachVideo.owner_id + "_" + attachVideo.vid;
            onVideoClick.views = attachVideo.views;
            onVideoClick.info = attachVideo.description;
            videoView.setOnClickListener(onVideoClick);
            title.setText("" + attachVideo.title);
            length.setText(Utils.durationInSecondsToString(attachVideo.duration));
            return videoView;
        }

        public class OnImageClickListener implements View.OnClickListener {

            String url = "";

            public OnImageClickListener(String big) {
                url = big;
            }

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ActivityMessagesShow.this, ActivityAttachPhotos.class);
                intent.putExtra("url", url);
                startActivity(intent, false);
                overridePendingTransition(R.anim.right, R.anim.fade_right);
            }
        }

        /**
         * Builds the forwarded-messages block: a header with count and plural word, then one item
         * per message with avatar, name, date, text and attachments. Nested forwards show only as
         * a one-line count.
         */
        public View fwdGenerate(long mid, ArrayList<StaticClass.FwdMessage> fwd) {
            View fwdView = layoutInflater.inflate(R.layout.fwd_message, null);
            LinearLayout v = (LinearLayout) fwdView.findViewById(R.id.fwd_messages);
            TextView header = (TextView) fwdView.findViewById(R.id.fwd_header);
            int fwdsize = fwd.size();
            header.setText(fwdsize + resentMessages(fwdsize));
            for (final StaticClass.FwdMessage fwdMsg : fwd) {
                View fwdItemView = layoutInflater.inflate(R.layout.fwd_item, null);
                StaticClass.User u = fwdMsg.user;
                // The sender comes from the message, then the adapter cache; a user with id 0 is
                // fetched again from hiApi.
                if (u == null)
                    u = getUserData(fwdMsg.uid);
                if (u.id == 0) {
                    u = hiApi.getUserData(fwdMsg.uid);
                }
                ImageView ava = (ImageView) fwdItemView.findViewById(R.id.fwd_avatar);

                TextView name = (TextView) fwdItemView.findViewById(R.id.fwd_name);
                TextView date = (TextView) fwdItemView.findViewById(R.id.fwd_date);
                TextView message = (TextView) fwdItemView.findViewById(R.id.fwd_text);
                LinearLayout attachBox = (LinearLayout) fwdItemView.findViewById(R.id.fwd_attach);
                attachBox.removeAllViews();

                ArrayList<StaticClass.Attach> attachs = fwdMsg.attachs;
                if (attachs != null && attachs.size() > 0) {
                    for (StaticClass.Attach attach : attachs) {
                        StaticClass.AttachType attachType = attach.type;
                        if (attachType == StaticClass.AttachType.PHOTO) {
                            StaticClass.PhotoAttach attachPhoto = (StaticClass.PhotoAttach) attach.object;
                            if (attachPhoto != null)
                                attachBox.addView(getPhotoView(attachPhoto));
                        }
                        if (attachType == StaticClass.AttachType.AUDIO) {
                            StaticClass.AudioAttach audioAttach = (StaticClass.AudioAttach) attach.object;
                            if (audioAttach != null)
                                attachBox.addView(getAudioView(audioAttach));
                        }
                        if (attachType == StaticClass.AttachType.VIDEO) {
                            StaticClass.VideoAttach videoAttach = (StaticClass.VideoAttach) attach.object;
                            if (videoAttach != null)
                                attachBox.addView(getVideoView(videoAttach));
                        }
                        if (attachType == StaticClass.AttachType.DOC) {
                            StaticClass.DocAttach docAttach = (StaticClass.DocAttach) attach.object;
                            if (docAttach != null) {
                                attachBox.addView(getDocView(mid, docAttach));
                            }
                        }
                    }
                }
                if (fwdMsg.isGeo) {
                    attachBox.addView(getGeo(fwdMsg.latitude, fwdMsg.longtudegeo));
                }

                ImageManager.ImageProp imageProp = new ImageManager.ImageProp();
                imageProp.url = u.photo;
                imageProp.imageView = ava;
                imageProp.defaultDrawable = R.drawable.img_contact_nophoto;
                imageProp.round = true;
                imageProp.type = ImageManager.ImageType.FWD_AVA;
                imageManager.displayImage(imageProp);

                String datetemplate = getString(R.string.lang_datetemplate_messages);
                String yesterday = getString(R.string.lang_yesterday);
                name.setText(u.firstName + " " + u.lastName);
                date.setText(DateFormat.getInstance().getDialogDate(fwdMsg.date, yesterday, datetemplate));
                message.setText(fwdMsg.body);

                ArrayList<StaticClass.FwdMessage> nextFwd = fwdMsg.fwd;
                if (nextFwd != null) {
                    TextView text = new TextView(ActivityMessagesShow.this);
                    text.setSingleLine(true);
                    text.setLines(1);
                    text.setTextColor(0xff2d63a0);
                    text.setEllipsize(TextUtils.TruncateAt.END);
                    int nextfwdsize = nextFwd.size();
                    text.setText(nextfwdsize + resentMessages(nextfwdsize));
                    attachBox.addView(text);
                }
                v.addView(fwdItemView);

            }
            return fwdView;
        }

        /**
         * Picks the plural form by the last digit: 1 gives the singular, 2 to 4 the few form, 11 to
         * 19 and the rest the many form. For example 21 gives singular, 3 few and 12 many.
         */
        public String resentMessages(int count) {
            return (count / 10) % 10 == 1 ? getString(R.string.lang_resent_message_mul) : (count % 10 == 1) ? getString(R.string.lang_resent_message) : (count % 10 > 1 && count % 10 < 5) ? getString(R.string.lang_resent_message_few) : getString(R.string.lang_resent_message_mul);
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int i) {
            return filteredItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

    }

    /**
     * Child views of a message box, cached in its tag; ViewSend is set only for outgoing boxes and
     * ViewPhoto only for incoming ones.
     */
    public class MsgViewHolder {
        public TextView ViewText;
        public TextView ViewDate;
        public LinearLayout ViewAttachs;
        public View ViewSend;
        public ImageView ViewPhoto;
    }

    /**
     * Starts the 800 ms polling loop on the first typing event; the loop then keeps re-posting
     * itself until the screen is destroyed.
     */
    private class EventWriteMessage {
        EventWriteHandler event = null;

        public void start(long uid) {
            if (event == null) {
                event = new EventWriteHandler();
                event.handler.postDelayed(event, 800);
            }
            // Users with id 0 are ignored. Only a newly added typer triggers a repaint; repeated
            // events just refresh the time.
            StaticClass.User u = hiApi.getUserData(uid);
            if (u.id != 0) {
                if (updateUserWriting(uid, " " + u.firstName)) {
                    WriteMessageChange();
                }
            }
        }
    }

    private class EventWriteHandler implements Runnable {
        Handler handler = new Handler();

        @Override
        public void run() {
            // Each tick drops expired typers and repaints only when something was removed.
            if (checkUsersWriting())
                WriteMessageChange();
            handler.postDelayed(this, 800);
        }

    }

    public boolean checkUsersWriting() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Long, PairEvent>> it = usersWrite.entrySet().iterator();
        boolean somethingHasChanged = false;
        while (it.hasNext()) {
            Map.Entry<Long, PairEvent> entry = it.next();
            PairEvent pair = entry.getValue();
            // An entry expires 5000 ms after its last event: one stamped at 1000 is removed once
            // now passes 6000.
            if (pair.time + 5000 < now) {
                it.remove();
                somethingHasChanged = true;
            }
        }
        return somethingHasChanged;
    }

    /**
     * обновить статус юзера
     *
     * @param uid
     * @param name
     * @return изменился статус
     */
    public boolean updateUserWriting(long uid, String name) {
        PairEvent pair = usersWrite.get(uid);
        boolean wasAbsent = pair == null;
        if (pair == null) {
            usersWrite.put(uid, pair = new PairEvent());
        }
        pair.name = name;
        pair.time = System.currentTimeMillis();
        // True only when the user was not typing before, so callers repaint only on a new name.
        return wasAbsent;
    }

    public void removeUserWriting(long uid) {
        PairEvent pair = usersWrite.get(uid);
        if (pair != null) {
            // Setting the time to 0 makes the next check, within 800 ms, remove the entry;
            // onMessagesGot calls this when the user's message arrives.
            pair.time = 0;
        }
    }


    private void WriteMessageChange() {
        int howManyUsersTyping = usersWrite.size();
        StringBuilder resStr = new StringBuilder();
        for (PairEvent pair : usersWrite.values()) {
            // Names are joined as ", name" pairs and the first two characters are cut off; the
            // suffix is singular for one typer and plural for more.
            resStr.append(", ").append(pair.name);
        }
        if (resStr.length() > 0) {
            resStr.append(howManyUsersTyping == 1 ? getString(R.string.lang_typing) : getString(R.string.lang_typing_mul));
            String typingText = resStr.substring(2);
            if (writeMessageBox != null) {
                writeMessageBox.setText(typingText);
                writeMessageBox.setVisibility(View.VISIBLE);
            }
        } else {
            if (writeMessageBox != null)
                writeMessageBox.setVisibility(View.GONE);
        }
        // The typing row is a shared view inside the list, so rows are redrawn to show the change.
        listMessages.invalidateViews();
    }

    @Override
    public void onNotifyChangeData() {
        messagesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMessageDelete(int count) {
        // The total falls with each deletion so the check for older history stays correct.
        allMessages -= count;
        onNotifyChangeData();
    }

    @Override
    public void onInvalidateListView() {
        listMessages.invalidateViews();
    }

    /**
     * Every 1000 ms, while the screen is in front, the visible incoming unread messages are marked
     * as read. The handler is created with the activity, so it runs on the main thread.
     */
    private class MessagesRead {
        private Handler readHandler = new Handler();
        private MarkAsRead markAsRead = new MarkAsRead();


        public MessagesRead() {
            restart();
        }

        public void restart() {
            // Removing before posting keeps a single pending run, so the constructor and onResume
            // never start two loops.
            readHandler.removeCallbacks(markAsRead);
            readHandler.postDelayed(markAsRead, 1000);
        }

        private class MarkAsRead implements Runnable {
            private ArrayList<Long> readMids = new ArrayList<Long>();

            public void run() {
                if (!stopReadMids) {
                    readMids.clear();
                    int startPosition = listMessages.getFirstVisiblePosition();
                    int endPosition = listMessages.getLastVisiblePosition();
                    // Checks only rows on screen; positions past the end of filteredItems are
                    // skipped.
                    for (int i = startPosition; i <= endPosition; i++) {
                        if (i < filteredItems.size()) {
                            StaticClass.ChatMessage item = filteredItems.get(i);
                            if (item != null && item.type == StaticClass.ChatMessage.Type.message) {
                                Long mid = item.mid;
                                // Only incoming unread messages with a positive id qualify;
                                // negative ids are local messages not yet confirmed.
                                if (mid > 0 && !item.readState && !item.out) {
                                    readMids.add(mid);
                                }
                            }
                        }
                    }
                    if (readMids.size() > 0)
                        hiApi.markAsRead(dialog_uid, dialog_chat_id, readMids);
                }
                // Re-posted on every run, including while scrolling pauses the check, so marking
                // resumes by itself.
                readHandler.postDelayed(markAsRead, 1000);
            }
        }
    }
}
