/*
 * Displays a paged activity feed in a RecyclerView and opens a detail screen for a tapped item.
 * Loads are started through getActivityFeedFromServer, which asks ActivityFeedIntentService for a
 * page; the triggers are onStart, setFilter, scrolling near the end, swipe-to-refresh and the
 * footer button. The fragment then handles EventActivityFeedStarted and EventActivityFeedFinished
 * on the main thread. mLastFeedUpdatePageStart, mFeedInProgress and mPullToRefresh are shared
 * between the request side and these handlers. onCreate must run before onCreateView: it registers
 * with the bus and creates the adapter and layout manager that the views use, and onDestroy
 * unregisters.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.wellano.android.solomo.app.ActivityFeedIntentService;
import com.wellano.android.solomo.app.Events.EventActivityFeedFinished;
import com.wellano.android.solomo.app.Events.EventActivityFeedStarted;
import com.wellano.android.solomo.app.Events.EventChatAlertReceived;
import com.wellano.android.solomo.app.Events.EventStartActivityFromDiscover;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.SolomoApi.AndroidUtil;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Receives taps from ActivityDiscoverAdapter through onListItemClick, where the position indexes
 * mProcessedFullFeed.
 */
public class DiscoverListFragment extends Fragment implements ActivityDiscoverAdapter.OnItemClickListener {

    static final String TAG = "DiscoverListFragment";

    private boolean mReadyFlag;
    private LinearLayout mProgressLayout;
    private LinearLayoutManager mLayoutManager;
    /**
     * Page number sent as the start argument of each request, 1 being the first page. Paging paths
     * raise it before asking and put the old value back when the request is refused, and a failed
     * response lowers it by one.
     */
    private int mLastFeedUpdatePageStart;
    /**
     * Filter passed with every request; only setFilter changes it, and that restarts from page 1.
     */
    private int mFilterType;

    /**
     * Set to true once the load-more footer has been added to the list in the finished-event
     * handler.
     */
    private boolean mAddedMoreButtonViewFlag;
    private LinearLayout mMoreFooter;
    private LinearLayout mHeader;
    /**
     * Endless-scroll state used by the scroll listener: loading stays true while waiting for the
     * item count to grow past previousTotal, and visibleThreshold is how many items from the end
     * trigger the next page.
     */
    private boolean loading = true;
    int firstVisibleItem, visibleItemCount, totalItemCount;
    private int page = 1;
    private int previousTotal = 0;
    private int visibleThreshold = 2;

    public static final String KEY_DISCOVER_LIST_LAST_INDEX = "com.wellano.android.DiscoverListFragment.selected_index";
    public static final String KEY_DISCOVER_LIST_LAST_TOP = "com.wellano.android.DiscoverListFragment.last_position";

    /**
     * True from the moment a request is started until EventActivityFeedFinished arrives; while
     * true, getActivityFeedFromServer refuses new requests and setFilter does nothing.
     */
    private boolean mFeedInProgress;
    /**
     * Whether the running request came from swipe-to-refresh, so the finished handler knows to
     * stop the refresh spinner.
     */
    private boolean mPullToRefresh;

    private SwipeRefreshLayout mSwipeRefreshLayout;

    private WeakReference<ListView> mMainListReference;
    /**
     * Weak hold on the new-user intro layout inflated in onCreateView; the finished handler drops
     * it after swapping footers.
     */
    private WeakReference<LinearLayout> mNewUserHelpReference;

    /**
     * Backing list handed to the adapter in onCreate; it is cleared and refilled in place, never
     * replaced, so the adapter keeps the same object and only needs notifyDataSetChanged.
     */
    private ArrayList<ModelActivity> mProcessedFullFeed;
    private RecyclerView recyclerView;
    private ActivityDiscoverAdapter adapter;

    /**
     * Starts one feed request of 15 items for the current page and filter, returning true if it
     * did and false if a request was already running. Callers that changed
     * mLastFeedUpdatePageStart restore it on false, because nothing is sent and no finished event
     * will follow for that change.
     */
    private boolean getActivityFeedFromServer(boolean pullToRefresh)
    {
        boolean retValue = false;
        if(!mFeedInProgress) {

            mFeedInProgress = true;
            retValue = true;
            mPullToRefresh = pullToRefresh;
            // Turns on the adapter's loading state; the finished handler turns it off.
            adapter.setLoading(true);

            String authToken = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("remember_token", null);
            String userNumberString = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("id", null);
            // The request is made without credentials only when both the token and the user id are
            // absent; if either is stored, both are passed, so a stored token with a null id still
            // uses the credentialed call.
            if (authToken == null && userNumberString == null) {
                ActivityFeedIntentService.startActionGetFeed(getActivity().getApplicationContext(), mLastFeedUpdatePageStart, 15, mFilterType);
            }
            else {
                ActivityFeedIntentService.startActionGetFeed(getActivity().getApplicationContext(), userNumberString, authToken, mLastFeedUpdatePageStart, 15, mFilterType);
            }
        }
        return retValue;
    }

