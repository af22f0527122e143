/*
 * Shows a list screen with two modes: an idle list built from friend requests and suggestions, and
 * a query mode that shows user search results for the text in searchEdit. Typing calls onSearch,
 * which switches modes and schedules a RunnableSearch 200 ms later, replacing any pending one.
 * Results come back through sendAction, which replaces or appends to filteredRealItems.
 * SearchAdapter rebuilds the idle list on every notifyDataSetChanged and adds a shared loader row
 * while a query is pending. Its getView asks for the next page near the end of the results and
 * reuses pooled row containers. The search key, back and the embedded search row open or close the
 * search panel.
 */
package vk.dkondratyev.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;

public class ActivitySearch extends VkActivity {
	private RelativeLayout searchPanel = null;
	private EditText searchEdit = null;
	private Button   searchCancel = null;
	private ListView listview = null;
	private SearchAdapter adapter = null; 
	private LinearLayout topPanel = null;
	/**
	 * Replaced by reference in onSearchInit; read on every idle-mode refresh.
	 */
	private ArrayList<StaticClass.User> request = new ArrayList<StaticClass.User>();
	private ArrayList<StaticClass.User> sug = new ArrayList<StaticClass.User>();
	/**
	 * Idle-mode rows, rebuilt from scratch by the adapter; filteredRealItems holds query-mode rows
	 * and is replaced or appended to by sendAction.
	 */
	ArrayList<SearchItem> filteredItems  = new ArrayList<SearchItem>();
	ArrayList<SearchItem> filteredRealItems  = new ArrayList<SearchItem>();
	LinearLayout topPanelSelect = null;
	/**
	 * While true, the idle list shows the loader row in place of the suggestions.
	 */
	private boolean loadSearch = false;
	/**
	 * Chooses which list getCount, getItem and the click handler read; onSearch sets it from
	 * whether the text is empty.
	 */
	private boolean isRealSearch = false;
	private boolean isSearchShow = false; 
	/**
	 * True while a result page is pending; it blocks repeat page requests in getView and makes the
	 * adapter append the loader row.
	 */
	private boolean isLoad = false;
	InputMethodManager imm = null;
	SearchItem searchItem = null;
	
	Handler handler = null;
	RunnableSearch searchRunnable = null;
	
	/**
	 * countAll is the total reported by "global_count" and nowCount the offset loaded so far;
	 * getView requests more pages only while countAll > nowCount.
	 */
	int countAll = 1;
	int nowCount = 0;
	
	public static enum Type {
		LABEL,
		TEXT,
		USER,
		SEARCH,
		LOADER
	};
	
	/**
	 * One list row; type selects how getView draws it. u is used only by USER rows and label only
	 * by LABEL rows. The no-argument constructor leaves type LABEL, so callers set SEARCH or
	 * LOADER themselves.
	 */
	public static class SearchItem {
		public Type type = Type.LABEL;
		public StaticClass.User u = null;
		public String label = null;
		
		public SearchItem(StaticClass.User u) {
			this.type = Type.USER;
			this.u = u;
		}
	
