/*
 * Shows a device icon with one text line drawn tilted by 45 degrees. inflate builds the tilt and
 * leaves the medium and small text references null. setWyBusDevice fills the single line with
 * either the serial number or the short string, depending on mShowSerialNumberOnly.
 */
package com.galsator.library.wybus.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DeviceViewTiny extends DeviceView 
{
    /**
     * Assigned inside inflate, which runs during the super constructor. It has no initializer, and
     * adding one would overwrite the animation after inflate has set it.
     */
    private Animation mAnimation;
    
    public DeviceViewTiny(Context context) 
    {
        this(context, null);
    }

    public DeviceViewTiny(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public DeviceViewTiny(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void inflate()
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.device_view_tiny, this, true);
        
        mDeviceIcon = (ImageView)findViewById(R.id.image);
        mLargeText = (TextView)findViewById(R.id.largeText);
        mMediumText = null;
        mSmallText = null;

        // create the animation objects
        mAnimation = new RotateAnimation(0.0f, -45f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Rotates from 0 to -45 degrees about the text's centre. Zero duration with fillAfter
        // keeps the end state, so the label appears tilted at once and stays that way.
        mAnimation.setFillAfter(true);
        mAnimation.setDuration(0);
        mLargeText.setAnimation(mAnimation);
        
        setDeviceIcon(R.drawable.device_icon_unknown);
    }
    
    @Override
    public void setWyBusDevice(WyBusDevice device)
    {
        // Any NullPointerException, for example from a null device, is swallowed and the view
        // keeps its previous content.
        try 
        {
        	setDeviceIcon(device.getDeviceId().getIconRessourceID());
        	setLargeText(mShowSerialNumberOnly ? device.getSerialNumber() : device.getShortString());
        }
        catch (NullPointerException ex) 
        {
        }
    }
}
