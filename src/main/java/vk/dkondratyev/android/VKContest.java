/*
 * Sets up process-wide state when the application starts and keeps it in static fields that other
 * classes read. onCreate starts the audio player and HiApi's refresher thread, checks GCM
 * registration, creates the Api and LongPoll singletons, and starts a background load of the
 * caches along with VkActivity's save thread. It then picks photo sizes from the screen and
 * registers a connectivity receiver. LoadCacheThread and VkActivity.SaveCacheThread lock the same
 * cache objects, so a load and a save of one cache never overlap. Counters holds the badge numbers
 * the bottom panel shows.
 */
package vk.dkondratyev.android;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gcm.GCMRegistrar;

public class VKContest extends Application
	{
	  /**
	   * Created and started in onCreate; null until then.
	   */
	  public static AudioVKPlayer player= null;
	  /**
	   * Started in onCreate; VkActivity sets its pause flag when the app goes to the background
	   * and clears it on resume.
	   */
	  public static HiApi.RefresherThread refresherInfo = null;
	  public enum Type
	    {
	    SMALL,MIDDLE,BIG
	    }
	  /**
	   * Loads every user cache and then the message-link cache once, holding each object's monitor
	   * so SaveCacheThread cannot write it mid-load. It is a daemon at the lowest priority, so it
	   * neither keeps the process alive nor competes with the UI thread.
	   */
	  public static class LoadCacheThread extends Thread
	    {
	    public LoadCacheThread()
	      {
	      setDaemon(true);
	      setPriority(MIN_PRIORITY);
	      }

	    @Override
	    public void run()
	      {
	      Cache c=Cache.getInstance();

	      for(Cache.InUsersCache uc : c.usersCache.caches)
	      synchronized(uc) 
	        {
	        uc.load();
	        }
	      
	      synchronized(c.messagelinksCache) 
        {
        c.messagelinksCache.load();
        }
	      
	      }
	    }
	  
	  /**
	   * Initial value only; the icon-height switch in onCreate replaces it for the three known
	   * heights.
	   */
	  public static Type type=Type.BIG;
	  
	  	public static Context context = null;
	  	
	  	/**
	  	 * Written by the connectivity receiver registered in onCreate.
	  	 */
	  	public static boolean isConnection = false;
	  	public static boolean isLogin = false;	  	
			
	  	public static boolean isStart = false;
	  	public static boolean isAppStart = false;
	  	
	  	/**
	  	 * These pixel sizes stay zero until onCreate computes them, so they must not be read
	  	 * before the application is created.
	  	 */
	  	public static int attachWidthPhoto = 0;
	  	public static int attachInPhoto = 0;
	  	public static int dialogWidthPhoto = 0;
	  	public static int contactWidthPhoto = 0;
	  	public static int inDialogPhoto = 0;
	  	public static int fwdPhoto = 0;
	  	public static int dialogOutPhoto = 0;
	  	public static int profileWidthPhoto = 0;
	  	public static int loaderSize = 0;
	  	
	  	//грузим гигантские или более маленькие фото
	  	public static int attachSmallSize = 0;
	  	public static int attachBigSize = 0;
	  	
	  	public static Bundle dialogBundle = null; // для быстрого сохранения состояния Dialog act.
	  
	  	public static class Counters
	  	 {
	  	 public static int messages = 0;
	  	 public static int friends = 0;
	  	 }
	  	
	  	@Override
	  	public void onCreate()
	  	 {
	  	 super.onCreate();
	  		 
	  	Log.i("vk", "INIT START");
	  	
		isStart = true;
		isAppStart = true;
		
	  	// Kept statically so code without an activity can reach resources and services.
	  	context=getApplicationContext();
	  	
	  	
	  	player=new AudioVKPlayer(context);
	  	player.setGlobalListener(new AudioVKPlayer.AudioControllerStateListener()
        {
        
        @Override
        public void onStop()
          {
          
          }
        
        @Override
        public void onStart()
          {
          
          }
        });
	  	
	  	player.start();
	  	
	  	refresherInfo=new HiApi.RefresherThread();
	  	refresherInfo.start();
	  	
	  	// GCM
      GCMRegistrar.checkDevice(this);
      GCMRegistrar.checkManifest(this);
         
      // When no registration id is stored, registration is requested. Otherwise the stored id is
      // sent to HiApi, but only when isLogin is already set.
      final String regId = GCMRegistrar.getRegistrationId(this);
       
      if(regId.equals("")) 
        {
        GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        Log.i("GCM", "START reg");
        }
      else 
        {
        Log.v("GCM", "Already registered");
        if(VKContest.isLogin) HiApi.getInstance().registerDevice(regId);
        }
	  	
	  	
	  	Api.getInstance();
	  	
	  	
	  	// Loading runs off the main thread, so screens may start before the caches are filled.
	  	LoadCacheThread lct=new LoadCacheThread();
	  	lct.start();
	  	
	  	// The thread is static and started only here; calling start on it a second time would
	  	// throw IllegalThreadStateException.
	  	VkActivity.saveCacheThread.start();
	  	
	  	LongPoll.getInstance();
	  	
	  	// the icon's height tells the screen density, which picks the photo sizes
	  	Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.img_add_participant);
	  	
	  	int iconHeight = icon.getHeight();
	  	
	  	WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
	  	
	  	Display d = w.getDefaultDisplay();
	  	
	  	int width = d.getWidth();
	  	
	  	// For a display 480 pixels wide, this gives 240, and attachInPhoto gives (int)(480 * 1.2)
	  	// = 576.
	  	attachWidthPhoto = width / 2;
	  	attachInPhoto = (int)(width * 1.2);
	  	
	  	// Any height other than these three leaves type at its initial value and all sizes below
	  	// at zero.
	  	switch(iconHeight)
	  	 {
	  	 case 17: 
	  		 type = Type.SMALL;
	  		 
	  		 dialogWidthPhoto = 54;
	  		 contactWidthPhoto = 40;
	  		 inDialogPhoto = 34;
	  		 fwdPhoto = 40;
	  		 profileWidthPhoto = 100;
	  		 loaderSize = 40;
	  		 attachSmallSize = 36;
	  		 attachBigSize = 87;
	  		 
	  		 break;
	  		 
	  	 case 25: 
	  		 type = Type.MIDDLE;
	  		 
	  		 dialogWidthPhoto = 80;
		  	 contactWidthPhoto = 60;
		  	 inDialogPhoto = 45;
		  	 fwdPhoto = 60;
		  	 profileWidthPhoto = 200;
		  	 loaderSize = 60;
		  	 attachSmallSize = 52;
		  	 attachBigSize = 131;
		  	 
		  	 break;
	  		 
	  	 case 34: 
	  		 type = Type.BIG;
	  		 
	  		 dialogWidthPhoto = 108;
		  	 contactWidthPhoto = 80;
		  	 inDialogPhoto = 68;
		  	 fwdPhoto = 80;
		  	 profileWidthPhoto = 200;
		  	 loaderSize = 80;
		  	 attachSmallSize = 72;
		  	 attachBigSize = 174;
	  		 break;
	  	 }
	  	
	  	
	  	
	  	// Marks the app online when the broadcast carries a network in the CONNECTED state, and
	  	// offline when it reports no connectivity; in both cases HiApi is told before the flag
	  	// changes.
	  	BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
        {
          @Override
          public void onReceive(Context context, Intent intent)
          {          	
              if (intent.getExtras() != null)
              { 
                  NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
                  if(ni!=null && ni.getState()==NetworkInfo.State.CONNECTED)
	                  {
	            		  HiApi.getInstance().onConnectionChange(true);
	            		  isConnection = true;
	                  }
              }
              
              if(intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
	              {
	            		  HiApi.getInstance().onConnectionChange(false);
	            		  isConnection = false;
	              }
          }
        };
        IntentFilter intentFilter = new IntentFilter();  
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReceiver, intentFilter);
	  	
	  	Log.i("vk", "INIT END");
	  	}
	}
