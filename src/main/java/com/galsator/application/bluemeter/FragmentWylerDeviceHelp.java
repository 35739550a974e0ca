/*
 * A fragment that inflates a fixed help layout and turns on the action bar's Up arrow; Up pops it
 * off the main activity's fragment stack, and every other menu item falls through to the base
 * class.
 */
package com.galsator.application.bluemeter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Shows help on getting a device found and connected. Up returns to the screen that opened it.
 */
public class FragmentWylerDeviceHelp extends BaseFragment {

    public FragmentWylerDeviceHelp() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment never receives onOptionsItemSelected, so Up would not pop it.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.fragment_wyler_device_help, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                getMainActivity().popFragment();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
}
