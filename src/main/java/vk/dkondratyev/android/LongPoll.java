/*
 * Keeps one background thread polling a long-poll server for message events and hands the parsed
 * results to HiApi. start, pause and stop run on the caller's thread and steer the poll thread
 * through the volatile isWork flag, the thread's monitor and its params. pause only schedules the
 * real stop, which the Handler runs a minute later unless start cancels it first. The poll thread
 * fetches server, key and ts once, reuses them for each request and advances ts from each reply. A
 * real stop saves the last ts in the current activity so the next getParams resumes from it.
 */
package vk.dkondratyev.android;

import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import vk.dkondratyev.android.Api.ApiResult;
import vk.dkondratyev.android.StaticClass.ChatDialog;
import vk.dkondratyev.android.StaticClass.ChatMessage;
import vk.dkondratyev.android.StaticClass.User;

public class LongPoll
{
	/**
	 * Shared pause task; start, pause and stop remove it before anything else, so at most one
	 * delayed run is pending.
	 */
	LongPollPauseRunnable runnable = new LongPollPauseRunnable();
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs the instance, so
	 * the delayed pause task runs on that thread.
	 */
	Handler handler = new Handler();
	LongPollThread thread = null;
	/**
	 * Read by the poll thread on every pass and written by start and by the pause task from
	 * another thread, hence volatile.
	 */
	volatile boolean isWork = false;
	public static final int PAUSE_DELAY_SECONDS = 60;
	/**
	 * Token of the current run; the poll thread parses updates only while its own copy matches,
	 * and the pause task clears it.
	 */
	String hashcode = "";
	/**
	 * True while a delayed pause task may be pending, so start knows to cancel it.
	 */
	boolean bePaused = false;
	public static LongPoll instance = null;
	
	public static LongPoll getInstance() 
	{
		if(instance == null) instance = new LongPoll();
		return instance;
	}
	
	public void start()
	{
		// A start inside the pause window cancels the pending real stop; if polling never stopped,
		// nothing else changes.
		if(bePaused)
		{
			handler.removeCallbacks(runnable);
			bePaused = false;
		}
		if(!isWork) //не работаем
		{
			Log.i("vk.longpoll", "start");
			isWork = true;
			// A new token, copied into the poll thread below, so the match check before parsing
			// passes again after the pause task cleared hashcode.
			hashcode = Api.getInstance().md5("" + System.currentTimeMillis());
			handler.removeCallbacks(runnable);
			// The poll thread is made only once; later starts wake the waiting thread instead.
			if(thread == null)
			{
				thread = new LongPollThread();
				thread.setPriority(Thread.NORM_PRIORITY - 1);
				thread.hash = hashcode;
				thread.start();
			}
			else
			{
				// notifyAll needs the thread's monitor; it wakes the wait loop in run, which then
				// sees isWork already true.
				synchronized (thread) {
					thread.hash = hashcode;
					thread.notifyAll();
				}
			}
		}
	}
	
	/**
	 * Pause does not stop polling at once: the real stop runs after PAUSE_DELAY_SECONDS unless
	 * start comes first.
	 */
	public void pause()
	{
		Log.i("vk.longpoll", "long poll in pause");
		handler.removeCallbacks(runnable);
		// Rescheduled from now: two pause calls put the real stop 60000 ms after the later one.
		handler.postDelayed(runnable, 1000 * PAUSE_DELAY_SECONDS);
		bePaused = true;
	}
	
	public void stop()
	{
		// Cancels any pending pause and does the real stop at once, on the calling thread.
		handler.removeCallbacks(runnable);
		runnable.run();
		Log.i("vk.longpoll", "stop");
		if(thread != null)
		{
			thread.params = null; //сбрасываем параметры, при следующем запуске они будут получены заново
		}
	}
	
	/**
	 * Server, key and last event number ts of one session; the poll thread updates ts in place
	 * after each reply.
	 */
	public class LongPollParams
	{
		String server = null;
		String key = null;
		long ts = 0;
		public LongPollParams(String server, String key, long ts)
		{
			this.server = server;
			this.key = key;
			this.ts = ts;
		}
	}
	
