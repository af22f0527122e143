/*
 * Keeps a list of dialogs in step with what hiApi reports. sendAction takes loaded pages, search
 * results and delete replies by action name, and the message and typing callbacks add dialogs or
 * mark them as typing; each path ends in resort or notifyDataSetChanged. The adapter reads the
 * fields dialogs, count, isLoad, isSearchShow and searchItems directly, so a change to any of them
 * shows only after a notify, which also updates the empty label. Outside search, row 0 is the
 * search row, then the dialogs, then a loader row. Binding that loader row requests the next page.
 * In search mode the list shows only searchItems.
 */
package vk.dkondratyev.android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import vk.dkondratyev.android.StaticClass.ChatDialog;
import vk.dkondratyev.android.StaticClass.SearchDialogItem;
import vk.dkondratyev.android.StaticClass.SearchDialogType;

/**
 * The dialogs list, home screen after login: newest dialog first, a search row on top and a
 * loader row at the end while fewer than the server's total are shown. Typed text searches
 * users, chats and messages instead. Its state survives the tab switches that recreate it in
 * VKContest.dialogBundle.
 */
public class ActivityDialogs extends VkActivity {
	/**
	 * Milliseconds a typing notice stays on a dialog after its last typing event. It is also the
	 * delay of the redraw that removes the notice.
	 */
	private static final int TYPING_TIME = 5000;

	private ListView listview = null;
	private DialogsAdapter adapter = null;
	private RelativeLayout searchPanel = null;
	private EditText searchEdit = null;
	private TextView empty = null;
	private LinearLayout top = null;
	/** the shared dialog instances of HiApi, newest first */
	private ArrayList<ChatDialog> dialogs = new ArrayList<ChatDialog>();
	/**
	 * The server's total number of dialogs, taken from the last page. A local delete lowers it by
	 * one and each dialog added from a new message raises it by one. Together with dialogs.size()
	 * it decides whether the loader row is shown.
	 */
	private int count = 0;
	/**
	 * True while a page request is out. It hides the loader row, so binding that row cannot ask
	 * for the same page again, and it keeps the "no messages" label off.
	 */
	private boolean isLoad = false;
	/**
	 * Switches the adapter between the dialogs list and searchItems, and hides or shows the top
	 * and bottom panels.
	 */
	private boolean isSearchShow = false;
	/**
	 * Holds one of three things: nothing, a single LOADING row while a query waits, or the list
	 * handed over by a "dialog_search" action, which replaces this field.
	 */
	private ArrayList<SearchDialogItem> searchItems = new ArrayList<SearchDialogItem>();
	/** typing ends, by dialog key */
	private HashMap<Long, Long> typing = new HashMap<Long, Long>();
	private Handler handler = new Handler();
	/**
	 * The search row and the loader row are matched by identity in getItem, getView and onItemTap.
	 * They are never added to dialogs.
	 */
	private final ChatDialog searchRow = new ChatDialog(ChatDialog.DialogType.SEARCH);
	private final ChatDialog loaderRow = new ChatDialog(ChatDialog.DialogType.LOADER);

	/**
	 * Reads the edit text when it runs, not when it was posted, so the query sent is the text
	 * after the last keystroke.
	 */
	private final Runnable searchRunnable = new Runnable() {
		@Override
		public void run() {
			hiApi.SearchDialogs(searchEdit.getText().toString());
		}
	};

