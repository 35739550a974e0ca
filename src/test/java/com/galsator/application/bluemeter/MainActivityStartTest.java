/*
 * Checks the start screen's device list under Robolectric. With an empty database the list's empty
 * view shows a message. After two devices are stored, each row shows serial, model name, MAC and
 * model icon. Singletons are reset first so that a database left by another test can't add rows to
 * the first count.
 */
package com.galsator.application.bluemeter;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galsator.library.wybus.devices.DEVICE_ID;
import com.galsator.library.wybus.devices.DeviceDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start screen lists the stored devices, or says there are none. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    @Before
    public void setUp() {
        AppTestSupport.resetSingletons();
    }

    @Test
    public void startScreenListsStoredDevices() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv_knownDevices);
        View empty = activity.findViewById(android.R.id.empty);
        assertEquals(0, list.getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertTrue(((TextView) empty).getText().length() > 0);

        DeviceDatabase database = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.putNewDevice("B0421", "00:12:F3:00:04:21", DEVICE_ID.BlueLEVEL2D, "BlueLEVEL-2D B0421");
        database.putNewDevice("C0815", "00:12:F3:00:08:15", DEVICE_ID.BlueLEVEL2D, "BlueLEVEL-2D C0815");
        // A new activity is built so its list is filled from the database as it now stands, rather
        // than expecting the running one to refresh.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_knownDevices);
        // A two-axis level is two devices (X, Y) but one row.
        assertEquals(2, list.getCount());
        String[][] expected = {{"B0421", "00:12:F3:00:04:21"}, {"C0815", "00:12:F3:00:08:15"}};
        for (int i = 0; i < 2; i++) {
            // setup lays the list out, so rows exist as children and, with the list unscrolled,
            // child i is position i.
            View row = list.getChildAt(i);
            assertEquals(expected[i][0], AppDriver.text(row, R.id.largeText));
            // The medium line is the model name alone, not the stored name that ends in the
            // serial.
            assertEquals("BlueLEVEL-2D", AppDriver.text(row, R.id.mediumText));
            assertEquals(expected[i][1], AppDriver.text(row, R.id.smallText));
            ImageView icon = row.findViewById(R.id.image);
            // The icon is compared by the resource it was created from.
            assertEquals(R.drawable.device_icon_bluelevel_2d, shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
    }
}
