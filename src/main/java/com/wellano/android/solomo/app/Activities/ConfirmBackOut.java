/*
 * Callbacks reporting whether the user confirmed or cancelled backing out.
 */
package com.wellano.android.solomo.app.Activities;

public interface ConfirmBackOut {

    void onConfirm();
    void onCancel();
}
