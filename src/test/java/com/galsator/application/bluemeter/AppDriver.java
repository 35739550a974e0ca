package com.galsator.application.bluemeter;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galsator.library.wybus.devices.DEVICE_ID;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.stubs.level.BluetoothLevel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as a phone's owner does: MainActivity from the manifest, Bluetooth on, location
 * allowed, the level stand-in nearby.
 */
public class AppDriver {
    public static final String LEVEL = "00:12:F3:00:04:21";
    public static final String UNSUPPORTED = "00:80:37:01:35:79";
    public static final String PHONE = "5C:0A:5B:31:41:59";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private static AppDriver last;

    /** Starts the app, with the given levels already stored as if added earlier. */
    public AppDriver(String... storedSerialsAndMacs) {
        AppTestSupport.resetSingletons();
        DeviceDatabase database = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        for (int i = 0; i < storedSerialsAndMacs.length; i += 2) {
            database.putNewDevice(storedSerialsAndMacs[i], storedSerialsAndMacs[i + 1],
                    DEVICE_ID.BlueLEVEL2D, "BlueLEVEL-2D " + storedSerialsAndMacs[i]);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        last = this;
    }

    /** Ends the last app started, as leaving it does: no sampler or link outlives its test. */
    public static void endLast() {
        if (last != null) {
            last.controller.pause().stop().destroy();
            last = null;
        }
    }

    public static BluetoothLevel level() {
        return BluetoothLevel.find(LEVEL);
    }

    /** Lets the main looper and the app's threads run for the given time. */
    public void spin(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Spins until the condition holds, failing after the timeout. */
    public void waitFor(String what, long timeoutMs, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        try {
            while (!condition.call()) {
                assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
                spin(50);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the view with the given id in a list row. */
    public static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    public Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.DLFActivityFragmentContainer);
    }

    /** Taps the row at the given position, as a finger on the list does. */
    public void tapRow(int listId, int position) {
        ListView list = view(listId);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
        spin(100);
    }

    /** Taps the stored level and waits for the measure screen with readings of both axes. */
    public void connect() {
        tapRow(R.id.lv_knownDevices, 0);
        waitFor("measure screen", 15000, () -> shown() instanceof FragmentMeasure
                && !number(R.id.DisplayFragmentContainerB).isEmpty());
    }

    /** The text the number display in the given container draws. */
    public String number(int containerId) {
        View container = view(containerId);
        View number = container == null ? null : container.findViewById(R.id.viewNumberX);
        if (number == null || number.getWidth() == 0) {
            return "";
        }
        ShadowLog.clear();
        number.draw(new Canvas(Bitmap.createBitmap(number.getWidth(), number.getHeight(), Bitmap.Config.ARGB_8888)));
        List<ShadowLog.LogItem> drawn = ShadowLog.getLogsForTag("");
        return drawn.isEmpty() ? "" : drawn.get(drawn.size() - 1).msg;
    }

    /** The action bar's menu as the user sees it, overflow items included. */
    public Menu menu() {
        return ((Toolbar) view(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    /** Ends this run of the app and starts it again; stored devices and preferences stay. */
    public AppDriver restart() {
        controller.pause().stop().destroy();
        return new AppDriver();
    }
}
