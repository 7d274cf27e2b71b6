/*
 * PreferenceActivity writes each change made on the pref_general screen straight to the default
 * SharedPreferences under the preference's key.
 */
package com.zenvinex.pushall.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings, kept in the default SharedPreferences, where the notifications and pages read them.
 */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_general);
	}

}
