/*
 * Handles the broadcast sent when a notification is tapped. It reports status "2" for the
 * notification's lid in the background, cancels that notification and closes system dialogs such
 * as the notification shade. It then opens the attached URL either in a Custom Tab or through the
 * openurl activity.
 */
package com.zenvinex.pushall.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.content.ContextCompat;

public class OpenBroadcastReceiver extends BroadcastReceiver {

	AsyncTask<Void, Void, String> statusTask;

	@Override
	public void onReceive(final Context context, Intent intent) {
		final AppUtil appUtil = new AppUtil();

		Bundle extras = intent.getExtras();
		NotificationManager mgr;
		final String url = extras.getString("url");
		final String lid = extras.getString("lid");
		// regId is built by string concatenation, so a missing extra becomes the text "null"
		// rather than null.
		final String regId = "" + extras.get("regId");

		statusTask = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return appUtil.postRegIdStatus(regId, lid, "2");
			}
		};

		statusTask.execute(null, null, null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getContext());

		mgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// lid doubles as the notification id, so it must be a decimal integer string. If it is
		// missing or not numeric, parseInt throws NumberFormatException.
		int notificationId = Integer.parseInt(lid);
		mgr.cancel(notificationId);

		context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));

		// When the setting is off, or on API 23 and below, openurl handles the URL.
		if (!prefs.getBoolean("use_custom_tabs", true) || Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			Intent openUrlIntent = new Intent(context, openurl.class);
			openUrlIntent.putExtra("url", url);
			openUrlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(openUrlIntent);
		} else {
			CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
			builder.setToolbarColor(ContextCompat.getColor(app.getContext(), R.color.blue));
			CustomTabsIntent customTabsIntent = builder.build();
			customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			customTabsIntent.launchUrl(app.getContext(), Uri.parse(url));
		}
	}

}
