/*
 * Business directory screen. It starts on a grid of ten fixed categories, and a tapped category or
 * a typed query starts a search through BusinessIntentService near a location read from
 * preferences. Results arrive as an EventBusinessSearchFinished event, which swaps the list to a
 * single column of businesses. A Google API client, built only once location permission allows on
 * API 23 and above, reads the last known location and saves it to preferences. Later searches then
 * use that saved location.
 */
package com.wellano.android.solomo.app.Activities;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.wellano.android.solomo.app.Adapters.DirectoryAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.Events.EventBusinessSearchFinished;
import com.wellano.android.solomo.app.Events.EventBusinessSearchStarted;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelCategory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class DirectoryListFragment extends BaseFragment implements
        DirectoryAdapter.OnItemClickListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private static final String TAG = "Directory";

    // Define a request code to send to Google Play services This code is returned in
    // Activity.onActivityResult
    protected static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;

    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * request.
     */
    private static final int INITIAL_REQUEST = 200;
    /**
     * Coarse and fine location are always requested together, in this order.
     */
    private static final String[] INITIAL_PERMS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    private RecyclerView mList;

    private List<ModelCategory> categoryList;
    private List<ModelBusiness> bizList;
    private AutoCompleteTextView mSearchQuery;
    /**
     * Takes focus after a search so that the query field loses it.
     */
    private View focusThief;

    /**
     * Set when a search with starter code 0 finishes, and compared with mStartSearchMillis to get
     * the client-side time.
     */
    private long  mEndSearchMillis;
    private long  mStartSearchMillis;
    private DirectoryAdapter adapter;


    Location mCurrentLocation;

    LocationServices mLocationServices;
    LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    /**
     * Set true by every search-finished event this fragment receives, before the starter code is
     * checked. Only the public setter turns it back off.
     */
    private boolean    showingResults = false;

    @SuppressWarnings("unused")
    public void onEventMainThread(EventBusinessSearchFinished eventBusinessSearchFinished)
    {
        showingResults = true;
        // Loading is switched off for any finished search, even one started elsewhere with another
        // starter code.
        adapter.setLoading(false);

        // Only code 0 is handled further, the same code onSearch gives its own requests.
        if (eventBusinessSearchFinished.mStarterCode == 0)
        {
            mEndSearchMillis = System.currentTimeMillis();

            if (eventBusinessSearchFinished.mFlagOK)
            {
                // bizList is cleared and refilled in place, so the adapter's result rows line up
                // with it. If mBusinesses is null, addAll throws, the exception is logged, and the
                // list stays empty.
                bizList.clear();
                try
                {
                    bizList.addAll(eventBusinessSearchFinished.mBusinesses);
                    mList.setLayoutManager(new LinearLayoutManager(getActivity()));
                    adapter.setBizResults(eventBusinessSearchFinished.mBusinesses);
                }
                catch (Exception je)
                {
                    Log.e(TAG," exception " + je );
                }

               String format = getString(R.string.search_stats);

                // Total elapsed time minus the time the server reports, both in milliseconds. For
                // example, a start at 0, an end at 1500 and a server time of 900 leave 600 ms,
                // which becomes 0.6 seconds below.
                long clientTime = (mEndSearchMillis - mStartSearchMillis) - eventBusinessSearchFinished.mServerTime;

                float clientTimeSeconds = (float)clientTime/1000f;

                String.format(
                        format,
                        eventBusinessSearchFinished.mTotalMatches,

                        // load time, in seconds
                        eventBusinessSearchFinished.mServerTime /1000f,

                        // client time, in seconds
                        String.valueOf(clientTimeSeconds));
            }
            else
            {
                // A failed search shows a centred error toast and leaves whatever the list already
                // holds.
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.error_during_search), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so events can arrive while the
        // view is being rebuilt.
        EventBus.getDefault().register(this);

        categoryList = new ArrayList<>();
        bizList = new ArrayList<>();
        // Filled before onCreateView builds the adapter, so the first grid already shows the
        // categories.
        addCategories();

        // Below API 23 location permission is granted at install, so the client is built at once.
        // From 23 on, it is built here only when fine location is already granted, and otherwise
        // in onRequestPermissionsResult.
        if( Build.VERSION.SDK_INT >= 23){

            if( !canAccessLocation() )
            {

                requestPermissions(
                        INITIAL_PERMS,
                        INITIAL_REQUEST
                );
            }
            else
            {
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

        }else
        {
            mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.directory_list_fragment, container, false);

        mSearchQuery = (AutoCompleteTextView) v.findViewById(R.id.searchQueryEditText);
        focusThief = v.findViewById(R.id.focus_thief);
        mList = (RecyclerView) v.findViewById(R.id.list);


        // Only the keyboard's search action is consumed. Any other action returns false and keeps
        // its default behaviour.
        mSearchQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (mSearchQuery.isPopupShowing()) {
                        mSearchQuery.dismissDropDown();
                    }

                    onSearch(v);
                    handled = true;
                }

                return handled;
            }
        });

        // Two-column grid for the category suggestions. Searches switch to one column, and
        // showSuggestions switches back.
        mList.setLayoutManager(new GridLayoutManager(getActivity(),2));
        // The adapter is given the same list objects that onSearch and the finished handler later
        // clear and refill.
        adapter = new DirectoryAdapter(getActivity(), categoryList, bizList, this);
        mList.setAdapter(adapter);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The client can still be null here while a permission request is pending.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onStop() {
        if (mGoogleApiClient !=null) {

            // Disconnects in onStop to pair with the connect in onStart.
            mGoogleApiClient.disconnect();
        }

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode){
            case INITIAL_REQUEST:
                // The client is built whatever the user answered. A denial is handled later in
                // onConnected, which asks again. When the permission is granted the client is
                // connected here, since onStart may already have run.
                mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
                // grantResults is empty when the request is interrupted, so only an explicit grant
                // of the first permission (coarse) connects the client.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mGoogleApiClient.connect();
                }
                break;
            default:
                break;
        }

    }



    @Override
    public void onConnected(Bundle bundle) {
        if (mGoogleApiClient !=null) {

            if (Build.VERSION.SDK_INT >= 23) {
                // Asks again only when both fine and coarse are denied. Either one being granted
                // is enough to read the last location, whereas canAccessLocation requires fine.
                if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                    requestPermissions(INITIAL_PERMS,INITIAL_REQUEST);
                }
                else
                {
                    // The last location can be null when no fix is cached. After a new permission
                    // request the field also keeps its previous value, so a still-null location
                    // shows the toast below.
                    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);//Need petition permission
                }
            }
            else
            {
                mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }

            if (mCurrentLocation == null)
            {
                Toast.makeText(getActivity(), getString(R.string.please_turn_on_android_location_services), Toast.LENGTH_LONG).show();
            } else
            {
                // Saved as strings and committed synchronously. onSearch reads them back when no
                // custom location is set.
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                        .putString("solomo.app.current_latitude", String.valueOf(mCurrentLocation.getLatitude()))
                        .putString("solomo.app.current_longitude", String.valueOf(mCurrentLocation.getLongitude()))
                        .commit();
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        if (mGoogleApiClient != null)
        {
            Toast.makeText(getActivity(),  getString(R.string.lost_connection_google_play_services), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // When Play services offers a fix, its activity is launched with
        // CONNECTION_FAILURE_RESOLUTION_REQUEST, and the outcome goes to the host activity's
        // onActivityResult. Otherwise the error dialog is shown.
        if (connectionResult.hasResolution())
        {
            try
            {
                // Start an Activity that tries to resolve the error
                connectionResult.startResolutionForResult(getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
            }
            catch (IntentSender.SendIntentException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            showErrorDialog(connectionResult.getErrorCode());
        }
    }

    protected void showErrorDialog(int errorCode)
    {
        // getErrorDialog may return null, and then nothing is shown. A non-null dialog is wrapped
        // in a fragment so the fragment manager handles it under the tag "Location Updates".
        Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, getActivity(), CONNECTION_FAILURE_RESOLUTION_REQUEST);
        if (errorDialog != null)
        {
            SingleFragmentActivity.ErrorDialogFragment errorFragment = new SingleFragmentActivity.ErrorDialogFragment();
            errorFragment.setDialog(errorDialog);
            errorFragment.show(getActivity().getSupportFragmentManager(), "Location Updates");
        }
    }

    public void onCategoryItemClick(int position)
    {
        // Category ids run 0 to 9 in list order, so the position is also the id. The search is
        // passed a null view, so the keyboard is not hidden for it.
        ModelCategory category = categoryList.get(position);
        mSearchQuery.setText(category.getSearchTerm());
        onSearch(null);
    }

    public void onBizItemClick(int position)
    {
        // Adapter positions are one ahead of bizList indices, so position 1 maps to bizList[0].
        ModelBusiness biz = bizList.get(position-1);

        Intent i = new Intent(getActivity(), NewBusinessDetailActivity.class);
        i.putExtra("com.wellano.android.solomo.BUSINESS_ID", biz.getMiId());
        startActivityForResult(i, 0);
    }

    public void onMarkerClick(String bizId)
    {
        // Opens the same detail screen as a list tap, but uses the business id directly.
        Intent i = new Intent(getActivity(), NewBusinessDetailActivity.class);
        i.putExtra("com.wellano.android.solomo.BUSINESS_ID", bizId);
        startActivityForResult(i, 0);
    }

    public boolean onSearch(View sourceView)
    {

            String searchQuery = mSearchQuery.getText().toString();
            // An empty query shows a toast and returns false, leaving the list and loading state
            // untouched.
            if ((searchQuery == null) || (searchQuery.length() == 0))
            {
                Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.invalid_search), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return false;
            } else
            {
                // The list is cleared and the spinner shown before the network is checked. If
                // there is no network, the list stays empty and loading stays on.
                bizList.clear();
                mList.setLayoutManager(new LinearLayoutManager(getActivity()));
                adapter.setLoading(true);

                // The cast requires the host activity to be a SingleFragmentActivity, which also
                // supplies the network and custom-location checks.
                SingleFragmentActivity sfa = (SingleFragmentActivity) getActivity();
                if (!sfa.isNetworkAvailable())
                {
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.check_network), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return false;
                } else
                {
                    SfxHelper.playButtonClick();

                    Context context = sfa.getApplicationContext();
                    String latitude;
                    String longitude;

                    // A custom location reads the selected coordinates, with null as the default.
                    // Otherwise the coordinates saved by onConnected are used, falling back to
                    // fixed default coordinates when none are stored.
                    if (sfa.isCustomLocationSet())
                    {
                        latitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.selected_latitude", null);
                        longitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.selected_longitude", null);
                    } else
                    {
                        latitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.current_latitude", "19.3200988");
                        longitude = PreferenceManager.getDefaultSharedPreferences(context).getString("solomo.app.current_longitude", "-99.1521845");
                    }

                    EventBusinessSearchStarted eventBusinessSearchStarted = new EventBusinessSearchStarted();
                    // Code 0 is what the finished handler filters on to recognise this fragment's
                    // own searches.
                    eventBusinessSearchStarted.mStarterCode = 0;

                    String[] parameters = new String[1];
                    parameters[0] = searchQuery;

                    String sortOrder = PreferenceManager.getDefaultSharedPreferences(context).getString("search.sort", "bestmatch");
                    // Sort order defaults to "bestmatch" and distance defaults to 5 when unset.
                    // The remaining arguments to the service call are literals plus this class's
                    // name.
                    int radiusType = PreferenceManager.getDefaultSharedPreferences(context).getInt("search.distance", 5);
                    // Timestamp taken just before the service starts, so the client-time figure
                    // includes the dispatch.
                    mStartSearchMillis = System.currentTimeMillis();
                    BusinessIntentService.startActionBusinessSearchRequest(context, parameters, latitude, longitude, radiusType, eventBusinessSearchStarted.mStarterCode, false, sortOrder, 20, getClass().toString());

                    EventBus.getDefault().post(eventBusinessSearchStarted);

                    InputMethodManager imm = (InputMethodManager) sfa.getSystemService(Context.INPUT_METHOD_SERVICE);
                    // The keyboard is hidden only when a source view supplies a window token, so a
                    // category tap skips this step.
                    if (imm != null && sourceView != null)
                    {
                        imm.hideSoftInputFromWindow(sourceView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                    focusThief.requestFocus();

                }

                return true;
            }

    }

    /**
     * Resets the query and returns to the category grid. showingResults is not changed here, so
     * callers set it through setShowingResults.
     */
    public void showSuggestions()
    {
        mSearchQuery.setText("");
        mList.setLayoutManager(new GridLayoutManager(getActivity(),2));
        adapter.showSuggestions();
    }

    public void setShowingResults(boolean showingResults) {
        this.showingResults = showingResults;
    }

    public boolean isShowingResults() {
        return showingResults;
    }

    private void addCategories() {
        // Display name and search term are the same string for every category, so a tap searches
        // for exactly the text shown.
        categoryList.add(new ModelCategory(0, "Alojamiento", "Alojamiento", R.drawable.alojamiento));
        categoryList.add(new ModelCategory(1, "Gimnasios", "Gimnasios",R.drawable.gym));
        categoryList.add(new ModelCategory(2, "Comida Italiana", "Comida Italiana",R.drawable.comidaitaliana));
        categoryList.add(new ModelCategory(3, "Comida Japonesa", "Comida Japonesa",R.drawable.sushi));
        categoryList.add(new ModelCategory(4, "Vegetariana y Vegana", "Vegetariana y Vegana",R.drawable.vegano));
        categoryList.add(new ModelCategory(5, "Helados", "Helados",R.drawable.helado));
        categoryList.add(new ModelCategory(6, "Antros", "Antros",R.drawable.antro));
        categoryList.add(new ModelCategory(7, "Bares", "Bares", R.drawable.bar));
        categoryList.add(new ModelCategory(8, "Cafeterías", "Cafeterías",R.drawable.cafe));
        categoryList.add(new ModelCategory(9, "Taquerías", "Taquerías", R.drawable.tacos));
    }

    //APP PERMISSIONS CODE

    @TargetApi(Build.VERSION_CODES.M)
    private boolean hasPermission(String perm) {
        // Uses checkSelfPermission, which exists from API 23. It is reached only through
        // canAccessLocation inside the API 23 branch of onCreate.
        return(getActivity().checkSelfPermission(perm)== PackageManager.PERMISSION_GRANTED);
    }



    /**
     * Only fine location counts here, so a user who granted coarse alone is asked again.
     */
    private boolean canAccessLocation() {
        return(hasPermission(Manifest.permission.ACCESS_FINE_LOCATION));
    }




}
