/*
 * Tests the main menu and the settings screens. Each test starts the app with Phone, clicks a menu
 * item or settings row through menu or fromSettings, then reads the intent the activity started
 * through started and builds that screen. Other checks cover the badge code dialogs, dark mode
 * recreating the activities, the location permission flow that leads to a scan, and the about
 * page's feature texts. Android shadows stand in for the network, permissions and system features.
 */
package com.dalralix.bleappphone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.dalralix.bleappphone.Background.AdvertiseService;
import com.dalralix.bleappphone.Graphics.WelcomeActivity;
import com.dalralix.bleappphone.InfoActivities.aboutActivityFragment;
import com.dalralix.bleappphone.InfoActivities.webView;
import com.pelnoza.entro12apiclient.model.Entro12Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;

@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void menuOpensEachOfItsScreens() {
        Application app = Phone.setUp(true);
        // adv_mode2 makes MainActivity start AdvertiseService, which is taken below as the next
        // started service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("adv_mode2", true).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Robolectric does not run started services, so the service is built from that intent and
        // given onCreate and onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(AdvertiseService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Phone.wait(10);

        SettingsActivity settings = settingsFrom(main);
        ((ListPreference) settings.findPreference("dark_mode")).setValue("AppCompatDelegate.MODE_NIGHT_YES");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        Phone.wait(1);
        // Changing dark mode recreates the activities, which are destroyed after one more second;
        // the new main activity is fetched for the rest of the test.
        assertTrue(settings.isDestroyed() && main.isDestroyed());
        main = (MainActivity) MainActivity.getActivity();

        // The shared text is the personal-code label, " : ", then the plain badge code.
        String code = MainActivity.getBadge().getCodeStringOfBadge(false), shared = app.getString(R.string.personal_code_string) + " : " + code;
        menu(main, R.id.share_code);
        assertEquals(shared, sharedText(main));
        menu(main, R.id.show_code);
        assertEquals(app.getString(R.string.pref_title_code_badge) + " " + code, shownCode());
        // The code dialog's negative button shares the same text as the share menu item.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertEquals(shared, sharedText(main));
        menu(main, R.id.show_code_background);
        // The background code is the title, a space, a fixed prefix and ten digits.
        assertTrue(shownCode().matches(app.getString(R.string.pref_title_code_badge_bkcg) + " 28037\\d{10}"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Phone.idle();
        // The neutral button closes the background-code dialog.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        menu(main, R.id.play_again_btn);
        started(main, WelcomeActivity.class);
        menu(main, R.id.entro_12_service);
        started(main, Entro12Activity.class);
        // With no active network, the same menu item shows a toast instead of opening the screen.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        menu(main, R.id.entro_12_service);
        assertEquals(app.getString(R.string.no_connection_available), ShadowToast.getTextOfLatestToast());
        menu(main, R.id.location_permission);
        // Here the location permission is already granted, so the menu item only shows a toast.
        assertEquals(app.getString(R.string.app_location_permission), ShadowToast.getTextOfLatestToast());
        Phone.wait(1);
    }

    @Test
    public void aboutPageFromTheSettingsShowsVersionsAndFeatures() {
        SettingsActivity about = Robolectric.buildActivity(SettingsActivity.class, fromSettings("about", SettingsActivity.class)).setup().get();
        assertEquals("1.0.1", text(about, R.id.about_tw_version));
        assertEquals("1.0.0", text(about, R.id.tw_lib_version));
        // Robolectric's defaults report multiple-advertisement support and no HCE features.
        assertEquals("BLE Multiple ADV Support", text(about, R.id.twdebugLE));
        assertEquals("No HCE support", text(about, R.id.twdebugHCE));
    }

    @Test
    public void infoPageLoadsItsAddressAndUpReturnsToTheSettings() {
        webView info = Robolectric.buildActivity(webView.class, fromSettings("info", webView.class)).setup().get();
        assertEquals("http://www.company.example/it/", shadowOf((WebView) info.findViewById(R.id.infoWebView)).getLastLoadedUrl());
        // Up finishes the info page and starts the settings screen.
        menu(info, android.R.id.home);
        assertTrue(info.isFinishing());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(info, SettingsActivity.class)).setup().get();
        assertNotNull(settings.findPreference("dark_mode"));
    }

    @Test
    public void locationPermissionIsAskedAndOnlyADenialWithoutRationaleExplainsIt() {
        Application app = Phone.setUp(true);
        // Denying the permission makes the menu item request it.
        shadowOf(app).denyPermissions(FINE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu(main, R.id.location_permission);
        assertEquals(99, shadowOf(main).getLastRequestedPermission().requestCode);
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{FINE}, asked);
        // Both an explicit denial and an empty result, as when the request is cancelled, show the
        // explanation.
        for (int[] denied : new int[][]{{PackageManager.PERMISSION_DENIED}, {}}) {
            // Clearing the shadow's dialog record means the next lookup only sees a dialog from
            // this result.
            ShadowAlertDialog.reset();
            main.onRequestPermissionsResult(99, asked, denied);
            AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.alert_permission_text), shadowOf(explanation).getMessage().toString());
            explanation.dismiss();
        }
        ShadowAlertDialog.reset();
        // A result with request code 98 shows no explanation, nor does a denial once a rationale
        // should be shown; the null check covers both.
        main.onRequestPermissionsResult(98, asked, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        main.onRequestPermissionsResult(99, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // a grant starts the scan, which lists the reader near by
        Phone.reader("AA:BB:CC:00:00:02", Phone.readerData(0, Dir_Mode.DIR_NOT_SET, 0, -70, "Gate"), -50, Phone.links());
        shadowOf(app).grantPermissions(FINE);
        main.onRequestPermissionsResult(99, asked, new int[]{PackageManager.PERMISSION_GRANTED});
        Phone.wait(2);
        // Two seconds after the grant, the list holds the one reader.
        assertEquals(1, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
        Phone.wait(1);
    }

    @Test
    public void hceTextListsEachFeatureFoundSeparatedByDashes() {
        Application app = Phone.setUp(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // The extra opens the about fragment directly, without going through the settings list.
        Intent about = new Intent(app, SettingsActivity.class).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, aboutActivityFragment.class.getName());
        String[] features = {PackageManager.FEATURE_NFC_HOST_CARD_EMULATION_NFCF, PackageManager.FEATURE_NFC_HOST_CARD_EMULATION, "android.hardware.nfc.uicc"};
        String[] texts = {"HCE NFCF", "HCE - HCE NFCF", "HCE - HCE NFCF - HCE UICC"};
        // Features set on the package manager stay set, so each pass adds one, and the text joins
        // every feature found with " - "; for example, the second pass reads "HCE - HCE NFCF".
        for (int i = 0; i < features.length; i++) {
            shadowOf(app.getPackageManager()).setSystemFeature(features[i], true);
            assertEquals(texts[i], text(Robolectric.buildActivity(SettingsActivity.class, about).setup().get(), R.id.twdebugHCE));
        }
    }

    /** Opens the settings from the main menu; both preference files are on the screen. */
    private static SettingsActivity settingsFrom(MainActivity main) {
        menu(main, R.id.action_settings);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started(main, SettingsActivity.class)).setup().get();
        // Both keys are present, so both preference files were loaded into the screen.
        assertNotNull(settings.findPreference("dark_mode"));
        assertNotNull(settings.findPreference("notifications_badge_sended"));
        return settings;
    }

    /** Opens the settings from a started app and taps the row of the key. */
    private static Intent fromSettings(String key, Class<?> screen) {
        Phone.setUp(true);
        SettingsActivity settings = settingsFrom(Robolectric.buildActivity(MainActivity.class).setup().get());
        ListView list = settings.getListView();
        int row = 0;
        // Rows are matched by identity with the key's preference; a key not on the screen runs the
        // index past the adapter's end.
        while (list.getAdapter().getItem(row) != settings.findPreference(key))
            row++;
        // A null view is enough, as the list dispatches the click by position.
        list.performItemClick(null, row, row);
        return started(settings, screen);
    }

    private static void menu(android.app.Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
    }

    private static Intent started(android.app.Activity from, Class<?> screen) {
        // Asserts that the latest started activity is the expected screen and returns its intent,
        // so the caller can build that screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static String sharedText(MainActivity main) {
        // Sharing starts a chooser, so the text is read from the intent it wraps.
        return shadowOf(main).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String shownCode() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