	/**
	 * Only redraws the list. bindDialog compares each stored end time with the clock, so this
	 * redraw drops the notices that have run out.
	 */
	private final Runnable typingEnd = new Runnable() {
		@Override
		public void run() {
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * Puts chats and private dialogs in one key space. A chat gets its negated id and a private
	 * dialog its user id, so chat 5 gives -5 and user 5 gives 5.
	 */
	private static long key(long uid, long chat_id) {
		return chat_id != 0 ? -chat_id : uid;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialogs);

		top = (LinearLayout) findViewById(R.id.dialogs_top);
		searchPanel = (RelativeLayout) findViewById(R.id.top_search);
		searchEdit = (EditText) findViewById(R.id.edit_search);
		empty = (TextView) findViewById(R.id.dialogs_empty);
		listview = (ListView) findViewById(R.id.dialogs_listview);
		adapter = new DialogsAdapter();
		listview.setAdapter(adapter);

		findViewById(R.id.dialogs_top_new).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivityDialogs.this, ActivityContacts.class);
				intent.putExtra("type", true);
				startActivity(intent, false);
			}
		});
		((Button) findViewById(R.id.cancel_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSearchCancel();
			}
		});
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) { onSearch(s.toString()); }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// getItem resolves the position for the current mode, so the tap reaches the
				// search, dialog or search-result branch of onItemTap.
				onItemTap(adapter.getItem(position));
			}
		});
		listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				// Only real dialogs can be deleted. Long presses on the search row, the loader row
				// or a search result return false and are not consumed.
				if (item instanceof ChatDialog && ((ChatDialog) item).type == ChatDialog.DialogType.DIALOG) {
					confirmDelete((ChatDialog) item);
					return true;
				}
				return false;
			}
		});

		// a tap on the active tab scrolls back to the top
		bottomPanelInit(0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listview.setSelection(0);
			}
		});

		// The state saved by onPause of an earlier instance, or null on the first visit.
		Bundle state = VKContest.dialogBundle;
		if (state != null) {
			String query = state.getString("search");
			if (query != null) {
				// This has to run before setText. setText fires onSearch, which adds the LOADING
				// row and posts the query, and onSearchStart clears searchItems, so the reverse
				// order would lose that row.
				onSearchStart();
				searchEdit.setText(query);
			}
		}
		// The saved first visible row. When search was restored, it indexes the search rows.
		if (state != null) listview.setSelection(state.getInt("position"));
	}

	@Override
	public void onPause() {
		super.onPause();
		Bundle state = new Bundle();
		// The query is saved only in search mode, so a missing "search" key on restore means the
		// dialogs list is shown.
		state.putInt("position", listview.getFirstVisiblePosition());
		if (isSearchShow) state.putString("search", searchEdit.getText().toString());
		VKContest.dialogBundle = state;
	}

	@Override
	public void onResume() {
		super.onResume();
		// dialogs that began while another screen was in front are only known to the server
		isLoad = true;
		hiApi.updateDialogs(0);
		// Shows the dialogs already held right away, reordered for any dates that changed
		// meanwhile.
		resort();
	}

	@Override
	public void onBackPressed() {
		// Back first leaves search mode. Only a second back leaves the screen.
		if (isSearchShow) {
			onSearchCancel();
		} else {
			super.onBackPressed();
		}
	}

	private void onItemTap(Object item) {
		if (item == searchRow) {
			onSearchStart();
		} else if (item instanceof ChatDialog && ((ChatDialog) item).type == ChatDialog.DialogType.DIALOG) {
			ChatDialog d = (ChatDialog) item;
			openDialog(d.uid, d.chat_id);
		} else if (item instanceof SearchDialogItem) {
			SearchDialogItem s = (SearchDialogItem) item;
			// Message results open ActivityMessage by message id. The LOADING placeholder does
			// nothing, and user or chat results open the conversation.
			if (s.type == SearchDialogType.message) {
				Intent intent = new Intent(this, ActivityMessage.class);
				intent.putExtra("mid", s.mid);
				startActivity(intent, false);
			} else if (s.type != SearchDialogType.LOADING) {
				openDialog(s.uid, s.chat_id);
			}
		}
	}

	private void openDialog(long uid, long chat_id) {
		Intent intent = new Intent(this, ActivityMessagesShow.class);
		// The conversation screen gets exactly one id. A non-zero chat id wins over uid.
		if (chat_id != 0) {
			intent.putExtra("chat_id", chat_id);
		} else {
			intent.putExtra("uid", uid);
		}
		startActivity(intent, false);
	}

	private void confirmDelete(final ChatDialog d) {
		new AlertDialog.Builder(this)
			.setMessage(R.string.lang_dialog_delete_caption)
			.setPositiveButton(R.string.lang_yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Recorded so the "delete_dialog" reply knows which list entry to remove. Only
					// one pending delete is tracked.
					deleting = d;
					hiApi.deleteDialog(d.uid, d.chat_id);
				}
			})
			.setNegativeButton(R.string.lang_no, null)
			.show();
	}

	/**
	 * The dialog whose delete is waiting for its reply, otherwise null.
	 */
	private ChatDialog deleting = null;

	private void onSearchStart() {
		if (!isSearchShow) {
			isSearchShow = true;
			// Drops results left from an earlier search. The empty label also needs typed text, so
			// it stays off until the user types.
			searchItems.clear();
			top.setVisibility(View.GONE);
			searchPanel.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.GONE);
			searchEdit.requestFocus();
			adapter.notifyDataSetChanged();
		}
	}

	private void onSearchCancel() {
		if (isSearchShow) {
			isSearchShow = false;
			handler.removeCallbacks(searchRunnable);
			// setText("") fires onSearch with empty text. That clears searchItems and posts
			// nothing. removeCallbacks above has already dropped a query that was still waiting.
			searchEdit.setText("");
			searchPanel.setVisibility(View.GONE);
			top.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}

	/** Debounced like the people search: the query goes out 200 ms after the last keystroke. */
	private void onSearch(String str) {
		// Each keystroke cancels the waiting query and restarts the 200 ms delay, so typing "abc"
		// quickly sends one query, for "abc".
		handler.removeCallbacks(searchRunnable);
		searchItems.clear();
		// Empty text sends no query and leaves the search list empty.
		if (str.length() > 0) {
			searchItems.add(new SearchDialogItem(SearchDialogType.LOADING));
			handler.postDelayed(searchRunnable, 200);
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	@SuppressWarnings("unchecked")
	public void sendAction(String action, Object data) {
		if (action.equals("dialog_count")) {
			HiApi.DialogsRunnable r = (HiApi.DialogsRunnable) data;
			// Offset 0 is a fresh first page, so the list is rebuilt; later pages are appended.
			// contains skips dialogs already held, such as ones added earlier by onNewMessages.
			if (r.offset == 0) dialogs.clear();
			for (ChatDialog d : r.dialogs) {
				if (!dialogs.contains(d)) dialogs.add(d);
			}
			count = r.count;
			isLoad = false;
			resort();
		} else if (action.equals("dialog_load")) {
			// a page that failed, or an account with no dialogs
			isLoad = false;
			resort();
		} else if (action.equals("dialog_search")) {
			// Results that arrive after search was cancelled or the text was cleared are dropped,
			// so they cannot replace what is shown.
			if (isSearchShow && searchEdit.getText().length() > 0) {
				searchItems = (ArrayList<SearchDialogItem>) data;
				adapter.notifyDataSetChanged();
			}
		} else if (action.equals("delete_dialog")) {
			// data is the Boolean outcome. On failure the dialog stays in the list. deleting is
			// cleared either way, so a later reply removes nothing.
			if ((Boolean) data && deleting != null) {
				dialogs.remove(deleting);
				count--;
				U.showMessage(this, getString(R.string.lang_dialog_delete_ok));
				adapter.notifyDataSetChanged();
			}
			deleting = null;
		}
	}

	/** newest first, as the long poll moves dialogs by updating their dates in place */
	private void resort() {
		// Returns early until onCreate has created the adapter.
		if (adapter == null) return;
		// Sorts by date descending, then by lastMid descending. For example, date 101 comes before
		// 100, and with equal dates lastMid 9 comes before 7.
		Collections.sort(dialogs, new Comparator<ChatDialog>() {
			@Override
			public int compare(ChatDialog a, ChatDialog b) {
				// within one second the later message has the higher id
				if (a.date != b.date) return a.date < b.date ? 1 : -1;
				return a.lastMid == b.lastMid ? 0 : (a.lastMid < b.lastMid ? 1 : -1);
			}
		});
		adapter.notifyDataSetChanged();
	}

	private void onNewMessages(ArrayList<StaticClass.ChatMessage> messages) {
		boolean unknown = false;
		for (StaticClass.ChatMessage m : messages) {
			// Uses the dialog carried by the message, or looks it up. A dialog with both ids zero
			// counts as unknown.
			ChatDialog d = m.dialog != null ? m.dialog : hiApi.getDialog(m.uid, m.chat_id);
			if (d.uid == 0 && d.chat_id == 0) {
				unknown = true;
			} else {
				// A new message from a dialog ends its typing notice at once.
				typing.remove(key(d.uid, d.chat_id));
				// dialogs holds shared instances, so a dialog already listed is only moved by
				// resort. A new one also raises count, which keeps hasMore right.
				if (!dialogs.contains(d)) {
					dialogs.add(d);
					count++;
				}
			}
		}
		if (unknown) {
			// One reload from offset 0 covers every unknown dialog in the batch.
			hiApi.updateDialogs(0);
		}
		resort();
	}

	@Override
	public void onMessagesGot(int count, ArrayList<StaticClass.ChatMessage> messages, int lastReadId) {
		// Only batches delivered with count -1 are taken as new messages.
		if (count == -1 && messages != null) onNewMessages(messages);
	}

	@Override
	public void onMyMessageGot(ArrayList<StaticClass.ChatMessage> messages) {
		if (messages != null) onNewMessages(messages);
	}

	@Override
	public void onWriteMessages(ArrayList<LongPoll.WriteMessageInfo> writeMessages) {
		// Every dialog in the batch gets the same end time. A later event for the same dialog
		// pushes its end further out.
		long until = System.currentTimeMillis() + TYPING_TIME;
		for (LongPoll.WriteMessageInfo w : writeMessages) {
			typing.put(key(w.uid, w.chat_id), until);
		}
		// A single pending redraw serves all dialogs. It restarts with each batch and fires
		// TYPING_TIME after the latest one, when every stored end has passed.
		handler.removeCallbacks(typingEnd);
		handler.postDelayed(typingEnd, TYPING_TIME);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onInvalidateListView() {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onNotifyChangeData() {
		resort();
	}

	@Override
	public void onFailUpdate() {
		resort();
	}

	private class DialogsAdapter extends BaseAdapter {
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		private boolean hasMore() {
			// The loader row needs no load out, at least one dialog held, and fewer held than the
			// total. With 20 of 57 it shows; with 57 of 57, or 0 held, it does not.
			return !isLoad && dialogs.size() > 0 && dialogs.size() < count;
		}

		@Override
		public int getCount() {
			if (isSearchShow) return searchItems.size();
			// Adds 1 for the search row and 1 more while hasMore holds.
			return 1 + dialogs.size() + (hasMore() ? 1 : 0);
		}

		@Override
		public Object getItem(int position) {
			if (isSearchShow) return searchItems.get(position);
			if (position == 0) return searchRow;
			// Positions 1 to size map to dialogs[position-1], and the next one is the loader. With
			// 3 dialogs and more to load, the count is 5 and position 4 is loaderRow.
			if (position - 1 < dialogs.size()) return dialogs.get(position - 1);
			return loaderRow;
		}

		@Override
		public long getItemId(int position) {
			// Ids are just positions, so they change whenever the list is reordered.
			return position;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			// In search mode the label shows only when a non-empty query has no rows. The LOADING
			// row counts as a row, so the label stays off while waiting. In the list it shows when
			// no load is out and there are no dialogs.
			boolean none = isSearchShow ? (searchItems.isEmpty() && searchEdit.getText().length() > 0)
					: (!isLoad && dialogs.isEmpty());
			empty.setText(isSearchShow ? R.string.lang_not_found : R.string.lang_no_messages);
			empty.setVisibility(none ? View.VISIBLE : View.GONE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (item == searchRow) {
				// Rows are inflated fresh every time and convertView is not reused, so no unread
				// background or online mark carries over from another row.
				View row = layoutInflater.inflate(R.layout.act_search, null);
				row.findViewById(R.id.edit_search).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onSearchStart();
					}
				});
				return row;
			}
			if (item == loaderRow) {
				// the end of the list is reached: load the next page
				isLoad = true;
				hiApi.updateDialogs(dialogs.size());
				return layoutInflater.inflate(R.layout.progress_bar, null);
			}
			if (item instanceof SearchDialogItem && ((SearchDialogItem) item).type == SearchDialogType.LOADING) {
				return layoutInflater.inflate(R.layout.progress_bar, null);
			}
			View row = layoutInflater.inflate(R.layout.dialog_show, null);
			if (item instanceof ChatDialog) {
				bindDialog(row, (ChatDialog) item);
			} else {
				bindSearch(row, (SearchDialogItem) item);
			}
			return row;
		}

		private void showAvatar(ImageView view, String url, boolean group) {
			ImageManager.ImageProp prop = new ImageManager.ImageProp();
			prop.defaultDrawable = R.drawable.img_contact_nophoto;
			prop.imageView = view;
			prop.type = group ? ImageManager.ImageType.DIALOG_GROUP : ImageManager.ImageType.DIALOG;
			prop.round = true;
			prop.url = url;
			imageManager.displayImage(prop);
		}

		private String preview(String body, String attachStr) {
			// Decodes the body with U.parseXmlEncodedString and flattens newlines so the preview
			// stays on one line. It falls back to attachStr when the text is empty.
			String text = body == null ? "" : U.parseXmlEncodedString(body).replace('\n', ' ');
			if (text.length() == 0 && attachStr != null) text = attachStr;
			return text;
		}

		private String date(long date) {
			return dateFormat.getDialogDate(date, getString(R.string.lang_yesterday),
					getString(R.string.lang_datetemplate_messages));
		}

		private void bindDialog(View row, ChatDialog d) {
			ImageView ava = (ImageView) row.findViewById(R.id.dialog_ava);
			TextView name = (TextView) row.findViewById(R.id.dialog_name);
			TextView text = (TextView) row.findViewById(R.id.dialog_text);
			ImageView online = (ImageView) row.findViewById(R.id.dialog_online);
			ImageView outPhoto = (ImageView) row.findViewById(R.id.dialog_out_photo);

			// A chat's avatar is built from up to four photos of active members other than the
			// current user, joined by commas. For members me,1,2,3,4,5 it uses the photos of 1 to
			// 4. setUsersAvatars stores the string before showAvatar reads d.usersAvatars.
			if (d.chat_id != 0) {
				name.setText(d.title);
				String avatars = "";
				int n = 0;
				long me = hiApi.getCurrentUserId();
				if (d.usersActive != null) {
					for (Long uid : d.usersActive) {
						if (uid == me) continue;
						avatars += (n == 0 ? "" : ",") + hiApi.getUserData(uid).photo;
						if (++n == 4) break;
					}
				}
				d.setUsersAvatars(avatars);
				showAvatar(ava, d.usersAvatars, true);
			} else {
				StaticClass.User u = hiApi.getUserData(d.uid);
				name.setText(u.firstName + " " + u.lastName);
				online.setVisibility(u.getOnline() ? View.VISIBLE : View.GONE);
				showAvatar(ava, u.photo, false);
			}
			((TextView) row.findViewById(R.id.dialog_date)).setText(date(d.date));

			Long typingUntil = typing.get(key(d.uid, d.chat_id));
			// The typing notice shows only while its end time is in the future; otherwise the last
			// message preview is shown.
			if (typingUntil != null && typingUntil > System.currentTimeMillis()) {
				text.setText(getString(R.string.lang_typing).trim());
			} else {
				text.setText(preview(d.body, d.attachStr));
			}
			// When the last message is the user's own, the user's own photo is shown next to it.
			if (d.out) {
				outPhoto.setVisibility(View.VISIBLE);
				ImageManager.ImageProp prop = new ImageManager.ImageProp();
				prop.defaultDrawable = R.drawable.img_contact_nophoto;
				prop.imageView = outPhoto;
				prop.type = ImageManager.ImageType.INDIALOG;
				prop.url = hiApi.getUserData(hiApi.getCurrentUserId()).photo;
				imageManager.displayImage(prop);
			}
			// unread: an incoming message the user has not read, or an own one the peer has not
			if (!d.readState) {
				(d.out ? row.findViewById(R.id.dialog_oponent) : row).setBackgroundResource(R.drawable.se_dialog_not_read_color);
			}
		}

		private void bindSearch(View row, SearchDialogItem s) {
			((TextView) row.findViewById(R.id.dialog_name)).setText(s.title);
			row.findViewById(R.id.dialog_online).setVisibility(s.online ? View.VISIBLE : View.GONE);
			showAvatar((ImageView) row.findViewById(R.id.dialog_ava), s.usersAva, s.chat_id != 0);
			// Only message results fill the text and date fields. User and chat results leave them
			// as inflated.
			if (s.type == SearchDialogType.message) {
				((TextView) row.findViewById(R.id.dialog_text)).setText(preview(s.body, s.attachStr));
				((TextView) row.findViewById(R.id.dialog_date)).setText(date(s.date));
			}
		}
	}
}
