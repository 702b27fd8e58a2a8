/*
 * Hosts DealRedeemedFragment, which shows a redeemed deal from the JSON passed in the starting
 * intent, and plays a cash-register sound.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.wellano.android.solomo.app.SfxHelper;

public class DealRedeemedActivity extends SingleFragmentActivity {

    private String mDealId;
    private String mStringDeal;
    /**
     * Extra keys shared with DealDetailFragment, which fills both when it opens this screen.
     */
    public static String KEY_FOR_DEAL_ID = "redeemed_deal_id";
    public static String KEY_FOR_DEAL_JSON = "redeemed_deal_json";

    @Override
    protected Fragment createFragment() {
        DealRedeemedFragment frag = new DealRedeemedFragment();
        frag.setDeal(mStringDeal);
        return frag;
    }
    @Override
    protected void onStart(){
        super.onStart();
        // onStart runs each time the screen becomes visible, so the sound replays on return.
        SfxHelper.playCashRegister();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // get params
        Intent startingIntent = getIntent();
        mDealId = startingIntent.getStringExtra(KEY_FOR_DEAL_ID);
        mStringDeal = startingIntent.getStringExtra(KEY_FOR_DEAL_JSON);
        // The extras are read first, so mStringDeal is already set before anything in the base
        // onCreate can reach createFragment.
        super.onCreate(savedInstanceState);

    }

}
