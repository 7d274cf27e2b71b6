/*
 * Stores and reads string settings in one private preferences file, reached through the
 * application context that app holds, so app must have been created before any call. Each method
 * reopens that file first.
 */
package com.zenvinex.pushall.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class AppPrefs {

	private static SharedPreferences prefs;

	/**
	 * Returns the empty string for a key that has never been written.
	 */
	public static String getPref(String key) {
		initPrefs();
		return prefs.getString(key, "");
	}

	private static void initPrefs() {
		prefs = app.getContext().getSharedPreferences("com.zenvinex.pushall.app.MainActivity", Context.MODE_PRIVATE);
	}

	public static boolean putPref(String key, String value) {
		initPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
		return true;
	}

	public static boolean putPrefs(Map<String, String> items) {
		initPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		for (Map.Entry<String, String> item : items.entrySet()) {
			editor.putString(item.getKey(), item.getValue());
		}
		editor.apply();
		return true;
	}

}
