/*
 * Displays the act_test layout on top of VkActivity's own setup.
 */
package vk.dkondratyev.android;

import android.os.Bundle;

public class ActivityTest extends VkActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_test);
	}
}
