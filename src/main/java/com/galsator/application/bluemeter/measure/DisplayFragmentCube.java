/*
 * Shows orientation as a rotating cube on a GLSurfaceView built in code, with no layout. Each axis
 * setter stores its angle and passes all three stored angles to the CubeRenderer, so updating one
 * axis keeps the others. Before onCreateView the angles are only stored, and they reach the
 * renderer with the first update after it. Devices, zoom changes and unit changes are ignored.
 */
package com.galsator.application.bluemeter.measure;

import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galsator.library.wybus.devices.WyBusDevice;

public class DisplayFragmentCube extends DisplayFragment {

    private CubeRenderer mCubeRenderer;
    /**
     * The angles start at 0, so an axis that is never updated contributes zero.
     */
    double mAngleX = 0;
    double mAngleY = 0;
    double mAngleZ = 0;

    public DisplayFragmentCube() {
    }

    @Nullable
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState
    ) {
        GLSurfaceView cubeView = new GLSurfaceView(getActivity());
        mCubeRenderer = new CubeRenderer();
        cubeView.setRenderer(mCubeRenderer);
        return cubeView;
    }

    public boolean hasXAxis() {
        return true;
    }

    public void setWyBusDeviceX(WyBusDevice wyBusDevice) {
    }

    public void setValueX(double value) {
        mAngleX = value;
        if (mCubeRenderer != null) {
            mCubeRenderer.setRotation(mAngleX, mAngleY, mAngleZ);
        }
    }

    public boolean hasYAxis() {
        return true;
    }

    public void setWyBusDeviceY(WyBusDevice wyBusDevice) {
    }

    public void setValueY(double value) {
        mAngleY = value;
        if (mCubeRenderer != null) {
            mCubeRenderer.setRotation(mAngleX, mAngleY, mAngleZ);
        }
    }

    /**
     * This is not part of DisplayFragment, so a caller must use this class to set the third angle.
     */
    public void setValueZ(double value) {
        mAngleZ = value;
        if (mCubeRenderer != null) {
            mCubeRenderer.setRotation(mAngleX, mAngleY, mAngleZ);
        }
    }

    public void notifyZoomLevelChanged() {
    }

    public void notifyDisplayUnitChanged() {
    }

}
