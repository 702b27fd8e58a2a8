/*
 * Shows every review of one experience, with a spinner that chooses between relevance order and
 * recency order. Selecting an order resets to page 1 and calls getReviews. Each
 * EventReviewListFinished result is appended, and while fewer reviews than the reported total are
 * loaded, the next page is requested automatically. Tapping like on a review stores its position
 * in selectedReview and sends a like or unlike request, and the EventLikeFinished result flips
 * that review's status and count locally. Both network calls go through BusinessIntentService and
 * return through EventBus, which is registered in onCreate and unregistered in onDestroy.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.wellano.android.solomo.app.Adapters.ReviewsAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventLikeFinished;
import com.wellano.android.solomo.app.Events.EventReviewListFinished;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

public class ExperienceReviewListFragment extends BaseFragment implements ReviewsAdapter.OnItemClickListener {

    private ArrayList<ModelReview> reviewList;
    private RecyclerView recyclerView;

    /**
     * Set by the host activity through setExperience and sent with every review request.
     */
    private String mExperienceId;

    private ReviewsAdapter adapter;

    /**
     * 1-based page number, reset to 1 whenever the order changes.
     */
    private int page = 1;
    /**
     * Position of the review whose like request is pending; it is read when the like result
     * arrives and then set to -1.
     */
    private int selectedReview;
    /**
     * True requests relevance order and false requests recency order, matching spinner index 0 and
     * the other indexes.
     */
    private boolean hasOrder = true;

    public void onEventMainThread(EventReviewListFinished event) {
        if (event.mFlagOK) {

            reviewList.addAll(event.mReviews);

            // Covers results that arrive before onCreateView has created the adapter.
            if (adapter == null) {
                adapter = new ReviewsAdapter(getActivity(), reviewList, ExperienceReviewListFragment.this);
                adapter.setLoading(false);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
                adapter.setExperiences(event.mReviews);
            }

            // Keep requesting pages until every review has been loaded
            if (reviewList.size() < event.total) {
                // Example: if each page brings 10 reviews and the total is 25, page 2 is requested
                // after 10 are loaded and page 3 after 20, and the chain stops at 25.
                adapter.setLoading(true);
                page++;
                getReviews();
            }

        } else {
            // A failed page ends the chain; only the loading indicator is cleared, and reviews
            // already loaded stay in the list.
            if (adapter == null) {
                adapter = new ReviewsAdapter(getActivity(), reviewList, ExperienceReviewListFragment.this);
                adapter.setLoading(false);

                if (recyclerView != null) {
                    recyclerView.setAdapter(adapter);
                }
            } else {
                adapter.setLoading(false);
            }
        }
    }

    public void onEventMainThread(EventLikeFinished event) {
        if (event.mFlagOK) {
            ModelReview review = reviewList.get(selectedReview);

            // Status 0 means this user has not liked the review. A like sets it to 1 and adds one
            // to the count; otherwise the status returns to 0 and one is subtracted.
            if (review.getStatus() == 0) {
                review.setStatus(1);
                review.setmLikes(review.getmLikes() + 1);
            } else {
                review.setStatus(0);
                review.setmLikes(review.getmLikes() - 1);
            }

            // Only the changed row is rebound.
            adapter.notifyItemChanged(selectedReview);

            selectedReview = -1;
        }
    }

    public ExperienceReviewListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.review_list_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Built over the same reviewList that the events append to and that getReviews clears.
        adapter = new ReviewsAdapter(getActivity(), reviewList, this);

        Resources r = getResources();
        // 2dp row spacing and 16dp side margins converted to pixels for the item decoration.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, r.getDisplayMetrics());
        int sides = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, r.getDisplayMetrics());

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), height, sides));
        recyclerView.setAdapter(adapter);

        Spinner spinOrder = (Spinner) v.findViewById(R.id.spinner_order);
        spinOrder.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Index 0 selects relevance order and any other index selects recency. Both
                // restart at page 1, so getReviews clears the list before fetching.
                if (i == 0) {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Más relevantes");
                    page = 1;
                    hasOrder = true;
                    getReviews();
                } else {
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Más recientes");
                    page = 1;
                    hasOrder = false;
                    getReviews();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // One list per fragment instance; the adapter, both event handlers and onLiked all index
        // into it.
        reviewList = new ArrayList<>();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onLiked(int position) {
        selectedReview = position;
        ModelReview review = reviewList.get(position);
        // A like needs both a stored session token and a user id; if either is missing, the login
        // dialog is shown instead.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

        if (sessionToken != null && userId != null) {
            // The value sent is the desired new state: "1" to like a review whose status is 0, and
            // "0" to remove an existing like.
            if (review.getStatus() == 0) {
                BusinessIntentService.startActionLikeCreate(getActivity(), userId, sessionToken, String.valueOf(review.getmId()), "Review", "1");
            } else {
                BusinessIntentService.startActionLikeCreate(getActivity(), userId, sessionToken, String.valueOf(review.getmId()), "Review", "0");
            }
        } else {
            SingleFragmentActivity sfa = (SingleFragmentActivity)getActivity();
            sfa.showLoginDialog();
        }
    }

    //region User Reviews Function
    private void getReviews() {
        // Page 1 starts a new listing, so earlier reviews are cleared and the view is refreshed
        // before the request.
        if (page == 1) {
            reviewList.clear();
            adapter.notifyDataSetChanged();
        }
        if (adapter != null){
            adapter.setLoading(true);
        }

        // The token and id may be null for a signed-out user; they are passed on unchanged.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

        BusinessIntentService.startActionReviewList(getActivity(), userId, sessionToken, mExperienceId, "Experience", String.valueOf(page), hasOrder);
    }
    //endregion


    public void setExperience(String experience) {
        // Read by every later getReviews call; requests made before this is set send a null id.
        mExperienceId = experience;
    }
}
