/*
 * Shows one booking from the history and then replaces it with the full details fetched for it.
 * setReservation supplies the list's summary before onCreate, which registers on the EventBus and
 * asks UserAccountService for the details. The finished event swaps mReservation and redraws.
 * showReservation is called both from onCreateView and from the event, and does nothing until both
 * the view and a booking exist, so whichever comes last draws. The adapter reports row clicks back
 * to this fragment, which opens the experience, the OXXO ticket or the review screen from the
 * current mReservation.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.wellano.android.solomo.app.Adapters.ReservationDetailAdapter;
import com.wellano.android.solomo.app.Events.EventUserReservationDetailsFinished;
import com.wellano.android.solomo.app.Models.ModelReservationHistory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.Locale;

/**
 * Detail of one past booking. The list hands over only a summary, so the full booking (reference,
 * total, OXXO reference, experience id) is fetched. Its rows open the experience and the OXXO
 * ticket; a booking with status 5 (done) can be reviewed.
 */
public class ReservationHistoryDetailFragment extends BaseFragment implements ReservationDetailAdapter.OnItemClickListener {

    /**
     * The review button shows only for this status, and only when the experience id is also
     * non-zero.
     */
    private static final int STATUS_TO_REVIEW = 5;

    /**
     * Holds the summary at first and the detailed booking after a successful fetch. Null only if
     * setReservation was never called, which every use checks except reviewExperience.
     */
    private ModelReservationHistory mReservation;
    private RecyclerView recyclerView;
    private Button mReviewButton;

    public ReservationHistoryDetailFragment() {
    }

    /**
     * Must be set before onCreate, which requests the details.
     */
    public void setReservation(ModelReservationHistory reservation) {
        mReservation = reservation;
    }

    /**
     * Delivered on the main thread because of the method name and the registration in onCreate. A
     * failed or empty result keeps the summary on screen. If this arrives before onCreateView,
     * showReservation returns early and onCreateView later draws the new booking.
     */
    public void onEventMainThread(EventUserReservationDetailsFinished event) {
        if (event.mFlagOK && event.mReservation != null) {
            mReservation = event.mReservation;
            showReservation();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Paired with unregister in onDestroy, so a response is received even while no view exists
        // yet.
        EventBus.getDefault().register(this);

        if (mReservation != null) {
            // Either value is null when nothing is stored under its key, and is passed on as it
            // is.
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
            UserAccountService.startActionGetReservationDetails(getActivity(), userId, sessionToken,
                    String.valueOf(mReservation.getmId()), mReservation.getStatus());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.reservation_history_detail_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("Tu reservación");

        Resources r = getResources();
        // Dips converted to pixels and truncated by the cast. At a density of 3.0 this gives a 6
        // px gap and 48 px sides.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        int sides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), height, sides));

        mReviewButton = (Button) v.findViewById(R.id.review_button);
        mReviewButton.setText("Calificar experiencia");
        mReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reviewExperience();
            }
        });

        // Draws a booking that is already known: the summary, or details that came in before the
        // view.
        showReservation();
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow closes the whole activity.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The title row's button opens the booked experience; its id comes with the details.
     */
    @Override
    public void onListItemClick(int clickedItemIndex) {
        // The clicked index is ignored, so every row that reports a click opens the same
        // experience. An id of 0 makes the click do nothing.
        if (mReservation != null && mReservation.getmExperienceId() != 0) {
            Intent i = new Intent(getActivity(), ExperienceDetailActivity.class);
            i.putExtra(ExperienceDetailActivity.EXPERIENCE_ID, String.valueOf(mReservation.getmExperienceId()));
            startActivity(i);
        }
    }

    @Override
    public void onOxxoClick() {
        if (mReservation != null && mReservation.getOxxo() != null) {
            Intent i = new Intent(getActivity(), OxxoTicketActivity.class);
            i.putExtra(OxxoTicketActivity.EXTRA_OXXO, mReservation.getOxxo());
            // Locale.US keeps a dot and two decimals whatever the device locale; a total of 1234.5
            // becomes "1234.50".
            i.putExtra(OxxoTicketActivity.EXTRA_TOTAL, String.format(Locale.US, "%.2f", mReservation.getTotal()));
            startActivity(i);
        }
    }

    private void showReservation() {
        if (recyclerView == null || mReservation == null) {
            return;
        }
        recyclerView.setAdapter(new ReservationDetailAdapter(getActivity(), mReservation, this));
        // Re-evaluated on each redraw, so the button can appear once the details bring the status
        // and the experience id.
        mReviewButton.setVisibility(mReservation.getStatus() == STATUS_TO_REVIEW
                && mReservation.getmExperienceId() != 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Reached only through the button, which showReservation makes visible only when mReservation
     * is set and has a non-zero experience id.
     */
    private void reviewExperience() {
        Intent i = new Intent(getActivity(), ExperienceReviewActivity.class);
        i.putExtra(ExperienceReviewActivity.EXTRA_EXPERIENCE, String.valueOf(mReservation.getmExperienceId()));
        i.putExtra(ExperienceReviewActivity.EXTRA_EXPERIENCE_NAME, mReservation.getmName());
        startActivity(i);
    }
}
