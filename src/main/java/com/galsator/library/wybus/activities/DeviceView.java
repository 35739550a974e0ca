/*
 * Shows a device as an icon with text lines inside a FrameLayout. Every constructor chains to the
 * three-argument one, which calls inflate to attach a layout and look up the icon and text views.
 * The setters then write only into the views that inflate left non-null. onMeasure swaps the
 * measuring bounds when the view is turned sideways, so the rotated content fits its parent.
 */
package com.galsator.library.wybus.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.WyBusDevice;

/**
 * Shows a device icon and up to three text lines. Subclasses override inflate to choose a layout,
 * and text views left null are skipped by the setters.
 */
public class DeviceView extends FrameLayout 
{
    protected TextView mLargeText;
    protected TextView mMediumText;
    protected TextView mSmallText;
    protected ImageView mDeviceIcon;
    /**
     * Read by the subclasses' setWyBusDevice, so a change shows only on the next call to
     * setWyBusDevice; invalidate alone does not rewrite the text.
     */
    protected boolean mShowSerialNumberOnly = false;
    

	public DeviceView(Context context) 
	{
		this(context, null);
	}

	public DeviceView(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}

	public DeviceView(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		// inflate runs from the super constructor, before subclass field initializers. Overrides
		// must not rely on subclass fields that are initialized where they are declared.
		inflate();
	}
	
	protected void inflate()
	{
		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot is true, so the layout's views become children of this frame and the
		// findViewById calls below can reach them.
		layoutInflater.inflate(R.layout.device_view, this, true);
		
		mDeviceIcon = (ImageView)findViewById(R.id.image);
		mLargeText = (TextView)findViewById(R.id.largeText);
		mMediumText = (TextView)findViewById(R.id.mediumText);
		mSmallText = (TextView)findViewById(R.id.smallText);
		
		setDeviceIcon(R.drawable.device_icon_unknown);
	}
	
    // when rotated by 90 degrees, measure with swapped width and height
    @Override
    @SuppressLint("NewApi")
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int parentWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = View.MeasureSpec.getSize(heightMeasureSpec);

        // ROTATION reads the rotation in degrees, and the test accepts anything within 1 degree of
        // 90 or -90: 89.5 or -90 take this branch, while 0 or 180 are measured normally. SDK 14 is
        // the first level with the ROTATION property.
        if (Build.VERSION.SDK_INT >= 14 && Math.abs(Math.abs(ROTATION.get(this)) - 90) < 1) 
        {
            super.onMeasure(MeasureSpec.makeMeasureSpec(parentHeight, 
                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                            parentWidth, MeasureSpec.AT_MOST));
            // Puts the pivot at the centre of the measured size, so the turn happens about the
            // middle of the view.
            setPivotX(getMeasuredWidth() / 2);
            setPivotY(getMeasuredHeight() / 2);
        } 
        else 
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
	
	public void setWyBusDevice(WyBusDevice device)
	{
		// A null device leaves the current icon and text unchanged; the small text line is never
		// set here.
		if (device != null)
		{
			setDeviceIcon(device.getDeviceId().getIconRessourceID());
			setLargeText(device.getSerialNumber());
			setMediumText(device.getDeviceTypeName());
		}
	}

	public void setDeviceIcon(int iconId)
	{
		if (mDeviceIcon != null) 
		{
			mDeviceIcon.setImageResource(iconId);
		}
	}
	
	public void setLargeText(String text)
	{
		if (mLargeText != null) 
		{
			mLargeText.setText(text);
		}
	}

	public void setMediumText(String text)
	{
		if (mMediumText != null) 
		{
			mMediumText.setText(text);
		}
	}

	public void setSmallText(String text)
	{
		if (mSmallText != null) 
		{
			mSmallText.setText(text);
		}
	}

	public void setShowSerialNumberOnly(boolean showSerialNumberOnly)
	{
		mShowSerialNumberOnly = showSerialNumberOnly;
		invalidate();
	}
}
