/*
 * Shows one business from the local database, chosen by the id in the fragment arguments, and
 * offers call, website, suggestion and claim actions. onCreate loads the ModelBusiness through a
 * cursor and registers with EventBus, and onDestroy unregisters, so both event handlers run only
 * between those two calls. onCreateView fills the layout and hides the hours, phone and website
 * rows when that data is empty. Tapping the phone number opens a CallDecisionDialogFragment, while
 * a received EventUserWantsToCall starts the call itself. The result of a claim arrives as
 * EventBusinessClaimFinished and is shown as a centred toast.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessClaimFinished;
import com.wellano.android.solomo.app.Events.EventUserWantsToCall;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

public class BusinessDetailEnhanceFragment extends BaseFragment {

    /**
     * Set once in onCreate and null when no row matches the id; the call handler, the view setup
     * and every click listener read it.
     */
    private ModelBusiness mModelBusiness;

    /**
     * Argument key whose value is read as a Serializable String holding the numeric business id.
     */
    public static final String SERIALIZED_BUSINESS_ID = "business_id";
    /**
     * Intent extra keys for the business id and name passed to SuggestionActivity.
     */
    public static final String EXTRA_BUSINESS_ID = "biz_id";
    public static final String EXTRA_BUSINESS_NAME = "biz_name";
    /**
     * Raw argument string, forwarded unchanged to SuggestionActivity.
     */
    private String bizId;

    @SuppressWarnings("unused")
    public void onEventMainThread(EventUserWantsToCall event) {
        // Dials only when a business is loaded and its first phone is non-empty; a stored
        // 15551234567 becomes the URI tel:+15551234567.
        if (mModelBusiness != null && mModelBusiness.getPhone1().length() > 0)
        {
            {
                // ACTION_CALL places the call directly instead of only opening the dialer, which
                // Android allows only with the CALL_PHONE permission.
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:+" + mModelBusiness.getPhone1()));
                startActivity(callIntent);
            }

        }
    }

    @SuppressWarnings("unused")
    public void onEventMainThread(EventBusinessClaimFinished eventBusinessClaimFinished) {
        // Starts as the generic success text; a successful event with a non-null mDescription
        // replaces it, and a failed event switches to the not-claimed text.
        String msg = getActivity().getString(R.string.business_claimed);

        if (eventBusinessClaimFinished.mFlagOK)
        {
            if (eventBusinessClaimFinished.mDescription != null)
                msg = eventBusinessClaimFinished.mDescription;
        }
        else
            msg = getActivity().getString(R.string.business_not_claimed);

        Toast toast = Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG);
        // place the message in the center of the screen
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // business_id and bizId hold the same argument value; the first feeds the lookup, the
        // second is kept for the suggestion screen.
        String business_id = (String) getArguments().getSerializable(SERIALIZED_BUSINESS_ID);
        bizId = (String) getArguments().getSerializable(SERIALIZED_BUSINESS_ID);

        SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getActivity().getApplicationContext());

        // Long.valueOf throws NumberFormatException if the argument is not a decimal number.
        SolomoBusinessTableAdapter.BusinessCursor cursor = sbta.queryBusiness(Long.valueOf(business_id));
        // If the query finds nothing, mModelBusiness stays null and onCreateView shows only the
        // toolbar without the business fields.
        if (cursor != null)
        {
            if (cursor.getCount() > 0)
            {
                // Only the first matching row is used.
                cursor.moveToFirst();

                mModelBusiness = cursor.getModelBusiness();
                getActivity().setTitle((mModelBusiness.getName()));
            }
            // The cursor is closed whether or not a row was found.
            cursor.close();
        }

        // Registration lasts until onDestroy, so events can arrive after the view is gone.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.business_detail_enhance_fragment, container, false);

        // The layout carries its own toolbar, which becomes the activity's action bar; the cast
        // requires an AppCompatActivity host.
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        safeShowUpAsHome();

        if (mModelBusiness == null)
            return v;

        TextView aboutTextView = (TextView)v.findViewById(R.id.aboutTextView);
        aboutTextView.setText((mModelBusiness.getDescription()));

        TextView addressTextView = (TextView)v.findViewById(R.id.addressTextView);
        addressTextView.setText((mModelBusiness.getAddress1()));

        TextView hoursTextView = (TextView)v.findViewById(R.id.hoursTextView);
        LinearLayout layoutHours = (LinearLayout)v.findViewById(R.id.layout_hours);

        // The hours row is visible only for non-null, non-empty text.
        if ((mModelBusiness.getHours() != null) && (mModelBusiness.getHours().length() > 0))
        {
            hoursTextView.setText((mModelBusiness.getHours()));
            layoutHours.setVisibility(View.VISIBLE);
        }
        else
        {
            layoutHours.setVisibility(View.GONE);
        }

        TextView phoneNumberTextView = (TextView)v.findViewById(R.id.phoneNumberTextView);
        final String phone = mModelBusiness.getPhone1();
        // An empty phone hides the whole phone row; otherwise a tap asks for confirmation through
        // a dialog.
        if (phone.equals(""))
        {
            LinearLayout layoutPhone = (LinearLayout)v.findViewById(R.id.layout_phone);
            layoutPhone.setVisibility(View.GONE);
        }
        else
        {
            phoneNumberTextView.setText(phone);

            phoneNumberTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    SfxHelper.playButtonClick();
                    
                    CallDecisionDialogFragment df = new CallDecisionDialogFragment();
                    String format = getActivity().getString(R.string.DialogCallOutTitleFormat);
                    // The format receives the phone first and the business name second, so its
                    // placeholders must follow that order.
                    df.setText(String.format(format, phone, mModelBusiness.getName()));
                    // The phone number doubles as the dialog's fragment tag.
                    df.show(getFragmentManager(), phone);
                }

            });
        }

        TextView websiteButton = (TextView)v.findViewById(R.id.websiteTextView);

        // A null or empty URL hides the website row; otherwise a tap opens the URL through
        // WebWrapper, titled with the business name.
        if ((mModelBusiness.getUrl() == null) || (mModelBusiness.getUrl().length() == 0))
        {
            LinearLayout layoutWeb = (LinearLayout)v.findViewById(R.id.layout_web);
            layoutWeb.setVisibility(View.GONE);
        }
        else
        {
            LinearLayout layoutWeb = (LinearLayout)v.findViewById(R.id.layout_web);
            layoutWeb.setVisibility(View.VISIBLE);
            
            websiteButton.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WebWrapper webWrapper = new WebWrapper();
                    webWrapper.viewUrl(getActivity(), mModelBusiness.getUrl(), mModelBusiness.getName());
                }
            });
        }

        TextView categoriesTextView = (TextView)v.findViewById(R.id.categoriesTextView);
        categoriesTextView.setText(mModelBusiness.getCategoryString());

        Button sendSuggestion = (Button)v.findViewById(R.id.suggestionTextView);
        sendSuggestion.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getActivity(), SuggestionActivity.class);
                i.putExtra(EXTRA_BUSINESS_ID, bizId);
                i.putExtra(EXTRA_BUSINESS_NAME, mModelBusiness.getName());
                // Request code 0 identifies this launch.
                startActivityForResult(i, 0);
            }
        });

        Button claimBusiness = (Button)v.findViewById(R.id.claimBusinessButton);

        claimBusiness.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Claiming needs both the stored "id" and "remember_token" preferences; if either
                // is missing, the host, cast to SingleFragmentActivity, shows its login dialog
                // instead.
                final String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token", null);
                final String id = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
                if ((id != null) && (token != null))
                {
                    // Passes the user id, the token and the business's getMiId value to the claim
                    // action.
                    BusinessIntentService.startActionClaimBusiness(getActivity().getApplicationContext(), id, token, mModelBusiness.getMiId());
                }
                else
                {
                    SingleFragmentActivity sfa = (SingleFragmentActivity)getActivity();
                    sfa.showLoginDialog();
                }
            }
        });

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // The fragment adds the main menu to the activity's options menu.
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch(id)
        {
            // Up navigation finishes the host activity.
            case android.R.id.home:{
                getActivity().finish();
                return true;
        }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
