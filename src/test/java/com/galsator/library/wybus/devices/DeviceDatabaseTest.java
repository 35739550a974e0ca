/*
 * Checks DeviceDatabase: stored rows become WyBusDevice objects only when a load or refresh builds
 * the in-memory list. getCount counts that list and getDatabaseEntryCount counts rows. A two-axis
 * row gives an X and a Y device that share one bus address, and addresses follow row order from
 * 100. Other tests cover refresh, unforced loads and the lookups.
 */
package com.galsator.library.wybus.devices;

import com.galsator.application.bluemeter.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseTest {

    private DeviceDatabase mDb;

    @Before
    public void setUp() {
        // Runs before each test; the counts asserted below assume the database holds only the rows
        // the running test puts.
        AppTestSupport.resetSingletons();
        mDb = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
    }

    private long put(String sn, DEVICE_ID id) {
        // Returns the new row id. The MAC ends with the serial from its fourth character on, so
        // "B0002" gets "00:1B:2C:00:02", which rowLookups queries.
        return mDb.putNewDevice(sn, "00:1B:2C:00:" + sn.substring(3), id, id.toString());
    }

    @Test
    public void rowsBecomeDevicesWithAddressesFrom100() {
        put("A0001", DEVICE_ID.BlueLEVEL);
        put("B0002", DEVICE_ID.BlueLEVEL2DHP);
        put("C0003", DEVICE_ID.BlueLEVEL5u);
        mDb.loadDirectlyConnectableDevices(true);
        List<WyBusDevice> devices = mDb.getDirectlyConnectableDevices();
        // The 2D row gives an X and a Y device sharing one address.
        assertEquals(4, mDb.getCount());
        assertEquals(3, mDb.getDatabaseEntryCount());
        assertEquals("A0001", devices.get(0).getShortString());
        assertEquals("B0002X", devices.get(1).getShortString());
        assertEquals("B0002Y", devices.get(2).getShortString());
        // A gets 100, both axes of B get 101, and C, the third row, gets 102 rather than 103.
        assertEquals(100, devices.get(0).getAddress());
        assertEquals(101, devices.get(1).getAddress());
        assertEquals(101, devices.get(2).getAddress());
        assertEquals(102, devices.get(3).getAddress());
        // The stored id is the constant, not its shared chip ID.
        assertEquals(DEVICE_ID.BlueLEVEL2DHP, devices.get(1).getDeviceId());
        assertEquals(DEVICE_ID.BlueLEVEL5u, devices.get(3).getDeviceId());

        // The list has one entry per row; for the two-axis row this is the same X object as in the
        // full list.
        List<WyBusDevice> base = mDb.getDirectlyConnectableBaseDevices();
        assertEquals(3, base.size());
        assertSame(devices.get(1), base.get(1));
    }

    @Test
    public void refreshKeepsDropsAppendsAndRenumbers() {
        put("A0001", DEVICE_ID.BlueLEVEL);
        long b = put("B0002", DEVICE_ID.BlueLEVEL);
        put("C0003", DEVICE_ID.BlueLEVEL);
        mDb.loadDirectlyConnectableDevices(true);
        List<WyBusDevice> before = mDb.getDirectlyConnectableDevices();
        WyBusDevice a = before.get(0);
        WyBusDevice c = before.get(2);

        mDb.removeDevice(b);
        // The row is gone but the loaded list is untouched until the next refresh.
        assertEquals(3, mDb.getCount());
        put("D0004", DEVICE_ID.BlueLEVEL);
        mDb.refreshDirectlyConnectableDevices();

        List<WyBusDevice> after = mDb.getDirectlyConnectableDevices();
        assertEquals(3, after.size());
        assertSame(a, after.get(0));
        assertSame(c, after.get(1));
        assertEquals("D0004", after.get(2).getSerialNumber());
        assertEquals(100, a.getAddress());
        assertEquals(101, c.getAddress());
        assertEquals(102, after.get(2).getAddress());
    }

    @Test
    public void reloadWithoutForceAppends() {
        put("A0001", DEVICE_ID.BlueLEVEL);
        mDb.loadDirectlyConnectableDevices();
        mDb.loadDirectlyConnectableDevices();
        assertEquals(2, mDb.getCount());
        mDb.loadDirectlyConnectableDevices(true);
        assertEquals(1, mDb.getCount());
    }

    @Test
    public void deviceLookups() {
        put("A0001", DEVICE_ID.BlueLEVEL);
        put("B0002", DEVICE_ID.BlueLEVEL2D);
        mDb.loadDirectlyConnectableDevices(true);
        List<WyBusDevice> devices = mDb.getDirectlyConnectableDevices();
        // Short strings ignore case.
        assertSame(devices.get(2), mDb.getBaseDeviceByShortString("b0002y"));
        assertSame(devices.get(0), mDb.getBaseDeviceByShortString("A0001"));
        // The plain serial of a two-axis row matches nothing, since both of its short strings end
        // in X or Y.
        assertNull(mDb.getBaseDeviceByShortString("B0002"));
        // Serial number gives the first axis.
        assertSame(devices.get(1), mDb.getWyBusDeviceFromDirectlyConnectableDevicesList("B0002"));
        assertNull(mDb.getWyBusDeviceFromDirectlyConnectableDevicesList("b0002"));
    }

    @Test
    public void rowLookups() {
        put("A0001", DEVICE_ID.BlueLEVEL);
        long b = put("B0002", DEVICE_ID.BlueCLINOHP);
        assertEquals("B0002", mDb.getSerialNumberFromMacAddress("00:1B:2C:00:02"));
        assertNull(mDb.getSerialNumberFromMacAddress("00:1B:2C:00:09"));
        assertNull(mDb.getSerialNumberFromMacAddress(null));
        assertEquals("00:1B:2C:00:02", mDb.getMacAddressFromSerialNumber("B0002"));
        assertNull(mDb.getMacAddressFromSerialNumber("Z9999"));
        assertNull(mDb.getMacAddressFromSerialNumber(null));
        assertEquals(b, mDb.getIdFromSerialNumber("B0002"));
        assertEquals(-1, mDb.getIdFromSerialNumber("Z9999"));
        assertEquals("B0002", mDb.getSerialNumber(b));
        assertNull(mDb.getSerialNumber(b + 1));
        assertEquals("00:1B:2C:00:02", mDb.getMacAddress(b));
        assertNull(mDb.getMacAddress(b + 1));
        assertEquals(DEVICE_ID.BlueCLINOHP, mDb.getDeviceId(b));
        assertEquals(-1, mDb.getDEVICE_ID_DbId(b + 1));
        // get_ID takes a position counted from 0: position 1 is B's row, and position 2 lies past
        // both rows.
        assertEquals(b, mDb.get_ID(1));
        assertEquals(-1, mDb.get_ID(2));
    }

    @Test
    public void namesMapToLastMac() {
        mDb.putNewDevice("A0001", "00:01", DEVICE_ID.BlueLEVEL, "Level");
        mDb.putNewDevice("B0002", "00:02", DEVICE_ID.BlueCLINO, "Clino");
        mDb.putNewDevice("C0003", "00:03", DEVICE_ID.BlueLEVEL, "Level");
        assertEquals("{Level=00:03, Clino=00:02}", mDb.getNamesAndAddresses().toString());
    }
}
