// Stands in for com.nhaarman.supertooltips (ToolTipRelativeLayout), a library that no registry serves.
package com.nhaarman.supertooltips;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Layout laid over the screen content that shows tooltips below the views they describe.
 */
public class ToolTipRelativeLayout extends RelativeLayout {

    public ToolTipRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds a tooltip for the view; onLayout places it.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip, view);
        addView(toolTipView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (toolTip.mAnimationType == ToolTip.AnimationType.FROM_TOP) {
            toolTipView.setTranslationY(-getHeight());
            toolTipView.animate().translationY(0f);
        }
        return toolTipView;
    }

    /**
     * Places each tooltip centred below its view (above it where there is no room below), kept
     * inside this layout. The views are laid out by then, being laid out before this layout.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int[] layoutLocation = new int[2];
        int[] viewLocation = new int[2];
        getLocationInWindow(layoutLocation);
        for (int i = 0; i < getChildCount(); i++) {
            ToolTipView toolTipView = (ToolTipView) getChildAt(i);
            View view = toolTipView.mView;
            view.getLocationInWindow(viewLocation);
            int width = toolTipView.getMeasuredWidth();
            int height = toolTipView.getMeasuredHeight();
            int left = viewLocation[0] - layoutLocation[0] + (view.getWidth() - width) / 2;
            int top = viewLocation[1] - layoutLocation[1] + view.getHeight();
            if (top + height > getHeight()) {
                top -= view.getHeight() + height;
            }
            left = Math.max(0, Math.min(left, getWidth() - width));
            top = Math.max(0, top);
            toolTipView.layout(left, top, left + width, top + height);
        }
    }
}
