/*
 * Shows curated lists of businesses as rows, each with the list name, a More button and up to five
 * business cards with photo, name and rating. onCreate first fills the list from a JSON blob
 * cached in default preferences, then asks BusinessIntentService for fresh lists using the stored
 * latitude and longitude. The result arrives through EventBus in onEventMainThread, which refills
 * the same list in place and notifies the adapter. The fragment and CuratedListsAdapter share one
 * ArrayList, so loadData must clear and refill it rather than replace it. A progress header stays
 * up until loadData adds at least one list, and a flag covers the case where onCreate runs before
 * the view exists.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventGetCuratedListsFinished;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CuratedListsFragment extends Fragment {
    private RecyclerView recyclerView;
    private CuratedListsAdapter adapter;
    private LinearLayout mProgressLayout;
    /**
     * Set by onCreate when nothing was loaded and the view is not yet inflated; onCreateView then
     * shows the progress header and clears the flag.
     */
    private boolean mNeedToShowProgressLayoutFlag;

    public static String EXTRA_LISTS = "com.wellano.android.solomo.LISTS";

    /**
     * The fragment owns this list but hands it to the adapter by reference, so the adapter sees
     * every clear and add made in loadData.
     */
    private ArrayList<JSONObject> mCuratedLists;


    /**
     * Clears mCuratedLists and refills it from arrayCuratedLists or, only when that is null, from
     * the cached preference string, so a non-null argument wins even if a cached blob exists.
     * Returns true once any element was added. Because the clear comes first, a parse failure
     * leaves the list empty. If nothing is added, the progress header keeps its current
     * visibility.
     */
    private boolean loadData(JSONArray arrayCuratedLists) {
        boolean flagAdded;

        mCuratedLists.clear();
        flagAdded = false;
        String stringSavedCuratedLists =
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getString("curated_lists_blob_v2", null);
        try {
            if (stringSavedCuratedLists != null && arrayCuratedLists == null) {
                arrayCuratedLists = new JSONArray(stringSavedCuratedLists);
            }
            if (arrayCuratedLists != null) {
                int length = arrayCuratedLists.length();
                for ( int idx = 0; idx < length; idx++) {
                    // Elements are added one at a time so that a non-object entry is skipped
                    // without dropping the rest; for example, an array of [object, 5, object]
                    // yields two lists and returns true.
                    try {
                        mCuratedLists.add(arrayCuratedLists.getJSONObject(idx));
                        flagAdded = true;
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        // The null check covers the call from onCreate, which runs before onCreateView has
        // assigned the header.
        if (flagAdded && mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }


        return flagAdded;
    }


    /**
     * Receives the service result on the main thread. A failed result leaves the rows loaded from
     * the cache untouched. A successful result whose mLists is null makes loadData fall back to
     * the cached blob again. The adapter must be notified because the list it holds was changed in
     * place.
     */
    public void onEventMainThread(EventGetCuratedListsFinished eventGetCuratedListsFinished) {
        if (eventGetCuratedListsFinished.mFlagOK) {
            loadData(eventGetCuratedListsFinished.mLists);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_lists_fragment, container, false);
        FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.addButton);
        // This screen keeps the shared layout's add button hidden.
        fab.setVisibility(View.GONE);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        // Inside PrimaryActivity the fragment's own toolbar is hidden. Any other host must be an
        // AppCompatActivity; its action bar becomes this toolbar, with an up arrow that
        // onOptionsItemSelected turns into finish().
        if (getActivity() instanceof PrimaryActivity) {
            toolbar.setVisibility(View.GONE);
        }
        else {
            ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mProgressLayout = (LinearLayout)v.findViewById(R.id.LayoutHeaderProgress);
        // Picks up a request that onCreate made before this view existed, then clears the flag so
        // a later onCreateView does not show the header again on its own.
        if ( mNeedToShowProgressLayoutFlag) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mNeedToShowProgressLayoutFlag = false;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter is normally already built, because onCreate runs before onCreateView; the
        // null check covers the opposite order.
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        return v;
    }


    /**
     * The order of steps matters. The list must exist before loadData fills it and before the
     * adapter is built on it, and registering on the bus comes before the service request so the
     * finished event is not posted before anyone is listening. If the cache yields nothing, the
     * progress header is shown now or, when the view is not yet inflated, deferred through
     * mNeedToShowProgressLayoutFlag.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (mCuratedLists != null) {
            mCuratedLists.clear();
        }
        else {
            mCuratedLists = new ArrayList<JSONObject>();
        }
        EventBus.getDefault().register(this);
        boolean flagLoaded = loadData(null);
        String latitude =
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getString("solomo.app.current_latitude", null);
        String longitude =
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity())
                        .getString("solomo.app.current_longitude", null);
        // Latitude and longitude are null when they were never stored, and they are passed on
        // unchanged.
        BusinessIntentService.startActionGetCuratedLists(
                getActivity().getApplicationContext(),
                latitude,
                longitude);
        adapter = new CuratedListsAdapter(mCuratedLists);
        if (recyclerView != null) {
            recyclerView.setAdapter(adapter);
        }
        if (!flagLoaded) {
            if (mProgressLayout != null) {
                mProgressLayout.setVisibility(View.VISIBLE);
            }
            else {
                mNeedToShowProgressLayoutFlag = true;
            }
        }
    }


    /**
     * Called from ViewHolderList.onClick with the row's layout position. The click sound plays
     * before the bounds check, so it sounds even for a rejected position.
     */
    public void onListItemClick(int position) {
        SfxHelper.playButtonClick();
        if (mCuratedLists != null && position >= 0 && position < mCuratedLists.size()) {
            JSONObject selectedList = mCuratedLists.get(position);
            selectedList.toString();

        }
    }




    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the register call in onCreate; without it the bus would keep delivering
        // events to this destroyed fragment.
        EventBus.getDefault().unregister(this);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch(item.getItemId()) {
            // The home item is the up arrow enabled in onCreateView, and it closes the host
            // activity.
            case android.R.id.home:
                getActivity().finish();
                returnValue = true;
                break;
            default:
                returnValue = super.onOptionsItemSelected(item);
                break;
        }
        return returnValue;
    }



    /**
     * Binds each curated-list JSON object to one row. It reads the list it was given directly, so
     * it always reflects whatever loadData last put there.
     */
    public class CuratedListsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private ArrayList<JSONObject> mCuratedLists;
        /**
         * Shows the nophoto drawable while each business image loads.
         */
        private DisplayImageOptions opc;

        public CuratedListsAdapter(ArrayList<JSONObject> mCuratedLists)
        {
            this.mCuratedLists = mCuratedLists;
            opc = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophoto)
                    .build();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Every row uses the same layout, so viewType is ignored.
            return new ViewHolderList(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_faux_embedded_horizontal_scroll, parent, false));
        }

        /**
         * Caches the row's name view, More button and five business cards, and makes the whole row
         * clickable.
         */
        public class ViewHolderList extends RecyclerView.ViewHolder implements View.OnClickListener
        {
            private  TextView mNameView;
            private Button mMoreButton;
            private  CardView mBusiness0;
            private  CardView mBusiness1;
            private  CardView mBusiness2;
            private  CardView mBusiness3;
            private  CardView mBusiness4;

            public ViewHolderList(View view)
            {
                super(view);
                this.mNameView =(TextView)view.findViewById(R.id.faveListName);
                mMoreButton = (Button)view.findViewById(R.id.faveListMore);
                mBusiness0 =(CardView) view.findViewById(R.id.faveBusiness0);
                mBusiness1 =(CardView) view.findViewById(R.id.faveBusiness1);
                mBusiness2 =(CardView) view.findViewById(R.id.faveBusiness2);
                mBusiness3 =(CardView) view.findViewById(R.id.faveBusiness3);
                mBusiness4 =(CardView) view.findViewById(R.id.faveBusiness4);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v)
            {
                // getLayoutPosition can be -1 while a layout is pending; the range check in
                // onListItemClick rejects negative values.
                onListItemClick(getLayoutPosition());
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position)
        {
            // Any missing key or wrong type throws a JSONException that is caught at the end,
            // which stops the binding at that point. Cards after the failing one, and the hide
            // pass, keep whatever an earlier binding of this recycled holder left on them.
            final JSONObject jsonItemList = mCuratedLists.get(position);
            ViewHolderList viewHolder = (ViewHolderList)mHolder;

            CardView layout;
            RatingBar bar;
            TextView textView;
            ImageView imageView;
            JSONArray businessArray;
            JSONObject jsonHash;
            JSONObject jsonBusiness;
            JSONObject jsonBiz;
            String imageUrl;
            float ratingValue;
            int count;
            int idx;
            // one per business card in the row layout
            int MAX_TO_DISPLAY = 5;
            try {
                String name = jsonItemList.getString("name");
                viewHolder.mNameView.setText(name);
                viewHolder.mMoreButton.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent(getActivity(), CuratedListDetailsActivity.class);
                                // The whole list object is passed as its JSON string under
                                // CuratedListDetailsFragment.EXTRA_LIST.
                                i.putExtra(CuratedListDetailsFragment.EXTRA_LIST, jsonItemList.toString());
                                startActivityForResult(i, 0);
                            }
                        }
                );
                businessArray = jsonItemList.getJSONArray("businesses");
                count = businessArray.length();
                // Only the first five businesses are shown; for example, a list of 7 sets count to
                // 5, and businesses 5 and 6 are not displayed.
                if (count > MAX_TO_DISPLAY) {
                    count = MAX_TO_DISPLAY;
                }
                for (idx = 0; idx < count; idx++) {
                    // Maps each index to its card. The default branch handles index 0, because idx
                    // stays between 0 and 4.
                    switch (idx) {
                        case 1:
                            layout = viewHolder.mBusiness1;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView1);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView1);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar1);
                            break;
                        case 2:
                            layout = viewHolder.mBusiness2;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView2);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView2);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar2);
                            break;
                        case 3:
                            layout = viewHolder.mBusiness3;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView3);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView3);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar3);
                            break;
                        case 4:
                            layout = viewHolder.mBusiness4;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView4);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView4);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar4);
                            break;
                        default:
                            layout = viewHolder.mBusiness0;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView0);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView0);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar0);
                            break;
                    }
                    layout.setVisibility(View.VISIBLE);

                    jsonHash = businessArray.getJSONObject(idx);
                    jsonBusiness = jsonHash.getJSONObject("biz_v2");
                    // The business id is stored as the card's tag so that the click listener can
                    // read it from the clicked view. The tag is overwritten on each bind, which
                    // keeps recycled cards pointing at the current business.
                    layout.setTag(jsonBusiness.getString("id"));
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("xxx", v.getTag().toString());
                            Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                            i.putExtra("com.wellano.android.solomo.BUSINESS_ID", v.getTag().toString());
                            startActivityForResult(i, 0);
                        }
                    });

                    jsonBiz = jsonHash.getJSONObject("biz_v2");
                    textView.setText(jsonBiz.getString("name"));
                    imageUrl = jsonBiz.getString("featured_photo");
                    ImageLoader.getInstance().displayImage(imageUrl, imageView, opc);
                    // The rating arrives as a string. An empty string gives 0, "3.5" gives 3.5,
                    // and text that Float.valueOf rejects also gives 0 through the empty catch.
                    imageUrl = jsonBiz.getString("rating_average");
                    if (imageUrl.length() > 0) {
                        ratingValue = 0.0F;
                        try {
                            ratingValue = Float.valueOf(imageUrl);
                        } catch (NumberFormatException ex) {

                        }
                        bar.setRating(ratingValue);
                    } else {
                        bar.setRating(0);
                    }
                }
                // Hides the cards beyond count, because a recycled holder may still show cards
                // from a longer list. For example, count 2 hides cards 2, 3 and 4, and count 0
                // hides all five.
                if (count < MAX_TO_DISPLAY) {
                    for (idx = count; idx < MAX_TO_DISPLAY; idx++) {
                        switch (idx) {
                            case 1:
                                layout = viewHolder.mBusiness1;
                                break;
                            case 2:
                                layout = viewHolder.mBusiness2;
                                break;
                            case 3:
                                layout = viewHolder.mBusiness3;
                                break;
                            case 4:
                                layout = viewHolder.mBusiness4;
                                break;
                            default:
                                layout = viewHolder.mBusiness0;
                                break;
                        }
                        layout.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        @Override
        public int getItemCount()
        {
            return mCuratedLists.size();
        }
    }



    /**
     * ListView counterpart of CuratedListsAdapter with the same card binding, but it sets no More
     * button handler and no row click.
     */
    public class FavoriteListArrayAdapter extends ArrayAdapter<JSONObject> {
        DisplayImageOptions opc;

        /**
         * Stored in convertView's tag so that recycled rows skip the findViewById lookups.
         */
        public class ListItemViewHolder {
            public TextView mNameView;

            public CardView mBusiness0;
            public CardView mBusiness1;
            public CardView mBusiness2;
            public CardView mBusiness3;
            public CardView mBusiness4;
        }


        public FavoriteListArrayAdapter(ArrayList<JSONObject> lists) {
            // Uses the fragment's activity as its context, so the adapter must be built while the
            // fragment is attached. Resource 0 is never inflated because getView is overridden.
            super(getActivity(), 0, lists);

            opc = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.nophoto)
                    .build();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final JSONObject jsonItemList = getItem(position);
            ListItemViewHolder viewHolder;
            CardView layout;
            RatingBar bar;
            TextView textView;
            ImageView imageView;
            JSONArray businessArray;
            JSONObject jsonHash;
            JSONObject jsonBusiness;
            JSONObject jsonBiz;
            String imageUrl;
            float ratingValue;
            int count;
            int idx;
            // one per business card in the row layout
            int MAX_TO_DISPLAY = 5;
            // Inflates the row and caches its views only for a new row; a recycled convertView
            // brings its holder back from its tag.
            if (convertView == null) {
                viewHolder = new ListItemViewHolder();;
                LayoutInflater inflater =
                        (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_faux_embedded_horizontal_scroll, parent, false);
                viewHolder.mNameView = (TextView) convertView.findViewById(R.id.faveListName);
                viewHolder.mBusiness0 = (CardView) convertView.findViewById(R.id.faveBusiness0);
                viewHolder.mBusiness1 = (CardView) convertView.findViewById(R.id.faveBusiness1);
                viewHolder.mBusiness2 = (CardView) convertView.findViewById(R.id.faveBusiness2);
                viewHolder.mBusiness3 = (CardView) convertView.findViewById(R.id.faveBusiness3);
                viewHolder.mBusiness4 = (CardView) convertView.findViewById(R.id.faveBusiness4);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListItemViewHolder) convertView.getTag();
            }

            // Uses the same binding as onBindViewHolder. When an exception is thrown, the row is
            // still returned, partly filled.
            try {
                String name = jsonItemList.getString("name");
                viewHolder.mNameView.setText(name);
                businessArray = jsonItemList.getJSONArray("businesses");
                count = businessArray.length();
                if (count > MAX_TO_DISPLAY) {
                    count = MAX_TO_DISPLAY;
                }
                for (idx = 0; idx < count; idx++) {
                    switch (idx) {
                        case 1:
                            layout = viewHolder.mBusiness1;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView1);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView1);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar1);
                            break;
                        case 2:
                            layout = viewHolder.mBusiness2;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView2);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView2);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar2);
                            break;
                        case 3:
                            layout = viewHolder.mBusiness3;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView3);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView3);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar3);
                            break;
                        case 4:
                            layout = viewHolder.mBusiness4;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView4);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView4);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar4);
                            break;
                        default:
                            layout = viewHolder.mBusiness0;
                            textView = (TextView)layout.findViewById(R.id.BusinessNameTextView0);
                            imageView = (ImageView)layout.findViewById(R.id.businessImageView0);
                            bar = (RatingBar)layout.findViewById(R.id.BusinessRatingBar0);
                            break;
                    }
                    layout.setVisibility(View.VISIBLE);

                    jsonHash = businessArray.getJSONObject(idx);
                    jsonBusiness = jsonHash.getJSONObject("biz_v2");
                    layout.setTag(jsonBusiness.getString("id"));
                    layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("xxx", v.getTag().toString());
                            Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                            i.putExtra("com.wellano.android.solomo.BUSINESS_ID", v.getTag().toString());
                            startActivityForResult(i, 0);
                        }
                    });

                    jsonBiz = jsonHash.getJSONObject("biz_v2");
                    textView.setText(jsonBiz.getString("name"));
                    imageUrl = jsonBiz.getString("featured_photo");
                    ImageLoader.getInstance().displayImage(imageUrl, imageView, opc);
                    imageUrl = jsonBiz.getString("rating_average");
                    if (imageUrl.length() > 0) {
                        ratingValue = 0.0F;
                        try {
                            ratingValue = Float.valueOf(imageUrl);
                        } catch (NumberFormatException ex) {

                        }
                        bar.setRating(ratingValue);
                    } else {
                        bar.setRating(0);
                    }
                }
                // Hides the unused cards, because a recycled row may still hold cards from a
                // longer list.
                if (count < MAX_TO_DISPLAY) {
                    for (idx = count; idx < MAX_TO_DISPLAY; idx++) {
                        switch (idx) {
                            case 1:
                                layout = viewHolder.mBusiness1;
                                break;
                            case 2:
                                layout = viewHolder.mBusiness2;
                                break;
                            case 3:
                                layout = viewHolder.mBusiness3;
                                break;
                            case 4:
                                layout = viewHolder.mBusiness4;
                                break;
                            default:
                                layout = viewHolder.mBusiness0;
                                break;
                        }
                        layout.setVisibility(View.GONE);
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            return convertView;
        }
    }




}
