/*
 * Works like DeviceView but inflates the compact device_view_small layout and looks up the icon
 * and all three text lines, so every setter and the inherited setWyBusDevice behave as in the base
 * class.
 */
package com.galsator.library.wybus.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsator.application.bluemeter.R;

public class DeviceViewSmall extends DeviceView
{
    public DeviceViewSmall(Context context) 
    {
        this(context, null);
    }

    public DeviceViewSmall(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public DeviceViewSmall(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void inflate()
    {
        LayoutInflater layoutInflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Runs from the DeviceView constructor, before this class's own fields are initialized, so
        // it assigns only fields declared in DeviceView.
        layoutInflater.inflate(R.layout.device_view_small, this, true);
        
        mDeviceIcon = (ImageView)findViewById(R.id.image);
        mLargeText = (TextView)findViewById(R.id.largeText);
        mMediumText = (TextView)findViewById(R.id.mediumText);
        mSmallText = (TextView)findViewById(R.id.smallText);
        
        setDeviceIcon(R.drawable.device_icon_unknown);
    }
}
