/*
 * Shows a horizon view from the inflated layout, started in onStart and stopped in onStop.
 * Readings reach it only through setValues, which passes a whole array to the ViewHorizon; the
 * per-axis setters, device setters and notifications do nothing.
 */
package com.galsator.application.bluemeter.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragmentHorizon extends DisplayFragment {

    private ViewHorizon mViewHorizon;

    public DisplayFragmentHorizon() {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View layout = inflater.inflate(R.layout.fragment_display_horizon, container, false);
        mViewHorizon = (ViewHorizon)layout.findViewById(R.id.viewHorizon);
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes viewHorizon was found in the layout; otherwise this throws.
        mViewHorizon.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        mViewHorizon.stop();
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
    }

    public void setValueX(double value) {
    }

    public boolean hasYAxis() {
        return true;
    }

    public void setWyBusDeviceY(WyBusDevice wyBusDevice) {
    }

    public void setValueY(double value) {
    }

    /**
     * This is not part of DisplayFragment, so a caller must use this class to feed the view;
     * values sent before onCreateView are dropped.
     */
    public void setValues(double[] values) {
        if(mViewHorizon != null) {
            mViewHorizon.setValues(values);
        }
    }

    public void notifyZoomLevelChanged() {
    }

    public void notifyDisplayUnitChanged() {
    }
}
