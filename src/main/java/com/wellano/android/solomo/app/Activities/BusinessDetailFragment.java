/*
 * Shows one business as a list: a header with its name, address, category, photo, rating and
 * filter buttons, followed by a feed of its photos, deals, reviews, events and blogs. onCreate
 * calls setBusiness, which reads the id from the arguments and looks it up in the local table.
 * When the row is missing it requests the details from BusinessIntentService, and
 * EventGetBusinessDetailsFinished fills the views later. ChatServerIntentService builds the feed
 * and returns it as EventProcessingBusinessMessagesFinished, which refills mFrankenFeed for
 * ActivityAdapter. The map marker waits for both onResume and onMapReady, in either order, and
 * EventBus delivery runs from the end of onCreate until onDestroy.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventAddBizToFaveListFinished;
import com.wellano.android.solomo.app.Events.EventAddBizToFaveListStarted;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateFinished;
import com.wellano.android.solomo.app.Events.EventMultiChatInitiateStarted;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventProcessingBusinessMessagesFinished;
import com.wellano.android.solomo.app.Events.EventReviewDone;
import com.wellano.android.solomo.app.Events.EventUserWantsToCall;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.PhotoTakerInterface;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own PopupCallback: onCreate passes this to setCallback, so the header's save button
 * reaches selectedSave through the weak reference, and the share popup calls selectedShareNow and
 * selectedShareOutside directly. EventBus finds the methods named onEventMainThread by name and
 * runs them on the main thread, so they may touch views.
 */
public class BusinessDetailFragment extends BaseListFragment implements OnMapReadyCallback, PopupCallback, View.OnClickListener {
    static final String TAG = "BizDetailV2Fragment";
    /**
     * Key for reading the business id from the fragment arguments in setBusiness, and for passing
     * it to the review and information screens.
     */
    public static final String EXTRA_BUSINESS_ID = "com.wellano.android.solomo.BUSINESS_ID";
    /**
     * Key for the business name sent with the id; it is added only when mBusiness is loaded.
     */
    public static final String EXTRA_BUSINESS_NAME = "com.wellano.android.solomo.BUSINESS_NAME";
    public static final String EXTRA_BUSINESS_RATING = "com.wellano.android.solomo.CURRENT_RATING";
    /**
     * Host activity, cast in onAttach. addPicture calls it to take a photo, and after onDetach it
     * is null, so that call is skipped.
     */
    private PhotoTakerInterface mCallback;
    /**
     * Held weakly so the stored callback is not kept reachable by this field. The save button
     * checks both the reference and its target before calling selectedSave, and shows a toast
     * otherwise.
     */
    private WeakReference<PopupCallback> mCallbackReference;
    private static final String EXTRA_BUNDLE_BUSINESS_INFO = "com.wellano.android.solomo.BUSINESS_INFO";
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mRatingCount;
    private TextView mCategoryTextView;
    private ImageView mImageView;
    private RatingBar mRatingBarReview;

    private Button mButtonShowAll;
    private Button mButtonShowPhotosOnly;
    private Button mButtonShowEventsOnly;
    private Button mButtonShowRatingsOnly;
    private Button mButtonShowDealsOnly;
    private Button mButtonShowBlogsOnly;

    private ProgressBar loader;

    private LinearLayout mReviewButton;

