/*
 * Each typed request method passes name/value pairs to call, which puts them into the caller's
 * RequestSend map. call then turns the map into a query, signs it and POSTs it through reqRequest,
 * and parses the JSON reply. The token, secret and uid sit in volatile fields of the single
 * instance and are read when each request is signed. login takes the raw path to "/token" and
 * sends no token or signature. When the reply asks for a captcha, the current activity collects
 * the text, the captcha fields are added to the same map, and call runs again with the same slot.
 */
package vk.dkondratyev.android;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the remote API. Every request method sends one call, "/method/<name>" on the base
 * address, with its parameters, the access token and a signature: md5 of the call's path and
 * query followed by the secret. The reply envelope {"response": ...} or {"error": {...}} becomes
 * an ApiResult. A reply that asks for a captcha is answered through ActivityCaptcha and the call
 * is repeated with the typed text.
 * The base address comes from the system property "vk.api".
 */
public class Api {
	public static final String BASE_PROPERTY = "vk.api";
	private static final String CLIENT_ID = "vk-messenger";
	private static final int TIMEOUT = 20000;
	/**
	 * The error code that triggers the captcha prompt, but only when the error also carries
	 * captcha_sid.
	 */
	private static final int ERROR_CAPTCHA = 14;
	/** captcha slot of the calls that have no worker index */
	private static final int FREE_SLOT = 6;

	public enum Method { GET, POST }

	/** Parameters of one call, filled by the request methods; the caller's thread owns it. */
	public static class RequestSend {
		/**
		 * LinkedHashMap keeps insertion order, so the query string, and with it the signed text,
		 * follows the order the parameters were put. Entries with a null value stay in the map,
		 * but query skips them.
		 */
		public final Map<String, String> request = new LinkedHashMap<String, String>();
	}

	public static class ApiResult {
		public JSONObject responseObject = null;
		public JSONArray responseArray = null;
		public int responseInt = 0;
		/** 0 on success, -1 when no reply came */
		public int error_code = -1;
		/**
		 * Set only in call, and only when the reply has "response".
		 */
		private boolean success = false;

		public boolean success() {
			return success;
		}
	}

	public static class ApiLoginResult {
		public boolean success = false;
		public String access_token = null;
		public long uid = 0;
		public String secret = null;
		public String error = null;
	}

	private static Api instance = null;

	/**
	 * Creates the single instance lazily. synchronized keeps two threads from creating two
	 * instances.
	 */
	public static synchronized Api getInstance() {
		if(instance == null) instance = new Api();
		return instance;
	}

	/**
	 * volatile, so values set after login on one thread are seen by the threads that make
	 * requests.
	 */
	private volatile String accessToken = "";
	private volatile String secret = "";
	private volatile long uid = 0;

	private Api() {
	}

