/*
 * Declares the calls one backend object offers: login and logout, connection-change and app pause
 * and resume notices, and lookups of friends, users, dialogs and messages. It also covers history
 * and dialog refreshes, read marks, sending a message, and callbacks for synchronized messages and
 * long-poll results. setCurrentActivity hands it a VkActivity.
 */
package vk.dkondratyev.android;

import java.util.ArrayList;

public interface IHiApi {	
	public void onConnectionChange(boolean isConnected);
	
	public void getChatMessagesHistory(long user_id);
	
	public void Login(String login, String password);
	public void updateDialogs();
	public void updateFriendsArray();
	public ArrayList<StaticClass.ContactItem> getSortedFriends(String search, boolean classic);
	public StaticClass.User getUserData(long user_id);	
	
	public StaticClass.ChatMessage getMessageData(long messageId);
	public StaticClass.ChatDialog getDialogInfo(long userId);
	
	public void markAsRead(long peer_id, ArrayList<Long> ids);
	public void setMessageActivity(long user_id);
	
	public void onAppPause();
	public void onAppResume();
	
	public void LongPoll(ArrayList<StaticClass.ChatMessage> messagesArr, ArrayList<LongPoll.WriteMessageInfo> writes, boolean serverTimer);
	
	public StaticClass.ChatMessage sendChatMessage(long peer_id, String text);
	public void MessageSynchronized(StaticClass.ChatMessage message);
	public void MessagesSynchronized(ArrayList<StaticClass.ChatMessage> friends);
	
	public void setCurrentActivity(VkActivity a);
	public void logout();
	public long getCurrentUserId();

	
	
}
