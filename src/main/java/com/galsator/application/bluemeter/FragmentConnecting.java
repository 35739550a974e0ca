/*
 * Shows connection progress for up to four devices while the hosting MainActivity starts its
 * sampler, then moves on to the measure screen once the sampler reports it has started. onStart
 * creates and starts the sampler. The activity then calls the public sampler and device handlers,
 * which update one fragment-wide status and a status per slot. The fragment-wide status chooses
 * the options menu, and each slot status switches between a spinner, a tick and a cross. Leaving
 * before a connection is established stops the sampler, and retry resets every slot and starts the
 * sampler again.
 */
package com.galsator.application.bluemeter;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galsator.library.wybus.activities.DeviceView;
import com.galsator.library.wybus.devices.WyBusDevice;

/**
 * This class is responsible for displaying a message that the applications is trying to connect with
 * the selected device. The class also has the ability to handle connection issues.
 */
public class FragmentConnecting extends BaseFragment {
    /**
     * The fragment status and each slot status share these values; only connecting, established
     * and failed change views, and unused is only ever recorded, never drawn.
     */
    private static final int STATUS_CONNECTING = 0;
    private static final int STATUS_CONNECTION_ESTABLISHED = 1;
    private static final int STATUS_CONNECTION_FAILED = 2;
    private static final int STATUS_UNUSED = -1;
    private int mConnectionStatus;
    /**
     * Slots A to D map to indices 0 to 3; entries stay null where the inflated layout has no view
     * with that ID, and setSensorStatus catches the resulting NullPointerException.
     */
    private DeviceView[] mDeviceViews = new DeviceView[4];
    private ProgressBar[] mProgressBarConnecting = new ProgressBar[4];
    private ImageView[] mImageConnectionEstablished = new ImageView[4];
    private ImageView[] mImageConnectionFailed = new ImageView[4];
    private int[] mSensorStatus = new int[4];


