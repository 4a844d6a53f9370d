package com.dalralix.bleappphone;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.dalralix.bleappphone.InfoActivities.aboutActivityFragment;

/**
 * The settings screen (pref_general and pref_notification); its About entry opens this screen
 * again showing aboutActivityFragment.
 */
public class SettingsActivity extends PreferenceActivity {

    private static SettingsActivity instance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Naming this screen itself as the fragment (as webView's Up does) means the settings list.
        if (getClass().getName().equals(getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT)))
            getIntent().removeExtra(EXTRA_SHOW_FRAGMENT);
        super.onCreate(savedInstanceState);
        instance = this;
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null) {
            addPreferencesFromResource(R.xml.pref_general);
            addPreferencesFromResource(R.xml.pref_notification);
        }
    }

    @Override
    protected void onDestroy() {
        if (instance == this)
            instance = null;
        super.onDestroy();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return aboutActivityFragment.class.getName().equals(fragmentName);
    }

    /**
     * Recreates the open settings screen, if any, e.g. to apply a new night mode.
     */
    public static void recreateActivity() {
        if (instance != null)
            instance.recreate();
    }
}
