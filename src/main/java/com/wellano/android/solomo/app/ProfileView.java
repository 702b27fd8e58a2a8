/*
 * Contract for a view that shows a toast selected by an int.
 */
package com.wellano.android.solomo.app;

public interface ProfileView {
    void ShowToast(int inputToast);

}
