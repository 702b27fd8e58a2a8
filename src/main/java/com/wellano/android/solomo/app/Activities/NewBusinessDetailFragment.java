/*
 * Renders one business's details, loading it first from the local business table and otherwise
 * requesting it from the network through BusinessIntentService. setBusiness loads the model and
 * builds the list adapter, and setDisplayValues copies the model into the header views. Because
 * onCreate runs before any view exists, the adapter is stored and attached later in onCreateView.
 * An EventGetBusinessDetailsFinished for this id repeats the load and display. The fragment
 * registers on EventBus in onCreate and unregisters in onDestroy. It also handles list clicks,
 * review requests and phone calls.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.view.IconicsTextView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Adapters.BusinessDetailAdapter;
import com.wellano.android.solomo.app.BusinessIntentService;
import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.Database.SolomoBusinessTableAdapter;
import com.wellano.android.solomo.app.Events.EventGetBusinessDetailsFinished;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;

import de.greenrobot.event.EventBus;

import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;

public class NewBusinessDetailFragment extends BaseFragment
		implements BusinessDetailAdapter.OnItemClickListener {

	private ImageView mImageView;
	/**
	 * Null until the business is found in the local table. Every view update and click handler
	 * checks it first.
	 */
	private ModelBusiness mBusiness;
	private RatingBar mRatingBarReview;
	/**
	 * Read from the fragment arguments as a String. The table lookup parses it as an integer.
	 */
	private String mBusinessId;
	public static final String EXTRA_BUSINESS_ID = "com.wellano.android.solomo.BUSINESS_ID";
	public static final String EXTRA_BUSINESS_NAME = "com.wellano.android.solomo.BUSINESS_NAME";
	private TextView mRatingCount;
	private IconicsTextView mPhotoCount;
	private TextView mNameTextView;
	private TextView mDistanceTextView;
	private CollapsingToolbarLayout collapsingToolbarLayout;
	private RecyclerView recyclerView;
	private BusinessDetailAdapter adapter;

	/**
	 * Success for this business re-reads the local table and refreshes the views. If a model was
	 * found, business-property processing starts again for this id.
	 */
	public void onEventMainThread(EventGetBusinessDetailsFinished event) {
		if (event.mFlagOK) {
			if (event.mBusinessId.equals(mBusinessId)) {
				setBusiness();
				setDisplayValues();
				if (mBusiness != null) {
					ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(
							getActivity().getApplicationContext(), mBusinessId, 0);
				}
			}
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// setBusiness runs here, before any view exists. It only stores the adapter, and
		// onCreateView attaches it.
		mBusinessId = (String) getArguments().getSerializable(EXTRA_BUSINESS_ID);
		setBusiness();
		if (mBusiness != null) {
			ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(
					getActivity().getApplicationContext(), mBusiness.getMiId(), 0);
		}
		EventBus.getDefault().register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.new_business_detail_fragment, parent, false);

		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
		((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		collapsingToolbarLayout = (CollapsingToolbarLayout)
				v.findViewById(R.id.collapsing_toolbar);

		AppBarLayout appBarLayout = (AppBarLayout) v.findViewById(R.id.appbar);
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			boolean isShow = false;
			int scrollRange = -1;

			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				// The total scroll range is read once, on the first offset callback, with -1
				// marking it as not yet known.
				if (scrollRange == -1) {
					scrollRange = appBarLayout.getTotalScrollRange();
				}
				// Collapsed exactly when the offset equals the negative of the full range, for
				// example a range of 300 with an offset of -300. mBusiness may not be loaded yet.
				if (scrollRange + verticalOffset == 0) {
					collapsingToolbarLayout.setTitle(mBusiness != null ? mBusiness.getName() : " ");
					isShow = true;
				} else if (isShow) {
					collapsingToolbarLayout.setTitle(" ");
					isShow = false;
				}
			}
		});

		Resources r = getResources();
		int twoDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				2, r.getDisplayMetrics());
		int sixteenDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				16, r.getDisplayMetrics());
		mPhotoCount = (IconicsTextView) v.findViewById(R.id.business_detail_photos_count);
		mImageView = (ImageView) v.findViewById(R.id.business_detail_primaryimageView);
		mDistanceTextView = (TextView) v.findViewById(R.id.bizDistanceTextView);
		mNameTextView = (TextView) v.findViewById(R.id.bizNameTextView);
		mRatingBarReview = (RatingBar) v.findViewById(R.id.ratingBarReview);
		mRatingCount = (TextView) v.findViewById(R.id.ratingCount);
		recyclerView = (RecyclerView) v.findViewById(R.id.list);
		// Tapping the header image opens the photo list with the business's photos JSON and its
		// id. Before the business loads, the tap is ignored.
		v.findViewById(R.id.layout_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mBusiness == null) {
					return;
				}
				Intent i = new Intent(getActivity(), BusinessPhotoListActivity.class);
				i.putExtra("BusinessPhotoListActivity.photos", mBusiness.getPhotos());
				i.putExtra("BusinessPhotoListActivity.id", mBusinessId);
				startActivity(i);
			}
		});
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));


		// Layers 0 and 1 of the rating bar's drawable, its background and secondary progress, are
		// tinted gray. The filled-star layer keeps its own color.
		LayerDrawable stars = (LayerDrawable) mRatingBarReview.getProgressDrawable();
		stars.getDrawable(0).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
		stars.getDrawable(1).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);

		// The adapter exists only if setBusiness already found the business. Otherwise the list
		// stays empty until the finished event builds it.
		if (adapter != null) {
			recyclerView.setAdapter(adapter);
		}
		setDisplayValues();
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		boolean toReturn = true;

		switch (id) {
			case android.R.id.home:
				getActivity().finish();
				break;
			default:
				toReturn = super.onOptionsItemSelected(item);
		}

		return toReturn;
	}

	@Override
	public void onListItemClick(int position) {
		// Only a click on the row at position 2 starts a call. Clicks on other rows are ignored.
		if (position == 2) {
			makeCall();
		}
	}

	@Override
	public void onAddReviewSelected() {
		// A missing "id" preference means no user is logged in, so the login dialog is shown
		// instead of the review screen. The business name is added only once the model is loaded.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		String userId = preferences.getString("id", null);
		if (userId == null) {
			((SingleFragmentActivity) getActivity()).showLoginDialog();
		} else {
			Intent i = new Intent(getActivity(), ReviewActivity.class);
			i.putExtra("ReviewActivity.isBiz", true);
			i.putExtra(EXTRA_BUSINESS_ID, mBusinessId);
			if (mBusiness != null) {
				i.putExtra(EXTRA_BUSINESS_NAME, mBusiness.getName());
			}
			startActivityForResult(i, 0);
		}
	}


	/**
	 * Each view is filled only when its source value exists. Before the model loads, nothing is
	 * changed.
	 */
	private void setDisplayValues() {
		if (mBusiness != null) {

			if (mBusiness.getName() != null) {
				mNameTextView.setText(mBusiness.getName());
			}

			if ((mBusiness.getLatitude() != null) && (mBusiness.getLongitude() != null)) {
				DistanceHelper distanceHelper = new DistanceHelper();
				mDistanceTextView.setText(distanceHelper.getDistance(getActivity(),
						mBusiness.getLatitude(),
						mBusiness.getLongitude()));
			}

			if ((mBusiness.getFeaturedPhoto() != null) && (mBusiness.getFeaturedPhoto().length() > 0)) {
				ImageLoader.getInstance().displayImage(mBusiness.getFeaturedPhoto(), mImageView);
			}

			// An empty or missing average shows as a 0 rating. Otherwise the string is parsed as a
			// float, so "4.5" gives four and a half stars.
			float floatAverage = 0;
			String ratingAverage = mBusiness.getRatingAverage();
			if (ratingAverage != null) {
				if (ratingAverage.length() > 0) {
					floatAverage = Float.parseFloat(mBusiness.getRatingAverage());
				}
			}
			mRatingBarReview.setRating(floatAverage);

			String ratingsFormat = getString(R.string.ratings_count_format);
			MessageFormat messageFormat = new MessageFormat(ratingsFormat);
			// The rating count is parsed as an integer and placed into the {0} slot of the format
			// string.
			mRatingCount.setText(messageFormat.format(new Object[]{Integer.parseInt(mBusiness.getRatingCount())}));

			// Photos are stored as a JSON array string, and the count shown is the array's length.
			// For example, three entries give "{gmd-camera} 3", where IconicsTextView draws the
			// braced token as a camera icon. Unparseable JSON leaves the previous text.
			if (mBusiness.getPhotos() != null) {
				JSONArray photoArray = null;
				try {
					photoArray = new JSONArray(mBusiness.getPhotos());
					mPhotoCount.setText("{gmd-camera} " + photoArray.length());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

		}
	}

	private void setBusiness() {
		boolean foundBusiness = false;
		if (mBusinessId != null) {
			// The id is saved as "biz_last_viewed" on every load, before the lookup.
			PreferenceManager.getDefaultSharedPreferences(getActivity())
					.edit()
					.putString("biz_last_viewed", mBusinessId)
					.commit();
			try {
				SolomoBusinessTableAdapter sbta =
						new SolomoBusinessTableAdapter(getActivity().getApplicationContext());
				SolomoBusinessTableAdapter.BusinessCursor businessCursor =
						sbta.queryBusiness(Integer.parseInt(mBusinessId));
				if (businessCursor != null) {
					if (businessCursor.getCount() > 0) {
						businessCursor.moveToFirst();
						mBusiness = businessCursor.getModelBusiness();
						ChatServerIntentService.startActionProcessBusinessPropertiesAsActivities(
								getActivity().getApplicationContext(), mBusiness.getMiId(), 0);
						foundBusiness = true;

					}
					businessCursor.close();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
				//Probably got to this fragment with a URI, mBusinessId is a name instead of a number
				getActivity().finish();
			}


			// When views already exist, as on the finished event, the new adapter is attached at
			// once. Otherwise onCreateView attaches it.
			if (mBusiness != null) {
				adapter = new BusinessDetailAdapter(getActivity(), mBusiness, this);
				if (recyclerView != null) {
					recyclerView.setAdapter(adapter);
				}
			}

		}
		// A missing id or a business not in the local table triggers a network fetch. Its finished
		// event calls back into this method.
		if (!foundBusiness) {
			Context context;
			context = getActivity().getApplicationContext();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			String sessionToken = preferences.getString("remember_token", null);
			BusinessIntentService.startActionGetBusinessDetails(context, mBusinessId, sessionToken);
		}
	}


	private void parseHours() {
		String days = "";
		String hours = "";
		// Expects "days;open;close", with days as comma-separated two-letter codes.
		// "MO,TU;09:00;18:00" gives days "Lunes\nMartes\n" and two lines of "09:00 - 18:00".
		String[] component = this.mBusiness.getHours().trim().split(";");
		if (component.length > 1) {
			String[] weekDays = component[0].trim().split(",");
			String auxHours = component[1].trim() + " - " + component[2].trim();
			for (String day : weekDays) {
				// Unknown day codes are skipped and add no line to either column.
				switch (day.trim()) {
					case "MO":
						days = days.concat("Lunes\n");
						hours = hours.concat(auxHours + "\n");
						break;
					case "TU":
						days = days.concat("Martes\n");
						hours = hours.concat(auxHours + "\n");
						break;
					case "WE":
						days = days.concat("Miércoles\n");
						hours = hours.concat(auxHours + "\n");
						break;
					case "TH":
						days = days.concat("Jueves\n");
						hours = hours.concat(auxHours + "\n");
						break;
					case "FR":
						days = days.concat("Viernes\n");
						hours = hours.concat(auxHours + "\n");
						break;
					case "SA":
						days = days.concat("Sábado\n");
						hours = hours.concat(auxHours + "\n");
						break;
					case "SU":
						days = days.concat("Domingo\n");
						hours = hours.concat(auxHours + "\n");
						break;
				}

			}
		}
		// The hours are rewritten as "days;hours" only when at least one day matched. Otherwise
		// the raw value stays.
		if(!(days.equals("") || hours.equals(""))){

			mBusiness.setHours(days + ";" + hours);
		}

	}

	public void makeCall() {

		// A confirmation dialog is shown instead of dialing at once. Its title is built from the
		// phone number and business name, and the number also serves as the dialog's tag. Without
		// a phone number, a toast suggests using chat instead.
		if ((this.mBusiness != null) && (this.mBusiness.getPhone1() != null) && (this.mBusiness.getPhone1().length() > 0)) {
			String phone = this.mBusiness.getPhone1();
			CallDecisionDialogFragment df = new CallDecisionDialogFragment();
			String format = getActivity().getString(R.string.DialogCallOutTitleFormat);
			df.setText(String.format(format, phone, this.mBusiness.getName()));

			df.show(getFragmentManager(), phone);
		} else {
			Toast.makeText(getActivity(), "Este negocio no tiene número, intenta el chat", Toast.LENGTH_LONG).show();
		}

	}
}
