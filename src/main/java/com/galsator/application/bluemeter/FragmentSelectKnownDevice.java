/*
 * Shows the devices stored in DeviceDatabase and forwards the tapped one to the host through
 * DeviceSelector.onDeviceSelected; the floating button calls onActionAddPressed. Each row's delete
 * button records that row's id in mDeleteDeviceId and opens a confirm dialog built once in
 * onViewCreated. Its positive button removes that id from the database, refreshes the directly
 * connectable devices and redraws the list. mCallback and mDeviceDatabase are set in onCreate,
 * before any listener can fire.
 */
package com.galsator.application.bluemeter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.galsator.library.wybus.activities.WyBusDeviceAdapter;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

public class FragmentSelectKnownDevice extends BaseFragment {

    private DeviceSelector mCallback;

    private ListView mListViewKnownDevices;
    private WyBusDeviceAdapter mKnownDevicesAdapter;
    private AlertDialog mDeleteDeviceAlertDialog;
    /**
     * Written by the delete-button click just before the dialog shows, and read only by the
     * dialog's positive button.
     */
    private long mDeleteDeviceId;
    /**
     * Static, shared by all instances and reassigned in each onCreate.
     */
    private static DeviceDatabase mDeviceDatabase;

    public FragmentSelectKnownDevice() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every listener below calls through this, so it relies on onCreate having run.
        mCallback = getMainActivity();
        mDeviceDatabase = DeviceDatabase.getInstance(getContext());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_select_from_known_devices, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mListViewKnownDevices = (ListView) view.findViewById(R.id.lv_knownDevices);
        // The list shows the android.R.id.empty view whenever the adapter has no rows.
        mListViewKnownDevices.setEmptyView(view.findViewById(android.R.id.empty));
        mKnownDevicesAdapter = new WyBusDeviceAdapter(mDeviceDatabase, getActivity(), WyBusDeviceAdapter.STYLE_TRASHBIN, true, true);
        // One listener serves both the row delete buttons and the floating button, told apart by
        // view id.
        mKnownDevicesAdapter.setOnDeleteClickedListener(mOnClickListener);
        mListViewKnownDevices.setAdapter(mKnownDevicesAdapter);
        mListViewKnownDevices.setOnItemClickListener(mOnItemClickListener);

        // Built once per view and reused for every delete; both buttons go through
        // mOnDialogClickListener.
        mDeleteDeviceAlertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.alert_dialog_delete_device_title)
                .setMessage(R.string.alert_dialog_delete_device_message)
                .setPositiveButton(R.string.alert_dialog_delete_device_delete, mOnDialogClickListener)
                .setNegativeButton(R.string.alert_dialog_delete_device_cancel, mOnDialogClickListener).create();

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_searchBluetoothDevices);
        fab.setOnClickListener(mOnClickListener);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mangage_bluetooth_devices_menu, menu);
    }


    @Override
    public void onStart() {
        super.onStart();
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        // Top-level screen: no up arrow, and any subtitle left on the shared action bar is
        // cleared.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setSubtitle(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True for the three listed items; the superclass decides for anything else.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_help:
                PreferencesActivity.resetAllTutorials();
                break;
            case R.id.action_help_connecting:
                getMainActivity().flyFragmentIn(new FragmentWylerDeviceHelp());
                break;
            case R.id.action_preferences:
                PreferencesActivity.startActivity(getActivity());
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }


    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.fab_searchBluetoothDevices:
                    mCallback.onActionAddPressed();
                    break;

                case R.id.deleteButton:
                    // The row is identified from the button's parent view, so the delete button
                    // must sit directly inside the row layout.
                    mDeleteDeviceId = mKnownDevicesAdapter.getId((View) v.getParent());
                    mDeleteDeviceAlertDialog.show();
                    break;
            }
        }
    };

    private final AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.lv_knownDevices) {
                // Looks up by the row id rather than the position.
                WyBusDevice selectedDevice = mKnownDevicesAdapter.getItemById(id);
                mCallback.onDeviceSelected(selectedDevice);
            }
        }
    };

    private final DialogInterface.OnClickListener mOnDialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The identity check ensures only the delete dialog's buttons act here.
            if (dialog == mDeleteDeviceAlertDialog) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:    // Delete device
                        mDeviceDatabase.removeDevice(mDeleteDeviceId);
                        // The directly connectable set is rebuilt after removal before the list is
                        // redrawn.
                        mDeviceDatabase.refreshDirectlyConnectableDevices();
                        mKnownDevicesAdapter.notifyDataSetChanged();
                        mDeleteDeviceAlertDialog.dismiss();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        mDeleteDeviceAlertDialog.dismiss();
                        break;
                }
            }
        }
    };


    public interface DeviceSelector {
        // New device has been selected to be connected with the application
        void onDeviceSelected(WyBusDevice wyBusDevice);
        /**
         * Pressed from the floating button to start adding a new device.
         */
        void onActionAddPressed();
    }
}
