// Stands in for com.nhaarman.supertooltips (ToolTipView), a library that no registry serves.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The text of a ToolTip in a coloured box. A tap is passed to the listener.
 */
public class ToolTipView extends TextView implements View.OnClickListener {

    public interface OnToolTipViewClickedListener {
        void onToolTipViewClicked(ToolTipView toolTipView);
    }

    private OnToolTipViewClickedListener mListener;
    /** The view this tooltip describes. */
    final View mView;

    ToolTipView(Context context, ToolTip toolTip, View view) {
        super(context);
        mView = view;
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (8 * density);
        setPadding(padding, padding, padding, padding);
        setText(toolTip.mTextResId);
        setTextColor(toolTip.mTextColor);
        setBackgroundColor(toolTip.mColor);
        if (toolTip.mShadow) {
            ViewCompat.setElevation(this, 4 * density);
        }
        setOnClickListener(this);
    }

    public void setOnToolTipViewClickedListener(OnToolTipViewClickedListener listener) {
        mListener = listener;
    }

    /** Takes the tooltip away from its layout; does nothing if it is not shown. */
    public void remove() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (mListener != null) {
            mListener.onToolTipViewClicked(this);
        }
    }
}
