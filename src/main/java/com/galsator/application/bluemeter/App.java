/*
 * Keeps process-wide handles captured when the application is created, and reports which build
 * flavour is running by comparing BuildConfig.FLAVOR, ignoring case, with fixed names. The static
 * context and power manager are set only in onCreate, so getContext and isScreenOn rely on that
 * having run first.
 */
package com.galsator.application.bluemeter;

import android.app.Application;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

public class App extends Application {

    private static Context mContext;
    private static PowerManager mPowerManager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The application context is kept rather than an activity, so static callers hold a
        // context that lives as long as the process.
        mContext = getApplicationContext();
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
    }

    public static boolean isFlavourFull() {
        return BuildConfig.FLAVOR.equalsIgnoreCase("full");
    }

    public static boolean isFlavourBlueLevel2D() {
        return BuildConfig.FLAVOR.equalsIgnoreCase("blueLevel2D");
    }

    public static boolean isFlavourBlueClino() {
        return BuildConfig.FLAVOR.equalsIgnoreCase("blueClino");
    }

    public static boolean isFlavourBlueLevel() {
        return BuildConfig.FLAVOR.equalsIgnoreCase("blueLevel");
    }

    public static boolean isFlavourBlueCube() {
        return BuildConfig.FLAVOR.equalsIgnoreCase("blueCube");
    }

    public static boolean isFlavourMinilevel() {
        return BuildConfig.FLAVOR.equalsIgnoreCase("minilevel");
    }

    /**
     * Only the minilevel flavour uses the short message format.
     */
    public static boolean isUsingShortMessageFormat() {
        return App.isFlavourMinilevel();
    }

    public static boolean isScreenOn() {
        // The power manager is queried twice, once for the log and once for the result.
        Log.d("App", "Screen is " + (mPowerManager.isScreenOn() ? "on" : "off"));
        return mPowerManager.isScreenOn();
    }

    public static Context getContext() {
        return mContext;
    }
}