		/**
		 * With is_label false the row is TEXT, which getView draws as the shared contactMessage
		 * view and whose label is never shown.
		 */
		public SearchItem(boolean is_label, String label) {
			this.type = is_label ? Type.LABEL : Type.TEXT;
			this.label = label;
		}
		public SearchItem() {
		
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Goes through the adapter's notifyDataSetChanged override, so the idle list is rebuilt
		// from the current request and sug lists.
		requestInvalidate();
	}
	@Override
	 public void requestInvalidate() {
		 if (listview != null && adapter != null) {
			 adapter.notifyDataSetChanged();
		 }
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
        setContentView(R.layout.search);
        
        topPanel = (LinearLayout) findViewById(R.id.top_panel_select);
        searchPanel = (RelativeLayout) findViewById(R.id.top_search);
        searchEdit = (EditText) findViewById(R.id.edit_search);
        searchCancel = (Button) findViewById(R.id.cancel_search);
        // Each change passes the whole current text to onSearch.
        searchEdit.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable s) { onSearch(s.toString()); }
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        });
        searchCancel.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				onSearchCancel();
			}
		});
        listview = (ListView) findViewById(R.id.search_list);
        adapter = new SearchAdapter();
        listview.setAdapter(adapter);
        topPanelSelect = (LinearLayout) findViewById(R.id.top_panel_select);
        bottomPanelInit(2, null);
        hiApi.getSearchItems(0);
        // Builds the idle list at once from the still-empty request and sug lists, so the search
        // row and section labels show before onSearchInit supplies data.
        adapter.notifyDataSetChanged();
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				
				SearchItem item;
				// Picks from the same list that getItem uses, so the position matches the row that
				// was tapped.
				if (isRealSearch) {
					item = filteredRealItems.get(position);
				} else {
					item = filteredItems.get(position);
				}
				// Only user rows open a profile; label, text, search and loader rows ignore taps.
				if (item != null && item.type == Type.USER) {
					intent = new Intent(ActivitySearch.this, ActivityShowProfile.class);
					intent.putExtra("uid", item.u.id);
					startActivity(intent, false);
				}
			}
		});
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean success = true;
		
		// The search key toggles the search panel and returns false; other keys go to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			if (!isSearchShow) {
				onSearchStart();
			} else {
				onSearchCancel();
			}
			success = false;
		} else {
			success = super.onKeyUp(keyCode, event);
		}
		
		return success;
	}
	/**
	 * Undoes onSearchStart. Clearing the text fires the watcher, so onSearch("") switches back to
	 * idle mode. Because isSearchShow is already false, that rebuild puts the search row back at
	 * the top.
	 */
	private void onSearchCancel() {
		if (isSearchShow) {
			isSearchShow = false;
			searchEdit.setText("");
			if (imm == null) {
				imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			}
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
			topPanel.setVisibility(View.VISIBLE);
			TypefaceInstaller.runAnimation(this, topPanel, R.anim.anim_e_addshow_reverse);
			searchPanel.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * isSearchShow is set before the text is cleared, so the onSearch("") fired by setText
	 * rebuilds the idle list without the search row.
	 */
	private void onSearchStart() {
		if (!isSearchShow) {
			isSearchShow = true;
			bottomPanel.setVisibility(View.GONE);
			searchEdit.setText("");
			topPanel.setVisibility(View.GONE);
			TypefaceInstaller.runAnimation(this, searchPanel, R.anim.anim_e_addshow_reverse);
			searchPanel.setVisibility(View.VISIBLE);
			searchEdit.requestFocus();
			InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			mgr.showSoftInput(searchEdit, 0);
		}
	}
	/**
	 * The search row appears only while the panel is hidden. It is one reused instance inserted at
	 * index 0.
	 */
	private void addSearch() {
		if (!isSearchShow) {
			if (searchItem == null) {
				searchItem = new SearchItem();
				searchItem.type = Type.SEARCH;
			}
			filteredItems.add(0, searchItem);
		}
	}
	/**
	 * "global_search_ok" replaces the results with a first page, "friends_search_ok" replaces them
	 * without touching the paging state, and "global_search_offset" appends a page. Cloning gives
	 * the adapter its own list, so later changes to the sender's list do not alter the rows.
	 */
	@Override
	public void sendAction(String action, Object obj) {
		if (action.equals("global_count")) {
			countAll = (Integer) obj;
		} else if (action.equals("global_search_ok")) {
			debug("ok2");
			ArrayList<SearchItem> page = (ArrayList<SearchItem>) obj;
			filteredRealItems = (ArrayList<SearchItem>)page.clone();
			// After the first page the offset is 50, and each offset page adds 50 regardless of
			// its size. With countAll 120, pages are requested at offsets 50 and 100, then none.
			nowCount = 50;
			isLoad = false;
			adapter.notifyDataSetChanged();
		} else if (action.equals("friends_search_ok")) {
			debug("ok");
			ArrayList<SearchItem> page = (ArrayList<SearchItem>) obj; 
			filteredRealItems = (ArrayList<SearchItem>) page.clone();
			// isLoad is left unchanged here, so if it is still true the refresh appends the loader
			// row to these results.
			adapter.notifyDataSetChanged();
		} else if (action.equals("global_search_offset")) {
			debug("load with offset");
			ArrayList<SearchItem> page = (ArrayList<SearchItem>) obj;
			if (page != null) {				
				page = (ArrayList<SearchItem>) page.clone();
				// drop the trailing loader item before appending the next page
				filteredRealItems.remove(filteredRealItems.size() - 1);
				for (SearchItem s : page) {
					filteredRealItems.add(s);
				}
				nowCount += 50;
			}
			isLoad = false;
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Reads the text when it runs, not when it is posted, so only the text present after a 200 ms
	 * pause is searched, always from offset 0.
	 */
	public class RunnableSearch implements Runnable {

		@Override
		public void run() {
			hiApi.SearchUsers(searchEdit.getText().toString(), 0);
			isLoad = true;
		}
		
	}
	/**
	 * Empty text means idle mode with zero bottom padding on the search panel. Otherwise it enters
	 * query mode with bottom padding equal to the top padding and schedules a search. Typing "a"
	 * then "b" within 200 ms cancels the first post, so a single search for "ab" runs.
	 */
	public void onSearch(String str) {
		if (str == null || str.length() == 0) {
			searchPanel.setPadding(searchPanel.getPaddingLeft(), 
					searchPanel.getPaddingTop(), 
					searchPanel.getPaddingRight(), 
					0);
			isRealSearch = false;
		} else {
			isRealSearch = true;
			isLoad = true;
			searchPanel.setPadding(searchPanel.getPaddingLeft(), 
					searchPanel.getPaddingTop(), 
					searchPanel.getPaddingRight(), 
					searchPanel.getPaddingTop());
			if (handler == null) {
				handler = new Handler();
			}
			if (searchRunnable == null) {
				searchRunnable = new RunnableSearch();
			}
			// Removing before posting keeps at most one search pending.
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 200);
			// Clearing first means the refresh below leaves only the loader row, since isLoad is
			// true.
			filteredRealItems.clear();
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onBackPressed() {
		if (isSearchShow) {
			onSearchCancel();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	public void onSearchLoading(boolean show) {
		if (show) {
			loadSearch = true;
		} else {
			loadSearch = false;
			hiApi.getSearchItems(0);
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onSearchInit(ArrayList<StaticClass.User> request, ArrayList<StaticClass.User> sug) {
		this.request = request;
		this.sug = sug;
		loadSearch = false;
		adapter.notifyDataSetChanged();
	}
	/**
	 * Each row is a FrameLayout wrapping one inner view. User and label containers are pooled by
	 * type; loader, text and search views are single shared instances moved between frames.
	 */
	private class SearchAdapter extends BaseAdapter {
		LayoutInflater       layoutInflater = null;
		public LinkedList<LinearLayout> containers_my = new LinkedList<LinearLayout>();
		public LinkedList<LinearLayout> containers_label = new LinkedList<LinearLayout>();
		public SearchAdapter() {
			if (layoutInflater == null) {
				layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE); 
			}
			// One shared view for every TEXT row; getView detaches it from its previous frame
			// before adding it.
			contactMessage = layoutInflater.inflate(R.layout.contact_message, null);
		}
		private SearchItem loaderItem = null;
		private LinearLayout 
			loaderImage = null; 
		@Override
		public void notifyDataSetChanged() {
			// In query mode the shared loader item is appended once to the end of
			// filteredRealItems while isLoad is set; the offset handler relies on it being the last
			// element when it removes it.
			if (isRealSearch) {
				if (loaderItem == null) {
					loaderItem = new SearchItem();
					loaderItem.type = Type.LOADER;
				}
				if (isLoad && !filteredRealItems.contains(loaderItem)) {
					filteredRealItems.add(loaderItem);
				}
			} else {
				// Idle mode cancels any delayed search, so a search posted just before the text
				// was cleared never runs.
				if (handler != null) {
					handler.removeCallbacks(searchRunnable);
				}
				// Row order: search row (panel hidden only), text row, a requests label with
				// request users if there are any, the suggestions label, then the loader or
				// suggestions. With 2 requests, 3 suggestions and the panel hidden this gives 9
				// rows.
				filteredItems.clear();
				addSearch();
				filteredItems.add(new SearchItem(false, ""));
				debug("request-size " + request.size());
				if (request.size() > 0) {
					filteredItems.add(new SearchItem(true, getString(R.string.lang_friends_request)));
					for (StaticClass.User u : request) {
						filteredItems.add(new SearchItem(u));
					}
				}
				filteredItems.add(new SearchItem(true, getString(R.string.lang_sug_friends)));
				if (loadSearch) {
					if (loaderItem == null) {
						loaderItem = new SearchItem();
						loaderItem.type = Type.LOADER;	
					}
					filteredItems.add(loaderItem);
				} else {
					for (StaticClass.User u : sug) {
						filteredItems.add(new SearchItem(u));
					}
				}
			}
			super.notifyDataSetChanged();
		}
		
		/**
		 * Pops a pooled container or inflates one with a view holder. The item tag is set only on
		 * creation, so every container here carries a USER item and returnToPool files it back
		 * into containers_my.
		 */
		public LinearLayout getContainerMyPost(SearchItem m) {
			LinearLayout res = null;
			if (containers_my.isEmpty()) {
				Log.i("vk", "creating new container my");
				res = (LinearLayout) layoutInflater.inflate(R.layout.contacts_friends, null);
				ActivityContacts.ContactsViewHolder vh = new ActivityContacts.ContactsViewHolder();
				vh.photo = (ImageView) res.findViewById(R.id.img_friends_photo);
				vh.username = (TextView) res.findViewById(R.id.text_friends_name);
				vh.online = (ImageView) res.findViewById(R.id.img_friends_online);
				res.setTag(R.id.messageviewholder, vh);
				res.setTag(m);
			} else {
				res = containers_my.poll();
			}
			return res;
		}
		public LinearLayout getContainerLabel(SearchItem m) {
			LinearLayout res = null;
			if (containers_label.isEmpty()) {
				Log.i("vk", "creating new container label");
				res = (LinearLayout) layoutInflater.inflate(R.layout.contact_label, null);
				ActivityContacts.ContactsViewHolder vh = new ActivityContacts.ContactsViewHolder();
				vh.username = (TextView) res.findViewById(R.id.text_contacts_label);
				res.setTag(R.id.messageviewholder, vh);
				res.setTag(m);
				return res;
			}
			res = containers_label.poll();
			return res;
		}
			
		/**
		 * Routes a detached view to the pool matching its tag's type. Views without a tag, such as
		 * the shared loader, text and search views, are not pooled; they are only logged.
		 */
		public void returnToPool(View v) {
			Object obj = v.getTag();
			if (obj != null) {
				SearchItem m = (SearchItem) v.getTag();
				Type t = m.type;
				Log.i("vk", "returning to pool: " + m.type);
				if (t == Type.USER) {
					containers_my.add((LinearLayout) v);
				} else if (t == Type.LABEL) {
					containers_label.add((LinearLayout) v);
				}
			}else {
				Log.e("vk", "something wrong got to return to pool");
			}
		}
		private LinearLayout searchImage = null;
		/**
		 * A recycled frame gives up its child first, which goes back to a pool; the frame is then
		 * refilled for this position.
		 */
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			FrameLayout result = (FrameLayout) convertView; 
			if (result == null) {
				result = new FrameLayout(ActivitySearch.this);
			} else {
				View detached = result.getChildAt(0);
				if (detached != null) {
					result.removeAllViews();
					returnToPool(detached);
				} else {
					Log.i("vk", "detached = null");
				}
			}
			int count = getCount();
			// near the end of the results: request the next page
			if (isRealSearch) {
				// Fires within five rows of the end. With 50 rows, position 46 gives 51 > 50, so
				// the next page is requested at offset nowCount. The notifyDataSetChanged call
				// then appends the loader row.
				if (position + 5 > count) {
					if (countAll > nowCount) {
						if (!isLoad) {
							hiApi.SearchUsers(searchEdit.getText().toString(), nowCount);
							isLoad = true;
							notifyDataSetChanged();
						}
					}
				}
			}
			SearchItem item = (SearchItem) getItem(position);
			SearchItem next = null;
			// A user row followed by another user row gets the background with a divider.
			if (position + 1 < getCount()) {
				next = (SearchItem) getItem(position + 1);
			}
			if (item == null) {
				result = null;
			} else if (item.type == Type.LOADER) {
				// Inflated once and sized to VKContest.loaderSize. Since a view can have only one
				// parent, it is removed from its previous frame before being added here.
				if (loaderImage == null) {
					loaderImage = (LinearLayout) layoutInflater.inflate(R.layout.progress_bar, null);
					ProgressBar progressBar = (ProgressBar) loaderImage.findViewById(R.id.progressBar);
					progressBar.setIndeterminate(true);
					progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_grey));
					
					ViewGroup.LayoutParams params = progressBar.getLayoutParams();
					params.width = params.height = VKContest.loaderSize;
				}
				FrameLayout oldParent = (FrameLayout) loaderImage.getParent();
				if (oldParent != null) {
					oldParent.removeView(loaderImage);
				}
				result.addView(loaderImage);
			} else if (item.type  == Type.TEXT) {
				FrameLayout viewparent = (FrameLayout) contactMessage.getParent();
				if (viewparent != null) {
					viewparent.removeView(contactMessage);
				}
				result.addView(contactMessage);
			} else if (item.type == Type.USER) {
				LinearLayout view = getContainerMyPost(item);
				boolean hasdivider = false;
				if (next != null && next.type == Type.USER) {
					hasdivider = true;
				}
				view.setBackgroundResource(hasdivider ? R.drawable.se_dialog_not_read_with_divider : R.drawable.se_dialog_not_read);
				StaticClass.User user = item.u;
				ActivityContacts.ContactsViewHolder cvh = (ActivityContacts.ContactsViewHolder) view.getTag(R.id.messageviewholder);
				ImageView photo = cvh.photo;
				TextView username = cvh.username;
				ImageView online = cvh.online;
				username.setText(user.firstName + " " + user.lastName);
				online.setVisibility(user.getOnline() ? View.VISIBLE : View.GONE);
				// The photo loads through imageManager as a round image, with the no-photo
				// drawable as the default.
				ImageManager.ImageProp imgProp = new ImageManager.ImageProp();
				imgProp.defaultDrawable = R.drawable.img_contact_nophoto;
				imgProp.imageView = photo;
				imgProp.type = ImageManager.ImageType.ALL;
				imgProp.url = user.photo;
				imgProp.round = true;
				imageManager.displayImage(imgProp);
				result.addView(view);
			} else if (item.type == Type.LABEL) {
				LinearLayout view = getContainerLabel(item);
				ActivityContacts.ContactsViewHolder vh = (ActivityContacts.ContactsViewHolder) view.getTag(R.id.messageviewholder);
				vh.username.setText(item.label);
				result.addView(view);
			} else if (item.type == Type.SEARCH) {
				// Built once; focusing its edit field or tapping the row opens the real search
				// panel.
				if (searchImage == null) {
					searchImage = (LinearLayout) layoutInflater.inflate(R.layout.act_search, null);
					EditText edit = (EditText) searchImage.findViewById(R.id.edit_search);
					edit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override public void onFocusChange(View v, boolean hasFocus) {
							if (hasFocus) {
								onSearchStart();
							}
						}
					});
					searchImage.setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							onSearchStart();
						}
					});
				}
				FrameLayout oldParent = (FrameLayout) searchImage.getParent();
				if (oldParent != null) {
					oldParent.removeView(searchImage);
				}
				result.addView(searchImage);
			} else {
				result = null;
			}
			return result;
		}
		
		/**
		 * getCount and getItem both follow isRealSearch, so they always describe the same list.
		 */
		@Override
		public int getCount() {
			return isRealSearch ? filteredRealItems.size() : filteredItems.size();
		}
		
		@Override
		public Object getItem(int position) {
			return isRealSearch ? filteredRealItems.get(position) : filteredItems.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}

		View contactMessage = null;
	}


}
