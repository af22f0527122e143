/*
 * Shows one message, chosen by the "mid" extra passed in the Intent, together with its author,
 * date, text and everything attached to it. onCreate only locates the views and reads the date
 * templates; the content is filled in onPing, which resolves the message and its author and then
 * appends views in order: attachments, a map preview for geo messages, and a block of forwarded
 * messages. The builder methods return views already wired to click listeners that open other
 * screens, drive the shared audio player or fetch documents. The top-level message and fwdGenerate
 * share these builders, and fwdGenerate calls itself for nested forwards. docProgressBars
 * accumulates document progress bars across every getDocView call.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import vk.dkondratyev.android.AudioVKPlayer.AudioControllerListener;
import vk.dkondratyev.android.HiApi.DownloadFile;
import vk.dkondratyev.android.ImageManager.ImageProp;
import vk.dkondratyev.android.ImageManager.ImageType;
import vk.dkondratyev.android.StaticClass.AttachType;
import vk.dkondratyev.android.StaticClass.AudioAttach;
import vk.dkondratyev.android.StaticClass.DocAttach;
import vk.dkondratyev.android.StaticClass.FwdMessage;
import vk.dkondratyev.android.StaticClass.PhotoAttach;
import vk.dkondratyev.android.StaticClass.VideoAttach;

public class ActivityMessage extends VkActivity {

	/**
	 * Id of the displayed message. It stays 0 when the extra is missing or unreadable, and it is
	 * also the message key passed to getDocView for documents at every forwarding depth.
	 */
	private long mid = 0;
	private ImageView avaView;
	private TextView nameView;
	private TextView dateView;
	private TextView messageView;
	private LinearLayout attachesView;
	/**
	 * Localized templates read in onCreate and passed to dateFormat in onPing; null until onCreate
	 * has run.
	 */
	private String datetemplate = null;
	private String yesterday = null;
	/**
	 * Set in onCreate; every builder method inflates through it, so none of them can run before
	 * onCreate.
	 */
	public LayoutInflater layoutInflater = null;
	/**
	 * Outer key is the document id (did), inner key is the message id; created lazily by
	 * getDocView, and nothing in this class removes entries.
	 */
	private HashMap<Long, HashMap<Long, ProgressBar>> docProgressBars = null;
	/**
	 * Kept as a field so the click listener can switch it to the pressed image before leaving the
	 * screen.
	 */
	private View back;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_message);
		Bundle extra = getIntent().getExtras();
		// A null extras bundle, an absent key (unboxing null) or a value of another type all throw
		// here, and each case falls back to mid 0.
		try {
			mid = (Long)extra.get("mid");
		} catch (Exception e) {
			mid = 0;
		}
		// One listener serves both the back image and the caption text, so tapping either one
		// behaves the same.
		OnClickListener backListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				back.setBackgroundResource(R.drawable.img_back_pressed);
				onBackPressed();
			}
		};
		back = findViewById(R.id.img_reg_back);
		back.setOnClickListener(backListener);
		TextView text_reg_caption = (TextView)findViewById(R.id.text_reg_caption);
		text_reg_caption.setOnClickListener(backListener);
		avaView = (ImageView)findViewById(R.id.message_ava);
		nameView = (TextView)findViewById(R.id.message_name);
		dateView = (TextView)findViewById(R.id.message_date);
		messageView = (TextView)findViewById(R.id.message_text);
		attachesView = (LinearLayout)findViewById(R.id.message_attaches);
		layoutInflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Only views and strings are prepared in onCreate; the message itself is rendered in
		// onPing, which reads the fields set here.
		hiApi.ping(1);
		datetemplate = getString(R.string.lang_datetemplate_messages);
		yesterday = getString(R.string.lang_yesterday);
	}

	@Override
	public void onPing() {
		// When the regular lookup has no message for this mid, the same mid is looked up in
		// hiApi.foundMessages.
		StaticClass.ChatMessage message = hiApi.getMessageData(mid);
		if (message == null) //такое тоже бывает
			message = hiApi.foundMessages.get(mid);
		// For an outgoing message the avatar and name shown are the current user's; for an
		// incoming one they are the sender's, looked up by message.uid.
		StaticClass.User u = hiApi.getUserData(message.out ? hiApi.getCurrentUserId() : message.uid);
		ImageManager.ImageProp imgprop = new ImageManager.ImageProp();
		imgprop.imageView = avaView;
		imgprop.url = u.photo;
		imgprop.type = ImageType.DIALOG;
		imgprop.defaultDrawable = R.drawable.img_contact_nophoto;
		imgprop.round = true;
		imageManager.displayImage(imgprop);
		nameView.setText(u.firstName + ' ' + u.lastName);
		dateView.setText(dateFormat.getDialogDate(message.date, yesterday, datetemplate));
		messageView.setText(message.body + "");
		ArrayList<StaticClass.Attach> attachs = message.attachs;
		if (attachs != null) {
			// Each attachment is tested against the four types independently. An unknown type or a
			// null object adds nothing, and the views keep the order of the attachment list.
			AttachType type=null;
			for (StaticClass.Attach attach : attachs) {
				type = attach.type;
				if (type == AttachType.PHOTO) {
					StaticClass.PhotoAttach attachPhoto = (PhotoAttach)attach.object;
					if (attachPhoto != null) {
						attachesView.addView(getPhotoView(attachPhoto));
					}
				}
				if (type == AttachType.AUDIO) {
					StaticClass.AudioAttach audioAttach = (AudioAttach)attach.object;
					if (audioAttach != null)
					attachesView.addView(getAudioView(audioAttach));
				}
				if (type == AttachType.VIDEO) {
					StaticClass.VideoAttach videoAttach = (VideoAttach)attach.object;
					if (videoAttach != null)
					attachesView.addView(getVideoView(videoAttach));
				}
				if (type == AttachType.DOC) {
					StaticClass.DocAttach docAttach = (DocAttach)attach.object; 
					if (docAttach != null)
					attachesView.addView(getDocView(mid, docAttach));
				}
			}
		}
		// The geo preview and the forwarded block are added after all attachments, in that order.
		if (message.isGeo)
			attachesView.addView(getGeo(message.latitude, message.longtudegeo));
		if (message.fwd != null)
			attachesView.addView(fwdGenerate(mid, message.fwd));
	}
	
	/**
	 * Builds a Google Static Maps preview centred at "one,two" (zoom 11, 180x180) from the
	 * coordinate strings exactly as given. Tapping it opens the location screen with the same two
	 * strings.
	 */
	public View getGeo(String one, String two) {
		ImageView image = new ImageView(this);
		ImageProp prop = new ImageProp();
		prop.url = "http://maps.googleapis.com/maps/api/staticmap?center=" + one + "," + two + "&zoom=11&size=180x180&sensor=false&language=ru";
		prop.imageView = image;
		prop.defaultDrawable = R.drawable.img_contact_nophoto;
		prop.type = ImageType.ATTACH_PREV;
		imageManager.displayImage(prop);
		GeoClick onclick = new GeoClick();
		onclick.one = one;
		onclick.two = two;
		image.setOnClickListener(onclick);
		return image;
	}
	
	public class GeoClick implements OnClickListener {
		String one = null;
		String two = null;
		@Override
		public void onClick(View view) {

			// Opens the location screen in view mode ("select" false), passing the coordinates
			// under "one" and "two".
			Intent viewLocation = new Intent(ActivityMessage.this, ActivititySelectLocation.class);
			viewLocation.putExtra("select", false);
			viewLocation.putExtra("one", one);
			viewLocation.putExtra("two", two);
			startActivity(viewLocation, false);
		}
		
	}
	
	public View getAudioView(AudioAttach attachAudio) {
		LinearLayout audio = (LinearLayout)layoutInflater.inflate(R.layout.audio, null);
		TextView title = (TextView)audio.findViewById(R.id.audio_title);
		TextView author = (TextView)audio.findViewById(R.id.audio_author);
		ImageView play = (ImageView)audio.findViewById(R.id.audio_start);
		SeekBar bar = (SeekBar)audio.findViewById(R.id.audio_progress);
		// One controller per audio row carries the track id, owner id, seek bar, play button and
		// URL. The shared VKContest.player receives it once when the row is built and again on
		// every tap, always as the same object.
		final AudioControllerListener audioController = new AudioControllerListener();
		audioController.aid = attachAudio.aid;
		audioController.uid = attachAudio.owner_id;
		audioController.bar = bar;
		audioController.playButton = play;
		audioController.url = attachAudio.url;
		VKContest.player.AudioCheckPlayer(audioController);
		play.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				VKContest.player.play(audioController);
			}
		});
		title.setText(attachAudio.title + "");
		author.setText(attachAudio.performer + "");
		return audio;
	}
	
	/**
	 * The preview loads the small URL through the ImageManager singleton, while a tap opens
	 * ActivityAttachPhotos with the big URL.
	 */
	public View getPhotoView(PhotoAttach attachPhoto) {
		ImageView image = new ImageView(this);
		image.setOnClickListener(new OnImageClickListener(attachPhoto.big));
		ImageProp prop = new ImageProp();
		prop.url = attachPhoto.small + "";
		prop.imageView = image;
		prop.defaultDrawable = R.drawable.img_contact_nophoto;
		prop.type = ImageType.ATTACH_PREV;
		ImageManager.getInstance().displayImage(prop);
		return image;
	}
	
    public View getDocView(Long mid, DocAttach docAttach) {
    	// The progress bar is stored under docProgressBars[did][mid]. The same document shown in
    	// messages 100 and 200 gives two inner entries, while showing it twice in one message
    	// keeps only the last bar.
    	RelativeLayout docs = (RelativeLayout)layoutInflater.inflate(R.layout.document, null);
		LinearLayout layout = (LinearLayout)docs.findViewById(R.id.doc_box);
		
		LinearLayout docLoading = (LinearLayout)docs.findViewById(R.id.doc_loader);
		ProgressBar docProgressBar = (ProgressBar)docs.findViewById(R.id.doc_progress);
		String format = docAttach.ext;
		String name = docAttach.title;

		TextView docCancel = (TextView)docs.findViewById(R.id.doc_cancel);
		long did = docAttach.did;
		DocCancelOnClickListener docCancelOnclick = new DocCancelOnClickListener();
		docCancelOnclick.did = did;
		docCancel.setOnClickListener(docCancelOnclick); 
		if (docProgressBars == null)
			docProgressBars = new HashMap<Long, HashMap<Long, ProgressBar>>();
		// The loader starts visible only if hiApi.loadDocs already holds a download for this did,
		// so a download begun earlier shows as in progress when the screen is rebuilt.
		docLoading.setVisibility(hiApi.loadDocs.containsKey(did) ? View.VISIBLE : View.GONE);
		
		HashMap<Long, ProgressBar> bars = docProgressBars.get(did);
		if (bars == null) {
			bars = new HashMap<Long, ProgressBar>();
			docProgressBars.put(did, bars);
		}
		bars.put(mid, docProgressBar);
		
		DocOnClickListener onclick = new DocOnClickListener();
		onclick.docAttach = docAttach;
		onclick.docLoading = docLoading;
		onclick.format = format;
		onclick.name = name;
		
		layout.setOnClickListener(onclick);
		TextView filename =(TextView)docs.findViewById(R.id.doc_name);
		filename.setText(docAttach.title);
    	return docs;
    }
	
	/**
	 * Opens the cached file when it exists on disk. Otherwise it hands the id, URL, extension,
	 * title, attachment and loader view to hiApi.DownloadFile.
	 */
	public class DocOnClickListener implements OnClickListener {
		DocAttach docAttach = null;
		LinearLayout docLoading;
		String format = null;
		String name = null;
		@Override
		public void onClick(View v) {
			File f = docAttach.cacheFile;
			if(f != null && f.exists()) {
				hiApi.showDoc(f, format);
			} else {
				hiApi.DownloadFile(docAttach.did, docAttach.url, format, name, docAttach, docLoading);
			}
		}
	}
	
	/**
	 * Only raises isCancel on the downloader registered for did in hiApi.loadDocs; with no
	 * download registered, the tap does nothing.
	 */
	public class DocCancelOnClickListener implements OnClickListener {
		long did = 0;
		@Override
		public void onClick(View v) {
			DownloadFile downloader = hiApi.loadDocs.get(did);
			if (downloader != null)
				downloader.isCancel = true;
		}
	}
	
	public View getVideoView(VideoAttach attachVideo) {
		LinearLayout video = (LinearLayout)layoutInflater.inflate(R.layout.video, null);
		TextView videoTitle = (TextView)video.findViewById(R.id.video_title);
		TextView videoLength = (TextView)video.findViewById(R.id.video_attach_length);
		OnVideoClickListener onVideoClick = new OnVideoClickListener();
		onVideoClick.image = attachVideo.image_big;
		onVideoClick.title = attachVideo.title;
		// The video key joins owner and video id with an underscore: owner -5 and vid 42 give
		// "-5_42".
		onVideoClick.video = attachVideo.owner_id + "_" + attachVideo.vid;
		onVideoClick.views = attachVideo.views;
		onVideoClick.info = attachVideo.description;
		video.setOnClickListener(onVideoClick);
		videoTitle.setText(attachVideo.title + "");
		videoLength.setText(Utils.durationInSecondsToString(attachVideo.duration));
		return video;
	}
	
	public class OnVideoClickListener implements OnClickListener {
		String image;
		public String title;
		public String video;
		public int views;
		public String info;
		@Override
		public void onClick(View view) {

			// All five values travel as extras, with views as an int.
			Intent viewVideo = new Intent(ActivityMessage.this, ActivityVideoShow.class);
			viewVideo.putExtra("image", image);
			viewVideo.putExtra("video", video);
			viewVideo.putExtra("title", title);
			viewVideo.putExtra("views", views);
			viewVideo.putExtra("info", info);
			startActivity(viewVideo, false);
		}
		
	}
	
	public class OnImageClickListener implements OnClickListener {

		String url = "";
		
		public OnImageClickListener (String url) {
			this.url = url;
		}
		
		@Override
		public void onClick(View view) {
			Intent attachPhoto = new Intent(ActivityMessage.this, ActivityAttachPhotos.class);
			attachPhoto.putExtra("url", url);
			startActivity(attachPhoto, false);
			// Called right after startActivity so the slide animation applies to this transition.
			overridePendingTransition(R.anim.right, R.anim.fade_right);
		}
	}
	
	/**
	 * Chooses the plural form of the header word. Numbers whose tens digit is 1 take the "mul"
	 * form first, so 11, 12 and 112 never reach the singular or "few" branches. Then the last
	 * digit decides: 1 is singular and 2 to 4 are "few": 21 gives singular, 22 gives "few", 12
	 * gives "mul", and 25 and 0 both give "mul".
	 */
	public String resentMessages(int resent) {
		// Integer division drops the last digit, so resent / 10 % 10 is the tens digit: 113 gives
		// 11 and then 1.
		if (resent / 10 % 10 == 1) {
			return getString(R.string.lang_resent_message_mul);
		}
		else if (resent % 10 == 1)
			return getString(R.string.lang_resent_message);
		else if (resent % 10 > 1 && resent % 10 < 5)
			return getString(R.string.lang_resent_message_few);
		else 
			return getString(R.string.lang_resent_message_mul);
	}
	
	public View fwdGenerate(long mid, ArrayList<FwdMessage> fwd) {
		View fwdView = layoutInflater.inflate(R.layout.fwd_message, null);
		LinearLayout v = (LinearLayout)fwdView.findViewById(R.id.fwd_messages);
		
		TextView header = (TextView)fwdView.findViewById(R.id.fwd_header);
		int fwdsize = fwd.size();
		// The count is written straight before the word form. For example, 3 forwarded messages
		// choose the "few" form.
		header.setText(fwdsize + resentMessages(fwdsize));
		
		for (StaticClass.FwdMessage fwdMsg : fwd) {
			View fwdItemView = layoutInflater.inflate(R.layout.fwd_item, null);
			StaticClass.User u = fwdMsg.user;
			// The embedded user is kept only when it is present and has a non-zero id; otherwise
			// the user is looked up by fwdMsg.uid.
			if (u == null)
				u = hiApi.getUserData(fwdMsg.uid);
			if (u.id == 0)
				u = hiApi.getUserData(fwdMsg.uid);
			ImageView ava = (ImageView)fwdItemView.findViewById(R.id.fwd_avatar); 
			TextView name = (TextView)fwdItemView.findViewById(R.id.fwd_name);
			TextView date = (TextView)fwdItemView.findViewById(R.id.fwd_date);
			TextView body = (TextView)fwdItemView.findViewById(R.id.fwd_text);
				
			LinearLayout attachBox = (LinearLayout)fwdItemView.findViewById(R.id.fwd_attach);
			
			//При генерации сообщения, чистим аттач
			attachBox.removeAllViews();
			ArrayList<StaticClass.Attach> attachs = fwdMsg.attachs;
			if (attachs != null) {
				AttachType type;
				for (StaticClass.Attach attach : attachs) {
					type = attach.type;
					if (type == AttachType.PHOTO) {
						PhotoAttach attachPhoto = (PhotoAttach)attach.object;
						if (attachPhoto != null) {
							attachBox.addView(getPhotoView(attachPhoto));
						}
					}
					if (type == AttachType.AUDIO) {
						AudioAttach audioAttach = (AudioAttach)attach.object;
						if (audioAttach != null)
						attachBox.addView(getAudioView(audioAttach));
					}
					if (type == AttachType.VIDEO) {
						VideoAttach videoAttach = (VideoAttach)attach.object;
						if (videoAttach != null)
						attachBox.addView(getVideoView(videoAttach));
					}
					if (type == AttachType.DOC) {
						DocAttach docAttach = (DocAttach)attach.object; 
						if (docAttach != null)
						attachBox.addView(getDocView(mid, docAttach));
					}
				}
			}
			// As in onPing, the geo preview follows the attachments.
			if (fwdMsg.isGeo)
				attachBox.addView(getGeo(fwdMsg.latitude, fwdMsg.longtudegeo));

			
			ImageManager.ImageProp imgprop = new ImageManager.ImageProp();
			imgprop.url = u.photo;
			imgprop.imageView = ava;
			imgprop.defaultDrawable = R.drawable.img_contact_nophoto;
			imgprop.round = true;
			imgprop.type = ImageType.FWD_AVA;
            imageManager.displayImage(imgprop);
            
            // Reads the same resources as datetemplate and yesterday, but formats through
            // DateFormat.getInstance() rather than the inherited dateFormat.
            String templateMessages = getString(R.string.lang_datetemplate_messages);
            String templateYesterday = getString(R.string.lang_yesterday);
			name.setText(u.firstName + " " + u.lastName);
			date.setText(DateFormat.getInstance().getDialogDate(fwdMsg.date, templateYesterday, templateMessages));
			body.setText(fwdMsg.body);
			// Nested forwards are rendered by a recursive call inside this item's attachment box,
			// after its attachments and geo preview, so view nesting mirrors forwarding depth. The
			// same mid is passed down at every level.
			ArrayList<FwdMessage> nextFwd = fwdMsg.fwd;
			if (nextFwd != null) 
				attachBox.addView(fwdGenerate(mid, nextFwd));
			
			// Items are appended in the order of the fwd list.
			v.addView(fwdItemView);
		}
		return fwdView;
	}
    
    
}
