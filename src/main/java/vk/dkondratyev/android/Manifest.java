/*
 * String constants naming a custom messaging permission and the wake-lock permission.
 */
package vk.dkondratyev.android;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE="vk.messenger.android.permission.C2D_MESSAGE";
		public static final String WAKE_LOCK="android.permission.WAKE_LOCK";
	}
}
