/*
 * Backs an Android list of directly connectable devices from a DeviceDatabase, showing either all
 * of them or only base devices. The device list is fetched in the constructor and fetched again on
 * every notifyDataSetChanged, so callers refresh rows by notifying rather than by passing in a new
 * list. getView fills one of four row layouts chosen by the style, records which device id each
 * row view shows, and forwards delete-button clicks to a listener the owner can set at any time.
 */
package com.galsator.library.wybus.activities;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galsator.application.bluemeter.R;
import com.galsator.library.wybus.devices.DeviceDatabase;
import com.galsator.library.wybus.devices.WyBusDevice;

import java.util.LinkedHashMap;
import java.util.List;

public class WyBusDeviceAdapter extends BaseAdapter {
    public static final int STYLE_NORMAL = 0;
    public static final int STYLE_CHECKBOX = 1;
    public static final int STYLE_TRASHBIN = 2;
    public static final int STYLE_RADIOBUTTON = 3;
    private List<WyBusDevice> mWyBusDevices;
    private DeviceDatabase mDeviceDatabase;
    private Context mContext;
    private int mStyle;
    private int mRadioButtonIndex;
    private boolean mShowMacAddress;
    private boolean mShowBaseDevicesOnly;
    /**
     * Holds, for each row view handed out by getView, the id of the device it last showed;
     * recycled views overwrite their own entry, so there is one entry per distinct view.
     */
    private LinkedHashMap<View, Long> mViewToId= new LinkedHashMap<View,Long>();

    public WyBusDeviceAdapter(DeviceDatabase ddb, Context context, int style, int radioButtonSelectedIndex, boolean showMacAddress, boolean showBaseDevicesOnly) {
        super();
        mDeviceDatabase = ddb;
        mShowBaseDevicesOnly = showBaseDevicesOnly;
        // The choice of list made here by showBaseDevicesOnly is repeated in notifyDataSetChanged,
        // so it cannot change later.
        mWyBusDevices = mShowBaseDevicesOnly ? ddb.getDirectlyConnectableBaseDevices() : ddb.getDirectlyConnectableDevices();
        mContext = context;
        mStyle = style;
        mRadioButtonIndex = radioButtonSelectedIndex;
        mShowMacAddress = showMacAddress;

    }

    public WyBusDeviceAdapter(DeviceDatabase ddb, Context context, int style, boolean showMacAddress,boolean showBaseDevicesOnly) {
        // Starts with the radio button on position 0.
        this(ddb, context, style, 0, showMacAddress, showBaseDevicesOnly);
    }

    @Override
    public int getCount() {
        return mWyBusDevices.size();
    }

    @Override
    public Object getItem(int position) {
        return mWyBusDevices.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mWyBusDevices.get(position).getId();
    }

    public int getPositionByDevice(WyBusDevice wyBusDevice) {
        return mWyBusDevices.indexOf(wyBusDevice);
    }

    public int getPositionById(long id) {
        for (int i = 0; i < mWyBusDevices.size(); i++) {
            if (mWyBusDevices.get(i).getId() == id)
                return i;
        }
        // Falls back to position 0 when no device has the id, unlike getPositionByShortString,
        // which returns -1.
        return 0;
    }

    public int getPositionByShortString(String shortString) {
        for (int i = 0; i < mWyBusDevices.size(); i++) {
            if (mWyBusDevices.get(i).getShortString().equals(shortString))
                return i;
        }
        return -1;
    }

    public WyBusDevice getItemByShortString(String shortString) {
        for (WyBusDevice wyBusDevice : mWyBusDevices) {
            if (wyBusDevice.getShortString().equals(shortString))
                return wyBusDevice;
        }
        return null;

    }

    public long getIdByShortString(String shortString) {
        WyBusDevice wyBusDevice = getItemByShortString(shortString);
        if (wyBusDevice != null)
            return wyBusDevice.getId();
        else
            return -1;
    }

    public WyBusDevice getItemById(long id) {
        // Because getPositionById falls back to 0, an unknown id yields the first device, and an
        // empty list throws IndexOutOfBoundsException.
        return mWyBusDevices.get(getPositionById(id));
    }

