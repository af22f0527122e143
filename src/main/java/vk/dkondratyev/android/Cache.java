/*
 * Keeps dialogs, users and message-to-chat links in memory and persists each cache to its own
 * app-private file with Java serialization. CacheBase does the writing and reading; subclasses
 * give the file name and may return a snapshot for writing. A Limiter throttles writes to at most
 * one per second per cache. Caches load from their file lazily on first read. Users are spread
 * over ten shards by id modulo 10, each with its own file and lock. A MessagesCache built with a
 * links cache fills that cache from the messages it loads.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.TreeMap;

public class Cache {
	public static class CacheBase implements Serializable {
		public transient boolean changed = false;
		
		public String getCacheFilename() {
			return "default.cache";
		}
		
		/**
		 * The default writes the live object itself; subclasses override this to serialize a
		 * separate snapshot.
		 */
		public CacheBase getCopy() {
			return this;
		}
		
		public void saveToCache() {
			changed = false;
			CacheBase copy = getCopy();
			copy.writeToFile();
		}
		
		public void writeToFile() {
			changed = false;
			// Writing goes through the current activity; without one, nothing is written and only
			// the failure is logged.
			VkActivity activity = HiApi.getInstance().getCurrentActivity();
			String filename = getCacheFilename();
			if(activity != null) {
				try {
					FileOutputStream fos = activity.openFileOutput(filename, Context.MODE_PRIVATE);
					ObjectOutputStream os = new ObjectOutputStream(fos);
					os.writeObject(this);
					os.close();
					activity.debug("CacheBase success writing to file: " + filename);
					// Returning here is what skips the failure log below.
					return;
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				} catch(InvalidClassException e) {
					Log.e("vk.cache", "InvalidClassException: " + filename);
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
			Log.e("vk.cache", "failed writing cache to file: " + filename);
		}
		
		/**
		 * Returns null on any caught failure, including a missing file. The cast is unchecked, so
		 * a wrong stored type only surfaces as a ClassCastException where the caller assigns the
		 * result.
		 */
		public <T> T loadFromCache() {
			String filename = getCacheFilename();
			Log.i("vk.cache", "loading from cache: " + filename);
			FileInputStream fis;
			try {
				fis = VKContest.context.openFileInput(filename);
				ObjectInputStream ois = new ObjectInputStream(fis);
				T res = (T)ois.readObject();
				ois.close();
				Log.d("vk.cache", "load_from_file ok: " + filename);
				return res;
			} catch(FileNotFoundException e) {
				Log.e("vk.cache", "FileNotFoundException: " + filename);
			} catch(InvalidClassException e) {
				Log.e("vk.cache", "InvalidClassException: " + filename);
			} catch(IOException e) {
				e.printStackTrace();
			} catch(ClassNotFoundException e) {
				e.printStackTrace();
			} catch(IllegalArgumentException e) {
				e.printStackTrace();
			} catch (StackOverflowError e) {
				Log.e("vk", "filename:"+filename);
				e.printStackTrace();
			}
			Log.e("vk.cache", "load_from_file failed: " + filename);
			return null;
		}
		
		/**
		 * Logs every file in the app's private directory with its absolute path and size.
		 */
		public void dbg() {
			String []files = VKContest.context.getApplicationContext().fileList();
			for(String s : files) {
		        File dir = VKContest.context.getFilesDir();
		        File file = new File(dir, s);
		        Log.d("vkdebug", " - " + file.getAbsolutePath() + " (" + file.length());
			}
		}
	}
	
	public static class DialogCache extends CacheBase {
		private static final long serialVersionUID = 1L;
		public static final String CACHE_FILENAME = "lastdialogs.cache";
		public int dialogs_count = 0;
		public ArrayList<StaticClass.ChatDialog> dialogs = null;
		/**
		 * Transient fields are not restored by deserialization, so a loaded instance has no
		 * limiter. Every loader here reads only the data fields of the loaded object, so that
		 * limiter is never used.
		 */
		public transient Limiter dialogsWriteLimiter = new Limiter(1000);

		/**
		 * Keeps the given list by reference. A write happens only if the limiter allows it, so a
		 * call within a second of the last write leaves this change on disk until a later allowed
		 * call.
		 */
		public void setLastDialogs(ArrayList<StaticClass.ChatDialog> l, int dialogs_count) {
			changed = true;
			Log.i("vk.cache", "setLastDialogs");
			this.dialogs = l;
			this.dialogs_count = dialogs_count;
			if(dialogsWriteLimiter.allowed()) {
				saveToCache();
			}
		}
		
	    /**
	     * On the first call this loads from file; if there is no stored copy, it falls back to an
	     * empty list that later calls keep returning.
	     */
	    public ArrayList<StaticClass.ChatDialog> getLastDialogs() {
			Log.i("vk.cache", "getLastDialogs");
			ArrayList<StaticClass.ChatDialog> res;
			res = dialogs;
			if(res == null) {
				DialogCache stored = loadFromCache();
				if(stored != null) {
					dialogs_count = stored.dialogs_count;
					dialogs = stored.dialogs;
				} else
					dialogs = new ArrayList<StaticClass.ChatDialog>();
			}
			return dialogs;
		}
		
		public int getDialogsCount() {
			return dialogs_count;
		}

		@Override
		public String getCacheFilename() {
			return CACHE_FILENAME;
		}
	}
	
	/**
	 * Strictly greater than: with limit 1000, a call exactly 1000 ms after the last allowed one is
	 * refused and one at 1001 ms passes. The first call always passes because lasttime starts at
	 * 0.
	 */
	public static class Limiter {
		long lasttime = 0;	// время последней разрешённой операции
		long limit = 0;	//ограничение, милисекунды
		
		public Limiter(long l) {
			limit = l;
		}
		
		public boolean allowed() {
			long now = System.currentTimeMillis();
			if((now - lasttime) > limit) {
				lasttime = now;
				return true;
			} else
				return false;
		}
	}
	
	public static class InUsersCache extends CacheBase {

		private static final long	serialVersionUID	= 1L;
		/**
		 * Not final, because UsersCache appends a shard digit; it is serialized along with the
		 * users.
		 */
		public String CACHE_FILENAME = "users.cache";
		public HashMap<Long, StaticClass.User> users = null;
		public transient Limiter usersWriteLimiter = new Limiter(1000);
		private transient boolean loaded = false;

		/**
		 * Copies the map so the written object is unaffected by later puts; the User objects
		 * themselves are shared with the live cache.
		 */
		@Override
		public CacheBase getCopy() {
			InUsersCache uc = new InUsersCache();
			uc.users = new HashMap<Long, StaticClass.User>();
			uc.users.putAll(users);
			uc.CACHE_FILENAME = CACHE_FILENAME;
			return uc;
		}
		
		/**
		 * getUsers makes sure the shard is loaded. An existing entry is merged in place via
		 * updateUser, so references other code holds to it stay current.
		 */
		public void setUser(StaticClass.User u) {
			changed = true;
			long id = u.id;
			HashMap<Long, StaticClass.User> h = getUsers();
			StaticClass.User user = h.get(id);
			if(user == null) { 
				users.put(id, u);
			} else {
				user.updateUser(u);
			}
		}
		
		public void setUsers(Collection<StaticClass.User> x) {
			Log.i("vk.cache", "setUsers");
			for(StaticClass.User u : x) {
				setUser(u);
			}
		}
		public void load() {
			if(loaded)
				return;
			loaded = true;
			// The last character of the file name is the shard digit.
			Log.i("vk","Loading user cache.. " + CACHE_FILENAME.charAt(CACHE_FILENAME.length()-1));
			
			InUsersCache stored = loadFromCache();
			if(stored != null) {
				users = stored.users;
			}
			if(users == null)
				users = new HashMap<Long, StaticClass.User>();
			Log.i("vk","Finished loading user cache.. " + CACHE_FILENAME.charAt(CACHE_FILENAME.length()-1));
		}
		
		public HashMap<Long, StaticClass.User> getUsers() {
			HashMap<Long, StaticClass.User> res;
			res = users;
			if(res == null) {
				load();
				res = users;
			}
			return res;
		}
		public StaticClass.User getUser(long uid) {
			HashMap<Long, StaticClass.User> h = getUsers();
			return h.get(uid);
		}

		@Override
		public String getCacheFilename() {
			return CACHE_FILENAME;
		}
	}
	

	public static class MessagesCache extends CacheBase {
		// Cache для сообщений
		public static final String ROOT = "msgscache1_";
		private static final long serialVersionUID = 1L;
		public long chat_id = 0;
		public transient String CACHE_DIR = null;
		public String CACHE_FILENAME = null;
		public TreeMap<Long, StaticClass.ChatMessage> messages = null;
		public transient Limiter messagesWriteLimiter = new Limiter(1000);
		private transient MessagelinksCache mlcache = null;
		
		/**
		 * Builds the file name from the last digit of chat_id: chat 1234 gives
		 * "msgscache1_4_1234". For -1234, Java's remainder is -4, giving "msgscache1_-4_-1234".
		 * This constructor loads nothing.
		 */
		public MessagesCache(long chat_id) {
			this.chat_id = chat_id;
			CACHE_DIR = ROOT + (chat_id % 10);
			CACHE_FILENAME = CACHE_DIR + "_" + chat_id;
		}
		
		/**
		 * Loads from file immediately and registers every loaded message in the links cache.
		 */
		public MessagesCache(long chat_id, MessagelinksCache mlcache) {
			this.mlcache = mlcache;
			this.chat_id = chat_id;
			CACHE_DIR = ROOT + (chat_id % 10);
			CACHE_FILENAME = CACHE_DIR + "_" + chat_id;
			tryLoadFromCache();
		}
		
		@Override
		public CacheBase getCopy() {
			// Uses the non-loading constructor, and reverse ordering so the snapshot iterates from
			// the highest mid down, like the live map.
			MessagesCache uc = new MessagesCache(chat_id);
			uc.messages = new TreeMap<Long, StaticClass.ChatMessage>(Collections.reverseOrder());
			uc.messages.putAll(messages);
			uc.CACHE_FILENAME = CACHE_FILENAME;
			return uc;
		}
		
		private void tryLoadFromCache() {
			MessagesCache stored = loadFromCache();
			if(stored != null) {
				messages = stored.messages;
				for(StaticClass.ChatMessage m : messages.values()) {
					// Links a private message to its uid and a chat message to the negated chat
					// id, so the sign tells the two apart; each link passes false, so it triggers
					// no write.
					mlcache.setMessageLink(m.mid, (m.chat_id==0 ? m.uid : -m.chat_id), false);
				}
			} else
				messages = new TreeMap<Long, StaticClass.ChatMessage>(Collections.reverseOrder());
		}
		
		// Возвращает true, если сообщение уже было в кеше и было обновлено
		public boolean setMessage(StaticClass.ChatMessage m, boolean trysave) {
			changed = true;
			long mid = m.mid;
			boolean code = false;
			// An existing message is updated in place instead of being replaced.
			StaticClass.ChatMessage message = messages.get(mid); 
			if(message != null) {
				code = true;
				message.updateMessages(m);
			} else
				messages.put(mid, m);
			if(trysave)
				TrySave();
			return code;
		}
		
		/**
		 * Passes false for every message, so a batch never triggers a write by itself.
		 */
		public void setMessages(Collection<StaticClass.ChatMessage> x) {
			Log.i("vk.cache", "setMessages");
			for(StaticClass.ChatMessage m : x) {
				setMessage(m, false);
			}
		}
		
		private void TrySave() {
			if(messagesWriteLimiter.allowed())
				saveToCache();
		}

		public TreeMap<Long, StaticClass.ChatMessage> getMessages() {
			return messages;
		}

		public StaticClass.ChatMessage getMessage(long mid) {
			TreeMap<Long, StaticClass.ChatMessage> h = getMessages();
			return h.get(mid);
		}

		@Override
		public String getCacheFilename() {
			return CACHE_FILENAME;
		}
	}
	
	public static class MessagelinksCache extends CacheBase {
		// Кеш привязки сообщения к чату. ключ - mid, результат - chatid
		public static final String CACHE_FILENAME = "messagelinks1.cache";
		private static final long serialVersionUID = 1L;
		public HashMap<Long, Long> messageLinks = null;
		public transient Limiter messagelinksWriteLimiter = new Limiter(1000);
		private transient boolean loaded = false;
		
		/**
		 * put returns the previous value. changed is set, and a throttled write attempted, only
		 * when the chat differs: re-linking mid 5 to the same chat does nothing further.
		 */
		public void setMessageLink(Long mid, Long chat_id, boolean trysave) {
			getMessagelinks();
			Long x = messageLinks.put(mid, chat_id);
			if(x == null ? chat_id != null : !x.equals(chat_id)) {
				changed = true;
				if(trysave)
					TrySave();
			}
		}
		
		private void TrySave() {
			if(messagelinksWriteLimiter.allowed())
				saveToCache();
		}

		public HashMap<Long, Long> getMessagelinks() {
			HashMap<Long, Long> res;
			res = messageLinks;
			if(res == null) {
				load();
				res = messageLinks;
			}
			return res;
		}

		public Long getChatidFromMid(long mid) {
			HashMap<Long, Long> h = getMessagelinks();
			return h.get(mid);
		}

		@Override
		public String getCacheFilename() {
			return CACHE_FILENAME;
		}
		
		public void load() {
			if(loaded)
				return;
			loaded = true;
			Log.i("vk", "Start loading messagelinks cache..");
			MessagelinksCache stored = loadFromCache();
			if(stored != null) {
				Log.i("vk", "loaded size: " + stored.messageLinks.size());
				messageLinks = stored.messageLinks;
			}
			if(messageLinks == null)
				messageLinks = new HashMap<Long, Long>();
			Log.i("vk", "Finish loading messagelinks cache..");
		}
	}
	
	/**
	 * Spreads users over ten InUsersCache shards, whose file names end in 0 to 9.
	 */
	public static class UsersCache {
		public InUsersCache[] caches = new InUsersCache[10];
		
		public UsersCache() {
			for(int i=0; i<10; i++) {
				InUsersCache cache = new InUsersCache();
				caches[i] = cache;
				cache.CACHE_FILENAME = cache.CACHE_FILENAME + i;
			}
		}
		
		public void setUser(StaticClass.User u) {
			if(u==null)
				return;
			// Folds negative remainders: id 37 maps to shard 7, id -25 to -5 and then 5, so ids 5
			// and -5 share a shard.
			int cid = (int)(u.id % 10);
			if(cid < 0)
				cid = -cid;
			InUsersCache c = caches[cid];
			// Locks only this shard, so calls on different shards do not block each other.
			synchronized(c) {
				c.setUser(u);
			}
		}
		
		public void setUsers(Collection<StaticClass.User> x) {
			for(StaticClass.User u : x) {
				setUser(u);
			}
		}
		
		public StaticClass.User getUser(long uid) {
			int cid = (int)(uid % 10);
			if(cid < 0)
				cid = -cid;
			InUsersCache c = caches[cid];
			synchronized(c) {
				return c.getUser(uid);
			}
		}
	}
	
	public static Cache instance = null;
	
    public MessagelinksCache messagelinksCache;
    public UsersCache usersCache;
	public DialogCache dialogCache;

    
	/**
	 * Created on first call and reused afterwards.
	 */
	final static public Cache getInstance() { 
		if(instance == null)
			instance = new Cache();
		return instance;
	}
	
	public Cache() {
		dialogCache = new DialogCache();
		usersCache = new UsersCache();
		messagelinksCache = new MessagelinksCache();
	}
}