    //<editor-fold desc="Fragment Overrides">
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Setting the status on attach means a fresh or reattached fragment always starts with the
        // connecting menu.
        setConnectionStatus(STATUS_CONNECTING);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The menu is built from mConnectionStatus, and each status change invalidates it so it is
        // rebuilt.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = null;
        final ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle(R.string.application_title);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (App.isFlavourBlueLevel2D() || App.isFlavourBlueClino()) {
            // Only these two flavours show a subtitle, and it uses the serial number of device 0.
            actionBar.setSubtitle(getString(R.string.fragment_subtitle_connecting, getMainActivity().getDevice(0).getSerialNumber()));
        }
        // One layout per device count, from one to four.
        switch (getMainActivity().getDeviceCount()) {
            case 1:
                view = inflater.inflate(R.layout.fragment_connecting_single, container, false);
                break;
            case 2:
                view = inflater.inflate(R.layout.fragment_connecting_dual, container, false);
                break;
            case 3:
                view = inflater.inflate(R.layout.fragment_connecting_tripple, container, false);
                break;
            case 4:
                view = inflater.inflate(R.layout.fragment_connecting_quadrupple, container, false);
                break;
        }
        // All four slots are looked up whatever layout was inflated.
        mDeviceViews[0] = (DeviceView) view.findViewById(R.id.DeviceViewA);
        mProgressBarConnecting[0] = (ProgressBar) view.findViewById(R.id.progressBarDeviceA);
        mImageConnectionEstablished[0] = (ImageView) view.findViewById(R.id.imageViewDeviceADone);
        mImageConnectionFailed[0] = (ImageView) view.findViewById(R.id.imageViewDeviceAFail);
        mDeviceViews[1] = (DeviceView) view.findViewById(R.id.DeviceViewB);
        mProgressBarConnecting[1] = (ProgressBar) view.findViewById(R.id.progressBarDeviceB);
        mImageConnectionEstablished[1] = (ImageView) view.findViewById(R.id.imageViewDeviceBDone);
        mImageConnectionFailed[1] = (ImageView) view.findViewById(R.id.imageViewDeviceBFail);
        mDeviceViews[2] = (DeviceView) view.findViewById(R.id.DeviceViewC);
        mProgressBarConnecting[2] = (ProgressBar) view.findViewById(R.id.progressBarDeviceC);
        mImageConnectionEstablished[2] = (ImageView) view.findViewById(R.id.imageViewDeviceCDone);
        mImageConnectionFailed[2] = (ImageView) view.findViewById(R.id.imageViewDeviceCFail);
        mDeviceViews[3] = (DeviceView) view.findViewById(R.id.DeviceViewD);
        mProgressBarConnecting[3] = (ProgressBar) view.findViewById(R.id.progressBarDeviceD);
        mImageConnectionEstablished[3] = (ImageView) view.findViewById(R.id.imageViewDeviceDDone);
        mImageConnectionFailed[3] = (ImageView) view.findViewById(R.id.imageViewDeviceDFail);
        // Only slots that have a device are reset to connecting and bound to that device.
        for (int i = 0; i < getMainActivity().getDeviceCount(); i++) {
            setSensorStatus(i, STATUS_CONNECTING);
            mDeviceViews[i].setWyBusDevice(getMainActivity().getDevice(i));
        }
        return view;
    }


    @Override
    public void onStart() {
        super.onStart();

        // The sampler is created and started each time the fragment starts; its progress comes
        // back through the handlers below.
        getMainActivity().createSampler();
        getMainActivity().startSampler();
    }


    @Override
    public void onStop() {
        super.onStop();

        // Once a connection is established the sampler is left running for the measure screen, and
        // in any other state leaving this screen stops it.
        if (mConnectionStatus != STATUS_CONNECTION_ESTABLISHED) {
            getMainActivity().stopSampler();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Connecting and established share one menu; failed gets the menu holding retry.
        switch (mConnectionStatus) {
            case STATUS_CONNECTING:
            case STATUS_CONNECTION_ESTABLISHED:
                inflater.inflate(R.menu.options_menu_connecting, menu);
                break;
            case STATUS_CONNECTION_FAILED:
                inflater.inflate(R.menu.options_menu_connection_failed, menu);
                break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.action_cancel_scan:
                getMainActivity().cancelSamplerStart();
                break;
            case R.id.action_cancel:
            // The up button behaves like cancel: the sampler is stopped before the fragment is
            // popped.
            case android.R.id.home: // up button
                getMainActivity().stopSampler();
                getMainActivity().popFragment();
                break;
            case R.id.action_retry:
                // All four slots are reset; setSensorStatus skips those at or beyond the channel
                // count, so extra calls are harmless.
                setConnectionStatus(STATUS_CONNECTING);
                setSensorStatus(0, STATUS_CONNECTING);
                setSensorStatus(1, STATUS_CONNECTING);
                setSensorStatus(2, STATUS_CONNECTING);
                setSensorStatus(3, STATUS_CONNECTING);

                getMainActivity().startSampler();
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }
    //</editor-fold>

    //<editor-fold desc="Sampler Event Handlers">
    public void onSamplerStarted() {
        log("Sampler started");
        // The status is set before switching screens so that onStop, which runs as this fragment
        // leaves, sees established and keeps the sampler running.
        setConnectionStatus(STATUS_CONNECTION_ESTABLISHED);

        // Continue with the measure fragment
        getMainActivity().setFragmentMeasure();
    }


    public void onDeviceConnected(WyBusDevice wyBusDevice) {
        log("Device connected:" + wyBusDevice.getDeviceTypeName());
        // Matched by equals, so a device occupying several slots updates each of them. A start
        // cancelled by leaving this screen still reports here, after the fragment is detached.
        for (int i = 0; getMainActivity() != null && i < 4; i++) {
            if (wyBusDevice.equals(getMainActivity().getDevice(i))) {
                setSensorStatus(i, STATUS_CONNECTION_ESTABLISHED);
            }
        }
    }


    public void onDeviceNotConnected(WyBusDevice wyBusDevice) {
        log("Device not connected: " + wyBusDevice.getDeviceTypeName());
        // Same slot matching as onDeviceConnected, but each matching slot is marked failed.
        for (int i = 0; getMainActivity() != null && i < 4; i++) {
            if (wyBusDevice.equals(getMainActivity().getDevice(i))) {
                setSensorStatus(i, STATUS_CONNECTION_FAILED);
            }
        }
    }


    public void onSamplerStartFailed() {
        log("Sampler start failed");
        // All four slots are marked failed, and setSensorStatus ignores slots beyond the channel
        // count.
        for (int i = 0; i < 4; i++) {
            setSensorStatus(i, STATUS_CONNECTION_FAILED);
        }
        // This changes the menu to the failed one, which offers retry.
        setConnectionStatus(STATUS_CONNECTION_FAILED);
    }
    //</editor-fold>

    //<editor-fold desc="Local Methods">
    private void setConnectionStatus(int status) {
        mConnectionStatus = status;
        // When detached, the status is still stored but no menu is invalidated.
        if (getMainActivity() != null) {
            getMainActivity().invalidateOptionsMenu();
        }
    }


    private void setSensorStatus(int sensor, int status) {
        if (getMainActivity() != null) {
            // The bound is the channel count, not the device count; for example, with two channels
            // setSensorStatus(3, STATUS_CONNECTION_FAILED) does nothing, while setSensorStatus(1,
            // STATUS_CONNECTION_FAILED) hides the spinner and shows the cross.
            if (sensor >= getMainActivity().getChannelCount()) {
                if (status == STATUS_UNUSED) {
                    // Only "Unused" is allowed for unused sensors
                    mSensorStatus[sensor] = status;
                }
            }
            else {
                // If a slot's view is missing, the exception skips the status store, so
                // mSensorStatus keeps its previous value.
                try {
                    switch (status) {
                        case STATUS_CONNECTION_ESTABLISHED:
                            mProgressBarConnecting[sensor].setVisibility(View.INVISIBLE);
                            mImageConnectionEstablished[sensor].setVisibility(View.VISIBLE);
                            mImageConnectionFailed[sensor].setVisibility(View.INVISIBLE);
                            break;
                        case STATUS_CONNECTION_FAILED:
                            mProgressBarConnecting[sensor].setVisibility(View.INVISIBLE);
                            mImageConnectionEstablished[sensor].setVisibility(View.INVISIBLE);
                            mImageConnectionFailed[sensor].setVisibility(View.VISIBLE);
                            break;
                        case STATUS_CONNECTING:
                            mProgressBarConnecting[sensor].setVisibility(View.VISIBLE);
                            mImageConnectionEstablished[sensor].setVisibility(View.INVISIBLE);
                            mImageConnectionFailed[sensor].setVisibility(View.INVISIBLE);
                            break;
                        default:
                            break;
                    }
                    mSensorStatus[sensor] = status;
                }
                catch (NullPointerException npe) {
                    // Views are not available; the status is ignored
                }
            }
        }
    }

    /**
     * Every message from this fragment is logged at info level under one tag.
     */
    private static void log(String message) {
        Log.i("FragmentConnecting", message);
    }
    //</editor-fold>
}
