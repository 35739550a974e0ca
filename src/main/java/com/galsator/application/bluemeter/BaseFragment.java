package com.galsator.application.bluemeter;

import android.support.v4.app.Fragment;

/**
 * Convenience extension of Fragment
 */
public class BaseFragment extends Fragment {
    /**
     * Get the MainActivity that is handling this Fragment
     * @return The associated MainActivity
     */
    protected MainActivity getMainActivity() {
        // Null while the fragment is not attached; the host activity must be a MainActivity.
        return (MainActivity) getActivity();
    }
}
