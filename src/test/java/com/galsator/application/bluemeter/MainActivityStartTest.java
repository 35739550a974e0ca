package com.galsator.application.bluemeter;

import android.view.View;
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

        DeviceDatabase.getInstance(RuntimeEnvironment.getApplication())
                .putNewDevice("B0421", "00:1B:2C:00:04:21", DEVICE_ID.BlueLEVEL2D, "BlueLEVEL-2D");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.lv_knownDevices);
        assertEquals(1, list.getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("B0421", ((TextView) row.findViewById(R.id.largeText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(android.R.id.empty).getVisibility());
    }
}
