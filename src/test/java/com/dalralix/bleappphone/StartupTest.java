/*
 * Checks the launch behaviour of MainActivity on a fresh simulated phone. The first activity, set
 * up with Phone.setUp(false) and only created, starts WelcomeActivity. A second MainActivity,
 * built fully in the same application after a reader is added, lists that reader.
 */
package com.dalralix.bleappphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalralix.bleappphone.Graphics.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;

@RunWith(RobolectricTestRunner.class)
public class StartupTest {

    @Test
    public void firstLaunchOpensTheTutorialAndALaterOneListsReaders() {
        Application app = Phone.setUp(false);
        // Only create() is run: the check is on the next started activity's intent, so the
        // activity never needs to resume.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).create().get();
        Intent next = shadowOf(first).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());

        Phone.reader("AA:BB:CC:00:00:01", Phone.readerData(0, Dir_Mode.DIR_NOT_SET, 0, -70, "Door"), -50, new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.wait(1);
        ListView list = main.findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The row text is the reader's name, then CRLF, then its MAC.
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.item_string);
        assertEquals("Door\r\nAA:BB:CC:00:00:01", row.getText().toString());
    }
}
