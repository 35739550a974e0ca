/*
 * Serves as the settings screen built from an XML preference resource and also wraps the app's
 * default SharedPreferences in static getters and setters. Every accessor reads the static
 * mSharedPreferences, so loadPreferences must be called first; MainActivity does this in onCreate.
 * Stored values include each slot's default device as a short string, the last unit, display and
 * zoom level, and the intro and tooltip state. resetAllTutorials clears that state together with
 * the library's manage-devices intro.
 */
package com.galsator.application.bluemeter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;

import com.galsator.library.wybus.activities.Preferences;
import com.galsator.library.wybus.devices.WyBusDevice;

public class PreferencesActivity extends PreferenceActivity
{
    private final static String KEY_STAY_AWAKE = "preferences_stay_awake";
    private static final String KEY_SHOW_SIGN = "preferences_show_sign";
    private final static String KEY_LAST_UNIT = "preferences_last_unit";
    private final static String KEY_LAST_DISPLAY = "preferences_last_display";
    private final static String KEY_LAST_ZOOM_LEVEL = "preferences_last_zoom_level";
    private final static String KEY_SHOWCASE_INTRO_MODE = "preferences_fragment_select_mode_intro";
    private final static String KEY_SHOWCASE_INTRO_SELECT = "preferences_fragment_select_devices_intro";
    private final static String KEY_TOOLTIP_INTRO_MEASURE = "preferences_fragment_measure_tooltips";
    /**
     * One key per slot; getDefaultDevice and setDefaultDevice map MainActivity.DEVICE_A to
     * DEVICE_D onto these keys.
     */
    private final static String KEY_DEFAULT_DEVICE_A = "preferences_default_device_a";
    private final static String KEY_DEFAULT_DEVICE_B = "preferences_default_device_b";
    private final static String KEY_DEFAULT_DEVICE_C = "preferences_default_device_c";
    private final static String KEY_DEFAULT_DEVICE_D = "preferences_default_device_d";
    private final static String KEY_AXES_CAN_BE_HIDDEN = "preferences_axes_can_be_hidden";



    /**
     * All 32 bits set, which is -1 as an int. Intro values are compared against
     * DEFAULT_SHOWCASE_INTRO, which is 0.
     */
    public static final int DISABLE_SHOWCASE_INTRO = 0xffffffff;
    public static final int DEFAULT_SHOWCASE_INTRO = 0x00000000;
    /**
     * The measure tooltip value is a bit mask; 0 means no tooltip flag is set.
     */
    public static final int DEFAULT_TOOLTIP_VALUE = 0;






