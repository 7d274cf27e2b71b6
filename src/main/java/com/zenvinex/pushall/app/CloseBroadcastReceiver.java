/*
 * Reads the message's lid and regId from the intent extras and posts the status through AppUtil on
 * an AsyncTask, because Android forbids network calls on the main thread; the returned reply is
 * not used.
 */
package com.zenvinex.pushall.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

/**
 * The delete intent of a notification: reports status "3" (dismissed) for its message.
 */
public class CloseBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		final AppUtil appUtil = new AppUtil();

		Bundle extras = intent.getExtras();
		final String lid = extras.getString("lid");
		// Concatenation takes a regId extra of any type and never yields null.
		final String regId = "" + extras.get("regId");

		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return appUtil.postRegIdStatus(regId, lid, "3");
			}
		}.execute(null, null, null);
	}

}
