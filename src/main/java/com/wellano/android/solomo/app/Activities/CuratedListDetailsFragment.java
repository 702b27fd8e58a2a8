/*
 * Shows one curated list of businesses, passed in as a JSON string argument, as a header and a
 * scrolling list. The header holds the creator and up to four business photos, and the list shows
 * the businesses sorted by ascending distance from the user. onCreate parses the argument, builds
 * and sorts ModelBusiness rows, reads the stored follow status, creates the adapter and registers
 * with EventBus. onCreateView then binds the views and fills the header from that parsed state.
 * Follow and unfollow requests go to UserAccountService, and their outcomes return as events that
 * update the shared following flag and the button text. Share sends a text link, a row tap opens
 * the business detail screen, and the toolbar can finish the host or ask it to open a map.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.DownloadUrlHelper;
import com.wellano.android.solomo.app.Events.EventFollowListFinished;
import com.wellano.android.solomo.app.Events.EventUnfollowListFinished;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CuratedListDetailsFragment extends Fragment  {

    private RecyclerView recyclerView;
    /**
     * Argument key under which the caller stores the list as a JSON string; onCreate reads it
     * through getArguments, so the fragment must be created with that argument set.
     */
    public static String EXTRA_LIST = "com.wellano.android.solomo.LIST";
    /**
     * Businesses in the order the JSON gives them; the header images read the first four entries
     * from here, while the rows show the distance-sorted copy held by the adapter.
     */
    private JSONArray mBusinesses;
    private JSONObject listObject;
    private BusinessListAdapter adapter;
    private String JSON_BUSINESSES_KEY = "businesses";
    private String TAG = getClass().getSimpleName();
    private String nameList;
    private ImageView mBizImage1,mBizImage2,mBizImage3,mBizImage4;
    private ImageView mUserImage;
    private TextView mUserText;
    private Button mFollow, mShare;
    private String listId;
    private String userId;
    /**
     * Whether the user follows this list. It is seeded in onCreate from the stored followed lists,
     * changed by the follow events, and read by the follow button to choose between follow and
     * unfollow.
     */
    private boolean following = false;
    /**
     * Shows the nophoto drawable while a header image loads.
     */
    private DisplayImageOptions opc;
    private CollapsingToolbarLayout collapsingToolbarLayout;


    /**
     * Builds a plain-text message holding a link made from the creator id and list id, both set in
     * onCreate, and hands it to whichever app handles ACTION_SEND.
     */
    View.OnClickListener onShareListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://lists.example/users/" + userId +"/show_list_details/?lid="+listId + " \n" + "Checa esta lista");
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            }
        };

    /**
     * Sends a follow or unfollow request depending on the current following flag; the outcome
     * arrives later as an EventFollowListFinished or EventUnfollowListFinished, not here. Without
     * a stored remember_token the host is cast to SingleFragmentActivity to show its login dialog,
     * so the host must be of that type.
     */
    View.OnClickListener onFollowListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SharedPreferences prefs = PreferenceManager
                    .getDefaultSharedPreferences(getActivity().getApplicationContext());
            String token = prefs.getString("remember_token", null);
            if (token != null) {
                if (following) {
                    UserAccountService.startActionFaveListUnfollow(getActivity(), token, listId);
                } else {
                    UserAccountService.startActionFaveListFollow(getActivity(), token, listId);
                }
            } else {
                SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
                sfa.showLoginDialog();
            }
        }
    };

    // This method will be called when a EventFollowListFinished is posted
    public void onEventMainThread(EventFollowListFinished event) {

        // EventBus delivers this on the main thread because of the onEventMainThread name, so
        // views can be touched directly. A failed follow that reports the list as already followed
        // is treated like success, so the flag and button still switch to the followed state; any
        // other failure leaves them unchanged.
        if (event.mFlagOK) {
            following = true;
            mFollow.setText(R.string.action_follow_of);
            Toast.makeText(getActivity(), "Siguiendo esta lista", Toast.LENGTH_SHORT).show();
        } else {
            if (event.mFollowing )
            {
                following = true;
                mFollow.setText(R.string.action_follow_of);
                Toast.makeText(getActivity(), "Ya seguías esta lista", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Only a successful unfollow changes state; otherwise the flag and button keep showing the
     * list as followed.
     */
    public void onEventMainThread(EventUnfollowListFinished event) {

        if (event.mFlagOK) {
            following = false;
            mFollow.setText(R.string.action_follow_on);
            Toast.makeText(getActivity(), "Ya no sigues esta lista", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.curated_list_detail_activity, container, false);

        // onCreate runs before this, so nameList is already parsed when it becomes the toolbar
        // title. The host must be an AppCompatActivity for these casts.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.appbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(nameList);

        mBizImage1 = (ImageView) v.findViewById(R.id.img_biz1);
        mBizImage2 = (ImageView) v.findViewById(R.id.img_biz2);
        mBizImage3 = (ImageView) v.findViewById(R.id.img_biz3);
        mBizImage4 = (ImageView) v.findViewById(R.id.img_biz4);
        mUserImage = (ImageView) v.findViewById(R.id.imgProfile);
        mUserText = (TextView) v.findViewById(R.id.label_user);
        mFollow = (Button) v.findViewById(R.id.btn_follow);
        mShare = (Button) v.findViewById(R.id.btn_share);
        mFollow.setOnClickListener(onFollowListener);
        mShare.setOnClickListener(onShareListener);

        recyclerView = (RecyclerView)  v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // adapter is null only when onCreate returned early after a JSON error. The header is
        // filled under the same condition because populateHeader reads the parsed listObject and
        // mBusinesses.
        if (adapter != null)
        {
            recyclerView.setAdapter(adapter);
        }
        if (adapter != null)
        {
            populateHeader();
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu and onOptionsItemSelected below are not invoked
        // for this fragment.
        setHasOptionsMenu(true);

        ArrayList<ModelBusiness> listBiz  = new ArrayList<>();

        try {
            // Everything below needs "id", "creator_user_id", "businesses" and "name". If any is
            // missing, the JSONException path finishes the host activity and onCreate stops there.
            listObject = new JSONObject(getArguments().getString(EXTRA_LIST));
            Log.i(TAG,listObject.toString());
            listId = listObject.getString("id");
            userId = listObject.getString("creator_user_id");
            mBusinesses = listObject.getJSONArray(JSON_BUSINESSES_KEY);
            nameList = listObject.getString("name");

            // Entries whose biz_v2 object is missing come back null from parseObject and are
            // dropped, so listBiz can be shorter than mBusinesses.
            for (int i =0; i < mBusinesses.length(); i++) {
                JSONObject objectBiz = mBusinesses.getJSONObject(i);
                ModelBusiness business = parseObject(objectBiz);
                if ((business != null)) {
                    listBiz.add(business);
                }
            }
            // Ascending by parsed distance: distances 2.5, 0.8 and 1.2 come out as 0.8, 1.2, 2.5.
            // Equal distances compare as 0 and keep their input order, since Collections.sort is
            // stable.
            Collections.sort(listBiz, new Comparator<ModelBusiness>() {
                @Override
                public int compare(ModelBusiness o1, ModelBusiness o2) {
                    return (o1.getmDistance() > o2.getmDistance() ? 1 : (o1.getmDistance() < o2.getmDistance() ? -1 : 0 ));
                }
            });

            // The stored value is a JSON array of list objects, and the first one whose "id"
            // matches listId sets following. A missing preference leaves following false, while
            // malformed stored JSON lands in the catch below just like a bad argument.
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String stringFollowedFavorites = prefs.getString("followed_blob_v2", null);
            if (stringFollowedFavorites != null) {
                JSONArray arrayFollowedLists = new JSONArray(stringFollowedFavorites);
                for (int i = 0; i < arrayFollowedLists.length(); i++) {
                    JSONObject obj = arrayFollowedLists.getJSONObject(i);
                    if (listId.equals(obj.getString("id"))) {
                        following = true;
                        break;
                    }
                }
            }
        } catch (JSONException e) {
            // Returning here skips the adapter, the image options and the EventBus registration,
            // so onCreateView then leaves the list and header unfilled.
            e.printStackTrace();
            getActivity().finish();
            return;
        }
        // The returned URL is only logged. It requires listBiz to hold at least one business,
        // because element 0 is read unconditionally, so an empty list skips it.
        if (!listBiz.isEmpty()) {
            getMapsApiDirectionsUrl(listBiz);
        }
        // The adapter counts and binds rows from the sorted listBiz.
        adapter = new BusinessListAdapter(mBusinesses,listBiz);
        // Uses the same loading placeholder as the adapter's own options; these options serve the
        // four header images.
        opc = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.nophoto)
                .build();
        // Pairs with the unregister call in onDestroy, so the two onEventMainThread handlers
        // receive results for the whole fragment lifetime.
        EventBus.getDefault().register(this);
    }

    /**
     * Fills the header from listObject and the first four raw entries of mBusinesses, in JSON
     * order rather than distance order. getJSONObject throws JSONException for an index past the
     * end. With two businesses, for example, the first two images load and the catch leaves the
     * last two slots as the layout has them.
     */
    private void populateHeader()
    {
        try {
            // isNull is true both for an absent key and for a JSON null, and either case falls
            // back to the fixed "Demo Guide" label.
            if (listObject.isNull("creator_user_name")) {
                mUserText.setText(getString(R.string.curated_list_creator, "Demo Guide"));
            } else {
                mUserText.setText(getString(R.string.curated_list_creator, listObject.getString("creator_user_name")));
            }
            // Only the followed state needs new text here; otherwise the button keeps its layout
            // text.
            if (following) {
                mFollow.setText(R.string.action_follow_of);
            }
            if (listObject.isNull("creator_user_profile")) {
                mUserImage.setImageResource(R.drawable.btn_camera);
            }
            else {
                ImageLoader.getInstance().displayImage(listObject.getString("creator_user_profile"), mUserImage);
            }
            // Each slot prefers the featured photo and falls back to the large photo; when both
            // are null or empty, the slot keeps whatever the layout shows.
            JSONObject jsonBusiness = mBusinesses.getJSONObject(0).getJSONObject("biz_v2");
            ModelBusiness business = new ModelBusiness(jsonBusiness);
            if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), mBizImage1,opc);
            }
            else if (business.getLargePhoto() != null && business.getLargePhoto().length() >0 )
            {
                ImageLoader.getInstance().displayImage(business.getLargePhoto(), mBizImage1,opc);
            }
            jsonBusiness = mBusinesses.getJSONObject(1).getJSONObject("biz_v2");
            business = new ModelBusiness(jsonBusiness);
            if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), mBizImage2,opc);
            }
            else if (business.getLargePhoto() != null && business.getLargePhoto().length() >0 )
            {
                ImageLoader.getInstance().displayImage(business.getLargePhoto(), mBizImage2,opc);
            }
            jsonBusiness = mBusinesses.getJSONObject(2).getJSONObject("biz_v2");
            business = new ModelBusiness(jsonBusiness);
            if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), mBizImage3,opc);
            }
            else if (business.getLargePhoto() != null && business.getLargePhoto().length() >0 )
            {
                ImageLoader.getInstance().displayImage(business.getLargePhoto(), mBizImage3,opc);
            }
            jsonBusiness = mBusinesses.getJSONObject(3).getJSONObject("biz_v2");
            business = new ModelBusiness(jsonBusiness);
            if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), mBizImage4,opc);
            }
            else if (business.getLargePhoto() != null && business.getLargePhoto().length() >0 ) {
                ImageLoader.getInstance().displayImage(business.getLargePhoto(), mBizImage4,opc);
            }
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * Builds a ModelBusiness from the entry's biz_v2 object and sets its distance from the user.
     * The method returns null when the JSONException path is taken, such as when biz_v2 is
     * missing. A distance string that does not parse skips setmDistance, but the business is still
     * returned.
     */
    private ModelBusiness parseObject (JSONObject object)
    {
        ModelBusiness business = null;
        JSONObject jsonBusiness = null;
        try {
            jsonBusiness = object.getJSONObject("biz_v2");
            business = new ModelBusiness(jsonBusiness);

            DistanceHelper distanceHelper = new DistanceHelper();

            // Swapping the comma for a dot lets a locale-formatted "1,5" parse as 1.5.
            String distance = distanceHelper.getDistance(this.getActivity(), business.getLatitude(),business.getLongitude()).replace(",",".");

            try {
                business.setmDistance(Double.parseDouble(distance));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            business = null;
        }
        return business;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_actionbar, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id)
        {
            // The up arrow finishes the host rather than navigating to a parent screen.
            case android.R.id.home:
            {
                getActivity().finish();
                return true;
            }
            case R.id.action_search_map:
            {
                // The map action requires the host to be a CuratedListDetailsActivity, since
                // startMap is called on it.
                CuratedListDetailsActivity sfa = (CuratedListDetailsActivity) getActivity();
                sfa.startMap();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Every position reports TYPE_BIZ, so each row is built as a ViewHolderList and bound from
     * listBiz.
     */
    public class BusinessListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private JSONArray mCuratedLists;
        private DisplayImageOptions opc;
        private List<ModelBusiness> listBiz;

        private static final int TYPE_HEADER = 0;
        private static final int TYPE_BIZ = 1;

        /**
         * The fragment uses this form and passes the sorted list that drives both counting and
         * binding.
         */
        public BusinessListAdapter(JSONArray lobjects,ArrayList<ModelBusiness> listBizs) {
            this.mCuratedLists = lobjects;
            this.listBiz = listBizs;
            opc = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophoto)
                    .build();
        }

        /**
         * Leaves listBiz null, so getItemCount falls back to the JSON array length.
         */
        public BusinessListAdapter(JSONArray lobjects) {
            this.mCuratedLists = lobjects;
            opc = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophoto)
                    .build();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            // Any type other than TYPE_HEADER inflates the business row layout.
            switch (viewType)
            {
                case TYPE_HEADER:
                        View view = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_details_header, parent, false);

                        viewHolder = new ViewHolderHeader(view);
                        break;
                case TYPE_BIZ:
                        View view1 = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_business, parent, false);
                        viewHolder = new ViewHolderList(view1);
                        break;
                default:
                        View view2 = LayoutInflater.from(parent.getContext())
                                .inflate(R.layout.list_item_business, parent, false);
                        viewHolder = new ViewHolderList(view2);
                        break;
            }
            return viewHolder;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder vh, int position) {
                // The position indexes listBiz, which also gives the count.
                ModelBusiness business = listBiz.get(position);
                // The cast holds because getItemViewType gives TYPE_BIZ for every position.
                ViewHolderList viewH = (ViewHolderList) vh;

                viewH.mNameView.setText(business.getName());
                viewH.mRatingBar.setVisibility(View.VISIBLE);
                viewH.mRatingCount.setVisibility(View.VISIBLE);
                viewH.mSubcategory.setVisibility(View.VISIBLE);

                viewH.mAddressView.setText(business.getAddress1());

                // Picks the featured photo first, then the large photo, and otherwise the camera
                // drawable. As a result, a recycled row with neither photo does not keep the
                // previous business's image.
                if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                    ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), viewH.mImageView,opc);
                }
                else if (business.getLargePhoto() != null && business.getLargePhoto().length() >0 )
                {
                    ImageLoader.getInstance().displayImage(business.getLargePhoto(), viewH.mImageView,opc);
                }
                else {
                    viewH.mImageView.setImageResource(R.drawable.btn_camera);
                }
                // A null or empty rating string counts as 0; a value such as "4.5" reaches the
                // rating bar as 4.5f.
                String ratingAverage = business.getRatingAverage();
                float floatAverage = 0;
                if (ratingAverage != null && ratingAverage.length() > 0) {
                    floatAverage = Float.parseFloat(business.getRatingAverage());
                }
                viewH.mRatingBar.setRating(floatAverage);

                String ratingCount = business.getRatingCount();
                int intCount = 0;
                if (ratingCount == null || ratingCount.length() == 0) {
                    intCount = 0;
                } else {
                    intCount = Integer.parseInt(ratingCount);
                }
                // ratings_count_format is treated as a MessageFormat pattern, and the parsed
                // count, 0 when missing, is passed as its first argument.
                String ratingsFormat = getString(R.string.ratings_count_format);
                MessageFormat messageFormat = new MessageFormat(ratingsFormat);
                viewH.mRatingCount.setText(messageFormat.format(new Object[]{intCount}));

                if (business.getCategoryString() != null) {
                    viewH.mSubcategory.setText(business.getCategoryString());
                }
                // The placeholder is replaced on the next lines by the helper's string, which is
                // computed again on every bind.
                viewH.mDistance.setText(getActivity().getString(R.string.distance_unknown));


                DistanceHelper distanceHelper = new DistanceHelper();

                String distance = distanceHelper.getDistance(getActivity(), business.getLatitude(), business.getLongitude());
                viewH.mDistance.setText(distance);

        }

        @Override
        public int getItemCount() {
            // The row count follows listBiz when it is present, and the constructor the fragment
            // uses always supplies it.
            return listBiz != null ? listBiz.size() : mCuratedLists.length();
        }

        @Override
        public int getItemViewType(int position) {
            return TYPE_BIZ;
        }

        /**
         * Finds the same header views as the fragment's own layout; its click handler has an empty
         * body.
         */
        public class ViewHolderHeader extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView mBizImage1,mBizImage2,mBizImage3,mBizImage4;
            public ImageView mUserImage;
            public TextView mUserText;
            public Button mFollow, mShare;


            public ViewHolderHeader(View view){
                super(view);
                mBizImage1 = (ImageView) view.findViewById(R.id.img_biz1);
                mBizImage2 = (ImageView) view.findViewById(R.id.img_biz2);
                mBizImage3 = (ImageView) view.findViewById(R.id.img_biz3);
                mBizImage4 = (ImageView) view.findViewById(R.id.img_biz4);
                mUserImage = (ImageView) view.findViewById(R.id.imgProfile);
                mUserText = (TextView) view.findViewById(R.id.label_user);
                mFollow = (Button) view.findViewById(R.id.btn_follow);
                mShare = (Button) view.findViewById(R.id.btn_share);
                mFollow.setOnClickListener(this);
                mShare.setOnClickListener(this);
            }
            public void onClick(View v) {

            }
        }
        public class ViewHolderList extends RecyclerView.ViewHolder implements View.OnClickListener {
            public TextView mNameView;
            public TextView mAddressView;
            public ImageView mImageView;
            public RatingBar mRatingBar;
            public TextView mRatingCount;
            public TextView mSubcategory;
            public TextView mDistance;

            public ViewHolderList(View view) {
                super(view);

                mNameView = (TextView) view.findViewById(R.id.list_item_business_name);
                mAddressView = (TextView) view.findViewById(R.id.list_item_business_address1);
                mImageView = (ImageView) view.findViewById(R.id.list_item_business_image);
                mRatingBar = (RatingBar) view.findViewById(R.id.ratingBarReview);
                mRatingCount = (TextView) view.findViewById(R.id.list_item_business_reviewcount);
                mSubcategory =  (TextView) view.findViewById(R.id.list_item_business_categories);
                mDistance = (TextView) view.findViewById(R.id.list_item_business_distance);

                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View view) {
                // A negative position means the holder has no current layout position, and the
                // check keeps listBiz from being indexed with it.
                if (getLayoutPosition() >= 0) {
                    onListItemClick(listBiz.get(getLayoutPosition()));
                }
            }
        }
    }

    /**
     * Opens the business detail screen keyed by getMiId; a null business is ignored.
     */
    public void onListItemClick(ModelBusiness biz)
    {
        if(biz != null) {
            Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
            i.putExtra("com.wellano.android.solomo.BUSINESS_ID", biz.getMiId());
            startActivityForResult(i, 0);

            biz.getId();
        }
    }


    /**
     * Builds a walking Google Maps Directions request URL from the sorted businesses. The nearest
     * business is the origin, the last of the first ten is the destination, and those in between
     * become optimized waypoints. With 4 businesses, the origin is index 0, the destination index
     * 3 and the waypoints 1 and 2. With 12, the destination is index 9, the waypoints 1 to 8, and
     * indices 10 and 11 are left out. With one business, origin and destination are the same
     * point.
     */
    private String getMapsApiDirectionsUrl(ArrayList<ModelBusiness> listBiz) {
        // Origin of route
        String origin = "origin="+listBiz.get(0).getLatitude()+","+listBiz.get(0).getLongitude();

        // Waypoints
        String waypoints = "waypoints=optimize:true|";

        // Mode
        String mode = "mode=walking";

        // Destination of route
        String dest = "";
        String waypoint = "";
        if(listBiz.size() < 10) {
            dest = "destination="+listBiz.get(listBiz.size()-1).getLatitude()+","+listBiz.get(listBiz.size()-1).getLongitude();
            for (int i = 1; i < listBiz.size()-1; i++)
            {
                // Each waypoint is appended as "lat,lng|", so the parameter ends with a trailing
                // separator.
                waypoint = listBiz.get(i).getLatitude()+","+String.valueOf(listBiz.get(i).getLongitude()+"|");
                waypoints +=  waypoint;
                Log.i("Directions", "Waypoints " + i + " " + waypoints);
            }
        } else {
            dest = "destination="+listBiz.get(9).getLatitude()+","+listBiz.get(9).getLongitude();
            for (int i = 1; i < 9; i++)
            {
                waypoint = listBiz.get(i).getLatitude()+","+String.valueOf(listBiz.get(i).getLongitude()+"|");
                waypoints +=  waypoint;
                Log.i("Directions", "Waypoints " + i + " " + waypoints);
            }
        }
        // Sensor flag
        String sensor = "sensor=false";
        // Building the parameters to the web service
        String parameters = origin+"&"+dest+"&"+sensor + "&" + mode + "&" + waypoints;
        // Output format
        String output = "json";
        // Building the url to the web service
        String url = "https://maps.googleapis.com/maps/api/directions/"+output+"?"+parameters;
        Log.i("Directions", url);
        return url;
    }

    /**
     * Downloads a URL on a background thread and logs the body. The helper is created in
     * onPreExecute on the main thread, which runs before doInBackground. Any exception is logged
     * and whatever data holds is returned: the empty string when the download itself throws.
     */
    private class FetchUrl extends AsyncTask<String, Void, String> {

        private DownloadUrlHelper helper;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            helper = new DownloadUrlHelper();
        }

        @Override
        protected String doInBackground(String... url) {
            // For storing data from web service
            String data = "";
            try{
                // Fetching the data from web service
                data = helper.downloadUrl(url[0]);
                Log.d("Background Task data", data.toString());
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.i(TAG, result);
        }
    }

}
