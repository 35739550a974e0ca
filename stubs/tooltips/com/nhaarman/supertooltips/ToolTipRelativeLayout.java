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
     * Adds a tooltip centred below the view, kept inside this layout.
     */
    public ToolTipView showToolTipForView(ToolTip toolTip, View view) {
        ToolTipView toolTipView = new ToolTipView(getContext(), toolTip);
        toolTipView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = toolTipView.getMeasuredWidth();

        int[] layoutLocation = new int[2];
        int[] viewLocation = new int[2];
        getLocationOnScreen(layoutLocation);
        view.getLocationOnScreen(viewLocation);
        int left = viewLocation[0] - layoutLocation[0] + (view.getWidth() - width) / 2;
        int top = viewLocation[1] - layoutLocation[1] + view.getHeight();

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.leftMargin = Math.max(0, Math.min(left, getWidth() - width));
        params.topMargin = Math.max(0, top);
        addView(toolTipView, params);

        if (toolTip.mAnimationType == ToolTip.AnimationType.FROM_TOP) {
            toolTipView.setTranslationY(-(params.topMargin + toolTipView.getMeasuredHeight()));
            toolTipView.animate().translationY(0f);
        }
        return toolTipView;
    }
}
