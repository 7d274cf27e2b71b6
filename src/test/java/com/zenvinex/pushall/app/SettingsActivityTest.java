/*
 * Checks that SettingsActivity shows exactly the six preferences the app reads, in order, and that
 * changing two of them on the screen lands in the default SharedPreferences under the same keys.
 */
package com.zenvinex.pushall.app;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	@Test
	public void showsTheSixSettingsThatTheCodeReads() {
		SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		PreferenceScreen screen = activity.getPreferenceScreen();
		String[] keys = {"use_custom_tabs", "use_custom_tabs_webview", "notifications_new_message",
				"notifications_new_message_ringtone", "notifications_when_sound", "notifications_when_vibrate"};
		// Count and order both matter: an extra or moved preference fails here.
		assertEquals(keys.length, screen.getPreferenceCount());
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i], screen.getPreference(i).getKey());
		}

		((CheckBoxPreference) screen.findPreference("use_custom_tabs")).setChecked(false);
		((ListPreference) screen.findPreference("notifications_when_sound")).setValue("0");

		// Reading through app.getContext() shows that the screen writes the same default
		// preferences the app reads, not separate ones.
		SharedPreferences read = PreferenceManager.getDefaultSharedPreferences(app.getContext());
		assertEquals(false, read.getBoolean("use_custom_tabs", true));
		assertEquals("0", read.getString("notifications_when_sound", "-1"));
	}
}
