/*
 * Tests how Sampler handles read replies, through a WyPort whose connectDevice blocks on the
 * connecting latch and whose sendMessage only queues the handler of each request. start() runs the
 * sampler until its first read request arrives, keeps that handler and stops polling, so each test
 * then feeds replies by hand through answer. answer builds a binary reply and idles the main
 * looper for delivery. Readings land in the angles and temperatures lists that the SamplerHandler
 * fills, and setUp starts a sampler in NoTrigger mode before each test.
 */
package com.galsator.library.wybus;

import android.os.AsyncTask;

import com.galsator.library.wybus.devices.WyBusDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SamplerTest {

    private final List<Double> angles = new ArrayList<>();
    private final List<Double> temperatures = new ArrayList<>();
    /**
     * Receives the handler of every read request sent to the port; start() polls it.
     */
    private final BlockingQueue<TransferMessageHandler> handlers = new LinkedBlockingQueue<>();
    /**
     * Count 0 lets connectDevice return at once; a test replaces it with count 1 to hold the
     * connect until it counts down.
     */
    private CountDownLatch connecting = new CountDownLatch(0);
    private WyBusDevice device;
    private TransferMessageHandler handler;

    // a port that connects when let and keeps the handler of the sampler's read requests
    private final WyPort port = new WyPort(null) {
        @Override
        public void connectDevice(WyBusDevice d, AsyncTask t) throws IOException {
            try {
                connecting.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public synchronized void sendMessage(TransferMessage m, TransferMessageHandler h) {
            handlers.offer(h);
        }

        @Override
        protected WyConnection getNewConnection() {
            return null;
        }
    };

    private Sampler sampler() {
        Sampler sampler = new Sampler(RuntimeEnvironment.getApplication(), port, new SamplerHandler() {
            @Override
            public void onDisplayAngleReceived(WyBusValue v) {
                angles.add(v.getValue());
            }

            @Override
            public void onTemperatureValueReceived(WyBusValue v) {
                temperatures.add(v.getValue());
            }
        });
        // Requests cover the display angle only; the temperature replies in a test are fed in
        // directly.
        sampler.setValuesToRead(EnumSet.of(WyBusValueType.DisplayAngle));
        return sampler;
    }

    /** Starts the sampler and returns the handler of its first read request. */
    private TransferMessageHandler start(Sampler sampler, TriggerMode mode) throws InterruptedException {
        sampler.start(mode, null);
        // the start result comes back on the main looper, then the sampler thread polls
        TransferMessageHandler h = null;
        // Idles the main looper so the start result is handled, then waits up to 10 ms for a
        // request, at most 1000 times, about 10 seconds in all.
        for (int i = 0; h == null && i < 1000; i++) {
            shadowOf(getMainLooper()).idle();
            h = handlers.poll(10, TimeUnit.MILLISECONDS);
        }
        assertNotNull(h);
        sampler.stop(); // no more polling; answers come from the test alone
        return h;
    }

    @Before
    public void setUp() throws Exception {
        // The one device every reply below is set up for.
        device = WyBusDevice.getEmptyDeviceFromMacAddress("00:12:F3:00:04:21");
        Sampler sampler = sampler();
        sampler.addDevice(device);
        handler = start(sampler, TriggerMode.NoTrigger);
    }

    /** An answer to a read request; the top nibble of data is the sequence number. */
    private void answer(WyBusValueType type, int data) {
        TransferMessage m = TransferMessage.obtain().setupReadValue(device, type);
        BinaryTransferMessageData d = new BinaryTransferMessageData();
        // The data word goes big-endian into bytes 7 to 10 after a fixed header; the remaining
        // bytes are as given.
        d.set(new byte[]{0, 0, 0, 0, 0, (byte) 0xFF, 0x1D,
                (byte) (data >> 24), (byte) (data >> 16), (byte) (data >> 8), (byte) data, 0}, false);
        m.setIncomingBinaryTransferMessageData(d);
        handler.sendTransferMessageReceived(m);
        // Idling the main looper delivers the reading to the SamplerHandler before the lists are
        // checked.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void repeatedSequenceNumberDeliversNoReading() {
        // Sequence 1 delivers 0.5, the next reply repeats sequence 1 with 0.25 and is dropped,
        // then sequence 2 delivers 0.25.
        answer(WyBusValueType.DisplayAngle, 0x10800000);
        answer(WyBusValueType.DisplayAngle, 0x10400000);
        answer(WyBusValueType.DisplayAngle, 0x20400000);
        assertEquals(2, angles.size());
        assertEquals(0.5, angles.get(0), 0);
        assertEquals(0.25, angles.get(1), 0);
    }

    @Test
    public void temperatureKeepsItsOwnSequenceNumber() {
        answer(WyBusValueType.DisplayAngle, 0x10800000);
        // Temperature keeps a count apart from the angle's, so its sequence 1 is accepted after an
        // angle with sequence 1; the repeat is dropped, leaving one temperature of 16.0.
        answer(WyBusValueType.Temperature, 0x10003E80);
        answer(WyBusValueType.Temperature, 0x10003E80);
        assertEquals(1, angles.size());
        assertEquals(1, temperatures.size());
        assertEquals(16.0, temperatures.get(0), 0);
    }

    @Test
    public void triggeredReplyBeforeResetTriggerDeliversNoReading() throws Exception {
        Sampler sampler = sampler();
        sampler.addDevice(device);
        // Replaces the handler from setUp with this OneShot sampler's; its reply must not produce
        // an angle.
        handler = start(sampler, TriggerMode.OneShot);
        answer(WyBusValueType.DisplayAngle, 0x10800000);
        assertTrue(angles.isEmpty());
    }

    @Test
    public void addDeviceWhileStartingDoesNotWaitForTheMainThread() throws Exception {
        // Count 1 holds connectDevice on the sampler's thread until the countdown below.
        connecting = new CountDownLatch(1);
        final Sampler sampler = sampler();
        sampler.addDevice(device);
        sampler.start();
        // the main thread, where the start ends, is busy here
        Thread adder = new Thread(() -> sampler.addDevice(device));
        adder.start();
        connecting.countDown();
        adder.join(5000);
        // The thread finishing within 5000 ms shows that addDevice did not block.
        assertFalse(adder.isAlive());
        // Idling now lets the start finish before stop is called.
        shadowOf(getMainLooper()).idle();
        sampler.stop();
    }
}
