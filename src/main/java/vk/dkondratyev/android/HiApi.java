/*
 * Turns screen actions into typed request objects on one blocking queue, which three worker
 * threads take in turn. A worker calls the low-level Api, parses the column-style JSON into users,
 * messages, dialogs and attachments, stores them in the shared caches, then posts the same request
 * object to the UI thread, whose run method updates the screen. Each request copies the session
 * hash that reInit renews, and a result is posted only while that hash still matches. String keys
 * in a loading map keep one request of a kind in flight. Conversations are keyed by uid for
 * one-to-one talks and by the negated chat id for group chats.
 */
package vk.dkondratyev.android;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.LinearLayout;

import com.google.android.gcm.GCMRegistrar;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vk.dkondratyev.android.Api.ApiResult;
import vk.dkondratyev.android.Api.RequestSend;
import vk.dkondratyev.android.ContactsApi.Contact;
import vk.dkondratyev.android.StaticClass.Attach;
import vk.dkondratyev.android.StaticClass.AttachType;
import vk.dkondratyev.android.StaticClass.AudioAttach;
import vk.dkondratyev.android.StaticClass.ChatDialog;
import vk.dkondratyev.android.StaticClass.ChatMessage;
import vk.dkondratyev.android.StaticClass.ContactItem;
import vk.dkondratyev.android.StaticClass.DocAttach;
import vk.dkondratyev.android.StaticClass.FwdMessage;
import vk.dkondratyev.android.StaticClass.PhotoAttach;
import vk.dkondratyev.android.StaticClass.PhotoSize;
import vk.dkondratyev.android.StaticClass.SearchDialogItem;
import vk.dkondratyev.android.StaticClass.SearchDialogType;
import vk.dkondratyev.android.StaticClass.User;
import vk.dkondratyev.android.StaticClass.WallAttach;

/**
 * Reached through getInstance as one process-wide object; the constructor builds the worker
 * threads but leaves them unstarted until the first request is queued.
 */
public class HiApi {
	/**
	 * Taken from the Cache singleton in the constructor, after reInit has already run, so reInit
	 * must not use these three fields.
	 */
	Cache.UsersCache usersCache = null;
	Cache.DialogCache dialogsCache = null;
	Cache.MessagelinksCache messageLinksCache = null;
	
	/**
	 * Messages found by dialog search, by mid; searchDialogsAsyn writes it while holding the map's
	 * own monitor.
	 */
	public HashMap<Long, ChatMessage> foundMessages = new HashMap<Long, ChatMessage>();
	public ArrayList<ChatDialog> failItems = new ArrayList<ChatDialog>();
	/**
	 * Session token, the md5 of the current time. Every HiApiRunnable copies it when constructed,
	 * and workers post a result only while the copy still equals this value, so reInit silently
	 * drops answers to older requests.
	 */
	public String hashkey = "";
	
	/**
	 * The screen in front. Most run methods read it when they execute on the UI thread, while
	 * HiApiRunnable.receiver keeps the screen that was in front when the request was made;
	 * comparing the two decides delivery.
	 */
	private VkActivity currentActivity = null;
		
	/**
	 * One MessagesCache per conversation key (uid, or minus chat_id), created on first use by
	 * getCachedChat.
	 */
	public QueueMap<Long, Cache.MessagesCache> cachedChatMessagesMap = new QueueMap<Long, Cache.MessagesCache>();
	/**
	 * Dialogs under the same conversation key as the chat caches; every access locks the map
	 * because worker threads and the UI thread both use it.
	 */
	private QueueMap<Long, StaticClass.ChatDialog> dialogsChatMap = new QueueMap<Long, StaticClass.ChatDialog>();
		
	/**
	 * Friend-request users for the search screen; searchAsyn, getRequestFriends and friendsAsyn
	 * all write it, the last two under its own lock.
	 */
	private ArrayList<User> requestList = new ArrayList<User>();
	private ArrayList<User> sugList = new ArrayList<User>();	
		
	/**
	 * Friend ids, kept in step with friendsUser: GetFriendsRunnable replaces both lists together
	 * and friendsAsyn edits both together. An empty list means friends are not loaded yet, which
	 * makes onAppResume load them and getSortedFriends return null.
	 */
	public ArrayList<Long> friendsMap = new ArrayList<Long>();
	private ArrayList<User> friendsUser = new ArrayList<User>();		
	private ArrayList<Long> markAsReadCache = new ArrayList<Long>();

	/**
	 * The three workers share apiQueue, so requests can finish in a different order from the one
	 * in which they were queued.
	 */
	private ApiThread[] apiThreads = new ApiThread[3];
	private LinkedBlockingQueue<HiApiRunnable> apiQueue = new LinkedBlockingQueue<HiApiRunnable>();
		
	/**
	 * Decremented once per outgoing message, giving temporary mids -1, -2, -3 and so on; these
	 * can't clash with server mids, because sendMessageAsyn only accepts a new mid above zero.
	 */
	private long sendMessagesKey = 0;
	
	/**
	 * Keys of requests in flight, for example "friends", "systeminfo", "readm", "messages" plus
	 * the uid_chat key, or "add_" and "delete_" plus a uid. The key is set before queueing and
	 * removed by the matching UI-side run method.
	 */
	private HashMap<String, Boolean> loadingMap = new HashMap<String, Boolean>();
	/**
	 * Records kinds of data already loaded once; only "search" is set, by GetSearchRunnable, and
	 * getSearchItems reads it.
	 */
	private HashMap<String, Boolean> successUseMap = new HashMap<String, Boolean>();
	
	/**
	 * Downloads in progress by document id; DownloadFile ignores a second request for an id until
	 * onPostExecute removes the entry.
	 */
	public HashMap<Long, DownloadFile> loadDocs = new HashMap<Long, DownloadFile>();
	/**
	 * Sends still awaiting their result on the UI side; when SendMessageRunnable brings it back to
	 * zero, buffered own messages from long poll are synchronized.
	 */
	private int messageSend = 0;

	/**
	 * Latest dialog and user queries. A worker or run method drops any result whose query no
	 * longer matches, so only the last typed query reaches the screen.
	 */
	private String searchDialogs = "";
	private String searchUsers = "";
	/**
	 * Created by the first ping call on the calling thread's looper, so PingRunnable runs on that
	 * thread.
	 */
	public Handler pingHandler = null;
	/**
	 * reInit runs first to give a fresh hash and empty state. Workers get a priority one below
	 * normal, so the UI thread is favoured while they parse.
	 */
	HiApi() {
		Log.i("vk", "High level API create");
		reInit();
		usersCache = Cache.getInstance().usersCache;		
		dialogsCache = Cache.getInstance().dialogCache;
		messageLinksCache = Cache.getInstance().messagelinksCache;
		for(int i = 0; i < apiThreads.length; i++) {
			ApiThread thread = new ApiThread();
			apiThreads[i] = thread;
			thread.index = i;
			thread.setPriority(Thread.NORM_PRIORITY - 1);
		}
	}
	
	/**
	 * The lookup and lazy creation happen under the messageLinksCache monitor, the same lock that
	 * MessageSynchronized and getMessageData hold, so two threads can't create two caches for one
	 * conversation. Monitors are reentrant, so calling this while already holding the lock is
	 * fine.
	 */
	public Cache.MessagesCache getCachedChat(long chat_id)
	{
		synchronized(messageLinksCache)
		{
			Cache.MessagesCache chat = cachedChatMessagesMap.get(chat_id);
			if(chat == null)
			{
				Log.i("vk", "getCachedChat is null: chat_id=" + chat_id);
				chat = new Cache.MessagesCache(chat_id, messageLinksCache);
				cachedChatMessagesMap.put(chat_id, chat);
			}
			return chat;
		}
	}
	
	/**
	 * Сброс кэша
	 */
	public void reInit() {
		// A new hash stops any queued or running request from posting its result; the queue is
		// emptied so pending requests are dropped. The user, dialog-list and message caches are
		// left alone here.
		hashkey = Api.getInstance().md5(""+System.currentTimeMillis());
		friendsMap.clear();
		friendsUser.clear();
		markAsReadCache.clear();
		apiQueue.clear();
		sendMessagesKey = 0;
		loadingMap.clear();
		requestList.clear();
		sugList.clear();	
		successUseMap.clear();
		synchronized(dialogsChatMap) {
			dialogsChatMap.clear();
		}
	}
	
	public void setCurrentActivity(VkActivity activity) {
		currentActivity = activity;		
	}
	
	public VkActivity getCurrentActivity() {
		return currentActivity;
	}
	
	private boolean isLoading(String type) {
		return loadingMap.containsKey(type);
	}
	
	private void startLoading(String type) {
		loadingMap.put(type, true);
	}
	
	private void endLoading(String type) {
		loadingMap.remove(type);
	}
	
	private boolean isSuccess(String type) {
		return successUseMap.containsKey(type);
	}
	
	private void setSuccess(String type) {
		successUseMap.put(type, true);
	}
	
	/**
	 * Выйти из аккаунта
	 */
	public void logout() {
		// Does nothing when the login screen is already in front. Otherwise long poll stops,
		// credentials are cleared in Api and in stored settings, the three push settings go back
		// to true, state and caches are reset, and the login screen starts.
		String name =  currentActivity.getClass().getSimpleName();
		VKContest.isLogin = false;
		if(!name.equals("ActivityLogin")) 
		{
			LongPoll.getInstance().stop();
			Api.getInstance().setAccessToken("");
			Api.getInstance().setSecret("");
			Api.getInstance().setUid(0);
			
			currentActivity.setStr("login_acess_token", null);
			currentActivity.setStr("login_secret", null);
			currentActivity.setLong("login_uid", 0);
			
			currentActivity.setBool("push_work", true);
			currentActivity.setBool("push_song", true);
			currentActivity.setBool("push_vibrate", true);
			Intent intent = new Intent(currentActivity, ActivityLogin.class);
			// The hash changes before the login screen starts, so any request still running posts
			// nothing to it.
			reInit();
			ContactsApi.clearCache(currentActivity);
			// An empty list with count zero replaces the stored last dialogs, so the next account
			// sees none of this one's dialogs.
			Cache.getInstance().dialogCache.setLastDialogs(new ArrayList<ChatDialog>(), 0);
			currentActivity.setLong("last_contacts_syns", 0);
			currentActivity.startActivity(intent, true);			
		}
	}
	
	
	/**
	 * Long poll runs only when logged in, connected and in the foreground; any other combination
	 * while logged in pauses it.
	 */
	public void onConnectionChange(boolean connection) {
		if(VKContest.isLogin)
		{
			if(connection && VKContest.isAppStart) 
			{
				LongPoll.getInstance().start();
			}
			else 
			{
				LongPoll.getInstance().pause();
			}
		}
	}
		
	/**
	 * Вызывается на паузу для приложение
	 */
	public void onAppPause() {
		// The foreground flag is cleared first, so a connection change during the pause can't
		// restart long poll.
		VKContest.isAppStart = false;
		if(VKContest.isLogin)
		{
			LongPoll.getInstance().pause();
		}
	}
	
	/**
	 * Вызывается с возовращением на приложение
	 */
	public void onAppResume() {		
		VKContest.isAppStart = true;					
		if(VKContest.isLogin)
		{
			// Each resume sends the current push registration id to the server, fetches counters
			// and restarts long poll; friends are fetched only while the list is empty.
			String regId = GCMRegistrar.getRegistrationId(currentActivity);
			registerDevice(regId);
			getSystemInfo();                
			LongPoll.getInstance().start();
			if(friendsMap.size() == 0) {				
				updateFriendsArray();
			}   
		}        
	}	
	
	/**
	 * One system-info request at a time. GetSystemInfoRunnable clears the key, but only when
	 * isSystemInfo is true, so the counter runnable built in friendsAsyn leaves it in place.
	 */
	private void getSystemInfo() {
		final String name = "systeminfo";
		if(!isLoading(name)) {
			startLoading(name);
			GetSystemInfoRunnable runnable = new GetSystemInfoRunnable();
			runnable.type = HiApiMethod.GET_SYSTEM_INFO;
			queueApi(runnable);
		}
	}
	
	public static void main(String[] args) {
	}
	
	/**
	 * Mixes the bits of h1 with shifts, XORs and additions, all in wrapping 32-bit arithmetic;
	 * flag chooses which of two alternative operations two of the steps use. The remainder taken
	 * from n and then made non-negative lies between 0 and n-1 for positive n, and an n of zero
	 * throws ArithmeticException.
	 */
	static int hash(int h1, int n, boolean flag) {
		int Step1 = 0;
		if(flag) {
			Step1 = 0;
		}
		else {
			Step1 = 1;
		}
		h1 = 2127912214 + h1 + (h1 << 12);
		h1 = 0xc761c23c ^ h1 ^ (h1 >> 19);
		h1 = ((Step1 != 0) ? (h1 + 374761393) : (h1 & 0x165667b1)) + (h1 << 5);
		h1 = (-744332180 + h1) ^ (h1 << 9);
		h1 = ((Step1 != 0) ? (h1 & 0xfd7046c5) : (h1 - 42973499)) + (h1 << 3);
		h1 = 0xb55a4f09 ^ h1 ^ (h1 >> 16);
		h1 = Math.abs(h1 % n);
		return h1;
	}
	
	/**
	 * Попытка логина на сервере
	 * @param email email или телефон
	 * @param password пароль
	 */
	public void Login(String email, String password) {
		// The screen is told the login started before the request is queued, so it can show
		// progress; LoginRunnable brings the answer.
		LoginRunnable runnable = new LoginRunnable();
		runnable.type = HiApiMethod.LOGIN;
		runnable.email = email;
		runnable.password = password;
		currentActivity.onLoginStart();
		queueApi(runnable);		
	}
	
	/**
	 * A null list is ignored; each message is filed separately through MessageSynchronized.
	 */
	public void MessagesSynchronized(ArrayList<ChatMessage> messages)
	{
		if(messages != null)
		{
			Log.i("vk", "MessagesSynchronized: received " + messages.size() + " messages");
			for(ChatMessage message : messages)
			{
				MessageSynchronized(message);
			}
		}
	}
	
	public void MessageSynchronized(ChatMessage message)
	{
		if(message != null)
		{
			// A chat already linked to the mid wins over the message's own fields, so a message
			// stays in the conversation it was filed under. Otherwise the key comes from the
			// message: chat_id 12 gives -12, and chat_id 0 with uid 345 gives 345.
			long mid = message.mid;
			synchronized(messageLinksCache) {
				Long chat_id = messageLinksCache.getChatidFromMid(mid);
				if(chat_id != null)
				{
					//Заменяем
					getCachedChat(chat_id).setMessage(message, true);
					messageLinksCache.setMessageLink(mid, chat_id, true); 					
				}
				else
				{
					chat_id = ((message.chat_id == 0) ? message.uid : -message.chat_id);
					Log.i("vk", "MessageSynchronizedNoChatFound new chat_id="+chat_id+": mid: " + mid + " / chat_id: " + message.chat_id + " / uid: " + message.uid);
					getCachedChat(chat_id).setMessage(message, true);
					messageLinksCache.setMessageLink(mid, chat_id, true);
				}
			}
		}
	}
	