    public void setRadioButtonIndex(int radioButtonIndex) {
        mRadioButtonIndex = radioButtonIndex;
        // Also re-reads the device list from the database before redrawing, so the checked row
        // moves to the given position.
        notifyDataSetChanged();
    }

    public int getRadioButtonIndex() {
        return mRadioButtonIndex;
    }


    @Override
    @SuppressWarnings("deprecation")
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled view is reused as is; this works because one adapter has one style, so every
        // recycled view already has the right layout.
        if (view == null) {
            switch (mStyle) {
                case STYLE_NORMAL:
                    view = View.inflate(mContext, R.layout.wyler_device_list_view, null);
                    break;
                case STYLE_CHECKBOX:
                    view = View.inflate(mContext, R.layout.wyler_device_list_view_checkbox, null);
                    break;
                case STYLE_TRASHBIN:
                    view = View.inflate(mContext, R.layout.wyler_device_list_view_trashbin, null);
                    // Attached once, when the row is inflated, and pointing at the local
                    // forwarding listener, so the owner's listener can be set or replaced later
                    // without touching existing rows.
                    view.findViewById(R.id.deleteButton).setOnClickListener(mLocalOnDeleteClickListener);
                    break;
                case STYLE_RADIOBUTTON:
                    view = View.inflate(mContext, R.layout.wyler_device_list_view_radiobutton, null);
                    break;
                default:
                    view = View.inflate(mContext, R.layout.wyler_device_list_view, null);
                    break;
            }
        }

        // Recorded before the row is filled, so getId(view) answers for this position even when
        // the view was recycled from another device.
        mViewToId.put(view,getItemId(position));

        WyBusDevice wyBusDevice = (WyBusDevice) getItem(position);

        // Each widget is looked up and null-checked because the four layouts do not all contain
        // the same views.
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        if (imageView != null) {
            imageView.setImageResource(wyBusDevice.getDeviceId().getIconRessourceID());
        }

        TextView largeText = (TextView) view.findViewById(R.id.largeText);
        if (largeText != null) {
            largeText.setText(wyBusDevice.getSerialNumber());
        }

        TextView mediumText = (TextView) view.findViewById(R.id.mediumText);
        if (mediumText != null) {
            // Base-device lists show the string form of the device id; full lists show the type
            // name.
            mediumText.setText(mShowBaseDevicesOnly ? wyBusDevice.getDeviceId().toString() : wyBusDevice.getDeviceTypeName());
        }

        TextView smallText = (TextView) view.findViewById(R.id.smallText);
        if (smallText != null) {
            // The text view is hidden rather than left empty; since mShowMacAddress never changes
            // after construction, a recycled view never needs to be made visible again.
            if (mShowMacAddress)
                smallText.setText(wyBusDevice.getMacAddress());
            else
                smallText.setVisibility(View.GONE);
        }

        RadioButton radioButton = (RadioButton) view.findViewById(R.id.radioButton);
        if (radioButton != null) {
            // Set on every bind, so recycled rows are unchecked unless their position equals
            // mRadioButtonIndex.
            radioButton.setChecked(mRadioButtonIndex == position);
        }

        return view;

    }

    @Override
    public void notifyDataSetChanged() {
        // The list is replaced before the base call, so getCount, getItem and getView already see
        // the new data when the list redraws.
        mWyBusDevices = mShowBaseDevicesOnly ? mDeviceDatabase.getDirectlyConnectableBaseDevices() : mDeviceDatabase.getDirectlyConnectableDevices();
        super.notifyDataSetChanged();
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }


    // onDelete Click Listener supportive
    private View.OnClickListener mOnDeleteClickedListener;
    /**
     * Forwards to mOnDeleteClickedListener when one is set; clicks before that are dropped.
     */
    private final View.OnClickListener mLocalOnDeleteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mOnDeleteClickedListener != null) {
                mOnDeleteClickedListener.onClick(view);
            }
        }
    };

    public void setOnDeleteClickedListener(View.OnClickListener onDeleteClickedListener) {
        mOnDeleteClickedListener = onDeleteClickedListener;
    }

    public long getId(View view){
        return mViewToId.get(view);
    }
}
