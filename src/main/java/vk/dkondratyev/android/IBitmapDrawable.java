package vk.dkondratyev.android;

import android.graphics.Bitmap;

/**
 * Implemented by drawables that expose the bitmap they draw.
 */
public interface IBitmapDrawable {
/**
 * Method to get the underlying bitmap from a BitmapDrawable
 * @return Bitmap
 */
Bitmap getBitmap();
}
