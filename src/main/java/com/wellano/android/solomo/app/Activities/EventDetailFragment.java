/*
 * Shows the details of one event and lets the user act on it. The event JSON arrives either
 * through setEventSlug before the fragment is created, or from a details request that onCreate
 * sends when only an event id was set. In both cases setFields fills the views. setFields then
 * loads the hosting business from the local business table, or asks for it by id. Once that
 * business is known, a nearby restaurant search and a curated lists request start from its
 * coordinates. EventBus delivers those results to the onEventMainThread handlers, which fill up to
 * five business cards and up to three list cards. The user can also ask for a concierge chat,
 * share the event, call its phone with a runtime permission, or insert it into the device
 * calendar.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchStarted;
import com.wellano.android.solomo.app.Events.EventEventDetailsRetrieved;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Events.EventGetCuratedListsFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelEvent;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;

import de.greenrobot.event.EventBus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDetailFragment extends BaseFragment {

    /**
     * Shown while a concierge request is pending, by either the concierge button or the fab. The
     * EventMultiChatInitiateFinished handler dismisses it whatever the result.
     */
    private ProgressDialog consejeroDialog;
    private ImageView mImageView;
    private TextView nameTextView;
    private TextView priceTextView;
    private TextView longDescriptionTextView;
    private TextView dirEventTextView;
    private TextView phoneTextView;
    private TextView startTextView;
    private TextView eventUrlTextView;
    private TextView mBusinessName;
    private ImageView mImageBusiness;
    private FloatingActionButton fab;
    private Button btnSaveEvent;
    /**
     * Set through setEventId before onCreate runs. It drives the details request, chat sharing and
     * the outside share link.
     */
    private String eventId;
    /**
     * Holds the "business_id" string copied from the event JSON in setFields. It is matched
     * against business details results, compared with "235802" to switch the layout, and passed to
     * concierge requests.
     */
    private String bizId;
    /**
     * The business that hosts the event. It comes either from the local table in setFields or from
     * the business details handler. Its coordinates center both nearby searches and fill the
     * calendar location.
     */
    private ModelBusiness mBusiness;
    /**
     * Parsed event JSON. It is null when none was given or parsing failed, and only in that case
     * does onCreate request the details by id.
     */
    private JSONObject mEventSlug;
    private TextView moreInfoButton;
    private TextView conciergeButton;
    /**
     * Container of the nearby business cards, numbered 0 to 4. It stays hidden until a successful
     * search result arrives.
     */
    private LinearLayout bizLayout;
    /**
     * Reuses the same card layout as bizLayout for curated lists. Cards 3 and 4 are hidden, so
     * only cards 0 to 2 are used.
     */
    private LinearLayout listLayout;
    /**
     * The venue section, hidden only in the "235802" branch of getBusiness.
     */
    private LinearLayout venueLayout;
    private String mEventName;
    private SharedDateFormatter mShareDateFormatter;
    /**
     * Built only at the end of a successful setFields run. saveEvent does nothing while it is
     * null.
     */
    private ModelEvent eventObject;
    /**
     * Curated list objects in the order they were added. A list card's Integer tag is used as an
     * index into this list when the card is clicked.
     */
    private ArrayList<JSONObject> mLists;
    private CollapsingToolbarLayout collapsingToolbarLayout;
    /**
     * Kept so that getBusiness can find views that no other field holds.
     */
    private View mRootView;

    /**
     * Any parse error is printed and leaves mEventSlug null, so onCreate falls back to fetching
     * the event by id. To skip that fetch, call this before the fragment is created.
     */
    public void setEventSlug(String rawJSON) {
        try {
            mEventSlug = new JSONObject(rawJSON);
        } catch (Exception exc) {
            exc.printStackTrace();
            mEventSlug = null;
        }
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Whatever the outcome, the progress dialog is dismissed first, so the user is never left
     * behind it. The chat opens only for the concierge business id, with a success flag and both
     * channel fields present. Any other result just closes the dialog.
     */
    public void onEventMainThread(EventMultiChatInitiateFinished eventMultiChatInitiateFinished) {
        if (consejeroDialog.isShowing())
            consejeroDialog.dismiss();

        if (eventMultiChatInitiateFinished.mBusinessId.equals(SolomoApiConstant.CONCIERGE_BUSINESS_ID)
                && eventMultiChatInitiateFinished.mFlagOK
                && eventMultiChatInitiateFinished.mChannelName != null
                && eventMultiChatInitiateFinished.mChannelId != null) {
            // Start chat channel activity.
            Intent i = new Intent(getActivity(), PrototypeChatActivity.class);
            // The receiving activity must read these exact string keys.
            i.putExtra("PrototypeChatActivity.channel", eventMultiChatInitiateFinished.mChannelId);
            i.putExtra("PrototypeChatActivity.channel_name", eventMultiChatInitiateFinished.mChannelName);
            startActivityForResult(i, 0);
        }
    }

    /**
     * Results for any business other than bizId are ignored, so several fragments can share the
     * bus. On a match, the business is read back from the local table, which the details request
     * is expected to have filled. bizId must be numeric, or Integer.parseInt throws.
     */
    public void onEventMainThread(EventGetBusinessDetailsFinished event) {
        if (event.mFlagOK && event.mBusinessId.equals(bizId)) {
            fab.setVisibility(View.GONE);
            SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getActivity().getApplicationContext());
            SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Integer.parseInt(bizId));
            if (businessCursor != null) {
                if (businessCursor.getCount() > 0) {
                    // TODO: Make this behavior more elegant.
                    businessCursor.moveToFirst();
                    // Only the first row is used. mBusiness is set only when the cursor has at
                    // least one row.
                    mBusiness = businessCursor.getModelBusiness();

                    // Starts background processing of this business's properties, with the
                    // business id and 0 as arguments.
                    ChatServerIntentService
                            .startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(),
                                    mBusiness.getMiId(), 0);
                }

                // Closed whether or not a row was found, so the cursor is not leaked.
                businessCursor.close();
            }
            mBusinessName.setText(mBusiness.getName());
            ImageLoader.getInstance().displayImage(mBusiness.getFeaturedPhoto(), mImageBusiness);
            dirEventTextView.setText(mBusiness.getAddress1());
            // Search nearby businesses
            SharedPreferences sharedPrefs =
                    PreferenceManager.getDefaultSharedPreferences(getActivity());
            // Search radius setting stored under "search.distance". It is 5 when the user never
            // set it.
            int radiusType = sharedPrefs.getInt("search.distance", 5);

            // The object only carries starter code 0 into the request below and is not posted
            // anywhere here.
            EventBusinessSearchStarted eventBusinessSearchStarted = new EventBusinessSearchStarted();
            eventBusinessSearchStarted.mStarterCode = 0;

            // Nearby search for the "Restaurantes" category around the venue, sorted by
            // "relevance". The caller's class name is passed along with the other values. The
            // result comes back through EventBusinessSearchFinished.
            BusinessIntentService.startActionBusinessSearchRequest(
                    getActivity(),
                    new String[]{"Restaurantes"},
                    mBusiness.getLatitude(),
                    mBusiness.getLongitude(),
                    radiusType,
                    eventBusinessSearchStarted.mStarterCode,
                    true,
                    "relevance",
                    5,
                    this.getClass().toString());

            // Curated lists near the same point. The result comes back through
            // EventGetCuratedListsFinished.
            BusinessIntentService.startActionGetCuratedLists(getActivity().getApplicationContext(),
                    mBusiness.getLatitude(),
                    mBusiness.getLongitude());

        } else
            Log.i("EVENT", event.mFlagOK + "");

    }

    /**
     * Only the first successful payload is kept in mEventSlug, and the whole payload is stored,
     * not its nested "event" object. The fields themselves are filled from that nested "event"
     * object. A payload without "event" is printed and leaves the views unchanged.
     */
    public void onEventMainThread(EventEventDetailsRetrieved eventEventDetailsRetrieved) {
        if (eventEventDetailsRetrieved.mFlagOK) {
            if (mEventSlug == null)
                mEventSlug = eventEventDetailsRetrieved.mPayload;

            try {
                setFields(eventEventDetailsRetrieved.mPayload.getJSONObject("event"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Fills the nearby business cards with the search results, each ranked by its total content
     * count.
     */
    public void onEventMainThread(EventBusinessSearchFinished eventBusinessSearchFinished) {

        if (eventBusinessSearchFinished.mFlagOK) {

            // The section appears as soon as a successful result arrives, even if the list is
            // empty.
            bizLayout.setVisibility(View.VISIBLE);
            try {
                ArrayList<ModelBusiness> auxList =
                        eventBusinessSearchFinished.mBusinesses;

                // Sorts the result list held by the event in place, in descending order of
                // getTotalContent. For example, totals 3, 10 and 7 become 10, 7 and 3.
                Collections.sort(auxList, new Comparator<ModelBusiness>() {
                    @Override
                    public int compare(ModelBusiness a, ModelBusiness b) {
                        return b.getTotalContent() - a.getTotalContent();
                    }
                });

                for (int i = 0; i < auxList.size(); ++i) {

                    ModelBusiness biz = auxList.get(i);
                    CardView businessLayout;
                    TextView bizNameTextView;
                    ImageView bizImageView;
                    RatingBar bizRatingBar;

                    // Positions 0 to 4 map to cards faveBusiness0 to faveBusiness4. Any later
                    // position falls to the default case and writes card 0 again. With seven
                    // results, card 0 ends up showing the seventh business.
                    switch (i) {
                        case 0:
                            businessLayout = (CardView) bizLayout.findViewById(R.id.faveBusiness0);
                            bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView0);
                            bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView0);
                            bizRatingBar = (RatingBar) businessLayout.findViewById(R.id.BusinessRatingBar0);
                            break;
                        case 1:
                            businessLayout = (CardView) bizLayout.findViewById(R.id.faveBusiness1);
                            bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView1);
                            bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView1);
                            bizRatingBar = (RatingBar) businessLayout.findViewById(R.id.BusinessRatingBar1);
                            break;
                        case 2:
                            businessLayout = (CardView) bizLayout.findViewById(R.id.faveBusiness2);
                            bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView2);
                            bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView2);
                            bizRatingBar = (RatingBar) businessLayout.findViewById(R.id.BusinessRatingBar2);
                            break;
                        case 3:
                            businessLayout = (CardView) bizLayout.findViewById(R.id.faveBusiness3);
                            bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView3);
                            bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView3);
                            bizRatingBar = (RatingBar) businessLayout.findViewById(R.id.BusinessRatingBar3);
                            break;
                        case 4:
                            businessLayout = (CardView) bizLayout.findViewById(R.id.faveBusiness4);
                            bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView4);
                            bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView4);
                            bizRatingBar = (RatingBar) businessLayout.findViewById(R.id.BusinessRatingBar4);
                            break;
                        default:
                            businessLayout = (CardView) bizLayout.findViewById(R.id.faveBusiness0);
                            bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView0);
                            bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView0);
                            bizRatingBar = (RatingBar) businessLayout.findViewById(R.id.BusinessRatingBar0);
                            break;
                    }

                    // The tag carries the business id to the click listener. One shared listener
                    // per card then opens the right business.
                    businessLayout.setTag(biz.getMiId());

                    businessLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("xxx", v.getTag().toString());
                            Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                            i.putExtra("com.wellano.android.solomo.BUSINESS_ID", v.getTag().toString());
                            startActivityForResult(i, 0);
                        }
                    });
                    bizNameTextView.setText(biz.getName());
                    ImageLoader.getInstance().displayImage(biz.getFeaturedPhoto(), bizImageView);

                    // An empty rating shows 0 stars, and "4.5" shows 4.5 stars. Text that is not a
                    // number is printed and also shows 0.
                    String rating = biz.getRatingAverage();
                    if (rating.length() > 0) {
                        float conversion = 0;
                        try {
                            conversion = Float.valueOf(rating).floatValue();
                        } catch (NumberFormatException nfe) {
                            nfe.printStackTrace();
                        }
                        bizRatingBar.setRating(conversion);
                    }
                    else
                        bizRatingBar.setRating(0);

                }

            } catch (Exception e) {
                // Any other error stops the loop, and cards already filled keep their content.
                e.printStackTrace();
            }

        }
    }

    /**
     * Fills the list cards with the curated lists near the venue. mLists is rebuilt from scratch
     * on each successful result, so list card tags always index the newest data.
     */
    public void onEventMainThread(EventGetCuratedListsFinished eventGetCuratedListsFinished) {


        if (eventGetCuratedListsFinished.mFlagOK) {

            mLists.clear();
            listLayout.setVisibility(View.VISIBLE);
            JSONArray mCuratedLists = eventGetCuratedListsFinished.mLists;
            // Last saved curated lists string, read from preferences. It is used only when the
            // event carries no array.
            String stringSavedCuratedLists = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("curated_lists_blob_v2", null);
            try {
                if (stringSavedCuratedLists != null && mCuratedLists == null) {
                    mCuratedLists = new JSONArray(stringSavedCuratedLists);
                }
                // Only three list cards are used, so the last two cards of the shared layout are
                // hidden.
                listLayout.findViewById(R.id.faveBusiness3).setVisibility(View.GONE);
                listLayout.findViewById(R.id.faveBusiness4).setVisibility(View.GONE);
                if (mCuratedLists != null) {

                    int length = mCuratedLists.length();


                    // Each item has its own try block, so a malformed list is printed and skipped
                    // while the rest still fill their cards.
                    for (int idx = 0; idx < length; idx++) {

                        try {

                            JSONObject mObject = mCuratedLists.getJSONObject(idx);

                            Log.i("TELEFONO", mObject.toString());
                            // The list is added before its card is filled. A card that fails to
                            // fill still leaves its list in mLists.
                            mLists.add(mObject);
                            CardView businessLayout;
                            TextView bizNameTextView;
                            ImageView bizImageView;

                            // Indexes 0 to 2 map to the three visible cards. Any later index falls
                            // to the default case and overwrites card 0. Rating bars are hidden
                            // because lists have no rating.
                            switch (idx) {
                                case 0:
                                    businessLayout = (CardView) listLayout.findViewById(R.id.faveBusiness0);
                                    bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView0);
                                    bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView0);
                                    businessLayout.findViewById(R.id.BusinessRatingBar0).setVisibility(View.GONE);
                                    break;
                                case 1:
                                    businessLayout = (CardView) listLayout.findViewById(R.id.faveBusiness1);
                                    bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView1);
                                    bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView1);
                                    businessLayout.findViewById(R.id.BusinessRatingBar1).setVisibility(View.GONE);
                                    break;
                                case 2:
                                    businessLayout = (CardView) listLayout.findViewById(R.id.faveBusiness2);
                                    bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView2);
                                    bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView2);
                                    businessLayout.findViewById(R.id.BusinessRatingBar2).setVisibility(View.GONE);
                                    break;
                                default:
                                    businessLayout = (CardView) listLayout.findViewById(R.id.faveBusiness0);
                                    bizNameTextView = (TextView) businessLayout.findViewById(R.id.BusinessNameTextView0);
                                    bizImageView = (ImageView) businessLayout.findViewById(R.id.businessImageView0);
                                    businessLayout.findViewById(R.id.BusinessRatingBar0).setVisibility(View.GONE);
                                    break;
                            }

                            // The boxed Integer index is cast back in onClick to fetch the list
                            // from mLists.
                            businessLayout.setTag(idx);

                            businessLayout.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The full list JSON is passed as text. The details screen
                                    // receives the whole list, not just an id.
                                    String list = mLists.get((Integer) v.getTag()).toString();
                                    Intent i = new Intent(getActivity(), CuratedListDetailsActivity.class);
                                    i.putExtra(CuratedListDetailsFragment.EXTRA_LIST, list);
                                    startActivityForResult(i, 0);
                                }
                            });

                            // The card image is the "featured_photo" of the first business's
                            // "biz_v2" object. An empty "businesses" array throws after the name
                            // is already shown, so that card keeps its name without a new image.
                            JSONArray businessArray = mObject.getJSONArray("businesses");
                            String name = mObject.getString("name");
                            bizNameTextView.setText(name);
                            JSONObject jsonHash = businessArray.getJSONObject(0);
                            JSONObject jsonBiz = jsonHash.getJSONObject("biz_v2");
                            ImageLoader.getInstance().displayImage(jsonBiz.getString("featured_photo"), bizImageView);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (Exception e) {
                // Catches failures from parsing the saved preferences string and from finding the
                // card views.
                e.printStackTrace();
            }
        }
    }


    /**
     * Registers with the bus here and unregisters in onDestroy, so the handlers receive results
     * for the fragment's whole lifetime. The fetch by id is sent only when an id was set and no
     * JSON was supplied. The session token and user id are passed as they are and may be null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mLists = new ArrayList<>();

        // Built once and shared by both concierge click listeners and the chat result handler.
        consejeroDialog = new ProgressDialog(getActivity());
        consejeroDialog.setMessage(getString(R.string.dialog_consejero));

        mShareDateFormatter = new SharedDateFormatter(
                getActivity().getApplicationContext());

        EventBus.getDefault().register(this);

        if (eventId != null
                && mEventSlug == null) {

            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("remember_token", null);
            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("id", null);
            BusinessIntentService.startActionGetEventDetails(getActivity(),
                    userId,
                    sessionToken,
                    eventId);
        }


    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Inflates the layout and finds every view before setFields can use them. The host must be an
     * AppCompatActivity for the toolbar casts to succeed.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.event_detail_fragment, container, false);
        mRootView = v;

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        fab = (FloatingActionButton) v.findViewById(R.id.fab_consejero);
        venueLayout = (LinearLayout) v.findViewById(R.id.layoutbiz);

        collapsingToolbarLayout = (CollapsingToolbarLayout) v.findViewById(R.id.collapsing_toolbar);

        mImageView = (ImageView) v.findViewById(R.id.eventImageView);

        moreInfoButton = (TextView) v.findViewById(R.id.eventUrlButton);
        conciergeButton = (TextView) v.findViewById(R.id.eventConciergeButton);

        nameTextView = (TextView) v.findViewById(R.id.eventNameTextView);
        priceTextView = (TextView) v.findViewById(R.id.eventPriceTextView);
        longDescriptionTextView = (TextView) v.findViewById(R.id.eventLongDescriptionTextView);
        phoneTextView = (TextView) v.findViewById(R.id.eventPhoneTextView);
        startTextView = (TextView) v.findViewById(R.id.eventStartTextView);
        eventUrlTextView = (TextView) v.findViewById(R.id.eventUrlTextView);
        dirEventTextView = (TextView) v.findViewById(R.id.txtDirVenue);


        bizLayout = (LinearLayout) v.findViewById(R.id.list_fav_biz);
        listLayout = (LinearLayout) v.findViewById(R.id.list_fav_lists);
        // Both sections stay hidden until their search results arrive.
        bizLayout.setVisibility(View.GONE);
        listLayout.setVisibility(View.GONE);

        // Title of the nearby business section. The list section's title is set later in
        // setFields, because it includes the event name.
        TextView listsName = (TextView) bizLayout.findViewById(R.id.faveListName);
        listsName.setText(R.string.event_nearby);


        btnSaveEvent = (Button) v.findViewById(R.id.btnSaveEvent);


        mBusinessName = (TextView) v.findViewById(R.id.list_item_user_name);
        mImageBusiness = (ImageView) v.findViewById(R.id.list_item_user_profile);

        // Without a stored "id" preference, the host, which must be a SingleFragmentActivity,
        // shows its login dialog. Otherwise the dialog is shown and a concierge request of type
        // "Event" is sent for bizId. The fab below does the same.
        conciergeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();

                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("id", null);
                if (userId == null)
                    sfa.showLoginDialog();
                else {
                    if (!consejeroDialog.isShowing())
                        consejeroDialog.show();
                    FragmentUtility fu = new FragmentUtility();
                    Log.i("CONS", "Biz id " + bizId);
                    fu.requestConcierge(getActivity(), bizId, "Event");
                }

            }
        });

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();

                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                        .getString("id", null);
                if (userId == null)
                    sfa.showLoginDialog();
                else {
                    if (!consejeroDialog.isShowing())
                        consejeroDialog.show();
                    FragmentUtility fu = new FragmentUtility();
                    Log.i("CONS", "Biz id " + bizId);
                    fu.requestConcierge(getActivity(), bizId, "Event");
                }

            }
        });

        btnSaveEvent.setOnClickListener(saveEventListener);


        // Does nothing until setFields has set bizId.
        v.findViewById(R.id.layout_business).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bizId != null) {

                    Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                    i.putExtra("com.wellano.android.solomo.BUSINESS_ID", bizId);
                    startActivityForResult(i, 0);

                }
            }
        });

        // Runs only after all views above are bound, because setFields writes into them.
        if (mEventSlug != null)
            setFields(mEventSlug);

        safeShowUpAsHome();

        return v;

    }

    @Override
    public void onCreateOptionsMenu(Menu menu,
                                    MenuInflater inflater) {
        inflater.inflate(R.menu.event_details,
                menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Returns true for the share and home items and leaves other items to the superclass. Home
     * finishes the hosting activity instead of navigating up.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc = true;

        switch (item.getItemId()) {
            case R.id.action_share:
                shareBusinessInChat();
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                rc = super.onOptionsItemSelected(item);
                break;
        }

        return rc;
    }

    /**
     * The popup is anchored to the share item's view, found in the activity. Sharing in chat
     * requires a stored user id, while sharing outside the app does not.
     */
    private void shareBusinessInChat() {

        View menuItemView = getActivity().findViewById(R.id.action_share);
        PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);

        MenuInflater inflater = popupMenu.getMenuInflater();
        inflater.inflate(R.menu.business_share, popupMenu.getMenu());

        // Setup the listener for when a menu item is clicked
        PopupMenu.OnMenuItemClickListener clickListener = new PopupMenu.OnMenuItemClickListener() {

            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.shareChat:
                        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getString("id", null);
                        if (userId == null)
                            ((SingleFragmentActivity) getActivity()).showLoginDialog();
                        else
                            selectedShareNow();
                        break;
                    case R.id.shareOutside:
                        selectedShareOutside();
                        break;
                }
                return true;
            }
        };

        popupMenu.setOnMenuItemClickListener(clickListener);

        popupMenu.show();

    }

    /**
     * Sends plain text through the system chooser. The text is a link built from eventId followed
     * by a fixed message.
     */
    private void selectedShareOutside() {


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, "https://miapp.example/events/" + eventId + " Vive #MiExperiencia con este gran evento");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);

    }

    /**
     * Opens the chat list on start fragment 2, carrying the event id and the share type "Event".
     * CLEAR_TOP brings back an existing chat list instead of stacking a new one. Nothing happens
     * without an event id.
     */
    private void selectedShareNow() {

        if (eventId != null) {
            // Go back to chat list to choose chat buddy
            Intent i = new Intent(getActivity(), PrototypeChatListActivity.class);
            i.putExtra("start_fragment", 2);
            i.putExtra("share_now", eventId);

            i.putExtra("share_now_type", "Event");
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(i, 0);
        }

    }


    /**
     * Requires bizId to be set, which setFields does first. For any id other than "235802", it
     * requests the business details by id and with the session token, and the result arrives in
     * the EventGetBusinessDetailsFinished handler. For "235802", the venue, phone, time, save and
     * more info views are hidden, and the concierge button is shown in their place.
     */
    private void getBusiness() {

        if (!bizId.equals("235802")) {
            fab.setVisibility(View.GONE);
            String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .getString("remember_token", null);
            BusinessIntentService.startActionGetBusinessDetails(getActivity(), bizId, sessionToken);
        } else {
            // This uses the view inflated in onCreateView, so it also works before that view is
            // returned.
            View auxView = mRootView.findViewById(R.id.viewLine);
            auxView.setVisibility(View.GONE);
            moreInfoButton.setVisibility(View.GONE);
            conciergeButton.setVisibility(View.VISIBLE);
            venueLayout.setVisibility(View.GONE);
            fab.setVisibility(View.GONE);
            startTextView.setVisibility(View.INVISIBLE);
            btnSaveEvent.setVisibility(View.GONE);
            phoneTextView.setVisibility(View.GONE);
        }
    }


    /**
     * Every key read with getString must be present, or a JSONException is thrown. Any failure in
     * this method finishes the host activity. Two payload shapes are accepted: "photo" or
     * "photo_url" for the image, and "end_date" or "end" for the end time.
     */
    private void setFields(JSONObject jsonPayload) {

        try {
            bizId = jsonPayload.getString("business_id");
            String photoUrl;
            if (jsonPayload.has("photo"))
                photoUrl = jsonPayload.getString("photo");
            else
                photoUrl = jsonPayload.getString("photo_url");
            final String nameEvent = jsonPayload.getString("name");
            String price = jsonPayload.getString("price");
            final String longDescription = jsonPayload.getString("short_description");
            final String phone = jsonPayload.getString("phone");
            final String startDateWithoutFormat = jsonPayload.getString("start");
            // Turns the raw start string into display text. The raw value is also kept for the
            // calendar insert.
            final String displayTime = mShareDateFormatter.formatDateEvent(startDateWithoutFormat);

            String dateEnd;
            if (jsonPayload.has("end_date"))
                dateEnd = jsonPayload.getString("end_date");
            else
                dateEnd = jsonPayload.getString("end");

            final String idBiz = jsonPayload.getString("business_id");
            final String url = jsonPayload.getString("url");

            ImageLoader.getInstance().displayImage(photoUrl, mImageView);
            TextView listsName = (TextView) listLayout.findViewById(R.id.faveListName);
            listsName.setText(getString(R.string.event_nearby_lists, nameEvent));
            nameTextView.setText(nameEvent);
            priceTextView.setText(price);
            longDescriptionTextView.setText(longDescription);
            eventUrlTextView.setText(url);

            // With the permission granted, the call starts at once. Otherwise the number is saved
            // in the static field and the permission is requested. The no-argument makeCall reads
            // that saved number.
            phoneTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (hasPermission())
                        makeCall(phone);
                    else {
                        saveNumber(phone);
                        askForPermission();
                    }
                }
            });


            if (phone == null) {

                if (mEventSlug.has("id"))
                    eventId = mEventSlug.getString("id");

                mEventSlug = null;

                String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                        .getString("remember_token", null);

                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                        .getString("id", null);
            }

            Log.i("Date", jsonPayload.getString("start"));
            startTextView.setText(displayTime);

            // Looks up the business in the local table by numeric id. A non-numeric id makes
            // Long.valueOf throw, which finishes the activity.
            SolomoBusinessTableAdapter solomoBusinessTableAdapter = new SolomoBusinessTableAdapter(getActivity().getApplicationContext());
            final ModelBusiness modelBusiness = solomoBusinessTableAdapter.getBusiness(Long.valueOf(idBiz));

            // Falls back to getBusiness when the business is not stored yet, or when it is the
            // "235802" business.
            if (modelBusiness == null || modelBusiness.getMiId().equals("235802")) {
                getBusiness();
            } else {
                // Starts the same searches as the business details handler, using the locally
                // stored business.
                fab.setVisibility(View.GONE);
                mBusiness = modelBusiness;
                mBusinessName.setText(mBusiness.getName());
                ImageLoader.getInstance().displayImage(mBusiness.getFeaturedPhoto(), mImageBusiness);
                dirEventTextView.setText(mBusiness.getAddress1());

                mBusiness.setLatitude(modelBusiness.getLatitude());
                mBusiness.setLongitude(modelBusiness.getLongitude());
                // Search nearby businesses
                SharedPreferences sharedPrefs =
                        PreferenceManager.getDefaultSharedPreferences(getActivity());
                int radiusType = sharedPrefs.getInt("search.distance", 5);

                EventBusinessSearchStarted eventBusinessSearchStarted = new EventBusinessSearchStarted();
                eventBusinessSearchStarted.mStarterCode = 0;

                BusinessIntentService.startActionBusinessSearchRequest(
                        getActivity(),
                        new String[]{"Restaurantes"},
                        mBusiness.getLatitude(),
                        mBusiness.getLongitude(),
                        radiusType,
                        eventBusinessSearchStarted.mStarterCode,
                        true,
                        "relevance",
                        5,
                        this.getClass().toString());
                BusinessIntentService.startActionGetCuratedLists(getActivity().getApplicationContext(),
                        mBusiness.getLatitude(),
                        mBusiness.getLongitude());
            }

            // modelBusiness may be null here, and onMoreInfoClick then uses an empty name.
            moreInfoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMoreInfoClick(modelBusiness, url);
                }
            });


            // Keeps the raw start and end strings. saveEvent parses them only when the user saves
            // the event.
            eventObject = new ModelEvent(photoUrl, nameEvent, price, phone, startDateWithoutFormat, dateEnd, longDescription, idBiz, url);
            // The save button is hidden for the "235802" business, matching the other views
            // getBusiness hides for it.
            if (!bizId.equals("235802"))
                btnSaveEvent.setVisibility(View.VISIBLE);
            else
                btnSaveEvent.setVisibility(View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
            getActivity().finish();
        }
    }

    /**
     * Being static, it is shared by every instance of this fragment in the process.
     */
    private static String phoneNumber;

    private void saveNumber(String number) {
        phoneNumber = number;
    }

    private String getPhoneNumber() {
        return phoneNumber;
    }

    private boolean hasPermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requested through the activity with request code 200, so the result is delivered to the
     * activity's permission callback.
     */
    private void askForPermission() {
        ActivityCompat.requestPermissions(this.getActivity(),
                new String[]{Manifest.permission.CALL_PHONE}, 200
        );
    }

    /**
     * The carrier name is only logged. A "+" is put before the number, so "525512345678" dials
     * "tel:+525512345678". A null or empty number shows a toast instead of calling.
     */
    public void makeCall(String nPhone) {
        TelephonyManager manager = (TelephonyManager) this.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();
        if (nPhone != null && !nPhone.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            Log.i("TELEFONO", nPhone + " carrier: " + carrierName);
            callIntent.setData(Uri.parse("tel:+" + nPhone));
            startActivity(callIntent);
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.error_no_phone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same as makeCall(String), but dials the number stored by saveNumber.
     */
    public void makeCall() {
        String phone = getPhoneNumber();
        if (phone != null && !phone.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            Log.i("TELEFONO", phone);
            callIntent.setData(Uri.parse("tel:+" + phone));
            startActivity(callIntent);
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.error_no_phone), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only a URL longer than three characters is opened. For example, "abc" shows the no web
     * toast. The page title is the business name, or an empty string without a business.
     */
    private void onMoreInfoClick(ModelBusiness modelBusiness, String url) {

        if (url != null && url.length() > 3) {

            WebWrapper webWrapper = new WebWrapper();
            String name = "";
            if (modelBusiness != null) {
                name = modelBusiness.getName();
            }
            webWrapper.viewUrl(getActivity(), url, name);
        } else {
            Toast.makeText(getContext(), getResources().getString(R.string.error_no_web), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A field rather than an anonymous listener, so the button is wired to saveEvent in one place.
     */
    View.OnClickListener saveEventListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveEvent(v);
        }
    };

    /**
     * Does nothing until setFields has built eventObject.
     */
    public void saveEvent(View v) {

        if (eventObject != null) {

            try {

                // No time zone is set, so the times are read in the device's default zone.
                // parse(String) ignores any text after the milliseconds.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

                Date beginTime = null;
                Date endTime = null;

                beginTime = dateFormat.parse(eventObject.getStart());
                endTime = dateFormat.parse(eventObject.getEnd());

                Intent intent = new Intent(Intent.ACTION_INSERT)
                        .setData(CalendarContract.Events.CONTENT_URI)
                        .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTime())
                        .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTime())
                        .putExtra(CalendarContract.Events.HAS_ALARM, true)
                        .putExtra(CalendarContract.Events.TITLE, eventObject.getName())
                        .putExtra(CalendarContract.Events.DESCRIPTION, eventObject.getDescription());
                // The location is written as "latitude, longitude" text only when the business is
                // known.
                if (mBusiness != null)
                    intent.putExtra(CalendarContract.Events.EVENT_LOCATION, mBusiness.getLatitude() + ", " + mBusiness.getLongitude());
                startActivity(intent);

            } catch (ParseException e) {
                // A start or end in another format is only logged, and no calendar screen opens.
                Log.e("EVENT", e.toString());
            }
        }
    }

}
