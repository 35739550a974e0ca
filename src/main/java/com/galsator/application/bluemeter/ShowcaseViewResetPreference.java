/*
 * A checkbox whose checked state is computed from PreferencesActivity.areAllShowcaseIntrosReset
 * instead of a stored boolean, so it shows checked while every intro and tooltip is reset.
 * Clicking first resets all of them and then lets CheckBoxPreference handle the click.
 */
package com.galsator.application.bluemeter;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

public class ShowcaseViewResetPreference extends CheckBoxPreference
{
    public ShowcaseViewResetPreference(Context context)
    {
        super(context);
    }

    public ShowcaseViewResetPreference(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public ShowcaseViewResetPreference(Context context, AttributeSet attributeSet, int defaultStyle)
    {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    public boolean isChecked()
    {
        return PreferencesActivity.areAllShowcaseIntrosReset();
    }

    @Override
    protected void onClick()
    {
        PreferencesActivity.resetAllTutorials();

        super.onClick();
    }
}
