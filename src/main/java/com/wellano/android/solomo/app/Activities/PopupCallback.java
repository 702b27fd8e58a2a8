package com.wellano.android.solomo.app.Activities;

/**
 * Choices of a business's save/share popup.
 */
public interface PopupCallback {
    /**
     * Each choice of the popup is told through one of these methods.
     */
    void selectedSave();
    void selectedShareNow();
    void selectedShareOutside();
}
