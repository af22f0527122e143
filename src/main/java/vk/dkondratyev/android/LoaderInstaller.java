/*
 * Animates a loader image by stepping its drawable level through 0 to 11 every 100 ms on the
 * handler's thread. start picks one of three drawables, shows the view and posts the first
 * message. Each handled message sets the next level and posts another, and stop ends that chain
 * and hides the view.
 */
package vk.dkondratyev.android;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

public class LoaderInstaller extends Handler {

    public enum LoaderType {
        BLUE,
        GREY,
        WHITE
    }

    ImageView img = null;
    int grey = 0;
    int blue = 0;
    int white = 0;
    /**
     * Checked on each handled message; start clears it so a new chain can run.
     */
    boolean stop = false;

    public LoaderInstaller() {
        grey = R.drawable.loader_grey;
        blue = R.drawable.loader_blue;
        white = R.drawable.loader_white;
    }

    public void start(ImageView img, LoaderType loadtype) {
        if (img != null) {

            int drawable = 0;

            if (loadtype == LoaderType.BLUE) {
                drawable = blue;
            } else if (loadtype == LoaderType.GREY) {
                drawable = grey;
            } else {
                drawable = white;
            }
            img.setImageResource(drawable);
            img.setVisibility(View.VISIBLE);
            this.img = img;
            stop = false;
            // The first message carries 0, so the first level shown is 1, and after 11 the level
            // wraps back to 0.
            sendMessageDelayed(Message.obtain(this, 0), 0);
        }
    }

    public void stop() {
        // The flag ends the loop, and the pending message is dropped, so a start right after
        // begins a single new chain.
        stop = true;
        removeCallbacksAndMessages(null);
        img.setVisibility(View.GONE);
    }

    @Override
    public void handleMessage(Message msg) {
        if (img != null) {
            if (!stop) {
                // Cycle through the 12 frames of the loader drawable
                int value = msg.what + 1;
                if (value > 11) {
                    value = 0;
                }

                img.setImageLevel(value);
                sendMessageDelayed(Message.obtain(this, value), 100);
            }
        }
    }

}
