/*
 * Shows a location-selection layout whose OK button returns RESULT_OK with two fixed string
 * extras, then closes the activity.
 */
package vk.dkondratyev.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public class ActivitySelectLocation extends VkActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);		
        setContentView(R.layout.act_select_location);
        Button buttonOk = (Button) findViewById(R.id.geo_ok);
        buttonOk.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				sendResult();
			}
		});
	}
	/**
	 * Both values are constants, so the result never depends on anything on screen; the caller
	 * reads them as strings under "one" and "two".
	 */
	private void sendResult() {
		Intent intent = new Intent();
		intent.putExtra("one", "48.5079480158");
		intent.putExtra("two", "32.2623160096");
		setResult(RESULT_OK, intent);
		finish();
	}
}
