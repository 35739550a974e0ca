/*
 * Shows only a device icon from the text-free layout, with all three text references set to null
 * so the inherited text setters do nothing.
 */
package com.galsator.library.wybus.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

public class DeviceViewNoText extends DeviceView
{
    public DeviceViewNoText(Context context) 
    {
        this(context, null);
    }

    public DeviceViewNoText(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public DeviceViewNoText(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void inflate()
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        layoutInflater.inflate(R.layout.device_view_notext, this, true);
        
        mDeviceIcon = (ImageView)findViewById(R.id.image);
        mLargeText = null;
        mMediumText = null;
        mSmallText = null;
        setDeviceIcon(R.drawable.device_icon_unknown);
    }
    
    @Override
    public void setWyBusDevice(WyBusDevice device)
    {
        // Any NullPointerException, such as from a null device, is swallowed and the view keeps
        // its previous icon.
        try 
        {
        	setDeviceIcon(device.getDeviceId().getIconRessourceID());
        	// mLargeText is null in this view, so this call has no visible effect and only the
        	// icon changes.
        	setLargeText(mShowSerialNumberOnly ? device.getSerialNumber() : device.getShortString());
        }
        catch (NullPointerException ex) 
        {
        }
    }
}