	private static String base() {
		return System.getProperty(BASE_PROPERTY, "https://localhost:8443");
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public void setUid(long uid) {
		this.uid = uid;
	}

	public long getUid() {
		return uid;
	}

	/**
	 * Writes each digest byte as two lowercase hex digits, so the 16 bytes give 32 characters. Any
	 * failure is rethrown as an unchecked IllegalStateException.
	 */
	public String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for(byte b : digest) sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String encode(String s) {
		try {
			// Form encoding, so a space becomes "+". If encoding throws, the text is returned
			// unencoded.
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static String query(Map<String, String> params) {
		StringBuilder sb = new StringBuilder();
		for(Map.Entry<String, String> e : params.entrySet()) {
			// Parameters passed as null, such as an absent attachment, are left out of the query
			// entirely.
			if(e.getValue() == null) continue;
			if(sb.length() > 0) sb.append('&');
			sb.append(e.getKey()).append('=').append(encode(e.getValue()));
		}
		return sb.toString();
	}

	/**
	 * Sends one request and returns the reply body, or null when none came. With raw the url is
	 * used as it is; otherwise it is a method name on the base address, and params, the query
	 * without token, gets the token and the signature.
	 */
	public String reqRequest(String url, Method method, String params, int timeout, boolean raw) {
		if(!raw) {
			String path = "/method/" + url;
			params = (params.length() > 0 ? params + "&" : "") + "access_token=" + encode(accessToken);
			// The signature covers the path, "?", the encoded query including access_token, then
			// the secret. For path "/method/friends.get" and params "access_token=T" it is
			// md5("/method/friends.get?access_token=T" + secret). sig is appended after hashing,
			// so it is not part of the signed text.
			params = params + "&sig=" + md5(path + "?" + params + secret);
			url = base() + path;
		}
		// For GET the parameters go onto the url, after "?" or, if the url already has a query,
		// after "&".
		if(method == Method.GET && params.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + params;
		}
		HttpURLConnection c = null;
		try {
			c = open(url, timeout, method == Method.POST ? "application/x-www-form-urlencoded; charset=UTF-8" : null);
			if(method == Method.POST) {
				OutputStream os = c.getOutputStream();
				os.write(params.getBytes("UTF-8"));
				os.close();
			}
			return read(c);
		} catch (IOException e) {
			Log.i("vk", "request failed: " + e);
			return null;
		} finally {
			// Runs on every path, including a failed connect once the connection object exists.
			if(c != null) c.disconnect();
		}
	}

	/** a connection to url; with a content type it is a POST of that type */
	private static HttpURLConnection open(String url, int timeout, String postType) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(timeout);
		c.setReadTimeout(timeout);
		if(postType != null) {
			c.setDoOutput(true);
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", postType);
		}
		return c;
	}

	private static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while((n = is.read(buf)) > 0) os.write(buf, 0, n);
		is.close();
	}

	private static String read(HttpURLConnection c) throws IOException {
		// Status 400 and above reads the error stream, so error envelopes are still parsed. When
		// no stream is available, the result is null.
		InputStream is = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
		if(is == null) return null;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		copy(is, bos);
		return bos.toString("UTF-8");
	}

	/** One API call with the parameters in send; slot is the captcha slot of the caller. */
	private ApiResult call(String name, RequestSend send, int slot) {
		ApiResult result = new ApiResult();
		String body = reqRequest(name, Method.POST, query(send.request), TIMEOUT, false);
		// With no reply, error_code stays -1 and success stays false.
		if(body == null) return result;
		try {
			JSONObject json = new JSONObject(body);
			if(json.has("response")) {
				Object r = json.get("response");
				if(r instanceof JSONObject) result.responseObject = (JSONObject) r;
				else if(r instanceof JSONArray) result.responseArray = (JSONArray) r;
				else result.responseInt = json.optInt("response");
				result.error_code = 0;
				result.success = true;
			} else {
				JSONObject error = json.optJSONObject("error");
				result.error_code = error == null ? -1 : error.optInt("error_code", -1);
				if(result.error_code == ERROR_CAPTCHA && error.has("captcha_sid")) {
					String key = askCaptcha(error.optString("captcha_img"), error.optString("captcha_sid"), slot);
					if(key != null) {
						// The captcha fields are added to the same map, so the retry carries all
						// the original parameters; a later captcha overwrites them. Retries
						// continue while the user keeps supplying text. Each one is a nested call,
						// and the innermost result is returned.
						send.request.put("captcha_sid", error.optString("captcha_sid"));
						send.request.put("captcha_key", key);
						return call(name, send, slot);
					}
				}
			}
		} catch (Exception e) {
			Log.i("vk", "bad reply of " + name + ": " + e);
		}
		return result;
	}

	private String askCaptcha(String img, String sid, int slot) {
		// With no current activity no captcha is asked, and the captcha error is returned to the
		// caller as it is.
		VkActivity activity = HiApi.getInstance().getCurrentActivity();
		if(activity == null) return null;
		return ActivityCaptcha.syncCallCaptcha(activity, img, sid, slot);
	}

	private ApiResult call(String name, RequestSend send, int slot, Object... params) {
		// params alternates names and values. ("uid", 5, "chat_id", 0) puts uid=5 and chat_id=0.
		// Values go through String.valueOf, null stays null, and a name already in the map is
		// overwritten.
		for(int i = 0; i < params.length; i += 2) {
			send.request.put((String) params[i], params[i + 1] == null ? null : String.valueOf(params[i + 1]));
		}
		return call(name, send, slot);
	}

	public ApiLoginResult login(int index, String email, String password) {
		ApiLoginResult result = new ApiLoginResult();
		Map<String, String> params = new LinkedHashMap<String, String>();
		params.put("grant_type", "password");
		params.put("client_id", CLIENT_ID);
		params.put("username", email);
		params.put("password", password);
		// A password grant posted unsigned to base()/token. It reports "internet_error" when no
		// reply came, and the server's "error" or "unknown" when the reply lacks access_token.
		String body = reqRequest(base() + "/token", Method.POST, query(params), TIMEOUT, true);
		if(body == null) {
			result.error = "internet_error";
			return result;
		}
		try {
			JSONObject json = new JSONObject(body);
			if(json.has("access_token")) {
				result.access_token = json.getString("access_token");
				result.uid = json.optLong("user_id");
				result.secret = json.optString("secret");
				result.success = true;
			} else {
				result.error = json.optString("error", "unknown");
			}
		} catch (Exception e) {
			result.error = "unknown";
		}
		return result;
	}

	public ApiResult getSystemInfo(int index, RequestSend send) {
		return call("account.getCounters", send, index);
	}

	public ApiResult getMessages(int index, long uid, long chat_id, int offset, RequestSend send) {
		// uid and chat_id are both sent as given, zero included, because only null values are
		// dropped.
		return call("messages.getHistory", send, index, "uid", uid, "chat_id", chat_id, "offset", offset);
	}

	public ApiResult getFriends(int index, RequestSend send) {
		return call("friends.get", send, index);
	}

	public ApiResult getDialogs(int index, int offset, RequestSend send) {
		return call("messages.getDialogs", send, index, "offset", offset);
	}

	public ApiResult messageSend(int index, long uid, long chat_id, String text, String attaches,
			String geo_one, String geo_two, String forward_messages, RequestSend send) {
		return call("messages.send", send, index, "uid", uid, "chat_id", chat_id, "message", text,
				"attachment", attaches, "lat", geo_one, "long", geo_two, "forward_messages", forward_messages);
	}

	public ApiResult markAsRead(int index, String mids, RequestSend send) {
		return call("messages.markAsRead", send, index, "mids", mids);
	}

	public ApiResult getSearch(int index, RequestSend send) {
		return call("friends.getRequestsAndSuggestions", send, index);
	}

	public ApiResult addFriend(int index, long uid, RequestSend send) {
		return call("friends.add", send, index, "uid", uid);
	}

	public ApiResult deleteFriend(int index, long uid, RequestSend send) {
		return call("friends.delete", send, index, "uid", uid);
	}

	public ApiResult getUserCanWriteMessage(int index, long uid, RequestSend send) {
		return call("users.getCanWrite", send, index, "uid", uid);
	}

	public ApiResult deleteMessages(int index, String mids, RequestSend send) {
		return call("messages.delete", send, index, "mids", mids);
	}

	public ApiResult getUsers(int index, String uids, RequestSend send) {
		return call("users.get", send, index, "uids", uids);
	}

	public ApiResult getMessagesUploadServer(int index, RequestSend send) {
		return call("photos.getMessagesUploadServer", send, index);
	}

	public ApiResult getProfileUploadServer(int index, RequestSend send) {
		return call("photos.getProfileUploadServer", send, index);
	}

	/** Posts the file as multipart field "photo" to url and returns the reply body, or null. */
	public String uploadMessagePhoto(int index, String url, File file, RequestSend send) {
		// The boundary is made from the clock time in milliseconds.
		String boundary = "----vk" + System.currentTimeMillis();
		HttpURLConnection c = null;
		try {
			c = open(url, TIMEOUT, "multipart/form-data; boundary=" + boundary);
			OutputStream os = c.getOutputStream();
			// The part header names the field "photo", uses the file's own name and always
			// declares image/jpeg.
			os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"photo\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
			// copy closes the file stream once it has been read to the end.
			copy(new FileInputStream(file), os);
			// The closing delimiter is the boundary followed by "--".
			os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			os.close();
			return read(c);
		} catch (IOException e) {
			Log.i("vk", "upload failed: " + e);
			return null;
		} finally {
			if(c != null) c.disconnect();
		}
	}

	public ApiResult saveMessagePhoto(int index, String server, String hash, String photo, RequestSend send) {
		return call("photos.saveMessagesPhoto", send, index, "server", server, "hash", hash, "photo", photo);
	}

	public ApiResult saveProfilePhoto(int index, String server, String hash, String photo, RequestSend send) {
		return call("photos.saveProfilePhoto", send, index, "server", server, "hash", hash, "photo", photo);
	}

	public ApiResult getMessagesAndUsers(String uids, String mids, RequestSend send) {
		return call("messages.getByIdWithUsers", send, FREE_SLOT, "uids", uids, "mids", mids);
	}

	public ApiResult deleteDialog(long uid, long chat_id, int limit, RequestSend send) {
		return call("messages.deleteDialog", send, FREE_SLOT, "uid", uid, "chat_id", chat_id, "limit", limit);
	}

	public ApiResult hasMobile(long uid, RequestSend send) {
		return call("users.hasMobile", send, FREE_SLOT, "uid", uid);
	}

	public ApiResult searchContacts(String phones, RequestSend send) {
		return call("friends.getByPhones", send, FREE_SLOT, "phones", phones);
	}

	public ApiResult importContacts(String contacts, RequestSend send) {
		return call("account.importContacts", send, FREE_SLOT, "contacts", contacts);
	}

	public ApiResult createChat(int index, String uids, RequestSend send) {
		return call("messages.createChat", send, index, "uids", uids);
	}

	public ApiResult userSearch(String q, int offset, RequestSend send) {
		return call("users.search", send, FREE_SLOT, "q", q, "offset", offset);
	}

	public ApiResult updateDialog(long chat_id, RequestSend send) {
		return call("messages.getChat", send, FREE_SLOT, "chat_id", chat_id);
	}

	public ApiResult changeTitle(long chat_id, String title, RequestSend send) {
		return call("messages.editChat", send, FREE_SLOT, "chat_id", chat_id, "title", title);
	}

	public ApiResult addChatUser(long chat_id, String uids, int count, RequestSend send) {
		return call("messages.addChatUsers", send, FREE_SLOT, "chat_id", chat_id, "uids", uids, "count", count);
	}

	public ApiResult deleteChatUser(long chat_id, long uid, RequestSend send) {
		return call("messages.removeChatUser", send, FREE_SLOT, "chat_id", chat_id, "uid", uid);
	}

	public ApiResult registerDevice(int slot, String token, RequestSend send) {
		return call("account.registerDevice", send, slot, "token", token);
	}

	public ApiResult getRequests(RequestSend send) {
		return call("friends.getRequests", send, FREE_SLOT);
	}

	public ApiResult videoGet(String videos, RequestSend send) {
		return call("video.get", send, FREE_SLOT, "videos", videos);
	}

	public ApiResult dialogSearch(String q, RequestSend send) {
		return call("messages.searchDialogs", send, FREE_SLOT, "q", q);
	}

	public ApiResult setMessageActivity(int index, long uid, long chat_id, RequestSend send) {
		return call("messages.setActivity", send, index, "uid", uid, "chat_id", chat_id, "type", "typing");
	}

	public ApiResult getLongPollServer(RequestSend send) {
		return call("messages.getLongPollServer", send, FREE_SLOT);
	}

	public ApiResult regNewUser(String phone, String first_name, String last_name, String sid, RequestSend send) {
		return call("auth.signup", send, FREE_SLOT, "client_id", CLIENT_ID, "phone", phone,
				"first_name", first_name, "last_name", last_name, "sid", sid);
	}

	public ApiResult checkPhone(String phone, RequestSend send) {
		return call("auth.checkPhone", send, FREE_SLOT, "client_id", CLIENT_ID, "phone", phone);
	}

	public ApiResult confirmReg(String phone, String code, String password, RequestSend send) {
		return call("auth.confirm", send, FREE_SLOT, "client_id", CLIENT_ID, "phone", phone,
				"code", code, "password", password);
	}
}
