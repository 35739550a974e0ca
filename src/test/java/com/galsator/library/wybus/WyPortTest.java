/*
 * Checks how WyPort routes devices and messages to connections. It uses Conn, which records queued
 * and padding messages instead of sending anything. The port's getNewConnection is overridden to
 * create a Conn and keep it in connections, so tests can inspect each connection in creation
 * order. Devices that share a base device share one connection, connecting queues an
 * address-setting message on it, and sends go to the connection of the device's base. failConnect
 * and answer switch Conn into failing connects or answering each message as soon as it is queued.
 */
package com.galsator.library.wybus;

import android.os.AsyncTask;

import com.galsator.application.bluemeter.AppTestSupport;
import com.galsator.library.wybus.devices.DEVICE_ID;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class WyPortTest {

    /**
     * Every connection the port created, in creation order, so index 0 belongs to the first device
     * connected.
     */
    private final List<Conn> connections = new ArrayList<>();
    /**
     * Messages the handler was told were answered, and those it was told timed out, in callback
     * order.
     */
    private final List<TransferMessage> received = new ArrayList<>();
    private final List<TransferMessage> timedOut = new ArrayList<>();
    /**
     * failConnect makes Conn.connect throw; answer makes queueMessage hand each message straight
     * back as received.
     */
    private boolean failConnect, answer;
    private WyPort port;
    private WyBusDevice x, y, other, absent;

    private final ConnectionEventsHandler events = new ConnectionEventsHandler() {
        public void onConnectionEstablished(WyConnection c) {}
        public void onConnectionClosed(WyConnection c) {}
        public void onConnectionLost(WyConnection c) {}
    };

    private final TransferMessageHandler handler = new TransferMessageHandler() {
        public void onMessageReceived(TransferMessage m) { received.add(m); }
        public void onMessageTimeout(TransferMessage m) { timedOut.add(m); }
    };

    /** Records what the port hands it; answers at once when asked to. */
    private class Conn extends WyConnection {
        final List<ConnectionMessage> queued = new ArrayList<>();
        final List<WyBusDevice> padded = new ArrayList<>();
        boolean disconnected;

        Conn() { super(events); }

        public void connect(WyBusDevice base, AsyncTask t) throws IOException {
            if (failConnect) throw new IOException("down");
            // Records the base device only when connect succeeds.
            mBaseDevice = base;
        }

        public void disconnect() { disconnected = true; }

        public void reconnect(AsyncTask t) {}

        protected void queueMessage(ConnectionMessage m) {
            queued.add(m);
            // Answering inside queueMessage delivers the reply while the port's send call is still
            // running.
            if (answer) messageReceived(m);
        }

        protected void queuePaddingMessage(WyBusDevice d) { padded.add(d); }
    }

    @Before
    public void setUp() {
        AppTestSupport.resetSingletons();
        DeviceDatabase db = DeviceDatabase.getInstance(RuntimeEnvironment.getApplication());
        // The first entry loads as two devices with address 0x3C. The tests treat x as the base of
        // y, since connecting y opens no new connection.
        List<WyBusDevice> level = WyBusDevice.loadDevicesFromDatabase(db,
                db.putNewDevice("B0421", "00:12:F3:00:04:21", DEVICE_ID.BlueLEVEL2D, "L1"), 0x3C);
        x = level.get(0);
        y = level.get(1);
        // other has address 0xFF, for which connecting queues no address message. absent is used
        // only where connecting fails or never happens.
        other = WyBusDevice.loadDevicesFromDatabase(db,
                db.putNewDevice("B0422", "00:12:F3:00:04:22", DEVICE_ID.BlueLEVEL2D, "L2"), 0xFF).get(0);
        absent = WyBusDevice.loadDevicesFromDatabase(db,
                db.putNewDevice("B0423", "00:12:F3:00:04:23", DEVICE_ID.BlueLEVEL2D, "L3"), 0x3D).get(0);
        port = new WyPort(events) {
            protected WyConnection getNewConnection() {
                Conn c = new Conn();
                connections.add(c);
                return c;
            }
        };
    }

    @After
    public void tearDown() {
        // Tests set the static message timeout to zero; this puts back the 5 s value.
        ConnectionMessage.setTimeout(5000L * 1000L * 1000L);
    }

    private TransferMessage read(WyBusDevice d) {
        return TransferMessage.obtain().setupReadValue(d, WyBusValueType.DisplayAngle);
    }

    @Test
    public void connectOpensOneConnectionPerBaseDeviceAndSetsItsAddress() throws IOException {
        port.connectDevice(x, null);
        port.connectDevice(y, null);
        port.connectDevice(x, null);
        port.connectDevice(other, null);

        // x and y share base x, and the repeated connect of x opens nothing new, so only x and
        // other get connections. The connected lists keep connect order without duplicates.
        assertEquals(2, connections.size());
        assertSame(x, connections.get(0).getBaseDevice());
        assertSame(other, connections.get(1).getBaseDevice());
        assertEquals(Arrays.asList(x, y, other), port.getListOfConnectedDevices());
        assertEquals(Arrays.asList(x, other), port.getListOfConnectedBaseDevices());
        // one address message per connect of x and y, none again for x, none for address FF
        List<ConnectionMessage> q = connections.get(0).queued;
        assertEquals(2, q.size());
        for (ConnectionMessage m : q) {
            assertEquals(OpCode.SerialNumberHandling, m.transferMessage.getOpCode());
            assertEquals(0xFF, m.transferMessage.getAddress());
            assertEquals(0x3C100000 | 20421, m.transferMessage.getOutgoingDataWithSubOpcode());
        }
        assertTrue(connections.get(1).queued.isEmpty());
    }

    @Test
    public void messagesGoToTheConnectionOfTheDevicesBase() throws IOException {
        port.connectDevice(x, null);
        port.connectDevice(y, null);
        port.connectDevice(other, null);
        TransferMessage toY = read(y), toOther = read(other);
        port.sendMessage(toY, handler);
        port.sendMessage(toOther, handler);
        port.sendPaddingMessage(y);

        // Index 2, because connecting x and y already queued two address messages. The padding for
        // y also goes to the connection of its base x.
        assertSame(toY, connections.get(0).queued.get(2).transferMessage);
        assertSame(toOther, connections.get(1).queued.get(0).transferMessage);
        assertEquals(Collections.singletonList(y), connections.get(0).padded);
        assertTrue(connections.get(1).padded.isEmpty());
    }

    @Test
    public void deviceWhoseConnectFailsStaysUnconnectedAndGetsNothing() {
        failConnect = true;
        try {
            port.connectDevice(absent, null);
            fail();
        } catch (IOException expected) {
        }
        // getNewConnection ran before connect threw, so connections.get(0) exists but nothing is
        // queued on it.
        assertTrue(port.getListOfConnectedDevices().isEmpty());
        TransferMessage dropped = read(absent);
        port.sendMessage(dropped, handler);
        assertTrue(connections.get(0).queued.isEmpty());
        // the handler learns that no answer will come
        assertEquals(Collections.singletonList(dropped), timedOut);
    }

    @Test
    public void sendMessageAndWaitForAnUnconnectedDeviceReturnsNull() throws InterruptedException {
        // Runs on its own thread and joins with a 5 s limit, so a call that blocked fails the test
        // instead of hanging it. The array carries the result out of the lambda.
        final TransferMessage[] result = {read(absent)};
        Thread caller = new Thread(() -> result[0] = port.sendMessageAndWait(result[0]));
        caller.start();
        caller.join(5000);
        assertFalse(caller.isAlive());
        assertNull(result[0]);
    }

    @Test
    public void checkMessageTimeoutsReportsOnlyExpiredUnansweredMessages() throws IOException {
        port.connectDevice(x, null); // address message, 5 s deadline
        // Set after connecting, so only the two reads get an already expired deadline, while the
        // address message keeps its 5 s.
        ConnectionMessage.setTimeout(0);
        TransferMessage answered = read(x), unanswered = read(x);
        port.sendMessage(answered, handler);
        port.sendMessage(unanswered, handler);
        Conn c = connections.get(0);
        // queued.get(1) is the answered read, since index 0 is the address message.
        c.messageReceived(c.queued.get(1));

        // Called twice to show that an expired message is reported once; afterwards only the
        // unexpired address message stays pending.
        port.checkMessageTimeouts();
        port.checkMessageTimeouts();
        assertEquals(Collections.singletonList(answered), received);
        assertEquals(Collections.singletonList(unanswered), timedOut);
        assertEquals(Collections.singletonList(c.queued.get(0)), c.mPendingMessages);
    }

    @Test
    public void sendMessageAndWaitReturnsTheAnswerAfterPadding() throws IOException {
        answer = true;
        port.connectDevice(x, null);
        TransferMessage m = read(x);
        // With answer set, the reply comes back during the send, and the port also sends a padding
        // message for x.
        assertSame(m, port.sendMessageAndWait(m));
        assertEquals(Collections.singletonList(x), connections.get(0).padded);
        // the answer belongs to the caller (who recycles it), so it is not handed out again
        assertNotSame(m, TransferMessage.obtain());
    }

    @Test
    public void sendMessageAndWaitReturnsNullOnTimeout() throws IOException {
        port.connectDevice(x, null);
        ConnectionMessage.setTimeout(0);
        // With a zero timeout the wait ends with null instead of an answer.
        assertNull(port.sendMessageAndWait(read(x)));
    }

    @Test
    public void disconnectAllDevicesClosesConnectionsAndForgetsDevices() throws IOException {
        port.connectDevice(x, null);
        port.connectDevice(other, null);
        port.disconnectAllDevices();
        assertTrue(connections.get(0).disconnected && connections.get(1).disconnected);
        assertTrue(port.getListOfConnectedDevices().isEmpty());
        assertTrue(port.getListOfConnectedBaseDevices().isEmpty());
        // After disconnecting, x has no connection, so the message is not queued and the first
        // connection still holds only its address message.
        port.sendMessage(read(x), handler);
        assertEquals(1, connections.get(0).queued.size());
    }
}
