/*
 * Activity without a layout that opens the URL from its "url" extra and then finishes at once. Its
 * window flags let it show over the lock screen and turn the display on, so a URL from a
 * notification can open while the device is locked.
 */
package com.zenvinex.pushall.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;

public class openurl extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
		try {
			Thread.sleep(50);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getContext());
		Intent intent = getIntent();
		String url = intent.getStringExtra("url");

		// A Custom Tab is used when the setting is on (the default). Otherwise an ACTION_VIEW
		// intent hands the URL to whichever app handles it, in a new, cleared task.
		if (prefs.getBoolean("use_custom_tabs", true)) {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder.setToolbarColor(ContextCompat.getColor(this, R.color.blue));
			builder.build().launchUrl(this, Uri.parse(url));
			// Passing zero for both animations suppresses the transition, so this short-lived
			// activity is not seen.
			overridePendingTransition(0, 0);
		} else {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);
			overridePendingTransition(0, 0);
		}
		finish();

	}

}
