/*
 * Hosts PhotoEditFragment, passing it the photo path, source and optional type from the launching
 * intent, and reports RESULT_CANCELED when the user backs out.
 */
package com.wellano.android.solomo.app.Activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class PhotoEditActivity extends SingleFragmentActivity  {
 	public static final String
			EXTRA_IMAGE = "bitmap",
			EXTRA_PATH = "path",
			EXTRA_SOURCE = "source",
            EXTRA_TYPE = "type";


	private String photoPath;
	private int source;
    private String type;

	@Override
	protected Fragment createFragment() {
		PhotoEditFragment frag = new PhotoEditFragment();
		Bundle extras = new Bundle();
		extras.putString(PhotoEditActivity.EXTRA_PATH, photoPath);
		extras.putInt(PhotoEditActivity.EXTRA_SOURCE, source);
        if (type != null) {
            extras.putString(PhotoEditActivity.EXTRA_TYPE, type);
        }
		frag.setArguments(extras);

		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    // Extras are copied into fields ahead of super.onCreate, because createFragment reads only
	    // these fields; a missing source gives 0.
	    photoPath = getIntent().getStringExtra(EXTRA_PATH);
	    source = getIntent().getIntExtra(EXTRA_SOURCE, 0);
        type = getIntent().getStringExtra(EXTRA_TYPE);

        super.onCreate(savedInstanceState);
	}

    @Override
    public void onBackPressed() {
	    setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
