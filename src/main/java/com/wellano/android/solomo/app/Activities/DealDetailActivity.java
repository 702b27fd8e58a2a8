/*
 * Hosts a DealDetailFragment for one deal, taking the deal either from a launched URI or from
 * intent extras. It shows the title-bar progress spinner while deal save or redeem work, reported
 * through the onEventMainThread handlers, is in flight. Separate counters for saves and redeems
 * let overlapping operations finish in any order, and the spinner hides only once both counters
 * are zero.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.Events.EventDealRedeemFinished;
import com.wellano.android.solomo.app.Events.EventDealRedeemStarted;
import com.wellano.android.solomo.app.Events.EventDealSaveFinished;
import com.wellano.android.solomo.app.Events.EventDealSaveStarted;

import java.io.File;

public class DealDetailActivity extends SingleFragmentActivity {
    public static final String SOURCE_CHANNEL_ID = "channel_id";
    public static final String DEAL_SLUG ="deal_slug";
    public static final String DEAL_ID = "deal_id";

    private int mSaveCount;
    private int mRedeemCount;
    private String mSourceChannelId;
    private String mDealSlug;
    private String mDealId;


    /**
     * Called after each finished event; for example, a redeem that finishes while a save is still
     * counted leaves the spinner visible.
     */
    private void evaluateProgress() {
        if ((mRedeemCount == 0) && (mSaveCount == 0)) {
            setProgressBarIndeterminateVisibility(false);
        }
    }

    /**
     * A finished event with no matching started event leaves the count at zero, so the counts
     * never drop below zero.
     */
    public void onEventMainThread(EventDealRedeemFinished eventDealRedeemFinished) {
        if (mRedeemCount > 0) {
            mRedeemCount--;
        }
        evaluateProgress();
    }

    public void onEventMainThread(EventDealRedeemStarted eventDealRedeemStarted) {
        mRedeemCount++;
        setProgressBarIndeterminateVisibility(true);
    }

    public void onEventMainThread(EventDealSaveFinished eventDealSaveFinished) {
        if (mSaveCount > 0) {
            mSaveCount--;
        }
        evaluateProgress();
    }

    public void onEventMainThread(EventDealSaveStarted eventDealSaveStarted) {
        mSaveCount++;
        setProgressBarIndeterminateVisibility(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Any action set on the intent marks a URI launch. The deal id is then the last path
        // segment, so a path of /deals/42 gives 42, and the channel id and slug stay null. This
        // branch requires getData() to be non-null.
        if (getIntent().getAction() != null) {
            Uri data = getIntent().getData();
            File file = new File(data.getPath());
            mDealId = file.getName();
        }
        else {
            mSourceChannelId = intent.getStringExtra(SOURCE_CHANNEL_ID);
            mDealSlug = intent.getStringExtra(DEAL_SLUG);
            mDealId = intent.getStringExtra(DEAL_ID);
        }
        // The fields are set before super.onCreate so that they are ready for anything the
        // superclass runs, including createFragment.
        super.onCreate(savedInstanceState);
    }


    @Override
    protected Fragment createFragment() {
        DealDetailFragment fragment = new DealDetailFragment();
        // A channel id is present only for extras launches that supplied one. Otherwise only the
        // id is passed, so a slug given without a channel id is dropped.
        if (mSourceChannelId != null) {
            fragment.setInfo(this, mSourceChannelId, mDealSlug, mDealId);
        }
        else {
            fragment.setInfo(this, mDealId);
        }
        return fragment;
    }

}
