/*
 * Base screen that every activity extends to share the HiApi, image and date helpers, a bottom
 * navigation panel and a set of callbacks. The pauseLeavesApp flag separates moving between the
 * app's own screens from leaving the app. startActivity and onBackPressed clear it before
 * navigating, onResume sets it, and onPause acts only while it is set, pausing the refresher and
 * asking SaveCacheThread to flush. SaveCacheThread, started once by VKContest, polls every 200 ms
 * and writes changed caches on request or about every ten seconds, under the same locks that
 * LoadCacheThread uses.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class VkActivity extends U.UActivity
 {
  protected HiApi hiApi = HiApi.getInstance();
  protected ImageManager imageManager = ImageManager.getInstance();
  protected DateFormat dateFormat = DateFormat.getInstance();
  /**
   * One shared instance for the whole process; VKContest.onCreate starts it.
   */
  static SaveCacheThread saveCacheThread=new SaveCacheThread();
  /**
   * Opaque value stored for callers; this class never reads it.
   */
  private Object tag = null;
  // false while moving between the app's own screens, so onPause can tell leaving the app
  private boolean pauseLeavesApp = false;
  
  /**
   * Set only by bottomPanelInit; onBottomPanelUpdate returns early while it is false, because the
   * panel views are still null.
   */
  protected boolean isBottomPanel = false;
  protected LinearLayout bottomPanel = null;
  private RelativeLayout bottomMsg = null;
  private RelativeLayout bottomCon = null;
  private RelativeLayout bottomSearch = null;
  private RelativeLayout bottomStg = null;
  private ImageView bottomImgMsg = null;
  private ImageView bottomImgCon = null;
  private ImageView bottomImgSearch = null;
  private ImageView bottomImgStg = null;
  private TextView bottomTextMsg = null;
  private TextView bottomTextFr = null;
  
  public Object getTag()
    {
    return tag;
    }

  public void setTag(Object tag)
    {
    this.tag = tag;
    }
   
  /**
   * Sleeps in 200 ms steps and flushes when save is set or when the auto-flush period has passed.
   * Each cache is saved only if its changed flag is set, and inside that cache's monitor, so it
   * cannot interleave with LoadCacheThread or other holders of the same lock.
   */
  public static class SaveCacheThread extends Thread
    {
    /**
     * Set by onPause to request a flush on the next wake-up; reset here before flushing.
     */
    boolean save=false;

    public static final int autoFlushPeriodMs=10000;
    public static final int sleepPeriodMs=200;
    /**
     * 10000 / 200 = 50 sleeps per auto-flush period.
     */
    public static final int autoFlushSleepsCount=autoFlushPeriodMs/sleepPeriodMs;
    
    int sleepsCount=0;
    
    public SaveCacheThread()
      {
      setDaemon(true);
      setPriority(MIN_PRIORITY);
      }

    @Override
    public void run()
      {
      Cache c=Cache.getInstance();
      HiApi.getInstance();
      
      while(true)
        {
        try
          {
          // Counted before sleeping, so after a reset the count reaches 51 on the 51st wake-up.
          // That is when the greater-than test below first passes, roughly 10.2 seconds after the
          // last flush.
          sleepsCount++;
          Thread.sleep(sleepPeriodMs);
          }
        catch(InterruptedException e)
          {
          // Interruption is the only way this loop ends.
          return;
          }

        boolean timeForAutoFlush=false;
        
        if(sleepsCount>autoFlushSleepsCount)
          timeForAutoFlush=true;          
        
        // flush on request or once per auto flush period
        if(!save
          && !timeForAutoFlush)
          continue;

        // Resetting here means that a requested flush also restarts the auto-flush timer.
        sleepsCount=0;
        
        save=false;
              
        if(timeForAutoFlush)
          Log.i("vk","auto flush cache");
                    
        
        if(c.dialogCache.changed)
          {
          Log.i("vk","flushing dialog cache");
          
          synchronized(c.dialogCache)
            {
            c.dialogCache.saveToCache();
            }
          }
        
        for(Cache.InUsersCache y : c.usersCache.caches)
          {
          if(y.changed)
            {
            Log.i("vk","flushing users cache..");
            
            synchronized(y)
              {
              y.saveToCache();
              }
            }
          }

        if(c.messagelinksCache.changed)
          {
          Log.i("vk","flushing messageLinks cache..");
          
          synchronized(c.messagelinksCache)
            {
            c.messagelinksCache.saveToCache();
            }
          }
        
        // Each chat's messages; HiApi keeps them under the message links' lock.
        synchronized(c.messagelinksCache)
          {
          // Per-chat caches are iterated while holding the message-link lock, because HiApi
          // updates this map under that lock.
          for(Cache.MessagesCache m : HiApi.getInstance().cachedChatMessagesMap.values())
            {
            if(m.changed)
              m.saveToCache();
            }
          }
        }
      }
    } 

 @Override
 public void onCreate(Bundle savedInstanceState)
  {
  super.onCreate(savedInstanceState);
  // Each new screen starts with an empty image manager.
  imageManager.clear();
  // Registers this screen as the one HiApi reports to; onResume repeats this so that returning to
  // an earlier screen makes it current again.
  hiApi.setCurrentActivity(this);
  }
 
 @Override
 public void onStart()
  {
  // Cleared on every start, so a screen shown again does not inherit a fast-scroll state.
  imageManager.scrollingFast = false;
  super.onStart();

  }
 
 @Override
 public void onPause()
  {
  super.onPause();
  
  // False when the pause comes from navigating inside the app, so nothing is paused or flushed in
  // that case.
  if(this.pauseLeavesApp)
    {
    // Stops the refresher while the app is in the background; onResume clears the flag.
    VKContest.refresherInfo.pause=true;
    Log.i("vk","saving to cache because moving out from app..");
    
    // The flush happens asynchronously on SaveCacheThread's next wake-up, within 200 ms.
    saveCacheThread.save=true;
    
    hiApi.onAppPause();
    }
  }

 @Override
 public void onResume()
  {
  super.onResume();
  
  hiApi.setCurrentActivity(this);
  VKContest.refresherInfo.pause = false;
  
  // True only when the last pause left the app, so the first resume of a freshly opened screen
  // does not count as returning to the app.
  if(this.pauseLeavesApp)
    {
    hiApi.onAppResume();
    }
  
  // Arms the flag so that the next pause counts as leaving the app unless a navigation call clears
  // it first.
  if(!this.pauseLeavesApp)
    {
    this.pauseLeavesApp = true;
    }
  

  LongPoll lp = LongPoll.getInstance();

  // Long polling starts only for a logged-in user.
  if(VKContest.isLogin) 
    {
    lp.start();
    }

  this.onBottomPanelUpdate();
  }
 
 /**
  * Binds the shared bottom bar views and points each box at its screen through GoClickListener. It
  * then highlights the entry given by typeItem (0 messages, 1 contacts, 2 search, 3 settings): the
  * icon gets its active image and outerListener, and its parent gets the selected background.
  * Finally it fills the badges.
  */
 protected void bottomPanelInit(int typeItem, View.OnClickListener outerListener)
  {  
  this.isBottomPanel = true;
  this.bottomPanel = (LinearLayout)this.findViewById(R.id.bottom_panel);
  this.bottomImgMsg = (ImageView)this.findViewById(R.id.bottom_img_msg);
  this.bottomImgCon = (ImageView)this.findViewById(R.id.bottom_img_con);
  this.bottomImgSearch = (ImageView)this.findViewById(R.id.bottom_img_search);
  this.bottomImgStg = (ImageView)this.findViewById(R.id.bottom_img_stg);
  this.bottomTextMsg = (TextView)this.findViewById(R.id.text_new_messages);
  this.bottomTextFr = (TextView)this.findViewById(R.id.text_new_friends);
  this.bottomMsg = (RelativeLayout)this.findViewById(R.id.bottom_messages_box);
  this.bottomSearch = (RelativeLayout)this.findViewById(R.id.bottom_search);
  this.bottomStg = (RelativeLayout)this.findViewById(R.id.bottom_settings);
  this.bottomCon = (RelativeLayout)this.findViewById(R.id.bottom_contacts);
    
  this.bottomImgMsg.setImageResource(R.drawable.img_msg);
  this.bottomImgCon.setImageResource(R.drawable.img_con);
  this.bottomImgSearch.setImageResource(R.drawable.img_search);
  this.bottomImgStg.setImageResource(R.drawable.img_stg);
    
  this.bottomMsg.setOnClickListener(new GoClickListener(ActivityDialogs.class));
  this.bottomCon.setOnClickListener(new GoClickListener(ActivityContacts.class));
  this.bottomSearch.setOnClickListener(new GoClickListener(ActivitySearch.class));
  this.bottomStg.setOnClickListener(new GoClickListener(ActivitySettings.class));

  ImageView sel=null;
  
  // 0 messages, 1 contacts, 2 search, 3 settings
  switch(typeItem)
   {
   case 0: { sel=bottomImgMsg; sel.setImageResource(R.drawable.img_msg_active); break;}
   case 1: { sel=bottomImgCon; sel.setImageResource(R.drawable.img_con_active); break;}
   case 2: { sel=bottomImgSearch; sel.setImageResource(R.drawable.img_search_active); break;}
   case 3: { sel=bottomImgStg; sel.setImageResource(R.drawable.img_stg_active); break;}
   }
  
  // The selected icon gets the caller's listener, while its parent box keeps the GoClickListener
  // set above.
  sel.setOnClickListener(outerListener);
  
  ((ViewGroup)sel.getParent()).setBackgroundResource(R.drawable.img_bottom_selected);
  
  this.onBottomPanelUpdate();
  }
 
 /**
  * Shows the unread message and new friend counts from VKContest.Counters as badges. A count of
  * zero or less hides its badge with INVISIBLE, which keeps the badge's space in the layout.
  */
 public void onBottomPanelUpdate()
  {
  if(!this.isBottomPanel) return;
  
  int messagesCount = VKContest.Counters.messages;
  
  if(messagesCount > 0)
    {
    this.bottomTextMsg.setVisibility(View.VISIBLE);
    this.bottomTextMsg.setText(""+messagesCount);
    }
  else
    {
    this.bottomTextMsg.setVisibility(View.INVISIBLE);
    }
  
  int friendsCount = VKContest.Counters.friends;
  
  if(friendsCount > 0)
    {
    this.bottomTextFr.setVisibility(View.VISIBLE);
    this.bottomTextFr.setText(""+friendsCount);
    }
  else 
    {
    this.bottomTextFr.setVisibility(View.INVISIBLE);
    }
  }
 
 @Override
 public void onBackPressed()
  {
  // Cleared first so the pause caused by closing this screen is not treated as leaving the app.
  this.pauseLeavesApp=false;
  super.onBackPressed();
  this.finish();
  overridePendingTransition(0, 0);
  // Hides any open keyboard using the window token of the content view.
  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  View x = this.findViewById(android.R.id.content);
  imm.hideSoftInputFromWindow(x.getApplicationWindowToken(), 0);
  
  }

 /**
  * Use this instead of the platform startActivity when navigating inside the app. It clears
  * pauseLeavesApp, turns off the transition animation and can close the current screen.
  */
 public void startActivity(Intent intent, boolean finish)
  {
  this.pauseLeavesApp=false;
  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  super.startActivity(intent);
  overridePendingTransition(0, 0);
  if(finish) this.finish();
  }

 public void startActivityForResult(Intent intent, int requestCode, boolean finish)
  {
  this.pauseLeavesApp=false;
  intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
  super.startActivityForResult(intent, requestCode);
  overridePendingTransition(0, 0);
  if(finish) this.finish();
  }

 /**
  * Only logs the event here.
  */
 public void processLongPollMessage(LongPollMessage m)
  {    
  Log.i("VkActivity", "LongPollMessage: " + m.toString());
  }
 
 public void processChatMessage(StaticClass.ChatMessage m)
  {
  Log.i("VkActivity", "ChatMessage: " + m.toString());
  }
 
 /**
  * The callbacks from here on do nothing in this class, so a screen reacts only to the ones it
  * overrides.
  */
 public void onMessagesGotFail()
  {
  }
 
 public void onMessagesGot(int count,final ArrayList<StaticClass.ChatMessage> messages, int lastReadId)
  {
  }

 public void onVideoGet(String tag, JSONObject request)
  {
  }
 
 public void onLoginStart()
  {
  }
 
 public void onLoginSuccess()
  {
  }
 
 public void onLoginError(String error)
  {
  }

 public void onFriendsLoader(boolean b)
  {
  }
 
 public void onMessagesShowLoader(boolean b)
  {
  }
 
 public void onDialogsGot(ArrayList<StaticClass.ChatDialog> dialogs)
  {
  }
 
 public void onMessagesSend(long msgId, StaticClass.ChatMessage message)
  {
  }
 
 public void onNotifyChangeData()
  {
  }
 
 public void onWriteMessages(ArrayList<LongPoll.WriteMessageInfo> writeMessages)
  {
  }
 
 public void onSearchLoading(boolean enabled)
  {
  
  }

 public void onSearchInit(ArrayList<StaticClass.User> request, ArrayList<StaticClass.User> sug)
  {
  
  }

 public void onContactsLoading(boolean enabled)
  {
  
  }
 
 public void onInvalidateListView()
  {
  
  }

 public void onMessageDelete(int msgId)
  {
  }

 /**
  * Switches to destClass and closes the current screen through startActivity(intent, true). The
  * fade set afterwards comes after the (0, 0) transition that startActivity sets.
  */
 public class GoClickListener implements View.OnClickListener
  {
   private Class<?> destClass = null;
   public GoClickListener(Class<?> destClass)
    {
     this.destClass = destClass;
    }
   public void onClick(View v)
    {
     Intent intent = new Intent(VkActivity.this, destClass);
     VkActivity.this.startActivity(intent, true);
     VkActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
  }

public void sendAction(String action, Object data)
  {
  
  }

public void onMyMessageGot(ArrayList<StaticClass.ChatMessage> messages)
  {
  
  }

public void onPing()
  {
  
  }

public void requestInvalidate()
  {
  
  }

public void onFailUpdate()
  {
  
  }
 
 }
