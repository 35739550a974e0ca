/*
 * Tests the search screen opened by the start screen's search button: the Bluetooth enable
 * request, order and look of the found-device list, a phone without Bluetooth, and adding a found
 * device to the DeviceDatabase. AppDriver starts the app and provides the devices whose MAC
 * addresses are LEVEL, UNSUPPORTED and PHONE, and AppDriver.endLast runs after each test.
 * openSearch, row and tap are shared steps: row maps a MAC to its list position, and tap selects
 * that row and returns the progress dialog it opens.
 */
package com.galsator.application.bluemeter;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.galsator.library.wybus.devices.DeviceDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Searching nearby devices and adding a found one. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    @After
    public void endApp() {
        AppDriver.endLast();
    }

    /**
     * app.spin lets the queued fragment change run before the shown fragment is checked.
     */
    private static void openSearch(AppDriver app) {
        app.view(R.id.fab_searchBluetoothDevices).performClick();
        app.spin(100);
        assertTrue(app.shown() instanceof FragmentSearchBluetoothDevices);
    }

    @Test
    public void searchAsksForBluetoothThenListsDevices() {
        AppDriver app = new AppDriver();
        // Bluetooth is off before the search opens, so the screen asks to turn it on instead of
        // scanning, and the list stays empty until then.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        openSearch(app);
        ListView list = app.view(R.id.lv_scannedDevices);
        assertEquals(0, list.getCount());
        ShadowActivity.IntentForResult ask = shadowOf(app.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(MainActivity.ACTIVITY_RESULT_ENABLE_BLUETOOTH_FRAG_MANAGE, ask.requestCode);

        // The user allows it: Bluetooth goes on and the search runs.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The adapter is enabled before the result is delivered, so when the app handles RESULT_OK
        // it already reports Bluetooth on.
        shadowOf(app.activity).receiveResult(ask.intent, Activity.RESULT_OK, null);
        app.spin(100);
        // Known prefixes first, the last found on top; others at the end, greyed.
        String[][] expected = {{AppDriver.LEVEL, "BlueLEVEL-2D B0421"},
                {AppDriver.UNSUPPORTED, "BlueLEVEL A3579"}, {AppDriver.PHONE, "Phone"}};
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][1], AppDriver.text(row, android.R.id.text1));
            assertEquals(expected[i][0], AppDriver.text(row, android.R.id.text2));
            // i < 2 holds for the two BlueLEVEL rows, so only the phone's title is disabled.
            assertEquals(i < 2, row.findViewById(android.R.id.text1).isEnabled());
        }
    }

    @Test
    public void searchOnAPhoneWithoutBluetoothSaysSoAndGoesBack() {
        AppDriver app = new AppDriver();
        // Static shadow flag: the default adapter is reported as unsupported.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        openSearch(app);
        assertEquals(app.activity.getString(R.string.error_no_bluetooth_adapter), ShadowToast.getTextOfLatestToast());
        app.activity.onBackPressed();
        app.spin(100);
        // Back after the toast returns to the known-devices screen.
        assertTrue(app.shown() instanceof FragmentSelectKnownDevice);
    }

    /**
     * Matches the MAC shown in text2 of each row built from the adapter; no match fails the test.
     */
    private static int row(ListView list, String mac) {
        for (int i = 0; i < list.getCount(); i++) {
            if (AppDriver.text(list.getAdapter().getView(i, null, list), android.R.id.text2).equals(mac)) {
                return i;
            }
        }
        throw new AssertionError(mac + " not listed");
    }

    /** Taps the found device; returns the progress dialog it shows. */
    private static AlertDialog tap(AppDriver app, String mac) {
        // After the tap the newest alert dialog must be the showing progress dialog with the
        // pairing title.
        app.tapRow(R.id.lv_scannedDevices, row(app.view(R.id.lv_scannedDevices), mac));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        assertEquals(app.activity.getString(R.string.manage_devices_pairing_progressbar_title),
                shadowOf(progress).getTitle().toString());
        return progress;
    }

    @Test
    public void addFoundDevice() {
        AppDriver app = new AppDriver();
        DeviceDatabase database = DeviceDatabase.getInstance();
        openSearch(app);

        // Unsupported type: a toast, nothing stored.
        AlertDialog progress = tap(app, AppDriver.UNSUPPORTED);
        // Waits, with a limit of 10000, until the progress dialog has closed, then expects the
        // invalid-device toast.
        app.waitFor("toast", 10000, () -> !progress.isShowing());
        assertEquals(app.activity.getString(R.string.invalid_device_message), ShadowToast.getTextOfLatestToast());
        assertEquals(0, database.getDatabaseEntryCount());

        // Switched off: the pairing-failed dialog.
        AppDriver.level().switchOff();
        AlertDialog off = tap(app, AppDriver.LEVEL);
        // The failure dialog is a new dialog, so the wait ends once the newest dialog is no longer
        // the progress one.
        app.waitFor("failure", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != off);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(off.isShowing());
        assertEquals(app.activity.getString(R.string.manage_devices_pairing_fail_title),
                shadowOf(failed).getTitle().toString());
        // OK closes the failure dialog; the database still has no entries.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.spin(100);
        assertEquals(0, database.getDatabaseEntryCount());

        // Cancelled while reading: not stored. The next tap's scan runs after it and stores one row.
        AppDriver.level().switchOn();
        // Cancel is clicked before anything is spun, so the read started by this tap never stores
        // a row.
        tap(app, AppDriver.LEVEL).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AlertDialog adding = tap(app, AppDriver.LEVEL);
        // Closing the progress dialog after success leads back to the start screen.
        app.waitFor("start screen", 15000, () -> !adding.isShowing());
        assertTrue(app.shown() instanceof FragmentSelectKnownDevice);
        assertEquals(1, database.getDatabaseEntryCount());
        assertEquals("B0421", database.getSerialNumberFromMacAddress(AppDriver.LEVEL));
        // The unsupported device from the first step was never stored.
        assertNull(database.getSerialNumberFromMacAddress(AppDriver.UNSUPPORTED));
        ListView known = app.view(R.id.lv_knownDevices);
        assertEquals(1, known.getCount());
        // Row 0 shows the serial in largeText and the MAC in smallText.
        assertEquals("B0421", AppDriver.text(known.getChildAt(0), R.id.largeText));
        assertEquals(AppDriver.LEVEL, AppDriver.text(known.getChildAt(0), R.id.smallText));
    }
}
