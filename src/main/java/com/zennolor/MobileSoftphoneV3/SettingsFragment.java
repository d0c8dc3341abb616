package com.zennolor.MobileSoftphoneV3;

import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The settings tab: the preferences of res/xml/preferences.xml.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    public static SettingsFragment newInstance(String param1, String param2) {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.preferences, rootKey);
    }
}
