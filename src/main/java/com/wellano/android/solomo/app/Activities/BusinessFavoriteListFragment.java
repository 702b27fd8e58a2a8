/*
 * Shows the user's saved business lists, read from shared preferences, as rows that each carry a
 * list name and up to five business cards; the user's own lists come first and followed lists
 * after them. onCreate registers with EventBus and asks UserAccountService to fetch favorites, and
 * each successful "finished" event clears the rows and rereads them from preferences. Clicks and
 * long presses inside a row go through the adapter's callback, which is this fragment, and
 * mModeValue decides whether a card tap shares the business, opens its details or adds a business
 * to the tapped list. A long press stores the row and business in fields and then opens the
 * ListView's context menu, whose handlers read those fields afterwards. myLists marks the boundary
 * between editable own lists and read-only followed lists.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Events.EventAddBizToFaveListStarted;
import com.wellano.android.solomo.app.Events.EventCreateListFinished;
import com.wellano.android.solomo.app.Events.EventDestroyListFinished;
import com.wellano.android.solomo.app.Events.EventGetFavoritesFinished;
import com.wellano.android.solomo.app.Events.EventRemoveBizFromFaveListFinished;
import com.wellano.android.solomo.app.Events.EventRenameListFinished;
import com.wellano.android.solomo.app.Events.EventShareInChatSelected;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The fragment is its own adapter callback. mModeValue defaults to 0, the share mode, unless
 * setMode is called.
 */
public class BusinessFavoriteListFragment extends BaseListFragment implements InterfaceHorizontalScrollAdapterCallback {

    /**
     * Anchor for context menus: it is registered in onCreateView and is the view showContextMenu
     * is called on.
     */
    private ListView mListView;
    /**
     * Business card JSON captured by a card long press, or null when the press came from a list
     * name or a whole row. Read only by the remove-business menu item.
     */
    private JSONObject mBusinessToDelete;
    /**
     * Same ArrayList instance backs the adapter, so refilling it and calling notifyDataSetChanged
     * redraws the rows. Own lists occupy indices 0 to myLists-1, and followed lists follow them.
     */
    private ArrayList<JSONObject> mFavoritesList;

    /**
     * Business to add to a tapped list; only used when mModeValue is 2.
     */
    private String mBusinessId;

    /**
     * Picks the business-level context menu over the list-level one; onCreateContextMenu clears it
     * after each use.
     */
    private boolean mContextMenuContainsDeleteBusinessFlag;
    /**
     * Row that the delete-list and rename-list menu items act on.
     */
    private int mSelectedRowOffset;
    /**
     * Row that the remove-business menu item removes the business from.
     */
    private int mListOffsetToDeleteFrom;

    // mode:
    // 0 share business with chat
    // 1 view business detail
    // 2 add business to favorites list
    int mModeValue;
    // keep track of which list is editable by the user
    int myLists = 0;

