/*
 * Shows one kind of the user's own items (photos, businesses or reviews) as a list, chosen by the
 * intent extra userCreationDataType, which is also the shared-preferences key under which the
 * items are stored as a JSON array. onCreate parses that stored array into mActivities, which
 * backs the adapter, and reads the total count into mMaxElements. A footer button asks
 * UserAccountService for more, and when EventGetUserDetailsFinished arrives the whole stored array
 * is parsed again. Photo lists get a context menu whose delete starts PhotoRequestService, and
 * EventPhotoDeleteFinished drops the matching row. Events reach the fragment through EventBus
 * between onCreate and onDestroy.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.wellano.android.solomo.app.Events.EventGetUserDetailsFinished;
import com.wellano.android.solomo.app.Events.EventPhotoDeleteFinished;
import com.wellano.android.solomo.app.Events.EventPhotoDeleteStarted;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.PhotoRequestService;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;

public class UserCreationsListFragment extends BaseListFragment {

    //Data Store
    private ArrayList<ModelActivity> mActivities;
    /**
     * Set once in onCreate from mDataKey; it picks the preferences key for the total count, the
     * type given to each parsed item, and whether the context menu is registered.
     */
    private int mActivityType;
    private String mDataKey;
    /**
     * Total number of items of this type as stored in preferences, 0 when that key is absent; the
     * footer is kept only while this exceeds the number of loaded rows.
     */
    private int mMaxElements;

    //Query Parameters
    private int mQueryLimit;
    /**
     * Only ever assigned 0 here; the next fetch offset is mQueryStart+mQueryLimit, and mQueryLimit
     * is reset to the list size after each parse, so with 4 rows loaded the request starts at 4.
     */
    private int mQueryStart;

    /**
     * Weak references let these views go with the fragment's view hierarchy; the helpers below
     * check for null and do nothing once a view is gone.
     */
    private WeakReference<ListView> mMainListReference;
    private WeakReference<LinearLayout> mMoreFooterReference;

    /**
     * Takes the footer out of the list entirely, unlike hideFooter, whose INVISIBLE state keeps
     * the footer's space in the layout.
     */
    private void removeFooter() {
        ListView myList = mMainListReference.get();
        if (myList != null) {
            LinearLayout myFooter = mMoreFooterReference.get();
            myList.removeFooterView(myFooter);
        }
    }

    private void showFooter() {
        LinearLayout myFooter = mMoreFooterReference.get();
        if (myFooter != null) {
            myFooter.setVisibility(View.VISIBLE);
        }
    }

    private void hideFooter() {
        LinearLayout myFooter = mMoreFooterReference.get();
        if (myFooter != null) {
            myFooter.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Answers the load-more request: the footer is shown again whether or not the call worked, and
     * on success the list is cleared and rebuilt from the whole stored array, so earlier rows are
     * not added twice.
     */
    public void onEventMainThread(EventGetUserDetailsFinished event) {
        showFooter();
        if (event.mFlagOK) {
            mActivities.clear();
            convertStringToModelActivity(PreferenceManager
                .getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString(mDataKey, null));
            updateMaxElements();
            ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
            adapter.notifyDataSetChanged();
            // Drop the footer once everything is loaded: with a total of 10 and 10 rows it is
            // removed, with 8 rows it stays.
            if (mMaxElements <= mActivities.size()) {
                removeFooter();
            }
        }
    }

    /**
     * Shows any message carried by the event, then on success removes the row whose id equals the
     * deleted photo's id.
     */
    public void onEventMainThread(EventPhotoDeleteFinished event) {
        if (event.mMessage != null) {
            Toast toast = Toast.makeText(getActivity(), event.mMessage, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        if (event.mFlagOK) {
            int length = mActivities.size();
            for (int idx=0; idx<length; ++idx) {
                ModelActivity modelActivity = mActivities.get(idx);
                if (modelActivity.getId().equals(event.mPhotoId)) {
                    mActivities.remove(idx);
                    ArrayAdapter adapter = (ArrayAdapter) getListAdapter();
                    adapter.notifyDataSetChanged();
                    // Stop at the first match, because the removal shifts later rows down and
                    // leaves length one larger than the list.
                    break;
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_creations_list_fragment, container, false);

        Toolbar toolbar = (Toolbar)v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Inflated without a parent so it can be attached as a list footer further down.
        LinearLayout addMoreLayout = (LinearLayout) inflater.inflate
            (R.layout.user_creations_list_footer, null, false);
        mMoreFooterReference = new WeakReference<>(addMoreLayout);
        Button getMoreButton = (Button) addMoreLayout.findViewById(R.id.loadMoreUserStuff);
        // Reads the session token and user id from preferences and requests items from offset
        // mQueryStart+mQueryLimit; the footer stays hidden until EventGetUserDetailsFinished shows
        // it again, so it cannot be tapped twice while a request is pending.
        getMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sessionToken = PreferenceManager
                    .getDefaultSharedPreferences(getActivity().getApplicationContext())
                    .getString("remember_token", null);
                String userId = PreferenceManager.getDefaultSharedPreferences
                    (getActivity())
                    .getString("id", null);
                UserAccountService.startActionGetUserDetails(getActivity(), userId,
                    sessionToken, userId, mQueryStart+mQueryLimit, 4);
                hideFooter();
            }
        });

        ListView listView = (ListView) v.findViewById(android.R.id.list);
        mMainListReference = new WeakReference<>(listView);
        // The footer is added only when more items exist than are loaded; with a total of 0 it is
        // never added.
        if ((mActivities != null) && (mMaxElements > mActivities.size())) {
            listView.addFooterView(addMoreLayout);
        }
        // Only photo lists register the long-press menu, so delete is offered for photos alone.
        if (mActivityType == ModelActivity.ACTIVITY_TYPE_PHOTO) {
            registerForContextMenu(listView);
        }

        return v;
    }

    /**
     * Appends one ModelActivity per JSON element, each tagged with the current type and with the
     * user's name, id and profile photo from preferences. A null string changes nothing. A parse
     * error is printed, and elements read before it stay in the list. mQueryLimit becomes the list
     * size so that the next fetch starts after the loaded rows. Callers ignore the returned array.
     */
    private JSONArray convertStringToModelActivity(String inputString) {
        JSONArray jsonArray = null;
        if (inputString != null) {
            String userName = PreferenceManager.getDefaultSharedPreferences
                (getActivity()).getString("username", null);
            String userProfile = PreferenceManager.getDefaultSharedPreferences
                (getActivity()).getString("profile_photo", null);
            String userId = PreferenceManager.getDefaultSharedPreferences
                (getActivity()).getString("id", null);
            try {
                jsonArray = new JSONArray(inputString);
                int length = jsonArray.length();
                for (int idx=0; idx<length; ++idx) {
                    ModelActivity modelActivityForUser = new ModelActivity(
                        mActivityType, userName, userId,  "User",
                        userProfile, jsonArray.getJSONObject(idx));
                    mActivities.add(modelActivityForUser);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            mQueryLimit = mActivities.size();
        }
        return  jsonArray;
    }

    /**
     * Reads the stored total for the current type from preferences, with 0 when the key is
     * missing.
     */
    private void updateMaxElements() {
        switch (mActivityType) {
            default: {
                Log.i("UserCreations", "test");
            }
            // unknown types fall through to the photo count
            case ModelActivity.ACTIVITY_TYPE_PHOTO: {
                mMaxElements = PreferenceManager.getDefaultSharedPreferences
                    (getActivity()).getInt("user_photo_max", 0);
                break;
            }
            case ModelActivity.ACTIVITY_TYPE_BUSINESS: {
                mMaxElements = PreferenceManager.getDefaultSharedPreferences
                    (getActivity()).getInt("user_biz_max", 0);
                break;
            }
            case ModelActivity.ACTIVITY_TYPE_REVIEW: {
                mMaxElements = PreferenceManager.getDefaultSharedPreferences
                    (getActivity()).getInt("user_rating_max", 0);
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        //Query Parameters
        mQueryStart = 0;
        // Initial page size; it is replaced by the actual row count once a stored array is parsed.
        mQueryLimit = 4;

        mActivities = new ArrayList<>();

        mDataKey = getActivity().getIntent().getStringExtra("userCreationDataType");
        // A switch on a String calls hashCode on mDataKey, so the intent must carry this extra.
        switch (mDataKey) {
            case "user_biz_array": {
                mActivityType = ModelActivity.ACTIVITY_TYPE_BUSINESS;
                getActivity().setTitle("Mis Negocios");
                break;
            }
            default: {
                Log.i("UserCreations", "test");
            }
            // unknown keys fall through to the photo list
            case "user_photo_array": {
                mActivityType = ModelActivity.ACTIVITY_TYPE_PHOTO;
                getActivity().setTitle("Mis Fotos");
                break;
            }
            case "user_rating_array": {
                mActivityType = ModelActivity.ACTIVITY_TYPE_REVIEW;
                getActivity().setTitle("Mis Reseñas");
                break;
            }
        }

        // Runs after mActivityType is set, because each parsed item takes that type.
        convertStringToModelActivity(PreferenceManager.getDefaultSharedPreferences
            (getActivity().getApplicationContext()).getString(mDataKey, null));

        mMaxElements = 0;
        updateMaxElements();

        ArrayAdapter<ModelActivity> arrayAdapter = new ActivityAdapter(getActivity(),
            mActivities);
        setListAdapter(arrayAdapter);
        // Paired with the unregister in onDestroy, so the event handlers above receive events only
        // between these two calls.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The size check skips the footer row, which sits at position size when it is present.
        if ((mActivities != null) && position < mActivities.size()) {
            SfxHelper.playButtonClick();
            ModelActivity modelActivity = mActivities.get(position);
            switch (modelActivity.getType()) {
                case ModelActivity.ACTIVITY_TYPE_PHOTO: {
                    Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
                    intent.putExtra("callingActivity", UserCreationsListActivity.class.toString());
                    // Photo details are passed through shared preferences, each key committed
                    // synchronously before the activity starts; businesses and reviews pass only
                    // their id as an intent extra.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).edit().putString("PhotoDetailActivity.photo_id",
                        modelActivity.getId()).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).edit().putString("PhotoDetailActivity.sender_name",
                        modelActivity.getUserName()).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).edit().putString("PhotoDetailActivity.sender_profile",
                        modelActivity.getUserProfile()).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).edit().putString("PhotoDetailActivity.timestamp",
                        modelActivity.getTimeStamp()).commit();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()
                        .getApplicationContext()).edit().putString("PhotoDetailActivity.url",
                        modelActivity.getShortcutImage()).commit();
                    startActivityForResult(intent, 0);
                    break;
                }
                case ModelActivity.ACTIVITY_TYPE_BUSINESS: {
                    Intent intent = new Intent(getActivity(),
                        BusinessDetailActivity.class);
                    intent.putExtra("com.wellano.android.solomo.BUSINESS_ID",
                        modelActivity.getId());
                    startActivityForResult(intent, 0);
                    break;
                }
                case ModelActivity.ACTIVITY_TYPE_REVIEW: {
                    Intent intent = new Intent(getActivity(), ReviewDetailActivity.class);
                    intent.putExtra("ReviewDetailActivity.REVIEW_ID",
                        modelActivity.getId());
                    startActivityForResult(intent, 0);
                    break;
                }
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        getActivity().getMenuInflater().inflate(R.menu.manage_personal_creation_list_context,
            menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_delete: {
                AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                int position = info.position;
                if ((mActivities != null) && position < mActivities.size()) {
                    ModelActivity ma = mActivities.get(position);
                    // The type is checked again so a delete is only started for a photo row;
                    // EventPhotoDeleteStarted lets other subscribers know the request has begun.
                    if (ma.getType() == ModelActivity.ACTIVITY_TYPE_PHOTO) {
                        PhotoRequestService.startActionPhotoDelete(
                            getActivity().getApplicationContext(), ma.getId());
                        EventBus.getDefault().post(new EventPhotoDeleteStarted());
                    }
                }

                // The delete item counts as handled even when no row matched.
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean result = true;
        switch (id) {
            // The up arrow enabled in onCreateView closes the host activity.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
