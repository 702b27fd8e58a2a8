/*
 * Builds a dialog asking how many people are going, offering a spinner of group sizes from 1 up to
 * a maximum passed in through the fragment arguments. The Continue button hands the chosen size,
 * as text, to the OnGroupRequested callback. That callback is set in onAttach only when the host
 * is ExperienceDetailActivity and is cleared again in onDetach.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.wellano.android.solomo.app.R;

public class AvailabilityDialog extends DialogFragment {

	private static final String EXTRA_MAX = "group_size";

	private OnGroupRequested mCallback;

	private Spinner spinAvailability;
	private String[] data;

	/**
	 * Keeping the maximum in the arguments bundle lets it survive the fragment being recreated,
	 * which a plain field would not.
	 */
	public static AvailabilityDialog newInstance(int maxGroup) {
		AvailabilityDialog frag = new AvailabilityDialog();
		Bundle args = new Bundle();
		args.putInt(EXTRA_MAX, maxGroup);
		frag.setArguments(args);
		return frag;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_availability, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MiDialog);
		builder.setView(view);

		this.spinAvailability = (Spinner) view.findViewById(R.id.spiner_availability);

		if (getArguments() != null) {

			int max = getArguments().getInt(EXTRA_MAX);

			// Labels run from 1 to max, so max 3 gives "1","2","3" and max 0 leaves the spinner
			// empty.
			data = new String[max];
			for (int i = 0; i < max; i++) {
				data[i] = String.valueOf(i + 1);
			}

			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(),
					R.layout.item_availability_spinner, data);

			spinAvailability.setAdapter(spinnerArrayAdapter);

		}

		builder.setTitle("¿Cuántas personas van?");

		builder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCallback != null) {
					// The callback gets the selected label, not its index, so a group of two
					// arrives as "2".
					mCallback.onGroup(spinAvailability.getSelectedItem().toString());
				}
			}
		});

		return builder.create();
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		if (activity instanceof ExperienceDetailActivity) {
			mCallback = (ExperienceDetailActivity) activity;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallback = null;
	}

	public interface OnGroupRequested {
		void onGroup(String grupo);
	}

}