    /**
     * Shared by all static accessors and null until loadPreferences runs.
     */
    private static SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.dlf_preferences);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = false;

        // The action bar's home button acts like Back.
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
            result = true;
        }
        else
        {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    //---------------------------------------------
    // Activity start methods
    //---------------------------------------------
    public static void startActivity(Activity parent)
    {
        logInfo("Starting preferences activity");

        parent.startActivity(new Intent(parent, PreferencesActivity.class));
    }

    //---------------------------------------------
    // Setup Preference Manager (singleton):
    //---------------------------------------------
    public static void loadPreferences(Context context)
    {
        // Uses the default preferences file, which preference screens also write to by default.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    //---------------------------------------------
    // Public methods
    //---------------------------------------------
    public static boolean stayAwake()
    {
        // Defaults to true when the key was never stored.
        return mSharedPreferences.getBoolean(KEY_STAY_AWAKE, true);
    }

    public static String getDefaultDevice(int slot)
    {
        // An unknown slot or an unset key gives the empty string.
        String shortString = "";

        switch (slot)
        {
            case MainActivity.DEVICE_A:
                shortString = mSharedPreferences.getString(KEY_DEFAULT_DEVICE_A, "");
                break;

            case MainActivity.DEVICE_B:
                shortString = mSharedPreferences.getString(KEY_DEFAULT_DEVICE_B, "");
                break;

            case MainActivity.DEVICE_C:
                shortString = mSharedPreferences.getString(KEY_DEFAULT_DEVICE_C, "");
                break;

            case MainActivity.DEVICE_D:
                shortString = mSharedPreferences.getString(KEY_DEFAULT_DEVICE_D, "");
                break;
        }

        return shortString;
    }

    public static void setDefaultDevice(int slot, WyBusDevice device)
    {
        // A null device leaves the stored value unchanged. Each write is committed synchronously.
        if (device != null)
        {
            switch (slot)
            {
                case MainActivity.DEVICE_A:
                    mSharedPreferences.edit().putString(KEY_DEFAULT_DEVICE_A, device.getShortString()).commit();
                    break;

                case MainActivity.DEVICE_B:
                    mSharedPreferences.edit().putString(KEY_DEFAULT_DEVICE_B, device.getShortString()).commit();
                    break;

                case MainActivity.DEVICE_C:
                    mSharedPreferences.edit().putString(KEY_DEFAULT_DEVICE_C, device.getShortString()).commit();
                    break;

                case MainActivity.DEVICE_D:
                    mSharedPreferences.edit().putString(KEY_DEFAULT_DEVICE_D, device.getShortString()).commit();
                    break;
            }

            logInfo("Default device " + slot + " : " + device.getShortString());
        }
    }

    public static boolean getShowSign()
    {
        // When unset, the default comes from the R.bool.default_show_sign resource.
        return mSharedPreferences.getBoolean(KEY_SHOW_SIGN, App.getContext().getResources().getBoolean(R.bool.default_show_sign));
    }

    public static int getLastUnit()
    {
        // The last unit, display and zoom level all default to 0 when never stored.
        return mSharedPreferences.getInt(KEY_LAST_UNIT, 0);
    }

    public static boolean storeLastUnit(int unit)
    {
        return mSharedPreferences.edit().putInt(KEY_LAST_UNIT, unit).commit();
    }

    public static int getLastDisplay()
    {
        return mSharedPreferences.getInt(KEY_LAST_DISPLAY, 0);
    }

    public static boolean storeLastDisplay(int display)
    {
        return mSharedPreferences.edit().putInt(KEY_LAST_DISPLAY, display).commit();
    }

    public static int getLastZoomLevel()
    {
        return mSharedPreferences.getInt(KEY_LAST_ZOOM_LEVEL, 0);
    }

    public static boolean storeLastZoomLevel(int level)
    {
        return mSharedPreferences.edit().putInt(KEY_LAST_ZOOM_LEVEL, level).commit();
    }

    public static int getShowcaseIntroMode()
    {
        return mSharedPreferences.getInt(KEY_SHOWCASE_INTRO_MODE, DEFAULT_SHOWCASE_INTRO);
    }

    public static int getShowcaseIntroDevice()
    {
        return mSharedPreferences.getInt(KEY_SHOWCASE_INTRO_SELECT, DEFAULT_SHOWCASE_INTRO);
    }

    public static int getToolTipValueMeasure()
    {
        int value = mSharedPreferences.getInt(KEY_TOOLTIP_INTRO_MEASURE, DEFAULT_TOOLTIP_VALUE);
        // Every read logs the mask in hex, including reads made by checkToolTipMeasure and
        // setToolTipFlag.
        logInfo("tool tip measure: " + Integer.toHexString(value));

        return value;
    }

    public static boolean checkToolTipMeasure(int mask)
    {
        // True when none of the mask's bits are stored yet. With 0x5 stored, mask 0x2 gives 0x5 &
        // 0x2 = 0, so true; mask 0x4 gives false.
        return (getToolTipValueMeasure() & mask) == 0;
    }

    public static void setShowcaseIntroMode(int value)
    {
        mSharedPreferences.edit().putInt(KEY_SHOWCASE_INTRO_MODE, value).commit();
    }

    public static void setShowcaseIntroDevice(int value)
    {
        mSharedPreferences.edit().putInt(KEY_SHOWCASE_INTRO_SELECT, value).commit();
    }

    public static boolean setToolTipFlag(int mask)
    {
        // Read-modify-write that only adds bits: with 0x1 stored and mask 0x4, it stores 0x5.
        return mSharedPreferences.edit().putInt(KEY_TOOLTIP_INTRO_MEASURE,
                getToolTipValueMeasure() | mask).commit();
    }

    public static boolean areAllShowcaseIntrosReset()
    {
        // True only when both local intro values and the library's manage-devices value equal
        // DEFAULT_SHOWCASE_INTRO and the tooltip mask is 0, as resetAllTutorials leaves them.
        return (getShowcaseIntroMode() == DEFAULT_SHOWCASE_INTRO &&
                getShowcaseIntroDevice() == DEFAULT_SHOWCASE_INTRO &&
                getToolTipValueMeasure() == DEFAULT_TOOLTIP_VALUE &&
                Preferences.getShowcaseIntroManageDevices() == DEFAULT_SHOWCASE_INTRO);
    }

    public static void resetAllTutorials()
    {
        logInfo("Resetting showcase intros");

        setShowcaseIntroMode(DEFAULT_SHOWCASE_INTRO);
        setShowcaseIntroDevice(DEFAULT_SHOWCASE_INTRO);
        // Writes the key directly because setToolTipFlag can only OR bits in and could not clear
        // them.
        mSharedPreferences.edit().putInt(KEY_TOOLTIP_INTRO_MEASURE, DEFAULT_TOOLTIP_VALUE).commit();
        Preferences.setShowcaseIntroManageDevices(DEFAULT_SHOWCASE_INTRO);
    }

    public static boolean getAxesCanBeHidden()
    {
        // Defaults to false when the key was never stored.
        return mSharedPreferences.getBoolean(KEY_AXES_CAN_BE_HIDDEN, false);
    }

    //---------------------------------------------
    // Static private methods only
    //---------------------------------------------


    private static void logInfo(String message)
    {
        Log.i("PreferencesActivity", message);
    }
}
