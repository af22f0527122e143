/*
 * Plays one video given through intent extras: a title, a length in seconds, a thumbnail URL and a
 * video id. onCreate asks hiApi for the video's data. onVideoGet then picks the first stream key
 * present, in a quality order chosen by VKContest.type, and hands it to the VideoViewCustom. Taps
 * toggle videoStart and videoStop, while updateSeek polls every 200 ms to move the seek bar and
 * the time label. The seek bar listener and onPrepared share duration, buffering and isChangeTime
 * with that poller, and resize fits the view to the screen size saved in onCreate.
 */
package vk.dkondratyev.android;

import static vk.dkondratyev.android.Utils.durationInSecondsToString;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import org.json.JSONObject;

import vk.dkondratyev.android.ImageManager.ImageProp;
import vk.dkondratyev.android.ImageManager.ImageType;

public class ActivityVideoShow extends VkActivity
{
	private VideoViewCustom videoView = null;
	private ImageButton playButton = null;
	private TextView title = null;
	private ImageView thumb = null;
	private ImageView big = null;

	/**
	 * Length in milliseconds: set from the "duration" extra times 1000, then replaced by the
	 * player's own value once it is prepared. While it is zero, the poller holds the bar at 0.
	 */
	private int duration = 0;

	/**
	 * True once the user asked to play; onPrepared uses it to resume playback that was requested
	 * before preparation finished.
	 */
	private boolean isPlay = false;

	private boolean isPrepared = false;

	/**
	 * Buffered share as a percent from 0 to 100, the same scale as the seek bar; it drives the
	 * secondary progress and clamps seeks.
	 */
	private int buffering = 0;

	private SeekBar seekbar = null;

	private MediaPlayer mediaPlayer = null;

	private TextView time = null;

	private ProgressBar loading = null;

	/**
	 * False while the user drags the seek bar, so the poller stops overwriting the bar and the
	 * label that the drag is setting.
	 */
	private boolean isChangeTime = true;

