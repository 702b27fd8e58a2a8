/*
 * Shows photo records parsed from a JSON array string, opens a tapped photo in
 * PhotoDetailActivity, and lets a signed-in user add a photo through the host. setPhotos must be
 * called before onCreateView, because the string is read only there. The parsed objects go both to
 * the adapter and to mActivities, so adapter positions index straight into mActivities in
 * onListItemClick. Adding a photo goes through mCallback, which is set only while the fragment is
 * attached to a host that implements PhotoTakerInterface.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.wellano.android.solomo.app.Adapters.BusinessPhotosAdapter;
import com.wellano.android.solomo.app.GridItemDecorator;
import com.wellano.android.solomo.app.PhotoTakerInterface;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessPhotoListFragment extends BaseFragment implements BusinessPhotosAdapter.OnItemClickListener {
    /**
     * Raw JSON array text from setPhotos; while it is null the list stays empty.
     */
    private String mPhotos;

    private RecyclerView recyclerView;

    private PhotoTakerInterface mCallback;

    /**
     * Parsed photo objects in adapter order, so a click position can be used directly as an index
     * here.
     */
    private ArrayList<JSONObject> mActivities;

    public BusinessPhotoListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        mActivities = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_availability, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity)getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Converts 8dp to pixels for grid spacing: on a screen of density 2.0 this gives 16, and
        // the int cast drops any fraction.
        final int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        JSONArray array = new JSONArray();
        if(mPhotos!=null) {
            try {
                // Only object elements are kept, and array is rebuilt from mActivities so both hold
                // the same items.
                array = new JSONArray(mPhotos);
                // A non-object element such as a number is skipped, so later items move up: in
                // [{a}, 5, {b}], object b ends up at position 1.
                for(int i=0; i<array.length(); i++) {
                    JSONObject obj = array.optJSONObject(i);
                    if(obj != null)
                        mActivities.add(obj);
                }
                array = new JSONArray(mActivities);
            } catch (JSONException e) {
                // If the text is not a JSON array, array stays empty and the list falls back to
                // the linear layout with no photos.
                e.printStackTrace();
            }
        }
        // A non-empty list shows as a three-column grid with spacing between cells; an empty one
        // uses a plain vertical layout.
        if(array.length()!=0) {
            recyclerView.addItemDecoration(new GridItemDecorator(spacingInPixels, 3));
            recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        }
        else
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(new BusinessPhotosAdapter(array, this));
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.photos_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        if (activity instanceof PhotoTakerInterface) {
            mCallback = (PhotoTakerInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Sign-in is judged only by an "id" entry in default preferences. Without it, the picture
        // action casts the host to SingleFragmentActivity and asks it to show its login dialog.
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_picture:
                if (userId == null) {
                    ((SingleFragmentActivity) getActivity()).showLoginDialog();
                } else {
                    addPicture();
                }
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onListItemClick(int position) {
        JSONObject obj;
        try {
            obj = mActivities.get(position);
            Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
            intent.putExtra("callingActivity", BusinessPhotoListFragment.class.toString());
            // Photo details travel through default preferences rather than intent extras, and
            // commit writes them synchronously before the activity starts. If any of the five keys
            // is missing, getString throws before commit, so nothing is saved and no activity
            // opens.
            PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                    .putString("PhotoDetailActivity.photo_id", obj.getString("id"))
                    .putString("PhotoDetailActivity.sender_name", obj.getString("source_name"))
                    .putString("PhotoDetailActivity.sender_profile", obj.getString("source_profile"))
                    .putString("PhotoDetailActivity.timestamp", obj.getString("timestamp"))
                    .putString("PhotoDetailActivity.url", obj.getString("verylargeImageURL"))
                    .commit();
            startActivityForResult(intent, 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addPicture() {
        // Does nothing when the host does not implement PhotoTakerInterface or the fragment is
        // detached.
        if (mCallback != null) {
            mCallback.takePhoto();
        }
    }

    public void setPhotos(String photoJson) {
        mPhotos = photoJson;
    }
}
