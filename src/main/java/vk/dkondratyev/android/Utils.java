/*
 * Formats a duration in seconds as mm:ss, or as h:mm:ss from one hour up, so 3725 gives 1:02:05.
 */
package vk.dkondratyev.android;

public class Utils {
	public static String durationInSecondsToString ( int sec ) {
		int hours = sec / 3600;
		int minutes = sec / 60 - hours * 60;
		int seconds = sec - hours * 3600 - minutes * 60;
		return hours == 0 ? String.format("%02d:%02d", minutes, seconds) :  String.format("%d:%02d:%02d", hours, minutes, seconds);
	}
}
