/*
 * Lists the user's past reservations and fetches them page by page. onCreate registers on the
 * EventBus and asks UserAccountService for page 1 with a page size of 3, and onCreateView builds
 * the list with an adapter over reservationList. Each EventUserReservationsRetrievedFinished
 * appends its batch and requests the next page while fewer items than the reported total are held,
 * so the pages load one after another without any scrolling. Tapping a row opens
 * ReservationHistoryDetailActivity with that reservation.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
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

import com.wellano.android.solomo.app.Adapters.ReservationsAdapter;
import com.wellano.android.solomo.app.Events.EventUserReservationsRetrievedFinished;
import com.wellano.android.solomo.app.Models.ModelReservationHistory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ReservationHistoryFragment extends BaseFragment implements ReservationsAdapter.OnItemClickListener {

    /**
     * The fragment owns this list and shares it with the adapter; each page adds to it and nothing
     * here clears it.
     */
    private ArrayList<ModelReservationHistory> reservationList;
    /**
     * Number of the last page requested, starting at 1.
     */
    private int page = 1;

    private ReservationsAdapter adapter;
    private RecyclerView recyclerView;

    public ReservationHistoryFragment() {
    }

    public void onEventMainThread (EventUserReservationsRetrievedFinished event) {

        // On failure the loading indicator is turned off and no further page is requested.
        if (event.mFlagOK) {

            reservationList.addAll(event.mReservations);

            // Covers the case where no adapter exists yet; it is attached only if the list view
            // exists.
            if (adapter == null) {
                adapter = new ReservationsAdapter(getActivity(), reservationList, this);
                adapter.setLoading(false);
                if (recyclerView != null) recyclerView.setAdapter(adapter);
            } else {
                adapter.setLoading(false);
                // Only the new batch is passed to the adapter, although reservationList already
                // holds it as well.
                adapter.setDeals(event.mReservations);
            }

            // Example: with a total of 7 and pages of 3, the sizes go 3, 6, then 7, so pages 2 and
            // 3 are requested and the chain stops after the third reply.
            if (reservationList.size() < event.total) {
                adapter.setLoading(true);
                String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
                // The user id is read from the "id" key, not from "last_login_user_id".
                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
                page++;
                UserAccountService.startActionGetUserReservations(getActivity(), userId, sessionToken, String.valueOf(3), String.valueOf(page));
            }

        } else {
            if (adapter == null) {
                adapter = new ReservationsAdapter(getActivity(), reservationList, this);
                adapter.setLoading(false);
                if (recyclerView != null) recyclerView.setAdapter(adapter);
            } else {
                adapter.setLoading(false);
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.reservation_history_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Replaces any adapter built by an earlier event, using the same list.
        adapter = new ReservationsAdapter(getActivity(), reservationList, this);
        // Converts 16 dp to pixels for the gap between rows, for example 32 px at a density of 2.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(px));
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Registering before the request is sent means the reply already has a receiver; the
        // registration is removed in onDestroy.
        EventBus.getDefault().register(this);
        reservationList = new ArrayList<>();
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
        UserAccountService.startActionGetUserReservations(getActivity(), userId, sessionToken, String.valueOf(3), String.valueOf(page));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up closes the hosting activity directly, without going back through the
                // fragment.
                getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onListItemClick(int position) {
        Intent i = new Intent(getActivity(), ReservationHistoryDetailActivity.class);
        // The chosen reservation is sent as a parcelable extra under the key that the detail
        // activity reads.
        i.putExtra(ReservationHistoryDetailActivity.EXTRA_RESERVATION, reservationList.get(position));
        startActivity(i);
    }
}
