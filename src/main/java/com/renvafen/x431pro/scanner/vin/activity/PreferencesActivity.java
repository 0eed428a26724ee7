/*
 * Shows the preferences declared in the vin_preferences resource, stored in the default shared
 * preferences that CameraConfig also reads.
 */
package com.renvafen.x431pro.scanner.vin.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.renvafen.x431pro.scanner.vin.R;

/** The settings screen; each preference is read where it takes effect. */
public final class PreferencesActivity extends PreferenceActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.vin_preferences);
    }
}
