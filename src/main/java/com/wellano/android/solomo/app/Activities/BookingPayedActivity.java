/*
 * Hosts the booking confirmation fragment and hands it the reservation, experience and optional
 * OXXO payment data carried by the launching intent. createFragment keeps a weak reference to the
 * fragment it builds, and the extras are read only after super.onCreate. The null check skips the
 * hand-off if no fragment was created by then. Back navigation goes to the home screen rather than
 * the previous one.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReservation;

import java.lang.ref.WeakReference;

public class BookingPayedActivity extends SingleFragmentActivity
{

	public static final String				EXTRA_RESERVATION	= "reservation";
	public static final String				EXTRA_EXPERIENCE	= "experience";
	public static final String				EXTRA_OXXO			= "oxxo";
	public static final String				EXTRA_TOTAL			= "total";
	private ModelReservation				mReservation;
	private ModelExperience					mExperience;
	WeakReference<BookingPayedFragment>	mWeakReference;

	@Override
	protected Fragment createFragment()
	{
		BookingPayedFragment fragment = new BookingPayedFragment();
		mWeakReference = new WeakReference<BookingPayedFragment>(fragment);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Intent intent = getIntent();

		super.onCreate(savedInstanceState);

		// Both parcelables are required; without them nothing is passed on and the fragment's
		// fields stay null.
		if (intent.hasExtra(EXTRA_RESERVATION) && intent.hasExtra(EXTRA_EXPERIENCE))
		{
			mReservation = intent.getExtras().getParcelable(EXTRA_RESERVATION);
			mExperience = intent.getExtras().getParcelable(EXTRA_EXPERIENCE);

			sendNotification();

			if (mWeakReference != null)
			{
				// The total is only read when the OXXO extra is present, and both go to the
				// fragment together.
				if (intent.hasExtra(EXTRA_OXXO))
				{
					mWeakReference.get().setOxxo(intent.getExtras().getString(EXTRA_OXXO),
							intent.getExtras().getString(EXTRA_TOTAL));
				}

				mWeakReference.get().setReservation(mReservation);
				mWeakReference.get().setExperience(mExperience);
			}
		}

	}

	private void sendNotification()
	{
	}

	@Override
	public void onBackPressed()
	{
		// super.onBackPressed is not called; CLEAR_TOP with SINGLE_TOP brings an existing home
		// activity forward and clears the activities above it instead of stacking a new one.
		Intent i = new Intent(BookingPayedActivity.this, NewHomeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(i);
	}
}
