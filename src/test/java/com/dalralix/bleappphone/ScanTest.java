/*
 * Robolectric tests of MainActivity's scan screen, run against a simulated phone. Each test
 * prepares the phone with Phone.setUp and Phone.reader, builds the activity, and advances time
 * with Phone.wait or Phone.idle. It then checks the list adapter, the snackbar texts, the alert
 * dialogs and single row views. findText searches the window's view tree for snackbar texts and
 * buttons by their exact string. row renders the adapter view for one MAC by finding its index in
 * BLEScan's static device array.
 */
package com.dalralix.bleappphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.location.LocationManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;

import pelnoza.zreader.zblelib.Lib.HWIntegration.BLEScan;
import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Depth-first, pre-order search that returns the first TextView whose text equals the string
     * exactly, or null when nothing in the subtree matches.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View row(MainActivity main, String mac) {
        ListView list = main.findViewById(android.R.id.list);
        // The MAC must already be among the scanned devices, because otherwise indexOf yields -1
        // and that position is passed to the adapter; the lookup relies on the device returned by
        // getRemoteDevice comparing equal to the stored one.
        int position = BLEScan.getDevicesArray().indexOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac));
        // A null convertView makes the adapter build a fresh row on each call, so preference
        // changes made after the scan show up in the next row; the last check of the row test
        // depends on this.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void resumeSwitchesBluetoothOnThenScansAndTheSnackbarStopsTheScanAndASwipeStartsOne() throws Exception {
        Phone.setUp(true);
        // Bluetooth starts disabled, so the assertion after setup shows that the activity switched
        // it on while resuming.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Phone.reader("AA:BB:CC:00:00:01", Phone.readerData(0, Dir_Mode.DIR_NOT_SET, 0, -70, "Door"), -50, new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        ListView list = main.findViewById(android.R.id.list);
        // One short wait is not enough for the reader to reach the list, so the adapter is still
        // empty; after the longer wait it holds exactly the one simulated reader.
        Phone.wait(1);
        assertEquals(0, list.getAdapter().getCount());

        Phone.wait(10);
        assertEquals(1, list.getAdapter().getCount());
        View root = main.getWindow().getDecorView();
        assertNotNull(findText(root, main.getString(R.string.snackbar_scan_in_progress)));

        // Clicking the snackbar's action button stops the scan; Phone.idle runs the posted work
        // before the scan state and the new snackbar text are checked.
        findText(root, main.getString(R.string.snackbar_button)).performClick();
        Phone.idle();
        assertFalse(BLEScan.isScanning());
        assertNotNull(findText(root, main.getString(R.string.snackbar_scan_completed)));

        // Swiping the list down starts a new scan.
        SwipeRefreshLayout swipe = main.findViewById(R.id.swipe_container);
        // A simulated drag with a shared down time t: down at y=10, then moves every 20 px from 20
        // to 600 (30 move events), then up at 600 at t+700, far enough to put the layout into
        // refreshing.
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 600; y += 20)
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 600, 0));
        assertTrue(swipe.isRefreshing());
        // The layout calls its refresh listener when the spinner's animation ends, which needs real
        // drawing: call it as the layout does.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        Phone.idle();
        // A short wait after the refresh lets the new scan start before isScanning is checked.
        Phone.wait(1);
        assertTrue(BLEScan.isScanning());
        assertNotNull(findText(root, main.getString(R.string.snackbar_scan_in_progress)));
    }

    @Test
    public void aScanWithoutReadersEndsInTheNoReaderDialogAndHint() {
        Application app = Phone.setUp(true);
        // The loop runs twice on the same application, first with location permission granted,
        // then with it denied; the denial is made before the second activity is built.
        for (boolean granted : new boolean[]{true, false}) {
            if (!granted)
                shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The long wait lets the scan end with no reader found, which shows the dialog and
            // fills the empty view.
            Phone.wait(121);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(main.getString(R.string.no_reader_found), shadowOf(dialog).getMessage().toString());
            TextView empty = main.findViewById(android.R.id.empty);
            // The hint text depends on the permission: the denied case uses the variant that also
            // suggests location.
            assertEquals(main.getString(granted ? R.string.no_reader_found_suggest : R.string.no_reader_found_suggest_plus_location),
                    empty.getText().toString());
        }
    }

    @Test
    public void locationOffShowsItsDialogAndDoesNotScan() {
        Application app = Phone.setUp(true);
        // Both the GPS and the network provider are turned off, so location is off as a whole.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Phone.reader("AA:BB:CC:00:00:01", Phone.readerData(0, Dir_Mode.DIR_NOT_SET, 0, -70, "Door"), -50, new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.wait(1);
        assertEquals(main.getString(R.string.alert_location_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The list stays empty, which shows that no scan ran while the location dialog was up.
        assertEquals(0, ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount());
    }

    @Test
    public void rowsShowNameMacFavouriteLockReachAndDirectionIcons() {
        Application app = Phone.setUp(true);
        // Preferences keyed by MAC: the plain MAC key holds a custom name, the MAC plus
        // "preferred" marks a favourite, and icon_mode is stored as the string "0".
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("AA:BB:CC:00:00:02", "Back door").putBoolean("AA:BB:CC:00:00:02preferred", true)
                .putString("icon_mode", "0").commit();
        // The two readers differ in signal strength (-50 against -90), which the rows show as near
        // and far.
        Phone.reader("AA:BB:CC:00:00:01", Phone.readerData(0, Dir_Mode.DIR_ENTRY, -70, -70, "Door"), -50, new ArrayList<>());
        Phone.reader("AA:BB:CC:00:00:02", Phone.readerData(2, Dir_Mode.DIR_NOT_SET, -70, -70, "Gate"), -90, new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.wait(1);

        View near = row(main, "AA:BB:CC:00:00:01"), far = row(main, "AA:BB:CC:00:00:02");
        // A row shows the name, then CRLF, then the MAC.
        assertEquals("Door\r\nAA:BB:CC:00:00:01", ((TextView) near.findViewById(R.id.item_string)).getText().toString());
        assertEquals(main.getString(R.string.near_distance_descr), ((TextView) near.findViewById(R.id.tw_distance)).getText().toString());
        assertEquals(View.INVISIBLE, near.findViewById(R.id.imageView4).getVisibility());
        assertEquals(View.INVISIBLE, near.findViewById(R.id.imageView5).getVisibility());
        // The reader's own direction wins over the icon mode.
        assertEquals(R.drawable.in_ico, shadowOf(near.findViewById(R.id.item_left_button).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.in_ico, shadowOf(near.findViewById(R.id.item_right_button).getBackground()).getCreatedFromResId());

        // The custom name stored under the MAC replaces the advertised name "Gate".
        assertEquals("Back door\r\nAA:BB:CC:00:00:02", ((TextView) far.findViewById(R.id.item_string)).getText().toString());
        assertEquals(main.getString(R.string.far_distance_descr), ((TextView) far.findViewById(R.id.tw_distance)).getText().toString());
        assertEquals(View.VISIBLE, far.findViewById(R.id.imageView4).getVisibility());
        assertEquals(View.VISIBLE, far.findViewById(R.id.imageView5).getVisibility());
        assertEquals(R.drawable.in_ico_disabled, shadowOf(far.findViewById(R.id.item_left_button).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.out_ico_disabled, shadowOf(far.findViewById(R.id.item_right_button).getBackground()).getCreatedFromResId());

        // With bleMacVisibile set to false, a freshly built row shows only the name, and no new
        // scan is needed.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("bleMacVisibile", false).commit();
        assertEquals("Door", ((TextView) row(main, "AA:BB:CC:00:00:01").findViewById(R.id.item_string)).getText().toString());
    }
}
