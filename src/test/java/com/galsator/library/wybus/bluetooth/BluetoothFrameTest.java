/*
 * Checks the Bluetooth frame format in both directions over a Robolectric shadow socket. Link
 * passes queueMessage straight to a BluetoothTxThread, and the bytes written for each sent message
 * are read back from the socket's output sink. For the receiving side, bytes are pushed into the
 * socket's input feeder, and a BluetoothRxThread parses them and hands matching answers to the
 * handler. A frame is six start bytes, each data byte as two nibble characters, a two-character
 * nibble sum and an end byte; the frame helper builds such input with chosen high bits and an
 * optional checksum error.
 */
package com.galsator.library.wybus.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.galsator.library.wybus.BinaryTransferMessageData;
import com.galsator.library.wybus.ConnectionEventsHandler;
import com.galsator.library.wybus.ConnectionMessage;
import com.galsator.library.wybus.OpCode;
import com.galsator.library.wybus.SubOpCode;
import com.galsator.library.wybus.TransferMessage;
import com.galsator.library.wybus.TransferMessageHandler;
import com.galsator.library.wybus.WyConnection;
import com.galsator.library.wybus.devices.WyBusDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Frames through a raw socket, not connected, so no stand-in level answers on it. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothFrameTest {

    /**
     * Start and end marker characters written around every frame.
     */
    private static final int S = 0x8A, E = 0x8B;

    private ShadowBluetoothSocket socket;
    private Link link;
    private WyBusDevice device;
    private final List<TransferMessage> answered = new ArrayList<>();
    private final List<BinaryTransferMessageData> answers = new ArrayList<>();

    /** A connection on the raw socket, sending through its own Tx. */
    private static class Link extends BluetoothConnection {
        final BluetoothSocket socket;
        /**
         * Assigned in setUp after construction, because the Tx thread itself takes the connection.
         */
        BluetoothTxThread tx;

        Link(BluetoothSocket socket) {
            super(new ConnectionEventsHandler() {
                public void onConnectionEstablished(WyConnection c) {}
                public void onConnectionClosed(WyConnection c) {}
                public void onConnectionLost(WyConnection c) {}
            });
            this.socket = socket;
        }

        @Override
        public BluetoothSocket getBluetoothSocket() {
            return socket;
        }

        @Override
        protected void queueMessage(ConnectionMessage msg) {
            // Hands the message to tx instead of queueing it; the frames read back in
            // txWritesLongFrameWithNibbleSum come from here.
            tx.sendMessage(msg);
        }
    }

    private final TransferMessageHandler handler = new TransferMessageHandler() {
        @Override
        public void onMessageReceived(TransferMessage m) {
            answered.add(m);
            // Keeps the parsed incoming frame next to the message it answered.
            answers.add(m.getIncomingData());
        }

        @Override
        public void onMessageTimeout(TransferMessage m) {}
    };

    @Before
    public void setUp() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The shadow adapter is enabled before a remote device and a socket are requested from it.
        shadowOf(adapter).setEnabled(true);
        BluetoothSocket s = adapter.getRemoteDevice("00:12:F3:00:00:99")
                .createInsecureRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        socket = shadowOf(s);
        link = new Link(s);
        link.tx = new BluetoothTxThread(link);
        device = WyBusDevice.getEmptyDeviceFromMacAddress("00:12:F3:00:00:99");
        device.setAddress(0x3C);
    }

    private TransferMessage send() {
        // Message numbers count up with each send, 0 then 1, and the Rx tests match answers to
        // messages by that number.
        TransferMessage m = TransferMessage.obtain().setupAngle(device, OpCode.ReadAngle,
                SubOpCode.ReadAngle_WriteRelativeZeroAngle, -0.5);
        link.sendMessage(m, handler);
        return m;
    }

    /** Six start bytes, the bytes as nibbles with bits 4-6 set as given, the nibble sum + fault, end. */
    private static void frame(ByteArrayOutputStream out, int high, int fault, int... bytes) {
        for (int i = 0; i < 6; i++) out.write(S);
        int sum = 0;
        for (int b : bytes) {
            // Shift binds tighter than |, so this is high | (b >> 4). Each nibble becomes its own
            // character, and the sum counts nibbles, not bytes.
            out.write(high | b >> 4);
            out.write(high | b & 0xF);
            sum += (b >> 4) + (b & 0xF);
        }
        // A non-zero fault shifts the sum, so the frame's checksum no longer matches its nibbles.
        sum += fault;
        // Only the low 8 bits of the sum are written, high nibble first.
        out.write(high | sum >> 4 & 0xF);
        out.write(high | sum & 0xF);
        out.write(E);
    }

    /** Feeds the bytes from a thread that ends, so Rx fails and stops once it has read them all. */
    private void receive(final byte[] bytes) throws Exception {
        final OutputStream feeder = socket.getInputStreamFeeder();
        Thread writer = new Thread(() -> {
            try {
                feeder.write(bytes);
                feeder.flush();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        writer.start();
        // All input is written before Rx starts reading.
        writer.join();
        BluetoothRxThread rx = new BluetoothRxThread("rx", link);
        rx.start();
        // Waits up to 10 s, after which Rx must have ended.
        rx.join(10000);
        assertFalse(rx.isAlive());
    }

    @Test
    public void txWritesLongFrameWithNibbleSum() throws Exception {
        send();
        send();
        // Two frames of 31 bytes each: 6 start bytes, 24 nibble characters for 12 bytes, and 1 end
        // byte. The second frame, for message 1, starts at offset 31.
        byte[] written = new byte[62];
        new DataInputStream(socket.getOutputStreamSink()).readFully(written);
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) second.write(S);
        // message 1, source 0, time 0, info 0, address 3C, sub-address 1, opcode D, data AF800000
        int[] nibbles = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0xC, 1, 0xD, 0xA, 0xF, 8, 0, 0, 0, 0, 0,
                3, 0xF}; // sum 0x3F
        // The nibble sum 1+3+C+1+D+A+F+8 is 0x3F, written as 3 then F.
        for (int n : nibbles) second.write(n);
        second.write(E);
        byte[] expected = second.toByteArray();
        byte[] got = new byte[31];
        System.arraycopy(written, 31, got, 0, 31);
        assertArrayEquals(expected, got);
    }

    @Test
    public void rxDeliversValidFrameToMessageWithItsNumber() throws Exception {
        send();
        TransferMessage second = send();
        // Message number 1, source 0, time 0x1234, info 1 for the key, address 3C, sub-address 1
        // with opcode D, and data 0x1F800000, with 0x30 in the high bits of every character.
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // bits 4-6 of each character are ignored
        frame(in, 0x30, 0, 1, 0, 0x12, 0x34, 1, 0x3C, 0x1D, 0x1F, 0x80, 0, 0);
        receive(in.toByteArray());

        assertEquals(1, answered.size());
        // Two messages were sent, so the frame's number 1 picks the second.
        assertSame(second, answered.get(0));
        BinaryTransferMessageData d = answers.get(0);
        assertEquals(1, d.messageNumber);
        assertEquals(0x1234, d.messageTime);
        assertTrue(d.getKeyPressed());
        assertEquals(0x3C, d.address);
        assertEquals(1, d.subAddress);
        assertEquals(0xD, d.opCode);
        assertEquals(0x1F800000, d.data);
    }

    @Test
    public void rxDropsFrameWithBadChecksum() throws Exception {
        send();
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The first frame's checksum is one too high, so it is dropped. The second frame has a
        // correct sum and data ending in 2, and answers message 0.
        frame(in, 0, 1, 0, 0, 0, 0, 0, 0x3C, 0x1D, 0x10, 0, 0, 1);
        frame(in, 0, 0, 0, 0, 0, 0, 0, 0x3C, 0x1D, 0x10, 0, 0, 2);
        receive(in.toByteArray());

        // only the second frame answers message 0
        assertEquals(1, answers.size());
        assertEquals(0x10000002, answers.get(0).data);
    }
}
