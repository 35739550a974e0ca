/*
 * Shows the drawable images listed in the display_graphics resource array, one image view per
 * entry. The constructor reads the array once into an int array of drawable IDs, and every adapter
 * method indexes that same array, so a position always maps to the same drawable ID, which serves
 * as the item, as its stable ID and as the image shown.
 */
package com.galsator.application.bluemeter;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * A BaseAdapter declared to select the display graphic of the main application.
 */
public class AdapterSelectDisplayGraphic extends BaseAdapter {
    //<editor-fold desc="Member Variables">
    private Context mContext;
    private int[]   mImageIds;
    //</editor-fold>

    //<editor-fold desc="Ctor">
    public AdapterSelectDisplayGraphic(Context c) {
        mContext = c;
        // Each typed-array entry is resolved to its resource ID, and an entry that is not a
        // resource reference yields 0; the TypedArray is recycled right after, so it must not be
        // read once the loop ends.
        TypedArray ta = mContext.getResources().obtainTypedArray(R.array.display_graphics);
        mImageIds = new int[ta.length()];
        for (int i = 0; i < mImageIds.length; i++) {
            mImageIds[i] = ta.getResourceId(i, 0);
        }
        ta.recycle();
    }
    //</editor-fold>

    //<editor-fold desc="BaseAdapter Overrides">
    @Override
    public int getCount() {
        return mImageIds.length;
    }


    @Override
    public Object getItem(int position) {
        // The item is the boxed drawable ID, not the position.
        return mImageIds[position];
    }


    @Override
    public long getItemId(int position) {
        return mImageIds[position];
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.i("Adapter", "Parent: " + parent.getClass().toString());
        if (convertView == null) {
            // A row is inflated only when no recycled view is offered, and the layout root is cast
            // to ImageView below, so the layout must be a bare ImageView.
            convertView = View.inflate(mContext, R.layout.list_item_select_display_graphic, null);
        }
        ((ImageView) convertView).setImageResource(mImageIds[position]);
        return convertView;
    }
    //</editor-fold>
}