    /**
     * Backing list for ActivityAdapter. It is created once in onCreate and afterwards only cleared
     * and refilled, so the adapter always works on this same list; assigning a new list to the
     * field would leave the adapter showing the old one.
     */
    private ArrayList<ModelActivity> mFrankenFeed;
    /**
     * Null until setBusiness finds the row in the local table; most handlers check it before use.
     */
    private ModelBusiness mBusiness;
    /**
     * Set from the arguments on every setBusiness call. Events for other business ids are ignored
     * by comparing against it.
     */
    private String mBusinessId;
    /**
     * Empty-view text for the active filter, taken from convertActivityType. It stays "" until a
     * filter button is pressed, and while it is "" a feed refresh does not set the empty-view
     * text.
     */
    private String type;
    /**
     * Null until onMapReady delivers the map.
     */
    private GoogleMap mGoogleMap;
    private SupportMapFragment mMapFragment;
    /**
     * Set in onResume. Together with mGoogleMap it gates setupMap, so the marker waits for
     * whichever of onResume and onMapReady comes last.
     */
    private boolean mOnResumeCalled;
    // --------------------------------------------------
    private void toggleButtonVisibility(boolean flagVisible) {
        // GONE rather than INVISIBLE, so hidden filter buttons take no space in the header; the
        // same value is applied to all six buttons.
        int Visibility = View.GONE;
        if(flagVisible) {
            Visibility = View.VISIBLE;
        }

        mButtonShowAll.setVisibility(Visibility);
        mButtonShowPhotosOnly.setVisibility(Visibility);
        mButtonShowEventsOnly.setVisibility(Visibility);
        mButtonShowRatingsOnly.setVisibility(Visibility);
        mButtonShowDealsOnly.setVisibility(Visibility);
        mButtonShowBlogsOnly.setVisibility(Visibility);
    }
    // --------------------------------------------------
    public void onEventMainThread(EventGetBusinessDetailsFinished event) {
        // Only a successful result for the id on screen is used. setBusiness queries the local
        // table again and, if the row is now present, fills mBusiness; if it is still absent,
        // setBusiness requests the details again. The views and map are then refreshed from
        // whatever mBusiness holds.
        if(event.mFlagOK && event.mBusinessId.equals(mBusinessId)) {
            setBusiness();
            setDisplayValues();
            setupMap();

            if(mBusiness != null) {
                // Rebuilds the feed with filter code 0, the same code the All button sends.
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 0);
            }
        }
    }
    // --------------------------------------------------
    public void onEventMainThread(EventAddBizToFaveListFinished event) {
        // Success and failure are both reported as toasts; the failure toast stays on screen
        // longer.
        if(event.mFlagOK) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.favorite_saved), Toast.LENGTH_SHORT).show();
            if(event.mBusinessId != null) {
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getString(R.string.favorite_not_saved), Toast.LENGTH_LONG).show();
        }
    }
    // --------------------------------------------------
    private boolean saveFaveOnServer() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String stringSavedFavorites = settings.getString("favorites_blob_v2", null);
        final ArrayList<JSONObject> mFavoritesList = new ArrayList<JSONObject>();
        JSONArray arrayFaveLists = new JSONArray();
        try {
            arrayFaveLists = new JSONArray(stringSavedFavorites);
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        JSONObject shortcutObj;
        int length = arrayFaveLists.length();
        // An element that is not a JSON object throws inside the loop and is skipped. The picker
        // therefore shows only the valid entries, and an index chosen in the dialog matches
        // mFavoritesList.
        for(int idx = 0; idx < length; ++idx) {
            try {
                shortcutObj = arrayFaveLists.getJSONObject(idx);
                mFavoritesList.add(shortcutObj);
            }catch (Exception ex){ex.printStackTrace();}
        }

        showListsDialog(mFavoritesList);

        return true;
    }
    /**
     * The adapter gets the same list that the click handler indexes, so which maps straight to an
     * entry. With three lists, which 0 to 2 picks a list and which 3 is the extra item.
     */
    private void showListsDialog(final ArrayList<JSONObject> mFavoritesList) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(), R.style.MiDialog);
        builder.setTitle(R.string.title_dialog_add_list);
        builder.setAdapter(new PlaylistDialogAdapter(getActivity(), mFavoritesList), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is index of item selected
                if(which == mFavoritesList.size()) {
                    // the item after the lists is "new list": ask for a name for the new list
                    NewSavedListDialogFragment dialogFragment = new NewSavedListDialogFragment();
                    dialogFragment.show(getActivity().getFragmentManager(), "newlist");
                } else {
                    // add this business to the selected list on the server
                    if(mBusinessId != null) {
                        JSONObject object = mFavoritesList.get(which);
                        try {
                            // The list id is read from the object's id key. If that key is missing
                            // or not a number, getInt throws, and the catch skips both the request
                            // and the started event.
                            int listId = object.getInt("id");
                            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            String token = settings.getString("remember_token", null);
                            // The request runs in UserAccountService; its outcome returns later as
                            // EventAddBizToFaveListFinished, handled above.
                            UserAccountService.startActionFaveListAddBiz(getActivity(), token, String.valueOf(listId), mBusinessId);

                            EventAddBizToFaveListStarted eventAddBizToFaveListStarted = new EventAddBizToFaveListStarted();
                            eventAddBizToFaveListStarted.mBusinessId = mBusinessId;
                            // Posted so other subscribers learn that an add has begun for this
                            // business id.
                            EventBus.getDefault().post(eventAddBizToFaveListStarted);
                        } catch(Exception ex) {ex.printStackTrace();}

                    }

                }

            }
        });
        builder.show();

    }

    @Override
    public void onClick(View v){
    }
    // --------------------------------------------------
    @Override
    public void selectedSave() {
        // Does nothing until the business is loaded, so the list picker never opens for a business
        // whose row was not found.
        if(mBusiness != null) {
            saveFaveOnServer();
        }
    }
    // --------------------------------------------------
    @Override
    public void selectedShareNow() {
        if(mBusiness != null) {
            // Opens the chat list with the business id and the type Business, so the chosen chat
            // receives this business as a shared item; start_fragment 2 is passed through
            // unchanged.
            Intent i = new Intent(getActivity(), PrototypeChatListActivity.class);
            i.putExtra("start_fragment", 2);

            i.putExtra("share_now", mBusinessId);
            i.putExtra("share_now_type", "Business");
            startActivityForResult(i, 0);
        }
    }
    // --------------------------------------------------
    @Override
    public void selectedShareOutside() {
        // Unlike selectedShareNow, this needs neither a loaded business nor a login. The
        // plain-text message is built from mBusinessId alone and handed to whichever app the
        // system offers for ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,"https://app.example/businesses/"+mBusinessId+" Vive #MiExperiencia con este gran negocio");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }
    public void onEventMainThread(EventMultiChatInitiateFinished event) {
        // Only failures lead to an action here. Without the interrogate flag, the host's
        // askAboutConcierge runs if the fragment is still attached; with the flag, it runs only
        // when the event carries a message. Both branches cast the host to BusinessDetailActivity,
        // so this fragment must live in that activity.
        if(!event.mFlagOK) {
            if(!event.mFlagInterrogate) {
                if (getActivity() != null) {
                    BusinessDetailActivity activity = ( BusinessDetailActivity)getActivity();
                    activity.askAboutConcierge();
                }
            } else {
                if(event.mMessage != null) {
                    BusinessDetailActivity activity = ( BusinessDetailActivity)getActivity();
                    activity.askAboutConcierge();
                }
            }
        }
    }
    public void onEventMainThread(EventUserWantsToCall event) {
        // ACTION_CALL dials without a further confirmation, so it needs the CALL_PHONE grant.
        // Without the grant, only the permission request starts, and this handler does not place
        // the call afterwards.
        if ( hasPermission() ) {
            // An empty phone string places no call and shows nothing.
            if (mBusiness != null && mBusiness.getPhone1().length() > 0) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                Log.i("TELEFONO", mBusiness.getPhone1());
                callIntent.setData(Uri.parse("tel:" + mBusiness.getPhone1()));
                startActivity(callIntent);
            }
        } else {
            askForPermission();
        }
    }
    // --------------------------------------------------
    public void onEventMainThread(EventProcessingBusinessMessagesFinished eventProcessingBusinessMessagesFinished) {
        // Replaces the feed with the processed messages, but only for this business. The loader is
        // hidden on every successful result for this id, even when type is still "" and the
        // empty-view text is not set.
        if (eventProcessingBusinessMessagesFinished.mFlagOK) {
            if(eventProcessingBusinessMessagesFinished.mBusinessId.equals(mBusinessId)) {
                mFrankenFeed.clear();
                mFrankenFeed.addAll(eventProcessingBusinessMessagesFinished.mMessageList);
                loader.setVisibility(View.GONE);
                ActivityAdapter adapter = (ActivityAdapter) getListAdapter();
                if (!type.isEmpty())
                {
                    if (type.length() > 0) {
                        adapter.setTypeEmptyView(type);
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Maps a ModelActivity type constant to the text shown when that filter yields nothing. Any
     * value that matches none of the five cases gets the generic empty_content text.
     */
    private String convertActivityType (int activityType){
        String toReturn;
        switch (activityType){
            case ModelActivity.ACTIVITY_TYPE_PHOTO:
                toReturn = getResources().getString(R.string.empty_pictures);
                break;
            case ModelActivity.ACTIVITY_TYPE_DEAL:
                 toReturn = getResources().getString(R.string.empty_deals);
                break;
            case ModelActivity.ACTIVITY_TYPE_REVIEW:
                toReturn = getResources().getString(R.string.empty_reviews);
                break;
            case ModelActivity.ACTIVITY_TYPE_EVENT:
                toReturn = getResources().getString(R.string.empty_events);
                break;
            case ModelActivity.ACTIVITY_TYPE_BLOG:
                toReturn = getResources().getString(R.string.empty_blogs);
                break;
            default:
                toReturn = getResources().getString(R.string.empty_content);
                break;
        }

        return toReturn;
    }

    private void askForPermission() {
        // Requested through the host activity, so the grant result goes to the activity's
        // permission callback, tagged with BusinessDetailActivity.REQUEST_PERMISSION_PHONE_CALL,
        // and not to this fragment.
        ActivityCompat.requestPermissions(getActivity(), new String[] {Manifest.permission.CALL_PHONE}, BusinessDetailActivity.REQUEST_PERMISSION_PHONE_CALL);
    }

    private boolean hasPermission() {
        // Checked on every call because the user can revoke the permission at any time.
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }

    // --------------------------------------------------
    public void onEventMainThread(EventPhotoUploadFinished eventPhotoUploadFinished) {
        // Only uploads of type b are handled; uploads of any other type are ignored here.
        if(eventPhotoUploadFinished.mUploadType.equals("b")) {
            if (eventPhotoUploadFinished.mFlagOK == false) {
                int stringId = R.string.PhotoUploadFail;
                Toast.makeText(getActivity(), getActivity().getString(stringId), Toast.LENGTH_LONG).show();

            } else {
                // After a successful upload, the business is reloaded and its feed rebuilt so the
                // new photo can appear; the id passed comes from the model, not from mBusinessId.
                setBusiness();
                if(mBusiness != null) {
                    ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusiness.getMiId(), 0);
                }
            }
        }
    }
    // --------------------------------------------------
    public void onEventMainThread(EventReviewDone eventReviewDone) {
        // On a successful review of this business, the business is reloaded so the rating values
        // refresh, then its feed is rebuilt. Nothing happens while mBusiness is not set.
        if(eventReviewDone.flagOK) {
            if(mBusiness != null && eventReviewDone.mReviewSubjectId.equals(mBusiness.getMiId())) {
                setBusiness();
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusiness.getMiId(), 0);
            }
        }
    }
    // --------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        // The host must implement PhotoTakerInterface. Otherwise attaching fails at once with a
        // ClassCastException naming the activity, rather than later when a photo is requested.
        super.onAttach(activity);
        
        //require implementation of PhotoTakerInterface
        try {
            mCallback = (PhotoTakerInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement PhotoTakerInterface");
        }
    }
    // --------------------------------------------------
    @Override
    public void onDetach() {
        super.onDetach();
        
        // Cleared so that addPicture does nothing once the fragment has no host.
        mCallback = null;
    }
    // --------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Pairs with the register call at the end of onCreate. Without it, EventBus would keep
        // delivering events to a destroyed fragment and keep it reachable.
        EventBus.getDefault().unregister(this);
    }
    // --------------------------------------------------
    private void setDisplayValues() {
        if(mBusiness != null) {
            if(mBusiness.getName() != null) {
                mNameTextView.setText(mBusiness.getName());
            }

            if(mBusiness.getAddress1() != null) {
                mAddressTextView.setText(mBusiness.getAddress1());
            }

            if(mBusiness.getCategoryString() != null) {
                mCategoryTextView.setText(mBusiness.getCategoryString());
            }

            if(mBusiness.getFeaturedPhoto() != null && mBusiness.getFeaturedPhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(mBusiness.getFeaturedPhoto(), mImageView);
            }

            float floatAverage = 0;

            if(mBusiness.getRatingAverage() != null && mBusiness.getRatingAverage().length() > 0) {
                // An empty or missing average leaves the bar at 0 stars, and "4.5" becomes 4.5
                // stars. A value that is not a number throws NumberFormatException here.
                floatAverage = Float.parseFloat(mBusiness.getRatingAverage());
            }
            mRatingBarReview.setRating(floatAverage);
            String ratingsFormat = getString(R.string.ratings_count_format);
            MessageFormat messageFormat = new MessageFormat(ratingsFormat);
            // The count string is parsed to an int and passed as argument {0} of the
            // ratings_count_format pattern, so "12" fills that argument with 12. MessageFormat
            // groups digits by locale, so 1200 can appear as 1,200. An empty or null count throws
            // NumberFormatException.
            mRatingCount.setText(messageFormat.format(new Object[] {Integer.parseInt(mBusiness.getRatingCount())}));
        }
        mReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Click en Review");
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String userId = settings.getString("id", null);

                // No id in preferences means no one is logged in, so the login dialog is shown
                // instead of the review screen; the host must be a SingleFragmentActivity for this
                // cast.
                if(userId == null) {
                    ((SingleFragmentActivity) getActivity()).showLoginDialog();

                } else {
                    Intent i = new Intent(getActivity(), ReviewActivity.class);

                    i.putExtra("ReviewActivity.isBiz", true);
                    i.putExtra(EXTRA_BUSINESS_ID, mBusinessId);
                    if (mBusiness != null) {
                        i.putExtra(EXTRA_BUSINESS_NAME, mBusiness.getName());
                    }
                    startActivityForResult(i, 0);
                }
            }
        });
    }
    // --------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the screen from two layouts. The fragment body holds the toolbar, progress bar,
        // FAB and list; a separate header holds the business details and filter buttons and
        // becomes the list's first row.
        View v = inflater.inflate(R.layout.business_detail_fragment, container, false);
        // Inflated with no parent because ListView.addHeaderView attaches it, which is why every
        // header view below is found through header rather than v.
        View header = inflater.inflate(R.layout.business_detail_header, null,false);
        loader = (ProgressBar)v.findViewById(R.id.progressBar);

        // Reset here, so the first feed result after the view is built sets no empty-view text
        // until a filter is chosen.
        type = "";

        mNameTextView = (TextView)header.findViewById(R.id.business_detail_nameTextView);

        LinearLayout mMoreInfo = (LinearLayout) header.findViewById(R.id.btnInfo);
        mMoreInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(TAG, "Click en Informaci\u00f3n");

                // Opens the information screen only while a network is available; otherwise the
                // click does nothing.
                if(((SingleFragmentActivity) getActivity()).isNetworkAvailable()) {
                    Intent i = new Intent(getActivity(), BusinessDetailEnhanceActivity.class);

                    i.putExtra(EXTRA_BUSINESS_ID, mBusinessId);
                    if (mBusiness != null) {
                        i.putExtra(EXTRA_BUSINESS_NAME, mBusiness.getName());
                    }
                    startActivityForResult(i, 0);
                }
            }
        });

        mReviewButton = (LinearLayout) header.findViewById(R.id.reviewLy);
        LinearLayout mFavorite = (LinearLayout) header.findViewById(R.id.savely);
        mFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String userId = settings.getString("id", null);

                if(userId == null) {
                    ((SingleFragmentActivity) getActivity()).showLoginDialog();

                } else {
                    Log.e(TAG, "Click en Favoritos");
                    // The fragment registered itself through setCallback in onCreate, so this
                    // normally reaches selectedSave on this same fragment.
                    if ((mCallbackReference != null) && (mCallbackReference.get() != null)) {
                        mCallbackReference.get().selectedSave();
                    } else {
                        Toast.makeText(getActivity(), "callback null", Toast.LENGTH_LONG).show();
                        Log.i(TAG, "Callback null");
                    }
                }
            }
        });
        final FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.one_on_one_chat_with_business);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAddressTextView = (TextView)header.findViewById(R.id.business_detail_addressTextView);
        mImageView = (ImageView)header.findViewById(R.id.business_detail_primaryimageView);


        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String userId = settings.getString("id", null);

                if(userId == null) {
                    // show login dialog
                    ((SingleFragmentActivity) getActivity()).showLoginDialog();

                } else {
                    if (mBusinessId != null) {
                        BusinessDetailActivity activity = (BusinessDetailActivity)getActivity();
                        // With no network, the tap does nothing. The cast to
                        // BusinessDetailActivity happens before the null check, so any other kind
                        // of host throws ClassCastException here.
                        if ( activity != null && activity.isNetworkAvailable() ) {
                            String token = settings.getString("remember_token", null);

                            // Starts a chat with the business through the chat service, with the
                            // last two arguments null. The result comes back as
                            // EventMultiChatInitiateFinished, handled above.
                            ChatServerIntentService.startActionCustomerMultichatInitiate(getActivity(), token, userId, mBusinessId, null, null);

                            EventMultiChatInitiateStarted event = new EventMultiChatInitiateStarted();
                            event.mBusinessId = mBusinessId;
                            EventBus.getDefault().post(event);
                        }
                    }
                }
            }
        });

        mRatingBarReview =(RatingBar)header.findViewById(R.id.ratingBarReview);
        mRatingCount = (TextView) header.findViewById(R.id.ratingCount);

        mCategoryTextView = (TextView)header.findViewById(R.id.business_detail_categoryTextView);
        // Called before the filter buttons are looked up. It uses only the text views, rating
        // views and review button assigned above, and fills them if onCreate already found
        // mBusiness.
        setDisplayValues();



        // The map fragment in R.id.mapview is reused when the view is created again. The map
        // arrives asynchronously in onMapReady.
        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.mapview);
        if (mMapFragment == null) {
            mMapFragment = SupportMapFragment.newInstance();
            FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
            fragmentTransaction.add(R.id.mapview, mMapFragment);
            fragmentTransaction.commit();
        }

        mMapFragment.getMapAsync(this);

        //toggling
        mButtonShowAll = (Button) header.findViewById(R.id.buttonShowAllActivity);
        // Each filter button sets type to its empty-view text, asks the chat service to rebuild
        // the feed with its own filter code, and highlights itself through btnSelected. The All
        // button passes the literal 8 to convertActivityType, so its text is whichever case 8
        // matches, or empty_content when none does, and it sends filter code 0.
        mButtonShowAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = convertActivityType(8);
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 0);
                btnSelected(v.getId());
            }
        });

        mButtonShowPhotosOnly = (Button) header.findViewById(R.id.buttonShowPhotos);
        mButtonShowPhotosOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = convertActivityType(ModelActivity.ACTIVITY_TYPE_PHOTO);
                // Photos send filter code 2; the buttons below send 4 for events, 1 for deals, 8
                // for ratings and 16 for blogs.
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 2);
                btnSelected(v.getId());
            }
        });

        mButtonShowEventsOnly = (Button) header.findViewById(R.id.buttonShowEvents);
        mButtonShowEventsOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // These four buttons highlight before setting type. The order has no effect,
                // because btnSelected only changes colors.
                btnSelected(v.getId());
                type = convertActivityType(ModelActivity.ACTIVITY_TYPE_EVENT);
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 4);
            }
        });

        mButtonShowDealsOnly = (Button) header.findViewById(R.id.buttonShowDeals);
        mButtonShowDealsOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSelected(v.getId());
                type = convertActivityType(ModelActivity.ACTIVITY_TYPE_DEAL);
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 1);
            }
        });

        mButtonShowRatingsOnly = (Button) header.findViewById(R.id.buttonShowRatings);
        mButtonShowRatingsOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSelected(v.getId());
                type = convertActivityType(ModelActivity.ACTIVITY_TYPE_REVIEW);
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 8);
            }
        });

        mButtonShowBlogsOnly = (Button) header.findViewById(R.id.buttonShowBlogs);
        mButtonShowBlogsOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btnSelected(v.getId());
                type = convertActivityType(ModelActivity.ACTIVITY_TYPE_BLOG);
                ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusinessId, 16);
            }
        });

        //listView decoration
        ListView listView = (ListView) v.findViewById(android.R.id.list);
        // The header becomes list position 0, which is why onListItemClick subtracts one; it
        // scrolls away with the feed.
        listView.addHeaderView(header);
         listView.setOnScrollListener(new ListView.OnScrollListener() {
            private int mLastFirstVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the first visible row with the one seen at the last callback. Moving
                // from row 2 to row 3 hides the FAB, moving back to row 2 shows it, and an
                // unchanged row leaves it alone. mLastFirstVisibleItem starts at 0.
                if (mLastFirstVisibleItem < firstVisibleItem)
                {
                    //checking for the visibility of the FAB
                    if (fab.getVisibility()==View.VISIBLE)
                    {
                        fab.hide();
                    }
                    Log.i("SCROLLING DOWN","TRUE");
                }
                if (mLastFirstVisibleItem > firstVisibleItem)
                {       if(fab.getVisibility()!=View.VISIBLE)
                {
                    fab.show();
                }
                    Log.i("SCROLLING UP","TRUE");
                }
                mLastFirstVisibleItem=firstVisibleItem;
            }
        });

        return v;
    }

    /**
     * Resolves the business for the id in the arguments. A row in the local table sets mBusiness
     * and starts the feed build. Otherwise the details are requested from BusinessIntentService,
     * and the result arrives as EventGetBusinessDetailsFinished. mBusiness is never cleared here,
     * so a missing row keeps any earlier value.
     */
    private void setBusiness() {
        boolean foundBusiness = false;
        
        mBusinessId = (String)getArguments().getSerializable(EXTRA_BUSINESS_ID);

        if(mBusinessId != null) {
            // commit writes synchronously, so the last-viewed id is stored before the method goes
            // on.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("biz_last_viewed", mBusinessId).commit();
            try {
                SolomoBusinessTableAdapter sbta = new SolomoBusinessTableAdapter(getActivity().getApplicationContext());
                // The local table is queried by an integer key, so an id such as "42" is looked up
                // as 42; an id that is not a number throws NumberFormatException.
                SolomoBusinessTableAdapter.BusinessCursor businessCursor = sbta.queryBusiness(Integer.parseInt(mBusinessId));
                
                if(businessCursor != null) {
                    if(businessCursor.getCount() > 0) {
                        businessCursor.moveToFirst();
                        mBusiness = businessCursor.getModelBusiness();
                        ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusiness.getMiId(), 0);
                        foundBusiness = true;
                    }
                    // Closed whether or not the cursor had a row.
                    businessCursor.close();

                }

            } catch(NumberFormatException e) {
                e.printStackTrace();
                // A non-numeric id finishes the host activity. Control then continues to the
                // details request below, because foundBusiness is still false.
                getActivity().finish();
            }
        }
        
        // Runs when the id was null, the cursor was null or empty, or the id was not numeric; a
        // null id is passed to the service unchanged.
        if(foundBusiness == false) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String sessionToken = settings.getString("remember_token", null);
            BusinessIntentService.startActionGetBusinessDetails(getActivity().getApplicationContext(), mBusinessId, sessionToken);
        }
    }
    // --------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Turns on the options menu so the call, picture and share actions from
        // R.menu.business_detail appear.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        
        // setBusiness runs before mFrankenFeed exists, which works because setBusiness never reads
        // it. When the row is found, this call and the check below each start a feed build.
        setBusiness();
        mFrankenFeed = new ArrayList<ModelActivity>();
        if(mBusiness != null) {
            ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(getActivity().getApplicationContext(), mBusiness.getMiId(), 0);
        }
        // ActivityAdapter receives mFrankenFeed itself, which the processing handler refills in
        // place.
        ArrayAdapter<ModelActivity> adapter = new ActivityAdapter( getActivity(), mFrankenFeed);
        setListAdapter(adapter);
        setCallback(this);
        // Registered last, after the adapter and callback are set, so no handler can run before
        // they exist.
        EventBus.getDefault().register(this);
    }
    // --------------------------------------------------
    @Override
    public void onMapReady(GoogleMap map) {
        // The map arrives asynchronously. If onResume already ran, setupMap draws the marker now;
        // otherwise onResume draws it.
        mGoogleMap = map;
        setupMap();

    }
    // --------------------------------------------------
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // the list header takes position 0
        int realPosition = position - 1;

        // A tap on the header gives -1 and is ignored. With position 3, realPosition 2 opens the
        // third feed entry; an index past the end of the feed is caught below and ignored.
        if(realPosition >= 0) {
            try {
                ModelActivity ma = mFrankenFeed.get(realPosition);

                // Each type opens its own detail screen. Photo and review entries need an id, and
                // blog and event entries need getExtra; otherwise the tap does nothing. Deals open
                // with whatever id they carry, and unknown types do nothing.
                switch(ma.getType()) {
                    default:
                        break;
                    case ModelActivity.ACTIVITY_TYPE_PHOTO: // photo

                        if(ma.getId() != null) {
                            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                            intent.putExtra("callingActivity", BusinessDetailFragment.class.toString());
                            // The photo screen receives its data through default preferences
                            // rather than the intent, so these five values are written, each
                            // committed on its own, before it starts.
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("PhotoDetailActivity.photo_id", ma.getId()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("PhotoDetailActivity.sender_name", ma.getUserName()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("PhotoDetailActivity.sender_profile", ma.getUserProfile()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("PhotoDetailActivity.timestamp", ma.getTimeStamp()).commit();
                            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().putString("PhotoDetailActivity.url", ma.getShortcutImage()).commit();
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case ModelActivity.ACTIVITY_TYPE_REVIEW: // review
                        if(ma.getId() != null) {
                            Intent intent = new Intent(getActivity(), ReviewDetailActivity.class);
                            intent.putExtra("ReviewDetailActivity.REVIEW_ID", ma.getId());
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case ModelActivity.ACTIVITY_TYPE_BLOG: // blog
                        if(ma.getExtra() != null) {
                            
                            // The blog screen also reads its slug from preferences, which is set
                            // before the screen starts.
                            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("solomo.BlogDetailActivity.BLOG_SLUG", ma.getExtra().toString()).commit();
                            Intent intent = new Intent(getActivity(), BlogDetailActivity.class);
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case ModelActivity.ACTIVITY_TYPE_EVENT: // event
                        if(ma.getExtra() != null) {
                            Intent intent = new Intent(getActivity(), EventDetailActivity.class);
                            // The event screen gets the slug from getExtra.
                            intent.putExtra("EventDetailActivity.event_slug", ma.getExtra().toString());
                            startActivityForResult(intent, 0);
                        }
                        break;
                    case ModelActivity.ACTIVITY_TYPE_DEAL: // deal
                        Intent intent = new Intent(getActivity(), DealDetailActivity.class);
                        intent.putExtra("deal_id", ma.getId());
                        // The chat stream id is added only when the business has a public lobby
                        // flag above 0 and a non-null stream id.
                        if(mBusiness.getPublicLobbyFlag() > 0 && mBusiness.getChatStreamId() != null) {
                            intent.putExtra("channel_id", mBusiness.getChatStreamId());
                        }
                        startActivityForResult(intent, 0);
                        break;
                }


            } catch(IndexOutOfBoundsException e) { e.printStackTrace();}
        }
    }
    // --------------------------------------------------
    private void setupMap() {
        // Draws the business marker only when onResume has run, the map fragment exists and the
        // map has arrived, and then only if the business has non-empty latitude and longitude
        // strings. Each call that passes these checks adds one marker and leaves existing markers
        // in place.
        if(mOnResumeCalled && mMapFragment != null && mGoogleMap != null) {
            
            if(mGoogleMap != null) {
                if(mBusiness != null) {
                    if(mBusiness != null && mBusiness.getLatitude().length() > 0 && mBusiness.getLongitude().length() > 0) {
                        // The coordinates are stored as text and parsed here; text that is not a
                        // number throws NumberFormatException.
                        double latitude = Double.parseDouble(mBusiness.getLatitude());
                        double longitude = Double.parseDouble(mBusiness.getLongitude());
                        LatLng coordinates = new LatLng(latitude, longitude);
                        
                        // Turns off the map toolbar, which offers shortcuts to an external maps
                        // app.
                        mGoogleMap.getUiSettings().setMapToolbarEnabled(false);

                        mGoogleMap.addMarker(new MarkerOptions().position(coordinates).title(mBusiness.getName()));
                        // Centers on the business at zoom level 13, without animation.
                        mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(coordinates, 13));
                    }
                }
            }
            
        }
    }
    // --------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        // Set before setupMap so that, if the map is already ready, the marker is drawn now.
        mOnResumeCalled = true;
        setupMap();
    }
    /**
     * Highlights the pressed filter button with miRedLight and paints the other five with
     * miRedDark, so only one button looks selected. An id that matches none of the six cases
     * leaves all colors unchanged.
     */
    private void btnSelected(int id){
        Context context =  getContext();
        switch (id){
            case R.id.buttonShowDeals:
                mButtonShowAll.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowBlogsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowDealsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedLight));
                mButtonShowEventsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowPhotosOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowRatingsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                break;
            case R.id.buttonShowAllActivity:
                mButtonShowAll.setBackgroundColor(context.getResources().getColor(R.color.miRedLight));
                mButtonShowBlogsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowDealsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowEventsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowPhotosOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowRatingsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                break;
            case R.id.buttonShowEvents:
                mButtonShowAll.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowBlogsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowDealsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowEventsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedLight));
                mButtonShowPhotosOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowRatingsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                break;
            case R.id.buttonShowPhotos:
                mButtonShowAll.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowBlogsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowDealsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowEventsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowPhotosOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedLight));
                mButtonShowRatingsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                break;
            case R.id.buttonShowRatings:
                mButtonShowAll.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowBlogsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowDealsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowEventsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowPhotosOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowRatingsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedLight));
                break;
            case R.id.buttonShowBlogs:
                mButtonShowAll.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowBlogsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedLight));
                mButtonShowDealsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowEventsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowPhotosOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                mButtonShowRatingsOnly.setBackgroundColor(context.getResources().getColor(R.color.miRedDark));
                break;
        }
    }
    // --------------------------------------------------
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflated before the call to super, so any items the superclass adds come after these.
        inflater.inflate(R.menu.business_detail, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
    // --------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, handled or not. The user id is read up front, but only the
        // picture action uses it, to require a login first.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(
                getActivity());
        String userId = settings.getString("id", null);

        switch(item.getItemId()) {
            case android.R.id.home: // up arrow
                // The up arrow closes the host activity rather than navigating to a parent screen.
                getActivity().finish();
                break;
            case R.id.action_call:
                makeCall();
                break;
            case R.id.action_picture:
                if(userId == null) {
                    // show login dialog
                    SingleFragmentActivity currentActivity = (SingleFragmentActivity) getActivity();
                    currentActivity.showLoginDialog();

                } else {
                    addPicture();
                }
                break;
            case R.id.action_share:
                shareBusinessInChat();
                break;
            default:
                break;
        }
        return true;
    }
    // --------------------------------------------------
    private void addPicture() {
        if (mCallback != null) {
            mCallback.takePhoto();
        }
    }
    // --------------------------------------------------
    private void shareBusinessInChat() {
        // go to chooser
        View menuItemView = getActivity().findViewById(R.id.action_share); // SAME ID AS MENU ID
        // The popup is anchored to the view the toolbar created for the share action, looked up in
        // the activity by the menu item's id.
        PopupMenu popupMenu = new PopupMenu(getActivity(), menuItemView);
        popupMenu.inflate(R.menu.business_share);
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch(item.getItemId()) {
                    case R.id.shareOutside:
                        // Sharing outside needs no login; sharing into a chat does.
                        selectedShareOutside();
                        break;
                    case R.id.shareChat:
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String userId = settings.getString("id", null);
                        // After this case, control falls through to default, which only breaks, so
                        // nothing more runs.
                        if(userId != null) {
                            selectedShareNow();
                        } else {
                            // show login dialog
                            SingleFragmentActivity currentActivity = (SingleFragmentActivity) getActivity();
                            currentActivity.showLoginDialog();
                        }
                    default:
                        break;
                }

                return true;
            }
        });

        popupMenu.show();

    }
    /**
     * Make the required call to handle a click from user.
     */
    public void makeCall(){
            // Rather than dialing, shows CallDecisionDialogFragment with a title built from the
            // phone number and the business name, in that argument order, and uses the phone
            // number as the dialog's tag. With no business, or a null or empty phone, a toast
            // suggests using the chat instead.
            if (mBusiness != null && mBusiness.getPhone1() != null && mBusiness.getPhone1().length()>0) {
                String phone = mBusiness.getPhone1();
                CallDecisionDialogFragment df = new CallDecisionDialogFragment();
                String format = getActivity().getString(R.string.DialogCallOutTitleFormat);

                df.setText(String.format(format, phone, mBusiness.getName()));
                df.show(getFragmentManager(), phone);
            }else{
                Toast.makeText(getActivity(), "Este negocio no tiene n\u00famero, intenta el chat", Toast.LENGTH_LONG).show();
            }
    }
    /**
     * Stores a weak reference to the callback used when the user saves this business to a list.
     */
    public void setCallback(PopupCallback callback) {
        mCallbackReference = new WeakReference<PopupCallback>(callback);
    }
}
