/*
 * Checks the bit-level encoding used by TransferMessage and BinaryTransferMessageData. Angles are
 * scaled by 2^24 into a 28-bit two's-complement field, whose bits 24 to 27 also carry overrange
 * and invalid codes. Outgoing words put a sub-opcode above that field, and incoming frames are
 * split byte by byte into fields. Each test builds its messages from the device prepared in setUp,
 * whose serial and address 0x3C appear inside the expected words. longFrame supplies the 12-byte
 * incoming frames used by the read-value and temperature tests.
 */
package com.galsator.library.wybus;

import com.galsator.library.wybus.devices.WyBusDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TransferMessageTest {

    /**
     * One integer step, 2^-24. For example, 1.9 * LSB lies between codes 1 and 2, so it shows
     * which way fractions are cut.
     */
    private static final double LSB = 1.0 / (1 << 24);

    private WyBusDevice device;

    @Before
    public void setUp() {
        // Both setters feed the expected words: the serial becomes 20421 in the address-setting
        // word, and 0x3C becomes the message address.
        device = WyBusDevice.getEmptyDeviceFromMacAddress("00:12:F3:00:04:21");
        WyBusDevice.setSerialNumber(device, "B0421");
        device.setAddress(0x3C);
    }

    /**
     * Long frame layout: message number, a zero byte, time 0x1234, info (1 reads as key pressed, 0
     * as not), address 0x3C, 0x2D packing sub-address 2 and opcode D, four data bytes most
     * significant first, and checksum 0x99.
     */
    private static BinaryTransferMessageData longFrame(int info, int data) {
        BinaryTransferMessageData d = new BinaryTransferMessageData();
        d.set(new byte[]{7, 0, 0x12, 0x34, (byte) info, 0x3C, 0x2D,
                (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data, (byte) 0x99}, false);
        return d;
    }

    @Test
    public void angleToIntegerScalesBy2Pow24AndTruncatesTowardZero() {
        assertEquals(0x800000, TransferMessage.angleToInteger(0.5));
        // Truncation rather than flooring: 1.9 steps gives 1, and -1.9 steps gives -1, not -2.
        assertEquals(1, TransferMessage.angleToInteger(1.9 * LSB));
        assertEquals(-1, TransferMessage.angleToInteger(-1.9 * LSB));
    }

    @Test
    public void angleToIntegerMapsInfinitiesToOverrangeCodes() {
        // The expected codes carry 7 and 9 in bits 24 to 27, the same nibbles that integerToAngle
        // reads back as the infinities.
        assertEquals(0x7000000, TransferMessage.angleToInteger(Double.POSITIVE_INFINITY));
        assertEquals(0x9000000, TransferMessage.angleToInteger(Double.NEGATIVE_INFINITY));
    }

    @Test
    public void integerToAngleReadsLow28BitsAsTwosComplement() {
        // 0x800000 / 2^24 = 0.5. Below, 0x1F800000 keeps the low 28 bits 0xF800000; with bit 27
        // set that is 0xF800000 - 0x10000000 = -0x800000, hence -0.5.
        assertEquals(0.5, TransferMessage.integerToAngle(0x00800000), 0);
        // bit 27 is the sign, the top nibble (sequence number) is ignored
        assertEquals(-0.5, TransferMessage.integerToAngle(0x1F800000), 0);
        // bit 0 is always dropped
        assertEquals(0.5, TransferMessage.integerToAngle(0x00800001), 0);
    }

    @Test
    public void integerToAngleDecodesStatusCodesInBits24To27() {
        // Only the nibble in bits 24 to 27 decides here: 0x17000010 is +infinity despite the 1 on
        // top and the stray low bits, 9 gives -infinity, and 4 and C give NaN. A nibble of F, as
        // in -0.5, is ordinary data.
        assertEquals(Double.POSITIVE_INFINITY, TransferMessage.integerToAngle(0x17000010), 0);
        assertEquals(Double.NEGATIVE_INFINITY, TransferMessage.integerToAngle(0x09000000), 0);
        assertTrue(Double.isNaN(TransferMessage.integerToAngle(0x04000000)));
        assertTrue(Double.isNaN(TransferMessage.integerToAngle(0x2C000000)));
    }

    @Test
    public void serialNumberConvertsBothWays() {
        // a serial number reply carries the address above bit 19
        assertEquals("B0421", TransferMessage.integerToSerialNumber(0x3C000000 | 20421));
        assertEquals(20421, TransferMessage.serialNumberToInteger("B0421"));
    }

    @Test
    public void readAngleWordPutsSubOpcodeOverLow28DataBits() {
        TransferMessage m = TransferMessage.obtain().setupAngle(device, OpCode.ReadAngle,
                SubOpCode.ReadAngle_WriteRelativeZeroAngle, -0.5);
        assertEquals(0x3C, m.getAddress());
        // -0.5 encodes as -0x800000, whose low 28 bits are 0xF800000. The sub-opcode supplies the
        // top nibble A, giving 0xAF800000.
        assertEquals(0xAF800000, m.getOutgoingDataWithSubOpcode());
    }

    @Test
    public void readEepromWordIsTheRawData() {
        TransferMessage m = TransferMessage.obtain().setup(device, OpCode.ReadEEPROM, SubOpCode.None, 2560);
        // With SubOpCode.None nothing is put on top, so 2560 passes through unchanged.
        assertEquals(2560, m.getOutgoingDataWithSubOpcode());
    }

    @Test
    public void writeAddressGoesToBroadcastWithAddressSubOpcodeAndSerial() {
        TransferMessage m = TransferMessage.obtain().setupSetAddressBySerialNumber(device);
        // The device is addressed by serial, so the message goes to 0xFF. The word holds 0x3C in
        // the top byte, 1 in bits 20 to 23 and the serial 20421 below.
        assertEquals(0xFF, m.getAddress());
        assertEquals(OpCode.SerialNumberHandling, m.getOpCode());
        assertEquals(0x3C100000 | 20421, m.getOutgoingDataWithSubOpcode());
    }

    @Test
    public void otherWordsAreTheBareSubOpcode() {
        TransferMessage m = TransferMessage.obtain().setup(device, OpCode.SerialNumberHandling,
                SubOpCode.SerialNumber_ReadGroupID, 0x1234);
        // The 0x1234 data does not appear; for this sub-opcode the word is the sub-opcode code
        // alone.
        assertEquals(0x00C00000, m.getOutgoingDataWithSubOpcode());
    }

    @Test
    public void readValueRequestsAndTheirValues() {
        TransferMessage m = TransferMessage.obtain().setupReadValue(device, WyBusValueType.DisplayAngle);
        assertEquals(OpCode.ReadAngle, m.getOpCode());
        assertEquals(0x10000000, m.getOutgoingDataWithSubOpcode());
        // Info 1 sets the key flag, and 0x1F800000 decodes to -0.5, returned together with the
        // same device object.
        m.setIncomingBinaryTransferMessageData(longFrame(1, 0x1F800000));
        WyBusValue v = m.getWyBusValue();
        assertSame(device, v.getWyBusDevice());
        assertEquals(-0.5, v.getValue(), 0);
        assertTrue(v.getKeyPressed());

        // The same message object is set up again; the new request word for temperature is
        // 0x60000000.
        m.setupReadValue(device, WyBusValueType.Temperature);
        assertEquals(0x60000000, m.getOutgoingDataWithSubOpcode());
        // 0x3E80 is 16000 thousandths, so 16.0.
        m.setIncomingBinaryTransferMessageData(longFrame(0, 0x3E80));
        assertEquals(16.0, m.getWyBusValue().getValue(), 0);

        m.setup(device, OpCode.ReadID, SubOpCode.None, 0);
        // A message not set up as a value read yields no WyBusValue.
        assertNull(m.getWyBusValue());
    }

    @Test
    public void recycledMessageIsHandedOutAgain() {
        TransferMessage m = TransferMessage.obtain();
        // Counts from this point only, since other tests may leave messages in use. Recycling
        // lowers the count by one, and the next obtain hands back the same object.
        int used = TransferMessage.getNumberOfUsedTransferMessages();
        m.recycle();
        assertEquals(used - 1, TransferMessage.getNumberOfUsedTransferMessages());
        assertSame(m, TransferMessage.obtain());
        assertEquals(used, TransferMessage.getNumberOfUsedTransferMessages());
    }

    @Test
    public void longFrameFields() {
        BinaryTransferMessageData d = longFrame(0, 0xF0123456);
        assertFalse(d.isShortMessage());
        assertEquals(7, d.messageNumber);
        assertEquals(0x1234, d.messageTime);
        assertEquals(0x3C, d.address);
        assertEquals(2, d.subAddress);
        assertEquals(0xD, d.opCode);
        assertEquals(0xF0123456, d.data);
        assertEquals(0x99, d.checksum);
        // The sequence number is the top nibble of the data, 0xF of 0xF0123456; info 0 leaves the
        // key flag false.
        assertEquals(15, d.getSequenceNumber());
        assertFalse(d.getKeyPressed());
    }

    @Test
    public void shortFrameFieldsAndForcedKey() {
        BinaryTransferMessageData d = new BinaryTransferMessageData();
        // Short frame: address, the sub-address/opcode byte, four data bytes and checksum, with no
        // message number, time or info byte. The key flag is still expected to read true.
        d.set(new byte[]{(byte) 0xC3, 0x2D, 0x10, (byte) 0x80, 0, 0, 0x55}, true);
        assertTrue(d.isShortMessage());
        assertEquals(0xC3, d.address);
        assertEquals(2, d.subAddress);
        assertEquals(0xD, d.opCode);
        assertEquals(0x10800000, d.data);
        assertEquals(0x55, d.checksum);
        assertTrue(d.getKeyPressed());
    }

    @Test
    public void temperatureIsSigned28BitFieldInThousandths() {
        // 0x3E81 is 16001 yet reads as 16.0, so bit 0 is dropped as in angles. 0x3FFFC180 keeps
        // the low 28 bits 0xFFFC180, which as a signed 28-bit value is -0x3E80, that is -16000
        // thousandths.
        assertEquals(16.0, longFrame(0, 0x3E81).convertDataToTemperature(), 0);
        assertEquals(-16.0, longFrame(0, 0x3FFFC180).convertDataToTemperature(), 0);
    }
}
