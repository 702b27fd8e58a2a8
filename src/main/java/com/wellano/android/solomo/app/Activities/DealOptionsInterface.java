package com.wellano.android.solomo.app.Activities;

/**
 * Choices offered by DealOptionsDialogFragment.
 */
public interface DealOptionsInterface {
    /**
     * Interfase on item of Deal options
     */
    public void onSave();
    public void onRedeem();
    public void onCancel();
}
