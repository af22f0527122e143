/*
 * Shows the user's friends, online friends or phone contacts in one list with three top tabs. It
 * is used either for browsing or, when the "type" extra is true, for picking friends for a new or
 * existing chat or as targets for forwarded messages. onCreate reads the extras and finds the
 * views, and onPing does the list setup: it wires the listeners through addEvents and fills the
 * list through showFriends. The friend tabs are filled directly from hiApi, while the phone tab is
 * filled only when sendAction receives "getContacts". The shared field items backs
 * ContactsAdapter, which wraps each row in a FrameLayout and reuses inner row layouts from two
 * pools.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import java.util.HashSet;
import java.util.LinkedList;

import vk.dkondratyev.android.ContactsApi.Contact;
import vk.dkondratyev.android.ImageManager.ImageProp;
import vk.dkondratyev.android.ImageManager.ImageType;
import vk.dkondratyev.android.StaticClass.ChatDialog;
import vk.dkondratyev.android.StaticClass.ContactItem;
import vk.dkondratyev.android.StaticClass.ContactItem.ContactType;
import vk.dkondratyev.android.StaticClass.User;

public class ActivityContacts extends VkActivity
{					
	/**
	 * Tab indexes; they also index topOnclicks and topPositions, so they must stay 0, 1 and 2.
	 */
	private static final int ALL=0;
	private static final int ONLINE=1;
	private static final int PHONE=2;
	private int type=ALL;
	/**
	 * True when the intent's "type" extra is true; switches the screen into friend-picking mode
	 * with the create-chat button and selection icons.
	 */
	private boolean isSelect=false;
	private ContactsAdapter adapter=null;
	/**
	 * Rows currently shown; replaced as a whole by showFriends or by the "getContacts" branch of
	 * sendAction, and read by the adapter and both item click listeners.
	 */
	private ArrayList<ContactItem> items=null;
	private RelativeLayout searchPanel=null;
	private EditText searchEdit=null;
	private Button searchCancel=null;
	private LinearLayout topPanel=null;
	private TextView topFriends=null;
	private TextView topOnline=null;
	private TextView topContacts=null;
	private RelativeLayout syncButtonFrame=null;
	private FrameLayout topPanelBack=null;
	private Button buttonConfirm=null;
	private ListView list=null;
	private FrameLayout fl_reg_progress=null;
	private ProgressBar progressBar=null;
	private FrameLayout noResults=null;
	private LinearLayout searchImage=null;
	/**
	 * True while the search panel replaces the top tabs; while set, addSearch and the
	 * "getContacts" branch leave out the search and invite rows.
	 */
	private boolean searchStart=false;
	private Button createChat=null;
	/**
	 * Ids of friends picked in select mode; it is created lazily in getView, so the select-mode
	 * click handler relies on a friend row having been drawn first.
	 */
	private HashSet<Long> selectedFriends=null;
	private ChatDialog dialog=null;
	private ArrayList<Long> usersDialog=null;
	/**
	 * Message ids to forward, from the "mids" extra; when present, tapping a friend opens a chat
	 * with them instead of toggling a selection.
	 */
	private String midsStr=null;
	/**
	 * Nonzero when picking friends to add to an existing chat rather than to create a new one.
	 */
	private long chat_id=0;
	
	/**
	 * One listener per tab, created once in addEventsTop, plus the first visible row saved per tab
	 * so that switching back restores the scroll.
	 */
	private onClickTop[] topOnclicks=new onClickTop[3];
	private int[] topPositions=new int[3];
	
	
	private LinearLayout inviteFriend=null;
	private ContactItem inviteItem=null;
	
	/**
	 * Looks up views from the contacts layout; createChat is looked up only in select mode and
	 * stays null otherwise.
	 */
	public void holderInit()
	{
		searchPanel=(RelativeLayout)findViewById(R.id.top_search);
		
		searchEdit=(EditText)findViewById(R.id.edit_search);
		searchCancel=(Button)findViewById(R.id.cancel_search);
		topPanel=(LinearLayout)findViewById(R.id.top_panel);
		topFriends=(TextView)findViewById(R.id.top_friends);
		topOnline=(TextView)findViewById(R.id.top_online);
		topContacts=(TextView)findViewById(R.id.top_contacts);
		topPanelBack=(FrameLayout)findViewById(R.id.top_img_back);
		syncButtonFrame=(RelativeLayout)findViewById(R.id.frame_contact_syncbutton);
		buttonConfirm=(Button)findViewById(R.id.contact_syncbutton);
		noResults=(FrameLayout)findViewById(R.id.frame_contact_noresults);
		if(isSelect)
			createChat=(Button)findViewById(R.id.button_create_chat);
		list=(ListView)findViewById(R.id.contacts_list);
	}
	
	
	public void showProgress(boolean show)
	{
		fl_reg_progress.setVisibility(show? View.VISIBLE:View.INVISIBLE);
	}
	
	/**
	 * Cached child views of a row, stored under the R.id.messageviewholder tag so that the plain
	 * tag stays free for the ContactItem that returnToPool reads.
	 */
	public static class ContactsViewHolder 
	{		
		public TextView username=null;
		public ImageView photo=null;
		public ImageView online=null;
	}
	
	private class onClickTop implements View.OnClickListener
	{
		public int typeT=ALL;
		
		public onClickTop(int type)
		{
			typeT=type;
		}

		/**
		 * Saves the current tab's scroll position before switching, then repaints the tabs and
		 * reloads; the saved position for the new tab is applied after showFriends has reset the
		 * list to the top.
		 */
		@Override
		public void onClick(View v) 
		{
			topPositions[type]=list.getFirstVisiblePosition();
			
			type=typeT;
			addEventsTop();
			showFriends();
			
			list.setSelectionFromTop(topPositions[type],0);
		}
	}
	
	private class ContactsAdapter extends BaseAdapter
	{
		int friends_size=20;
		int label_size=20;
		
		private LayoutInflater layoutInflater=null;
	    /**
	     * Detached row layouts kept for reuse: friend and contact rows share one pool, and letter
	     * labels use the other.
	     */
	    public LinkedList<LinearLayout> containers_my=new LinkedList<LinearLayout>();
	    public LinkedList<LinearLayout> containers_label=new LinkedList<LinearLayout>();
		
		public ContactsAdapter()
		{
	      layoutInflater=(LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Returns a pooled friend/contact layout or inflates a new one. The ContactItem tag is set
		 * only at inflation and is used only to pick the pool on return, so it need not match the
		 * item the row now shows.
		 */
		public LinearLayout getContainerMyPost(ContactItem item)
		{
		      LinearLayout res;
			  if (containers_my.isEmpty()) 
			  {
			        // записей нет - создаём вручную
			      
			        res = (LinearLayout) layoutInflater.inflate(R.layout.contacts_friends, null);
			      
			        ContactsViewHolder holder=new ContactsViewHolder();
			        holder.photo=(ImageView)res.findViewById(R.id.img_friends_photo);
			        holder.username=(TextView)res.findViewById(R.id.text_friends_name);
			        holder.online=(ImageView)res.findViewById(R.id.img_friends_online);
			        res.setTag(R.id.messageviewholder,holder);
			        res.setTag(item);
			   } 
			   else 
			   {
			        // просто-напросто удаляем контейнер с доски и возвращаем его наверх
			        res = containers_my.poll();
			   }
			  
			   return res;
		}
		
		/**
		 * Same pooling as getContainerMyPost, for letter label rows.
		 */
		public LinearLayout getContainerLabel(ContactItem item)
		{
		      LinearLayout res;
			  if (containers_label.isEmpty()) 
			  {
			        // записей нет - создаём вручную
			      
			        res = (LinearLayout) layoutInflater.inflate(R.layout.contact_label, null);
			      
			        ContactsViewHolder holder=new ContactsViewHolder();
			        holder.username=(TextView)res.findViewById(R.id.text_contacts_label);
			        res.setTag(R.id.messageviewholder,holder);
			        res.setTag(item);
			   } 
			   else 
			   {
			        // просто-напросто удаляем контейнер с доски и возвращаем его наверх
			        res = containers_label.poll();
			   }
			  
			   return res;
		}
		  
		
		
		/**
		 * Puts a detached inner layout back into the pool that matches its tag's type. The shared
		 * search and invite views get no tag here, so they take the log branch and are not pooled;
		 * they are reused from their own fields instead.
		 */
		@SuppressWarnings("incomplete-switch")
		public void returnToPool(View v)
		{
			Object o=v.getTag();
			if(o!=null)
			{
				ContactItem item=(ContactItem)o;
				switch(item.type)
				{
					case CONTACT:
					case FRIEND: 
						containers_my.add((LinearLayout)v);
						break;
					case LABEL:
						containers_label.add((LinearLayout)v);
						break;
				
				}
			}
			else
			{
				Log.e("vk","something wrong got to return to pool");
			}
		}
		
		/**
		 * Every row is a FrameLayout wrapper. On reuse, its old child is detached and pooled
		 * before the new child is added, so inner layouts move freely between wrappers whatever
		 * the item type.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			FrameLayout result=(FrameLayout)convertView;
			if(result==null)
			{
				result=new FrameLayout(ActivityContacts.this);
			}
			else
			{
				View detached=result.getChildAt(0);
				if(detached!=null)
				{
					result.removeAllViews();
					returnToPool(detached);
				}
			}
			
			
			final boolean lastitem=(position==getCount()-1);
			final ContactItem item=(ContactItem)getItem(position);
			// The following item is needed only to choose this row's background.
			final ContactItem next=(lastitem ?null: (ContactItem)getItem(position+1));
			
			switch(item.type)
			{
				// The search and invite rows are single shared views, so each is first removed
				// from whichever wrapper holds it, because a view can have only one parent.
				case SEARCH:
					FrameLayout searchImageParent=(FrameLayout)searchImage.getParent();
					if(searchImageParent!=null)
					{
						searchImageParent.removeView(searchImage);
					}
					result.addView(searchImage);
					break;
				case INVITE:
					if(inviteFriend==null)
					{
						inviteFriend=(LinearLayout) layoutInflater.inflate(R.layout.contact_invite, null);
					}
					FrameLayout inviteFriendParent=(FrameLayout)inviteFriend.getParent();
					if(inviteFriendParent!=null)
					{
						inviteFriendParent.removeView(inviteFriend);
					}
					
					result.addView(inviteFriend);
					break;
				case LABEL:
					LinearLayout view=getContainerLabel(item);
					ContactsViewHolder vh=(ContactsViewHolder)view.getTag(R.id.messageviewholder);
					vh.username.setText(item.letter.toString());
					result.addView(view);
					break;
				case CONTACT:
				case FRIEND:
				default:
					
					final boolean this_friend_or_contact=(item.type==ContactType.FRIEND || item.type==ContactType.CONTACT);
					final boolean next_friend_or_contact=(next!=null && (next.type==ContactType.FRIEND || next.type==ContactType.CONTACT));
					if(this_friend_or_contact)
					{
						view=getContainerMyPost(item);
						// A divider is drawn only when the next row is also a friend or contact,
						// so the last row before a letter label, or at the end of the list, has
						// none.
						view.setBackgroundResource(next_friend_or_contact ?R.drawable.se_dialog_not_read_with_divider : R.drawable.se_dialog_not_read);
						vh=(ContactsViewHolder)view.getTag(R.id.messageviewholder);
						ImageView photo=vh.photo;
						TextView username=vh.username;
						ImageView online=vh.online;
						TextView addname=(TextView)view.findViewById(R.id.text_contact_add_name);
						String photoStr=null;
						long uid=0;
						if(item.type==ContactType.FRIEND)
						{
							User user=item.user;
							// In select mode without forwarding, the icon shows whether this
							// friend is in selectedFriends; list.invalidateViews after each tap
							// redraws it.
							if(isSelect)
							{
								ImageView sent=(ImageView)view.findViewById(R.id.img_sent);
								if(midsStr==null)
								{
									sent.setVisibility(View.VISIBLE);
									if(selectedFriends==null)
									{
										selectedFriends=new HashSet<Long>();
									}
									if(selectedFriends.contains(user.id))
									{
										sent.setImageResource(R.drawable.img_sent);
									}
									else
									{
										sent.setImageResource(R.drawable.img_sent_a);
									}
								}
							}
							
							username.setText(user.firstName+" "+user.lastName);
							online.setVisibility(user.getOnline()? View.VISIBLE:View.GONE);
							ImageProp imgProp=new ImageProp();
							imgProp.defaultDrawable=R.drawable.img_contact_nophoto;
							imgProp.imageView=photo;
							imgProp.type=ImageType.CONTACT;
							imgProp.url=user.photo;
							imgProp.round=true;
							imageManager.displayImage(imgProp);
			            	addname.setVisibility(View.GONE);
						}
						else
						{
							Contact contact=item.contact;
							username.setText(contact.firstname);
							photoStr=contact.photo;
							uid=contact.uid;
							
							ImageProp imgProp=new ImageProp();
							imgProp.defaultDrawable=R.drawable.img_contact_nophoto;
							imgProp.imageView=photo;
							imgProp.round=true;
							User contactUser=null;
							// A phone contact may be linked to a user through uid; that user's
							// status being 3 decides whether the row is shown as a user and opens
							// a chat when tapped.
							if(uid!=0)
								contactUser=hiApi.getUserData(uid);
							if(uid==0 || contactUser.status!=3)
							{
								// contact.click records which case was chosen, for the item click
								// listener: false means a tap opens the contact profile.
								contact.click=false;
								imgProp.type=ImageType.CONTACTGET;
								// The contact's photo is requested by contact id and photo id
								// joined with "|", under the CONTACTGET image type.
								imgProp.url=contact.id+"|"+contact.photoId;
								imageManager.displayImage(imgProp);
				            	addname.setVisibility(View.GONE);
							}
							else
							{
								contact.click=true;
								
				            	addname.setVisibility(View.VISIBLE);
								String lastname=contact.lastname;
								// Falls back to the linked user's full name and photo when the
								// contact has no last name or no photo; for example, an empty
								// lastname shows the user's first and last name in the extra line.
								if(lastname==null || lastname.length()==0 || photoStr==null)
								{
									lastname=contactUser.firstName+" "+contactUser.lastName;
									photoStr=contactUser.photo;
								}
								addname.setText(lastname);
								imgProp.type=ImageType.CONTACT;
								imgProp.url=photoStr;
								imageManager.displayImage(imgProp);
							}
							online.setVisibility(View.GONE);
						}
		            	result.addView(view);
					}
					else
					{
						// Any other item type yields a null row view.
						result=null;
					}
			}
			
			return result;
		}

		@Override
		public int getCount()
		{
			return items.size();
		}

		@Override
		public Object getItem(int position)
		{
			return items.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			// Rows have no stable ids, so the position is returned as the id.
			return position;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.contacts);
		
		Bundle bundle=getIntent().getExtras();
		// A missing bundle gives false; otherwise the extra is cast straight to Boolean.
		isSelect=Boolean.class.cast(bundle!=null?bundle.get("type"):false);		
		// getExtras is null when no extras were passed; the try blocks swallow the resulting
		// exception, so midsStr stays null and chat_id stays 0.
		try
		{
			midsStr=bundle.getString("mids");
		}catch(Exception ex){}
		
		try
		{
			chat_id=bundle.getLong("chat_id");
		}catch(Exception ex){}
		
		holderInit();	
		LayoutInflater layoutInflater=getLayoutInflater();
		// The search row view is built once. Focusing its field or tapping it switches to the real
		// search panel, whose own field then takes focus.
		if(searchImage==null)
		{
			searchImage=(LinearLayout)layoutInflater.inflate(R.layout.act_search, null);
			EditText edit=(EditText)searchImage.findViewById(R.id.edit_search);
			edit.setOnFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus) 
				{
					if(hasFocus)
					{
						onSearchStart();
					}
				}
			});
			searchImage.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onSearchStart();
				}
			});
		}
		
		fl_reg_progress=(FrameLayout)findViewById(R.id.fl_reg_progress);
		progressBar=(ProgressBar)findViewById(R.id.progress_reg);
		progressBar.setIndeterminate(true);
		progressBar.setIndeterminateDrawable(getResources().getDrawable(R.drawable.loader_white));
		
		// The list itself is not set up here; that happens in onPing.
		hiApi.ping(1);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	
	/**
	 * The hardware search key toggles the search panel on and off.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) 
	{
		if(keyCode==KeyEvent.KEYCODE_SEARCH) 
		{
			if(!searchStart)
			{
				onSearchStart();	
			}
			else
			{
				onSearchCancel();
			}
            return false;
		} 
		return super.onKeyUp(keyCode,event);
	}
	
	@Override
	public void onPing()
	{
		if(!isSelect)
		{
			bottomPanelInit(1,null);
			topPanelBack.setVisibility(View.GONE);
		}
		else
		{
			topPanelBack.setVisibility(View.VISIBLE);
			topContacts.setVisibility(View.GONE);
			bottomPanel=(LinearLayout)findViewById(R.id.bottom_panel);
			bottomPanel.setVisibility(View.GONE);
			// The later INVISIBLE overrides GONE, so the contacts tab keeps its width in select
			// mode but cannot be seen or tapped.
			topContacts.setVisibility(View.INVISIBLE);
			if(chat_id!=0)
			{
				// When adding to an existing chat, its member list is handed to getSortedFriends
				// through usersDialog.
				dialog=hiApi.getDialog(0, chat_id);
				if(dialog.users!=null)
					usersDialog=dialog.users;
			}
			
		}
		items=new ArrayList<ContactItem>();
		// Only an existing adapter is replaced here; the first adapter is created by showFriends
		// or sendAction once there are rows.
		if(adapter!=null)
		{
			adapter=new ContactsAdapter();
			list.setAdapter(adapter);
		}
		addEvents();
		showFriends();
		hiApi.updateFriendsArray();
	}
	
	private void addEvents()
	{
		addEventsTop();
		if(isSelect)
			topPanelBack.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBackPressed();
				}
			});
		// Every text change reloads the list with the new query, including the clearing done by
		// onSearchStart and onSearchCancel.
		searchEdit.addTextChangedListener(new TextWatcher() 
		{
	    	   @Override
	    	    public void onTextChanged(CharSequence s, int start, int before, int count) 
	    	   {
	    	   }
	    	   
	    	   @Override
	    	   public void beforeTextChanged(CharSequence s, int start, int count, int after) 
	    	   {
	    	   }
	    	   
	    	   @Override
	    	   public void afterTextChanged(Editable s) 
	    	   {
	    		   showFriends();
	    	   }
		});
		searchCancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View view) {
				onSearchCancel();
			}
		});
		// Browsing mode: depending on the row type, a tap opens a chat, a profile, the SMS invite
		// or the search panel.
		if(!isSelect)
		{
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
				{
					ContactItem item=items.get(position);
					if(imm==null)
						imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
					if(item.type==ContactType.SEARCH)
					{
						onSearchStart();
					}
					else if(item.type==ContactType.FRIEND)
					{
						Intent intent=new Intent(ActivityContacts.this,ActivityMessagesShow.class);
						intent.putExtra("uid", item.uid);
						startActivity(intent,false);
					}
					else if(item.type==ContactType.INVITE)
					{
						Intent smsSendIntent = new Intent(Intent.ACTION_VIEW);
						smsSendIntent.setType("vnd.android-dir/mms-sms");
						smsSendIntent.putExtra("sms_body", getString(R.string.lang_sms_body)); 
						startActivity(smsSendIntent, false);
					}
					else if(item.type==ContactType.CONTACT)
					{
						// Contacts that getView did not mark clickable open a profile built from
						// phone book data; the first phone is added only if one can be read.
						if(item.contact==null || item.contact.uid==0 || !item.contact.click)
						{
							Contact contact=item.contact;
							Intent intent=new Intent(ActivityContacts.this, ActivityShowProfile.class);
							intent.putExtra("contact",true);
							intent.putExtra("names",contact.firstname);
							intent.putExtra("id",contact.id);
							intent.putExtra("photoid",contact.photoId);
							try
							{
								intent.putExtra("phone",contact.phones.get(0));
							}catch(Exception ex){}
							startActivity(intent,false);
						}
						else
						{
							Intent intent=new Intent(ActivityContacts.this,ActivityMessagesShow.class);
							intent.putExtra("uid", item.contact.uid);
							startActivity(intent,false);
						}
					}
				}
			});
		}
		else
		{
			createChat.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					createChat();
				}
			});
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) 
				{
					ContactItem item=items.get(position);
					if(imm==null)
						imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
					if(item.type==ContactType.SEARCH)
					{
						onSearchStart();
					}
					else if(item.type==ContactType.FRIEND)
					{
						
						// Without forwarding, a tap toggles the friend in selectedFriends. At most
						// 14 friends can be picked; when adding to an existing chat with a nonzero
						// userCount, the limit is 15 minus that count, so 5 members allow 10 more.
						if(midsStr==null)
						{
							int size=selectedFriends.size();
							int maxsize=14;
							if(chat_id!=0)
								maxsize=(dialog.userCount!=0?15-dialog.userCount:14);
							Long uid=item.uid;
							if(selectedFriends.contains(uid))
							{
								selectedFriends.remove(uid);
								size--;
							}
							else
							{
								if(size==maxsize)
								{
									showMessage(getString(R.string.lang_dialog_max));
									return;
								}
								else
								{
									selectedFriends.add(uid);
									size++;
								}
							}
							// The button label follows the count: hidden at 0, "add to chat" for
							// an existing chat, "write" for one friend and "create chat" at two;
							// counts above two keep the label that was set at two.
							if(size==0)
							{
								createChat.setVisibility(View.GONE);
							}
							else
							{
								if(chat_id!=0)
								{
									createChat.setText(R.string.lang_add_to_chat);
									createChat.setVisibility(View.VISIBLE);
								}
								else if(size==1)
								{
									createChat.setVisibility(View.VISIBLE);
									createChat.setText(R.string.lang_write);
								}
								else if(size==2)
								{
									createChat.setText(R.string.lang_create_chat);
								}
							}
							list.invalidateViews();
						}
						else
						{
							// With forwarding, a tap sends the message ids straight into a chat
							// with that friend.
							Long uid=item.uid;
							Intent intent=new Intent(ActivityContacts.this,ActivityMessagesShow.class);
							intent.putExtra("uid", uid);
							intent.putExtra("fwdmids", midsStr);
							startActivity(intent,true);
						}
					}				
				}
			});
		}
		
	}
	
	/**
	 * With no chat_id, two or more picked friends start chat creation, while a single friend opens
	 * a personal dialog and the loop returns after its only element. With chat_id set, the picked
	 * friends are added to that chat. The "createChat" and "addToChat" branches of sendAction hide
	 * the progress shown here.
	 */
	private void createChat()
	{
		if(chat_id==0)
		{
			if(selectedFriends.size()>1)
			{
				showProgress(true);
				hiApi.createChat(selectedFriends);
			}
			else
			{
				// единственный выбранный друг - открываем личный диалог
				for(Long uid:selectedFriends)
				{
					Intent intent=new Intent(ActivityContacts.this,ActivityMessagesShow.class);
					intent.putExtra("uid", uid);
					startActivity(intent,false);
					return;
				}
			}
		}
		else
		{
			showProgress(true);
			hiApi.addChatUser(chat_id, selectedFriends);
		}
	}
	
	@Override
	public void sendAction(String action,Object val)
	{
		if(action.equals("createChat"))
		{
			// A negative chat id opens nothing; the progress is hidden in either case.
			long chat_id=(Long)val;
			if(chat_id>=0)
			{
				Intent intent=new Intent(ActivityContacts.this,ActivityMessagesShow.class);
				intent.putExtra("chat_id", chat_id);
				startActivity(intent,false);
			}
			showProgress(false);
		}
		else if(action.equals("addToChat"))
		{
			long chat_id=(Long)val;
			if(chat_id>=0)
			{
				onBackPressed();
			}
			showProgress(false);
		}
		else if(action.equals("getContacts") && type==PHONE)
		{
			@SuppressWarnings("unchecked")
			ArrayList<Contact> listValues=(ArrayList<Contact>)val;
			
			// Contact results are applied only while the phone tab is selected, so a result
			// arriving after a tab switch does not replace a friends list.
			if(listValues==null || listValues.size()==0)
			{
				list.setVisibility(View.GONE);
				noResults.setVisibility(View.VISIBLE);
			}
			else
			{
				String query=searchEdit.getText().toString();
				// The invite row is inserted at 0 before addSearch runs, so the search row ends up
				// above it. addSearch counts the invite row too, so 9 contacts plus the invite
				// make 10 rows and get a search row.
				items=hiApi.getSortedContacts(listValues,query);
				if(!searchStart)
				{
					if(inviteItem==null)
					{
						inviteItem=new ContactItem();
						inviteItem.type=ContactType.INVITE;
					}
					items.add(0, inviteItem);
					addSearch();
				}
				list.setVisibility(View.VISIBLE);
				noResults.setVisibility(View.GONE);
				syncButtonFrame.setVisibility(View.GONE);
				if(adapter==null)
				{
					adapter=new ContactsAdapter();
					list.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				list.setSelectionFromTop(0, 0);
			}
			showProgress(false);
		}
	}
	
	/**
	 * Back first closes the search panel and leaves the screen only when no search is active.
	 */
	@Override
	public void onBackPressed()
	{
		if(searchStart)
		{
			onSearchCancel();
		}
		else
		{
			super.onBackPressed();
		}
	}
	
	/**
	 * The selected tab is white, has the highlight background and no listener, so tapping it again
	 * does nothing; the other tabs are grey and switch the tab.
	 */
	private void addEventsTop()
	{
		if(topOnclicks[ALL]==null)
		{
			topOnclicks[ALL]=new onClickTop(ALL);
			topOnclicks[ONLINE]=new onClickTop(ONLINE);
			topOnclicks[PHONE]=new onClickTop(PHONE);
		}
		
		int grey=getResources().getColor(R.color.color_title_gray);
		int white=getResources().getColor(R.color.white);

		boolean all=(type==ALL);
		boolean online=(type==ONLINE);
		boolean phone=(type==PHONE);
		
		topFriends.setTextColor(all?white:grey);
		topOnline.setTextColor(online?white:grey);
		topContacts.setTextColor(phone?white:grey);
		
		topFriends.setOnClickListener(all? null: topOnclicks[ALL]);
		topOnline.setOnClickListener(online? null: topOnclicks[ONLINE]);
		topContacts.setOnClickListener(phone? null: topOnclicks[PHONE]);
		
		topFriends.setBackgroundResource(all? R.drawable.img_bottom_selected : 0);
		topOnline.setBackgroundResource(online ? R.drawable.img_bottom_selected : 0);
		topContacts.setBackgroundResource(phone? R.drawable.img_bottom_selected : 0);
	}
	
	private void onSearchCancel()
	{
		if(searchStart)
		{
			if(!isSelect)
				bottomPanel.setVisibility(View.VISIBLE);
			// searchStart is cleared before the text is emptied, so the reload that the text
			// watcher triggers adds the search row back.
			searchStart=false;
			searchEdit.setText("");
			if(imm==null)
				imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(searchEdit.getWindowToken(),0);
			topPanel.setVisibility(View.VISIBLE);
			TypefaceInstaller.runAnimation(this, topPanel,R.anim.anim_e_addshow_reverse);
			searchPanel.setVisibility(View.GONE);
		}
	}
	  
	private void onSearchStart()
	{
		if(searchStart==false)
		{
			// searchStart is set before the text is cleared, so the watcher's reload leaves out
			// the search row.
			searchStart=true;
			bottomPanel.setVisibility(View.GONE);
			searchEdit.setText("");
			topPanel.setVisibility(View.GONE);
			TypefaceInstaller.runAnimation(this, searchPanel,R.anim.anim_e_addshow_reverse);
			searchPanel.setVisibility(View.VISIBLE);
			searchEdit.requestFocus();
			InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.showSoftInput(searchEdit, 0);
		   
		    if(adapter!=null)
		    	adapter.notifyDataSetChanged();
		}
	}
	
	InputMethodManager imm=null;
	
	ContactItem searchItem=null;
	/**
	 * Adds the shared search row at the top only outside search mode, and only to lists of 10 or
	 * more rows.
	 */
	private void addSearch()
	{
		if(!searchStart)
		{
			if(items==null || items.size()>=10)
			{
				if(searchItem==null)
					searchItem=new ContactItem();
				items.add(0,searchItem);
			}
		}
	}
	
	/**
	 * Shows progress while friends load and reloads the list when loading ends.
	 */
	@Override
	public void onFriendsLoader(boolean loader)
	{
		if(loader)
		{
			showProgress(true);
		}
		else
		{
			showProgress(false);
			showFriends();
		}
	}
	
	private void showFriends()
	{
		String query=searchEdit.getText().toString();
		
		if(type==PHONE)
		{
			
			// The week is 7*24*60*60*1000 = 604,800,000 ms, which fits in an int before it is
			// added to the long. Once the week has passed, the list is hidden and the sync button
			// starts a forced sync and records the time.
			long lastSyncTime=getLong("last_contacts_syns");
			// синхронизация контактов не чаще раза в неделю
			if(lastSyncTime+7*24*60*60*1000<System.currentTimeMillis())
			{
				list.setVisibility(View.GONE);
				syncButtonFrame.setVisibility(View.VISIBLE);
				buttonConfirm.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						hiApi.contactsSync(true);
						setLong("last_contacts_syns",System.currentTimeMillis());
						showProgress(true);
					}
				});
			}
			else
			{
				// Within the week only a non-forced sync is requested. This branch never sets
				// items, so the phone list is filled only by the "getContacts" branch of
				// sendAction.
				hiApi.contactsSync(false);
			}
		}
		else
		{
			list.setVisibility(View.VISIBLE);
			syncButtonFrame.setVisibility(View.GONE);
			// The local items shadows the field and is stored only when it is non-empty, so an
			// empty result hides the list but keeps the previous rows in the field.
			ArrayList<ContactItem> items=hiApi.getSortedFriends(query,type==ONLINE, usersDialog);
			if(items==null || items.size()==0)
			{
				list.setVisibility(View.GONE);
				noResults.setVisibility(View.VISIBLE);
			}
			else
			{
				this.items=items;
				addSearch();
				if(adapter==null)
				{
					adapter=new ContactsAdapter();
					list.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();
				list.setSelectionFromTop(0, 0);
				list.setVisibility(View.VISIBLE);
				noResults.setVisibility(View.GONE);
			}
		}
	}
	
}