	/**
	 * The real stop: the poll thread goes back to waiting after its current request, and ts is
	 * stored so getParams can resume from it.
	 */
	public class LongPollPauseRunnable implements Runnable
	{
		@Override
		public void run()
		{
			Log.i("vk.longpoll", "in really pause");
			isWork = false;
			hashcode = "";
			// Only a nonzero ts from fetched params is stored; getParams reads it back once and
			// then resets it to 0.
			LongPollParams ps = thread.params;
			if(ps != null && ps.ts != 0) //то есть если работал с полями
			{
				VkActivity activity = HiApi.getInstance().getCurrentActivity();
				activity.setLong("ts", ps.ts);
			}
			handler.removeCallbacks(this);
		}
	}
	
	private class LongPollThread extends Thread
	{
		/**
		 * Written by the poll thread and cleared by stop from another thread; null makes the next
		 * pass fetch new params.
		 */
		public volatile LongPollParams params = null;
		String hash = "";
		/**
		 * Passed to the API helpers in getParams and parseJSON; its request list is cleared before
		 * each poll.
		 */
		Api.RequestSend send = new Api.RequestSend();
		
		@Override
		public void run()
		{
			String url;
			String response;
			// An interrupt during any sleep or wait ends the thread through the handler at the
			// bottom.
			while(true) //управление будем из разных мест принудительно
				try
				{
					if(!isWork)
					{
						// Waits on its own monitor until start calls notifyAll; the flag is checked
						// again under the monitor, so a start just before the wait is not missed.
						synchronized (this) { //тут мы находимся в ожидании
							while(!isWork) wait();
						}
					}
					// stop may clear params at any time, so this pass works on its own copy.
					LongPollParams ps = params;
					if(ps == null) //если не получено то получаем
					{
						// Fetched params are kept for later passes; if fetching fails the thread
						// tries again after 10 seconds.
						ps = params = getParams();
						if(ps == null)
						{
							Thread.sleep(10000);
							continue;
						}
					}
					// Bigger friend lists get a longer delay between polls: over 9000 waits 5 s,
					// over 5000 waits 3 s, over 1000 waits 1 s.
					int count = HiApi.getInstance().friendsMap.size();
					if(count > 9000) Thread.sleep(5000);
					else if(count > 5000) Thread.sleep(3000);
					else if(count > 1000) Thread.sleep(1000);
					
					url = "https://" + ps.server +
						  "?act=a_check&key=" + ps.key +
						  "&ts=" + ps.ts +
						  "&wait=25" +
						  "&mode=2";
					send.request.clear();
					response = Api.getInstance().reqRequest(url, Api.Method.GET, "", 
							31000, true);
					// Null is taken as a lost connection; the same params are retried after 5
					// seconds.
					if(response == null) //просто потерян коннект
					{
						Log.i("vk.longpoll", "sleep 5 seconds");
						Thread.sleep(5000);
						continue;
					}
					else Log.i("vk.longpoll", "response: " + response);
					// A reply that arrives after a real stop is dropped and ts is not advanced.
					if(isWork)
					{
						JSONObject responseObj;
						try
						{
							responseObj = new JSONObject(response);
						} 
						catch (Exception e) //not JSON Object
						{
							Thread.sleep(3000);
							continue;
						}
						// A failed reply clears params so the next pass fetches a new server, key
						// and ts.
						if(responseObj.has("failed")) //нет данных
						{
							params = null;
							continue;
						}
						if(!responseObj.has("ts") || !responseObj.has("updates")) 
							continue;
						long ts = responseObj.optLong("ts");
						JSONArray updates = responseObj.optJSONArray("updates");
						// params is read again here: if stop cleared it during the request, the
						// reply is dropped.
						if(ts == 0 || updates == null || params == null) continue;
						// ps is the same object as params unless it was replaced, so the next
						// request asks from this ts.
						ps.ts = ts;
						if(hashcode.equals(this.hash)) //все еще одинаковый активити
							parseJSON(updates);
					}
				}
				catch(InterruptedException e)
				{
					e.printStackTrace();
					return;
				}
		}
		
