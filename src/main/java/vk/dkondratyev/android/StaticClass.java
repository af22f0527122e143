/*
 * Holds the plain data records the rest of the program passes around: dialog list rows, messages,
 * forwarded messages, users, search and contact rows, and attachment payloads. Most are
 * Serializable so they can be stored or passed whole. Their transient fields hold per-screen
 * caches, such as a resolved User or a formatted date, which are left out when an object is
 * serialized. The update methods copy a freshly loaded record into an existing instance, so
 * anything holding that instance sees the new data. The clone methods produce detached copies.
 */
package vk.dkondratyev.android;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class StaticClass {

	public static class Attach implements Serializable {
		private static final long serialVersionUID = 1L;
		public AttachType type = null;
		public Object object = null;
	}
	/**
	 * type marks whether the row is a real dialog or a search or loader placeholder, and it
	 * defaults to DIALOG when the no-argument constructor is used.
	 */
	public static class ChatDialog implements Serializable { // диалог в списке
		private static final long serialVersionUID = 1L;
		enum DialogType { UNKNOWN, DIALOG, SEARCH, LOADER };
		public DialogType type = DialogType.DIALOG;   
		public long uid = 0;  //от кого последнее смс
		public long chat_id = 0;
		public String title = null; //title конфы
		public long adminUid = 0;
		public ArrayList<Long> usersActive = null;
		public ArrayList<Long> users = null;
		public ArrayList<Boolean> delete = null;
		public int userCount = 0;
		public long lastMid = 0;
		public String body = "";
		public long date = 0;
		public boolean readState = false;
		
		public long uidSend = 0; 
		public boolean out = false;
		/**
		 * These caches are not written during serialization, so after deserialization they are
		 * null and must be filled again through the setters below.
		 */
		public transient User u = null;
		public transient String usersAvatars = null;
		public transient String dateCache = null;
		public String attachStr = null;
		/**
		 * Time in milliseconds of the last accepted setUsersAvatars call; it starts at 0, so the
		 * first call is always accepted.
		 */
		public long lastupdatetime = 0;
		
		
		
		public ChatDialog(DialogType t) {
			this.type = t;
		}		
		public ChatDialog() {
		}
		public void setCacheUser(User u) {
			this.u = u;
		}
		/**
		 * Accepts a new avatar string at most once per hour, since 1000*60*60 = 3,600,000 ms. With
		 * lastupdatetime 10,000, a call at 3,610,000 is ignored and one at 3,610,001 is stored. An
		 * ignored call keeps the previous value.
		 */
		public void setUsersAvatars( String usersAvatars) {
			long time = System.currentTimeMillis();
			if ( this.lastupdatetime + 1000*60*60 < time ) {
				Log.i("users", "avatar");
				this.usersAvatars = usersAvatars;
				lastupdatetime = time;
			}
			
		}
		public void setDateCache(String dateCache) {
			this.dateCache = dateCache;
		}
		
		/**
		 * Copies a freshly loaded dialog into this instance. The three lists are refilled in
		 * place, so they keep their identity. A null list in the source leaves the current list
		 * untouched rather than clearing it. type, uidSend, attachStr, lastupdatetime and the
		 * transient caches are not copied.
		 */
		public void updateDialog(ChatDialog dialog) {
			uid = dialog.uid;
			chat_id = dialog.chat_id;
			title = dialog.title;
			adminUid = dialog.adminUid;
			if ( dialog.usersActive != null ) {
				if ( usersActive != null)
					usersActive.clear();
				else
					usersActive = new ArrayList<Long>();
				for ( Long u : dialog.usersActive)
					usersActive.add(u);
			}
			if ( dialog.users != null ) {
				if ( users != null)
					users.clear();
				else
					users = new ArrayList<Long>();
				users.addAll(dialog.users);
			}

			if ( dialog.delete != null ) {
				if ( delete != null)
					delete.clear();
				else
					delete = new ArrayList<Boolean>();
				delete.addAll(dialog.delete);
			}
			userCount = dialog.userCount;
			lastMid = dialog.lastMid;
			body = dialog.body;
			date = dialog.date;
			readState = dialog.readState;
			out = dialog.out;
		}
		
		/**
		 * Builds a detached copy whose lists are duplicated with ArrayList.clone. Their Long and
		 * Boolean elements are immutable, so adding to or removing from one list never affects the
		 * other. type, uidSend, attachStr, lastupdatetime and the transient caches keep their
		 * defaults in the copy, so its type is DIALOG.
		 */
		public ChatDialog clone() {
			ChatDialog newDialog = new ChatDialog();
			newDialog.uid = this.uid;
			newDialog.chat_id = this.chat_id;
			newDialog.title = this.title;
			newDialog.adminUid = this.adminUid;
			if ( this.usersActive != null )
				newDialog.usersActive = (ArrayList<Long>)this.usersActive.clone();
			if ( this.users != null )
				newDialog.users = (ArrayList<Long>)this.users.clone();
			if ( this.delete != null )
				newDialog.delete = (ArrayList<Boolean>)this.delete.clone();
			
			newDialog.userCount = this.userCount;
			newDialog.lastMid = this.lastMid;
			newDialog.body = this.body;
			newDialog.date = this.date;
			newDialog.readState = this.readState;
			newDialog.out = this.out;
			return newDialog;
		}
	}
	
	/**
	 * A row in search results, where type says whether it shows a message, a user, a dialog or a
	 * loading placeholder. Unlike the ChatDialog and ChatMessage it can reference, it is not
	 * Serializable.
	 */
	public static class SearchDialogItem {
		public SearchDialogType type = null;
		public long uid = 0;
		public long chat_id = 0;
		public long mid = 0;
		public ChatMessage msg = null;
		public ChatDialog dialog = null;
		public String usersAva = null;
		public String title = null;
		public String body = "";
		public String attachStr = "";
		public long date;
		public boolean online = false;
		public boolean isRead;

		public SearchDialogItem(SearchDialogType t) {
			this.type = t;
		}
	}
	
	public enum SearchDialogType {
		message, user, dialog, LOADING
	}
	
	public static enum AttachType {
		PHOTO, DOC, AUDIO, WALL, VIDEO
	}

	public static class ChatMessage implements Serializable { // одно сообщение в списке
		private static final long serialVersionUID = 1L ;
		public enum Type { loading, lasttime, message, writeMessage, DATE  } 
		/**
		 * Because this field is transient, deserialization does not restore it, and field
		 * initializers do not run then, so a deserialized message has a null type rather than
		 * message.
		 */
		public transient Type type = Type.message;		
		public long mid = 0;
		public long chat_id = 0;
		public long uid = 0;
		public String body = "";
		public long date = 0;
		public boolean readState = true;
		public String guid = "";
		public boolean out = true;
		public boolean send = false;
		public ArrayList<Attach> attachs = null;
		public boolean delete = false; 
		public ArrayList<FwdMessage> fwd = null;
		public String latitude = null;
		public String longtudegeo = null;
		public boolean isGeo = false;
		public transient long lastupdatetime = 0;

		public transient ChatDialog dialog = null;
		public String attachStr = null;
		
		/**
		 * Overwrites this message with newMessage, and a null argument changes nothing. attachs
		 * and fwd are taken by reference, while attachStr, type, dialog and lastupdatetime keep
		 * their current values.
		 */
		public void updateMessages(ChatMessage newMessage) {
			if ( newMessage != null ) {
				mid = newMessage.mid;
				chat_id = newMessage.chat_id;
				uid = newMessage.uid;
				body = newMessage.body;
				date = newMessage.date;
				readState = newMessage.readState;
				guid = newMessage.guid;
				fwd = newMessage.fwd;
				
				out = newMessage.out;
				// A message already marked as sent stays sent while the incoming copy is unread.
				// For example, send true with newMessage.readState false keeps true, while
				// readState true takes newMessage.send whatever it is.
				if ( send && newMessage.readState == false )
					send = true ;
				else
					send = newMessage.send;
				
				attachs = newMessage.attachs;
				
				delete = newMessage.delete; 

				latitude = newMessage.latitude; 
				longtudegeo = newMessage.longtudegeo;
				isGeo = newMessage.isGeo ;
			
			}
		}

		 /**
		  * attachs and fwd are shared with the clone, not copied.
		  */
		 public ChatMessage clone() {
			ChatMessage res = new ChatMessage();
			res.mid = this.mid;
			res.chat_id = this.chat_id;
			res.uid = this.uid;
			res.body = this.body;
			res.date = this.date;
			res.readState = this.readState;
			res.guid = this.guid;
			res.out = this.out;
			res.send = this.send;
			res.attachs = this.attachs;
			res.fwd = this.fwd;
			res.attachStr = this.attachStr;
			res.delete = this.delete;
			res.latitude = this.latitude;
			res.longtudegeo = this.longtudegeo;
			res.isGeo = this.isGeo ;
			return res;
		}

	}

	public static class DateListMessage {
		int days = 0;
		int month = 0;
		int year = 0;
		
	}
	
	/**
	 * Forwarded messages can nest through fwd, forming a tree that ends wherever fwd is null.
	 */
	public static class FwdMessage implements Serializable { // пересланное сообщение
		private static final long serialVersionUID = 1L ;

		public long uid = 0;
		public String body = "";
		public long date = 0;
		public ArrayList<FwdMessage> fwd = null;
		public String latitude = null;
		public String longtudegeo = null;
		public boolean isGeo = false;

		public transient User user = null;
		public ArrayList<Attach> attachs = null;

	}
	
	/**
	 * The defaults describe an unknown user, and flags starts at 1, so a fresh User has only the
	 * can bit set.
	 */
	public static class User implements Serializable {
		private static final long serialVersionUID = 1L;
		public long id = 0;
		public String firstName = "Deleted";
		public String lastName = "Deleted";
		public String photo = "";
		public String photoBig = "";		
		/**
		 * Bit field: 0x04 is online, 0x02 is male and 0x01 is can. It is read through the getters
		 * below and written by setCan and setFlags.
		 */
		public byte flags = 1;
		public int status = 0;
		public long lastTime = 0;
		public String phone = null;  // if exist
		
		/**
		 * Copies every field from u, except that a null phone keeps the current one, since phone
		 * is only present when known.
		 */
		public void updateUser(User u) {
			id = u.id;
			firstName = u.firstName;
			lastName = u.lastName;
			photo = u.photo;
			photoBig = u.photoBig;
			flags = u.flags;
			status = u.status;
			lastTime = u.lastTime;
			if ( u.phone != null )
				phone = u.phone;
		}
		
		public boolean getOnline() {
			return ((flags & 0x04) != 0 );
		}
		public boolean getMale() {
			return ((flags & 0x02) != 0 );
		}
		public boolean getCan() {
			return ((flags & 0x01) != 0 );
		}
		/**
		 * Sets or clears bit 0 only. Clearing ANDs with 0xfe, so flags 7 (online, male, can)
		 * becomes 6.
		 */
		public void setCan(boolean c) {
			if ( c )
				flags |= 0x01;
			else
				flags &= 0xfe;
		}
		
		public User clone() {
			User u = new User();
			u.id = id;
			u.firstName = firstName;
			u.lastName = lastName;
			u.photo = photo;
			u.photoBig = photoBig;
			u.flags = flags;
			u.status = status;
			u.lastTime = lastTime;
			u.phone = phone;
			return u;
		}
		/**
		 * Rebuilds all bits from scratch; for example, online and can without male give 4 + 1 = 5.
		 */
		public void setFlags(boolean online, boolean male, boolean can) {
			flags = 0;
			if ( online)
				flags += 4;
			if ( male )
				flags += 2;
			if ( can ) 
				flags += 1;
		}
		
	}
	


	public static class AudioAttach implements Serializable {
		private static final long serialVersionUID = 1L;
		int aid = 0;
		int owner_id = 0;
		String performer = null;
		String title = null;
		int duration = 0;
		String url = null;
	}

	public static class DocAttach implements Serializable {
		private static final long serialVersionUID = 1L;
		int did = 0;
		int owner_id = 0;
		String title = null;
		int size = 0;
		String ext = null;
		String url = null;
		String thumb = null;
		File cacheFile = null;
		boolean startDownload = false;
		HiApi.DownloadFile downaloder = null;
	}
	public static class PhotoAttach implements Serializable {
		private static final long serialVersionUID = 1L;
		long pid = 0;
		long aid = 0;
		long owner_id = 0;
		
		String small = "";
		String big = "";
		
	}

	public static class PhotoSize implements Serializable {
		private static final long serialVersionUID = 1L;
		
		String url = "";
		int width = 0;
		int height = 0;
		
	}
	public static class VideoAttach implements Serializable {
		private static final long serialVersionUID = 1L;
		int vid = 0;
		int owner_id = 0;
		String title = "";
		String description = "";
		int duration = 0;
		String image = null;
		String image_big = null;
		String image_small = null;

		int views = 0;
		long date = 0;
	}


	/**
	 * attachments uses the same Attach wrapper as messages, so a wall post can itself carry
	 * photos, documents, audio, video or another wall post.
	 */
	public static class WallAttach implements Serializable {
		private static final long serialVersionUID = 1L;
		
		int id = 0;
		int to_id = 0;
		int from_id = 0;
		int date = 0;
		String text = null;
		ArrayList<Attach> attachments = null;
		boolean isGeo = false;
		String latitude = null;
		String longitudegeo = null;
		String post_source = null;
		int signer_id = 0;
		int copy_owner_id = 0;
		int copy_post_id = 0;
		String copy_text = null;
	}
	
/**
 * A row of the contact list whose kind is fixed by the constructor: no argument gives SEARCH, a
 * Character gives a LABEL header for that letter, and a User gives FRIEND. A FRIEND row copies the
 * user id into uid, and with a null user, user stays null and uid stays 0.
 */
public static class ContactItem {
	public enum ContactType { FRIEND, LABEL, SEARCH, CONTACT, INVITE };
	public ContactType type = null;
	public Character letter = null;
	public long uid = 0;
	public User user = null;
	public ContactsApi.Contact contact = null;
	
	public ContactItem() {
		type = ContactType.SEARCH;
	}
	public ContactItem(Character label) {
		letter = label;
		type = ContactType.LABEL;
	}
	public ContactItem(User user) {
		if ( user != null ) {
			this.user = user;
			uid = user.id;
		}
		type = ContactType.FRIEND;
	}
}

}
