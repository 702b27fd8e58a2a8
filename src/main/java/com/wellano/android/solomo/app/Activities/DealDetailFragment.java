/*
 * Shows one deal: a header image, a list of detail rows built from the deal's JSON, and toolbar
 * actions for sharing, flagging and going up. A host calls setInfo before the fragment is created.
 * onCreate then registers on the EventBus and, when a deal id is known, asks BusinessIntentService
 * for the details; the EventDealDetailsRetrieved reply fills the views through setFields. Save and
 * redeem requests start background services and post a start event. Their finished events come
 * back on the main thread and are reported in a centred toast. The details reply fills mDealInfo
 * only when setInfo left it null.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Adapters.DealDetailAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventDealDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventDealRedeemFinished;
import com.wellano.android.solomo.app.Events.EventDealRedeemStarted;
import com.wellano.android.solomo.app.Events.EventDealSaveFinished;
import com.wellano.android.solomo.app.Events.EventDealSaveStarted;
import com.wellano.android.solomo.app.FavoriteIntentService;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiBaseRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiFlagEntityRequest;
import com.wellano.android.solomo.app.SquareImageView;
import com.wellano.android.solomo.app.UserAccountService;
import com.wellano.android.solomo.app.VerticalSpaceItemDecoration;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DealDetailFragment extends BaseFragment implements DealOptionsInterface,DealDetailAdapter.OnBizClickListener {

    /**
     * Deal id set by setInfo, and replaced by the JSON "id" field when that parses. While it is
     * null, onCreate makes no details request and sharing to chat does nothing.
     */
    String mDealId;
    /**
     * Full deal JSON, taken from setInfo or from the first successful details reply. It is handed
     * to DealRedeemedActivity as a string.
     */
    JSONObject mDealInfo;
    String mChannelId;
    SquareImageView mImage;
    /**
     * The "business_id" from the JSON last given to setFields; onBizClick does nothing while it is
     * null.
     */
    String bizId;
    private RecyclerView recyclerView;

    //region Redeem and save events
    // Fired when redemption result ready from server
    public void onEventMainThread(EventDealRedeemFinished event) {
        String feedback;
        if (event.mFlagOK) {
            // activate extra activity DealRedeemedActivity to show special success UI, kill this activity
            feedback = getActivity().getString(R.string.deal_was_redeemed_view_later_in_your_profile);
            Intent intent = new Intent(getActivity(), DealRedeemedActivity.class);
            intent.putExtra(DealRedeemedActivity.KEY_FOR_DEAL_ID, event.mDealId);
            if (mDealInfo != null) {
                intent.putExtra(DealRedeemedActivity.KEY_FOR_DEAL_JSON, mDealInfo.toString());
            }
            startActivityForResult(intent, 0);
            // Finishing the host puts the redeemed screen in the detail screen's place, so going
            // back does not return to this deal.
            getActivity().finish(); // remove this activity
        } else {
            if (event.mFeedback != null) {
                feedback = event.mFeedback;
            } else {
                feedback = getActivity().getString(R.string.could_not_redeem_deal_at_this_time);
            }
        }

        // report
        Toast toast = Toast.makeText(getActivity(), feedback, Toast.LENGTH_LONG);
        // Centred with no offset, so the message shows mid-screen rather than at the default
        // bottom position.
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    // Fired when save operation is completed
    public void onEventMainThread(EventDealSaveFinished event) {
        String feedback;
        if (event.mFlagOK) {
            feedback = getString(R.string.deal_was_saved_view_later_in_your_profile);
        } else {
            if (event.mFeedback != null) {
                feedback = event.mFeedback;
            } else {
                feedback = getString(R.string.could_not_save_deal_at_this_time);
            }
        }

        // report
        Toast toast = Toast.makeText(getActivity(), feedback, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    //endregion

    //region setup creating from the outside
    public void setInfo(Activity realMainActivity, String dealId) {
        // Only the id is kept; the full details then come from the server request that onCreate
        // makes, so this must run before onCreate.
        mDealId = dealId;
    }

    /**
     * The parsed JSON wins over dealId: setInfo(a, "c", "{\"id\":\"42\"}", "7") leaves mDealId
     * "42". If the text is not a JSON object, the cast throws before assignment and nothing
     * changes. If the object lacks "id", mDealInfo is already set but mDealId keeps the passed
     * value.
     */
    public void setInfo(Activity realMainActivity, String channelId, String dealJson, String dealId) {
        mChannelId = channelId;
        mDealId = dealId;

        // load full info from passed in json, if any
        if (dealJson != null) {
            try {
                JSONTokener tokener = new JSONTokener(dealJson);
                mDealInfo = (JSONObject) tokener.nextValue();
                mDealId = mDealInfo.getString("id");
            } catch (Exception ex) {
                ex.printStackTrace();
            }


        }
    }
    //endregion

    private void setFields(JSONObject jsonObj) {
        try {

            bizId = jsonObj.getString("business_id");
            DealDetailAdapter adapter = new DealDetailAdapter(getActivity(), jsonObj, this);
            recyclerView.setAdapter(adapter);

            // we have the json now, so we can do stuff
            String urlForImage = null;
            if (jsonObj.has("featured_photo")) {
                urlForImage = jsonObj.getString("featured_photo");
            }
            // Falls back when featured_photo is absent or empty. For example, featured_photo ""
            // with img_url set loads img_url. A missing img_url throws and is caught here.
            if (urlForImage == null || urlForImage.length() <= 0) {
                // fall back to the deal's own image
                urlForImage = jsonObj.getString("img_url");
            }
            // Loading is skipped when both image fields are empty.
            if (urlForImage != null && urlForImage.length() > 0) {
                ImageLoader.getInstance().displayImage(urlForImage, mImage);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //region EventBus events
    // Fired when the deal details arrive from the server
    public void onEventMainThread(EventDealDetailsRetrieved event) {
        // Failed replies are ignored. The views are refreshed from the payload even when mDealInfo
        // was already set by setInfo.
        if (event.mFlagOK == true) {
            if (mDealInfo == null) {
                mDealInfo = event.mPayload;
            }
            setFields(event.mPayload);

        }
    }
    //endregion

    /**
     * Share the deal outside the app
     */
    private void selectedShareOutside() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The share text is the API base URL with "api/v4/" removed, then "deals/" and the id,
        // then a fixed tagline. ACTION_SEND with text/plain lets the user pick the target app.
        sendIntent.putExtra(Intent.EXTRA_TEXT, SolomoApiBaseRequest.getBaseUrl().replace("api/v4/", "") + "deals/"+ mDealId + " Vive #MiExperiencia con esta gran promoción");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    /**
     * Share the deal to chat room
     */
    public void selectedShareNow() {
        // Opens the chat list with the deal id and type as extras. CLEAR_TOP removes activities
        // above an existing chat list instance in the task.
        if(mDealId != null){
            Intent i = new Intent(getActivity(), PrototypeChatListActivity.class);
            i.putExtra("start_fragment", 2);
            i.putExtra("share_now", mDealId);
            i.putExtra("share_now_type", "Deal");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Show options for share with chat and outside
     */
    private void shareBusinessInChat() {

        // The popup is anchored to the toolbar's share item view. The chat option requires a
        // stored user id; without one, the host's login dialog is shown, which assumes the host is
        // a SingleFragmentActivity.
        View menuItemView = getActivity().findViewById(R.id.action_share);
        PopupMenu popup = new PopupMenu(getActivity(), menuItemView);
        MenuInflater inflate = popup.getMenuInflater();
        inflate.inflate(R.menu.business_share, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.shareOutside:
                        selectedShareOutside();
                        break;
                    case R.id.shareChat:

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String userId = prefs.getString("id", null);
                        if (userId != null) {
                            selectedShareNow();
                        } else {
                            ((SingleFragmentActivity) getActivity()).showLoginDialog();
                        }
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();//showing popup menu
    }

    //region activity events
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // connect to the bus
        EventBus.getDefault().register(this);

        // get more info from server, if we have an id
        if (mDealId != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            String token = prefs.getString("remember_token", null);
            String id = prefs.getString("id", null);
            // Token and user id are passed as stored and may be null for a signed-out user.
            BusinessIntentService.startActionGetDealDetails(getActivity(), id, token, mDealId);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so a destroyed fragment stops receiving events.
        EventBus.getDefault().unregister(this);
    }
    //endregion

    //region custom methods

    private void showOptions() {
        DealOptionsDialogFragment df = new DealOptionsDialogFragment();
        df.setCallback(this);
        // The platform fragment manager is used because the dialog extends
        // android.app.DialogFragment, not the support version.
        df.show(getActivity().getFragmentManager(), "dealoptions");
    }

    private void confirmFlag() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity(), R.style.MiDialog);
        dialog.setTitle(R.string.flag_dialog_title);

        dialog.setPositiveButton(R.string.flag_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The flag request is sent only from the positive button; the negative button's
                // null listener just dismisses the dialog.
                UserAccountService.startActionFlagEntity(getActivity().getApplicationContext(), mDealId, SolomoApiFlagEntityRequest.FLAG_OBJECT_TYPE_DEAL);
            }
        });

        dialog.setNegativeButton(R.string.DialogInviteDecisionCancel, null);

        dialog.show();
    }

    //endregion

    //region fragment setup
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.deal_detail_list_fragment, container, false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        assert toolbar != null;
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        View saveBtn = rootView.findViewById(R.id.btn_save);
        // Saving requires a stored user id; without one, the host's login dialog is shown instead
        // of calling onSave.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String userId = prefs.getString("id", null);
                if(userId == null) {
                    ((SingleFragmentActivity)getActivity()).showLoginDialog();
                }else {
                    onSave();
                }
            }
        });

        mImage = (SquareImageView) rootView.findViewById(R.id.deal_image);
        Resources resources = getResources();
        // Dp values become pixels for the item spacing; at a density of 2.0, 2 dp becomes 4 px and
        // 16 dp becomes 32 px.
        int pixelsTwo = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, resources.getDisplayMetrics());
        int pixels16 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, resources.getDisplayMetrics());
        recyclerView = (RecyclerView) rootView.findViewById(R.id.list);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration(getActivity(), pixelsTwo, pixels16));
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // JSON passed through setInfo fills the views at once, without waiting for the server
        // reply.
        if (mDealInfo != null) {
            setFields(mDealInfo);
        }

        safeShowUpAsHome();

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.deal_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        int id = item.getItemId();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String userId = preferences.getString("id", null);

        switch (id) {
            case R.id.action_flag_as_objectionable:

                confirmFlag();
                handled = true;
                break;
            case R.id.action_share:
                // The toolbar share action goes straight to the outside share, not to the popup in
                // shareBusinessInChat.
                selectedShareOutside();
                handled = true;
                break;
            case android.R.id.home:
                // Up navigation finishes the host activity instead of navigating to a parent.
                getActivity().finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }
    //endregion

    //region DealOptionInterface responses
    @Override
    public void onSave() {
        SfxHelper.playButtonClick();

        // The deal goes to the list id "-1". The start event is posted after the service is
        // started, and EventDealSaveFinished reports the result.
        FavoriteIntentService.startActionDealListAddDeal(getActivity().getApplicationContext(), "-1", mDealId);

        // announce that saving has started
        EventDealSaveStarted event = new EventDealSaveStarted();
        EventBus.getDefault().post(event);
    }

    @Override
    public void onRedeem() {
        SfxHelper.playButtonClick();

        // start service
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        String token = prefs.getString("remember_token", null);
        String id = prefs.getString("id", null);
        // Stored token and id may be null. The result arrives as EventDealRedeemFinished.
        BusinessIntentService.startActionRedeemDeal(getActivity().getApplicationContext(), id, token, mDealId);

        // announce that redeeming has started
        EventDealRedeemStarted event = new EventDealRedeemStarted();
        EventBus.getDefault().post(event);
    }

    @Override
    public void onCancel() {
        // Cancel only plays the click sound; the dialog has already been dismissed by then.
        SfxHelper.playButtonClick();
    }
    //endregion

    @Override
    public void onBizClick() {
        // The business id goes under the extra key BusinessDetailActivity reads; nothing opens
        // until setFields has parsed business_id.
        if(bizId != null) {
            Intent intent = new Intent(getActivity(), BusinessDetailActivity.class);
            intent.putExtra("com.wellano.android.solomo.BUSINESS_ID", bizId);
            startActivityForResult(intent, 0);
        }
    }
}
