/*
 * Runs the meter app's single screen. It swaps four reused fragments (known-device list, Bluetooth
 * search, connection progress, measurement) in one container and keeps up to four selected devices
 * in slots A to D. It also owns the Bluetooth port and sampler that read display angles from those
 * devices. Selecting a device fills the slots according to the build flavour and moves to the
 * connection fragment. startSampler uses the sampler made by createSampler, so that call must come
 * first; if Bluetooth is off, startSampler asks the system to enable it and resumes in
 * onActivityResult. Sampler events go to the connection and measure fragments, and a lost
 * connection stops sampling and returns to the root fragment.
 */
package com.galsator.application.bluemeter;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;

import com.galsator.library.wybus.ConnectionEventsHandler;
import com.galsator.library.wybus.Sampler;
import com.galsator.library.wybus.SamplerHandler;
import com.galsator.library.wybus.TriggerMode;
import com.galsator.library.wybus.WyBusValue;
import com.galsator.library.wybus.WyBusValueType;
import com.galsator.library.wybus.WyConnection;
import com.galsator.library.wybus.activities.Preferences;
import com.galsator.library.wybus.bluetooth.BluetoothPort;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.util.EnumSet;

public class MainActivity extends AppCompatActivity
        implements FragmentSelectKnownDevice.DeviceSelector,
        FragmentSearchBluetoothDevices.BluetoothDevicesSearcher
{
    //---------------------------------------------
    // Constants
    //---------------------------------------------
    public static final int INTENT_FROM_NOTIFICATION = 0;

    /**
     * Slot indexes used by getDevice and setDevice, as indexes into the offsets array of
     * setRelativeZeroOffsets, and by PreferencesActivity to pick the default-device key for a
     * slot.
     */
    public static final int DEVICE_A = 0;
    public static final int DEVICE_B = 1;
    public static final int DEVICE_C = 2;
    public static final int DEVICE_D = 3;
    /**
     * Number of slots A to D.
     */
    public static final int DEVICE_COUNT = 4;

    //---------------------------------------------
    // Ui fragments and resources
    //---------------------------------------------
    /** Fragment for progress of sampler start */
    private FragmentConnecting mFragmentConnectDevices = null;
    /** Fragment that displays read values */
    private FragmentMeasure mFragmentMeasure = null;
    /** Fragment for selecting a known device */
    private FragmentSelectKnownDevice mFragmentSelectKnownDevice = null;
    /** Fragment for searching bluetooth devices */
    private FragmentSearchBluetoothDevices mFragmentSearchBluetoothDevices = null;
    /** Fragment container id */
    private int mFragmentContainerId;

    //---------------------------------------------
    // Library objects
    //---------------------------------------------
    private BluetoothPort mBluetoothPort = null;
    /** Sampler object containing method to access bluetooth sensors */
    private Sampler mSampler = null;
    /**
     * Shared instance from DeviceDatabase.getInstance, set up in onCreate.
     */
    private DeviceDatabase mDeviceDatabase = null;

    //---------------------------------------------
    // Device objects
    //---------------------------------------------
    private WyBusDevice mDeviceA = null;
    /**
     * A slot left null is skipped by the zero-offset methods, and startSampler only adds slots
     * below getChannelCount to the sampler.
     */
    private WyBusDevice mDeviceB = null;
    private WyBusDevice mDeviceC = null;
    private WyBusDevice mDeviceD = null;

    //---------------------------------------------
    // Activity result codes
    //---------------------------------------------
    public final static int ACTIVITY_RESULT_ENABLE_BLUETOOTH = 0;
    /**
     * Separate request codes route the enable-Bluetooth result: the first resumes a sampler start,
     * the second is passed to the search fragment.
     */
    public final static int ACTIVITY_RESULT_ENABLE_BLUETOOTH_FRAG_MANAGE = 1;

    //---------------------------------------------
    // Lifecycle methods
    //---------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Both preference stores must be loaded before anything below reads them; the app's own
        // store is read by getDefaultDevice a few lines down, and its static field is null until
        // this call.
        PreferencesActivity.loadPreferences(getApplicationContext());
        Preferences.loadPreferences(getApplicationContext());

        //init device database
        mDeviceDatabase = DeviceDatabase.getInstance(getApplicationContext());
        mDeviceDatabase.loadDirectlyConnectableDevices(true);
        mDeviceDatabase.refreshDirectlyConnectableDevices();

        //init fragments
        mFragmentConnectDevices = new FragmentConnecting();
        // Each fragment is created once and reused for every navigation, so onBackPressed can find
        // the measure screen by comparing object identity.
        mFragmentMeasure = new FragmentMeasure();
        mFragmentSelectKnownDevice = new FragmentSelectKnownDevice();
        mFragmentSearchBluetoothDevices = new FragmentSearchBluetoothDevices();

        //set fragment container id
        mFragmentContainerId = R.id.DLFActivityFragmentContainer;

        //set content view
        setContentView(R.layout.activity_normal);
        setTitle(R.string.application_title);
        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        //set root fragment
        setRootFragment(mFragmentSelectKnownDevice);

        // In the 2D flavour, looks up the device saved for slot A and only logs the result. The
        // warning branch runs both when no device matches the saved short string and when
        // App.isScreenOn is false.
        if (App.isFlavourBlueLevel2D())
        {
            //look up default device:
            WyBusDevice defaultDevice = mDeviceDatabase.getBaseDeviceByShortString(PreferencesActivity.getDefaultDevice(DEVICE_A));
            if ((defaultDevice != null) && (App.isScreenOn())) {
                logInfo("Attempting to connect to device " + defaultDevice.getShortString());
            } else {
                logWarning("Devices available, but default device ( " + PreferencesActivity.getDefaultDevice(DEVICE_A) + " was not found.");
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        FragmentManager fm = getSupportFragmentManager();

        // When the measure screen is showing, Back clears the whole back stack and lands on the
        // known-device list instead of the connection fragment underneath it.
        if (fm.findFragmentById(mFragmentContainerId) == mFragmentMeasure)
        {
            returnToRootFragment();
        }
        else
            super.onBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Volume keys are consumed and always forwarded to the measure fragment, whichever
        // fragment is visible; every other key keeps its default handling.
        boolean result = true;

        switch (keyCode)
        {

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mFragmentMeasure.onVolumeKeyDown();
                break;

            case KeyEvent.KEYCODE_VOLUME_UP:
                mFragmentMeasure.onVolumeKeyUp();
                break;

            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request codes not listed here are ignored.
        switch (requestCode)
        {
            // The request sent by startSampler. On RESULT_OK, startSampler runs again and now
            // finds the adapter enabled; any other result reports a failed start to the connection
            // fragment.
            case ACTIVITY_RESULT_ENABLE_BLUETOOTH:
                if (resultCode == RESULT_OK)
                {
                    startSampler();
                }
                else
                {
                    mFragmentConnectDevices.onSamplerStartFailed();
                }
                break;

            case ACTIVITY_RESULT_ENABLE_BLUETOOTH_FRAG_MANAGE:
                mFragmentSearchBluetoothDevices.onBluetoothEnabled(resultCode == RESULT_OK);
                break;
        }
    }

    //---------------------------------------------
    // Callbacks for FragmentSelectKnownDevice and FragmentSearchBluetoothDevices
    //---------------------------------------------
    @Override
    public void onEnableBluetoothRequest()
    {
        sendEnableBluetoothRequest(ACTIVITY_RESULT_ENABLE_BLUETOOTH_FRAG_MANAGE);
    }

    @Override
    public void onBluetoothDeviceAdded(WyBusDevice devNew)
    {
    }

    @Override
    public void onDeviceSelected(WyBusDevice device)
    {
        // A null selection does nothing. Each flavour branch sets all four slots, so devices from
        // an earlier selection are cleared; for example, BlueCube puts the X, Y and Z siblings in
        // A, B and C and clears D.
        if (device != null)
        {
            if (App.isFlavourBlueLevel2D())
            {
                setDevice(DEVICE_A, device.getSiblingDevice(WyBusDevice.AXIS_X));
                setDevice(DEVICE_B, device.getSiblingDevice(WyBusDevice.AXIS_Y));
                setDevice(DEVICE_C, null);
                setDevice(DEVICE_D, null);

                setFragmentConnect();

            }
            if (App.isFlavourBlueClino() || App.isFlavourBlueLevel() || App.isFlavourMinilevel())
            {
                setDevice(DEVICE_A, device);
                setDevice(DEVICE_B, null);
                setDevice(DEVICE_C, null);
                setDevice(DEVICE_D, null);

                setFragmentConnect();
            }
            if (App.isFlavourBlueCube())
            {
                setDevice(DEVICE_A, device.getSiblingDevice(WyBusDevice.AXIS_X));
                setDevice(DEVICE_B, device.getSiblingDevice(WyBusDevice.AXIS_Y));
                setDevice(DEVICE_C, device.getSiblingDevice(WyBusDevice.AXIS_Z));
                setDevice(DEVICE_D, null);

                setFragmentConnect();
            }
        }
    }

    @Override
    public void onActionAddPressed()
    {
        flyFragmentIn(mFragmentSearchBluetoothDevices);
    }

    //---------------------------------------------
    // Public methods
    //---------------------------------------------
    public DeviceDatabase getDeviceDatabase(){
        return mDeviceDatabase;
    }

    public void setFragmentConnect()
    {
        flyFragmentIn(mFragmentConnectDevices);
    }

    public void setFragmentMeasure()
    {
        flyFragmentIn(mFragmentMeasure);
    }

    public void returnToRootFragment()
    {
        // Pops every back-stack entry without waiting. The root fragment was added without
        // addToBackStack, so it is what remains showing.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public WyBusDevice getDevice(int slot)
    {
        // A slot outside A to D gives null.
        WyBusDevice device = null;

        switch (slot)
        {
            case DEVICE_A:
                device = mDeviceA;
                break;

            case DEVICE_B:
                device = mDeviceB;
                break;

            case DEVICE_C:
                device = mDeviceC;
                break;

            case DEVICE_D:
                device = mDeviceD;
                break;
        }
        return device;
    }

    public void setDevice(int slot, WyBusDevice device)
    {
        switch (slot)
        {
            case DEVICE_A:
                mDeviceA = device;
                break;

            case DEVICE_B:
                mDeviceB = device;
                break;

            case DEVICE_C:
                mDeviceC = device;
                break;

            case DEVICE_D:
                mDeviceD = device;
                break;
        }
        // Persists the slot as its default device. setDefaultDevice ignores null, so clearing a
        // slot keeps its previously saved default.
        PreferencesActivity.setDefaultDevice(slot, device); //save device to default device in preferences
    }

    public void createSampler()
    {
        logInfo("createSampler()");
        // The port reports to the connection handler and the sampler reports to the sampler
        // handler; both handlers are field initializers, so they already exist here. Only display
        // angles are requested, and they arrive in onDisplayAngleReceived.
        mBluetoothPort = new BluetoothPort(mConnectionEventsHandler);
        mSampler = new Sampler(getApplicationContext(), mBluetoothPort, mSamplerHandler);
        mSampler.setValuesToRead(EnumSet.of(WyBusValueType.DisplayAngle));
    }

    public void startSampler()
    {
        logInfo("startSampler()");
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (btAdapter.isEnabled())
        {
            //update device list
            mSampler.removeAllDevices();
            // Rebuilds the sampler's device list from the first getChannelCount slots; with
            // BlueCube (3 channels), A, B and C are added and D is not.
            for (int d = 0; d < getChannelCount(); d++)
                mSampler.addDevice(getDevice(d));

            if (App.isFlavourMinilevel())
            {
                // For Minilevel, only one message may be pending per device, with a
                // pending-message timeout of 100.
                mSampler.setPendingMessagesPerDevice(1);
                mSampler.setPendingMessageTimeout(100);
            }

            // getPendingIntent supplies the intent that reopens this activity; the start result
            // comes back through mSamplerHandler.
            mSampler.start(TriggerMode.NoTrigger, getPendingIntent());
        }
        else
            sendEnableBluetoothRequest(ACTIVITY_RESULT_ENABLE_BLUETOOTH);
    }

    private void sendEnableBluetoothRequest(int requestCode)
    {
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }

    public void cancelSamplerStart()
    {
        // Safe to call before createSampler; it does nothing while no sampler exists.
        if (mSampler != null)
            mSampler.cancelStart();
    }

    public void stopSampler()
    {
        if (mSampler != null)
            mSampler.stop();
    }

    public int getDeviceCount()
    {
        // Fixed at 1 for every flavour, unlike getChannelCount.
        return 1;
    }

    public int getChannelCount()
    {
        // Clino gives 1, Level2D gives 2, Cube gives 3, and any other flavour, such as BlueLevel
        // or Minilevel, falls through to 1.
        return App.isFlavourBlueClino() ? 1 : App.isFlavourBlueLevel2D() ? 2 : App.isFlavourBlueCube() ? 3 : 1;
    }

    public void setAbsoluteZeroOffsetMode()
    {
        // Applies the mode through the sampler to every non-null slot, so a sampler should exist
        // first.
        if (mDeviceA != null)
            mDeviceA.setAbsoluteZeroMode(mSampler);
        if (mDeviceB != null)
            mDeviceB.setAbsoluteZeroMode(mSampler);
        if (mDeviceC != null)
            mDeviceC.setAbsoluteZeroMode(mSampler);
        if (mDeviceD != null)
            mDeviceD.setAbsoluteZeroMode(mSampler);
    }

    public void setRelativeZeroOffsetMode()
    {
        if (mDeviceA != null)
            mDeviceA.setRelativeZeroMode(mSampler);
        if (mDeviceB != null)
            mDeviceB.setRelativeZeroMode(mSampler);
        if (mDeviceC != null)
            mDeviceC.setRelativeZeroMode(mSampler);
        if (mDeviceD != null)
            mDeviceD.setRelativeZeroMode(mSampler);
    }

    public void setRelativeZeroOffsets(double[] offsets)
    {
        // Each offset is read by slot index and only for non-null slots; in the 2D flavour, with A
        // and B set, offsets[0] and offsets[1] are used, so the array must be longer than the
        // highest filled slot index.
        if (mDeviceA != null)
            mDeviceA.setRelativeZeroOffset(mSampler, offsets[DEVICE_A]);
        if (mDeviceB != null)
            mDeviceB.setRelativeZeroOffset(mSampler, offsets[DEVICE_B]);
        if (mDeviceC != null)
            mDeviceC.setRelativeZeroOffset(mSampler, offsets[DEVICE_C]);
        if (mDeviceD != null)
            mDeviceD.setRelativeZeroOffset(mSampler, offsets[DEVICE_D]);
    }

    //---------------------------------------------
    // Fragment navigation
    //---------------------------------------------
    private void setRootFragment(Fragment fragment)
    {
        setRootFragment(mFragmentContainerId, fragment);
    }

    public void setRootFragment(int containerId, Fragment fragment)
    {
        // Clears the back stack at once, so the replacement below becomes the bottom fragment; it
        // is not added to the back stack, so Back from it reaches the activity's default handling.
        getSupportFragmentManager().
                popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(containerId, fragment);
        trans.commit();
    }

    public void flyFragmentIn(Fragment fragment)
    {
        flyFragmentIn(mFragmentContainerId, fragment);
    }

    public void flyFragmentIn(int containerId, Fragment fragment)
    {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        // Enter and exit slide right to left; the last two animations play in reverse when the
        // entry is popped with Back.
        trans.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left,
                R.anim.slide_in_left, R.anim.slide_out_right);
        trans.replace(containerId, fragment);
        // Lets Back, or popFragment, return to the previous fragment.
        trans.addToBackStack(null);
        trans.commit();
    }

    public void popFragment()
    {
        FragmentManager fm = getSupportFragmentManager();

        // Does nothing when only the root fragment is showing.
        if (fm.getBackStackEntryCount() > 0)
            fm.popBackStack();
    }

    private static void logInfo(String message)
    {
        Log.i("MainActivity", message);
    }

    @SuppressWarnings("unused")
    private static void logDebug(String message)
    {
        Log.d("MainActivity", message);
    }

    private static void logWarning(String message)
    {
        Log.w("MainActivity", message);
    }

    //---------------------------------------------
    // Sampler listener
    //---------------------------------------------
    private final SamplerHandler mSamplerHandler = new SamplerHandler()
    {
        // Events from the connection phase go to the connection fragment, and angle readings go to
        // the measure fragment.
        @Override
        public void onDeviceConnected(WyBusDevice device)
        {
            mFragmentConnectDevices.onDeviceConnected(device);
        }

        @Override
        public void onDeviceNotConnected(WyBusDevice device)
        {
            mFragmentConnectDevices.onDeviceNotConnected(device);
        }

        @Override
        public void onSamplerStarted()
        {
            mFragmentConnectDevices.onSamplerStarted();
        }

        @Override
        public void onStartFailed()
        {
            mFragmentConnectDevices.onSamplerStartFailed();
        }

        @Override
        public void onDisplayAngleReceived(WyBusValue value)
        {
            mFragmentMeasure.onValueReceived(value);
        }

    };

    //---------------------------------------------
    // Connection listener
    //---------------------------------------------
    private final ConnectionEventsHandler mConnectionEventsHandler = new ConnectionEventsHandler()
    {
        @Override
        public void onConnectionEstablished(WyConnection con)
        {
            logInfo("Connection established: " + con.getBaseDevice().getSerialNumber());

        }

        @Override
        public void onConnectionClosed(WyConnection con)
        {
            logInfo("Connection closed: " + con.getBaseDevice().getSerialNumber());
        }

        @Override
        public void onConnectionLost(WyConnection con)
        {
            logWarning("Connection lost: " + con.getBaseDevice().getSerialNumber());
            // Stops and navigates only while the sampler still reports a connection, so a later
            // lost event after it has stopped only logs.
            if (mSampler.isConnected())
            {
                logInfo("Stopping sampler");
                mSampler.stop();
                returnToRootFragment();
            }
            else
                logInfo("Sampler already disconnected");
        }
    };

    public PendingIntent getPendingIntent()
    {
        // Uses INTENT_FROM_NOTIFICATION as the request code and this activity's launch intent;
        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
        return PendingIntent.getActivity(getApplicationContext(), INTENT_FROM_NOTIFICATION, getIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
