/*
 * Activity that hosts an EditProfileFragment and, after the base onCreate has run, sets the
 * inherited mUploadType to 5.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class EditProfile extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        return new EditProfileFragment();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUploadType = 5;
    }

}
