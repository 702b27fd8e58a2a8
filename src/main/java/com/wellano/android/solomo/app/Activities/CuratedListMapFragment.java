/*
 * Displays a curated list's businesses on a Google map, with a pager of cards below it. onCreate
 * parses the list argument into mBusinesses. onCreateView sets up the pager and requests the map,
 * and onMapReady adds markers into mMarkers at the same indices as mBusinesses. That shared index
 * links pages, markers and businesses: selecting a page centres on the business at its index, and
 * clicking an info window finds its marker's index to open the business. centerOn does nothing
 * until the map is ready, so onMapReady centres on whichever page is shown at that moment.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.wellano.android.solomo.app.AdapterCuratedMap;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map of a curated list: one marker per business, and under the map a pager of business cards
 * (AdapterCuratedMap). Turning to a card centres the map on its business; tapping a card or a
 * marker's info window opens the business. The list's JSON is the argument
 * CuratedListDetailsFragment.EXTRA_LIST ({name, businesses[{biz_v2}]}).
 */
public class CuratedListMapFragment extends BaseFragment implements OnMapReadyCallback {

    /**
     * Zoom level used each time the camera moves to one business.
     */
    private static final float BUSINESS_ZOOM = 15;

    private String mListName;
    /**
     * Keeps the list's order minus any skipped entries; pager pages, markers and openBusiness all
     * index into it.
     */
    private ArrayList<ModelBusiness> mBusinesses;
    // parallel to mBusinesses; null where a business has no usable coordinates
    private ArrayList<Marker> mMarkers;
    /**
     * Null until onMapReady; centerOn checks for that.
     */
    private GoogleMap mGoogleMap;
    private ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        mBusinesses = new ArrayList<ModelBusiness>();
        mMarkers = new ArrayList<Marker>();
        try {
            // A missing argument or a list without a businesses array lands in the outer catch and
            // leaves the map empty; the name is read first, so it survives a missing array.
            JSONObject listObject = new JSONObject(getArguments().getString(CuratedListDetailsFragment.EXTRA_LIST));
            mListName = listObject.optString("name", null);
            JSONArray businesses = listObject.getJSONArray("businesses");
            // Entries without a readable biz_v2 are left out, as on the details screen.
            for (int i = 0; i < businesses.length(); i++) {
                try {
                    mBusinesses.add(new ModelBusiness(businesses.getJSONObject(i).getJSONObject("biz_v2")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.curated_list_map_fragment, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (mListName != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mListName);
        }

        // The map fragment is added once; a recreated view finds the restored one.
        FrameLayout mapContainer = (FrameLayout) v.findViewById(R.id.curatedMapContainer);
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(mapContainer.getId());
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            getChildFragmentManager().beginTransaction().add(mapContainer.getId(), mapFragment).commit();
        }
        mapFragment.getMapAsync(this);

        mPager = (ViewPager) v.findViewById(R.id.curatedMapPager);
        AdapterCuratedMap adapter = new AdapterCuratedMap(getActivity(), mBusinesses, getActivity());
        adapter.setOnItemClickListener(new AdapterCuratedMap.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                openBusiness(position);
            }
        });
        mPager.setAdapter(adapter);
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                centerOn(position);
            }
        });
        return v;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;
        // Clearing the map and the marker list first keeps a repeated callback from adding a
        // second set of markers.
        mGoogleMap.clear();
        mMarkers.clear();
        for (ModelBusiness business : mBusinesses) {
            LatLng position = positionOf(business);
            Marker marker = null;
            if (position != null) {
                marker = mGoogleMap.addMarker(new MarkerOptions()
                        .position(position)
                        .title(business.getName())
                        .snippet(business.getAddress1()));
            }
            // A null is added for a business without coordinates so indices keep matching; for
            // example businesses A, B (no coordinates), C give [mA, null, mC], and a click on mC
            // opens index 2.
            mMarkers.add(marker);
        }
        mGoogleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                // indexOf gives -1 for a marker not in the list, which is ignored.
                int index = mMarkers.indexOf(marker);
                if (index >= 0) {
                    openBusiness(index);
                }
            }
        });
        // The pager may already show a later card, for example after recreation, so the camera
        // starts on that card's business.
        centerOn(mPager != null ? mPager.getCurrentItem() : 0);
    }

    /**
     * Null when the business's coordinates are missing or not numbers.
     */
    private LatLng positionOf(ModelBusiness business) {
        try {
            // Double.parseDouble throws on null as well as on non-numeric text, and both end in
            // the catch.
            return new LatLng(Double.parseDouble(business.getLatitude()), Double.parseDouble(business.getLongitude()));
        } catch (Exception e) {
            return null;
        }
    }

    private void centerOn(int index) {
        // Ignored until the map is ready and for indices outside the list, such as 0 on an empty
        // list.
        if (mGoogleMap == null || index < 0 || index >= mBusinesses.size()) {
            return;
        }
        LatLng position = positionOf(mBusinesses.get(index));
        // A business without coordinates leaves the camera where it was.
        if (position != null) {
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, BUSINESS_ZOOM));
        }
    }

    private void openBusiness(int index) {
        if (index < 0 || index >= mBusinesses.size()) {
            return;
        }
        SfxHelper.playButtonClick();
        Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
        // Only the business id is passed to the detail screen.
        i.putExtra(BusinessDetailFragment.EXTRA_BUSINESS_ID, mBusinesses.get(index).getMiId());
        startActivityForResult(i, 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the hosting activity and returns to the screen below.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
