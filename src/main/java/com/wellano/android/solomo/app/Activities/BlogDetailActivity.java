/*
 * Supplies a new BlogDetailFragment as the single fragment this SingleFragmentActivity shows.
 */
package com.wellano.android.solomo.app.Activities;

import android.support.v4.app.Fragment;

public class BlogDetailActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return new BlogDetailFragment();
    }

}