	/**
	 * Returns null when the mid isn't linked to any chat; callers that clone the result rely on
	 * the mid being cached.
	 */
	public ChatMessage getMessageData(long mid) {
		synchronized(messageLinksCache) {
			Long chat_id = messageLinksCache.getChatidFromMid(mid);
			ChatMessage message = null;
			if(chat_id != null)
			{
				Cache.MessagesCache chat = getCachedChat(chat_id);
				message = chat.getMessage(mid);
			}				
			return message;
		}
	}
	
	/**
	 * Each dialog goes through DialogSynchronized with the same internet flag; a null list is
	 * ignored.
	 */
	public void DialogsSynchronized(ArrayList<ChatDialog> dialogs, boolean internet)
	{	
		if(dialogs != null)
		{
			for(ChatDialog dialog : dialogs)
			{
				DialogSynchronized(dialog, internet);
			}						
		}
	}
	
	/**
	 * A second call for the same document id is ignored while its download runs. The list is
	 * redrawn so rows can reflect loadDocs.
	 */
	public void DownloadFile(long did, String url, String format, String name, DocAttach attachDoc, LinearLayout docLoading) {
		if(!loadDocs.containsKey(did)) {	
			DownloadFile d = new DownloadFile();
			d.did = did;
			d.format = format;
			d.name = name;
			d.attachDoc = attachDoc;
			d.execute(url);		
			loadDocs.put(did, d);
			currentActivity.onInvalidateListView();
		}
	}
	