		/**
		 * Sorts one batch into received and sent messages, changed messages, typing users and
		 * unknown ids, fetches unknown users and messages in one request, stores and updates
		 * dialogs, then passes it all to HiApi.LongPoll. Each update is an array whose first
		 * element picks the case; non-arrays and a 0 there are skipped.
		 */
		private void parseJSON(JSONArray arr)
		{
			int count = arr.length();
			JSONArray message;
			ArrayList<Long> unknownUid = new ArrayList<Long>(),
							unknownMid = new ArrayList<Long>();
			ArrayList<ChatMessage> messages = new ArrayList<ChatMessage>(), 
								   messagesChange = new ArrayList<ChatMessage>(),
								   sendMessages = new ArrayList<ChatMessage>(); //сообщения, которые отправил я
			ArrayList<WriteMessageInfo> writers = new ArrayList<LongPoll.WriteMessageInfo>();
			int id;
			// Net count: event 2 with bit 0x80 adds one and event 3 with bit 0x80 subtracts one,
			// so one of each gives 0 and it can go below zero.
			int deleteCount = 0;
			for(int i = 0;i < count;i++)
			{
				message = arr.optJSONArray(i);
				if(message == null) continue;
				id = message.optInt(0);
				if(id == 0) continue;
				if(id == 4) //добавление нового сообщения
				{
					long mid = message.optLong(1);
					int flags = message.optInt(2);
					long from_id = message.optLong(3);
					long timestamp = message.optLong(4);
					String body = message.optString(6);
					JSONObject additional = message.optJSONObject(7);
					// Messages whose extra object has fwd, attach1_type or geo are queued for a
					// full fetch by mid, before the checks below, so they are fetched even if this
					// event is then skipped.
					if(additional != null && (additional.has("fwd") || additional.has("attach1_type") || additional.has("geo")))
						unknownMid.add(mid);
					if(mid == 0 || flags == 0 || from_id == 0 || timestamp == 0 || body == null || additional == null)
						continue;
					ChatMessage msg = new ChatMessage();
					msg.body = body;
					msg.mid = mid;
					msg.date = timestamp;
					// Ids above 2000000000 mark a chat: 2000000005 gives chat_id 5, and the sender
					// is read from the extra object's from field.
					if(from_id > 2000000000) //признак чата
					{
						msg.chat_id = from_id - 2000000000;
						from_id = additional.optLong("from");
					}
					msg.uid = from_id;
					// Bit 0x2 of flags marks the message outgoing; outgoing ones go to
					// sendMessages, others to messages.
					boolean isOutgoing = (flags & 0x00002) != 0;
					msg.out = isOutgoing;
					if(isOutgoing)
						msg.send = true;
					StaticClass.User u = HiApi.getInstance().getUserData(from_id);
					// An id of 0 from getUserData queues the sender for the user fetch below.
					if(u.id == 0) //если такого пользователя нет
						unknownUid.add(from_id);
					msg.readState = false;
					msg.attachs = null;
					if(isOutgoing)
						sendMessages.add(msg);
					else messages.add(msg);
				}
				else //не новое сообщение, а другие события
				{
					if(id == 51) //обновление беседы
					{
						long chat = message.optLong(1);
						HiApi.getInstance().updateDialog(chat);
					}
					// Bit 0x80 marks the stored message deleted; the message joins messagesChange
					// either way, and mids not stored locally are ignored.
					if(id == 2) //это пометка, что сообщение удалено
					{
						long mid = message.optLong(1);
						int masks = message.optInt(2);
						if(mid == 0 || masks == 0) continue;
						ChatMessage chatMsg = HiApi.getInstance().getMessageData(mid);
						if(chatMsg == null) continue;
						if((masks & 0x00080) != 0)
						{
							chatMsg.delete = true;
							deleteCount++;
						}
						messagesChange.add(chatMsg);
					}
					// Bit 0x80 clears the delete mark and bit 0x1 sets it read; a mask with
					// neither still adds it to messagesChange.
					if(id == 3) //пометка что сообщение прочли
					{
						long mid = message.optLong(1);
						int masks = message.optInt(2);
						if(mid == 0 || masks == 0) continue;
						ChatMessage chatMsg = HiApi.getInstance().getMessageData(mid);
						if(chatMsg == null) continue;
						if((masks & 0x00080) != 0) 
						{
							chatMsg.delete = false;
							deleteCount--;
						}
						if((masks & 0x00001) != 0) chatMsg.readState = true;
						messagesChange.add(chatMsg);
					}
					if(id == 61) //пишет собеседник
					{
						long uid = message.optLong(1);
						if(uid == 0) continue;
						WriteMessageInfo info = new WriteMessageInfo();
						info.uid = uid;
						writers.add(info);
					}
					if(id == 62) //пишет в чатек
					{
						long uid = message.optLong(1);
						long chat_id = message.optLong(2);
						if(uid == 0 || chat_id == 0) continue;
						WriteMessageInfo info = new WriteMessageInfo();
						info.uid = uid;
						info.chat_id = chat_id;
						writers.add(info);
					}
				}
			}
			// Comma lists for the fetch: uids 5 and 7 give "5,7"; an id queued twice appears
			// twice.
			String sUid = "";
			int index = 0;
			for(long uid : unknownUid)
			{
				if(index != 0) sUid += ",";
				sUid += uid;
				index++;
			}
			String sMid = "";
			index = 0;
			for(long mid : unknownMid)
			{
				if(index != 0) sMid += ",";
				sMid += mid;
				index++;
			}
			// On a failed request the batch goes on without the fetched data; fetched messages are
			// split by their out flag like the ones above.
			if(unknownUid.size() > 0 || unknownMid.size() > 0)
			{
				ApiResult usersRes = Api.getInstance().getMessagesAndUsers(sUid, sMid, send);
				if(usersRes != null && usersRes.success())
				{
					JSONObject resp = usersRes.responseObject;
					JSONObject usersJson = resp.optJSONObject("users");
					ArrayList<User> array = HiApi.getInstance().parseUsers(usersJson);
					if(array != null && array.size() > 0)
						HiApi.getInstance().UsersSynchronized(array);
					resp = resp.optJSONObject("messages");
					ArrayList<ChatMessage> msg = HiApi.getInstance().parseMessages(resp);
					if(msg != null && msg.size() > 0)
					{
						for(ChatMessage msgGet : msg)
							if(msgGet.out) sendMessages.add(msgGet);
							else messages.add(msgGet);
					}
				}
			}
			if(messages.size() > 0)
				for(ChatMessage msgGet : messages)
				{
					HiApi.getInstance().MessageSynchronized(msgGet);
					msgGet.dialog = dialogUpdate(msgGet);
				}
			// Sent messages only update their dialog and are not passed to MessageSynchronized.
			if(sendMessages.size() > 0)
				for(ChatMessage msgGet : sendMessages)
					msgGet.dialog = dialogUpdate(msgGet);
			if(messagesChange.size() > 0)
				for(ChatMessage msgGet : messagesChange)
				{
					HiApi.getInstance().MessageSynchronized(msgGet); //сохранить 
					msgGet.dialog = dialogUpdate(msgGet);
				}
			// Called for every parsed batch, even when all lists are empty; the boolean tells
			// whether any message changed.
			HiApi.getInstance().LongPoll(sendMessages, messages, writers, messagesChange.size() > 0, deleteCount);
		}
		
