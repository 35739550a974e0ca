/*
 * Shows the X and Y readings together on a View2DTarget from the inflated layout. The latest
 * values of both axes live in a two-slot array that is passed whole to the view on each update.
 * The view's updates run between onStart and onStop.
 */
package com.galsator.application.bluemeter.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragment2DTarget extends DisplayFragment {

    private View2DTarget mView2DTarget;

    private WyBusDevice mWyBusDeviceX;
    private WyBusDevice mWyBusDeviceY;

    /**
     * Slot 0 is X and slot 1 is Y; both stay 0 until their first update.
     */
    private double[] mCurrentValues = new double[2];


    public DisplayFragment2DTarget() {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View layout = inflater.inflate(R.layout.fragment_display_target, container, false);
        // Only the X device is handed to the view, and only here; a device set later is stored
        // without reaching the existing view.
        mView2DTarget = (View2DTarget)layout.findViewById(R.id.viewTarget);
        if(mView2DTarget != null) {
            mView2DTarget.setWyBusDevice(mWyBusDeviceX);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes viewTarget was found in the layout; otherwise this throws.
        mView2DTarget.start();
        setZoomLevelLabels();
    }

    @Override
    public void onStop() {
        super.onStop();
        mView2DTarget.stop();
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
        mWyBusDeviceX = wyBusDevice;
    }

    public void setValueX(double value) {
        // The view gets the whole array, so it keeps the latest Y along with X.
        mCurrentValues[0] = value;
        if(mView2DTarget != null) {
            mView2DTarget.setValues(mCurrentValues);
        }
    }

    public boolean hasYAxis() {
        return true;
    }

    public void setWyBusDeviceY(WyBusDevice wyBusDevice) {
        mWyBusDeviceY = wyBusDevice;
    }

    public void setValueY(double value) {
        // Slot 1 carries Y, and the X value sent earlier is passed again with it.
        mCurrentValues[1] = value;
        if(mView2DTarget != null) {
            mView2DTarget.setValues(mCurrentValues);
        }
    }

    public void notifyZoomLevelChanged() {
        setZoomLevelLabels();
    }

    private void setZoomLevelLabels() {
    }

    public void notifyDisplayUnitChanged() {
        mView2DTarget.notifyDisplayUnitChanged();
    }
}
