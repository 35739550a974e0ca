/*
 * End-to-end tests of connecting to a stored level through AppDriver, steering the level from
 * AppDriver.level(). They cover failure and retry marks, cancel, the ongoing sampling
 * notification, a dropped link, and leaving by Up or Back. Notification id 0 serves as the sign
 * that sampling runs, and assertStartScreen checks that it is gone once the start screen shows.
 */
package com.galsator.application.bluemeter;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Connecting, the sampling notification, a lost link, leaving the measure screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectJobsTest {
    @After
    public void endApp() {
        // JUnit runs this after every test, failed ones included.
        AppDriver.endLast();
    }


    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** The start screen shows and the sampler has stopped (its notification is gone). */
    private static void assertStartScreen(AppDriver app) {
        app.waitFor("start screen", 10000, () -> app.shown() instanceof FragmentSelectKnownDevice);
        // Asserted right after the wait with no extra spin, so the notification must be cancelled
        // by the time the start screen shows.
        assertNull("sampler still running", notifications().getNotification(0));
    }

    @Test
    public void connectMarksSensorsAndOffersRetryAndCancel() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        // The level is off, so the first attempt can't finish and cancel can be tried mid-connect.
        AppDriver.level().switchOff();
        app.tapRow(R.id.lv_knownDevices, 0);
        assertTrue(app.shown() instanceof FragmentConnecting);
        assertEquals("Connecting to B0421", app.activity.getSupportActionBar().getSubtitle());
        // Cancel while the level does not answer.
        app.waitFor("connecting menu", 3000, () -> app.menu().findItem(R.id.action_cancel_scan) != null);
        app.menu().performIdentifierAction(R.id.action_cancel, 0);
        app.spin(1000);
        assertStartScreen(app);

        // Second attempt with the level still off: the row's progress shows at once, then only the
        // fail mark remains.
        app.tapRow(R.id.lv_knownDevices, 0);
        View progress = app.view(R.id.progressBarDeviceA);
        View done = app.view(R.id.imageViewDeviceADone);
        View fail = app.view(R.id.imageViewDeviceAFail);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, fail.getVisibility());
        app.waitFor("fail mark", 15000, () -> fail.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, done.getVisibility());

        AppDriver.level().switchOn();
        // Retry appears only after a failure; alongside it the plain cancel stays but the
        // scan-cancel goes.
        app.waitFor("retry", 15000, () -> app.menu().findItem(R.id.action_retry) != null);
        assertNotNull(app.menu().findItem(R.id.action_cancel));
        assertNull(app.menu().findItem(R.id.action_cancel_scan));
        app.menu().performIdentifierAction(R.id.action_retry, 0);
        // Checked with no spin, so retry must reset the marks synchronously.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.INVISIBLE, fail.getVisibility());
        app.waitFor("measure screen", 10000, () -> app.shown() instanceof FragmentMeasure
                && !app.number(R.id.DisplayFragmentContainerB).isEmpty());
        assertEquals(View.VISIBLE, done.getVisibility());
        assertEquals("Connected to B0421", app.activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void samplingShowsOngoingNotification() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        assertNull(notifications().getNotification(0));
        app.connect();
        Notification notification = notifications().getNotification(0);
        assertNotNull(notification);
        // assertEquals on the whole flags value, so ongoing must be the only flag set.
        assertEquals(Notification.FLAG_ONGOING_EVENT, notification.flags);
        assertEquals("Measuring", notification.extras.getString(Notification.EXTRA_TITLE));
        // The big text is a header line followed by the connected serials, one per line.
        assertEquals("Connected devices:\nB0421",
                notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // Tapping it brings the app back.
        assertEquals(app.activity.getComponentName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent());
    }

    @Test
    public void lostLinkReturnsToStartScreen() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        // The level drops the link from its side; the app must return to the start screen and stop
        // sampling on its own.
        AppDriver.level().dropLink();
        assertStartScreen(app);
    }

    @Test
    public void upAndBackReturnToStartScreen() {
        AppDriver app = new AppDriver("B0421", AppDriver.LEVEL);
        app.connect();
        shadowOf(app.activity).clickMenuItem(android.R.id.home);
        assertStartScreen(app);

        // Connecting again in the same run shows live readings on a fresh measure screen.
        app.connect();
        app.activity.onBackPressed();
        assertStartScreen(app);
        // Zero entries shows that Back left no measure or connecting screen on the back stack.
        assertEquals(0, app.activity.getSupportFragmentManager().getBackStackEntryCount());
    }
}
