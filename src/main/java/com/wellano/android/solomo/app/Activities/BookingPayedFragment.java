/*
 * Shows the post-payment confirmation with three buttons: open the OXXO payment ticket, return
 * home, or add the booked experience to the device calendar. The data arrives through setters from
 * the host, possibly before the view exists, so both setOxxo and onCreateView check whether the
 * OXXO button should be revealed. The calendar event spans the reservation date plus the
 * experience duration, with a reverse-geocoded address when one is found.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReservation;
import com.wellano.android.solomo.app.R;

import java.util.List;
import java.util.Locale;

public class BookingPayedFragment extends BaseFragment
{

	private ModelReservation	mReservation;
	private ModelExperience		mExperience;
	/**
	 * A non-null value marks an OXXO payment; it is forwarded with mTotal to OxxoTicketActivity.
	 */
	private String				mOxxo;
	private String				mTotal;
	/**
	 * Null until onCreateView runs, which is why setOxxo checks it.
	 */
	private Button				btnOxxo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.booking_payed_fragment, container, false);

		btnOxxo = (Button) v.findViewById(R.id.button_oxxo);

		// Covers setOxxo having been called before the view existed; otherwise the button keeps
		// its layout visibility.
		if (mOxxo != null)
		{
			btnOxxo.setVisibility(View.VISIBLE);
		}

		btnOxxo.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(getActivity(), OxxoTicketActivity.class);
				i.putExtra("OxxoTicketActivity.oxxo", mOxxo);
				i.putExtra("OxxoTicketActivity.total", mTotal);
				startActivity(i);
			}
		});

		v.findViewById(R.id.button_continue).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				Intent i = new Intent(getActivity(), NewHomeActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(i);
			}
		});

		v.findViewById(R.id.button_calendar).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				addToCalendar();
			}
		});

		return v;
	}

	private void addToCalendar()
	{
		Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
		SharedDateFormatter mShareDateFormatter = new SharedDateFormatter(getActivity());

		// Needs both setReservation and setExperience to have been called. The duration is in
		// minutes, so for example 90 becomes 90 * 60 * 1000 = 5,400,000 ms after the start.
		long beginTime = mShareDateFormatter.experienceDateInMillis(mReservation.getReservationDate());
		long durationMillis = mExperience.getDuration() * 60 * 1000;

		try
		{
			// Asks for at most one address. If the geocoder throws or returns an empty list,
			// get(0) fails and the catch builds the same event without a location.
			List<Address> addresses = geocoder.getFromLocation(mExperience.getLatitude(), mExperience.getLongitude(), 1);

			// ACTION_EDIT with the event MIME type opens a calendar editor prefilled with these
			// values for the user to confirm.
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", mExperience.getName());
			intent.putExtra("beginTime", beginTime);
			intent.putExtra("endTime", beginTime + durationMillis);
			intent.putExtra("allDay", false);
			intent.putExtra("eventLocation", addresses.get(0).getAddressLine(0));
			startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();

			// Without a resolvable address the event is created without a location
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setType("vnd.android.cursor.item/event");
			intent.putExtra("title", mExperience.getName());
			intent.putExtra("beginTime", beginTime);
			intent.putExtra("endTime", beginTime + durationMillis);
			intent.putExtra("allDay", false);
			startActivity(intent);
		}
	}

	public void setOxxo(String oxxo, String total)
	{
		mOxxo = oxxo;
		mTotal = total;

		// When the view already exists, the button is shown at once.
		if (btnOxxo != null)
		{
			btnOxxo.setVisibility(View.VISIBLE);
		}
	}

	public void setReservation(ModelReservation mReservation)
	{
		this.mReservation = mReservation;
	}

	public void setExperience(ModelExperience mExperience)
	{
		this.mExperience = mExperience;
	}
}
