/** Tests draw and decode real bitmaps, as the app's image loader needs. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package vk.dkondratyev.android;

import org.robolectric.annotation.GraphicsMode;
