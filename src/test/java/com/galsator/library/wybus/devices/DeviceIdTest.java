/*
 * Checks how DEVICE_ID resolves constants. A chip ID alone gives a base constant, and the chip ID
 * plus a display-unit word picks among variants that share that chip ID. getDbId and getFromDbId
 * round-trip by ordinal, and the tests also pin each constant's icon resource.
 */
package com.galsator.library.wybus.devices;

import com.galsator.application.bluemeter.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.galsator.library.wybus.devices.DEVICE_ID.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    /**
     * Builds a display-unit word with upper from bit 16 up and bits8to15 in bits 8 to 15:
     * unit(0x10, 0x05) is 0x100500, and unit('S', 0x01) is 0x530100.
     */
    private static int unit(int upper, int bits8to15) {
        return (upper << 16) | (bits8to15 << 8);
    }

    @Test
    public void chipIdGivesBaseDeviceByLowByte() {
        // Only the low byte counts: 0x125 resolves as 0x25.
        assertEquals(BlueLEVEL2D, getBaseDeviceByChipId(0x125));
        // Shared chip IDs give the base constant.
        assertEquals(BlueCLINO, getBaseDeviceByChipId(0x1D));
        assertEquals(BlueLEVEL, getBaseDeviceByChipId(0x1E));
        assertEquals(MiniTCFunkUS, getBaseDeviceByChipId(0x11));
        assertNull(getBaseDeviceByChipId(5));
        assertNull(getBaseDeviceByChipId(0x26));
        // GenericDevice's own chip ID resolves to null, like an unknown one.
        assertNull(getBaseDeviceByChipId(GenericDevice.getChipID()));
    }

    @Test
    public void level2dToldApartByDisplayUnit() {
        // A known upper half wins. Upper 0x10 gives HP even with 0x05 below, while upper 0 with
        // 0x05 gives the plain 2D.
        assertEquals(BlueLEVEL2DHP, getFromTransferMessageData(0x25, unit(0x10, 0x05)));
        assertEquals(BlueLEVEL2D, getFromTransferMessageData(0x25, unit('S', 0x01)));
        // Upper half unknown: bits 8 to 15 decide.
        assertEquals(BlueLEVEL2DHP, getFromTransferMessageData(0x25, unit(0, 0x01)));
        assertEquals(BlueLEVEL2D, getFromTransferMessageData(0x25, unit(0, 0x05)));
        assertEquals(BlueLEVEL2D, getFromTransferMessageData(0x25, unit(0x22, 0x02)));
    }

    @Test
    public void clinoToldApartByDisplayUnit() {
        assertEquals(BlueCLINOHP, getFromTransferMessageData(0x1D, unit('S', 0)));
        assertEquals(BlueCLINO10Deg, getFromTransferMessageData(0x1D, unit(0xA7, 0)));
        assertEquals(BlueCLINO, getFromTransferMessageData(0x1D, unit(0x14F, 0)));
        assertEquals(BlueCLINO, getFromTransferMessageData(0x1D, unit(0x10, 0)));
    }

    @Test
    public void levelToldApartByDisplayUnit() {
        assertEquals(BlueLEVEL, getFromTransferMessageData(0x1E, unit(0x10, 0)));
        assertEquals(BlueLEVEL5u, getFromTransferMessageData(0x1E, unit('S', 0)));
        // The display unit can leave the family: chip 0x1E with upper 0x14F resolves to BlueCLINO,
        // not to a level.
        assertEquals(BlueCLINO, getFromTransferMessageData(0x1E, unit(0x14F, 0)));
        assertEquals(BlueLEVEL5u, getFromTransferMessageData(0x1E, unit(0xA7, 0)));
    }

    @Test
    public void unsharedChipIdIgnoresDisplayUnit() {
        assertEquals(BlueCUBE, getFromTransferMessageData(0x22, unit('S', 0x01)));
        // An unknown chip ID gives no device rather than an exception.
        assertNull(getFromTransferMessageData(0x26, unit('S', 0x01)));
    }

    @Test
    public void dbIdIsStableOrdinal() {
        // Stored rows depend on these numbers: constants may only be appended.
        assertEquals(0, ZerotronicType1.getDbId());
        assertEquals(17, BlueLEVEL2D.getDbId());
        assertEquals(18, BlueLEVEL2DHP.getDbId());
        assertEquals(22, GenericDevice.getDbId());
        // Every constant must come back from its own db id.
        for (DEVICE_ID id : values()) {
            assertEquals(id, getFromDbId(id.getDbId()));
        }
    }

    @Test
    public void iconsOfVariants() {
        // Most variants reuse their base's icon, but BlueCLINOHP has its own. CubeTRONIC and
        // GenericDevice fall back to the unknown icon.
        assertEquals(R.drawable.device_icon_bluelevel_2d, BlueLEVEL2DHP.getIconRessourceID());
        assertEquals(R.drawable.device_icon_blueclinohp, BlueCLINOHP.getIconRessourceID());
        assertEquals(R.drawable.device_icon_blueclino, BlueCLINO10Deg.getIconRessourceID());
        assertEquals(R.drawable.device_icon_bluelevel, BlueLEVEL5u.getIconRessourceID());
        assertEquals(R.drawable.device_icon_wylerclino3d, BlueCUBE.getIconRessourceID());
        assertEquals(R.drawable.device_icon_unknown, CubeTRONIC.getIconRessourceID());
        assertEquals(R.drawable.device_icon_unknown, GenericDevice.getIconRessourceID());
    }
}
