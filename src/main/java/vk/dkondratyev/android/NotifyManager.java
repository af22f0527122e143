/*
 * Shows a status-bar notification for a pushed message unless the push_work preference is off. The
 * title comes from the chat dialog or the sender's name, else a fixed text, and the body is
 * decoded with line breaks turned into spaces. The push_song and push_vibrate preferences, both on
 * by default, add the bundled sound and a short vibration. The single instance keeps HiApi from
 * its construction and the NotificationManager from the first call.
 */
package vk.dkondratyev.android;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

@SuppressLint("NewApi")
public class NotifyManager
{
	private static NotifyManager instance = null;
	private HiApi hiApi = null;
	private NotificationManager mManager = null;
	
	public static NotifyManager getInstance()
	{
		if(instance == null)
			instance = new NotifyManager();
		return instance;
	}
	
	public NotifyManager()
	{
		this.hiApi = HiApi.getInstance();
	}
	
	int id = 1;
	/**
	 * Two intents for ActivityContacts that differ only in their path extra.
	 */
	static Intent[] makeMessageIntentStack(Context context, CharSequence data, CharSequence data2) 
	{
	    Intent[] intents = new Intent[2];
	    intents[0] = new Intent(context, ActivityContacts.class);
	    intents[0].putExtra("com.example.android.apis.Path", "App");
	    intents[1] = new Intent(context, ActivityContacts.class);
	    intents[1].putExtra("com.example.android.apis.Path", "App/Notification");
	    return intents;
	  }
	
	public void onMessage(GCMIntentService context, String msg, long uid, String badge)
	{
		if(mManager == null) mManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);         
		boolean work = U.getBool(context, "push_work", true);
		if(!work) 
		{
			Log.i("push", "offline");
			return; //не работает
		}
		// A null text becomes the attachments string resource.
		if(msg == null) msg = context.getString(R.string.lang_attachments);
		String title = "New Mesage";
		// Ids above 2000000000 are chats: 2000000003 looks up chat 3 and uses its title if the
		// dialog is known.
		if(uid > 2000000000) //либо чат
		{
			StaticClass.ChatDialog d = hiApi.getDialog(0, uid - 2000000000);
			if(d.chat_id != 0) title = d.title;
		}
		else
		{
			StaticClass.User u = hiApi.getUserData(uid);
			if(u.id != 0) 
			{
				title = u.firstName + " " + u.lastName;
			}
		}
		msg = U.parseXmlEncodedString(msg).replace("\n", " ");
		try
		{
			Intent notificationIntent = new Intent(context, ActivityDialogs.class);
			NotificationCompat.Builder nb = new NotificationCompat.Builder(context);
			nb.setSmallIcon(R.drawable.vk);
			nb.setAutoCancel(true);
			nb.setTicker(title + ": " + msg);
			nb.setContentText(msg);
			// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so a
			// tap opens ActivityDialogs.
			nb.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT));
			nb.setWhen(System.currentTimeMillis());
			nb.setContentTitle(title);
			boolean song = U.getBool(context, "push_song", true);
			if(song)
			{
				nb.setSound(Uri.parse("android.resource://vk.messenger.android/" + R.raw.notify));
			}
			boolean vibrate = U.getBool(context, "push_vibrate", true);
			if(vibrate)
			{
				Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
				long[] vibro = { 0, 200, 500 };
				// Pattern 0, 200, 500 ms: start at once, vibrate 200 ms, then pause 500 ms; -1
				// means no repeat. It runs before the notification is posted, so it happens even
				// if a later step throws.
				vibrator.vibrate(vibro, -1);
			}
			// A null or non-numeric badge throws here and the notification is not shown.
			nb.setNumber(Integer.parseInt(badge));
			id++;
			Notification notification = nb.getNotification();
			// The fixed id 2 makes each notification replace the one shown before.
			mManager.notify(2, notification);
		}
		catch(Exception e)
		{
			// Any failure drops the notification and only logs it.
			Log.i("Notification", "error", e);
		}
	}
}