    /**
     * Switches the filter and reloads from page 1. It is ignored when the type is unchanged or a
     * request is running, so the list and page are reset only when a new request will actually
     * start. Example: with filter 0 and no request pending, setFilter(2) empties the list, shows
     * the progress layout, requests page 1 with filter 2 and redraws the now-empty list.
     */
    void setFilter(int type) {
        if ((type != mFilterType) && !mFeedInProgress) {
            mProcessedFullFeed.clear();
            mFilterType = type;

            if (mProgressLayout != null) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
            mLastFeedUpdatePageStart = 1;
            getActivityFeedFromServer(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * This branch runs when a raw feed is cached under activity_feed_raw_v2 and
     * AndroidUtil.verificaConexion returns false. An empty list is then filled by asking the
     * service to process the cache. A server request is still made on page 1 when the stored
     * refresh time is more than 600000 ms (ten minutes) old; with no stored time it reads as 0, so
     * the age test passes. Otherwise the page is reset to 1 and the first page is requested.
     */
    @Override
    public void onStart() {
        Log.i("discover debug", "onStart");
        super.onStart();
        String rawDataString = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getString("activity_feed_raw_v2", null);
        if ((rawDataString != null) && !AndroidUtil.verificaConexion(getActivity())) {
            if (mProcessedFullFeed.size() == 0) {
                ActivityFeedIntentService.startActionProcessRawFeed(getActivity().getApplicationContext(), rawDataString);
                if (mProgressLayout != null) {
                    mProgressLayout.setVisibility(View.VISIBLE);
                }
            }

            long lastUpdateTime = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getLong("activity_feed_last_refresh_v2", 0L);

            if ((mLastFeedUpdatePageStart == 1) && ((System.currentTimeMillis() - lastUpdateTime) > 600000)) {
                getActivityFeedFromServer(false);
                Log.i("temp debug", "doing update anyways just in case");
            }
        }
        else {
            int tempPage = mLastFeedUpdatePageStart;
            mLastFeedUpdatePageStart = 1;
            if(!getActivityFeedFromServer(false)) {

            }
        }
    }

    /**
     * State is set before super.onCreate, and the adapter is created here around
     * mProcessedFullFeed. The adapter is attached here or in onCreateView, whichever runs when
     * both recyclerView and adapter exist. The layout manager built here is the one onCreateView
     * installs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        mLastFeedUpdatePageStart = 1;
        mFilterType = 0;
        Log.i("discover debug", "onCreate");
        mFeedInProgress = false;
        super.onCreate(savedInstanceState);

        // Registration pairs with the unregister in onDestroy; between the two, the
        // onEventMainThread handlers receive posted events.
        EventBus.getDefault().register(this);
        setHasOptionsMenu(true);

        mProcessedFullFeed = new ArrayList<ModelActivity>();
        adapter = new ActivityDiscoverAdapter(getActivity(), mProcessedFullFeed, this);
        if(recyclerView != null){
            recyclerView.setAdapter(adapter);
        }
        mLayoutManager = new LinearLayoutManager(getActivity());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        mMoreFooter = null;
    }

    /**
     * Shows the full-screen progress layout only for a first-page load that is not a
     * pull-to-refresh and has nothing on screen yet; other loads show only the adapter's loading
     * state or the refresh spinner.
     */
    public void onEventMainThread(EventActivityFeedStarted event) {
        Log.i("discover debug", "eventactivityfeedstarted");
        if (!mPullToRefresh && (mLastFeedUpdatePageStart == 1) && (mProcessedFullFeed.size() == 0)) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }
        else {
            if((mLastFeedUpdatePageStart != 1) && ((mMoreFooter != null) && mAddedMoreButtonViewFlag)) {
            }
        }
    }

    /**
     * Shows the alert's message text as a short toast.
     */
    public void onEventMainThread(EventChatAlertReceived event) {
        Toast.makeText(getActivity(), event.mMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Ends the request started by getActivityFeedFromServer. The in-progress flag and loading
     * indicators are cleared first, so a new request can start whatever the outcome.
     */
    public void onEventMainThread(EventActivityFeedFinished event) {
        mFeedInProgress = false;
        boolean notifyAdapter = false;
        adapter.setLoading(false);
        if (mPullToRefresh) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        // Only a successful response that carries a feed may replace the list; any other response
        // is handled as a failure below.
        if (event.mOKFlag && (event.mActivityFeed != null)) {

            // The event carries the whole feed: unless it is flagged as unchanged, it replaces the
            // items shown.
            if(!event.mNoChangeFlag) {
                if(mProcessedFullFeed.size() > 0) {
                    mProcessedFullFeed.clear();
                    notifyAdapter = true;
                }
                mProcessedFullFeed.addAll(event.mActivityFeed);
                notifyAdapter = true;
            }


            for(int i=0; i<mProcessedFullFeed.size(); i++) {
            }

            // With a non-empty feed and both weak references still live, the intro footer is
            // removed, the load-more footer is added and both references are dropped, so the swap
            // happens at most once.
            if(event.mActivityFeed.size() > 0) {
                if((mNewUserHelpReference == null) || (mMainListReference == null) || (mNewUserHelpReference.get() == null) || (mMainListReference.get() == null)) {
                    Log.i("discover debug","eventactivityfeedfinished bypassed add more footer because test failed");
                }
                else {
                    mMainListReference.get().removeFooterView(mNewUserHelpReference.get());
                    mNewUserHelpReference.clear();
                    mNewUserHelpReference = null;

                    Log.i("discover debug", "eventactivityfeedfinished checking to add footer");
                    if (mMoreFooter != null) {
                        mMainListReference.get().addFooterView(mMoreFooter);
                        mAddedMoreButtonViewFlag = true;
                        Log.i("discover debug", "eventactivityfeedfinished  added footer");
                    }
                    mMainListReference.clear();
                    mMainListReference = null;
                }
            }
        }
        else {
            // On failure the scroll gate is reopened and a page raised by a paging path is stepped
            // back. For example, a scroll that moved the page from 2 to 3 leaves it at 2 again, so
            // the next attempt asks for page 3 once more. Page 1 is never lowered.
            loading = false;
            if (mLastFeedUpdatePageStart > 1) {
                mLastFeedUpdatePageStart--;
            }
        }
        // Back on the first page, the scroll listener's count baseline is reset, so the next
        // growth of the list is measured from zero.
        if (mLastFeedUpdatePageStart == 1) {
            previousTotal = 0;
        }

        Log.i("discover debug", "got to test set visibility of more button, flag is " + String.valueOf(mAddedMoreButtonViewFlag));

        // The progress layout is hidden after every response, successful or not.
        mProgressLayout.setVisibility(View.GONE);
        // The adapter is notified only when items were replaced.
        if(notifyAdapter) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Builds the list, the swipe-to-refresh wrapper, the load-more footer and the intro layout,
     * wiring each to the page and request state.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.discover_list_fragment, container, false);

        // Installs the layout manager created in onCreate; the adapter is attached here when
        // onCreate has already built it.
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(mLayoutManager);
        if(adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // Requests the next page when the last visible item is within visibleThreshold of the end,
        // and loading blocks a second trigger until the item count grows beyond previousTotal.
        // Example: with 15 items, 5 visible and the first visible at position 8, 15 - 5 = 10 is at
        // most 8 + 2 = 10, so page 2 is requested; the listener then waits until the count exceeds
        // 15.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleItemCount = recyclerView.getChildCount();
                totalItemCount = mLayoutManager.getItemCount();
                firstVisibleItem = mLayoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    if (totalItemCount > previousTotal) {
                        loading = false;
                        previousTotal = totalItemCount;
                    }
                }
                if (!loading && (totalItemCount - visibleItemCount)
                        <= (firstVisibleItem + visibleThreshold)) {
                    // End has been reached, load the next page
                    int tempLastFeedUpdatePageStart = mLastFeedUpdatePageStart;
                    loading = true;
                    mLastFeedUpdatePageStart++;
                    if(!getActivityFeedFromServer(false)) {
                        mLastFeedUpdatePageStart = tempLastFeedUpdatePageStart;
                    }
                }
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeToRefresh);
        // Reloads from page 1 with pullToRefresh true, so the finished handler stops the spinner.
        // If a request is already running nothing is sent, so the old page is restored and the
        // spinner is stopped here instead.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh items
                int tempLastFeedUpdatePageStart = mLastFeedUpdatePageStart;
                mLastFeedUpdatePageStart = 1;
                if(!getActivityFeedFromServer(true)) {
                    mLastFeedUpdatePageStart = tempLastFeedUpdatePageStart;
                    mSwipeRefreshLayout.setRefreshing(false);
                }
            }
        });
        mSwipeRefreshLayout.setDistanceToTriggerSync(100);

        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);

        // Footer offering a manual next-page load; only the finished handler attaches it to the
        // list.
        mMoreFooter = (LinearLayout) inflater.inflate(R.layout.discover_list_footer, null, false);
        Button getMoreButton = (Button) mMoreFooter.findViewById(R.id.loadMoreDiscover);
        // Raises the page and requests it, putting the page back if a request is already running.
        getMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                int tempLastFeedUpdatePageStart = mLastFeedUpdatePageStart;
                mLastFeedUpdatePageStart++;
                if(!getActivityFeedFromServer(false)) {
                    mLastFeedUpdatePageStart = tempLastFeedUpdatePageStart;
                }
            }
        });

        // Intro shown to new users, with three buttons. Each button finishes the host activity and
        // posts EventStartActivityFromDiscover with one flag set: mExplore, mChat or mSearch. The
        // post follows finish(), which only schedules the activity's end, so the post still runs.
        final LinearLayout newUserHelpLayout = (LinearLayout)inflater.inflate(R.layout.discover_intro_fragment, null, false);
        mNewUserHelpReference = new WeakReference<LinearLayout>(newUserHelpLayout);

        Button buttonToExploreScreen = (Button) newUserHelpLayout.findViewById(R.id.exploreFromDiscover);
        buttonToExploreScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                // go to explore screen
                getActivity().finish();
                EventStartActivityFromDiscover event = new EventStartActivityFromDiscover();
                event.mExplore = true;
                EventBus.getDefault().post(event);
            }
        });

        Button buttonToChatScreen = (Button) newUserHelpLayout.findViewById(R.id.chatFromDiscover);
        buttonToChatScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                // go to chat screen
                getActivity().finish();
                EventStartActivityFromDiscover event = new EventStartActivityFromDiscover();
                event.mChat = true;
                EventBus.getDefault().post(event);
            }
        });

        Button buttonToSearchScreen = (Button) newUserHelpLayout.findViewById(R.id.searchFromDiscover);
        buttonToSearchScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                // go to search screen
                getActivity().finish();
                EventStartActivityFromDiscover event = new EventStartActivityFromDiscover();
                event.mSearch = true;
                EventBus.getDefault().post(event);
            }
        });

        return v;
    }

    /**
     * Opens the screen that matches the tapped item's type; positions outside the list do nothing.
     * The outer try catches what the branches without their own try throw, such as the deal branch
     * when getExtra returns null, and only prints the trace.
     */
    @Override
    public void onListItemClick(int position) {
        if ((mProcessedFullFeed == null) || (position >= mProcessedFullFeed.size())) {

        }
        else {
            ModelActivity activity = mProcessedFullFeed.get(position);

            try {
                switch (activity.getType()) {
                    // Photo details are handed over through shared preferences rather than intent
                    // extras, with one apply per key. getString throws JSONException for a missing
                    // key; keys written before it stay stored, and the activity is not started.
                    case ModelActivity.ACTIVITY_TYPE_PHOTO:
                        try {
                            JSONObject shareLinkJSON = activity.getExtra();
                            if (shareLinkJSON != null) {
                                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                        .edit().putString("PhotoDetailActivity.photo_id",
                                        shareLinkJSON.getString("id"))
                                        .apply();
                                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                        .edit().putString("PhotoDetailActivity.sender_name",
                                        shareLinkJSON.getString("source_name"))
                                        .apply();
                                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                        .edit().putString("PhotoDetailActivity.sender_profile",
                                        shareLinkJSON.getString("source_profile"))
                                        .apply();
                                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                        .edit().putString("PhotoDetailActivity.timestamp",
                                        shareLinkJSON.getString("timestamp"))
                                        .apply();
                                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                                        .edit().putString("PhotoDetailActivity.url",
                                        shareLinkJSON.getString("verylargeImageURL"))
                                        .apply();

                                Intent i = new Intent(getActivity(), PhotoDetailActivity.class);
                                i.putExtra("callingActivity", DiscoverListFragment.class.toString());
                                startActivityForResult(i, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Only the review_id field of the extra is passed on.
                    case ModelActivity.ACTIVITY_TYPE_REVIEW:
                        try {
                            JSONObject shareLinkJSON = activity.getExtra();
                            if (shareLinkJSON != null) {
                                String reviewSlug = shareLinkJSON.getString("review_id");

                                Intent intent = new Intent(getActivity(), ReviewDetailActivity.class);
                                intent.putExtra("callingActivity", DiscoverListFragment.class.toString());
                                intent.putExtra("ReviewDetailActivity.REVIEW_ID", reviewSlug);
                                startActivityForResult(intent, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // The whole extra JSON, as a string, is passed as the event slug.
                    case ModelActivity.ACTIVITY_TYPE_EVENT:
                        try {
                            JSONObject shareLinkJSON = activity.getExtra();
                            if (shareLinkJSON != null) {
                                Intent i3 = new Intent(getActivity(), EventDetailActivity.class);
                                i3.putExtra("EventDetailActivity.event_slug",
                                        shareLinkJSON.toString());
                                startActivityForResult(i3, 0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // Passes the extra as a string together with the channel id.
                    case ModelActivity.ACTIVITY_TYPE_DEAL: {
                        Intent intentDealDetail = new Intent(getActivity(), DealDetailActivity.class);
                        intentDealDetail.putExtra("deal_slug", activity.getExtra().toString());
                        intentDealDetail.putExtra("channel_id", activity.getChannelId());
                        startActivityForResult(intentDealDetail, 0);
                        break;
                    }
                    // commit writes the slug synchronously before the activity starts, unlike the
                    // apply calls in the photo branch.
                    case ModelActivity.ACTIVITY_TYPE_BLOG:
                        if (activity.getExtra() != null) {
                            PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .edit().putString("solomo.BlogDetailActivity.BLOG_SLUG",
                                    activity.getExtra().toString()).commit();
                            Intent intent = new Intent(getActivity(), BlogDetailActivity.class);
                            startActivityForResult(intent, 0);
                        }
                        break;
                    // A text item with a subtype opens the screen for that subtype, built from
                    // getShare2; subtypes without a case open nothing.
                    case ModelActivity.ACTIVITY_TYPE_TEXT:
                        if (activity.getSubType() != 0) {
                            try {
                                JSONObject shareLinkJSON = activity.getShare2();
                                if (shareLinkJSON != null) {
                                    switch (activity.getSubType()) {
                                        case ModelActivity.ACTIVITY_TYPE_DEAL:
                                            Intent intentDealDetail = new Intent(getActivity(), DealDetailActivity.class);
                                            intentDealDetail.putExtra("deal_slug", shareLinkJSON.toString());
                                            intentDealDetail.putExtra("channel_id", activity.getChannelId());
                                            startActivityForResult(intentDealDetail, 0);
                                            break;
                                        case ModelActivity.ACTIVITY_TYPE_REVIEW:
                                            String reviewSlug = shareLinkJSON.getString("review_id");

                                            Intent intent = new Intent(getActivity(), ReviewDetailActivity.class);
                                            intent.putExtra("callingActivity", DiscoverListFragment.class.toString());
                                            intent.putExtra("ReviewDetailActivity.REVIEW_ID", reviewSlug);
                                            startActivityForResult(intent, 0);
                                            break;
                                        case ModelActivity.ACTIVITY_TYPE_EVENT:
                                            Intent i3 = new Intent(getActivity(), EventDetailActivity.class);
                                            i3.putExtra("EventDetailActivity.event_slug",
                                                    shareLinkJSON.toString());
                                            startActivityForResult(i3, 0);
                                            break;
                                        default:

                                            break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                        // without a subtype the item opens its chat, as in the default case
                    default:
                        // Any other type opens the chat for the item's channel id.
                        String channelIdentifier = activity.getChannelId();
                        Intent intent = new Intent(getActivity(), PrototypeChatActivity.class);
                        intent.putExtra("PrototypeChatActivity.channel", channelIdentifier);
                        startActivityForResult(intent, 0);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("discover debug", "onResume");

        // Both reads return -1 when nothing is stored under the key.
        int position = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt(KEY_DISCOVER_LIST_LAST_INDEX, -1);
        int top = PreferenceManager.getDefaultSharedPreferences(getActivity())
                .getInt(KEY_DISCOVER_LIST_LAST_TOP, -1);
        if ((position != -1) && (top != -1) && (recyclerView != null)) {
        }


    }
}