    /**
     * Rebuilds the rows from the preference blobs rather than from the event. The clear is needed
     * because loadList appends, and skipping it would duplicate every list.
     */
    public void onEventMainThread(EventGetFavoritesFinished event) {
        if (event.mFlagOK) {
            mFavoritesList.clear();
            loadList();

            // Relies on the adapter set in onCreateView.
            FavoriteListArrayAdapter adapter = (FavoriteListArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(EventRenameListFinished event) {
        if (event.mFlagOK) {
            mFavoritesList.clear();
            loadList();

            FavoriteListArrayAdapter adapter = (FavoriteListArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(EventCreateListFinished event) {
        if (event.mFlagOK) {
            mFavoritesList.clear();
            loadList();

            FavoriteListArrayAdapter adapter = (FavoriteListArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    public void onEventMainThread(EventDestroyListFinished event) {
        if (event.mFlagOK) {
            mFavoritesList.clear();
            loadList();

            FavoriteListArrayAdapter adapter = (FavoriteListArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Same reload as the handlers above; this event names its success flag mOKFlag.
     */
    public void onEventMainThread(EventRemoveBizFromFaveListFinished event) {
        if (event.mOKFlag) {
            mFavoritesList.clear();
            loadList();

            FavoriteListArrayAdapter adapter = (FavoriteListArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds each list JSON object, with its "name" and "businesses" array, to one row of the
     * horizontal-scroll layout.
     */
    public class FavoriteListArrayAdapter extends ArrayAdapter<JSONObject> {

        /**
         * Null until setClickCallback runs; the row and card listeners check it before use.
         */
        private InterfaceHorizontalScrollAdapterCallback mCallback;

        public void setClickCallback(InterfaceHorizontalScrollAdapterCallback callback) {
            mCallback = callback;
        }

        /**
         * The resource id 0 is never inflated by ArrayAdapter, because getView inflates its own
         * layout. getActivity() must be non-null, which holds when the adapter is built in
         * onCreateView.
         */
        public FavoriteListArrayAdapter(ArrayList<JSONObject> theReports) {
            super(getActivity(), 0, theReports);
        }

        /**
         * Caches the row's view lookups. mTag holds the position the row is currently bound to and
         * is rewritten on every bind.
         */
        public class ListItemViewHolder {
            public int mTag;
            public TextView mNameView;
            public Button mButton;
            public CardView mBusiness0;
            public CardView mBusiness1;
            public CardView mBusiness2;
            public CardView mBusiness3;
            public CardView mBusiness4;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final JSONObject jsonItemList = getItem(position);
            ListItemViewHolder viewHolder;

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row inflates once and stores its holder in the view tag, and a recycled row
            // reuses that holder.
            if (convertView == null) {
                viewHolder = new ListItemViewHolder();
                convertView = inflater.inflate(
                        R.layout.list_item_faux_embedded_horizontal_scroll,
                        parent, false);
                viewHolder.mNameView = (TextView) convertView
                        .findViewById(R.id.faveListName);
                viewHolder.mButton = (Button) convertView.findViewById(R.id.faveListMore);
                viewHolder.mBusiness0 = (CardView) convertView.findViewById(R.id.faveBusiness0);
                viewHolder.mBusiness1 = (CardView) convertView.findViewById(R.id.faveBusiness1);
                viewHolder.mBusiness2 = (CardView) convertView.findViewById(R.id.faveBusiness2);
                viewHolder.mBusiness3 = (CardView) convertView.findViewById(R.id.faveBusiness3);
                viewHolder.mBusiness4 = (CardView) convertView.findViewById(R.id.faveBusiness4);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ListItemViewHolder) convertView.getTag();
            }

            // recycled rows must point at the current position
            viewHolder.mTag = position;
            // The position is stored as an Integer tag so the name listeners can unbox it with the
            // (int) cast.
            viewHolder.mNameView.setTag(Integer.valueOf(position));

            viewHolder.mNameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Example: with 3 own lists, tapping the name in row 1 opens the list menu,
                    // while row 4 is a followed list and nothing happens.
                    int listOffset = (int) v.getTag();
                    // only lists owned by user are editable.
                    if (listOffset < myLists) {
                        // A null business means the list-level menu will be built.
                        mCallback.bringUpContextMenuForRow(listOffset, null);
                    }
                    return (true);
                }
            });
            viewHolder.mNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int listOffset = (int) v.getTag();
                    // only lists owned by user are editable.
                    if (listOffset < myLists) {
                        mCallback.bringUpContextMenuForRow(listOffset, null);
                    }
                }
            });

            convertView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // The row-level long press is consumed whenever a callback is set. Only
                    // without a callback does it return false, so the press falls through to the
                    // ListView.
                    if (mCallback != null) {
                        ListItemViewHolder viewHolder = (ListItemViewHolder) v.getTag();
                        if (viewHolder.mTag < myLists) {
                            mCallback.bringUpContextMenuForRow(viewHolder.mTag, null);
                        }
                        return true;
                    }

                    return false;
                }
            });

            // A row tap in any mode reaches addBusinessToFavoritesList, which only acts in mode 2.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCallback != null) {
                        ListItemViewHolder viewHolder = (ListItemViewHolder) v.getTag();
                        mCallback.addBusinessToFavoritesList(viewHolder.mTag);
                    }
                }
            });


            try {
                String listName = jsonItemList.getString("name");
                viewHolder.mNameView.setText(listName);

                // the details button is only shown for followed lists
                if (position < myLists) {
                    viewHolder.mButton.setVisibility(View.GONE);
                } else {
                    viewHolder.mButton.setVisibility(View.VISIBLE);
                }
                viewHolder.mButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The whole list JSON travels as a string extra to the details screen.
                        Intent i = new Intent(getActivity(), CuratedListDetailsActivity.class);
                        i.putExtra(CuratedListDetailsFragment.EXTRA_LIST, jsonItemList.toString());
                        startActivityForResult(i,0);
                    }
                });

                // each list contains a few businesses:
                JSONArray ja = jsonItemList.getJSONArray("businesses");
                // Each element of this array is expected to wrap the business in a "biz_v2"
                // object.
                int totalToDisplay = ja.length();
                // Caps the number of businesses processed for one row, one per business card in
                // the row layout. With 12 businesses, only the first 5 are processed.
                final int MAX_TO_DISPLAY = 5;
                if (totalToDisplay > MAX_TO_DISPLAY) {
                    totalToDisplay = MAX_TO_DISPLAY;
                }

                // Card slot idx uses the matching card and its suffixed child ids. The default
                // branch covers slot 0.
                for(int idx=0;idx<totalToDisplay;idx++) {
                    JSONObject jo = ja.getJSONObject(idx);
                    JSONObject jh = jo.getJSONObject("biz_v2");

                    CardView cv;
                    TextView tv;
                    ImageView img;
                    RatingBar rBar;

                    switch (idx) {
                        case 1:
                            cv = viewHolder.mBusiness1;
                            tv = (TextView) (cv.findViewById(R.id.BusinessNameTextView1));
                            img = (ImageView) (cv.findViewById(R.id.businessImageView1));
                            rBar = (RatingBar) (cv.findViewById(R.id.BusinessRatingBar1));
                            break;
                        case 2:
                            cv = viewHolder.mBusiness2;
                            tv = (TextView) (cv.findViewById(R.id.BusinessNameTextView2));
                            img = (ImageView) (cv.findViewById(R.id.businessImageView2));
                            rBar = (RatingBar) (cv.findViewById(R.id.BusinessRatingBar2));
                            break;
                        case 3:
                            cv = viewHolder.mBusiness3;
                            tv = (TextView) (cv.findViewById(R.id.BusinessNameTextView3));
                            img = (ImageView) (cv.findViewById(R.id.businessImageView3));
                            rBar = (RatingBar) (cv.findViewById(R.id.BusinessRatingBar3));
                            break;
                        case 4:
                            cv = viewHolder.mBusiness4;
                            tv = (TextView) (cv.findViewById(R.id.BusinessNameTextView4));
                            img = (ImageView) (cv.findViewById(R.id.businessImageView4));
                            rBar = (RatingBar) (cv.findViewById(R.id.BusinessRatingBar4));
                            break;
                        default:
                            cv = viewHolder.mBusiness0;
                            tv = (TextView) (cv.findViewById(R.id.BusinessNameTextView0));
                            img = (ImageView) (cv.findViewById(R.id.businessImageView0));
                            rBar = (RatingBar) (cv.findViewById(R.id.BusinessRatingBar0));
                            break;
                    }

                    cv.setVisibility(View.VISIBLE);
                    // The business JSON and row position are stored on the card so its listeners
                    // read the data of the current bind, even on a recycled row.
                    cv.setTag(R.id.tag_favorite_object_item, jh);
                    cv.setTag(R.id.tag_favorite_object_row, position);
                    cv.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            if(mCallback != null) {
                                int rowNumber = (int)v.getTag(R.id.tag_favorite_object_row);
                                JSONObject jsonItem = (JSONObject)v.getTag(R.id.tag_favorite_object_item);
                                mCallback.bringUpContextMenuForRow(rowNumber, jsonItem);
                                return true;
                            }

                            return false;
                        }
                    });
                    cv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mCallback != null) {
                                int rowNumber = (int)v.getTag(R.id.tag_favorite_object_row);
                                JSONObject jsonItem = (JSONObject)v.getTag(R.id.tag_favorite_object_item);
                                // Any mode value other than 0, 1 or 2 makes a card tap do nothing.
                                switch (mModeValue) {
                                    case 0:
                                        mCallback.shareBusinessNowInChat(jsonItem);
                                        break;
                                    case 1:
                                        mCallback.drillDownToBusinessFromList(rowNumber, jsonItem);
                                        break;
                                    case 2:
                                        mCallback.addBusinessToFavoritesList(rowNumber);
                                        break;
                                }
                            }
                        }
                    });

                    String strBizName = jh.getString("name");
                    tv.setText(strBizName);
                    ImageLoader.getInstance().displayImage(jh.getString("featured_photo"), img);
                    String strRating = jh.getString("rating_average");
                    // An empty rating shows 0 stars, and an unparsable one also leaves floatRating
                    // at 0. Example: "3.5" shows three and a half stars.
                    if(strRating.length()>0) {
                        float floatRating = 0;
                        try {
                            floatRating = Float.valueOf(strRating);
                        } catch (NumberFormatException n) {
                            // will occur in edge cases
                        }
                        rBar.setRating(floatRating);
                    } else {
                        rBar.setRating(0);
                    }
                }

                // set unused cells to not visible:
                if(totalToDisplay<MAX_TO_DISPLAY) {
                    for(int idx=totalToDisplay;idx<MAX_TO_DISPLAY;idx++) {
                        CardView cv;

                        switch (idx) {
                            case 1:
                                cv = viewHolder.mBusiness1;
                                break;
                            case 2:
                                cv = viewHolder.mBusiness2;
                                break;
                            case 3:
                                cv = viewHolder.mBusiness3;
                                break;
                            case 4:
                                cv = viewHolder.mBusiness4;
                                break;
                            default:
                                cv = viewHolder.mBusiness0;
                                break;
                        }
                        cv.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BusinessFavoriteListFragment() {
    }

    /**
     * Acts only in mode 2 with a business id set: it sends the add request for the tapped list,
     * posts a start event carrying the business id, then closes the host activity. An in-range row
     * is recorded in mSelectedRowOffset in every mode.
     */
    @Override
    public void addBusinessToFavoritesList(int rowNumber) {
        if((mFavoritesList != null) && (mFavoritesList.size() > rowNumber)) {
            if ((mModeValue == 2) && (mBusinessId != null)) {
                JSONObject jsonItemList = mFavoritesList.get(rowNumber);

                try {
                    int listId = jsonItemList.getInt("id");
                    SharedPreferences prefs = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // The token is null if none has been stored under "remember_token".
                    String sessionToken = prefs.getString("remember_token", null);
                    UserAccountService.startActionFaveListAddBiz(getActivity(),
                            sessionToken, String.valueOf(listId), mBusinessId);

                    // ui feedback
                    EventAddBizToFaveListStarted ev = new EventAddBizToFaveListStarted();
                    ev.mBusinessId = mBusinessId;
                    EventBus.getDefault().post(ev);
                    getActivity().finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mSelectedRowOffset = rowNumber;
        }
    }

    @Override
    public void bringUpContextMenuForRow(int rowNumber, JSONObject jsonBusiness) {
        if((mFavoritesList != null) && (mFavoritesList.size() > rowNumber)) {

            mContextMenuContainsDeleteBusinessFlag = false;
            mBusinessToDelete = jsonBusiness;
            mListOffsetToDeleteFrom = rowNumber;
            if(jsonBusiness != null) {
                mContextMenuContainsDeleteBusinessFlag = true;
            }

            mListView.showContextMenu();
            mSelectedRowOffset = rowNumber;
        }
    }

    @Override
    public void shareBusinessNowInChat(JSONObject jsonBusiness) {
        try {
            if(mModeValue == 0) {
                EventShareInChatSelected ev = new EventShareInChatSelected();
                ev.mShareId = jsonBusiness.getString("id");
                ev.mShareType = "Business";
                ev.mShareImgUrl = jsonBusiness.getString("featured_photo");
                ev.mShareUUID = jsonBusiness.getString("uuid");
                ev.mShareOptionalDescription = jsonBusiness.getString("name");
                EventBus.getDefault().post(ev);
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drillDownToBusinessFromList(int rowNumber, JSONObject jsonBusiness) {
        if ((mModeValue == 1) && (rowNumber < mFavoritesList.size())) {
            try {
                String bizId = jsonBusiness.getString("id");
                Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                i.putExtra("com.wellano.android.solomo.BUSINESS_ID", bizId);
                startActivityForResult(i, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does not remove anything itself. It opens a confirmation dialog with the business photo,
     * name and id plus the list id and name, and that dialog carries out the removal.
     */
    public void deleteBusinessFromList(int rowNumber, JSONObject jsonBusiness) {
        if(rowNumber < mFavoritesList.size()) {
            try {
                JSONObject jsonItemList = mFavoritesList.get(rowNumber);
                int listId = jsonItemList.getInt("id");
                String listName = jsonItemList.getString("name");
                String businessId = jsonBusiness.getString("id");

                ConfirmDeleteBizFromListDialogFragment df = new ConfirmDeleteBizFromListDialogFragment();
                df.setBizInfo(jsonBusiness.getString("featured_photo"), jsonBusiness.getString("name"), businessId, String.valueOf(listId), listName);
                df.show(getActivity().getFragmentManager(), "confirmdelete");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.favorite_business_list_fragment, container, false);

        // The host activity must be an AppCompatActivity for these casts to succeed.
        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mListView = (ListView) v.findViewById(android.R.id.list);

        FloatingActionButton fab = (FloatingActionButton)v.findViewById(R.id.addButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // new list dialog
                NewSavedListDialogFragment dialogFragment = new NewSavedListDialogFragment ();
                dialogFragment.show(getActivity().getFragmentManager(), "newlist");
            }
        });


        // Registration makes the fragment the list's context-menu listener, so showContextMenu in
        // bringUpContextMenuForRow reaches onCreateContextMenu.
        registerForContextMenu(mListView);

        loadList();

        FavoriteListArrayAdapter adapter = new FavoriteListArrayAdapter( mFavoritesList );
        setListAdapter(adapter);
        adapter.setClickCallback(this);

        return v;
    }

    /**
     * Appends own lists from "favorites_blob_v2" and then followed lists from "followed_blob_v2",
     * and sets myLists to the own-list count. Callers clear mFavoritesList first.
     */
    private void loadList() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String listOfMyFavoritesBlob = prefs.getString(
                "favorites_blob_v2", null);
        String listOfFollowedFavoritesBlob = prefs.getString(
                "followed_blob_v2", null);

        JSONArray jArrayMyFavorites = new JSONArray();
        JSONArray jArrayFollowedFavorites = new JSONArray();
        // If parsing throws, the array not yet parsed stays empty, so a failure on the own-lists
        // blob also leaves the followed lists empty.
        try {
            jArrayMyFavorites = new JSONArray(listOfMyFavoritesBlob);
            jArrayFollowedFavorites = new JSONArray(listOfFollowedFavoritesBlob);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int totalBusinesses = jArrayMyFavorites.length();
        // Example: 2 own and 3 followed lists give 5 rows with myLists equal to 2, so only rows 0
        // and 1 are editable.
        myLists = jArrayMyFavorites.length();
        for(int idx = 0;idx<totalBusinesses;idx++){
            try{
                JSONObject jsonItem = jArrayMyFavorites.getJSONObject(idx);
                mFavoritesList.add(jsonItem);
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        totalBusinesses = jArrayFollowedFavorites.length();
        for(int idx = 0;idx<totalBusinesses;idx++){
            try{
                JSONObject jsonItem = jArrayFollowedFavorites.getJSONObject(idx);
                mFavoritesList.add(jsonItem);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);//we want to receive events in onCreateOptionsMenu
        // EventBus for getting messages back from UserAccountService
        EventBus.getDefault().register(this);

        // Reuses an existing list instance, emptied, or creates one.
        if (null != mFavoritesList) {
            mFavoritesList.clear();

        } else {
            mFavoritesList = new ArrayList<JSONObject>();

        }

        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext());
        String sessionToken = prefs.getString("remember_token", null);

        // The session token may be null if none is stored.
        UserAccountService.startActionFaveListGet(getActivity(), sessionToken);

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Plays the click sound before the default handling.
        SfxHelper.playButtonClick();
        super.onListItemClick(l, v, position, id);

        if((mFavoritesList != null) && (position < mFavoritesList.size())) {
            JSONObject jsonObject = mFavoritesList.get(position);
            jsonObject.toString();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    final ContextMenu.ContextMenuInfo menuInfo) {
        if (mContextMenuContainsDeleteBusinessFlag && (mModeValue != 0)) {
            getActivity().getMenuInflater().inflate(
                    R.menu.manage_list_o_biz_context_2, menu);
        } else {
            getActivity().getMenuInflater().inflate(
                    R.menu.manage_list_o_biz_context_1, menu);
        }
        mContextMenuContainsDeleteBusinessFlag = false;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case R.id.menu_item_delete_list_id:
                // Guards against a row index left over from before the list shrank on reload.
                if((mFavoritesList != null) && (mFavoritesList.size() > mSelectedRowOffset)) {
                    JSONObject jsonObject = mFavoritesList.get(mSelectedRowOffset);
                    try {
                        String strId = jsonObject.getString("id");
                        String strListName = jsonObject.getString("name");
                        // prompt user to delete list
                        ConfirmDeleteListDialogFragment df = new ConfirmDeleteListDialogFragment();
                        df.setListInfo(strId, strListName);
                        df.show(getActivity().getFragmentManager(), "confirmdeletelist");
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.menu_item_rename_list_id:
                if((mFavoritesList != null) && (mFavoritesList.size() > mSelectedRowOffset)) {
                    JSONObject jsonObject = mFavoritesList.get(mSelectedRowOffset);
                    try {
                        String strId = jsonObject.getString("id");
                        String strListName = jsonObject.getString("name");
                        // display dialog window letting user update list name
                        RenameListDialogFragment channelFragment =  new RenameListDialogFragment();
                        channelFragment.setup(strListName, strId);
                        channelFragment.show(getActivity().getFragmentManager(),"chatInfo");
                        result = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

            case R.id.menu_item_remove_biz_id:
                if(mBusinessToDelete != null) {
                    // must allow user to verify this action before removing from db
                    deleteBusinessFromList(mListOffsetToDeleteFrom, mBusinessToDelete);
                }
                break;

            default:
                break;
        }
        if(!result) {
            result = super.onContextItemSelected(item);
        }
        return result;
    }

    /**
     * Stores the business id that a tapped list receives in mode 2.
     */
    public void setAddBusiness(String bizId) {
        mBusinessId = bizId;
    }

    /**
     * Stores the mode that getView's card listeners and the callback methods check on each tap.
     */
    public void setMode(int mode) {
        mModeValue = mode;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The toolbar's up button closes the host activity, and other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean result = false;
        switch(id) {
            case android.R.id.home:
                getActivity().finish();
                result = true;
                break;
        }

        if (!result ) {
            result= super.onOptionsItemSelected(item);
        }
        return (result);
    }
}
