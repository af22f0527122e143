/*
 * Streams one audio url at a time through a single MediaPlayer and mirrors its state onto the
 * SeekBar and play button of whichever track row is bound as listener. play toggles between
 * resume, pause and restart. Switching to a different row stops the old one, clears its widgets
 * and prepares the new url asynchronously; the prepared callback then starts playback. Running as
 * a Thread, run pushes the position percentage into the bound bar once a second. The isPaused and
 * isPreparing flags are shared between the public methods and the player callbacks.
 */
package vk.dkondratyev.android;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.IOException;

public class AudioVKPlayer extends Thread {
    /**
     * Receives onStop from both stopPlaying and dismiss.
     */
    public interface AudioControllerStateListener {
        public void onStart();
        public void onStop();
    }

    /**
     * Identifies a track and the row widgets it is drawn on. play compares these objects by
     * reference, while AudioCheckPlayer compares them by url.
     */
    public static class AudioControllerListener {
        public String url;
        public int uid = 0;
        public int aid = 0;
        public SeekBar bar = null;
        public ImageView playButton = null;
    }

    /**
     * Last buffering percentage, kept so AudioCheckPlayer can restore a row's secondary progress.
     */
    public int bufferingProgress = 0;
    public Context context = null;
    public AudioControllerStateListener globalListener = null;
    /**
     * While true, AudioCheckPlayer disables the row's controls; the completion and error callbacks
     * clear it.
     */
    public boolean isPreparing = false;
    public AudioControllerListener listener = null;
    public MediaPlayer player = new MediaPlayer();
    public String title = null;

    public int secondaryProgress = 0;

    /**
     * Separates paused from stopped: getCurrentProgress reports a position only while playing or
     * paused, and play resumes instead of restarting when this is set.
     */
    public boolean isPaused = false;

    @Override
    public void run() {
        // An interrupt is only printed and the loop goes on, so the thread never ends on its own.
        while(true) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Both a stopped and an idle player give 0 here, so a stopped row's bar drops to the
            // start.
            secondaryProgress = getCurrentProgress();
            if(listener!=null) {
                listener.bar.setProgress(secondaryProgress);
            }
        }
    }

    public AudioVKPlayer(Context context) {
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                bufferingProgress = percent;
                if(listener!=null) {
                    listener.bar.setSecondaryProgress(percent);
                }
            }
        });
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Preparation is asynchronous (prepareAsync in play), so playback starts here
                // rather than in play.
                player.start();
                isPaused = false;
                if(listener!=null) {
                    listener.playButton.setImageResource(R.drawable.se_audio_pause);
                    listener.bar.setEnabled(true);
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                isPreparing = false;

                if(listener!=null) {
                    listener.playButton.setImageResource(R.drawable.se_audio_start);
                }

                // stopPlaying also clears isPaused and notifies the global listener.
                stopPlaying();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                isPreparing = false;
                if(listener!=null) {
                    listener.playButton.setImageResource(R.drawable.se_audio_start);
                }
                isPaused = false;
                // Returning false makes MediaPlayer go on to call the completion listener as well.
                return false;
            }
        });
    }

    /**
     * Handles three cases: a row without a url, a row showing the bound url (which takes over as
     * listener and shows live state), and any other row (which shows the start icon).
     */
    public void AudioCheckPlayer(AudioControllerListener audio) {
        Log.i("vk", "" + audio.url);
        if(audio.url == null) {
            audio.playButton.setImageResource(R.drawable.se_audio_start);
        } else if(listener !=null && audio.url.equals(listener.url)) {
            listener = audio;
            Log.i("vk", "this player");
            if(isPreparing) {
                audio.playButton.setImageResource(R.drawable.se_audio_start);
                audio.playButton.setEnabled(false);
                audio.bar.setEnabled(false);
            } else {
                audio.playButton.setEnabled(true);

                if(player.isPlaying()) {
                    audio.bar.setProgress(getCurrentProgress());
                    audio.bar.setSecondaryProgress(bufferingProgress);
                    audio.playButton.setImageResource(R.drawable.se_audio_pause);
                    audio.bar.setEnabled(true);
                } else {
                    audio.playButton.setImageResource(R.drawable.se_audio_start);
                }
            }
        } else {
            audio.playButton.setImageResource(R.drawable.se_audio_start);
        }
    }

    public void dismiss() {
        if(globalListener != null) {
            globalListener.onStop();
        }

        player.reset();
    }

    /**
     * Gives position as a percentage of duration, multiplying before dividing to keep integer
     * precision: 45000 ms of 180000 gives 4500000 / 180000 = 25. A zero duration returns 0 instead
     * of dividing.
     */
    public int getCurrentProgress() {
        if(player.isPlaying() || isPaused) {
            if(player.getDuration() != 0) {
                return player.getCurrentPosition() * 100 / player.getDuration();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
    }

    public boolean isPlaying() {
        return player.isPlaying();
    }

    public void play(AudioControllerListener audio) {
        Log.i("vk", "onPlay");

        boolean newAudio = false;

        // This is a reference check, so a new listener object for the same url counts as a new
        // track and restarts it.
        if(listener != audio) {
            if(listener != null) {
                stopPlaying();
                listener.bar.setProgress(0);
                listener.bar.setSecondaryProgress(0);
                listener.playButton.setImageResource(R.drawable.se_audio_start);
                listener.bar.setEnabled(false);
            }

            listener = audio;

            newAudio = true;
        }

        // On the same track this resumes if paused and pauses if playing. A new track, or the
        // same one once stopped, resets the player and prepares its url asynchronously.
        if(!newAudio && isPaused) {
            isPaused = false;
            player.start();
            listener.playButton.setImageResource(R.drawable.se_audio_pause);
            listener.bar.setEnabled(true);
        } else if(newAudio || !player.isPlaying()) {
            Log.i("vk", "go");
            // setDataSource is only valid on an idle player, so reset must come first; it also
            // covers the stopped state that stopPlaying leaves.
            player.reset();
            try {
                player.setDataSource(audio.url);
                player.prepareAsync();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            isPaused = true;
            player.pause();
            listener.playButton.setImageResource(R.drawable.se_audio_start);
            listener.bar.setEnabled(false);
        }
    }

    /**
     * to is a percentage: with to = 50 and a duration of 200000 ms, it seeks to 100000 ms. A seek
     * on a paused or stopped player is ignored.
     */
    public void seek(int to) {
        int duration = player.getDuration();

        if(player.isPlaying()) {
            if(duration != 0) {
                player.seekTo((int)(duration * ((double)to/100)));
            }
        }
    }

    public void setGlobalListener(AudioControllerStateListener global) {
        globalListener = global;
    }

    /**
     * After stop, isPlaying is false and isPaused is cleared, so the next play for the same row
     * takes the reset-and-prepare branch.
     */
    public void stopPlaying() {
        isPaused = false;
        if(globalListener != null) {
            globalListener.onStop();
        }
        player.stop();
    }
}
