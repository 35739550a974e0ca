/*
 * End-to-end tests of the measure screen through AppDriver, with the tilt set per axis on the
 * level from AppDriver.level(). Readings are the texts the number views draw, so every check polls
 * through assertReadings instead of asserting once. Action-bar spinners are found by walking the
 * decor view for actionItemSpinner holding a given adapter type. Settings are tapped in a
 * PreferencesActivity built from the intent the start menu fires. Several tests restart the app to
 * show which choices and tooltip states persist.
 */
package com.galsator.application.bluemeter;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.galsator.application.bluemeter.measure.ViewLed;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** On the measure screen: display and unit, zoom, zero, CSV, hidden axes, tooltips. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MeasureJobsTest {
    @After
    public void endApp() {
        // JUnit runs this after every test, failed ones included.
        AppDriver.endLast();
    }

    /**
     * Tooltip texts exactly as shown on screen; assertTips compares them as sorted arrays.
     */
    private static final String UNITS = "Choose the unit here.", GRAPHICS = "Choose the display here.",
            ABS_REL = "Tap to switch between absolute and relative zero.";

    /**
     * Axis 1 feeds container A (X) and axis 2 feeds container B (Y), in radians, as the readings
     * and CSV values below show.
     */
    private static void tilt(double x, double y) {
        AppDriver.level().setTilt(1, x);
        AppDriver.level().setTilt(2, y);
    }

    /** Waits until the number displays of X and Y show the given texts. */
    private static void assertReadings(AppDriver app, String x, String y) {
        // Both containers must match in the same poll, within three seconds.
        app.waitFor("readings " + x + " " + y, 3000, () -> x.equals(app.number(R.id.DisplayFragmentContainerA))
                && y.equals(app.number(R.id.DisplayFragmentContainerB)));
    }

    /** The action-bar spinner under the given view that offers the given adapter's entries. */
    private static Spinner spinner(View view, Class<?> adapterType) {
        // Both action-bar spinners share the id actionItemSpinner, so the adapter class tells the
        // unit spinner from the display spinner; the walk returns null when none is found.
        if (view.getId() == R.id.actionItemSpinner && adapterType.isInstance(((Spinner) view).getAdapter())) {
            return (Spinner) view;
        }
        // The instanceof test in the loop condition ends the walk at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i), adapterType);
            if (found != null) return found;
        }
        return null;
    }

    /** Picks the spinner entry that shows the given icon. */
    private static void choose(AppDriver app, Class<?> adapterType, int icon) {
        Spinner spinner = spinner(app.activity.getWindow().getDecorView(), adapterType);
        for (int i = 0; i < spinner.getCount(); i++) {
            // Each entry's item id is its icon resource; if several match, the last wins, and if
            // none matches, the selection is unchanged.
            if (spinner.getAdapter().getItemId(i) == icon) spinner.setSelection(i);
        }
        // Gives the app time to react to the new selection.
        app.spin(300);
    }

    private static long chosen(AppDriver app, Class<?> adapterType) {
        return spinner(app.activity.getWindow().getDecorView(), adapterType).getSelectedItemId();
    }

    /** The reading under the bubble in the given container. */
    private static String bubbleText(AppDriver app, int containerId) {
        View container = app.view(containerId);
        // Reads the TextView's own text, unlike AppDriver.number, which captures what a number
        // view draws.
        return ((TextView) container.findViewById(R.id.viewNumberX)).getText().toString();
    }

    private static int image(AppDriver app, int id) {
        return shadowOf(((ImageView) app.view(id)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the settings from the start menu and taps the entry with the given title. */
    private static void tapSetting(AppDriver app, String title) {
        shadowOf(app.activity).clickMenuItem(R.id.action_preferences);
        // Robolectric only records the started intent, so the settings activity is built from it
        // here.
        ListView list = Robolectric.buildActivity(PreferencesActivity.class,
                shadowOf(app.activity).getNextStartedActivity()).setup().get().getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(((Preference) adapter.getItem(i)).getTitle().toString())) {
                // Clicks the first entry whose title matches; the return means later matches are
                // ignored.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no setting " + title);
    }

    @Test
    public void displayAndUnitAreChosenAndRestored() {
        // Worked: 1000 tan(0.001) is about 1.0000003, shown as +1.000; 1000 tan(-0.0025) is about
        // -2.500005, shown as -2.500.
        tilt(0.001, -0.0025);
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        // mm/m is 1000 tan(angle), in steps of 0.005 for this level.
        assertEquals(R.drawable.action_select_unit_mm_m, chosen(app, AdapterSelectDisplayUnit.class));
        assertReadings(app, "+1.000", "-2.500");
        tilt(0.0005, -0.0025);
        // Only X moved, so Y keeps -2.500 while X drops to 1000 tan(0.0005), about 0.5.
        assertReadings(app, "+0.500", "-2.500");

        // Inch per 12 inch is 12 tan(angle).
        choose(app, AdapterSelectDisplayUnit.class, R.drawable.action_select_unit_inch_12_inch);
        // 12 tan(0.0005) is about 0.0060000 and 12 tan(-0.0025) about -0.030000, shown with five
        // decimals in this unit.
        assertReadings(app, "+0.00600", "-0.03000");
        choose(app, AdapterSelectDisplayGraphic.class, R.drawable.action_select_display_bubble);
        assertNotNull(((View) app.view(R.id.DisplayFragmentContainerB)).findViewById(R.id.viewBubbleX));
        // The bubble display keeps a viewNumberX text under it, which bubbleText reads.
        assertEquals("-0.03000", bubbleText(app, R.id.DisplayFragmentContainerB));

        // The restart keeps the stored device and the preferences, so the new run must bring back
        // the bubble display and the inch unit.
        AppDriver again = app.restart();
        again.tapRow(R.id.lv_knownDevices, 0);
        // connect is not used here; this waits for the bubble view and a non-empty X text instead.
        again.waitFor("bubble display", 10000, () -> again.shown() instanceof FragmentMeasure
                && again.view(R.id.viewBubbleX) != null && !bubbleText(again, R.id.DisplayFragmentContainerA).isEmpty());
        assertEquals(R.drawable.action_select_display_bubble, chosen(again, AdapterSelectDisplayGraphic.class));
        assertEquals(R.drawable.action_select_unit_inch_12_inch, chosen(again, AdapterSelectDisplayUnit.class));
        // The X tilt is still 0.0005, so the restored unit gives +0.00600 again.
        assertEquals("+0.00600", bubbleText(again, R.id.DisplayFragmentContainerA));

        // A two-axis display replaces both single-axis ones.
        choose(again, AdapterSelectDisplayGraphic.class, R.drawable.action_select_display_2d_target);
        assertNotNull(((View) again.view(R.id.DisplayFragment2DContainerA)).findViewById(R.id.viewTarget));
        // No bubble view is left anywhere in the activity.
        assertNull(again.view(R.id.viewBubbleX));
        // So does the LED cross; the needle gives each axis its own display again.
        choose(again, AdapterSelectDisplayGraphic.class, R.drawable.action_select_display_led);
        // The LED cross uses the same viewTarget id, so it is told apart by its type.
        assertTrue(((View) again.view(R.id.DisplayFragment2DContainerA)).findViewById(R.id.viewTarget) instanceof ViewLed);
        choose(again, AdapterSelectDisplayGraphic.class, R.drawable.action_select_display_needle);
        assertNotNull(((View) again.view(R.id.DisplayFragmentContainerA)).findViewById(R.id.viewNeedleX));
        assertNotNull(((View) again.view(R.id.DisplayFragmentContainerB)).findViewById(R.id.viewNeedleX));
        // Going back to the needle removes the two-axis view.
        assertNull(again.view(R.id.viewTarget));
    }

    @Test
    public void zoomFollowsVolumeKeysAndPinchWithinDeviceLimits() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        // ~0 sets every bit of the flag.
        PreferencesActivity.setToolTipFlag(~0); // tooltips dismissed before, none under the fingers
        app.connect();
        // This level allows zoom levels 1 to 9; volume up zooms out.
        for (int i = 0; i < 12; i++) {
            // Twelve presses exceed the eight steps from 1 to 9, so reaching 9 shows the upper
            // clamp.
            app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        }
        assertEquals(9, PreferencesActivity.getLastZoomLevel());
        app.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // One press of volume down zooms in by exactly one level.
        assertEquals(8, PreferencesActivity.getLastZoomLevel());

        // Spreading the fingers zooms in, down to the level's limit; pinching zooms out again.
        pinch(app, 180, 360);
        int level = PreferencesActivity.getLastZoomLevel();
        // A single spread must move at least one level without reaching the limit.
        assertTrue("level " + level, level < 8 && level > 1);
        for (int i = 0; i < 3; i++) {
            pinch(app, 180, 360);
        }
        // Three more spreads reach 1 and stay there, showing the lower clamp.
        assertEquals(1, PreferencesActivity.getLastZoomLevel());
        pinch(app, 360, 180);
        pinch(app, 360, 180);
        // Pinching back only needs to raise the level; this test does not fix the exact step.
        assertTrue(PreferencesActivity.getLastZoomLevel() > 1);
    }

    /** Two fingers on the display's centre, moving apart or together along a diagonal. */
    private static void pinch(AppDriver app, float fromSpan, float toSpan) {
        // The shown fragment's root view; its window location turns its centre into the
        // coordinates dispatchTouchEvent expects.
        View display = app.shown().getView();
        int[] at = new int[2];
        display.getLocationInWindow(at);
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        fingers[1].id = 1;
        long time = SystemClock.uptimeMillis();
        // Pointer index 1 shifted into the action marks the second finger in POINTER_DOWN and
        // POINTER_UP.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        // Step 0 puts both fingers down, steps 1 to 10 move them, and step 11 lifts them; events
        // are 20 ms apart.
        for (int step = 0; step <= 11; step++) {
            // The fingers sit at (+d, -d) and (-d, +d) from the centre, 2√2·d apart, so dividing
            // by 2.83 makes the gap equal the interpolated span. For example, from 180 to 360 at
            // step 5 the span is 270 and d is about 95.4. Step 11 reuses step 10's span.
            float d = (fromSpan + (toSpan - fromSpan) * Math.min(step, 10) / 10) / 2.83f;
            for (int i = 0; i < 2; i++) {
                coords[i].x = at[0] + display.getWidth() / 2f + (i == 0 ? d : -d);
                coords[i].y = at[1] + display.getHeight() / 2f + (i == 0 ? -d : d);
            }
            int[] actions = step == 0 ? new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN | second}
                    : step == 11 ? new int[]{MotionEvent.ACTION_POINTER_UP | second, MotionEvent.ACTION_UP}
                    : new int[]{MotionEvent.ACTION_MOVE};
            for (int action : actions) {
                // ACTION_DOWN and ACTION_UP carry only the first finger; pointer and move events
                // carry both.
                int count = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP ? 1 : 2;
                app.activity.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 20, action, count,
                        fingers, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
        }
    }

    @Test
    public void relativeZeroSubtractsOffsetUntilAbsoluteZero() {
        tilt(0.001, -0.0025);
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        assertReadings(app, "+1.000", "-2.500");
        assertEquals(R.drawable.mode_absolute, image(app, R.id.imageMeasuringMode));

        shadowOf(app.activity).clickMenuItem(R.id.action_relative_zero);
        // The zeroing dialog is the newest one shown right after the menu click.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The offsets are taken a second later.
        app.waitFor("relative zero", 10000, () -> !progress.isShowing());
        assertTrue(app.menu().findItem(R.id.action_absolute_zero).isVisible());
        assertFalse(app.menu().findItem(R.id.action_relative_zero).isVisible());
        assertEquals(R.drawable.mode_relative, image(app, R.id.imageMeasuringMode));
        // Right after zeroing, the offsets equal the tilt, so both axes read zero.
        assertReadings(app, "+0.000", "+0.000");
        tilt(0.003, -0.001);
        // Offsets are subtracted in display units: 3.000 - 1.000 = +2.000 and -1.000 - (-2.500) =
        // +1.500.
        assertReadings(app, "+2.000", "+1.500");

        ((View) app.view(R.id.imageMeasuringMode)).performClick();
        // Tapping the mode icon returns to absolute zero, showing the raw tilt again.
        assertReadings(app, "+3.000", "-1.000");
        assertEquals(R.drawable.mode_absolute, image(app, R.id.imageMeasuringMode));
        assertTrue(app.menu().findItem(R.id.action_relative_zero).isVisible());
        assertFalse(app.menu().findItem(R.id.action_absolute_zero).isVisible());
    }

    @Test
    public void csvLinesFromButtonAndLevelKeyAreShared() throws Exception {
        tilt(0.001, -0.0025);
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        shadowOf(app.activity).clickMenuItem(R.id.action_send_csv);
        // With no line written, sending only shows a toast and starts no activity.
        assertEquals("The CSV file is empty.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app.activity).getNextStartedActivity());

        View csv = app.view(R.id.fab_csv);
        csv.performClick();
        assertEquals("Line 1 written to csv", ShadowToast.getTextOfLatestToast());
        tilt(0.002, 0.0005);
        assertReadings(app, "+2.000", "+0.500");
        AppDriver.level().pressKey();
        app.waitFor("key line", 3000, () -> "Line 2 written to csv".equals(ShadowToast.getTextOfLatestToast()));
        // The key is held half a second before release.
        app.spin(500);
        AppDriver.level().releaseKey();
        // The toast count that follows is three: the empty-file notice and the two written lines.
        app.spin(300);
        // Holding the key down wrote one line only.
        assertEquals(3, ShadowToast.shownToastCount());

        // A long click shares the file: a chooser wrapping ACTION_SEND of text/csv, with the
        // file's URI as the stream.
        csv.performLongClick();
        Intent chooser = shadowOf(app.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        File file = new File(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        List<String> lines = Files.readAllLines(file.toPath());
        // The header plus the two written lines.
        assertEquals(3, lines.size());
        assertEquals("\"Date Time\";\"B0421X\";\"B0421Y\"", lines.get(0));
        // Angles in radians.
        assertTrue(lines.get(1), lines.get(1).matches(
                "\"\\d{4}\\.\\d\\d\\.\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\";\"0\\.001000\";\"-0\\.002500\""));
        // The key line carries the tilt set just before it, 0.002 and 0.0005, with six decimals.
        assertTrue(lines.get(2), lines.get(2).endsWith(";\"0.002000\";\"0.000500\""));
    }

    @Test
    public void axesCanBeHiddenWhenPreferred() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        // Without the setting, no visibility toggle is offered.
        assertNull(app.view(R.id.imageVisibilityX));

        // Back to the start screen, whose menu opens the settings.
        app = app.restart();
        tapSetting(app, "Axes can be hidden");
        app.connect();
        View x = app.view(R.id.DisplayFragmentContainerA), y = app.view(R.id.DisplayFragmentContainerB);
        ((View) app.view(R.id.imageVisibilityX)).performClick();
        // Hiding uses INVISIBLE, not GONE, so the other axis keeps its place in the layout.
        assertEquals(View.INVISIBLE, x.getVisibility());
        assertEquals(View.VISIBLE, y.getVisibility());
        assertEquals(R.drawable.axis_hidden, image(app, R.id.imageVisibilityX));
        ((View) app.view(R.id.imageVisibilityY)).performClick();
        assertEquals(View.INVISIBLE, y.getVisibility());
        ((View) app.view(R.id.imageVisibilityX)).performClick();
        // A second tap on the same icon shows the axis again and restores its icon.
        assertEquals(View.VISIBLE, x.getVisibility());
        assertEquals(R.drawable.axis_visible, image(app, R.id.imageVisibilityX));
    }

    /** Waits until the tooltips on screen are exactly the given ones. */
    private static void assertTips(AppDriver app, String... expected) {
        // Both sides are sorted, so the order on screen doesn't matter but a duplicated tip would.
        Arrays.sort(expected);
        app.waitFor("tooltips " + Arrays.toString(expected), 3000, () -> {
            ViewGroup layout = app.view(R.id.activity_main_tooltipRelativeLayout);
            String[] texts = new String[layout.getChildCount()];
            for (int i = 0; i < texts.length; i++) {
                // Every child of the tooltip layout is read as a TextView.
                texts[i] = ((TextView) layout.getChildAt(i)).getText().toString();
            }
            Arrays.sort(texts);
            return Arrays.equals(expected, texts);
        });
    }

    private static void tap(AppDriver app, String tip) {
        ViewGroup layout = app.view(R.id.activity_main_tooltipRelativeLayout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Clicks the first tip with this text; if none is found, the test fails.
            if (((TextView) layout.getChildAt(i)).getText().toString().equals(tip)) {
                layout.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no tip " + tip);
    }

    @Test
    public void tooltipsStayDismissedUntilHelpOrReset() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        // A first connect shows all three tips.
        assertTips(app, UNITS, GRAPHICS, ABS_REL);
        tap(app, UNITS);
        assertTips(app, GRAPHICS, ABS_REL);

        app = app.restart();
        app.connect();
        // The dismissal outlives a restart.
        assertTips(app, GRAPHICS, ABS_REL);

        app = app.restart();
        // Help from the start menu brings every tip back for the next measure screen.
        shadowOf(app.activity).clickMenuItem(R.id.action_help);
        app.connect();
        assertTips(app, UNITS, GRAPHICS, ABS_REL);
        // Dismissed now, so the reset below must bring it back.
        tap(app, GRAPHICS);

        app = app.restart();
        // Reset tips in the settings restores all three.
        tapSetting(app, "Reset tips");
        app.connect();
        assertTips(app, UNITS, GRAPHICS, ABS_REL);
    }
}
