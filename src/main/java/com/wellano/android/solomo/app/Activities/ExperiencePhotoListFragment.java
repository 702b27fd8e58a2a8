/*
 * Loads and shows the photo grid for one experience and lets a signed-in user add a photo.
 * onCreate registers on the EventBus, points the host SingleFragmentActivity's upload at this
 * experience and starts the list request. The list answer is copied into mPhotos and mirrored as a
 * JSONArray of image URLs for the adapter. An upload answer for the same experience triggers a
 * reload, and tapping a cell writes that photo's details to shared preferences before opening
 * PhotoDetailActivity.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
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
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventPhotoUploadFinished;
import com.wellano.android.solomo.app.Events.EventReviewListFinished;
import com.wellano.android.solomo.app.GridItemDecorator;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.PhotoTakerInterface;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the photos of one experience in a grid, loaded from the experience's photo list; a signed
 * in user can add a photo to the experience. The service hands the photos over as ModelReview
 * items: the id, the image URL (in the review text), the poster's name and the date.
 */
public class ExperiencePhotoListFragment extends BaseFragment implements BusinessPhotosAdapter.OnItemClickListener {

    /**
     * The upload type SingleFragmentActivity maps to the experience photo input type.
     */
    private static final int UPLOAD_TYPE_EXPERIENCE = 7;

    /**
     * While null, no list is requested and every upload event is ignored.
     */
    private String mExperienceId;
    /**
     * Kept in the same order as mPhotoArray, so an adapter position indexes both; clicks read the
     * photo's details from here.
     */
    private ArrayList<ModelReview> mPhotos;
    /**
     * Rebuilt on each list answer; each entry holds only the photo's URL under the key
     * verylargeImageURL.
     */
    private JSONArray mPhotoArray;
    private RecyclerView recyclerView;
    /**
     * Kept across view recreation, so a new view shows the last loaded list.
     */
    private BusinessPhotosAdapter adapter;
    /**
     * Set only when the host activity implements PhotoTakerInterface; otherwise the camera action
     * does nothing for a signed-in user.
     */
    private PhotoTakerInterface mCallback;

    public ExperiencePhotoListFragment() {
    }

    /**
     * Must be set before onCreate, which requests the list.
     */
    public void setExperience(String experience) {
        mExperienceId = experience;
    }

    public void onEventMainThread(EventReviewListFinished event) {
        // Failed answers and null lists are ignored, so the photos already shown stay. A good
        // answer replaces the whole list rather than adding to it.
        if (event.mFlagOK && event.mReviews != null) {
            mPhotos.clear();
            mPhotos.addAll(event.mReviews);
            mPhotoArray = new JSONArray();
            for (ModelReview photo : mPhotos) {
                try {
                    mPhotoArray.put(new JSONObject().put("verylargeImageURL", photo.getmReview()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A new array and a new adapter are made each time instead of notifying the old
            // adapter.
            adapter = new BusinessPhotosAdapter(mPhotoArray, this);
            // The answer can arrive before onCreateView or after the view is gone; then only the
            // adapter is kept, and onCreateView attaches it.
            if (recyclerView != null) {
                recyclerView.setAdapter(adapter);
            }
        }
    }

    /**
     * A finished upload of a photo for this experience reloads the list.
     */
    public void onEventMainThread(EventPhotoUploadFinished event) {
        // Only a successful upload of experience type whose target id (carried in mBusinessId)
        // equals this experience reloads. For example, an upload for experience 42 while 42 is
        // shown calls getPhotos, and an upload for a business does not.
        if (event.mFlagOK && event.mParameters != null
                && SolomoApiConstant.PHOTO_TYPE_EXPERIENCE.equals(event.mParameters.mType)
                && mExperienceId != null && mExperienceId.equals(event.mParameters.mBusinessId)) {
            getPhotos();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Registered here and unregistered in onDestroy, so answers also arrive while there is no
        // view.
        EventBus.getDefault().register(this);

        mPhotos = new ArrayList<>();
        mPhotoArray = new JSONArray();

        // Photos taken from this screen are uploaded to the experience.
        if (getActivity() instanceof SingleFragmentActivity) {
            SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
            sfa.mBusinessId = mExperienceId;
            sfa.mUploadType = UPLOAD_TYPE_EXPERIENCE;
        }

        getPhotos();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.experience_photo_list_fragment, container, false);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // 8 dp converted to pixels for the grid gap; at a density of 2.0 that is 16 px.
        final int spacingInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        recyclerView = (RecyclerView) v.findViewById(R.id.list);
        // The decorator and the layout manager both use 3 columns, so they change together.
        recyclerView.addItemDecoration(new GridItemDecorator(spacingInPixels, 3));
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));

        // Reusing the adapter keeps the loaded list when only the view is recreated.
        if (adapter == null) {
            adapter = new BusinessPhotosAdapter(mPhotoArray, this);
        }
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // photos_menu supplies the action_picture item handled in onOptionsItemSelected.
        inflater.inflate(R.menu.photos_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof PhotoTakerInterface) {
            mCallback = (PhotoTakerInterface) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A stored user id is the sign-in test here; the session token is not checked.
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);

        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_picture:
                if (userId == null) {
                    ((SingleFragmentActivity) getActivity()).showLoginDialog();
                } else if (mCallback != null) {
                    mCallback.takePhoto();
                }
                break;
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                // Other items go to the superclass, so the host activity can handle them.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Opens the photo detail screen, which reads the photo from these preferences.
     */
    @Override
    public void onListItemClick(int position) {
        // Skips a position that no longer exists in mPhotos, for instance after a reload shrank
        // the list.
        if (position < 0 || position >= mPhotos.size()) {
            return;
        }
        ModelReview photo = mPhotos.get(position);
        // commit() writes synchronously, so the preferences are in place before
        // PhotoDetailActivity starts and reads them.
        PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                .putString("PhotoDetailActivity.photo_id", String.valueOf(photo.getmId()))
                .putString("PhotoDetailActivity.sender_name", photo.getUserName())
                .putString("PhotoDetailActivity.sender_profile", "")
                .putString("PhotoDetailActivity.timestamp", photo.getmCreated())
                .putString("PhotoDetailActivity.url", photo.getmReview())
                .commit();
        Intent intent = new Intent(getActivity(), PhotoDetailActivity.class);
        // Class.toString gives "class " followed by the full class name, and that string is the
        // value passed.
        intent.putExtra("callingActivity", ExperiencePhotoListFragment.class.toString());
        startActivityForResult(intent, 0);
    }

    private void getPhotos() {
        if (mExperienceId == null) {
            return;
        }
        // Either value can be null; the request is still sent.
        String sessionToken = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("remember_token", null);
        String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("id", null);
        // Signed out, the service sends the guest session.
        BusinessIntentService.startActionExperiencePhotoList(getActivity(), userId, sessionToken, mExperienceId);
    }
}
