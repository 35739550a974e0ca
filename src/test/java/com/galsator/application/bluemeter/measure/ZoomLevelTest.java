/*
 * Tests ZoomLevel's static zoom state with two devices loaded from the database: a BlueLEVEL2D,
 * which the tests show limited to levels 1 to 9, and a BlueLEVEL2DHP, limited to 0 to 10. The
 * level is one shared value, so a level set through one device is seen through the other. Each
 * change is checked both as the returned level and as the last zoom level PreferencesActivity
 * reports. tearDown restores the Degree_2D_2M_2S default unit, because the display unit is static
 * and the step widths depend on it.
 */
package com.galsator.application.bluemeter.measure;

import com.galsator.application.bluemeter.AppTestSupport;
import com.galsator.application.bluemeter.PreferencesActivity;
import com.galsator.library.wybus.DisplayUnit;
import com.galsator.library.wybus.devices.DEVICE_ID;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ZoomLevelTest {

    private WyBusDevice mLevel2D;
    private WyBusDevice mLevel2DHP;

    @Before
    public void setUp() {
        AppTestSupport.resetSingletons();
        // Order matters: singletons are cleared first, then preferences are loaded, then the
        // devices are put into the database.
        PreferencesActivity.loadPreferences(RuntimeEnvironment.getApplication());
        mLevel2D = load(DEVICE_ID.BlueLEVEL2D, "A0001");
        mLevel2DHP = load(DEVICE_ID.BlueLEVEL2DHP, "A0002");
    }

    @After
    public void tearDown() {
        DisplayUnit.setDefaultDisplayUnit(DisplayUnit.Degree_2D_2M_2S);
    }

    private static WyBusDevice load(DEVICE_ID id, String sn) {
        DeviceDatabase db = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The MAC ends in the fifth serial character, so A0001 gives 00:1B:2C:00:00:01 and the two
        // devices get distinct addresses.
        long row = db.putNewDevice(sn, "00:1B:2C:00:00:0" + sn.charAt(4), id, id.toString());
        // Takes the first device of the list loaded for the new row.
        return WyBusDevice.loadDevicesFromDatabase(db, row, 100).get(0);
    }

    @Test
    public void zoomOutStopsAtUpperLimitAndIsStored() {
        assertEquals(8, ZoomLevel.setZoomLevel(mLevel2D, 8));
        // From 8, one step out reaches 9, the BlueLEVEL2D's top, and a further step stays there.
        assertEquals(9, ZoomLevel.zoomOut(mLevel2D));
        assertEquals(9, ZoomLevel.zoomOut(mLevel2D));
        assertEquals(9, PreferencesActivity.getLastZoomLevel());
        // The high-precision model reaches one level further.
        assertEquals(10, ZoomLevel.zoomOut(mLevel2DHP));
        assertEquals(10, ZoomLevel.zoomOut(mLevel2DHP));
        assertEquals(10, PreferencesActivity.getLastZoomLevel());
    }

    @Test
    public void zoomInStopsAtLowerLimitAndIsStored() {
        assertEquals(2, ZoomLevel.setZoomLevel(mLevel2D, 2));
        assertEquals(1, ZoomLevel.zoomIn(mLevel2D));
        assertEquals(1, ZoomLevel.zoomIn(mLevel2D));
        assertEquals(1, PreferencesActivity.getLastZoomLevel());
        // From the shared 1, the HP device steps down to 0.
        assertEquals(0, ZoomLevel.zoomIn(mLevel2DHP));
        assertEquals(0, ZoomLevel.zoomIn(mLevel2DHP));
        assertEquals(0, PreferencesActivity.getLastZoomLevel());
    }

    @Test
    public void setZoomLevelIsClampedBeforeStoring() {
        // 16 is clamped to 9 and -3 to 1 before storing, so the stored value stays in the device's
        // range.
        assertEquals(9, ZoomLevel.setZoomLevel(mLevel2D, 16));
        assertEquals(9, PreferencesActivity.getLastZoomLevel());
        assertEquals(1, ZoomLevel.setZoomLevel(mLevel2D, -3));
        assertEquals(1, PreferencesActivity.getLastZoomLevel());
    }

    @Test
    public void validateZoomLevelClampsLevelOfOtherDevice() {
        // 10, set through the HP device, lies outside the BlueLEVEL2D range, so validateZoomLevel
        // clamps it to 9.
        ZoomLevel.setZoomLevel(mLevel2DHP, 10);
        ZoomLevel.validateZoomLevel(mLevel2D);
        assertEquals(9, ZoomLevel.getZoomLevel(mLevel2D));
        ZoomLevel.setZoomLevel(mLevel2DHP, 0);
        ZoomLevel.validateZoomLevel(mLevel2D);
        assertEquals(1, ZoomLevel.getZoomLevel(mLevel2D));
        // 1 lies inside the HP range, so it is kept.
        ZoomLevel.validateZoomLevel(mLevel2DHP);
        assertEquals(1, ZoomLevel.getZoomLevel(mLevel2DHP));
    }

    @Test
    public void widerStepWhenZoomingOut() {
        DisplayUnit.setDefaultDisplayUnit(DisplayUnit.MilliRad_3_3);
        ZoomLevel.setZoomLevel(mLevel2D, 5);
        assertEquals(ZoomLevel.DEFAULT_STEP_WIDTH, ZoomLevel.getStepWidth(), 0);
        // Level 5 gives the default step and a zoom value of 0.001 in this unit.
        assertEquals(0.001, ZoomLevel.getZoomValue(), 1e-15);
        ZoomLevel.zoomOut(mLevel2D);
        // Level 6 widens the step to 0.0005.
        assertEquals(0.0005, ZoomLevel.getStepWidth(), 0);
        // Two steps in from 6 land on level 4, whose step is 0.0001.
        ZoomLevel.zoomIn(mLevel2D);
        ZoomLevel.zoomIn(mLevel2D);
        assertEquals(0.0001, ZoomLevel.getStepWidth(), 0);
    }

    private static void assertStep(DisplayUnit unit, double expectedRad) {
        DisplayUnit.setDefaultDisplayUnit(unit);
        // The tolerance scales with the expected radians, which differ widely by unit; the unit's
        // name labels a failure.
        assertEquals(unit.name(), expectedRad, ZoomLevel.getStepWidth(), expectedRad * 1e-7);
    }

    @Test
    public void rowFollowsDisplayUnit() {
        // Level 5 is 0.0002 of the unit's scale, given in radians.
        ZoomLevel.setZoomLevel(mLevel2D, 5);
        assertStep(DisplayUnit.MilliRad_4_2, 0.0002);
        assertStep(DisplayUnit.Degree_3_3D, Math.toRadians(0.01));
        assertStep(DisplayUnit.Millimeter_3_3, Math.atan(0.0002));
        assertStep(DisplayUnit.Promille_3_2, Math.atan(0.0002));
        assertStep(DisplayUnit.Inch10Inch_2_5, Math.atan(0.0002));
        // The twelve-inch unit scales the same 0.0002 slope by 10/12 before the arctangent.
        assertStep(DisplayUnit.Inch12Inch_2_5, Math.atan(0.0002 * 10 / 12));
        // 30 arc seconds, divided by 3600 to get degrees.
        assertStep(DisplayUnit.Degree_5_1S, Math.toRadians(30.0 / 3600));
        assertStep(DisplayUnit.Gradian_3_3, 0.01 * Math.PI / 200);
        assertStep(DisplayUnit.ArtilleryPromille_3_2, 0.2 * Math.PI / 3200);
        assertEquals(17, ZoomLevel.getZoomLevelCount());
        // Full scale of the widest level: 50 degrees on each of 5 dividers.
        DisplayUnit.setDefaultDisplayUnit(DisplayUnit.Degree_3_3D);
        assertEquals(Math.toRadians(250), ZoomLevel.getMaxZoomValue(), 1e-6);
    }
}
