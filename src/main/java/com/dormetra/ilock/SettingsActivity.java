/*
 * Shows the preferences inflated from R.xml.settings, stored in the default shared preferences
 * that the wallpaper reads.
 */
package com.dormetra.ilock;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The settings screen that the live wallpaper picker opens. */
public class SettingsActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
