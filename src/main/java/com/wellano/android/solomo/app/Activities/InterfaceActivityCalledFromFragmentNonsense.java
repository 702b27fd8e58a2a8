package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

/**
 * Lets the navigation fragment tell its activity which menu position and fragment it is showing.
 */
public interface InterfaceActivityCalledFromFragmentNonsense {
    /**
     * position is a navigation menu position.
     */
    void setMenu(int position);
    /**
     * Called with the fragment now shown for that menu position.
     */
    void setFragment(int position, Fragment fragment);
}
