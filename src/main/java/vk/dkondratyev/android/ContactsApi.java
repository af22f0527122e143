/*
 * Reads the device's contacts into Contact objects, keeps them between runs as a JSON string
 * stored through VkActivity under the key "contacts", and gathers their phones and emails into
 * sets. getContacts queries the contacts, phone and email tables and joins their rows by contact
 * id. setContactsCached serializes a list and keeps it in the static cache, and getContactsCached
 * returns that cache or rebuilds a list from the stored string. Contact.serialize and unserialize
 * define the stored format, and the photo helpers decode a contact's picture from the contacts
 * provider.
 */
package vk.dkondratyev.android;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactsApi {
	/**
	 * In-memory list shared by all callers; it is set only by setContactsCached with a non-empty
	 * list and emptied by clearCache.
	 */
	public static ArrayList<Contact> cache = null;
	
	
	
	/**
	 * Returns the cache when it is set. Otherwise it parses the stored string on every call
	 * without filling the cache, so each such call builds new Contact objects. Returns null when
	 * nothing is stored or the string is not a JSON array; array entries that are not objects are
	 * skipped.
	 */
	public static ArrayList<Contact> getContactsCached(VkActivity ac) {
		ArrayList<Contact> contacts = null;
		
		if (cache != null) {
			contacts = cache;
		} else {
			String c = ac.getStr("contacts");
			
			if (c != null) {
				
				JSONArray array = null;
				
				try {
					array = new JSONArray(c);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (array != null) {
					contacts = new ArrayList<ContactsApi.Contact>();
					int count = array.length();
					for (int i = 0; i < count; i++) {
						JSONObject obj = array.optJSONObject(i);
						if (obj != null) {
							Contact cc = new Contact();
							cc.unserialize(obj);
							contacts.add(cc);
						}
					}
				}
			}
		}
		
		return contacts;
	}
	
	public static void setContactsCached(ArrayList<Contact> contacts, VkActivity ac) {
		// Passing the list that is already cached does nothing, so saving the same list again
		// skips the JSON write.
		if (cache != contacts) {
			// A null or empty list only passes null as the stored string; the cache field keeps
			// whatever it held.
			if (contacts == null || contacts.size() == 0) {
				ac.setStr("contacts", null);
			} else {
				cache = contacts;
				
				JSONArray array = new JSONArray();
				for (Contact contact : contacts) {
					array.put(contact.serialize());
				}
				
				ac.setStr("contacts", array.toString());
			}
		}
	}
	
	/**
	 * An empty string makes the next JSONArray parse in getContactsCached throw, so it returns
	 * null. The cache field is emptied too.
	 */
	public static void clearCache(VkActivity ac) {
		cache = null;
		ac.setStr("contacts", "");
	}
	

	/**
	 * One contact as read from the provider. lastname, avatar, photo and click are not part of the
	 * stored JSON, so they do not survive a round trip through serialize and unserialize.
	 */
	static public class Contact {
		public String id = null;
		public String firstname = null;
		public String lastname = null;
		public ArrayList<String> phones = null;
		public ArrayList<String> emails = null;
		public long photoId = 0;
		
		public Bitmap avatar = null;
		public long uid = 0;
		public String photo = null;
		public boolean click = false;
		
		public Contact() {
			
		}
		
		/**
		 * Writes id, firstname, phones, emails, photoId and uid; a list key is omitted when its
		 * list is null. Each put has its own try, so one failing key does not stop the rest.
		 */
		public JSONObject serialize() {
			JSONObject object = new JSONObject();
			
			try {
				object.put("id", id);
			} catch (Exception e) {
			}
			try {
				object.put("firstname", firstname);
			} catch (Exception e) {
			}
			if (phones != null) {
				JSONArray phonesArr = new JSONArray();
				for (String phone : phones) {
					phonesArr.put(phone);
				}
				try {
					object.put("phones", phonesArr);
				} catch (Exception e) {
				}
			}

			if (emails != null) {
				JSONArray emailsArr = new JSONArray();
				for (String email : emails) {
					emailsArr.put(email);
				}
				try {
					object.put("emails", emailsArr);
				} catch (Exception e) {
				}
			}

			try {
				object.put("photoId", photoId);
			} catch (Exception e) {
			}
			
			try {
				object.put("uid", uid);
			} catch (Exception e) {
			}
			
			return object;
		}
		
		/**
		 * Missing keys come back through the opt getters as empty strings or 0, and a list whose
		 * key is absent keeps its previous value.
		 */
		public void unserialize(JSONObject object) {
			id = object.optString("id");
			firstname = object.optString("firstname");

			JSONArray phonesArray = object.optJSONArray("phones");
			if (phonesArray != null) {
				phones = new ArrayList<String>(); 
				int count = phonesArray.length();
				for (int i = 0; i < count; i++) {
					phones.add(phonesArray.optString(i));
				}
			}
			
			JSONArray emailsArray = object.optJSONArray("emails");
			if (emailsArray != null) {
				emails = new ArrayList<String>(); 
				int count = emailsArray.length();
				for (int i = 0; i < count; i++) {
					emails.add(emailsArray.optString(i));
				}
			}

			photoId = object.optLong("photoId");
			uid = object.optLong("uid");
		}
	}

	public ContactsApi() {
		
	}

	/**
	 * Builds one Contact per row of the contacts table, keyed by _id in a HashMap, with
	 * display_name in firstname and empty phone and email lists. Phone and email rows are then
	 * attached through their contact_id, and rows whose contact_id has no entry are dropped. The
	 * returned order follows the HashMap and is not sorted.
	 */
	public static ArrayList<Contact> getContacts(Activity a) {
		HashMap<String, Contact> results = new HashMap<String, ContactsApi.Contact>();

		ContentResolver cr = a.getContentResolver();
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				String contactId = cursor.getString(cursor.getColumnIndex("_id"));
				String displayName = cursor.getString(cursor.getColumnIndex("display_name"));
				long photoId = cursor.getLong(cursor.getColumnIndex("photo_id"));
					Contact c = new Contact();
					c.firstname = displayName;

					c.emails = new ArrayList<String>();
					c.phones = new ArrayList<String>();

					c.id = contactId;
					c.photoId = photoId;

					results.put(contactId, c);
			}
			cursor.close();
		}

		Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
		if (phones != null) {
			int phone_number_column_index = phones.getColumnIndex("data1");
			int contactid_column_index = phones.getColumnIndex("contact_id");

			// find() accepts any run of 7 to 15 digits or spaces anywhere in the string, so longer
			// strings also pass; after the cleanup below removes spaces, this means at least 7
			// digits in a row.
			Pattern phoneCheck = Pattern.compile("\\+?[0-9 ]{7,15}");

			while (phones.moveToNext()) {
				String phoneNumber = phones.getString(phone_number_column_index);
				if (phoneNumber != null) {
					// Removes spaces, underscores, hyphens and parentheses, so "(050) 123-45-67"
					// becomes "0501234567".
					phoneNumber = phoneNumber.replaceAll("[ _\\-()]", "");

					String contactId = phones.getString(contactid_column_index);
					Contact c = results.get(contactId);

					Matcher m = phoneCheck.matcher(phoneNumber);
					boolean found = m.find();

					if (c != null) {
						if (found) {
							// Numbers without a country code are stored both as is and with a guessed prefix
							if (!phoneNumber.startsWith("+")) {
								c.phones.add(phoneNumber);
								// Example: "0501234567" has 10 characters and is stored a second
								// time as "+380501234567"; "12345678" has 8 and is stored a second
								// time as "+712345678".
								if (phoneNumber.length() == 10) {
									phoneNumber = "+38" + phoneNumber;
								} else {
									phoneNumber = "+7" + phoneNumber;
								}
								c.phones.add(phoneNumber);

							} else {
								c.phones.add(phoneNumber);
							}
						}
					}

				}
			}
			phones.close();
		}

		Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, null, null, null);
		if (emails != null) {
			int email_column_index = emails.getColumnIndex("data1");
			int contactid_column_index = emails.getColumnIndex("contact_id");
			while (emails.moveToNext()) {
				String emailAddress = emails.getString(email_column_index);
				String contactId = emails.getString(contactid_column_index);
				Contact c = results.get(contactId);
				if (c != null) {
					c.emails.add(emailAddress);
				}
			}
			emails.close();
		}

		return new ArrayList<Contact>(results.values());
	}

	/**
	 * Returns null when the provider has no photo stream for this contact id; otherwise it decodes
	 * the stream and closes it.
	 */
	public static Bitmap loadContactPhotoOld(ContentResolver cr, long id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		if (input == null) {
			return null;
		}
		Bitmap bitmap = BitmapFactory.decodeStream(input);
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Returns null for a null or empty list and an empty set when no contact has phones; the set
	 * merges a number held by two contacts into one entry.
	 */
	public static HashSet<String> getPhonesByContacts(ArrayList<Contact> contacts) {
		HashSet<String> phones = null;
		if (contacts != null && contacts.size() != 0) {
			phones = new HashSet<String>();
			for (Contact contact : contacts) {
				ArrayList<String> phonesItem = contact.phones;
				if (phonesItem != null && phonesItem.size() > 0) {
					for (String phone : phonesItem) {
						phones.add(phone);
					}
				}
			}
		}
		return phones;
	}

	public static HashSet<String> getEmailsByContacts(ArrayList<Contact> contacts) {
		HashSet<String> emails = null;
		if (contacts != null && contacts.size() != 0) {
			emails = new HashSet<String>();
			for (Contact contact : contacts) {
				ArrayList<String> emailsItem = contact.emails;
				if (emailsItem != null && emailsItem.size() > 0) {
					for (String email : emailsItem) {
						emails.add(email);
					}
				}
			}
		}
		return emails;
	}

	/**
	 * First tries the contact's photo stream by contact id. When there is none, it reads the PHOTO
	 * blob from the data row whose id is photo_id and decodes those bytes, returning null when
	 * neither source gives a picture.
	 */
	public static Bitmap loadContactPhoto(ContentResolver cr, long id, long photo_id) {
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri);
		Bitmap bitmap = null;

		if (input != null) {
			bitmap = BitmapFactory.decodeStream(input);
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			byte[] photoBytes = null;
			Uri photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photo_id);
			Cursor c = cr.query(photoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
			try {
				if (c.moveToFirst())
					photoBytes = c.getBlob(0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				c.close();
			}

			if (photoBytes != null) {
				bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
			}
		}
		return bitmap;
	}

}
