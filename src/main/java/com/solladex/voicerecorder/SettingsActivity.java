package com.solladex.voicerecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Stores recording_format, sample_rate and bit_rate as the strings that RecordingSettings reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
