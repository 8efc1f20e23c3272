package com.alsafen.parking.pref;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;

import com.alsafen.parking.R;

/**
 * The settings. ACTION_OPEN_GROUP with EXTRA_GROUP_ID opens on that group; ACTION_RESTORE brings
 * back the screen state saved in EXTRA_PREFERENCES_SCREEN.
 */
public class PrefsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        Intent intent = getIntent();
        if ("ACTION_OPEN_GROUP".equals(intent.getAction())) {
            Preference group = findPreference(intent.getStringExtra("EXTRA_GROUP_ID"));
            if (group instanceof PreferenceScreen)
                setPreferenceScreen((PreferenceScreen) group);
        } else if ("ACTION_RESTORE".equals(intent.getAction())) {
            Bundle state = intent.getBundleExtra("EXTRA_PREFERENCES_SCREEN");
            if (state != null)
                getPreferenceScreen().restoreHierarchyState(state);
        }
    }

    /** Takes the Facebook logout entry off the screen, once the user has logged out. */
    public void removeFbLogoutEntry() {
        Preference entry = findPreference("fbLogout");
        if (entry != null)
            getPreferenceScreen().removePreference(entry);
    }
}
