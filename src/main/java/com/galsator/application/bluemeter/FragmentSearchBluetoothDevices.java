/*
 * Lists nearby Bluetooth devices found by classic discovery and, when one is tapped, passes it to
 * a WyBusDeviceScanner that reports back through mDeviceScannerEvents. onViewCreated cancels any
 * running discovery and registers one broadcast receiver for the started, found and finished
 * actions. It also binds a list adapter to the shared LinkedList of devices. startDiscovery runs
 * from onStart, from the search menu item and from the permission and enable callbacks. It
 * proceeds only with an adapter, the location permission and Bluetooth enabled. The receiver keeps
 * mIsDiscovering and the progress bar in step with the real scan, and onPause cancels discovery
 * while onDestroyView unregisters the receiver.
 */
package com.galsator.application.bluemeter;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galsator.library.wybus.bluetooth.WylerBluetoothDevice;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.util.LinkedList;

public class FragmentSearchBluetoothDevices extends BaseFragment {

    private static final boolean KEEP_SCREEN_ON = false;


    private BluetoothDevicesSearcher mCallback;          // The activity that creates an instance of this fragment must
                                        // implement this interface in order to receive event callbacks.

    private Boolean mIsDiscovering = false; // also without an adapter, where nothing discovers
    private ProgressBar mProgressBar;
    private ListView mListViewFoundDevices;
    /**
     * Backing list shared with mDiscoveredDevicesAdapter; only the broadcast receiver changes it,
     * always followed by notifyDataSetChanged so the ListView redraws.
     */
    private LinkedList<BluetoothDevice> mDiscoveredDevices;

    private DiscoveredBluetoothDevicesAdapter mDiscoveredDevicesAdapter;

    /**
     * Static, so every instance shares it; it is reassigned on each attach.
     */
    private static DeviceDatabase mDeviceDatabase;

    /*
    Bluetooth
     */
    private BluetoothAdapter mBluetoothAdapter;
    private static final int REQUEST_ENABLE_BT = 0;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult to
     * restart discovery.
     */
    public final static int PERMISSION_REQUEST_RESULT_COARSE_LOCATION = 0;


