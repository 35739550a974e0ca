/*
 * Tests two jobs on the start screen: removing a stored device through its trash button and
 * confirm dialog, and opening the connecting help from the menu and from the search screen's help
 * link. trash and serial work on the children of the known-devices list, so the rows must already
 * be laid out. assertHelpShown checks that the help fragment is shown and that its first child
 * carries the connecting text.
 */
package com.galsator.application.bluemeter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galsator.library.wybus.devices.DeviceDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Deleting a stored device; the help screen on connecting. */
@RunWith(RobolectricTestRunner.class)
public class StartScreenJobsTest {
    @After
    public void endApp() {
        AppDriver.endLast();
    }


    /**
     * MAC of the second stored device, C0815; its absence from the database proves the right row
     * was removed.
     */
    private static final String OTHER = "00:12:F3:00:08:15";

    /** Taps the trash button of the row and answers the confirm dialog with the given button. */
    private static void trash(AppDriver app, int row, int button) {
        ListView list = app.view(R.id.lv_knownDevices);
        // getChildAt indexes laid-out rows, so row counts from the first row on screen.
        list.getChildAt(row).findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.activity.getString(R.string.alert_dialog_delete_device_message),
                shadowOf(dialog).getMessage().toString());
        // Whichever button is given, the dialog must have closed after the spin.
        dialog.getButton(button).performClick();
        app.spin(100);
        assertFalse(dialog.isShowing());
    }

    private static String serial(AppDriver app, int row) {
        ListView list = app.view(R.id.lv_knownDevices);
        return ((TextView) list.getChildAt(row).findViewById(R.id.largeText)).getText().toString();
    }

    @Test
    public void deleteStoredDevice() {
        // Rows start as B0421 then C0815, so row 1 is C0815.
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL, "C0815", OTHER);
        DeviceDatabase database = DeviceDatabase.getInstance();
        ListView list = app.view(R.id.lv_knownDevices);

        // A negative answer keeps both rows and both database entries.
        trash(app, 1, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, list.getCount());
        assertEquals("C0815", serial(app, 1));
        assertEquals(2, database.getDatabaseEntryCount());

        // A positive answer removes row 1 from the list and C0815 from the database, leaving B0421
        // at row 0.
        trash(app, 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, list.getCount());
        assertEquals("B0421", serial(app, 0));
        assertEquals(1, database.getDatabaseEntryCount());
        assertEquals(null, database.getSerialNumberFromMacAddress(OTHER));
        assertEquals("B0421", database.getSerialNumberFromMacAddress(AppDriver.LEVEL));
    }

    private static void assertHelpShown(AppDriver app) {
        assertTrue(app.shown() instanceof FragmentWylerDeviceHelp);
        // The help text is the first child of the fragment's root view group.
        TextView text = (TextView) ((ViewGroup) app.shown().getView()).getChildAt(0);
        assertEquals(app.activity.getString(R.string.help_connecting_text), text.getText().toString());
    }

    @Test
    public void helpOnConnecting() {
        AppDriver app = new AppDriver();
        shadowOf(app.activity).clickMenuItem(R.id.action_help_connecting);
        app.spin(100);
        assertHelpShown(app);
        shadowOf(app.activity).clickMenuItem(android.R.id.home);
        app.spin(100);
        assertTrue(app.shown() instanceof FragmentSelectKnownDevice);

        // The search screen's help link; Up goes back to the search.
        app.view(R.id.fab_searchBluetoothDevices).performClick();
        app.spin(100);
        // tv_help is the search screen's link, so Up from help returns to the search and not to
        // the start screen.
        app.view(R.id.tv_help).performClick();
        app.spin(100);
        assertHelpShown(app);
        shadowOf(app.activity).clickMenuItem(android.R.id.home);
        app.spin(100);
        assertTrue(app.shown() instanceof FragmentSearchBluetoothDevices);
    }
}
