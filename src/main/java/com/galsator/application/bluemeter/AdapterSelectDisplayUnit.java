/*
 * Lists the display-unit icons from the display_units resource array and turns a chosen icon back
 * into a DisplayUnit value. The constructor caches the drawable IDs. getView draws the ID that
 * getItemId returns, and getItem maps that same ID to a unit by matching known drawables. The unit
 * chosen therefore depends on which drawable an entry holds, not on where it sits in the array.
 */
package com.galsator.application.bluemeter;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.galsator.library.wybus.DisplayUnit;

/**
 * A BaseAdapter declared to select the display unit of the main application.
 */
public class AdapterSelectDisplayUnit extends BaseAdapter {
    //<editor-fold desc="Member Variables">
    private Context mContext;
    private int[]   mDisplayUnits;
    //</editor-fold>

    //<editor-fold desc="Ctor">
    public AdapterSelectDisplayUnit(Context c) {
        mContext = c;
        TypedArray ta = mContext.getResources().obtainTypedArray(R.array.display_units);
        mDisplayUnits = new int[ta.length()];
        for (int i = 0; i < mDisplayUnits.length; i++) {
            mDisplayUnits[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
    }
    //</editor-fold>

    //<editor-fold desc="BaseAdapter Overrides">
    @Override
    public int getCount() {
        return mDisplayUnits.length;
    }


    @Override
    public Object getItem(int position) {
        // Matching is by drawable ID, so reordering the resource array does not change the unit an
        // icon stands for; any other ID, such as 0 from an unresolved entry, gives Millimeter_3_3.
        switch (mDisplayUnits[position]) {
        case R.drawable.action_select_unit_arcsec:
            return DisplayUnit.Degree_5_1S;
        case R.drawable.action_select_unit_deg_d_m_s:
            return DisplayUnit.Degree_2D_2M_2S;
        case R.drawable.action_select_unit_inch_10_inch:
            return DisplayUnit.Inch10Inch_2_5;
        case R.drawable.action_select_unit_inch_12_inch:
            return DisplayUnit.Inch12Inch_2_5;
        case R.drawable.action_select_unit_mm_m:
            return DisplayUnit.Millimeter_3_3;
        default:
            return DisplayUnit.Millimeter_3_3;
        }
    }


    @Override
    public long getItemId(int position) {
        // Positions at or past the end are replaced by 0, so with five entries position 5 returns
        // the first icon's ID; negative positions are not clamped.
        position = (position >= getCount()) ? 0 : position;
        return mDisplayUnits[position];
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.list_item_select_display_unit, null);
        }
        ((ImageView) convertView).setImageResource((int) getItemId(position));
        return convertView;

    }
    //</editor-fold>
}
