/*
 * Maps a stored text setting to AppCompat's default night mode.
 */
package com.dalralix.bleappphone.Graphics;

import androidx.appcompat.app.AppCompatDelegate;

public class NightModeHelper {

    public static boolean applyNightMode(String mode) {

        // Matches literal strings spelled like the constant names; any other text selects
        // MODE_NIGHT_NO, and the method returns true in every case.
        if (mode.compareTo("AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM") == 0) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        } else {
            if (mode.compareTo("AppCompatDelegate.MODE_NIGHT_YES") == 0) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }

        return true;
    }
}
