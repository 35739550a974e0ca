/*
 * Sets the contract for the measure displays: each reports which of its X and Y axes it uses,
 * takes a device and a value per axis, and is told when the zoom level or display unit changes.
 */
package com.galsator.application.bluemeter.measure;

import android.support.v4.app.Fragment;

import com.galsator.library.wybus.devices.WyBusDevice;

public abstract class DisplayFragment extends Fragment {
    public abstract boolean hasXAxis();
    public abstract void setWyBusDeviceX(WyBusDevice wyBusDevice);
    public abstract void setValueX(double value);
    public abstract boolean hasYAxis();
    public abstract void setWyBusDeviceY(WyBusDevice wyBusDevice);
    public abstract void setValueY(double value);
    public abstract void notifyZoomLevelChanged();
    public abstract void notifyDisplayUnitChanged();
}
