/*
 * Hosts a PaymentFormFragment through the SingleFragmentActivity base and keeps only a weak
 * reference to the fragment that createFragment builds.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class PaymentFormActivity extends SingleFragmentActivity {

    WeakReference<PaymentFormFragment> mWeakReference;


    @Override
    protected Fragment createFragment() {

        PaymentFormFragment fragment = new PaymentFormFragment();
        mWeakReference = new WeakReference<PaymentFormFragment>(fragment);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
