/*
 * Hosts the business creation form and reacts to its progress events through the onEventMainThread
 * handlers. A start event turns the fragment's progress indicator on. A finished event turns it
 * off and then either opens the new business's detail screen and closes this one, or shows the
 * server feedback as a centred toast.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.Menu;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventBusinessCreateFinished;
import com.wellano.android.solomo.app.Events.EventBusinessCreateStarted;
import com.wellano.android.solomo.app.R;

import java.lang.ref.WeakReference;

/**
 * Activity that hosts the CreateBusiness fragment.
 */
public class BusinessCreateActivity extends SingleFragmentActivity
{
	/**
	 * Weak, so the activity does not keep the fragment alive; the handlers check both that it was
	 * created and that it has not been collected.
	 */
	private WeakReference<BusinessCreateFragment>	mCreateBusinessFragment;

	public void onEventMainThread(EventBusinessCreateStarted eventBusinessCreateStarted)
	{
		if (mCreateBusinessFragment != null && mCreateBusinessFragment.get() != null)
		{
			mCreateBusinessFragment.get().progressStarted(true);
		}
	}

	public void onEventMainThread(EventBusinessCreateFinished eventBusinessCreateFinished)
	{
		if (mCreateBusinessFragment != null && mCreateBusinessFragment.get() != null)
		{
			mCreateBusinessFragment.get().progressStarted(false);
		}

		// On success the new business id is passed to the detail screen, and finish removes the
		// form so back does not return to it.
		if (eventBusinessCreateFinished.mFlagOK)
		{
			Intent i = new Intent(this, BusinessDetailActivity.class);
			i.putExtra("com.wellano.android.solomo.BUSINESS_ID", eventBusinessCreateFinished.mBusinessId);
			startActivityForResult(i, 0);
			finish();
		}
		else if (eventBusinessCreateFinished.mFeedback != null)
		{
			Toast toast = Toast.makeText(this, eventBusinessCreateFinished.mFeedback, Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	protected Fragment createFragment()
	{
		BusinessCreateFragment fragment = new BusinessCreateFragment();
		mCreateBusinessFragment = new WeakReference<BusinessCreateFragment>(fragment);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set before super.onCreate runs, so it already holds during the base class's creation.
		mLocationEnabledFlag = true;
		super.onCreate(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.plain_actionbar_with_progressbar, menu);
		return true;
	}
}