		/**
		 * Puts the message into its dialog as the last-message preview, stores it through
		 * DialogSynchronized, then looks the dialog up again for the caller.
		 */
		private ChatDialog dialogUpdate(ChatMessage msgGet)
		{
			ChatDialog chat = HiApi.getInstance().getDialog(msgGet.uid, msgGet.chat_id);
			Log.i("vk.longpoll", "chatUpdate chat ok loading");
			// A dialog with both ids 0 is taken as not found and nothing is stored.
			if(chat.uid != 0 || chat.chat_id != 0)
			{
				// Fields are set on the clone, not on the object getDialog returned.
				chat = chat.clone();
				chat.body = U.parseXmlEncodedString(msgGet.body).replace('\n', ' ');
				chat.date = msgGet.date;
				chat.lastMid = msgGet.mid;
				chat.readState = msgGet.readState;
				chat.out = msgGet.out;
				HiApi.getInstance().DialogSynchronized(chat, true);
			}
			return HiApi.getInstance().getDialog(msgGet.uid, msgGet.chat_id);
		}
		
		/**
		 * Returns null on any failed request or missing field; a ts stored by a real stop replaces
		 * the server's ts once and is reset to 0, so polling resumes from it.
		 */
		private LongPollParams getParams()
		{
			ApiResult result = Api.getInstance().getLongPollServer(send);
			if(result == null || !result.success()) return null;
			JSONObject resp = result.responseObject;
			if(resp == null) return null;
			if(!resp.has("key") || !resp.has("server") || !resp.has("ts")) return null;
			String key = resp.optString("key");
			String server = resp.optString("server");
			long ts = resp.optLong("ts");
			VkActivity activity = HiApi.getInstance().getCurrentActivity();
			if(activity != null)
			{
				long savedTs = activity.getLong("ts");
				if(savedTs != 0)
				{
					ts = savedTs;
					activity.setLong("ts", 0);
				}
			}
			if(key == null || server == null || ts == 0) return null;
			return new LongPollParams(server, key, ts);
		}
	}
	
	/**
	 * For event 61 only uid is set and chat_id stays 0.
	 */
	public static class WriteMessageInfo
	{
		public long chat_id = 0;
		public long uid = 0;
	}
}
