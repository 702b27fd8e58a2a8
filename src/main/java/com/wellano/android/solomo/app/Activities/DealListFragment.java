/*
 * Shows a paged list of deals and loads more as the user scrolls to the end. getDeals marks
 * loading and asks BusinessIntentService for the current page. The EventDealListFinished reply
 * appends the deals, clears loading, and marks the last page once the loaded count equals the
 * server's total. The scroll listener requests the next page only while nothing is loading and the
 * last page is not reached. Tapping a row opens DealDetailActivity with that deal's id.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.Adapters.DealsAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventDealListFinished;
import com.wellano.android.solomo.app.Models.ModelDeal;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class DealListFragment extends BaseFragment implements DealsAdapter.OnItemClickListener {

    private ArrayList<ModelDeal> mDeals;
    private DealsAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager mLayoutManager;
    private String selectedType = "";
    /**
     * Server total from the latest successful reply, compared with mDeals.size() to detect the
     * last page.
     */
    int totalItemCount;
    /**
     * Starts true so scrolling cannot request a page before the first reply arrives.
     */
    private boolean loading = true;
    private boolean isLastPage = false;
    /**
     * 1-based page number sent to the service; the scroll listener increments it and a failed
     * reply steps it back.
     */
    private int page = 1;

    public void onEventMainThread(EventDealListFinished event) {
        // A failed page clears loading and steps the page back, so scrolling can request it
        // again.
        if (event.mFlagOk == true) {
            loading = false;

            totalItemCount = event.total;

            mDeals.addAll(event.mDeals);
            // For example, with a total of 25 and pages of 10, the third reply brings the size to
            // 25 and sets isLastPage. A count that never equals the total exactly keeps paging
            // enabled.
            if (mDeals.size() == totalItemCount) {
                isLastPage = true;
            }

            if (adapter == null) {
                adapter = new DealsAdapter(getActivity(), mDeals, this );
                adapter.setLoading(false);
                if(recyclerView != null){
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                // Passes only this reply's deals to the adapter; mDeals holds the full list that
                // onListItemClick indexes.
                adapter.setDeals(event.mDeals);
            }
        } else {
            loading = false;
            // For example, a failed page 3 returns page to 2, so the next scroll to the end asks
            // for page 3 again.
            if (page > 1) {
                page--;
            }
            if (adapter != null) {
                adapter.setLoading(false);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The list is emptied when the fragment is recreated, so the page 1 reply does not
        // duplicate earlier items.
        if(mDeals != null){
            mDeals.clear();
        }else {
            mDeals = new ArrayList<>();
        }

        EventBus.getDefault().register(this);
        getDeals();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_experience_list, container, false);
        Resources r = getResources();
        int px = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16,
                r.getDisplayMetrics()
        );

        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(px));
        recyclerView.setLayoutManager(mLayoutManager);

        // A new adapter over mDeals is made each time the view is created, so a recreated view
        // shows deals already loaded.
        adapter = new DealsAdapter(getActivity(), mDeals, this );
        recyclerView.setAdapter(adapter);
        if (mDeals.size() > 0) {
            if (adapter == null) {
                adapter = new DealsAdapter(getActivity(), mDeals, this );
                if(recyclerView != null){
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
            }
        }

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                int visibleItemCount = mLayoutManager.getChildCount();
                // This local count comes from the layout manager and hides the field of the same
                // name.
                int totalItemCount = mLayoutManager.getItemCount();
                int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

                // load the next page once the end of the list is reached
                if (!loading && !isLastPage) {
                    // For example, 5 visible rows starting at position 15 in a list of 20 gives 20
                    // >= 20, which triggers the next page. Position -1, for an empty list, never
                    // triggers.
                    if ((visibleItemCount + firstVisibleItemPosition) >= totalItemCount && firstVisibleItemPosition >= 0) {
                        page++;
                        getDeals();
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }


    @Override
    public void onListItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }

        ModelDeal modelDeal = mDeals.get(position);
        Intent intent = new Intent(getActivity(), DealDetailActivity.class);
        intent.putExtra("deal_id", String.valueOf(modelDeal.getId()));
        startActivity(intent);
    }

    private void getDeals() {
        loading = true;
        if (adapter != null) {
            adapter.setLoading(true);
        }

        // The empty selectedType is sent as the type filter, together with the current page as
        // text.
        BusinessIntentService.startActionGetDealsList(
                getActivity().getApplicationContext(),
                selectedType, String.valueOf(page));

    }
}
