package com.pelvivio.endurance.spectatorapp.viewcontroller.activities;

import android.os.Bundle;

import com.pelvivio.endurance.spectatorapp.R;
import com.pelvivio.endurance.spectatorapp.viewcontroller.fragments.LanguagePreferenceFragment;

/**
 * Settings screen: the language chooser. LanguagePreferenceFragment is a framework fragment, so it
 * goes through the framework fragment manager; its confirm item applies the language and closes
 * this screen.
 */
public class SettingsActivity extends BackActionBarActivity {

    @Override
    protected int getContentView() {
        return R.layout.activity_settings;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setColorTitle(R.string.settings_title);

        // After a recreate the framework restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new LanguagePreferenceFragment())
                    .commit();
        }
    }
}
