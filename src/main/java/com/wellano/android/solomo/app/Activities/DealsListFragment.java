/*
 * Shows deals near the user's stored location. onCreate registers on EventBus and starts a deal
 * search with an empty query and the latitude and longitude saved in preferences.
 * EventDealSearchFinished appends the results to mDeals, hides the progress header, switches the
 * list to a two-column grid and tells the adapter to stop showing its loading row. Tapping a card
 * opens the deal detail by id, and the search menu item opens a separate search screen.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventDealSearchFinished;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DealsListFragment extends BaseFragment{

    private LinearLayout mProgressLayout;
    private boolean mNeedToShowProgressLayoutFlag;
    private ArrayList<JSONObject> mDeals;

    private SharedDateFormatter sharedDateFormatter;

    private ProductListAdapter adapter;

    private RecyclerView recyclerView;


    /**
     * Called on the main thread; results are appended to mDeals and never cleared here, so each
     * successful event adds to what is already shown.
     */
    public void onEventMainThread(EventDealSearchFinished event) {

        if (event.mFlagOK) {
            try {
                for (int i=0; i < event.mList.length(); i++) {
                    JSONObject obj = event.mList.getJSONObject(i);
                    mDeals.add(obj);
                }

                mProgressLayout.setVisibility(View.GONE);
                // The adapter is normally made in onCreateView, so the else branch is the usual
                // path; a new one is attached only if the RecyclerView exists.
                if (adapter == null) {
                    adapter = new ProductListAdapter();
                    if (recyclerView != null) {
                        recyclerView.setAdapter(adapter);
                    }
                } else {



                   // The linear layout set in onCreateView is replaced by a vertical two-column
                   // staggered grid once results arrive.
                   recyclerView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));




                    int spacingInPixels = getResources().getDimensionPixelSize(R.dimen.grid_spacing);
                    recyclerView.addItemDecoration(new SpacesItemDecoration(spacingInPixels));

                    // Flips the adapter out of its loading state so it shows one card per deal.
                    adapter.addContent();

                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);


        // mDeals is emptied if it already holds data, so a new search starts from nothing.
        if (mDeals != null) {
            mDeals.clear();
        } else {
            mDeals = new ArrayList<>();
        }

        sharedDateFormatter = new SharedDateFormatter(getActivity());

        EventBus.getDefault().register(this);
        // Coordinates are stored as strings; they are null if never saved and are passed on as
        // they are.
        String latitude = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("solomo.app.current_latitude", null);
        String longitude = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("solomo.app.current_longitude", null);
        // The search runs asynchronously; its results come back only through the EventBus handler
        // above.
        BusinessIntentService.startActionDealSearch(getActivity().getApplicationContext(), "", latitude, longitude);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.business_lists_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ((FloatingActionButton)v.findViewById(R.id.addButton)).setVisibility(View.GONE);

        mProgressLayout = (LinearLayout) v.findViewById(R.id.LayoutHeaderProgress);
        // The progress header is shown once if the flag is set, then the flag is reset.
        if (mNeedToShowProgressLayoutFlag) {
            mProgressLayout.setVisibility(View.VISIBLE);
            mNeedToShowProgressLayoutFlag = false;
        }

        recyclerView = (RecyclerView) v.findViewById(R.id.list);

        // A fresh adapter starts in the loading state, showing a single loading row in a linear
        // list until results arrive.
        adapter = new ProductListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        return v;
    }


    //Space de la izquierda y tambien para el resto
    public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

        private int space;

        public SpacesItemDecoration(int space) {
            this.space = space;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

            // With space 8, every item gets 8px left, right and bottom, and only position 0 also
            // gets 8px on top, so vertical gaps between items stay a single 8px.
            outRect.left = space;
            outRect.right = space;
            outRect.bottom = space;

            //Add top margin only for the first item
            if (parent.getChildLayoutPosition(view) == 0) {
                outRect.top = space;
            } else {
                outRect.top = 0;
            }
        }
    }




    public class ProductListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * While true the adapter reports one item, and every position has the loading type.
         */
        private boolean isLoading = true;
        private static final int TYPE_DEAL = 1;
        private static final int TYPE_LOADING = 2;

        /**
         * Shows the no-photo drawable while a deal image is loading.
         */
        private DisplayImageOptions opc = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.nophoto)
                .build();

        //Create our ViewHolder, implement the onClick when instantiate your ViewHolder

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            RecyclerView.ViewHolder holder;

            switch (type) {
                case TYPE_DEAL:
                    holder = new ViewHolderDeal(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_deal_grid, viewGroup, false));
                    break;
                case TYPE_LOADING:
                    holder = new ViewHolderLoading(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_loading, viewGroup, false));
                    break;
                // Unknown types fall back to a deal card.
                default:
                    holder = new ViewHolderDeal(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_item_deal_grid, viewGroup, false));
            }

            return holder;
        }

        /**
         * Fills the holder at the given position with the deal's data.
         *
         * @param mHolder The ViewHolder to bind data to.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {

           switch (getItemViewType(position))   {
               case TYPE_DEAL:
                {
                    ViewHolderDeal viewHolderDeal = (ViewHolderDeal) mHolder;
                    // Position indexes mDeals directly, valid because once loaded the item count
                    // equals mDeals.size().
                    JSONObject obj = mDeals.get(position);
                    try {
                        // The end date is reformatted and inserted into the end-prefix string
                        // resource.
                        String transmogrifiedDate = sharedDateFormatter.formatDateDeal(obj.getString("end"));

                        viewHolderDeal.mName.setText(obj.getString("name"));
                        viewHolderDeal.mBiz.setText(obj.getString("business_name"));
                        viewHolderDeal.mEnd.setText(getString(R.string.deal_end_prefix_aux, transmogrifiedDate));
                        try {
                            // An OutOfMemoryError while loading the image is only logged; the text
                            // fields are already set.
                            ImageLoader.getInstance().displayImage(obj.getString("featured_photo"), viewHolderDeal.mImageView, opc);
                        } catch (java.lang.OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
               break;
               // The loading row has no data to bind.
               case TYPE_LOADING:

               default:

            }


        }


        public int getItemCount() {
            // E.g. while loading the count is 1; after addContent with 12 deals it is 12, and with
            // none the list is empty.
            return isLoading ? 1 : mDeals.size();

        }


        public int getItemViewType(int position) {
            return isLoading ? TYPE_LOADING : TYPE_DEAL;
        }

        public void addContent() {


            // The switch is one way; nothing shown sets isLoading back to true.
            isLoading = false;
            notifyDataSetChanged();

        }

        public class ViewHolderDeal extends RecyclerView.ViewHolder implements View.OnClickListener {
            private CardView mDeal;
            private ImageView mImageView;
            private TextView mName;
            private TextView mBiz;
            private TextView mEnd;

            public ViewHolderDeal(View view) {
                super(view);
                this.mDeal = (CardView) view.findViewById(R.id.dealCard);
                this.mImageView = (ImageView) view.findViewById(R.id.dealImage);
                this.mName = (TextView) view.findViewById(R.id.dealName);
                this.mBiz = (TextView) view.findViewById(R.id.dealBizName);
                this.mEnd = (TextView) view.findViewById(R.id.dealEndDate);

                // Only the card responds to taps, and its adapter position selects the deal.
                mDeal.setOnClickListener(this);
            }


            @Override
            public void onClick(View v) {
                toDealDetail(getLayoutPosition());
            }
        }


        public class ViewHolderLoading extends RecyclerView.ViewHolder {

        /*
         Each Item in the RecyclerView has it's own view, so it's onw ViewHolder
        */

            public ViewHolderLoading(View view) {
                super(view);

            }
        }
    }



    /**
     * Opens the detail screen passing only the deal id; a deal without "id" is logged and nothing
     * opens.
     */
    private void toDealDetail(int pos) {
        JSONObject obj;
        try {
            obj = mDeals.get(pos);
            Intent intent = new Intent(getActivity(), DealDetailActivity.class);
            intent.putExtra("deal_id", obj.getString("id"));
            startActivityForResult(intent, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.action_search);
        // The search item's icon is replaced with a white 20dp material search glyph.
        item.setIcon(new IconicsDrawable(getActivity()).icon(GoogleMaterial.Icon.gmd_search).color(Color.WHITE).sizeDp(20));

        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;
        Intent i;

        switch (id) {

            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
            case R.id.action_search:
                // The search action opens the separate deal search screen.
                i = new Intent(getActivity(), SearchDealsListActivity.class);
                startActivity(i);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }


}
