// Stands in for com.nhaarman.supertooltips (ToolTip), a library that no registry serves.
package com.nhaarman.supertooltips;

/**
 * What a tooltip shows and how: text, box and text colours, shadow, entry animation.
 */
public class ToolTip {

    public enum AnimationType {
        FROM_TOP
    }

    int mTextResId;
    int mColor;
    int mTextColor;
    boolean mShadow;
    AnimationType mAnimationType;

    public ToolTip withText(int resId) {
        mTextResId = resId;
        return this;
    }

    public ToolTip withColor(int color) {
        mColor = color;
        return this;
    }

    public ToolTip withTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public ToolTip withShadow() {
        mShadow = true;
        return this;
    }

    public ToolTip withAnimationType(AnimationType animationType) {
        mAnimationType = animationType;
        return this;
    }
}
