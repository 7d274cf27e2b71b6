/*
 * Stores the application context in a static field from onCreate, so other classes can fetch it
 * through getContext.
 */
package com.zenvinex.pushall.app;

import android.app.Application;
import android.content.Context;

public class app extends Application {

	private static Context context;

	public void onCreate() {
		super.onCreate();
		app.context = getApplicationContext();
	}

	public static Context getContext() {
		return app.context;
	}

}