    public FragmentSearchBluetoothDevices() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement BluetoothDevicesSearcher, otherwise this cast throws
        // ClassCastException at attach time.
        mCallback = (BluetoothDevicesSearcher) activity;
        mDeviceDatabase = DeviceDatabase.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search_bluetooth_devices, container, false);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu_search_bluetooth_devices, menu);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
            showToast(getActivity().getString(R.string.error_no_bluetooth_adapter));
        }
        else {
            // Stops any discovery left running so the actual scan matches mIsDiscovering being
            // false; a fresh scan then sends a new ACTION_DISCOVERY_STARTED.
            mBluetoothAdapter.cancelDiscovery();
            mIsDiscovering = false;
            // The same receiver is registered once per action; a single unregisterReceiver call in
            // onDestroyView removes all three filters.
            getActivity().registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            getActivity().registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
            getActivity().registerReceiver(mBluetoothBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        }

        mProgressBar = (ProgressBar) view.findViewById(R.id.pb_searchInProgress);

        View searchHelp = view.findViewById(R.id.tv_help);
        if (searchHelp != null) {
            searchHelp.setOnClickListener(mOnClickListener);
        }

        mListViewFoundDevices = (ListView) view.findViewById(R.id.lv_scannedDevices);
        mDeviceDatabase.loadDirectlyConnectableDevices(true);
        mDiscoveredDevices = new LinkedList<>();
        // The adapter wraps the same list instance, so changes made by the receiver show up
        // without rebinding.
        mDiscoveredDevicesAdapter = new DiscoveredBluetoothDevicesAdapter(mDiscoveredDevices, getActivity());
        mListViewFoundDevices.setAdapter(mDiscoveredDevicesAdapter);
        mListViewFoundDevices.setOnItemClickListener(mOnItemClickListener);

}

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Paired with cancelDiscovery in onPause, so a scan runs only while the fragment is
        // visible.
        startDiscovery();
    }

    /**
     * Check if the required permission is required.
     * Show an alert with the reason for this permission if needed.
     * @return true if the location permission has already been authorized
     */
    private boolean checkPermissions() {
        // Runtime permissions exist only from API 23; on older versions the permission comes from
        // the manifest and this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // First check if we have the permission to enable bluetooth...
            log("Checking permission for ACCESS_COARSE_LOCATION");
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION);

            // No permission to access coarse location
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Need to request permission
                log("Requesting permission for ACCESS_COARSE_LOCATION to enable bluetooth scan");
                // When permission is not granted by user, show them message why this permission is needed.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                    // Show an AlertDialog.
                    log("Showing a notification on why we need this permission");
                    // The dialog cannot be dismissed without OK, whose listener sends the actual
                    // permission request.
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.alert_dialog_coarse_location_permission_title)
                            .setMessage(R.string.alert_dialog_coarse_location_permission_text).setCancelable(false)
                            .setPositiveButton(android.R.string.ok, mOnCoarseLocationAlertClickListener)
                            .show();

                } else {
                    // Just request permission in this case.
                    requestCoarseLocationPermission();
                }
                // False in both branches; discovery resumes later from onRequestPermissionsResult
                // if the user grants the permission.
                return false;
            }
        }
        return true;
    }

    private void requestCoarseLocationPermission(){
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},PERMISSION_REQUEST_RESULT_COARSE_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        log("onRequestPermissionResult");
        log(String.format("%d", requestCode));
        switch (requestCode) {
            case PERMISSION_REQUEST_RESULT_COARSE_LOCATION:
                // grantResults is empty when the request is interrupted, so nothing starts then; a
                // denial also leaves discovery stopped.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startDiscovery();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Only cancels when a started broadcast was seen, so pausing before any scan leaves the
        // adapter alone.
        cancelDiscovery();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Registered only when there is an adapter.
        if (mBluetoothAdapter != null)
            getActivity().unregisterReceiver(mBluetoothBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts true so the listed items count as handled; only the default case asks the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_help_connecting:
                getMainActivity().flyFragmentIn(new FragmentWylerDeviceHelp());
                break;
            case R.id.search:
                startDiscovery();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    /*
    Click / KeyPress interfaces
     */
    private final DialogInterface.OnClickListener mOnCoarseLocationAlertClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            requestCoarseLocationPermission();
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.lv_scannedDevices) {
                // A new scanner is created for each tap and given the tapped BluetoothDevice; its
                // result comes back through mDeviceScannerEvents.
                WyBusDeviceScanner wyBusDeviceScanner = new WyBusDeviceScanner(getActivity(), mDeviceDatabase, mDeviceScannerEvents);
                wyBusDeviceScanner.execute((BluetoothDevice) mDiscoveredDevicesAdapter.getItem(position));
            }
        }
    };


    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the help text view uses this listener.
            switch (v.getId()) {
                case R.id.tv_help:
                    getMainActivity().flyFragmentIn(new FragmentWylerDeviceHelp());
                    break;
            }
        }
    };

    /*
    Bluetooth
     */

    private void startDiscovery() {
        // Runs only when there is an adapter and the permission is granted. If Bluetooth is off, the
        // activity is asked to enable it and is expected to call onBluetoothEnabled(true), which
        // re-enters here.
        if (mBluetoothAdapter != null && checkPermissions()) {
            // Bluetooth off: the host activity is asked to enable it and then calls
            // onBluetoothEnabled(true).
            if (!mBluetoothAdapter.isEnabled()) {
                mCallback.onEnableBluetoothRequest();
            } else if (!mIsDiscovering) {
                // mIsDiscovering is set only when the ACTION_DISCOVERY_STARTED broadcast arrives,
                // not here, so a second call before that broadcast can reach startDiscovery again.
                if (!mBluetoothAdapter.startDiscovery()) {
                    return;
                }
            }
        }
    }

    /**
     * No null check on the adapter is needed: mIsDiscovering turns true only through the receiver,
     * which is registered only when an adapter exists.
     */
    private void cancelDiscovery() {
        if (mIsDiscovering) {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Called by the host activity after its enable request; false leaves discovery stopped.
     */
    public void onBluetoothEnabled(boolean isEnabled) {
        if (isEnabled) {
            startDiscovery();
        }
    }


    private final BroadcastReceiver mBluetoothBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each intent carries one action, so at most one of the three checks below matches.
            if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                mProgressBar.setVisibility(View.VISIBLE);
                mIsDiscovering = true;
            }

            if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                log("Bluetooth device found");
                try {
                    Bundle extras = intent.getExtras();
                    BluetoothDevice newBluetoothDevice = (BluetoothDevice) extras.get(BluetoothDevice.EXTRA_DEVICE);

                    try {
                        // Removing inside the for-each is followed at once by break, so the
                        // iterator is never advanced after the change and no
                        // ConcurrentModificationException occurs.
                        for (BluetoothDevice btDevice : mDiscoveredDevices) {
                            // Check if we already have this device, if we do, remove it
                            if (newBluetoothDevice.getAddress().equals(btDevice.getAddress()))  {
                                // We make the assumption we won't have several time the same device in the list
                                mDiscoveredDevices.remove(btDevice);
                                break;
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Wyler devices go to the front and others to the back; for example, with list
                    // [X, Y], a re-found Y that is a Wyler device is removed and re-added, giving
                    // [Y, X].
                    if (WylerBluetoothDevice.isWylerDevice(newBluetoothDevice)) {
                        mDiscoveredDevices.addFirst(newBluetoothDevice);
                    }
                    else {
                        mDiscoveredDevices.addLast(newBluetoothDevice);
                    }
                    mDiscoveredDevicesAdapter.notifyDataSetChanged();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                mProgressBar.setVisibility(View.GONE);
                // Cleared here so cancelDiscovery skips the adapter call and startDiscovery may
                // scan again.
                mIsDiscovering = false;
            }

        }
    };

    private final WyBusDeviceScanner.DeviceScannerEvents mDeviceScannerEvents = new WyBusDeviceScanner.DeviceScannerEvents() {
        @Override
        public void onDeviceAdded() {
            // Passes null rather than a device, then pops this fragment off the back stack.
            mCallback.onBluetoothDeviceAdded(null);
            getActivity().onBackPressed();
        }
    };



    /*
    Utils
     */

    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Every message uses the tag FragSearchBtDev at info level.
     */
    private static void log(String message) {
        Log.i("FragSearchBtDev", message);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface BluetoothDevicesSearcher {
        /**
         * onEnableBluetoothRequest is expected to lead back to onBluetoothEnabled on this
         * fragment.
         */
        void onBluetoothDeviceAdded(WyBusDevice newWyBusDevice);
        void onEnableBluetoothRequest();
    }
}
