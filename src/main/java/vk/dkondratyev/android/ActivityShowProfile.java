/*
 * Shows one person's profile in one of two modes, chosen by the "contact" extra. One mode is a
 * phone contact, shown with call and SMS invitation buttons; the other is a user loaded by "uid",
 * whose status number decides which action buttons appear. onCreate reads the extras, binds the
 * views and prepares a shared ImageProp, then calls onPing. Both onPing and onNotifyChangeData
 * rerun init, so the screen is redrawn from current data each time. The add, cancel and delete
 * actions send the same uid to hiApi.addFriend or hiApi.deleteFriend.
 */
package vk.dkondratyev.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ActivityShowProfile extends VkActivity {
	private long uid = 0;
	private ImageView back = null;
	private TextView topText = null;
	private ImageView photo = null;
	private Button add = null;
	private Button write_message = null;
	private Button invitation = null;
	private Button call = null;
	private TextView cancel = null;
	private TextView delete = null;
	private TextView restrictedMessaging = null;
	private TextView profile_user_not_registered = null;
	private TextView request_sent = null;
	/**
	 * When true, the message button goes back to the previous screen instead of opening a new
	 * message screen for this uid.
	 */
	private boolean isMessageShow = false;
	private ImageManager.ImageProp imgProp = null;
	private boolean isContact = false;
	private String name = null;
	private String id = null;
	private long photoId = 0;
	private String phone = null;
	int oldStatus = -1;
	StaticClass.User u = null;
	
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.showprofile);        
        
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
	        try {
	        	// A missing key reads as false, so user mode is the default when no "contact" flag
	        	// is sent.
	        	isContact = extras.getBoolean("contact");
	        } catch (Exception e) {}	    	
	    }
		  
		if (isContact) {
			try {
				name = extras.getString("names");
				id = extras.getString("id");
				photoId = extras.getLong("photoid");
				phone = extras.getString("phone");
	        } catch (Exception e) {}	    	         
		} else {
			// The "uid" extra must hold a Long, because the cast unboxes it.
			uid = (Long)extras.get("uid");
			isMessageShow = extras.getBoolean("isMessageShow");		
		}
	    
	    back = (ImageView) findViewById(R.id.img_reg_back);
		topText = (TextView) findViewById(R.id.text_reg_caption);
		photo = (ImageView) findViewById(R.id.profile_photo);
		request_sent = (TextView) findViewById(R.id.profile_request_sent);
		invitation = (Button) findViewById(R.id.profile_invitation);
		call = (Button) findViewById(R.id.profile_call_new);
		add = (Button) findViewById(R.id.profile_add);
		write_message = (Button) findViewById(R.id.profile_write_message);
		cancel = (TextView) findViewById(R.id.profile_cancel);
		delete = (TextView) findViewById(R.id.profile_delete);
		profile_user_not_registered = (TextView) findViewById(R.id.profile_user_not_registered);
		restrictedMessaging = (TextView) findViewById(R.id.profile_user_restricted_messaging);
		
	    // Shared by the back arrow and the caption, so tapping either one leaves the screen.
	    View.OnClickListener backListener = new View.OnClickListener() {
			public void onClick(View v) {
				back.setBackgroundResource(R.drawable.img_back_pressed);
        		onBackPressed();
			}
		};
		
		back.setOnClickListener(backListener);
		topText.setOnClickListener(backListener);
		
		// Created once and reused by every init run; init sets the type and url for the current
		// mode before each display.
		imgProp = new ImageManager.ImageProp();
		imgProp.defaultDrawable = R.drawable.img_photo_placeholder;
		imgProp.imageView = photo;
		imgProp.type = ImageManager.ImageType.PROFILE;	
		imgProp.round = true;
				
		onPing();
    }    
    
    @Override
    public void onPing() {
    	init();
    }
    
    void init() {    	
    	if (isContact) {
    		topText.setText(name);    		
    		call.setText(getString(R.string.lang_call) + " " + phone);
    		call.setVisibility(View.VISIBLE);
    		callClick click = new callClick();
    		click.phone = phone;
    		call.setOnClickListener(click);
    		
    		invitation.setVisibility(View.VISIBLE);    		
    		invitation.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
		            Intent smsSendIntent = new Intent(Intent.ACTION_VIEW);
		            smsSendIntent.setType("vnd.android-dir/mms-sms");
		            smsSendIntent.putExtra("address", phone);
		            smsSendIntent.putExtra("sms_body", getString(R.string.lang_sms_body));
		            startActivity(smsSendIntent, false);
		            
				}
			});
    		
    		profile_user_not_registered.setVisibility(View.VISIBLE);
    		    		    		    		
    		imgProp.type = ImageManager.ImageType.CONTACTGET2;
    		// The image key joins contact id and photo id with "|"; for example, id "42" and
    		// photoId 7 give "42|7".
    		imgProp.url = id+"|"+photoId;
    		imageManager.displayImage(imgProp);
    		
		} else {
			// Fetched on the first init, and again while the user is still unknown (id 0). The
			// cache updates a known user in place, so later runs see its new status.
			if (u == null || u.id == 0) {
				u = hiApi.getUserData(uid);
			}
			topText.setText(u.firstName + " " + u.lastName);

    		int status = u.status;
    		// Every optional view is hidden first, so after repeated runs only the views for the
    		// current status stay visible.
    		restrictedMessaging.setVisibility(View.GONE);
    		oldStatus = status;
    		request_sent.setVisibility(View.GONE);
    		invitation.setVisibility(View.GONE);
    		call.setVisibility(View.GONE);
    		add.setVisibility(View.GONE);
    		write_message.setVisibility(View.GONE);
    		cancel.setVisibility(View.GONE);
    		delete.setVisibility(View.GONE);
    		
    		// Status 3 shows delete plus a call button when the user has a phone. 0 shows add, 1
    		// shows the sent notice with cancel, and 2 shows add with cancel. Any other value
    		// shows none of these.
    		if (status == 3) {
    			delete.setVisibility(View.VISIBLE);			
    			
    			delete.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					hiApi.deleteFriend(uid);
    					showMessage("Запрос отправлен");
    				}
    			});    			
    			if (u.phone != null && u.phone.length() > 0) {
	    			call.setText(getString(R.string.lang_call) + " " + u.phone);
	    			call.setVisibility(View.VISIBLE);
	    			callClick click = new callClick();
	    			click.phone = u.phone;
	    			call.setOnClickListener(click);    				
    			}
    		} else {
    			if (status == 0) {
    				add.setVisibility(View.VISIBLE);
    				add.setOnClickListener(addClick);
    			}
    			if (status == 1) {
    				request_sent.setVisibility(View.VISIBLE);
    				cancel.setVisibility(View.VISIBLE);
    				cancel.setOnClickListener(deleteClick);
    			}
    			if (status == 2) {
    				add.setVisibility(View.VISIBLE);
    				add.setOnClickListener(addClick);
    				cancel.setVisibility(View.VISIBLE);
    				request_sent.setVisibility(View.GONE);
    				cancel.setOnClickListener(deleteClick);
    			}
    		}	
    		// getCan decides whether messaging is offered. When it is false and status is 3, the
    		// restriction notice explains why the button is missing.
    		if (u.getCan()) {
    			write_message.setVisibility(View.VISIBLE);
    			write_message.setOnClickListener(new View.OnClickListener() {
    				public void onClick(View v) {
    					if (isMessageShow) { 
    						onBackPressed();
    					} else {
    						Intent intent = new Intent(ActivityShowProfile.this, ActivityMessagesShow.class);
    						intent.putExtra("uid", uid);
    						startActivity(intent, false);
    					}
    				}
    			});
    		} else {
    			if (status == 3) 
    				restrictedMessaging.setVisibility(View.VISIBLE);
    			write_message.setVisibility(View.GONE);
    			// The listener is cleared as well as hidden, so an earlier run's handler cannot
    			// fire.
    			write_message.setOnClickListener(null);
    		}
    		imgProp.url = u.photoBig;
    		imageManager.displayImage(imgProp);		
		}
    }
    
    @Override
    public void onNotifyChangeData() {
    	init();    			
    }
	
	/**
	 * The same listener serves both status 0 and status 2.
	 */
	private View.OnClickListener addClick = new View.OnClickListener() {
		public void onClick(View v) {
			hiApi.addFriend(uid);			
			showMessage("Запрос отправлен");
		}
	};
	
	private View.OnClickListener deleteClick = new View.OnClickListener() {
		public void onClick(View v) {
			hiApi.deleteFriend(uid);
			showMessage("Запрос отправлен");
		}
	};
	
	/**
	 * ACTION_CALL starts the call directly with a "tel:" URI; if phone keeps its "" default, the
	 * URI is just "tel:".
	 */
	public class callClick implements View.OnClickListener {
		String phone = "";
		
		public void onClick(View v) {
			 String url = "tel:" + phone;
		        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(url));
		        startActivity(intent, false);			
		}
	};
}
