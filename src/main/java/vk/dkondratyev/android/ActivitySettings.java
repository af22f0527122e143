/*
 * Builds the settings screen: it shows the current user's name and round avatar, a logout button,
 * three notification toggles kept as stored booleans, and a way to change the avatar. Each toggle
 * tap flips its stored flag and then calls reUsePushWork, so the label always matches the flag.
 * The avatar button opens a context menu. Picking camera or gallery starts an activity for a
 * result, and onActivityResult turns that result into a File for hiApi.uploadProfileImage.
 * takePhotoFile is shared state: onContextItemSelected sets it before the camera starts, and
 * onActivityResult reads it afterwards.
 */
package vk.dkondratyev.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ActivitySettings extends VkActivity{
	/**
	 * The request codes tell the two results apart in onActivityResult, so the two values must
	 * stay different.
	 */
	private static final int CAMERA_REQUEST = 1888;
	private static final int ACTIVITY_SELECT_IMAGE = 1889;
	/**
	 * Item ids for the context menu, added in onCreateContextMenu and matched in
	 * onContextItemSelected.
	 */
	private static final int IDM_PHOTO = 0;
	private static final int IDM_GALLERY = 1;
	private Button changeava;
	private Button logout = null;
	private ImageView ava = null;
	private TextView profile = null;
	private Button push_start = null;
	private Button push_song = null;
	private Button push_vibrate = null;
	
	/**
	 * One listener instance is kept for the whole activity; reUser overwrites its photoUrl on each
	 * call, so a tap opens the most recent avatar URL.
	 */
	OnAvaClickListener avaOnclick = new OnAvaClickListener();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stg);
		logout = (Button)findViewById(R.id.logout_bottom);
		ava = (ImageView)findViewById(R.id.ava);
		profile = (TextView)findViewById(R.id.profile);
		
		logout.setOnClickListener(new View.OnClickListener() {
			public void onClick( View v) {
				hiApi.logout();
			}
		});
		bottomPanelInit(3, null);
		
		// Must run after ava and profile are looked up, because reUser writes into both views.
		reUser();
		changeava = (Button)findViewById(R.id.button_change_ava);
		// Registering lets a long press open the context menu; the plain click handler calls
		// performLongClick, so a single tap opens it too.
		registerForContextMenu(changeava);
		changeava.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {		
				changeava.performLongClick();				
			}
		});
		
		push_start = (Button)findViewById(R.id.button_off_push);
		push_song = (Button)findViewById(R.id.button_push_song);
		push_vibrate = (Button)findViewById(R.id.button_push_vibrate);
		push_start.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A flag that was never stored reads as true, so the first tap stores false. For
				// example, with push_work unset the button shows the "off" text, and one tap saves
				// false and switches it to the "on" text.
				boolean startPush = getBool("push_work", true);
				setBool("push_work", !startPush);
				reUsePushWork();
				showMessage(getString(R.string.lang_setting_success));
			}
		});
		push_song.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean pushSong = getBool("push_song", true);
				setBool("push_song", !pushSong);
				reUsePushWork();
				showMessage(getString(R.string.lang_setting_success));
			}
		});
		push_vibrate.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				boolean pushVibrate = getBool("push_vibrate", true);
				setBool("push_vibrate", !pushVibrate);
				reUsePushWork();
				showMessage(getString(R.string.lang_setting_success));
			}
		});
		// Sets the initial labels; it must come after all three push buttons are found, since
		// reUsePushWork writes to each of them.
		reUsePushWork();
	}
	
	/**
	 * Each label names the action a tap will take. An enabled flag shows the "off" text.
	 */
	private void reUsePushWork() {
		boolean startPush = getBool("push_work", true);
		if (startPush) push_start.setText(getString(R.string.lang_notify_off)); else push_start.setText(getString(R.string.lang_notify_on));		
		boolean pushVibrate = getBool("push_vibrate", true);
		if (pushVibrate) push_vibrate.setText(getString(R.string.lang_vibrate_off)); else push_vibrate.setText(getString(R.string.lang_vibrate_on));
		boolean pushSong = getBool("push_song", true);
		if (pushSong) push_song.setText(getString(R.string.lang_song_off)); else push_song.setText(getString(R.string.lang_song_on));
	}
	
	/**
	 * Runs from onCreate and again from sendAction after an upload, so a new photo URL reaches
	 * both the image view and the click listener.
	 */
	private void reUser() {
		StaticClass.User u = hiApi.getUserData(hiApi.getCurrentUserId());
		profile.setText(u.firstName + " " + u.lastName);
		ImageManager.ImageProp imgProp = new ImageManager.ImageProp();
		imgProp.defaultDrawable = R.drawable.img_photo_placeholder;
		imgProp.imageView = ava;
		imgProp.url = u.photoBig;
		imgProp.round = true;
		imgProp.type = ImageManager.ImageType.PROFILE2;
		imageManager.displayImage(imgProp);
		avaOnclick.photoUrl = u.photoBig;
		ava.setOnClickListener(avaOnclick);				
	}
	
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		 // The camera writes into takePhotoFile, which was set before launch. The returned intent
		 // is not read.
		 if (requestCode == CAMERA_REQUEST) {
			 if (resultCode == RESULT_OK) {				
				 hiApi.uploadProfileImage(takePhotoFile);
				 showMessage(getString(R.string.lang_ava_loading));
			 } 
		 } else if (requestCode == ACTIVITY_SELECT_IMAGE) {
			 if (resultCode == RESULT_OK) {
                 // Gallery path: it first asks the media store for a local file path, and if the
                 // image manager can build a preview from that path, that file is the one
                 // uploaded.
                 Uri imageUri = data.getData();
                 int columnIndex;
                 String[] projection = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME };
                 ContentResolver cr = this.getContentResolver();
                 Cursor cursor = this.getContentResolver().query(imageUri, projection, null, null, null);
                 cursor.moveToFirst();                 
                 Bitmap selectedImage = null;
                 File f = null;
                 
                 try {
                        columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);                        
                        String imgname = cursor.getString(columnIndex);
                        
                        if (imgname != null) {
	                        f = new File(imgname);	                        
	                        selectedImage = imageManager.getPreview(f);
                        }
                        
                        // No local file available: check the stream decodes, then copy it to a new image file
                        if (selectedImage == null) {
	                        BitmapFactory.Options bounds = new BitmapFactory.Options();
	                        bounds.inJustDecodeBounds = true;
							InputStream is = cr.openInputStream(imageUri);
							// With inJustDecodeBounds set, only the size is read and no pixels are
							// allocated; a width or height of -1 means the stream could not be
							// decoded.
							BitmapFactory.decodeStream(new BufferedInputStream(is), null, bounds);
							
							if ((bounds.outWidth == -1) || (bounds.outHeight == -1)) showMessage("failed");
							is.close();
							
							is = cr.openInputStream(imageUri);
	                        BufferedInputStream bis = new BufferedInputStream(is);
	                        BitmapFactory.Options opts = new BitmapFactory.Options();
	                        // Integer division of the longer side by 200. For example, 3000x2000
	                        // gives 15, while 150x100 gives 0, which BitmapFactory treats as no
	                        // downsampling.
	                        opts.inSampleSize = (bounds.outHeight>bounds.outWidth?bounds.outHeight:bounds.outWidth)/200;
	                        // This bitmap only proves the image can be decoded; the file that is
	                        // uploaded gets the original bytes from the copy below, not this
	                        // scaled bitmap.
	                        selectedImage = BitmapFactory.decodeStream(bis, null, opts);
	                        bis.close();
	                        
	                        if (selectedImage != null) {
	                        	is = cr.openInputStream(imageUri);
			                    // A third read of the URI streams the full content into a fresh
			                    // file from the image manager.
			                    f = imageManager.createImageFile();
			                    FileOutputStream os = new FileOutputStream(f);
			                    copy(is, os);
			                    os.close();
			                    is.close();
	                        }
                        }
                        cursor.close();
                 } catch (IOException e) {
					e.printStackTrace();
					// On an I/O error the cursor is closed and the method returns without starting
					// an upload.
					cursor.close();
					return;
				}			
				
				hiApi.uploadProfileImage(f);
				// This message appears right after the call; the success or failure message is
				// shown later in sendAction.
				showMessage(getString(R.string.lang_ava_loading));
	        }
		 }
	    }
	 private static final int IO_BUFFER_SIZE = 4 * 1024;
	    /**
	     * Copies in 4 KB chunks until read returns -1, writing only the bytes actually read; it
	     * leaves both streams open, so callers must close them.
	     */
	    private static void copy(InputStream in, OutputStream out) throws IOException {
	        byte[] b = new byte[IO_BUFFER_SIZE];
	        int read;
	        while ((read = in.read(b)) != -1) {
	            out.write(b, 0, read);
	        }
	    }
	 
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, IDM_PHOTO, 0, getString(R.string.lang_take_photo));
		menu.add(0, IDM_GALLERY, 0, getString(R.string.lang_choose_existing_photo));
	}
	
	private File takePhotoFile = null;

	@Override
	public void sendAction(String str, Object obj) {
		// For this action obj must be a Boolean. The user is reloaded before the message, so the
		// avatar refreshes whether or not the upload succeeded.
		if (str.equals("uploadAvaSuccess")) {
			reUser();
			boolean val = (Boolean)obj;
			debug("log");
			if (val) showMessage(getString(R.string.lang_success)); else showMessage(getString(R.string.lang_ava_fail));
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {		
	    switch (item.getItemId()) {
	    case IDM_PHOTO:
	    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    	try {
				// EXTRA_OUTPUT makes the camera app write the full image into this file, which
				// onActivityResult later uploads. If creating the file fails, the exception is
				// printed and the item still counts as handled.
				takePhotoFile = imageManager.createImageFile();
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
					        Uri.fromFile(takePhotoFile));
				startActivityForResult(cameraIntent, CAMERA_REQUEST, false);
			} catch (Exception e) {				
				e.printStackTrace();
			}
	        return true;
	    case IDM_GALLERY:
	        // ACTION_PICK on the external images collection returns the chosen item's content URI
	        // as the data of the result intent.
	        Intent i = new Intent(Intent.ACTION_PICK,
	                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

	        startActivityForResult(i, ACTIVITY_SELECT_IMAGE, false);
	        return true;
	    }
	    return super.onContextItemSelected(item);
	}
	
	/**
	 * Opens ActivityAttachPhotos with photoUrl as the "url" extra; the URL is null until reUser
	 * has run.
	 */
	public class OnAvaClickListener implements View.OnClickListener {		
		public String photoUrl = null;
		
		public void onClick(View v) {
			Intent intent = new Intent(ActivitySettings.this, ActivityAttachPhotos.class);
			intent.putExtra("url", photoUrl);
			startActivity(intent, false);	
		}
	};
}
