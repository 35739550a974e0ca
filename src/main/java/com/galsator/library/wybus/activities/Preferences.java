/*
 * Holds one integer preference, the state of the manage-devices intro showcase, in the app's
 * default SharedPreferences. loadPreferences must run before the getter or setter, since both use
 * the static reference it fills.
 */
package com.galsator.library.wybus.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences
{
    public static final int DEFAULT_SHOWCASE_INTRO = 0;
    public static final int DISABLE_SHOWCASE_INTRO = -1;
    
    private final static String KEY_SHOWCASE_INTRO              = "preferences_manage_bluetooth_devices_intro";
    
    private static SharedPreferences mSharedPreferences;

    // retrieve the shared preferences
    public static void loadPreferences(Context context)
    {
        // Only the first call loads the preferences; later calls with another context reuse the
        // stored instance.
        if (mSharedPreferences == null)
        {
            mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }
   
    // manageBluetoothDevices preferences
    public static int getShowcaseIntroManageDevices()
    {
        // Returns DEFAULT_SHOWCASE_INTRO (0) when the key was never written.
        return mSharedPreferences.getInt(KEY_SHOWCASE_INTRO, DEFAULT_SHOWCASE_INTRO);
    }

    public static void setShowcaseIntroManageDevices(int newIntroShowcaseState)
    {
      // Writes only when the value changes; commit saves synchronously.
      if (newIntroShowcaseState != getShowcaseIntroManageDevices())
      {
          mSharedPreferences.edit().putInt(KEY_SHOWCASE_INTRO, newIntroShowcaseState).commit();
      }
    }
}
