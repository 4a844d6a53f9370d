/*
 * Runs as a JUnit test, but only prints and saves the main screen and asserts nothing. Two
 * simulated readers are registered and MainActivity is built and given a short wait. Then the
 * title and each adapter row are printed. A dialog is printed only if one is showing. Last, the
 * window's decor view is drawn into a bitmap.
 */
package com.dalralix.bleappphone;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.util.ArrayList;

import pelnoza.zreader.zblelib.Lib.HWIntegration.Dir_Mode;

/**
 * The start (not a test): plays the phone with two readers in range, starts the app, prints what
 * the main screen shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Phone.setUp(true);
        Phone.reader("AA:BB:CC:00:00:01", Phone.readerData(0, Dir_Mode.DIR_ENTRY, -70, -70, "Main door"), -55, new ArrayList<>());
        Phone.reader("AA:BB:CC:00:00:02", Phone.readerData(2, Dir_Mode.DIR_NOT_SET, -70, -70, "Garage"), -85, new ArrayList<>());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.wait(1);

        System.out.println("Title: " + main.getTitle());
        ListView list = main.findViewById(android.R.id.list);
        // Each row is built with a null convertView; CRLF is replaced by a space so that each row
        // prints on one line.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println("Row " + i + ": " + ((TextView) row.findViewById(R.id.item_string)).getText().toString().replace("\r\n", " ")
                    + " | " + ((TextView) row.findViewById(R.id.tw_distance)).getText());
        }
        // getLatestDialog can be null when no dialog was ever created, hence the null check before
        // isShowing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + dialog);

        View screen = main.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the class's NATIVE graphics mode is
        // what makes draw actually render pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        try (FileOutputStream png = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }
}
