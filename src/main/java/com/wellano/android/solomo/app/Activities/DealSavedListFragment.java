/*
 * Shows a list of deals parsed from a JSON string passed to setup, in one of two modes chosen by
 * the same call. loadDeals refills mDealsList in place, and the adapter wraps that same list, so
 * notifyDataSetChanged is enough to show new data. In saved mode the input is an array of lists
 * and only the first list's deals are shown. A long press there offers removal from that list or
 * redemption, both started through intent services. The removal result comes back over EventBus
 * (registered in onCreate, unregistered in onDestroy) and triggers a reload; a tap opens a detail
 * screen in saved mode and a redeemed-deal screen otherwise.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventDealRemoveFinished;
import com.wellano.android.solomo.app.FavoriteIntentService;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class DealSavedListFragment extends BaseListFragment {

    /**
     * One list instance for the fragment's whole life: the adapter is built on it, so it is
     * cleared and refilled, never replaced.
     */
    private ArrayList<JSONObject> mDealsList;
    /**
     * Set only by setup; it decides how loadDeals parses its input, where a tap leads, and whether
     * the context menu is inflated.
     */
    private boolean mFavoritesMode;
    private ListView mListView;


    /**
     * Parsed array of lists, assigned only in saved mode; element 0 supplies both the shown deals
     * and the list id used for removal.
     */
    private JSONArray mAllLists;

    /**
     * Delivered on the main thread by EventBus; the new JSON is parsed with whatever mode setup
     * last set, and on a failed removal the list stays as it was.
     */
    public void onEventMainThread(EventDealRemoveFinished event) {
        if (event.mFlagOK) {
            loadDeals(event.mDealLists);
            DealArrayAdapter adapter = (DealArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout must provide a toolbar and a ListView with the platform list id, which the
        // list fragment base binds to.
        View v = inflater.inflate(R.layout.deal_list_fragment, container,
                false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        // The action bar is checked before enabling Up because getSupportActionBar can return
        // null.
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mListView = (ListView) v.findViewById(android.R.id.list);
        registerForContextMenu(mListView);

        // mDealsList is non-null here because onCreate, which runs before onCreateView, creates it
        // if setup has not.
        DealArrayAdapter adapter = new DealArrayAdapter(mDealsList);
        setListAdapter(adapter);

        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // setup may already have created and filled the list before onCreate, so a new one is
        // created only when none exists.
        if (mDealsList == null) {
            mDealsList = new ArrayList< JSONObject>();
        }

        EventBus.getDefault().register(this);
    }



    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        SfxHelper.playButtonClick();

        super.onListItemClick(l, v, position, id);
        // Positions outside the list are ignored, so a click never indexes past the data.
        if (mDealsList != null && position < mDealsList.size()) {

            try {

                if (mFavoritesMode) {

                    // Each row is a wrapper object holding the deal under "deal"; saved mode sends
                    // the deal id plus the whole deal JSON under "deal_slug".
                    JSONObject jsonDeal = mDealsList.get(position).getJSONObject("deal");
                    String dealId = jsonDeal.getString("id");

                    Intent intent = new Intent(getActivity(), DealDetailActivity.class);
                    intent.putExtra("deal_id", dealId);
                    intent.putExtra("deal_slug", jsonDeal.toString());
                    startActivityForResult(intent, 0);

                } else {
                    JSONObject dealJSON = mDealsList.get(position).getJSONObject("deal");

                    Intent intent = new Intent(getActivity(), DealRedeemedActivity.class);
                    intent.putExtra(DealRedeemedActivity.KEY_FOR_DEAL_ID, dealJSON.getString("id"));
                    intent.putExtra(DealRedeemedActivity.KEY_FOR_DEAL_JSON, dealJSON.toString());

                    startActivityForResult(intent, 0);
                }

            }
            catch (Exception ex) {
                // A missing "deal" or "id" key is only logged, and the tap opens nothing.
                ex.printStackTrace();
            }

        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        if (mFavoritesMode) {
            android.view.MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(R.menu.manage_list_o_deal, menu);
        }
    }


    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the context menu is registered only on the ListView.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        boolean result = true;

        if (position < mDealsList.size()) {

            try {

                // Items are handled only in saved mode with parsed lists; any other case falls
                // through to the superclass.
                if (mAllLists != null && mFavoritesMode) {

                    // Always the first list's id, which matches the rows shown, since loadDeals
                    // displays only that list's deals.
                    String listId = mAllLists.getJSONObject(0).getString("id");
                    String dealId = mDealsList.get(position).getJSONObject("deal").getString("id");

                    switch (item.getItemId()) {
                        case R.id.menu_item_remove_deal_id: {
                            // Removal runs asynchronously; the list is refreshed only when
                            // EventDealRemoveFinished arrives.
                            FavoriteIntentService.startActionDealListRemoveDeal(getActivity(), listId, dealId);
                        }
                        return result;

                        case R.id.menu_item_redeem_deal_id: {
                            // Token and user id come from default shared preferences and are
                            // passed on even if absent (null).
                            String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("remember_token",null);
                            String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
                            BusinessIntentService.startActionRedeemDeal(getActivity(), userId, token, dealId);
                        }
                        return result;

                        default:
                            break;
                    }
                }

            }
            catch (Exception ex) {
                ex.printStackTrace();
            }

            // Reached for unknown item ids, for the other mode, and after a JSON error.
            result = super.onContextItemSelected(item);
        }

        return result;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }



    private void loadDeals (String deals) {

        // Clearing first means null or unparsable input leaves an empty list; a failure midway
        // keeps the items added before it.
        mDealsList.clear();

        if (deals != null) {

            try {

                JSONArray arrayOfDeals;
                if (mFavoritesMode) {

                    // Saved-mode shape is an array of list objects, each with a "deals" array;
                    // only index 0 is read.
                    mAllLists = new JSONArray(deals);
                    arrayOfDeals = mAllLists.getJSONObject(0).getJSONArray("deals");
                }

                else
                 arrayOfDeals = new JSONArray(deals);

                int length = arrayOfDeals.length();

                for (int idx = 0; idx < length ; idx++) {
                    mDealsList.add(arrayOfDeals.getJSONObject(idx));
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }


    /**
     * Must be called before the list is shown; the mode also governs how later removal events are
     * parsed.
     */
    public void setup (boolean flagSavedMode, String deals) {
        if (mDealsList == null) {
            mDealsList = new ArrayList< JSONObject>();
        }

        mFavoritesMode = flagSavedMode;
        loadDeals(deals);
    }




    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result;

        switch (id) {

            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }







    /**
     * The font and date formatter are created per adapter from getActivity(), so the adapter must
     * be built while the fragment is attached.
     */
    public class DealArrayAdapter extends ArrayAdapter<JSONObject> {

        private SharedDateFormatter mShareDateFormatter =
                new SharedDateFormatter(getActivity());


        private Typeface titleFont = Typeface.createFromAsset(getActivity().getAssets(),
                "lobster.otf");

        public DealArrayAdapter (ArrayList<JSONObject > deals) {
            super(getActivity(), 0, deals);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            JSONObject jsonItemList = getItem(position);
            ListItemViewHolder viewHolder;
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            if (convertView == null) {
                viewHolder = new ListItemViewHolder();
                convertView = inflater.inflate(R.layout.list_item_activity_deal, parent, false);

                viewHolder.mTag = position;
                viewHolder.mImageView =
                        (ImageView) convertView.findViewById(R.id.list_item_deal_image);

                viewHolder.mName = (TextView)convertView
                        .findViewById(R.id.list_item_deal_name);

                viewHolder.mBiz = (TextView)convertView
                        .findViewById(R.id.list_item_user_name);

                viewHolder.mEndDate =  (TextView)convertView
                        .findViewById(R.id.list_item_deal_end_date);

                viewHolder.mStartDate =  (TextView)convertView
                        .findViewById(R.id.list_item_deal_start_date);

                viewHolder.mQuantity =  (TextView)convertView
                        .findViewById(R.id.list_item_quantity);

                convertView.setTag(viewHolder);
            } else {
                // A recycled row reuses the holder stored in its tag instead of looking up its
                // views again.
                viewHolder = (ListItemViewHolder) convertView.getTag();
            }

            try {

                JSONObject jsonDeal;

                // Both modes read the nested "deal" object, since rows have the same wrapper shape
                // in either mode.
                if (mFavoritesMode) {
                    jsonDeal = jsonItemList.getJSONObject("deal");
                }
                else {
                    jsonDeal = jsonItemList.getJSONObject("deal");
                }

                viewHolder.mName.setTypeface(titleFont);

                String name = jsonDeal.getString("name");
                viewHolder.mName.setText(name);

                String bizName = jsonDeal.getString("business_name");
                viewHolder.mBiz.setText(bizName);

                String dateEnd = jsonDeal.getString("end");
                String dateStart = jsonDeal.getString("start");

                // The formatted dates get fixed end and start labels prepended.
                viewHolder.mEndDate.setText("Finaliza: " +mShareDateFormatter.formatDateDeal(dateEnd));
                viewHolder.mStartDate.setText("Inicia: " +mShareDateFormatter.formatDateDeal(dateStart));

                String photo = jsonDeal.getString("featured_photo");
                ImageLoader.getInstance().displayImage(photo, viewHolder.mImageView);

                String hasQuantity = jsonDeal.getString("has_quantity");


                // org.json getString turns a boolean true into "true", so a boolean or string flag
                // both match; any other value hides the count.
                if(hasQuantity.equals("true"))
                {
                    String quantity = jsonDeal.getString("quantity");
                    String format = getString(R.string.format_deals_left);
                    // The quantity string fills the resource format, e.g. quantity "5" replaces
                    // its placeholder with 5.
                    String output = String.format(format,quantity);
                    viewHolder.mQuantity.setText(output);
                }

                else
                {
                    // Cleared because a recycled row may still show another deal's count.
                    viewHolder.mQuantity.setText("");
                }
            }

            catch (Exception e) {
                // A missing key stops binding midway; views not yet set keep whatever a recycled
                // row last showed.
                e.printStackTrace();
            }

            return convertView;
        }

        public class ListItemViewHolder {
            public int mTag;
            public ImageView mImageView;

            public TextView mName;
            public TextView mBiz;
            public TextView mEndDate;
            public TextView mStartDate;
            public TextView mQuantity;

        }
    }



}
