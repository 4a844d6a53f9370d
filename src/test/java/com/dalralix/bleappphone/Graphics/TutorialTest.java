/*
 * Tests the first-launch tutorial and the night-mode setting. A MainActivity started without the
 * tutorial-seen flag starts WelcomeActivity. The tutorial's consent box writes a preference and
 * turns off analytics collection, and its Next, Skip and Start buttons move through six pages and
 * back to the main screen. NightModeHelper turns each value of the dark-mode setting into an
 * AppCompat night mode.
 */
package com.dalralix.bleappphone.Graphics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.dalralix.bleappphone.MainActivity;
import com.dalralix.bleappphone.Phone;
import com.dalralix.bleappphone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Test
    public void firstLaunchTutorialStoresConsentAndEndsInTheMainScreen() throws Exception {
        // false leaves the tutorial-seen flag unset, so the first MainActivity starts the
        // tutorial.
        Application app = Phone.setUp(false);
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        // The tutorial is built from the intent the first activity started, as on a device.
        WelcomeActivity tutorial = Robolectric.buildActivity(WelcomeActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        LinearLayout dots = tutorial.findViewById(R.id.layoutDots);
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());

        tutorial.findViewById(R.id.CB_Data).performClick();
        // The default of true in getBoolean means a false result proves the checkbox wrote the
        // preference.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("anonimousDataSend", true));
        // analytics, set up by the first start, stops collecting at once
        SharedPreferences measurement = app.getSharedPreferences("com.google.android.gms.measurement.prefs", Context.MODE_PRIVATE);
        // The analytics flag is not written at once, so this polls up to 50 times at 100 ms, about
        // 5 seconds, before asserting.
        for (int i = 0; i < 50 && measurement.getBoolean("measurement_enabled", true); i++)
            Thread.sleep(100);
        assertFalse(measurement.getBoolean("measurement_enabled", true));

        tutorial.findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        // Moving to page 1 gives dot 1 the active colour at index 1 of the array.
        assertEquals(app.getResources().getIntArray(R.array.array_dot_active)[1], ((TextView) dots.getChildAt(1)).getCurrentTextColor());
        tutorial.findViewById(R.id.btn_skip).performClick();
        assertTrue(tutorial.isFinishing());

        Intent main = shadowOf(tutorial).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity second = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // Returning from the tutorial marks it seen, so the second start opens no tutorial.
        assertNull(shadowOf(second).getNextStartedActivity());
        // this start hands the consent to analytics, which keeps collection off
        for (int i = 0; i < 50 && measurement.getBoolean("measurement_enabled", true); i++)
            Thread.sleep(100);
        assertFalse(measurement.getBoolean("measurement_enabled", true));
        Phone.wait(1);
    }

    @Test
    public void theLastPageTurnsNextIntoStartWhichOpensTheMainScreen() {
        WelcomeActivity tutorial = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.view_pager);
        Button next = tutorial.findViewById(R.id.btn_next), skip = tutorial.findViewById(R.id.btn_skip);
        // Five clicks from page 0 reach page 5, the last of six.
        for (int page = 1; page < 6; page++)
            next.performClick();
        assertEquals(tutorial.getString(R.string.start), next.getText().toString());
        assertEquals(View.GONE, skip.getVisibility());
        // Leaving the last page turns Start back into Next and shows Skip again.
        pager.setCurrentItem(4);
        assertEquals(tutorial.getString(R.string.next), next.getText().toString());
        assertEquals(View.VISIBLE, skip.getVisibility());
        pager.setCurrentItem(5);
        next.performClick();
        assertTrue(tutorial.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(tutorial).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void darkModeValuesOfTheSettingSelectTheirNightModeAndAnyOtherTextDay() {
        String[] values = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.dark_mode_values);
        int[] modes = {AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.MODE_NIGHT_NO};
        assertEquals(modes.length, values.length);
        for (int i = 0; i < modes.length; i++) {
            // Resetting to AUTO_BATTERY before each call means a match can only come from
            // applyNightMode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY);
            NightModeHelper.applyNightMode(values[i]);
            assertEquals(values[i], modes[i], AppCompatDelegate.getDefaultNightMode());
        }
        // The bare "MODE_NIGHT_YES" differs from the stored setting value, which carries the
        // "AppCompatDelegate." prefix, so it falls to MODE_NIGHT_NO.
        NightModeHelper.applyNightMode("MODE_NIGHT_YES");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
