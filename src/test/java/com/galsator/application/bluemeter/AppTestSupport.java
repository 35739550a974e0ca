package com.galsator.application.bluemeter;

import com.galsator.library.wybus.activities.Preferences;
import com.galsator.library.wybus.devices.DeviceDatabase;

import org.robolectric.util.ReflectionHelpers;

/**
 * Each Robolectric test gets a new application, but the app's process-wide singletons outlive it:
 * they are cleared before each test.
 */
public final class AppTestSupport {

    private AppTestSupport() {
    }

    public static void resetSingletons() {
        ReflectionHelpers.setStaticField(DeviceDatabase.class, "mStaticDeviceDatabase", null);
        ReflectionHelpers.setStaticField(Preferences.class, "mSharedPreferences", null);
    }
}
