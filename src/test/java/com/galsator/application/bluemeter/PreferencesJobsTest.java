/*
 * Drives the preferences screen the way a user does, starting from the main activity's menu, and
 * checks each setting through PreferencesActivity's static getters rather than through the
 * widgets. tap finds a preference's row in the screen's ListView and hands it to tapRow, which
 * clicks the adapter's view for that position. toggle builds on tap to flip a checkbox and compare
 * the value read before and after. The single test runs its steps in order on one screen, so later
 * checks see what earlier steps stored, such as slot A's default device.
 */
package com.galsator.application.bluemeter;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The preferences screen and what the app reads from it. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesJobsTest {

    /**
     * Builds the row's view from the adapter instead of taking a laid-out child, so any position
     * can be clicked, and passes the adapter's position and id as a real tap would.
     */
    private static void tapRow(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
    }

    /** Taps the preference's row, as a finger on the screen does. */
    private static void tap(PreferencesActivity screen, Preference preference) {
        ListView list = screen.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Matches by reference, so only the very Preference object that findPreference
            // returned counts; if no row holds it, the test fails with the key in the message.
            if (list.getAdapter().getItem(i) == preference) {
                tapRow(list, i);
                return;
            }
        }
        throw new AssertionError(preference.getKey() + " not shown");
    }

    /** Taps the checkbox of the key and checks that the app reads the change. */
    private static void toggle(PreferencesActivity screen, String key, Callable<Boolean> read) throws Exception {
        // Reads before tapping so the check holds whatever the current value is; nothing is spun
        // between tap and read, so the change must be readable at once.
        boolean before = read.call();
        tap(screen, screen.findPreference(key));
        assertEquals(!before, read.call());
    }

    @Test
    public void preferencesScreen() throws Exception {
        // Two stored levels, serials B0421 and C0815, each followed by its MAC address; the picker
        // below lists two axes for each.
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL, "C0815", "00:12:F3:00:08:15");
        shadowOf(app.activity).clickMenuItem(R.id.action_preferences);
        Intent next = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), next.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the menu
        // item started.
        PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class, next).setup().get();
        // The bar shows the app's title and Up.
        ActionBar bar = screen.getActionBar();
        assertEquals(app.activity.getString(R.string.application_title), bar.getTitle().toString());
        // Masks the display options so only the Up flag is compared; other flags may be set too.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Defaults as the app reads them, then each checkbox flips what it reads.
        assertTrue(PreferencesActivity.stayAwake());
        assertEquals(app.activity.getResources().getBoolean(R.bool.default_show_sign), PreferencesActivity.getShowSign());
        assertFalse(PreferencesActivity.getAxesCanBeHidden());
        toggle(screen, "preferences_stay_awake", PreferencesActivity::stayAwake);
        toggle(screen, "preferences_show_sign", PreferencesActivity::getShowSign);
        toggle(screen, "preferences_axes_can_be_hidden", PreferencesActivity::getAxesCanBeHidden);

        // The picker lists the axes of the stored levels; OK stores the choice as slot A's default.
        DialogPreference picker = (DialogPreference) screen.findPreference("preferences_default_device_a");
        tap(screen, picker);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ListView devices = dialog.findViewById(R.id.ListView1);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < devices.getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            rows.add(AppDriver.text(row, R.id.largeText) + " " + AppDriver.text(row, R.id.mediumText));
        }
        // Rows are serial, model and axis in this order, so position 2 is C0815's X axis, which
        // the next tap selects.
        assertEquals(Arrays.asList("B0421 BlueLEVEL-2D X", "B0421 BlueLEVEL-2D Y",
                "C0815 BlueLEVEL-2D X", "C0815 BlueLEVEL-2D Y"), rows);
        tapRow(devices, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.spin(100);
        // Stored as serial plus axis letter: C0815 with axis X gives C0815X.
        assertEquals("C0815X", PreferencesActivity.getDefaultDevice(MainActivity.DEVICE_A));
        // Another row tapped, then Cancel: the stored device is the one marked when it opens again.
        tap(screen, picker);
        // Row 0 is B0421 X, marked only for Cancel to throw away.
        tapRow(picker.getDialog().findViewById(R.id.ListView1), 0);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.spin(100);
        tap(screen, picker);
        devices = picker.getDialog().findViewById(R.id.ListView1);
        // Builds row 2 from the adapter to read its radio button.
        View marked = devices.getAdapter().getView(2, null, devices);
        assertTrue(((RadioButton) marked.findViewById(R.id.radioButton)).isChecked());
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        app.spin(100);
        assertEquals("C0815X", PreferencesActivity.getDefaultDevice(MainActivity.DEVICE_A));

        // A dismissed tooltip comes back after the reset.
        PreferencesActivity.setToolTipFlag(0x4);
        assertFalse(PreferencesActivity.checkToolTipMeasure(0x4));
        ShowcaseViewResetPreference reset = null;
        // The reset row is found by its class rather than by a key; reset keeps the object for the
        // checkbox check below.
        for (int i = 0; i < screen.getListView().getCount(); i++) {
            if (screen.getListView().getAdapter().getItem(i) instanceof ShowcaseViewResetPreference) {
                reset = (ShowcaseViewResetPreference) screen.getListView().getAdapter().getItem(i);
                tapRow(screen.getListView(), i);
            }
        }
        assertTrue(PreferencesActivity.checkToolTipMeasure(0x4));
        // and the box shows that everything is reset
        assertTrue(reset.isChecked());

        // Up leaves the screen.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // isFinishing shows that Up called finish on the preferences screen.
        assertTrue(screen.isFinishing());
    }
}