	/**
	 * Reposts itself every 200 ms; onCreate starts it by calling run directly. E.g. at 30000 ms of
	 * 120000 the bar shows 30000 * 100 / 120000 = 25.
	 */
	private Runnable updateSeek = new Runnable()
	{

		@Override
		public void run()
		{

			if (duration == 0)
			{
				seekbar.setProgress(0);
			}
			else
			{
				seekbar.setSecondaryProgress(buffering);
				int ps = videoView.getCurrentPosition();

				if (isChangeTime)
				{
					seekbar.setProgress(ps * 100 / duration);
					time.setText(durationInSecondsToString(ps / 1000) + " / " + durationInSecondsToString(duration / 1000));
				}
			}
			seekbar.postDelayed(updateSeek, 200);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.videosample);

		videoView = (VideoViewCustom) findViewById(R.id.video);
		playButton = (ImageButton) findViewById(R.id.video_small_play);
		title = (TextView) this.findViewById(R.id.text_reg_caption);
		thumb = (ImageView) findViewById(R.id.image_thumb);
		big = (ImageView) this.findViewById(R.id.video_play_big);
		seekbar = (SeekBar) findViewById(R.id.video_progress_bar);

		Bundle bundle = getIntent().getExtras();

		time = (TextView) this.findViewById(R.id.video_time);
		loading = (ProgressBar) this.findViewById(R.id.video_loading);

		back = (ImageView) this.findViewById(R.id.img_reg_back);

		View.OnClickListener backListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				back.setBackgroundResource(R.drawable.img_back_pressed);
				onBackPressed();
			}
		};

		loading.setVisibility(View.GONE);

		back.setOnClickListener(backListener);
		title.setOnClickListener(backListener);

		String titleStr = bundle.getString("title");
		title.setText(titleStr);

		// The extra gives whole seconds, so the label can show the length before the player
		// reports its own.
		duration = 1000 * bundle.getInt("duration");

		time.setText(durationInSecondsToString(0) + " / " + durationInSecondsToString(duration / 1000));

		String imageThumb = bundle.getString("image");

		if (imageThumb != null)
		{
			ImageProp prop = new ImageProp();
			prop.type = ImageType.VIDEO;
			prop.imageView = thumb;
			prop.url = imageThumb;
			prop.defaultDrawable = R.drawable.divider;
			imageManager.displayImage(prop);
		}

		// The requested id is kept so that onVideoGet can ignore replies for other videos.
		video = bundle.getString("video");
		hiApi.videoGet(video);

		videoView.setClickable(true);
		videoView.setOnClickListener(onPauseClick);

		thumb.setClickable(true);
		thumb.setOnClickListener(onPauseClick);

		big.setClickable(true);
		big.setOnClickListener(onPauseClick);

		playButton.setClickable(true);
		playButton.setOnClickListener(onPauseClick);

		// The listener's own progress and isChange fields remember the last drag, so the seek is
		// applied only on release.
		seekbar.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
		{

			int progress = 0;
			boolean isChange = false;

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Only reached after a user drag with a prepared player. E.g. releasing at 40 with
				// 30 buffered seeks to 30% of duration, and resetting isChangeTime lets polling
				// resume.
				if (isChange && mediaPlayer != null)
				{
					seekBar.setProgress(progress);
					mediaPlayer.seekTo((int) (duration * (progress / 100f)));
					isChangeTime = true;
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int p, boolean fromUser)
			{
				isChange = fromUser;

				if (fromUser && mediaPlayer != null)
				{
					isChangeTime = false;

					// the seek target cannot go past the buffered part
					int clamped = p > buffering ? buffering : p;

					// The label follows the raw finger position p, while the stored target is the
					// clamped value: e.g. p 50 of 200000 ms shows 100 seconds.
					if (duration != 0)
					{
						int ps = duration * p / 100;
						time.setText(durationInSecondsToString(ps / 1000) + " / " + durationInSecondsToString(duration / 1000));
					}

					progress = clamped;
				}

			}
		});

		videoView.setOnPreparedListener(new OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer player)
			{

				duration = player.getDuration();
				debug("duration : " + duration);

				isPrepared = true;

				mediaPlayer = player;

				player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
				{
					@Override
					public void onBufferingUpdate(MediaPlayer mp, int percent)
					{
						buffering = percent;
					}
				});

				media_width = player.getVideoWidth();
				media_height = player.getVideoHeight();

				// Size-dependent steps wait for a real video size. A play tap made before this
				// point is resumed here, so videoStart can hide the loader and the thumbnail.
				if (media_width > 0 && media_height > 0)
				{
					resize();

					if (isPlay)
						videoStart();
				}
			}
		});

		// The sizes are kept in portrait order, so a screen opened in landscape swaps them.
		Display display = getWindowManager().getDefaultDisplay();
		landscape = Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation;
		screen_width = landscape ? display.getHeight() : display.getWidth();
		screen_height = landscape ? display.getWidth() : display.getHeight();

		resize();
		
		videoView.requestFocus();

		// Starts the 200 ms refresh loop before any stream has been set.
		updateSeek.run();
	}

	/**
	 * Fits the video into the screen while keeping its aspect ratio. screen_width and
	 * screen_height are read once in onCreate in portrait order, and landscape swaps them. E.g. a
	 * 640x480 video in 800x480 first scales by 1.25 to 800x600. That is taller than 480, so it
	 * scales by 0.8 to 640x480. With no media size yet, the whole screen size is used.
	 */
	public void resize()
	{
		int w;
		int h;

		if (landscape)
		{
			w = screen_height;
			h = screen_width;
		}
		else
		{
			w = screen_width;
			h = screen_height;
		}

		if (media_width > 0 && media_height > 0)
		{
			float max_w = w;
			float max_h = h;

			float temp_w = media_width;
			float temp_h = media_height;

			// scale the video to fit the width
			float factor = max_w / temp_w;
			temp_w *= factor;
			temp_h *= factor;

			// if the video is too large, scale it DOWN
			if (temp_h > max_h)
			{
				factor = max_h / temp_h;
				temp_w *= factor;
				temp_h *= factor;
			}

			w = (int) temp_w;
			h = (int) temp_h;
		}

		// The view's size and the surface's buffer size both get the same fitted values.
		videoView.setDimensions(w, h);
		videoView.getHolder().setFixedSize(w, h);
	}

	public void getVideoFiles()
	{

	}

	/**
	 * Ignores replies with no data or with an id that differs from the requested one. An
	 * "external" link is opened in another activity, and the stream keys are still checked
	 * afterwards.
	 */
	@Override
	public void onVideoGet(String videoFull, JSONObject obj)
	{
		if (videoFull.equals(video) && obj != null)
		{
			String external = obj.optString("external", null);

			if (external != null)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(external));
				startActivity(intent, true);
			}

			String mp[] = null;

			switch (VKContest.type)
			{
				case SMALL:
					mp = new String[] {
						"mp4_320",
						"mp4_240",
						"mp4_480",
						"mp4_360",
						"mp4_720",
					};
					break;
				case MIDDLE:
					mp = new String[] {
						"mp4_320",
						"mp4_360",
						"mp4_240",
						"mp4_480",
						"mp4_720"
					};
					break;
				case BIG:
					mp = new String[] {
						"mp4_480",
						"mp4_360",
						"mp4_720",
						"mp4_320",
						"mp4_240"
					};
					break;
			}

			// The first key present wins: e.g. for SMALL with only mp4_480 and mp4_360 available,
			// mp4_480 is used because it comes earlier in that order.
			for (String quality : mp)
			{
				String url = obj.optString(quality, null);

				if (url != null)
				{
					Uri uri = Uri.parse(url);
					videoView.setVideoURI(uri);
					debug("uri u: " + url + " y: " + quality);
					break;
				}
			}
		}
	}

	private int media_width;
	private int media_height;
	private int screen_width;
	private int screen_height;

	private boolean landscape;

	/**
	 * Re-reads only the orientation and refits the video; the screen size saved in onCreate is
	 * reused.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Landscape makes resize swap the stored screen dimensions.
		landscape = Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation;
		resize();
	}

	/**
	 * Before preparation only the loading spinner appears; once prepared, the spinner goes and the
	 * thumbnail becomes fully transparent. In both cases the big icon hides and the button shows
	 * pause.
	 */
	public void videoStart()
	{
		if (isPrepared)
		{
			loading.setVisibility(View.GONE);
			thumb.setAlpha(0);
		}
		else
			loading.setVisibility(View.VISIBLE);

		big.setVisibility(View.GONE);
		isPlay = true;
		videoView.start();

		playButton.setImageResource(R.drawable.se_audio_pause);
	}

	/**
	 * Shows the big play icon again and pauses without resetting the position; the thumbnail stays
	 * transparent.
	 */
	public void videoStop()
	{
		isPlay = false;
		big.setVisibility(View.VISIBLE);
		playButton.setImageResource(R.drawable.se_audio_start);
		videoView.pause();
	}

	private String video = "";

	private ImageView back = null;

	/**
	 * Shared by the video, the thumbnail, the big icon and the small button, so a tap on any of
	 * them toggles playback according to isPlay.
	 */
	private OnClickListener onPauseClick = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (isPlay)
				videoStop();
			else
				videoStart();
		}
	};
}
