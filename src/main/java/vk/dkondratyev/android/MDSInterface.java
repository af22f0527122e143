/*
 * Player contract: play a file by path, stop, and pause.
 */
package vk.dkondratyev.android;

public interface MDSInterface
{
	public void playFile(String filePath);
	public void stop();
	public void pause();
}
