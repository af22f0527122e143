/*
 * Declares a single dispose method that takes no arguments and returns nothing.
 */
package vk.dkondratyev.android;

public interface IDisposable {
	public void dispose();
}