	/**
	 * onPreExecute builds the target file on the UI thread, doInBackground streams the body on a
	 * background thread, and onPostExecute opens the file or deletes it.
	 */
	public class DownloadFile extends AsyncTask<String, Integer, Boolean> {
		public long did = 0;
		public String format = null;
		public File file = null;
		public String name = null;
		public DocAttach attachDoc = null;
		public boolean isCancel = false;
        @Override
        protected Boolean doInBackground(String... sUrl) {
            try {
                URL url = new URL(sUrl[0]);
                URLConnection connection = url.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength(); 
                if(file.length() == fileLength) return true;
                InputStream input = new BufferedInputStream(url.openStream());
                OutputStream output = new FileOutputStream(file);
                byte data[] = new byte[1024];
                long total = 0;
                int count;					
                // Copies in 1 KB chunks and checks isCancel after every read. Progress is total
                // times 100 divided by the length, so 512 of 2048 bytes gives 25; it is published
                // only while the message screen is in front.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    if(isCancel) {
                    	output.close();
                    	input.close();
                    	return false;
                    }
                   if(currentActivity.getClass().getSimpleName().equals("ActivityMessagesShow")) {
                	   publishProgress((int) (total * 100 / fileLength));                	   
                   }
                    output.write(data, 0, count);
                }
                output.flush();
                output.close();
                input.close();
            } catch (Exception e) {
            	Log.i("error", ""+e.getMessage());
                return false;
            }
            return true;
        }
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        	// Strips the extension: name "report.pdf" with format "pdf" keeps the first 10 - 3 - 1
        	// = 6 characters, "report". A name too short for this throws, and the name is kept as
        	// given. The file becomes "report_42.pdf" for id 42, the id keeping same-named
        	// documents apart.
        	int formatLength = format.length();
        	try {
        		name = name.substring(0, name.length() - formatLength - 1);
        	}
        	catch (Exception e){
        		
        	}
        	file = ImageManager.getInstance().createImageFile(fileNamePart(name)+"_"+did + "." + fileNamePart(format)); 
        }
        /**
         * The id leaves loadDocs first so the document can be downloaded again. On success the
         * file is stored on the attachment and opened; on failure or cancel it is deleted; the
         * list is redrawn in all cases.
         */
        @Override
        protected void onPostExecute(Boolean result) {
               super.onPostExecute(result);
               loadDocs.remove(did);
               if(!isCancelled()) 
               {
	               if(result)
	               {		   
	            	   attachDoc.cacheFile = file;
	            	   currentActivity.onInvalidateListView();
	            	   showDoc(file, format);
	               }       
	               else
	               {
	            	   file.delete();
	               }
               }
               else
               {
            	   file.delete();
               }
               currentActivity.onInvalidateListView();
        }  
        @Override
        protected void onProgressUpdate(Integer... progress) {
        	super.onProgressUpdate(progress);
        	if(currentActivity != null) {
        		long[] loadDoc = new long[2];
        		loadDoc[0] = did;
        		loadDoc[1] = progress[0];
        		currentActivity.sendAction("loading_doc", loadDoc);
        	}
        }
	}
	
	/**
	 * Slashes become underscores so a part can't add folders to the path; String.valueOf turns
	 * null into "null".
	 */
	private static String fileNamePart(String part) {
		return String.valueOf(part).replace('/', '_').replace('\\', '_');
	}
	
	/**
	 * Does nothing unless the file exists. The MIME type comes from the extension, and when no
	 * installed app can view it the exception is swallowed.
	 */
	public void showDoc(File  f,  String format) {
		 if(f != null && f.exists()) {
	    	 String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(format);
	    	 Uri path = Uri.fromFile(f);
	    	 Intent intent = new Intent(Intent.ACTION_VIEW);
	    	 intent.setDataAndType(path, mimeType);
	    	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	 	        try {
					currentActivity.startActivity(intent, false);
				} catch (ActivityNotFoundException e) {			
				} 
		 }
	}
	
	/**
	 * Same key rule as messages. With internet set and a dialog already known, updateDialog merges
	 * into the stored object, so anyone holding it sees the change; otherwise the incoming object
	 * replaces the entry, which means cached data always overwrites.
	 */
	public void DialogSynchronized(ChatDialog dialog, boolean internet)
	{
		if(dialog != null) 
		{
			long chat_id = dialog.chat_id;
			long key = (chat_id != 0) ? (-chat_id) : (dialog.uid);
			synchronized(dialogsChatMap)
			{
				StaticClass.ChatDialog known = dialogsChatMap.get(key);
				if(known != null && internet)
				{
					known.updateDialog(dialog);
				}
				else
				{
					dialogsChatMap.put(key, dialog);
				}
			}
		}
	}
	
	/**
	 * An unknown dialog gives a new blank ChatDialog that isn't stored, so edits to it are lost
	 * unless passed to DialogSynchronized. For a group chat uid is ignored and may be 0.
	 */
	public ChatDialog getDialog(long uid, long chat_id)
	{
		ChatDialog dialog = null;
		long key = (chat_id != 0) ? (-chat_id) : (uid);
		synchronized(dialogsChatMap)
		{
			dialog = dialogsChatMap.get(key);
			if(dialog == null) dialog = new StaticClass.ChatDialog();
		}
		return dialog;
	}
	
	/**
	 * A null list, such as a failed parseUsers result, is ignored.
	 */
	public void UsersSynchronized(ArrayList<User> users) {
		if(users != null) 
			usersCache.setUsers(users);
	}
	
	public void UserSynchronized(User user) {
		if(user != null)
			usersCache.setUser(user);
	}
	
	/**
	 * Never returns null: an unknown uid gives a blank User, whose id of 0 parseFwd uses to spot
	 * users still to be downloaded.
	 */
	public User getUserData(long uid) {
		User user = usersCache.getUser(uid);
		if(user == null) user = new User();
		return user;
	}

	/**
	 * Получить данные для поиска по друзям
	 */
	public void getSearch() {
		// Only one search-data request at a time; the loader is shown before queueing.
		final String name = "search";
		if(!isLoading(name)) {
			startLoading(name);
			currentActivity.onSearchLoading(true);
			GetSearchRunnable runnable = new GetSearchRunnable();
			runnable.type = HiApiMethod.SEARCH_START;
			queueApi(runnable);
		}
	}
	
	/**
	 * Получить список лиц для поиска
	 */
	public void getSearchItems(int offset) {
		// Once a search load has succeeded, the cached request and suggestion lists are shown
		// without a network call; until then the loader shows and a load is started.
		if(isSuccess("search")) {
			currentActivity.onSearchInit(requestList, sugList);
		}
		else {		
			currentActivity.onSearchLoading(true);				
			getSearch();
		}
	}
	
	public void registerDevice(String token) {
		RegisterDevice runnable = new RegisterDevice();
		runnable.type = HiApiMethod.REGISTER_TOKEN;
		runnable.token = token;
		queueApi(runnable);
	}
	
	/**
	 * A call during a load only shows the loader; GetFriendsRunnable clears the key and hides the
	 * loader.
	 */
	public void updateFriendsArray() {		
		if(isLoading("friends")) {
			Log.i("updateFriends", "loading");
			 currentActivity.onFriendsLoader(true);
		}
		else {
			startLoading("friends");
			Log.i("updateFriends", "start");
			GetFriendsRunnable runnable = new GetFriendsRunnable();
			runnable.type = HiApiMethod.FRIENDS_GET;
			queueApi(runnable);
		}
	}
	
	/**
	 * Puts a letter header before the first name of each new initial. For Anna, Boris: header A
	 * goes in at 0, i moves onto Anna, the loop moves on to Boris, and header B goes in before it,
	 * giving A, Anna, B, Boris.
	 */
	public void addLetters(ArrayList<ContactItem> friendsList) {
	    char currentLetter = '0';
	    int size = friendsList.size();
	    for(int i = 0; i <  size ; i++) {
	    		
	    	ContactItem item = friendsList.get(i);
	        String name = null;
	    	if(item.type == ContactItem.ContactType.FRIEND) {
	    		User u = item.user;
	    		name = u.firstName;
	    	}
	    	else {
	    		Contact u = item.contact;
	    		name = u.firstname;
	    	}
	        
	        if(name == null || name.length() <= 0) continue;
	        // currentLetter starts as '0', which is never a letter, so the first named entry
	        // always gets a header. Initials that aren't letters, such as digits, get none, and
	        // empty names are skipped.
	        char letter = name.substring(0, 1).toUpperCase().toCharArray()[0];

	        if(currentLetter != letter && Character.isLetter(letter)) {     
	            friendsList.add(i, new ContactItem(letter));
	            currentLetter = letter;
	            size = friendsList.size();
	            // Skips past the header just inserted so the same item isn't checked again; size
	            // is read again because the list grew.
	            i++; 
	        }
	    }
	}
	
	/**
	 * Получить контакты пользователя с речованием по телефонной книге
	 * @param contacts Массив сырых контактов
	 * @param query строка поиска
	 */
	public ArrayList<ContactItem> getSortedContacts(ArrayList<Contact> contacts, String query) { 
		ArrayList<ContactItem> friendsList = new ArrayList<ContactItem>();
		String s = null;
		if(query != null && query.length() != 0) {
			s = query.toLowerCase();
		}
		
		for (Contact contact : contacts) 
		{
			if(s != null)
			{
				String first_name = contact.firstname.toLowerCase();
				if(first_name.indexOf(s) != 0) continue;
			}
			
			ContactItem item = new ContactItem();
			item.contact = contact;				
			item.type = ContactItem.ContactType.CONTACT;
			long uid = contact.uid;
			if(uid > 0)
			{
				item.user = getUserData(uid);
			}
			
			friendsList.add(item);
		}			
		
		Collections.sort(friendsList, new IgnoreCaseComparatorContacts());
		
		addLetters(friendsList);
		return friendsList;
	}
	
	/**
	 * Получить сортированных друзей
	 * @param query строка поиска
	 * @param online true онлайн 
	 * @param notInList те id массив тех кого не добавлять
	 */
	public ArrayList<ContactItem> getSortedFriends(String query, boolean online, ArrayList<Long> notInList) {
		ArrayList<ContactItem> friendsList = new ArrayList<ContactItem>();
		if(friendsMap.size() == 0)
		{
			currentActivity.onFriendsLoader(true);
			return null;
		}
		else
		{
			
			currentActivity.debug("start 2");
			String s = null;
			if(query != null && query.length() != 0)
			{
				s = query.toLowerCase();				
			}
			
			for (User user : friendsUser) 
			{
				if(notInList != null && notInList.contains(user.id)) continue;
				if(online && !user.getOnline()) continue;
				if(s != null)
				{
					String first_name = user.firstName.toLowerCase();
					String last_name = user.lastName.toLowerCase();
					if(first_name.indexOf(s) != 0 && last_name.indexOf(s) != 0) continue;
				}
				
				ContactItem item = new ContactItem(user);				
				friendsList.add(item);
			}			
			// Headers and the top block are built only without a query; a filtered list keeps the
			// server order of friendsUser.
			if(s == null) 
			{
				ArrayList<ContactItem> top = null;
				int size = friendsList.size();
				// With more than ten friends, the first five in server order are also put at the
				// head. top collects f4, f3, f2, f1, f0; inserting each at index 0 restores f0..f4
				// ahead of the sorted, lettered list, which still contains them.
				if(size > 10)
				{
					top = new ArrayList<ContactItem>();
					int count = friendsList.size();
					for(int i = 0; i < Math.min(count, 5);i++)
					{
						top.add(0, friendsList.get(i));
					}
					
				}
				
				Collections.sort(friendsList, new IgnoreCaseComparator());
				addLetters(friendsList);
				if(size > 10)
				{
					for(ContactItem item : top)
					{
						friendsList.add(0, item);					
					}
				}
			}
			
			
		}
		return friendsList;
	}
	
	/**
	 * Обновить данные для диалогов
	 */
	public void updateDialog(long chat_id) {				
		UpdateDialogRunnable runnable = new UpdateDialogRunnable(); 
		runnable.type = HiApiMethod.UPDATE_DIALOG;
		runnable.chat_id = chat_id;
		queueApi(runnable);		    
	}

	/**
	 * The loading key holds uid and chat id, so histories of different conversations load in
	 * parallel but the same one loads once. The loader is shown even when the call is dropped as a
	 * duplicate.
	 */
	public void getChatMessagesHistory(long dialog_uid, long dialog_chat_id, int offset) {
		String key = dialog_uid + "_" + dialog_chat_id;
		Log.i("vk", "getChatMessagesHistory: " + key + " offset=" + offset);
		if(!isLoading("messages" + key))
		{
			startLoading("messages" + key);			
			GetMessagesRunnable runnable = new GetMessagesRunnable();
			runnable.type = HiApiMethod.MESSAGES_SHOW_GET;
			runnable.offset = offset;
			runnable.chat_id = dialog_chat_id;
			runnable.uid = dialog_uid;
			runnable.key = key;
			queueApi(runnable);
		}
		currentActivity.onMessagesShowLoader(true);	
	}

	/**
	 * With change set, the phone book is matched on a worker; otherwise the cached contacts go
	 * straight to the screen.
	 */
	public void contactsSync(boolean change)
	{
		if(change)
		{
			ContactRunnable runnable = new ContactRunnable();
			runnable.type = HiApiMethod.CONTACTS;
			queueApi(runnable);
		}
		else
		{
			currentActivity.sendAction("getContacts",  ContactsApi.getContactsCached(currentActivity));			
		}
	}
	
	/**
	 * Добавить пользователей в диалог
	 * @param chat_id пид диалога
	 * @param selectedFriends пользователи (set)
	 */
	public void addChatUser(long chat_id, HashSet<Long> selectedFriends) {
		ChatUserRunnable r = new ChatUserRunnable();
		r.users = selectedFriends;
		r.chat_id = chat_id;
		r.type = HiApiMethod.CHAT_USER;
		queueApi(r);		
	}

	/**
	 * Удалить пользователя из диалога
	 * @param chat_id диалог пид
	 * @param uid пользователь
	 */
	public void deleteChatUser(long chat_id, long uid) {
		ChatDeleteRunnable r = new ChatDeleteRunnable();
		r.chat_id = chat_id;
		r.uid = uid;
		r.type = HiApiMethod.CHAT_DELETE_USER;			
		queueApi(r);
	}
		
	/**
	 * Отправить сообщение на сервер
	 * @param dialog_uid uid получателя
	 * @param dialog_chat_id caht_id диалога
	 * @param text сообщение
	 * @param geo_one геодание одно
	 * @param geo_two геоданные два
	 * @param fwdMids еще мид сообщения 
	 */
	public ChatMessage sendChatMessage(long dialog_uid, long dialog_chat_id, String text, ArrayList<Attach> attaches, String geo_one, String geo_two, String fwdMids) {		
		// Files a local copy under a temporary negative mid before queueing, so the screen shows
		// it at once; SendMessageRunnable later files it under the server mid. Always returns
		// null.
		sendMessagesKey--;
		SendMessageRunnable runnable = new SendMessageRunnable();
		runnable.message = text;
		runnable.dialog_chat_id = dialog_chat_id;
		runnable.dialog_uid = dialog_uid;
		runnable.midSend = sendMessagesKey;
		runnable.geo_one = geo_one;
		runnable.geo_two = geo_two;
				
		runnable.type = HiApiMethod.SEND_MESSAGE;
		runnable.forward_messages = fwdMids;
		// In a group chat the author is the current user; in a one-to-one talk uid is set to the
		// peer's uid.
		long uid = ((dialog_chat_id > 0) ? getCurrentUserId() : dialog_uid);
		ChatMessage newMessage = new ChatMessage();
		newMessage.mid = sendMessagesKey;
		newMessage.body = text;
		newMessage.readState = false;
		newMessage.uid = uid;
		newMessage.date = DateFormat.getInstance().getServerNowTime();
		newMessage.guid = Api.getInstance().md5(""+System.currentTimeMillis());
		newMessage.chat_id = dialog_chat_id;
		newMessage.out = true;
		newMessage.attachs = attaches;
		if(geo_one != null && geo_two != null) {
			newMessage.isGeo = true;
			newMessage.latitude = geo_one;
			newMessage.longtudegeo = geo_two;
		}
		// Only photo attachments are sent, as "photo" plus owner_id, an underscore and pid, joined
		// by commas: two photos give "photo1_10,photo1_11".
		String attachStr = "";
		if(attaches != null) {
			int i = 0;
			for(Attach attach : attaches) {
				if(attach.type == AttachType.PHOTO) {
					if(i != 0) attachStr += ",";
					PhotoAttach photo = (PhotoAttach) attach.object;
					attachStr += "photo" + photo.owner_id + "_" + photo.pid;
					i++;
				}
			}				
		}
		runnable.attaches = attachStr;
		MessageSynchronized(newMessage);
		queueApi(runnable);		
		messageSend++;
		ArrayList<ChatMessage> messagesArray = new ArrayList<ChatMessage>();
		// Read back from the cache under the temporary mid, so the screen gets the stored object.
		messagesArray.add(getMessageData(sendMessagesKey));
			
		currentActivity.onMessagesGot(-1, messagesArray, 0);
		return null;
	}

	/**
	 * The query is recorded before queueing, so the worker can tell that an older query went
	 * stale.
	 */
	public void SearchDialogs(String str) {
		searchDialogs = str;
		DialogsSearchRunnable runnable = new DialogsSearchRunnable();
		runnable.type = HiApiMethod.SEARCH_DIALOGS;
		runnable.key = str;
		queueApi(runnable);	
	}
	
	public void SearchUsers(String str, int offset) {
		searchUsers = str;
		FriendsSearchRunnable runnable = new FriendsSearchRunnable();
		runnable.type = HiApiMethod.SEARCH_USERS;
		runnable.key = str;
		runnable.offset = offset;
		queueApi(runnable);		
	}
	
	/**
	 * time is the delay in milliseconds; the ping reaches the screen only if the scheduling screen
	 * is still current when it fires.
	 */
	public void ping(int time) {
		if(pingHandler == null) pingHandler = new Handler();
		pingHandler.postDelayed(new PingRunnable(), time);
	}

	public void updateDialogs(int offset) {
		DialogsRunnable dialogsRunnable = new DialogsRunnable();
		dialogsRunnable.offset = offset;
		dialogsRunnable.type = HiApiMethod.GET_DIALOGS;
		queueApi(dialogsRunnable);
	}
	
	public void videoGet(String key) {
		VideoGetRunnable runnable = new VideoGetRunnable();
		runnable.key = key;
		runnable.type = HiApiMethod.VIDEO_GET;
		queueApi(runnable);		
	}

	/**
	 * joinWithCommas throws on an empty set, so at least one user must be selected.
	 */
	public void createChat(HashSet<Long> selectedFriends) {		
		CreateDialogRunnable r = new CreateDialogRunnable();
		r.users = joinWithCommas(selectedFriends);				
		r.type = HiApiMethod.CREATE_DIALOG;
		queueApi(r);
	}
	
	public void uploadMessageImage(File file) {
		UploadMessageImageRunnable runnable = new UploadMessageImageRunnable();
		runnable.type = HiApiMethod.UPLOADPHOTO;
		runnable.file = file;
		queueApi(runnable);
	}
		
	public void uploadProfileImage(File file) {
		UploadProfileImageRunnable runnable = new UploadProfileImageRunnable();
		runnable.type = HiApiMethod.UPLOADAVA;
		runnable.file = file;
		queueApi(runnable);
	}

	/**
	 * key 2 marks a delete, key 1 an add; friendsAsyn treats any key other than 1 as a delete. The
	 * per-uid loading key stops repeat taps.
	 */
	public void deleteFriend(long uid) {
		final String name = "delete";
		if(!isLoading(name + "_" + uid)) {
			startLoading(name + "_" + uid);
			FriendsRunnable runnable = new FriendsRunnable();
			runnable.type = HiApiMethod.FRIENDS_FUNCRION;
			runnable.uid = uid;
			runnable.key = 2;
			queueApi(runnable);
		}
	}

	public void addFriend(long uid) {
		final String name = "add";
		if(!isLoading(name + "_" + uid)) {
			startLoading(name + "_" + uid);
			FriendsRunnable runnable = new FriendsRunnable();
			runnable.type = HiApiMethod.FRIENDS_FUNCRION;
			runnable.uid = uid;
			runnable.key = 1;
			queueApi(runnable);
		}
	}	

	public void deleteDialog(long delete_dialog_uid, long delete_dialog_chat_id) {
		DeleteDialogRunnable runnable = new DeleteDialogRunnable();
		runnable.type = HiApiMethod.DELETE_DIALOG;
		runnable.uid = delete_dialog_uid;
		runnable.chat_id = delete_dialog_chat_id;
		queueApi(runnable);
	}

	/**
	 * Puts a comma before each value and drops the first character: 3 and 7 give ",3,7", then
	 * "3,7". An empty collection makes substring throw StringIndexOutOfBoundsException, so callers
	 * pass non-empty collections.
	 */
	public static String joinWithCommas(Collection<Long> c) {
		StringBuilder sb = new StringBuilder();
		for (Long l : c)
			sb.append(',').append(l);
		return sb.substring(1);
	}

	/**
	 * With no mids nothing is queued, which also keeps joinWithCommas from seeing an empty set.
	 */
	public void deleteMessages(HashMap<Long, Void> selectMids) {
		int count = selectMids.keySet().size();  
		if(count > 0)
		{		
			DeleteMessageRunnable runnable = new DeleteMessageRunnable();
			runnable.type = HiApiMethod.DELETE_MESSAGES;

			runnable.mids = joinWithCommas(selectMids.keySet());		
			queueApi(runnable);
		}
	}

	public void changeTitle(long chat_id, String text) {
		ChangeTitleRunnable runnable = new ChangeTitleRunnable();
		runnable.type = HiApiMethod.CHANGE_TITLE;
		runnable.chat_id = chat_id;	
		runnable.text = text;
		queueApi(runnable);
	}

	public void markAsRead(long dialog_uid, long dialog_chat_id, ArrayList<Long> mids) {
		// Only one mark-as-read batch is in flight at a time. Calls made meanwhile are dropped,
		// not queued, and an empty list starts none.
		if(!isLoading("readm") && mids.size() > 0) {	
			startLoading("readm");
			int count = mids.size();
			if(count > 0)
			{
				String midsStr = joinWithCommas(mids);				
				MarkAsReadRunnable runnable = new MarkAsReadRunnable();
				runnable.type = HiApiMethod.MARK_AS_READ;
				runnable.key = dialog_uid + "_" + dialog_chat_id;
				runnable.midsStr = midsStr;	
				// A cloned list is handed over, so later changes to the caller's list don't affect
				// what MarkAsReadRunnable walks.
				runnable.midsArr = (ArrayList<Long>) mids.clone();
				queueApi(runnable);
			}
		}
	}

	/**
	 * Null or empty input queues nothing; the mids come from the map's keys.
	 */
	public void downloadUsers(HashMap<Long, Void> users) {
		if(users != null && users.size() != 0)
		{
			String usersStr = joinWithCommas(users.keySet());
			UsersLoadRunnable r = new UsersLoadRunnable();
			r.type = HiApiMethod.USERS_LOAD;
			r.uids = usersStr;
			queueApi(r);
		}                                
	}

	public void getRequests() {
		GetRequestRunnable runnable = new GetRequestRunnable();
		runnable.type = HiApiMethod.getRequestFriends;
		queueApi(runnable);
	}

	/**
	 * Queued with no UI follow-up: the worker never posts this runnable.
	 */
	public void setMessageActivity(long dialog_uid, long dialog_chat_id) {
		SetMessageActivityRunnable runnable = new SetMessageActivityRunnable();
		runnable.type = HiApiMethod.SET_MESSAGE_ACTIVITY;
		runnable.uids = dialog_uid;
		runnable.chat_id = dialog_chat_id;
		queueApi(runnable);
	}
	
	/**
	 * The queue is unbounded, so put doesn't wait for space. The first call sees worker 0 still
	 * NEW and starts all three; later calls find it started and skip that.
	 */
	private void queueApi(HiApiRunnable api) {		
		if(api != null)
		{
			try {
				apiQueue.put(api);
			} catch (InterruptedException e) {			
				e.printStackTrace();
			}
	     	if(apiThreads[0].getState() == Thread.State.NEW) 
			{
				for(ApiThread athread : apiThreads)
				{
					athread.start();
				}
			}        		
		}
	}
	
	private class ApiThread extends Thread {
		public int index = 0;
		public RequestSend requestSend = new RequestSend();
		/**
		 * take blocks until work arrives; an interrupt while waiting ends the thread through the
		 * outer catch. The thread's own requestSend is cleared before each request so no
		 * parameters carry over from the last one.
		 */
		public void run() {
			try {				
				while(true)
				{					
					HiApiRunnable request = apiQueue.take();
				
					if(request == null) continue;
					HiApiMethod type = request.type;
					requestSend.request.clear();
					try {
						// Each type calls its handler; a type with no case, such as PING, is taken
						// from the queue and nothing more happens.
						switch(type)
						{
							case LOGIN: loginAsyn(request); break;
							case GET_SYSTEM_INFO: getSystemInfoAsyn(request); break;
							case MESSAGES_SHOW_GET: getMessagesAsyn(request); break;
							case FRIENDS_GET: getFriendsAsyn(request); break;
							case GET_DIALOGS: getDialogsAsyn(request); break;
							case SEND_MESSAGE: sendMessageAsyn(request); break;
							case MARK_AS_READ: markAsReadAsyn(request); break;	
							case SEARCH_START: searchAsyn(request); break;
							case FRIENDS_FUNCRION: friendsAsyn(request); break;
							case DELETE_MESSAGES: deleteMessagesAsyn(request); break;
							case USERS_LOAD: UsersLoadAsyn(request); break;
							case UPLOADPHOTO: uploadPhotoAsyn(request); break;
							case DELETE_DIALOG: deleteDialogAsyn(request); break;
							case CONTACTS: contactsAsyn(request); break;
							case CREATE_DIALOG: createDialogAsyn(request); break;
							case SEARCH_USERS: SearchUsersAsyn(request); break;
							case UPDATE_DIALOG: UpdateDialogAsyn(request); break;
							case CHANGE_TITLE: ChangeTitleAsyn(request); break;
							case CHAT_USER: addChatUserAsyn(request); break;
							case CHAT_DELETE_USER: chatDeleteUserAsyn(request); break;	
							case REGISTER_TOKEN: registerTokenAsyn(request); break;
							case getRequestFriends: getRequestFriends(request); break;								
							case VIDEO_GET:	VideoGetAsyn(request); break;
							case UPLOADAVA: uploadAvaAsyn(request); break;
							case SEARCH_DIALOGS: searchDialogsAsyn(request); break;
							case SET_MESSAGE_ACTIVITY: setMessageActivity(request); break;
						}
					}
					catch(Exception e)
					{		
						Log.e("threadApi" + index, ""+type + ": " +e.getMessage());
						e.printStackTrace();
						// The loads that hold an in-flight flag are still answered, as after a
						// failed request, so the flag is cleared and the load can run again.
						if((request instanceof GetMessagesRunnable || request instanceof GetFriendsRunnable
								|| request instanceof MarkAsReadRunnable || request instanceof GetSystemInfoRunnable
								|| request instanceof FriendsRunnable) && hashkey.equals(request.hash)) {
							currentActivity.runOnUiThread(request);
						}
					}
					
				    // The interrupt flag is also checked after each request, so an interrupted
				    // worker exits once its current request ends.
				    if(Thread.interrupted()) {
				        break;
				    }
				}	
			} catch (InterruptedException e) {
				e.printStackTrace();
				Log.e("threadApi" + index, "Error exception");
			}			
		}

		/**
		 * Reads "files" from the second element of the response array; the runnable is posted even
		 * when the lookup failed, with files still null.
		 */
		private void VideoGetAsyn(HiApiRunnable request) {
			VideoGetRunnable runnable = (VideoGetRunnable) request;
			String key = runnable.key;
			if(key != null) {
				ApiResult x = Api.getInstance().videoGet(key, requestSend);
				if(x != null && x.success()) {
					JSONArray result = x.responseArray;
					if(result != null) {
						JSONObject object = result.optJSONObject(1);
						if(object != null) {
							runnable.files = object.optJSONObject("files");
						}
					}
				}
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}									
		}

		/**
		 * The number 5 goes to Api unchanged; there is no UI answer.
		 */
		private void registerTokenAsyn(HiApiRunnable request) {
			RegisterDevice runnable = (RegisterDevice) request;
			String token = runnable.token;
			Api.getInstance().registerDevice(5, token, requestSend);			
		}


		/**
		 * On success, new members are added to the stored dialog's user list in place, skipping
		 * uids already there; an unknown chat gives a blank dialog whose list may be null, and
		 * then nothing is added.
		 */
		private void addChatUserAsyn(HiApiRunnable request) {
			ChatUserRunnable runnable = (ChatUserRunnable) request;
			HashSet<Long> selectedFriends = runnable.users;
			long chat_id = runnable.chat_id;
			
		
			int count = selectedFriends.size();
			String selected = joinWithCommas(selectedFriends);
			ApiResult response = Api.getInstance().addChatUser(chat_id, selected, count, requestSend);
			if(response != null && response.success()) {
				runnable.chat_id = chat_id;
				ChatDialog dialog = getDialog(0, chat_id);
				if(dialog != null) {
					ArrayList<Long> members = dialog.users;
					if(members != null) {
						for(Long uid : selectedFriends) {
							if(!members.contains(uid)) {
								members.add(uid);
							}
						}
					}
				}

			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}	
					
		}	

		/**
		 * success stays false unless the server confirms; the screen is only told of success.
		 */
		private void chatDeleteUserAsyn(HiApiRunnable request) {
			ChatDeleteRunnable runnable = (ChatDeleteRunnable) request;
			long chat_id = runnable.chat_id;
			long uid = runnable.uid;
			ApiResult response = Api.getInstance().deleteChatUser(chat_id, uid, requestSend);
			if(response != null && response.success()) {
				runnable.success = true;
			}
			runnable.chat_id = chat_id;	

			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}			
		}	

		private void ChangeTitleAsyn(HiApiRunnable request) {
			ChangeTitleRunnable runnable = (ChangeTitleRunnable) request;
			long chat_id = runnable.chat_id;
			String text = runnable.text;

			ApiResult response = Api.getInstance().changeTitle(chat_id, text, requestSend);

			if(response != null && response.success()) {			
				// A title change counts only when the server answers exactly 1.
				runnable.success = (response.responseInt == 1);
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}	
		}

		/**
		 * Users are parsed with status forced to 2, and the request list is replaced under its
		 * lock only when parsing succeeds.
		 */
		private void getRequestFriends(HiApiRunnable request) {
			GetRequestRunnable runnable = (GetRequestRunnable) request;
			ApiResult x = Api.getInstance().getRequests(requestSend);
			if(x != null && x.success())
			{
				ArrayList<User> u = parseUsers(x.responseObject, 2);
				if(u != null)
				{
					synchronized(requestList)
					{
						requestList.clear();
						requestList.addAll(u);
					}
					runnable.success = true;
				}
			}			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}
		}

		/**
		 * The stored dialog is cloned and edited on the side, then merged through
		 * DialogSynchronized, so the UI never sees it half-updated. Users are stored before the
		 * dialog, so member names resolve.
		 */
		private void UpdateDialogAsyn(HiApiRunnable request) {
			UpdateDialogRunnable runnable =  (UpdateDialogRunnable) request;
			long chat_id = runnable.chat_id;
			ApiResult response = Api.getInstance().updateDialog(chat_id, requestSend);
			if(response != null && response.success()) {
				JSONObject object = response.responseObject;
				ChatDialog d = getDialog(0, chat_id).clone();
				JSONObject dialogObject = object.optJSONObject("dialog");
				JSONObject users = object.optJSONObject("users");
				if(users != null) {
					ArrayList<User> usr = parseUsers(users);
					UsersSynchronized(usr);
				}
				if(dialogObject != null) {
					d.chat_id = chat_id;				
					d.title = dialogObject.optString("title");
					d.adminUid = dialogObject.optInt("admin_id");
		    	    JSONObject chatUsers = object.optJSONObject("usersI");
		    	    int usersCount = 0;
		    	    if(chatUsers != null) {
			    	    JSONArray uids = chatUsers.optJSONArray("uids");
			    	    JSONArray invites = chatUsers.optJSONArray("invite"); 
			    	    
			    	    if(uids != null && invites != null) {		   
			    	    	usersCount =  uids.length();
			    	    	ArrayList<Long> usersArr = new ArrayList<Long>();
				    	    ArrayList<Boolean> deleted = new ArrayList<Boolean>();
				    	    
				    	    long uidMain = getCurrentUserId();
				    	    
				    	    // uids and invite are parallel arrays, and a member is flagged where
				    	    // the inviter is the current user: uids 5 and 7, invites 100 and 5,
				    	    // current user 100 gives true and false. Without both arrays the
				    	    // member lists stay as they were and userCount becomes 0.
				    	    for(int i = 0; i < usersCount; i++) {
				    	    	long inviter = invites.optLong(i);
				    	    	deleted.add(inviter == uidMain);				    	    		
				    	    	usersArr.add(uids.optLong(i));
				    	    }
				    	    d.users = usersArr;
				    	    d.delete = deleted;
				    	    d.usersActive = usersArr;
			    	    }
		    	    }
		    	    d.userCount = usersCount;
					DialogSynchronized(d, true);
				}
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}	
		}

		/**
		 * Runs only while the query is still the latest; it is checked again before posting,
		 * because typing may go on during the request.
		 */
		private void searchDialogsAsyn(HiApiRunnable request) {
			DialogsSearchRunnable runnable = (DialogsSearchRunnable) request;
			String searchKey  = runnable.key;
			if(searchKey.equals(searchDialogs)) {
				ArrayList<SearchDialogItem> items = new ArrayList<SearchDialogItem>();
				ApiResult response = Api.getInstance().dialogSearch(searchKey, requestSend);
				if(response != null && response.success())
				{
					JSONObject object = response.responseObject;
					JSONObject dialogs = object.optJSONObject("dialogs");
					JSONObject dialogUsers = dialogs.optJSONObject("users");
					ArrayList<User> usr = parseUsers(dialogUsers);
					UsersSynchronized(usr);
					JSONArray dialog = dialogs.optJSONArray("dialog");
					if(dialog != null) {
						int count = dialog.length();
						for(int i = 0; i < count; i++) {
							JSONObject di = dialog.optJSONObject(i);
							if(di != null) {
								// Group chats get title and member avatars, skipping the current
								// user; one-to-one results take the peer's name, photo and online
								// state.
								SearchDialogItem item = new SearchDialogItem(SearchDialogType.user);
								item.uid = di.optLong("uid");
								if(di.optLong("chat_id", 0) != 0) {
									item.chat_id = di.optLong("chat_id");
									item.title = di.optString("title");
									JSONArray users = di.optJSONArray("users");
									String usersAvatars = "";
									if(users != null) {
										int userCount = users.length();
										long myUid = getCurrentUserId();
										int shown = 0;
										for(int j = 0; j < userCount; j++) {
											long uid = users.optLong(j);
											User member = getUserData(uid);
											if(myUid == member.id) continue;
											usersAvatars += ((shown != 0) ? "," : "")  + member.photo;
											// Only avatars added count, so the loop ends after
											// the fourth.
											if(++shown > 3) break;
										}
										item.usersAva = usersAvatars;
									}
								}
								else {
									User u = getUserData(item.uid);
									item.title = u.firstName + " " + u.lastName;
									item.usersAva = u.photo;
									item.online = u.getOnline();
								}
								items.add(item);
							}
						}
					}
					JSONObject searchs = object.optJSONObject("search");			
					usr = parseUsers(dialogUsers);
					UsersSynchronized(usr);
					// Found messages are also stored in foundMessages by mid, so a tapped result
					// can be opened from there.
					ArrayList<ChatMessage> msgList = parseMessages(searchs.optJSONObject("search"));
					synchronized(foundMessages) {
						if(msgList != null) {					
							for(ChatMessage msg : msgList) {
								foundMessages.put(msg.mid, msg);							
								SearchDialogItem item = new SearchDialogItem(SearchDialogType.message);							
								item.uid = msg.uid;
								item.date = msg.date;
								User u = getUserData(msg.uid);
								item.title = u.firstName + " " + u.lastName;
								item.body = U.parseXmlEncodedString(msg.body);
								item.usersAva = u.photo;
								item.online = u.getOnline();
								item.isRead = msg.readState;
								item.attachStr = msg.attachStr;
								item.mid = msg.mid;
								items.add(item);
							}
						}
					}									
				}			
				if(searchKey.equals(searchDialogs)) {
					runnable.items = items;
					
					if(hashkey.equals(runnable.hash)) {
						currentActivity.runOnUiThread(runnable);
					}		
				}				
			}			
			
		}

		/**
		 * A first page first shows matching friends: a friend matches when any space-separated
		 * word of the query starts the first or last name, ignoring case, so "ann pet" matches
		 * Anna Ivanova. The server search follows.
		 */
		private void SearchUsersAsyn(HiApiRunnable request) {
			FriendsSearchRunnable runnable = (FriendsSearchRunnable) request;
			String searchKey = runnable.key;
			int offset = runnable.offset;
			if(searchKey.equals(searchUsers)) {
				HashSet<Long> friendsSearchSet = new HashSet<Long>();
				ArrayList<ActivitySearch.SearchItem> users = new ArrayList<ActivitySearch.SearchItem>();
				if(offset == 0)
				{
					String[] searchStrings = searchKey.toLowerCase().split(" +");
					for(User u : friendsUser) {
						String first_name = u.firstName.toLowerCase();
						String last_name = u.lastName.toLowerCase();
						boolean found = false;
						for(String searchString : searchStrings) {
							if(first_name.startsWith(searchString) || last_name.startsWith(searchString)) {
								found = true;
								break;
							}
						}
						
						if(found)
						{
							friendsSearchSet.add(u.id);
							users.add(new ActivitySearch.SearchItem(u));
						}
					}
					// The query may have changed during the local scan; a stale one ends the whole
					// search, skipping the server call.
					if(!searchKey.equals(searchUsers)) return;
					runnable.users = users;
					runnable.searchtype = 0;
					if(hashkey.equals(runnable.hash)) {
						currentActivity.runOnUiThread(runnable);
					}	
				}
				ApiResult response = Api.getInstance().userSearch(searchKey, offset, requestSend);
				if(response != null && response.success()) {
					JSONObject result = response.responseObject;
					int count = result.optInt("count");
					ArrayList<User> u = parseUsers(result.optJSONObject("users"));
					UsersSynchronized(u);
					if(u != null) {
						int i = 0;						
						for(User us : u)
						{
							// i only rises once, so only the first user of the server list is
							// skipped. Users already listed as matching friends are not added
							// twice.
							if(i == 0) {
								i++;
								continue;
							}
							if(!friendsSearchSet.contains(us.id))
							{
								users.add(new ActivitySearch.SearchItem(us));
							}
						}
					}
				
					if(searchKey.equals(searchUsers))
					{
						runnable.users = users;						
						// searchtype 1 marks a first server page, which also carries the total
						// count, and 2 a later page; FriendsSearchRunnable picks the screen action
						// from it.
						runnable.searchtype = (offset == 0) ? 1 : 2;
						runnable.count = count;
						if(hashkey.equals(runnable.hash)) {
							currentActivity.runOnUiThread(runnable);
						}				
					}
				}
			}
			
		}

		/**
		 * After a new chat is made, its details load on this same thread through UpdateDialogAsyn.
		 * That call posts its own new runnable, so the screen gets "dialog_update" as well as
		 * "createChat".
		 */
		private void createDialogAsyn(HiApiRunnable request) {
			CreateDialogRunnable runnable = (CreateDialogRunnable) request;
			String users = runnable.users;
			ApiResult response = Api.getInstance().createChat(index, users, requestSend);
			if(response != null && response.success()) {
				int chat_id = response.responseInt;
				runnable.chat_id = chat_id;
				UpdateDialogRunnable update = new UpdateDialogRunnable();
				update.chat_id = response.responseInt;
				UpdateDialogAsyn(update);
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}	
			
 		}

		/**
		 * Continues only when the server answers 1 to the own-phone check; any other answer sets
		 * error 1. Cached contacts skip all matching and importing, and are only filtered.
		 */
		public void contactsAsyn(HiApiRunnable request) {
			ContactRunnable runnable = (ContactRunnable) request;
			
			ApiResult api = Api.getInstance().hasMobile(getCurrentUserId(), requestSend);
			if(api != null && api.success()) {
				if(api.responseInt == 1)
				{
					ArrayList<Contact> contacts = ContactsApi.getContactsCached(currentActivity);
					if(contacts == null)
					{
						contacts = ContactsApi.getContacts(currentActivity);
				        HashSet<String> phones = ContactsApi.getPhonesByContacts(contacts);
				        HashSet<String> emails = ContactsApi.getEmailsByContacts(contacts);

				        
				        boolean isDot = false;
				        String searchStr = "";
				        String importStr = "";
				        int i = 0;
				        int j = 0;
						if(phones != null)
						{
							// Phones are matched in batches of 1000 through contactsSearchUser,
							// 2500 phones making three calls; importStr collects every phone in
							// one string regardless of batches.
							for(String phone : phones)
							{				
								if(j != 0) importStr += ",";
								if(i != 0) searchStr += ",";
								importStr += phone;		
								searchStr += phone;
								i++;
								j++;
								if(i == 1000) 
								{
									contactsSearchUser(contacts, searchStr);
									i = 0;
									searchStr = "";
								}
							}
							if(searchStr.length() > 0)
							{
								contactsSearchUser(contacts, searchStr);
							}
						}

						
						// isDot tells whether the next email needs a leading comma, so phones and
						// emails form one comma-separated list.
						if(importStr.length() != 0) isDot = true;

						if(emails != null) {						
							for(String email : emails) {
								if(isDot) importStr += ",";
								importStr += email;
								isDot = true;
							}
						}
						if(importStr.length() > 1) {
							Api.getInstance().importContacts(importStr, requestSend);
						}
					}
					else
					{
						Log.i("contacts", "get cache");
					}
					
					// Contacts without any phone are left out of what the screen receives.
					if(contacts != null)
					{
						ArrayList<Contact> contactsFinal = new ArrayList<Contact>();
						for(Contact contact : contacts) {
							ArrayList<String> phones = contact.phones;
							if(phones != null && phones.size() > 0) contactsFinal.add(contact);	
						}						
						runnable.contacts = contactsFinal;
					}
				}else
				{
					runnable.error = 1;
				}
			}

			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}	
		}

		/**
		 * Repeats the 500-message delete while the server answers a positive number; 0 marks
		 * success and ends the loop, and a failed call ends it with response still false.
		 */
		private void deleteDialogAsyn(HiApiRunnable request) {
			DeleteDialogRunnable runnable = (DeleteDialogRunnable) request;
			long chat_id = runnable.chat_id;
			long uid = runnable.uid;
			int count = 1;
			while(count > 0) {
				ApiResult delete = Api.getInstance().deleteDialog(uid, chat_id, 500, requestSend);
				if(delete != null && delete.success()) {
					count = delete.responseInt;
					if(count == 0) runnable.response = true;
				}
				else {
					count = 0;
				}
			}
			
			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}
		}

		/**
		 * Three steps: ask for an upload URL, upload the file there, then save with the server,
		 * hash and photo from the upload answer. After a save, the current user's data is reloaded
		 * so the new avatar shows; any failed step leaves success false.
		 */
		private void uploadAvaAsyn(HiApiRunnable request) {
			UploadProfileImageRunnable runnable = (UploadProfileImageRunnable) request;
			File file = runnable.file;			
			ApiResult response = Api.getInstance().getProfileUploadServer(index, requestSend);
			if(response != null && response.success())
			{
				JSONObject result = response.responseObject;
				if(result != null) {
					String url = result.optString("upload_url");					
					if(url != null && !url.equals("") && url.length() != 0) {
						String responseUpload = Api.getInstance().uploadMessagePhoto(index, url, file, requestSend);
						Log.i("step", "1");
						if(responseUpload != null && !responseUpload.equals("") && responseUpload.length() != 0) {
							JSONObject json = null;
							try {
								json = new JSONObject(responseUpload);
							}
							catch (Exception e) {
							}
							Log.i("step", "2");
							if(json != null) {
								Log.i("step", "3");		
								String server = json.optString("server");
								String hash = json.optString("hash");
								String photo = json.optString("photo");
								if(server != null && hash != null && photo != null) {									
									Log.i("step", "4");
									ApiResult resultSave = Api.getInstance().saveProfilePhoto(index, server, hash, photo, requestSend);
									if(resultSave != null && resultSave.success()) {
										JSONObject saved = resultSave.responseObject;
										if(saved != null) {
											ApiResult reload = Api.getInstance().getMessagesAndUsers(""+getCurrentUserId(), "", requestSend);
											if(reload != null && reload.success()) {
												JSONObject result2 = reload.responseObject;
												JSONObject users = result2.optJSONObject("users");
												ArrayList<User> a = parseUsers(users);
												if(a != null && a.size() > 0) {
													HiApi.getInstance().UsersSynchronized(a);
												}
											}
											runnable.success = true;
										}
									}
								}
							}						
						}									
					}
				}								
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}			
						
		}

		/**
		 * Same three steps as the avatar upload but with the message endpoints; the first photo of
		 * the save answer is parsed into the Attach that the screen receives.
		 */
		private void uploadPhotoAsyn(HiApiRunnable request) {
			UploadMessageImageRunnable runnable = (UploadMessageImageRunnable) request;
			File file = runnable.file;			
			ApiResult response = Api.getInstance().getMessagesUploadServer(index, requestSend);
			if(response != null && response.success())
			{
				JSONObject result = response.responseObject;
				if(result != null) {
					String url = result.optString("upload_url");					
					if(url != null && !url.equals("") && url.length() != 0) {
						String responseUpload = Api.getInstance().uploadMessagePhoto(index, url, file, requestSend);
						Log.i("step", "1");
						if(responseUpload != null && !responseUpload.equals("") && responseUpload.length() != 0) {
							JSONObject json = null;
							try {
								json = new JSONObject(responseUpload);
							}
							catch (Exception e) {
							}
							Log.i("step", "2");
							if(json != null) {
								Log.i("step", "3");		
								String server = json.optString("server");
								String hash = json.optString("hash");
								String photo = json.optString("photo");
								if(server != null && hash != null && photo != null) {									
									Log.i("step", "4");
									ApiResult resultSave = Api.getInstance().saveMessagePhoto(index, server, hash, photo, requestSend);
									if(resultSave != null && resultSave.success()) {
										JSONArray responseArray = resultSave.responseArray;
										if(responseArray != null) {
											runnable.success = parseAttachImage(responseArray.optJSONObject(0));
										}
									}
								}
							}						
						}									
					}
				}								
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}			
						
		}

		/**
		 * Stores the users and marks success so the list is redrawn with their names and photos.
		 */
		private void UsersLoadAsyn(HiApiRunnable request) {
			UsersLoadRunnable runnable = (UsersLoadRunnable) request;
			String uids = runnable.uids;
			ApiResult response = Api.getInstance().getUsers(index, uids, requestSend);
			if(response != null && response.success())
			{
				JSONObject result = response.responseObject;
				if(result != null) {					
					JSONObject users = result.optJSONObject("users");
					ArrayList<User> a = parseUsers(users);
					UsersSynchronized(a);
					runnable.success = true;
				}
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}			
		}

		/**
		 * Adds when key is 1, otherwise deletes. After success it asks whether the user can be
		 * messaged; the same answer carries counters and fresh friend requests.
		 */
		private void friendsAsyn(HiApiRunnable request) {
			FriendsRunnable runnable = (FriendsRunnable) request;
			ApiResult result = null;
			int key = runnable.key;
			long uid = runnable.uid;
			
			if(key == 1)
			{
				result = Api.getInstance().addFriend(index, uid, requestSend);
			}
			else
			{
				result = Api.getInstance().deleteFriend(index, uid, requestSend);
			}
				
			if(result != null && result.success()) {
				runnable.response = true;
				int response = result.responseInt;		
				boolean can = false;

				ApiResult canWrite = Api.getInstance().getUserCanWriteMessage(index, uid, requestSend);
				if(canWrite != null && canWrite.success()) {					
					JSONObject object = canWrite.responseObject;
					can = (object.optInt("can") == 1);
					synchronized(requestList)
					{											
						// The user leaves the request list if present, and the friend counter
						// drops by one.
						int pos = -1;
						if(requestList != null) {
							Log.i("vk", "request 1");
							int position = 0;
							for(User u : requestList) {
								if(u.id == uid) {									
									pos = position;									
									break;
								}
								position++;							
							}
							Log.i("vk", "request 1 + position:"+position);
							if(pos != -1)
							{
								requestList.remove(pos);
								VKContest.Counters.friends--;
							}
						}
					}
					// isSystemInfo false stops this runnable from clearing the "systeminfo" key,
					// which a real request may hold. It is posted without the hash check.
					GetSystemInfoRunnable counters = new GetSystemInfoRunnable();
					counters.isSystemInfo = false;
					int friendsCount = object.optInt("fr");
					counters.friends = friendsCount;
					counters.messages = object.optInt("un");
					currentActivity.runOnUiThread(counters);
					
					
					synchronized(requestList)
					{
				
						ArrayList<User> users = parseUsers(object.optJSONObject("users"));

						if(users != null)
						{
							requestList.addAll(users);
						}
					}
					
				}
				
				// A clone of the cached user gets the new status: adding with answer 2 gives
				// status 3 and adds them to both friend lists, other adds give 1; deleting with
				// answer 2 gives 0, any other gives 2 and removes them from both lists.
				User u = getUserData(uid);
				if(u != null) {
					u = u.clone();					
					if(key == 1) {
						if(response == 2) {
							u.status = 3;
							friendsMap.add(Long.valueOf(u.id));
							friendsUser.add(u);
						}
						else {
							u.status = 1;
						}
					}
					else {
						if(response == 2) {
							u.status = 0;
						}
						else {
							u.status = 2;
							friendsMap.remove(Long.valueOf(u.id));
							for(User friend : friendsUser) {
								if(friend.id == u.id) {
									friendsUser.remove(friend);
									break;
								}
							}					
						}
					}
					u.setCan(can);
					UserSynchronized(u);
				}		
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}	
		}

		/**
		 * Success needs request, suggestion and user blocks; the lists are rebuilt from the user
		 * cache so they share the stored user objects.
		 */
		private void searchAsyn(HiApiRunnable request) {
			GetSearchRunnable runnable = (GetSearchRunnable) request;
			ApiResult result = Api.getInstance().getSearch(index, requestSend);
			if(result != null && result.success()) {				
				JSONObject response = result.responseObject;
				if(response != null) {
					JSONArray requestf = response.optJSONArray("request");
					JSONArray sug = response.optJSONArray("sug");
					JSONObject users = response.optJSONObject("users");
					if(requestf != null && sug != null && users != null) {   
						ArrayList<User> userList = parseUsers(users);
						UsersSynchronized(userList);
						ArrayList<Long> req = parseLongArray(requestf);
						Log.i("debug", ""+req.size());
						if(req != null) {		
							requestList.clear();
							for(Long uid : req) {
								requestList.add(getUserData(uid));
							}
						}
						
						ArrayList<Long> sugR = parseLongArray(sug);
						
						if(sugR != null) {
							sugList.clear();
							for(Long uid : sugR) {
								sugList.add(getUserData(uid));
							}							

							runnable.success = true;
						}
					}
				}
			}
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}								
		}	
		
		/**
		 * optLong returns 0 for missing or non-numeric entries, and zeros are dropped.
		 */
		private ArrayList<Long> parseLongArray(JSONArray arr) {
			if(arr == null) return null;
			ArrayList<Long> list = new ArrayList<Long>();
			int count = arr.length();
			for(int i = 0; i < count; i++) {
				long num = arr.optLong(i);
				if(num != 0) {
					list.add(num);
				}
			}
			
			return list;
		}

		/**
		 * Succeeds whenever the answer is an object. Its keys are read as mids, and a key that
		 * isn't a number throws NumberFormatException, which ends up in the worker loop's catch.
		 */
		private void deleteMessagesAsyn(HiApiRunnable request) {
			DeleteMessageRunnable runnable = (DeleteMessageRunnable) request;
			String mids = runnable.mids;
			ApiResult result = Api.getInstance().deleteMessages(index, mids, requestSend);
			if(result != null && result.success())
			{
				JSONObject obj = result.responseObject;
				if(obj != null)
				{
					runnable.response = true;
					ArrayList<Long> midsArray = new ArrayList<Long>();							
					@SuppressWarnings("unchecked")
					Iterator<?> iter = obj.keys();
					while(iter.hasNext())
					{
						String key = (String) iter.next();							
						midsArray.add(Long.parseLong(key));																						
					}
				}
			}			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}		
		}

		private void markAsReadAsyn(HiApiRunnable request) {			
			MarkAsReadRunnable runnable = (MarkAsReadRunnable) request;
			String mids = runnable.midsStr;
		
			ApiResult result = Api.getInstance().markAsRead(index, mids, requestSend);				
			// Counts as done only when the server answers exactly 1.
			if(result != null && result.success() && result.responseInt == 1)
			{				
				runnable.response = true;
			}
			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}
		}
		
		private void setMessageActivity(HiApiRunnable request) {			
			SetMessageActivityRunnable runnable = (SetMessageActivityRunnable) request;
			long uid = runnable.uids;
			long chat_id = runnable.chat_id; 
		
			Api.getInstance().setMessageActivity(index, uid, chat_id, requestSend);				
		}

		private void sendMessageAsyn(HiApiRunnable request) {
			SendMessageRunnable runnable = (SendMessageRunnable) request;
			String text = runnable.message;
			long chat_id = runnable.dialog_chat_id;
			long uid = runnable.dialog_uid;
			String attaches = runnable.attaches;
			String geo_one = runnable.geo_one;
			String geo_two = runnable.geo_two;
			String forward_messages = runnable.forward_messages; 
			ApiResult result = Api.getInstance().messageSend(index, uid, chat_id, text, attaches, geo_one, geo_two, forward_messages, requestSend);				
			if(result != null && result.success())
			{
				// Only a server mid above zero counts as sent, which keeps real mids apart from
				// the negative temporary ones.
				int newMid = result.responseInt;
				if(newMid > 0)
				{
					runnable.midNew = newMid;
					runnable.response = true;	                       
				}
			}
			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}
		}

		private void getDialogsAsyn(HiApiRunnable request) {
			DialogsRunnable runnable = (DialogsRunnable) request;
			int offset = runnable.offset;
			// On the first page, cached dialogs are posted before the network call. The same
			// runnable is posted again below with server data, or with the cached page when the
			// call fails.
			if(offset == 0)
			{
				Cache.DialogCache c = Cache.getInstance().dialogCache;
				ArrayList<ChatDialog> d = new ArrayList<ChatDialog>();
				// The cached page is copied under the cache's lock, so a later setLastDialogs
				// can't change the list while the screen reads it.
				synchronized(c)
				{
					ArrayList<ChatDialog> d2 = c.getLastDialogs();
					for(ChatDialog cd : d2)
					{
						d.add(cd);
					}
				}
				
				DialogsSynchronized(d, false);
				runnable.count = c.getDialogsCount();
				runnable.dialogs = d;
				if(hashkey.equals(runnable.hash)) {
					currentActivity.runOnUiThread(runnable);
				}
			}
			ApiResult result = Api.getInstance().getDialogs(index, offset, requestSend);
			if(result != null && result.success())
			{
				JSONObject response = result.responseObject;
				if(response != null)
				{
					JSONObject m = response.optJSONObject("messages");
					JSONObject u = response.optJSONObject("users");
					JSONObject d = response.optJSONObject("dialogs");
					int count = response.optInt("count");
					if(d != null && u != null && m != null)
					{
						ArrayList<User> usr = parseUsers(u);
						
						UsersSynchronized(usr);
						ArrayList<ChatMessage> lastMessages = parseMessages(m);
						// parseDialogs reads "mid" and "uid" from the dialogs object, so these
						// columns are copied over from the messages block first.
						JSONArray mid = m.optJSONArray("mid");
						JSONArray uid = m.optJSONArray("uid"); 
						try {
							d.put("mid", mid);
							d.put("uid", uid);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ArrayList<ChatDialog> dialogs = parseDialogs(d, lastMessages);
						// The fresh first page replaces the cache used for the next early post,
						// and count is stored with it.
						Cache.getInstance().dialogCache.setLastDialogs(dialogs, count);
						DialogsSynchronized(dialogs, true);
						// Each dialog is read back from the shared map, so the screen gets merged
						// objects that later updates will also reach.
						ArrayList<ChatDialog> merged = new ArrayList<ChatDialog>();
						for(ChatDialog dialog : dialogs)
						{
							merged.add(getDialog(dialog.uid, dialog.chat_id));
						}
						runnable.count = count;
						runnable.dialogs = merged;											
					}				
				}
			}			
			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}
		}

		/**
		 * Server phones lose spaces and dashes and gain a leading plus: "7 900-12" becomes
		 * "+790012". A contact whose phone list holds exactly that string gets the uid, and a copy
		 * of the user gets the phone.
		 */
		public void contactsSearchUser(ArrayList<Contact> contacts, String searchStr) {
			ApiResult result = Api.getInstance().searchContacts(searchStr, requestSend);
			if(result != null && result.success()) {
				JSONArray responseArray = result.responseArray;
				if(responseArray != null) {
					int count = responseArray.length();
					for(int c = 0; c < count; c++) {
						JSONObject object = responseArray.optJSONObject(c);
						if(object != null) {
							long uid = object.optLong("uid");
							String phoneStr = object.optString("phone");
							if(phoneStr != null) {
								phoneStr = phoneStr.replace(" ", "").replace("-","");
							}
							if(uid > 0 && phoneStr != null && phoneStr.length() > 0) {
								if(!phoneStr.startsWith("+")) phoneStr = "+" + phoneStr;
								for(Contact contact : contacts) {
									ArrayList<String> phones = contact.phones;
									if(phones != null)
									{
										if(phones.contains(phoneStr)) {
											contact.uid = uid;
											User u = getUserData(uid);
											if(u != null) u = u.clone();
											u.phone = phoneStr;
											UserSynchronized(u);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		
		private void getSystemInfoAsyn(HiApiRunnable request) {
			GetSystemInfoRunnable runnable = (GetSystemInfoRunnable) request;
			ApiResult result = Api.getInstance().getSystemInfo(index, requestSend);
			if(result != null && result.success()) {
				JSONObject response = result.responseObject;
				runnable.messages = response.optInt("un");
				runnable.friends = response.optInt("fr");
			} else {
				// A failed request keeps the counters as they are.
				runnable.messages = VKContest.Counters.messages;
				runnable.friends = VKContest.Counters.friends;
			}					
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}		
		}
		
		/**
		 * The login result, null or not, is handed to LoginRunnable; no session data is stored on
		 * this thread.
		 */
		private void loginAsyn(HiApiRunnable request) {
			LoginRunnable runnable = (LoginRunnable) request;
			String email = runnable.email;
			String password = runnable.password;
			Api.ApiLoginResult response = Api.getInstance().login(index, email, password);			
			runnable.response = response;

			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}		
		}
		
		/**
		 * Failure leaves count 0 and an empty list, so the screen still hears back and the loading
		 * key is cleared.
		 */
		private void getMessagesAsyn(HiApiRunnable request) {
			GetMessagesRunnable runnable = (GetMessagesRunnable) request;
			long uid = runnable.uid;
			long chat_id = runnable.chat_id;
			int offset = runnable.offset;
			ApiResult result = Api.getInstance().getMessages(index, uid, chat_id, offset, requestSend);
			int torun_count = -1;
			ArrayList<ChatMessage> torun_messages = new ArrayList<ChatMessage>();
			if(result != null && result.success())
			{
				JSONObject response = result.responseObject;
				if(response.has("msg") && response.has("users")) {
					JSONObject msg = response.optJSONObject("msg");
					JSONObject u = response.optJSONObject("users");
					JSONObject dialogUsers = response.optJSONObject("dialogsUsers");
					JSONArray last = response.optJSONArray("last");
					int count = response.optInt("count");
					
					if(msg  != null  && u != null) {
						ArrayList<User> users = parseUsers(u);
						UsersSynchronized(users);
						
						// Only one-to-one talks with exactly two last times update the peer: the
						// larger of the two becomes lastTime on a copy of the user.
						if(last != null && chat_id == 0 && last.length() == 2)
						{
							long time1 = last.optLong(0);
							long time2 = last.optLong(1);
							long time = Math.max(time1, time2);
							User usr = getUserData(uid);
							if(usr != null) {
								usr = usr.clone();
								usr.lastTime = time;
								UserSynchronized(usr);								
							}						
						}
						
						ArrayList<ChatMessage> messages = parseMessages(msg, uid, chat_id);
						MessagesSynchronized(messages);							

						if(dialogUsers  != null) {
							JSONArray inviters = dialogUsers.optJSONArray("invite");
							JSONArray uids = dialogUsers.optJSONArray("uids");
							int countD = uids.length();
							ArrayList<Long> members = new ArrayList<Long>();
				    	    ArrayList<Boolean> deleted = new ArrayList<Boolean>();				    	    
				    	    long uidMain = getCurrentUserId();
				    	    // Members are flagged as in UpdateDialogAsyn, where the inviter equals
				    	    // the current user; a copy of the dialog is changed and merged.
				    	    for(int i = 0; i < countD; i++) {
				    	 		long inviter = inviters.optLong(i);
				    	    	deleted.add(inviter == uidMain);
				    	    	members.add(uids.optLong(i));
				    	    }
				    	    
				    	    ChatDialog chat = getDialog(0, chat_id);
				    	    if(chat != null) {
				    	    	chat = chat.clone();
				    	    	chat.users = members;
				    	    	chat.delete = deleted;
				    	    	DialogSynchronized(chat, true);
				    	    }
				    	    
						}													
						torun_count = count;
						torun_messages = messages;
					}
				}			
					
			}	
			if(torun_count == -1) torun_count = 0;
			runnable.count = torun_count;
			runnable.messages = torun_messages;
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}			
		}	
	
		/**
		 * Friends are stored with status 3, then read back from the cache so the list holds the
		 * stored objects; on failure friends stays null and the current lists are kept.
		 */
		private void getFriendsAsyn(HiApiRunnable request) {
			GetFriendsRunnable runnable = (GetFriendsRunnable) request;
			ApiResult result = Api.getInstance().getFriends(index, requestSend);
			if(result != null && result.success()) {
				JSONObject responseObj = result.responseObject;
				if(responseObj != null) {
					if(responseObj.has("friends")) {
						JSONObject response = responseObj.optJSONObject("friends");
						if(response != null) {
							ArrayList<User> friends = parseUsers(response, 3);
							UsersSynchronized(friends);
							ArrayList<User> cached = new ArrayList<User>();
							if(friends != null) {
								for(User u : friends)
								{								
									cached.add(getUserData(u.id));
								}
							}
							runnable.friends = cached;
							
						}
					}
				}
			}			
			if(hashkey.equals(runnable.hash)) {
				currentActivity.runOnUiThread(runnable);
			}		
		}
	}
		
	/**
	 * On the UI side, found contacts are cached and sent to the screen; after a failure the screen
	 * receives null.
	 */
	private class ContactRunnable extends HiApiRunnable {
		public ArrayList<Contact> contacts = null;
		public int error = 0;
		@Override
		public void run() {			
			if(contacts != null) 
			{
				Log.i("contacts", "contacts.size = " + contacts.size());
				ContactsApi.setContactsCached(contacts, currentActivity);
			}			
			// error 1: the user's own phone is unknown, so the server can't match contacts
			if(error == 1) {
				currentActivity.showMessage(currentActivity.getString(R.string.lang_contacts_has_numer_error));
			}
			currentActivity.sendAction("getContacts",  contacts);
		}
	}
	
	/**
	 * Tells the screen which chat gained members, whether or not the server agreed.
	 */
	private class ChatUserRunnable extends HiApiRunnable {
		public HashSet<Long> users;
		public long chat_id = 0;
		@Override
		public void run() {
			if(currentActivity != null) {
				currentActivity.sendAction("addToChat", chat_id);
			}
		}
	}
	
	public class ChatDeleteRunnable extends HiApiRunnable {
		public long uid;
		public boolean success = false;
		public long chat_id = 0;
		@Override
		public void run() {
			if(currentActivity != null)
			{	
				if(success)
				{
					currentActivity.sendAction("delete-sucess", true);
				}
			}
		}

	}
	
	private class UpdateDialogRunnable extends HiApiRunnable {
		public long chat_id = 0;
		@Override
		public void run() {
			if(currentActivity != null)
			{	
				currentActivity.sendAction("dialog_update", chat_id);
			}
		}
	}
	
	private class ChangeTitleRunnable extends HiApiRunnable {
		long chat_id = 0;
		public boolean success = false;
		public String text;
		@Override
		public void run() {
			
			if(currentActivity != null ) {
				if(success) {
					currentActivity.showMessage(currentActivity.getString(R.string.lang_dialog_title_change));				
				}
			}
		}
	}
		
	
	/**
	 * chat_id stays 0 when creation failed; the screen receives it either way.
	 */
	private class CreateDialogRunnable extends HiApiRunnable {
		public String users;
		public long chat_id = 0;
		@Override
		public void run() {
			currentActivity.sendAction("createChat", chat_id);
		}
	}
	
	/**
	 * Results of stale queries are dropped. Type 0 is the local friend match, 1 a first server
	 * page with its count, and 2 a later page.
	 */
	private class FriendsSearchRunnable extends HiApiRunnable {
		public ArrayList<ActivitySearch.SearchItem> users = null;
		public int count = 0;
		public String key = "";
		public int offset;
		public int searchtype = 0;
		@Override
		public void run() {		
			if(key.equals(searchUsers)) {
				if(searchtype == 1) {
					currentActivity.sendAction("global_search_ok", users);
					currentActivity.sendAction("global_count", count);
				}
				else if(searchtype == 2) {
					currentActivity.sendAction("global_search_offset", users);
				}
				else
				{
					currentActivity.sendAction("friends_search_ok", users);
				}
			}
		}
	}
	
	private class DialogsSearchRunnable extends HiApiRunnable {
		public ArrayList<SearchDialogItem> items = null;
		public int count = 0;
		public String key = "";		
		@Override
		public void run() {
			if(key.equals(searchDialogs)) {
				currentActivity.sendAction("dialog_search", items);
			}
		}
	}
	
	/**
	 * Posted up to twice per load. A null list or a count of zero or below is reported as an error
	 * to the current screen; otherwise the requesting screen receives the runnable itself.
	 */
	public class DialogsRunnable extends HiApiRunnable {
		public ArrayList<ChatDialog> dialogs = null;
		public int count = -1;
		public int offset = 0;
		@Override
		public void run() {		
			if(dialogs == null || count <= 0) {
				currentActivity.sendAction("dialog_load", "error");
			}
			else {
				if(receiver != null) {
					receiver.sendAction("dialog_count", this);
				}
			}
		}
	}
	
	private class VideoGetRunnable extends HiApiRunnable {
		public String key = "";
		public JSONObject files = null;
		@Override
		public void run() {
			currentActivity.onVideoGet(key, files);
		}
	}
	
	/**
	 * Runs on the UI thread, where the friend lists are replaced, both together, so readers there
	 * never see them half-built. The loading key is cleared even after a failure.
	 */
	private class GetFriendsRunnable extends HiApiRunnable {		
		public ArrayList<User> friends = null;
		
		@Override
		public void run() {			
			Log.i("debug users", "friends " + (friends != null));
			if(friends != null)
			{
				Log.i("friends", "qweqwe");
				friendsMap.clear();				
				friendsUser.clear();
				for(User user : friends) {
					friendsMap.add(Long.valueOf(user.id));
					friendsUser.add(user);
				}
			}
			
			if(currentActivity != null) {
				currentActivity.onFriendsLoader(false);
			}
			endLoading("friends");
		}		
	}
	
	private class UploadProfileImageRunnable extends HiApiRunnable {
		public File file;
		public boolean success = false;
		@Override
		public void run() {
			receiver.sendAction("uploadAvaSuccess", success);
		}
	}
	
	
	/**
	 * Delivered only if the screen that began the upload is still in front.
	 */
	private class UploadMessageImageRunnable extends HiApiRunnable {
		public File file;
		public Attach success = null;
		@Override
		public void run() {
			if(currentActivity == receiver) {
				receiver.sendAction("uploadSuccess", success);
			}
		}
	}
	
	private class UsersLoadRunnable extends HiApiRunnable {
		public String uids;
		public boolean success = false;
		@Override
		public void run() {
			if(success) {
				currentActivity.onInvalidateListView();
			}
		}
	}
	
	/**
	 * No UI follow-up; the worker still posts it.
	 */
	private class DeleteMessageRunnable extends HiApiRunnable {
		public String mids;
		public boolean response = false;
		
		@Override
		public void run() {					
		}
	}
	
	private class DeleteDialogRunnable extends HiApiRunnable {
		public long uid;
		public long chat_id;
		public boolean response = false;
		
		@Override
		public void run() {					
			currentActivity.sendAction("delete_dialog", response);
		}
	}
	
	/**
	 * On success the screen that asked, or a profile screen, reloads its data and the current
	 * screen redraws; the per-uid loading key is cleared either way.
	 */
	private class FriendsRunnable extends HiApiRunnable {
		public boolean response = false;
		public long uid = 0;
		public int key = -1;
		
		@Override
		public void run() {	
		
			if(response) {
				String name =  currentActivity.getClass().getSimpleName();
				if(receiver == currentActivity || name.equals("ActivityShowProfile")) {
					currentActivity.onNotifyChangeData();
				}
				currentActivity.requestInvalidate();
			}
			HiApi.this.endLoading(((key == 1 ? "add" : "delete")+"_"+uid));
		}
	}
	
	private class RegisterDevice extends HiApiRunnable {
		public String token = "";
		@Override
		public void run() {						
		}
	}
	
	/**
	 * Success lets later getSearchItems calls skip the network. The lists reach the screen only if
	 * it asked for them or is the search screen.
	 */
	private class GetSearchRunnable extends HiApiRunnable {
		public boolean success = false;
		@Override
		public void run() {
			if(success) {
				HiApi.this.setSuccess("search");
			}
			
			String name =  currentActivity.getClass().getSimpleName();
			if(receiver != null && (receiver == currentActivity || name.equals("ActivitySearch"))) {
				currentActivity.onSearchInit(requestList, sugList);
			}
		}
	}
	
	private class GetRequestRunnable extends HiApiRunnable {
		public boolean success = false;
		@Override
		public void run() {
			if(success) {
				currentActivity.requestInvalidate();			
			}
		}
	}
	

	
	/**
	 * A daemon, so it doesn't keep the process alive. Every 10 seconds it asks for system info
	 * unless paused, and the "systeminfo" key keeps ticks from stacking up.
	 */
	public static class RefresherThread extends Thread {
		public RefresherThread() 
		{
			this.setDaemon(true);
		}
		boolean pause = false;
		public void run()
		{
			while(true)
		    {
		        try {
					Thread.sleep(10000);
				} catch (InterruptedException e) {			
					e.printStackTrace();
				} 
		        if(!pause) HiApi.getInstance().getSystemInfo();
		    }
		}
	}
	
	/**
	 * The receiver is the screen in front when ping was called, so a ping for a screen already
	 * left does nothing.
	 */
	private class PingRunnable extends HiApiRunnable {	
		@Override
		public void run() {
			if(currentActivity == receiver) {
				currentActivity.onPing();				
			}
		}
	}
		
	/**
	 * On the UI thread, stores the counters and refreshes the bottom panel. When the
	 * friend-request counter differs from the list size, requests are fetched again.
	 */
	private class GetSystemInfoRunnable extends HiApiRunnable {
		int messages = 0;
		int friends = 0;
		boolean isSystemInfo = true;
		@Override
		public void run() {		
			VKContest.Counters.messages = messages;
			VKContest.Counters.friends = friends;
			Log.i("countet", "get new friends count "+friends);
			currentActivity.onBottomPanelUpdate();			
			if(isSystemInfo)
				HiApi.this.endLoading("systeminfo");
			if(friends != requestList.size())
			{
				HiApi.this.getRequests();
			}
		}
	}
	
	/**
	 * Only the screen that started the login acts on the result. On success, token, uid and secret
	 * are stored and given to Api before onAppResume starts push, counters and long poll with
	 * them.
	 */
	private class LoginRunnable extends HiApiRunnable {
		public Api.ApiLoginResult response = null;
		public String email;
		public String password;
		@Override
		public void run() {
			if(response != null) {
				if(receiver != null && receiver == currentActivity) {
					if(response.success) {
						Api api = Api.getInstance();
						String access_token = response.access_token;
						currentActivity.setStr("login_acess_token", access_token);
						api.setAccessToken(access_token);
											
						long uid = response.uid;
						currentActivity.setLong("login_uid", uid);
						api.setUid(uid);
						
						String secret = response.secret;
						currentActivity.setStr("login_secret", secret);
						api.setSecret(secret);						
						VKContest.isLogin = true;
						
						HiApi.this.onAppResume();						
						currentActivity.onLoginSuccess();
					}
					else {
						VKContest.isLogin = false;
						currentActivity.onLoginError(response.error);
					}
				}				
			}
		}
	}
	
	/**
	 * A null messages list makes it fall back to the cached fields, clearing them so they're used
	 * once. Messages are read back from the cache, so the screen sees stored versions.
	 */
	private class GetMessagesRunnable extends HiApiRunnable {
		public long chat_id;
		public int offset;
		public ArrayList<ChatMessage> cached_messages;
		public int cached_count;
		public long uid;
		public ArrayList<ChatMessage> messages = null;
		public String key = "";
		public int count = 0;
		@Override
		public void run() {
			int resultCount = count;
			ArrayList<ChatMessage> resultMessages = messages;
			if(resultMessages == null) {
				resultMessages = cached_messages;
				resultCount = cached_count;
				cached_messages = null;
				cached_count = 0;
				Log.i("vk", "GetMessagesRunnable: got cached content");
			}
			Log.i("x","getMessagesRunnable: rescount: " + ((resultMessages == null) ? "null" : resultMessages.size()) + " / allcount:" + resultCount);
			String name = currentActivity.getClass().getSimpleName();
			String tag = (String) currentActivity.getTag();
			if(tag == null) tag = "";
			
			// The result goes to the screen that asked, or to a message screen whose tag matches
			// the uid_chat key; the loading key is cleared in any case.
			if(receiver == currentActivity || (name.equals("ActivityMessagesShow") && tag.equals(key))) {
				ArrayList<ChatMessage> newMessages = new ArrayList<ChatMessage>();
				if(resultMessages != null) {
					for(ChatMessage msg : resultMessages) {
						ChatMessage newmsg = getMessageData(msg.mid);
						if(newmsg != null) {
							newMessages.add(newmsg);
						}
					}
				}
				currentActivity.onMessagesShowLoader(false);
				currentActivity.onMessagesGot(0, newMessages, offset);
				currentActivity.sendAction("messagesAllCount", resultCount);
			}			
			HiApi.this.endLoading(("messages"+key));
		}		

	}
	
	/**
	 * Each mid is cloned, marked read and filed again, so the cache gets a new object instead of a
	 * change to one other views may hold; "readm" is cleared in any case, letting the next batch
	 * run.
	 */
	private class MarkAsReadRunnable extends HiApiRunnable {
		public String midsStr;
		public boolean response = false;
		public String key = "";
		public ArrayList<Long> midsArr = null;
		@Override
		public void run() {			
			if(response) {
				for(Long mid : midsArr) {
					markAsReadCache.remove(mid);					
					ChatMessage message = getMessageData(mid);
					message = message.clone();
					message.readState = true;
					MessageSynchronized(message);
				}
			
				String tag = (String) currentActivity.getTag();
				if(tag == null) tag = "";
				String name =  currentActivity.getClass().getSimpleName();
				if(receiver == currentActivity || (name.equals("ActivityMessagesShow") && tag.equals(key))) {
					currentActivity.onInvalidateListView();
				}
			}
			
			HiApi.this.endLoading("readm");
		}	
	}
	
	/**
	 * On success the temporary message is cloned and filed under the server mid with a fresh date;
	 * the screen gets both mids so it can swap the bubble. The counter drops on failure too.
	 */
	private class SendMessageRunnable extends HiApiRunnable {
		public String message;
		public String attaches;
		public String geo_one;
		public String geo_two;
		public String forward_messages; 
		public boolean response = false;
		public long midSend = 0;
		public long midNew = 0;
		public long dialog_uid = 0;
		public long dialog_chat_id = 0;
		
		@Override
		public void run() {
			if(response) {
				ChatMessage message = getMessageData(midSend);
				message = message.clone();	                    
				message.mid = midNew;
				message.date = DateFormat.getInstance().getServerNowTime();
				MessageSynchronized(message);
				String tag = (String) currentActivity.getTag();
				if(tag == null) tag = "";
				String name =  currentActivity.getClass().getSimpleName();
				String key = (dialog_uid + "_" + dialog_chat_id);
				if(receiver == currentActivity || (name.equals("ActivityMessagesShow") && tag.equals(key))) {
					currentActivity.onMessagesShowLoader(false);
					currentActivity.onMessagesSend(midSend, getMessageData(midNew));
				}
			}			
			messageSend--;
			if(messageSend == 0) {
				onMeMessageGot();
			}
		}
	}
	
	private class SetMessageActivityRunnable extends HiApiRunnable {
		public long uids;
		public long chat_id;
		
		
	}
	
	/**
	 * Parallel column arrays, with index 0 skipped and count taken from "chat"; all columns except
	 * "active" are needed, or null is returned. lastMessages must be non-null. A positive chat
	 * makes a group dialog, otherwise uid makes a one-to-one one.
	 */
	private ArrayList<ChatDialog> parseDialogs(JSONObject dialogs, ArrayList<ChatMessage> lastMessages) {
		if(dialogs == null) return null;
		JSONArray titles = dialogs.optJSONArray("title");
		JSONArray chats = dialogs.optJSONArray("chat");
		JSONArray actives = dialogs.optJSONArray("active");
		JSONArray ucounts = dialogs.optJSONArray("ucount");
		JSONArray admins = dialogs.optJSONArray("admin");
		JSONArray uids = dialogs.optJSONArray("uid");
		JSONArray mids = dialogs.optJSONArray("mid");
		
		if(titles == null || chats == null || ucounts == null || admins == null || uids == null || mids == null) return null;
		
		HashMap<Long, StaticClass.ChatMessage> dialogsMessage = new HashMap<Long, StaticClass.ChatMessage>();
		for(ChatMessage msg : lastMessages) {
			dialogsMessage.put(msg.mid, msg);
		}
		
		ArrayList<ChatDialog> result = new ArrayList<ChatDialog>();
		int count = chats.length();
		
		for(int i = 1; i < count; i++) {
			long chat = chats.optLong(i);						
			long mid = mids.optLong(i);
			StaticClass.ChatDialog dialog = new StaticClass.ChatDialog(); 		
	
			dialog.lastMid = mid;
			ChatMessage msg = dialogsMessage.get(mid);
			if(msg != null) {					
				dialog.body = msg.body;
				dialog.date = msg.date;
				dialog.uidSend = msg.uid;
				dialog.out = msg.out;
				dialog.readState = msg.readState;
				dialog.attachStr = msg.attachStr;
			}
			// For group chats uidSend is set again from the uid column, over the value from the
			// last message.
			if(chat > 0)
			{
				dialog.chat_id = chat;						
				String title = titles.optString(i);
				long adminUid = admins.optLong(i);
				dialog.uidSend = uids.optLong(i);
				ArrayList<Long> u = new ArrayList<Long>();
				dialog.title = title;
				dialog.adminUid = adminUid;
				dialog.userCount = ucounts.optInt(i);
				String activeList = null;
				if(actives != null) {
					activeList = actives.optString(i);
				}
				
				// Members come from a comma-separated string; empty parts, zeros and non-numbers
				// are skipped: "5,,x,0,7" gives 5 and 7.
				if(activeList != null) {
					String[] parts = activeList.split(",");
					if(parts != null && parts.length != 0) {
						for(String part : parts) {
							if(part != null && part.length() != 0)
							{
								try {
									long member = Long.parseLong(part);
									if(member != 0) {
										u.add(member);
									}
								} catch(Exception ex) {}
							}
						}
					}
					dialog.usersActive = u;
				}							
			}
			else
			{
				long uid = uids.optLong(i);
				dialog.uid = uid;
			}
			
			result.add(dialog);
		}						
			
		return result;
	}
	
	public ArrayList<ChatMessage> parseMessages(JSONObject msg) {
		return parseMessages(msg, 0, 0);
	}
	
	public ArrayList<ChatMessage> parseMessages(JSONObject msg, long chat_id) {
		return parseMessages(msg, 0, chat_id);
	}
	
	/**
	 * Parallel column arrays with index 0 skipped. A non-zero dialog_chat_id sets the chat of every
	 * message. A non-zero dialog_uid replaces the uid of messages outside a chat.
	 */
	public ArrayList<ChatMessage> parseMessages(JSONObject msg, long dialog_uid, long dialog_chat_id) {
		if(msg == null) return null;
		ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>();			
		
		JSONArray mids = msg.optJSONArray("mid");
		JSONArray bodys = msg.optJSONArray("body");
		JSONArray uids = msg.optJSONArray("uid");
		JSONArray dates = msg.optJSONArray("date");
		JSONArray read_states = msg.optJSONArray("read");
		JSONArray outs = msg.optJSONArray("out");
		JSONArray attachs = msg.optJSONArray("attach");
		JSONArray fwds = msg.optJSONArray("fwd");		
		JSONArray geos = msg.optJSONArray("geo");
		JSONArray chats = msg.optJSONArray("chat");
		// All columns except "chat" are needed; if any is missing the whole block gives null.
		if(uids == null || geos == null || bodys == null || mids == null || uids == null || dates == null || read_states == null || outs == null || attachs == null || fwds == null) return null;
		
		HashMap<Long, Void> usersNeed = new HashMap<Long, Void>(); 

		int count = bodys.length();						
		
		for(int i = 1; i < count; i++) {
			long uid = uids.optLong(i);
			String body = bodys.optString(i);
			long date = dates.optLong(i);
			long mid = mids.optLong(i);
	
			boolean read_state = read_states.optInt(i) == 1;
			boolean out = outs.optInt(i) == 1;
			ArrayList<Attach> attachList = null;
			
			ArrayList<FwdMessage> fwd = parseFwd(usersNeed, fwds.optJSONArray(i));
			
			String attachStr = null;
			ReturnAttach a = createAttaches(attachs.optJSONArray(i), usersNeed);
			attachList = a.attachList;			
			// Some attachments, like a wall post, add text instead of an entry, and it is appended
			// to the body before trimming.
			if(a.body != null) body += " " + a.body;
			attachStr = a.attachStr;
			
			body = body.trim();
			ChatMessage message = new ChatMessage(); 
			String[] geo = parseGeo(geos.optJSONObject(i));
			if(geo != null && geo.length == 2) {
				message.latitude = geo[0];
				message.longtudegeo = geo[1];
				message.isGeo = true;
			}
			long chat_id = 0;
			if(dialog_chat_id != 0) {
				chat_id = dialog_chat_id;
			}
			else if(chats != null) {
				chat_id = chats.optLong(i, 0);
			}
			message.chat_id = chat_id;
			message.body = body;
			message.date = date;
			message.mid = mid;
			message.attachStr = attachStr;
			if(chat_id == 0 && dialog_uid != 0) {
				message.uid = dialog_uid;
			}
			else
			{
				message.uid = uid;
			}
			message.out = out;
			message.readState = read_state;
			message.attachs = attachList;
			message.fwd = fwd;
			messages.add(message);
		}			
		
		
		// Users named in forwarded messages but not cached are fetched in one batch.
		if(usersNeed.size() > 0)
		{
			downloadUsers(usersNeed);
		}
		
		return messages;
	}
	
	
	/**
	 * Nested forwards are parsed recursively with the same usersNeed map, so every unknown author
	 * at any depth is collected once, as map keys can't repeat.
	 */
	public ArrayList<FwdMessage> parseFwd(HashMap<Long, Void> usersNeed, JSONArray fwdMessage) {
		if(fwdMessage == null) return null;
		ArrayList<FwdMessage> fwd = new ArrayList<FwdMessage>();
		int count = fwdMessage.length();
		for(int i = 0; i < count; i++) {
			JSONObject fwdObj = fwdMessage.optJSONObject(i);
			if(fwdObj != null) {
				FwdMessage fwdmessage = new FwdMessage();
				fwdmessage.body = fwdObj.optString("body");
				
				long uid = fwdObj.optLong("uid");
				fwdmessage.uid = uid;
				fwdmessage.date = fwdObj.optLong("date");
				
				User u = getUserData(uid);
				fwdmessage.user = u;
				
				ReturnAttach a = createAttaches(fwdObj.optJSONArray("attachments"), usersNeed);
				ArrayList<Attach> attachs = a.attachList;
				fwdmessage.attachs = attachs;
				if(a.body != null) fwdmessage.body += " " + a.body;
				
				if(u.id == 0) {
					usersNeed.put(uid, null);
				}
				
				String[] geo = parseGeo(fwdObj.optJSONObject("geo"));
				if(geo != null && geo.length == 2) {
					fwdmessage.latitude = geo[0];
					fwdmessage.longtudegeo = geo[1];
					fwdmessage.isGeo = true;
				}
				
				JSONArray fwdParse = fwdObj.optJSONArray("fwd_messages");
				if(fwdParse != null) {
					fwdmessage.fwd = parseFwd(usersNeed, fwdParse);
				}
				fwd.add(fwdmessage);
			}
		}	
		return fwd;
	}
	
	/**
	 * The result of createAttaches: parsed attachments, extra body text from wall posts, and the
	 * summary text.
	 */
	private class ReturnAttach {
		String body = null;
		ArrayList<StaticClass.Attach> attachList = null;
		String attachStr = null;
		
	}
	/**
	 * Photos, documents, audio and video become entries; a wall post only adds a link to the body,
	 * and other types are skipped. With any attachments, and a screen present, the summary is the
	 * count followed by a fixed word.
	 */
	private ReturnAttach createAttaches(JSONArray attach,  HashMap<Long, Void> usersNeed)
	{
		ReturnAttach a = new ReturnAttach();
		ArrayList<StaticClass.Attach> attachList = a.attachList; 
		if(attach != null) {
			attachList = new ArrayList<StaticClass.Attach>();
			int countAttach = attach.length();
			String oldType = null;
			boolean one = true;
			for(int j = 0; j < countAttach; j++) {
				JSONObject attachOne = attach.optJSONObject(j);
				if(attachOne != null) {
					String type = attachOne.optString("type");
					if(type == null) continue;
					if(j == 0)
					{
						oldType = type;
					}
					else if(!oldType.equals(type))
					{
						one = false;
					}
					
					if(type.equals("photo")) {						
						JSONObject photoAttach = attachOne.optJSONObject("photo");
						Attach attachFinal = parseAttachImage(photoAttach);
						if(attachFinal != null) {
							attachList.add(attachFinal);
						}
					}
					else if(type.equals("doc")) {
						JSONObject docAttach = attachOne.optJSONObject("doc");
						Attach attachFinal = parseDoc(docAttach);
						if(attachFinal != null) {
							attachList.add(attachFinal);
						}
					}
					else if(type.equals("audio")) {
						JSONObject audioAttach = attachOne.optJSONObject("audio");
						Attach attachFinal = parseAudio(audioAttach);
						if(attachFinal != null) {
							attachList.add(attachFinal);
						}
					}
					else if(type.equals("wall")) {
						JSONObject wallAttach = attachOne.optJSONObject("wall");
						Attach attachFinal = parseWall(wallAttach, usersNeed);
						if(attachFinal != null) {
							WallAttach wall = (WallAttach) attachFinal.object;							
							a.body = "http://vk.com/wall"+wall.to_id+"_"+wall.id;
						}
					}
					else if(type.equals("video")) {
						JSONObject videoAttach = attachOne.optJSONObject("video");
						Attach attachFinal = parseVideo(videoAttach);
						if(attachFinal != null) {			
							attachList.add(attachFinal);
						}
					}
				}					
			}
			if(currentActivity != null) {
				if(one)
				{
					a.attachStr = countAttach + " вложений";
				}
				else
				{
					a.attachStr = countAttach + " вложений";
				}
			}
		}
		a.attachList = attachList;
		return a;
	}

	private Attach parseVideo(JSONObject video) {
		if(video == null) return null;
		int vid = video.optInt("vid");
		int owner_id = video.optInt("owner_id");
		String title = video.optString("title");
		String description = video.optString("description");
		int duration = video.optInt("duration");
		String image = video.optString("image");
		String image_big = video.optString("image_big");
		String image_small = video.optString("image_small");
		int views = video.optInt("views");
		long date = video.optLong("date");

		StaticClass.VideoAttach attach = new StaticClass.VideoAttach();
		attach.vid = vid;
		attach.owner_id = owner_id;
		attach.title = title;
		attach.description = description;
		attach.duration = duration;
		attach.image = image;
		attach.image_big = image_big;
		attach.image_small = image_small;
		attach.views = views;
		attach.date = date;
	
		Attach attachFinal = new Attach();
		attachFinal.type = AttachType.VIDEO;
		attachFinal.object = attach;
		
		return attachFinal;
	}

	/**
	 * Splits "coordinates" on spaces; callers use it only when there are exactly two parts.
	 */
	private String[] parseGeo(JSONObject geo) {
		if(geo == null) return null;
		return geo.optString("coordinates").split(" ");
	}

	/**
	 * Nested attachments go through createAttaches with the same usersNeed, so attachments of
	 * attachments are parsed too.
	 */
	private Attach parseWall(JSONObject wallAttach,	HashMap<Long, Void> usersNeed) {
		if(wallAttach == null) return null;
		int id = wallAttach.optInt("id");
		int to_id = wallAttach.optInt("to_id");
		int from_id = wallAttach.optInt("from_id");
		int date = wallAttach.optInt("date");
		String text = wallAttach.optString("text");
		ArrayList<Attach> attachmentsArr = null;
		JSONArray attachments = wallAttach.optJSONArray("attachments");
		if(attachments != null) {
			ReturnAttach a = createAttaches(attachments,  usersNeed);
			attachmentsArr = a.attachList; 
		}
		
		String[] geo = parseGeo(wallAttach.optJSONObject("geo"));
		String latitude = null;
		String longitudegeo = null;
		boolean isGeo = false;
		if(geo != null && geo.length == 2) {
			latitude = geo[0];
			longitudegeo = geo[1];
			isGeo = true;
		}

		// For vk or widget sources the data field is kept, for other types the type name.
		JSONObject postSourceObject = wallAttach.optJSONObject("post_source");
		String post_source = null;
		if(postSourceObject != null) {
			String type = postSourceObject.optString("type");
			if(type != null && type.equals("vk") || type.equals("widget")) {
				String data = postSourceObject.optString("data");
				if(data != null) {
					post_source = data;
				}
				else
				{
					post_source = type;
				}
			}
			else {
				post_source = type;
			}
		}
		
		int signer_id = wallAttach.optInt("signer_id");
		int copy_owner_id = wallAttach.optInt("copy_owner_id");
		int copy_post_id = wallAttach.optInt("copy_post_id");
		String copy_text = wallAttach.optString("copy_text");

		WallAttach attach = new StaticClass.WallAttach();
		attach.attachments = attachmentsArr;
		attach.copy_owner_id = copy_owner_id;
		attach.copy_post_id = copy_post_id;
		attach.copy_text = copy_text;
		attach.date = date;
		attach.from_id = from_id;
		attach.id = id;
		attach.latitude = latitude;
		attach.longitudegeo = longitudegeo;
		attach.isGeo = isGeo;
		attach.post_source = post_source;
		attach.signer_id = signer_id;
		attach.text = text;
		attach.to_id = to_id;

		Attach finalAttach = new StaticClass.Attach();
		finalAttach.type = AttachType.WALL;
		finalAttach.object = attach;
		return finalAttach;
	}
	
	
	private Attach parseAudio(JSONObject audioAttach) {
		if(audioAttach == null) return null;

		int aid = audioAttach.optInt("aid");
		int owner_id = audioAttach.optInt("owner_id");
		String performer = audioAttach.optString("performer");
		String title = audioAttach.optString("title");
		int duration = audioAttach.optInt("duration");
		String url = audioAttach.optString("url");

		AudioAttach aAttach = new AudioAttach();
		aAttach.aid = aid;
		aAttach.owner_id = owner_id;
		aAttach.title = title;
		aAttach.duration = duration;
		aAttach.url = url;
		aAttach.performer = performer;		

		Attach attach = new StaticClass.Attach();
		attach.type = StaticClass.AttachType.AUDIO;
		attach.object = aAttach;

		return attach;
	}
	
	private Attach parseDoc(JSONObject docAttach) {
		if(docAttach == null) return null;						
		int did = docAttach.optInt("did");
		int owner_id = docAttach.optInt("owner_id");
		String title = docAttach.optString("title");
		int size = docAttach.optInt("size");
		String ext = docAttach.optString("ext");
		String url = docAttach.optString("url");

		DocAttach dAttach = new DocAttach();
		dAttach.did = did;
		dAttach.owner_id = owner_id;
		dAttach.title = title;
		dAttach.size = size;
		dAttach.ext = ext;
		dAttach.url = url;		

		Attach attach = new StaticClass.Attach();
		attach.type = StaticClass.AttachType.DOC;
		attach.object = dAttach;

		return attach;
	}
	
	/**
	 * Returns null when there is no photo object, no sizes array, or no size with a URL.
	 */
	private Attach parseAttachImage(JSONObject photoAttach) {
		if(photoAttach != null)
		{
			int pid = photoAttach.optInt("pid");
			int aid = photoAttach.optInt("aid");
			int owner_id = photoAttach.optInt("owner_id");
			JSONArray sizes = photoAttach.optJSONArray("sizes");
			ArrayList<PhotoSize> sizesPhoto = new ArrayList<PhotoSize>();
			if(sizes != null) {
				int countSizes = sizes.length();
				JSONObject sizePhotoObj = null;
				for(int c = 0; c < countSizes; c++) {
					sizePhotoObj = sizes.optJSONObject(c);
					if(sizePhotoObj != null) {
						String url = sizePhotoObj.optString("src");
						int width = sizePhotoObj.optInt("width", 0);
						int height = sizePhotoObj.optInt("height", 0);
						String type = sizePhotoObj.optString("type", null);
						// When the server gives no width, one is taken from the size's type
						// letter, so the choice below can still compare sizes.
						if(width == 0 && type != null) {
							if(type.equals("s"))		width = 75;
							else if(type.equals("m"))	width = 130;
							else if(type.equals("x"))	width = 604;
							else if(type.equals("y"))	width = 807;
							else if(type.equals("z"))	width = 1280;
							else if(type.equals("w"))	width = 2560;
							else if(type.equals("o"))	width = 130;
							else if(type.equals("p"))	width = 200;
							else if(type.equals("q"))	width = 320;
							else if(type.equals("r"))	width = 510;							
						}
						if(url != null) {
							PhotoSize photoSize = new PhotoSize();											
							photoSize.url = url;
							photoSize.height = height;
							photoSize.width = width;
							sizesPhoto.add(photoSize);
						}
					}
				}
								
				if(sizesPhoto.size() > 0) {
					
                	// Sorted from narrowest to widest, so the walk below meets sizes in rising
                	// order.
                	Collections.sort(sizesPhoto, new Comparator<PhotoSize>() {
                        @Override
                        public int compare(PhotoSize lhs, PhotoSize rhs) {
                                return lhs.width > rhs.width ? 1 : -1;
                        }
					});
                	
                	String big = null;
                	String small = null;
                	PhotoAttach attachResult = new PhotoAttach();
                	attachResult.aid = aid;
                	attachResult.owner_id = owner_id;
                	attachResult.pid = pid;
                	int widthInDialog = 0;
                	int needWidthInDialog = VKContest.attachWidthPhoto;
                	int needWidthInPhoto = VKContest.attachInPhoto;
                	int widthInPhoto = 0;
                	// Keeps taking wider sizes until one reaches the wanted width, ending at the
                	// narrowest that is wide enough or at the widest if none is. With widths 75,
                	// 130, 604 and 130 wanted: 75 is taken, then 130, and 604 isn't.
                	for(PhotoSize size : sizesPhoto) {
                		int sizeWidth = size.width;
                		String url = size.url;
                		if(sizeWidth > widthInDialog && widthInDialog < needWidthInDialog) {
                			widthInDialog = sizeWidth;
                			small = url;
                		}
                		if(sizeWidth > widthInPhoto && widthInPhoto < needWidthInPhoto) {
                			widthInPhoto = sizeWidth;
                			big = url;
                		}
                	}
                	attachResult.small = small;
                	attachResult.big = big;
                	Attach attach = new StaticClass.Attach();
                	attach.object = attachResult;
					attach.type = AttachType.PHOTO;
					return attach;
                } 								
			}						
		}	
		return null;
	}
	public ArrayList<User> parseUsers(JSONObject response) {
		return parseUsers(response, -1);
	}
	
	/**
	 * Parallel column arrays from index 0, unlike messages and dialogs. All columns but "status"
	 * must be present, or the result is null. A statusD other than -1 sets every user's status;
	 * otherwise the status column is used, or 3 when it is absent.
	 */
	public ArrayList<User> parseUsers(JSONObject response, int statusD) {
		JSONArray uids = response.optJSONArray("uid");
		JSONArray first_names = response.optJSONArray("first");
		JSONArray last_names = response.optJSONArray("last");
		JSONArray onlines = response.optJSONArray("online");
		JSONArray photos = response.optJSONArray("photo");
		JSONArray sexs = response.optJSONArray("sex");
		JSONArray photosBig = response.optJSONArray("big");
		JSONArray statuss = response.optJSONArray("status");
		JSONArray cans = response.optJSONArray("can");
		if(	uids != null && first_names != null && last_names != null && onlines != null && 
				photos != null && sexs != null && photosBig != null && cans != null) {
			ArrayList<User> users = new ArrayList<User>();				
			int count = uids.length();
			for(int i = 0; i < count; i++) {
				int uid = uids.optInt(i);
				String first_name = first_names.optString(i);
				String last_name = last_names.optString(i);
				boolean online = onlines.optInt(i) == 1;
				String photo = photos.optString(i);
				// Only sex value 1 clears the male flag; any other value, missing included, counts
				// as male.
				boolean male = sexs.optInt(i) != 1;
				String photoBig = photosBig.optString(i);
				boolean can = cans.optInt(i) == 1;
				
				User user = new User();
				user.firstName = first_name;
				user.lastName = last_name;
				user.id = uid;
				user.setFlags(online, male, can);
				user.photo = photo;
				user.photoBig = photoBig;
				if(statusD != -1) {
					user.status = statusD;
				}
				else
				{
					user.status = (statuss != null) ? statuss.optInt(i) : 3;
				}
				users.add(user);
			}
			return users;
		}
		return null;
	}
	
	public long getCurrentUserId() {
		return Api.getInstance().getUid();
	}
	
	/**
	 * Own messages from long poll, kept until onMeMessageGot files them.
	 */
	private ArrayList<ChatMessage> myMessages = new ArrayList<ChatMessage>();
	private ArrayList<ChatMessage> sendMessage = new ArrayList<ChatMessage>();
	
	// Синхронизирует свои сообщения, которых ещё нет в кэше
	private void onMeMessageGot() {
		Log.i("test","test "+myMessages.size());
		sendMessage.clear();
		for(ChatMessage msg : myMessages) {
			long mid = msg.mid;
			ChatMessage cached = getMessageData(mid);
			if(cached == null)
			{
				sendMessage.add(msg);
				Log.i("test","test null");
			}
			else
			{
				Log.i("test","test not-null");
			}
		}
		myMessages.clear();
		if(sendMessage.size() > 0)
		{
			MessagesSynchronized(sendMessage);
			currentActivity.onMyMessageGot(sendMessage);
		}			
	}
	
	/**
	 * Everything runs on the UI thread so the buffers and screen calls stay on one thread.
	 * ownMessages must be non-null. Own messages, new messages or deletions set the fail flag,
	 * which ends with onFailUpdate.
	 */
	public void LongPoll(final ArrayList<StaticClass.ChatMessage> ownMessages, 
			final ArrayList<StaticClass.ChatMessage> newMessages, 
			final ArrayList<LongPoll.WriteMessageInfo> writeMessages,
			final boolean notify,
			final int deleteCount		
		)
	{		
		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				boolean fail = false;
				for(ChatMessage msg : ownMessages) {
					myMessages.add(msg);
					fail = true;
				}				
				onMeMessageGot();
			
				if(newMessages != null && newMessages.size() != 0)
				{
					currentActivity.onMessagesGot(-1, newMessages, 0);
					fail = true;
				}
				if(writeMessages != null && writeMessages.size() != 0)
				{
					currentActivity.onWriteMessages(writeMessages);
				}
				if(notify)
				{
					currentActivity.onInvalidateListView();		
				}
				if(deleteCount != 0)
				{
					fail = true;
					currentActivity.onNotifyChangeData();
				}
				if(fail)
				{
					currentActivity.onFailUpdate();
				}
			}
		});
	}
	
	private static HiApi instance = null;
	
	/**
	 * Built lazily on first use; there is no locking, so the first call should happen on one
	 * thread.
	 */
	public static HiApi getInstance() {
		if(instance == null) {
			instance = new HiApi();
		}
		return instance;
	}
	
	/**
	 * Удаленный вызов методов VKApi
	 */
	private enum HiApiMethod  {
		SET_MESSAGE_ACTIVITY, FRIENDS_GET, LOGIN, MESSAGES_SHOW_GET, GET_SYSTEM_INFO, GET_DIALOGS, 
		SEND_MESSAGE, MARK_AS_READ, SEARCH_START, FRIENDS_FUNCRION, DELETE_MESSAGES, USERS_LOAD,
		UPLOADPHOTO, DELETE_DIALOG, CONTACTS, CREATE_DIALOG, SEARCH_USERS, UPDATE_DIALOG, CHANGE_TITLE,
		CHAT_USER, CHAT_DELETE_USER, REGISTER_TOKEN, getRequestFriends, VIDEO_GET, UPLOADAVA, SEARCH_DIALOGS
	}
	
	/**
	 * Base of all requests: the constructor records the screen in front and the current session
	 * hash. It doubles as the UI callback, with a run that does nothing unless overridden.
	 */
	private class HiApiRunnable implements Runnable {
		public VkActivity receiver = null;
		public String hash = null;
		public HiApiMethod type = null;
		public boolean fromCache = true;
		
		public HiApiRunnable() {
			receiver = currentActivity;
			hash = HiApi.this.hashkey;
		}
		
		@Override
		public void run() {
			
		}		
	}
	
	/**
	 * Orders friends by first name plus last name, ignoring case; it needs both items to carry a
	 * user.
	 */
	private class IgnoreCaseComparator implements Comparator<StaticClass.ContactItem>{        
	    @Override
	    public int compare(ContactItem frA, ContactItem frB){
	    	StaticClass.User u1 = frA.user;
	    	StaticClass.User u2 = frB.user;
	    	String f1 = u1.firstName + u1.lastName;
	    	String f2 = u2.firstName + u2.lastName;
	        return f1.compareToIgnoreCase(f2);
	    }
	}
	
	/**
	 * Orders contacts by first name only, ignoring case; both items need a contact with a non-null
	 * first name.
	 */
	private class IgnoreCaseComparatorContacts implements Comparator<StaticClass.ContactItem>{        
	    @Override
	    public int compare(ContactItem frA, ContactItem frB){
	    	Contact c1 = frA.contact;
	    	Contact c2 = frB.contact;
	    	String f1 = c1.firstname;
	    	String f2 = c2.firstname;
	        return f1.compareToIgnoreCase(f2);
	    }
	}
}
