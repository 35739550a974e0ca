/*
 * Shows the X reading on a single axis, both as a ViewBubble and as formatted text. The X device
 * may arrive before or after the view exists: it is stored and applied when the layout is
 * inflated, and forwarded at once if the view is already there. The Y methods do nothing because
 * this display reports no Y axis.
 */
package com.galsator.application.bluemeter.measure;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.Unit;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragmentBubble extends DisplayFragment {

    private ViewBubble mViewBubbleX;
    private TextView mTextViewNumberX;

    private WyBusDevice mWyBusDeviceX;

    public DisplayFragmentBubble() {
    }

    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        View layout = inflater.inflate(R.layout.fragment_display_bubble, container, false);
        mViewBubbleX = (ViewBubble)layout.findViewById(R.id.viewBubbleX);
        mTextViewNumberX = (TextView)layout.findViewById(R.id.viewNumberX);
        if(mViewBubbleX != null) {
            mViewBubbleX.setWyBusDevice(mWyBusDeviceX);
        }
        return layout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starts the bubble's updates, which onStop stops again. Assumes viewBubbleX was found in
        // the layout.
        mViewBubbleX.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        mViewBubbleX.stop();
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
        mWyBusDeviceX = wyBusDevice;
        if(mViewBubbleX != null) {
            mViewBubbleX.setWyBusDevice(wyBusDevice);
        }
    }

    public void setValueX(double value) {
        if(mViewBubbleX != null) {
            mViewBubbleX.setValues(value);
        }
        if(mTextViewNumberX != null) {
            // The text is formatted with the stored X device, so the unit shown follows the last
            // setWyBusDeviceX.
            mTextViewNumberX.setText(Unit.format(value, mWyBusDeviceX));
        }
    }

    public boolean hasYAxis() {
        return false;
    }

    public void setWyBusDeviceY(WyBusDevice wyBusDevice) {
    }

    public void setValueY(double value) {
    }

    public void notifyZoomLevelChanged() {
        // A zoom change only asks the bubble to redraw.
        mViewBubbleX.postInvalidate();
    }

    public void notifyDisplayUnitChanged() {
        mViewBubbleX.notifyDisplayUnitChanged();
    }
}
