/*
 * Supplies the row adapter that list fragments built on this abstract base use to show businesses,
 * optionally followed by deals and events, in one list. BusinessArrayAdapter lays rows out in a
 * fixed order: businesses first, then deals, then events. The deal and event rows exist only while
 * both of those lists are set. For each position, getItemViewType picks one of four cell kinds.
 * getView inflates the matching layout, keeps its child views in a holder stored as the view tag,
 * and fills them from the item at that position.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public abstract class BusinessListFragment extends BaseListFragment {
	/**
	 * Id of the placeholder business entry that prompts a location change
	 */
	static final int SPECIAL_BUSINESS_ID = 0;

	/**
	 * Holds the views of a business row, found once when the row is inflated and reused on later
	 * binds through the view tag.
	 */
	public class ListItemViewHolder {
		public TextView mNameView;
		public TextView mAddressView;
		public ImageView mImageView;
		public RatingBar mRatingBar;
		public TextView mRatingCount;
		public TextView mSubcategory;
		public TextView mDistance;
	}

	/**
	 * getView fills only the name, profile image, deal name, description, end date, photo and
	 * timestamp fields; the other fields stay unset.
	 */
	public class DealViewHolder {
		public TextView mTextEmpty, mFlag, mBusinessCategories, mBusinessName,
				mMsg, mBusinessAddress, mCommentCount, mLikeCount;
		public RatingBar mRatingBar;
		public ImageView mProfileImageView;
		public TextView mName, mPublicationDate, mObjectName, mObjectDate,
				mObjectDescription;
		public ImageView mObjectPhotoImageView;

	}

	/**
	 * getView fills only the description, name, start date, photo and timestamp fields; the other
	 * fields stay unset.
	 */
	public class EventViewHolder {
		public TextView mTextEmpty, mFlag, mBusinessCategories, mBusinessName,
				mMsg, mBusinessAddress, mCommentCount, mLikeCount;
		public RatingBar mRatingBar;
		public TextView mName, mPublicationDate, mObjectName, mObjectDate,
				mObjectDescription;
		public ImageView mProfileImageView, mObjectPhotoImageView;
	}

	/**
	 * ArrayAdapter itself only knows the business list, so getItem is valid only at business
	 * positions. Deal and event rows are read from their own lists by offset.
	 */
	public class BusinessArrayAdapter extends ArrayAdapter<ModelBusiness> {
		public static final int CELL_TYPE_ORDINARY_BUSINESS = 0;
		public static final int CELL_TYPE_FEATURED_BUSINESS = 1;
		public static final int CELL_TYPE_DEAL = 2;
		public static final int CELL_TYPE_EVENT = 3;
		/**
		 * Returned by getViewTypeCount so the list hands back a recycled view only for a row of
		 * the same type. That lets getView cast the tag by cell type without checking.
		 */
		public static final int CELL_TYPES = 4;
		/**
		 * Turns the server date strings of deals and events into display text.
		 */
		private final SharedDateFormatter mSharedDateFormatter;
		private ArrayList<ModelBusiness> mBusinessList;
		private ArrayList<JSONObject> mDealList;
		private ArrayList<JSONObject> mEventList;

		/**
		 * Replaces the deal list and redraws; deal rows appear only once the event list is set
		 * too.
		 */
		public void addDeals(final ArrayList<JSONObject> dealList) {
			mDealList = dealList;
			notifyDataSetChanged();
		}

		/**
		 * Replaces the event list and redraws; event rows appear only once the deal list is set
		 * too.
		 */
		public void addEvents(final ArrayList<JSONObject> eventList) {
			mEventList = eventList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Example: 3 businesses, 2 deals and 4 events give 9 rows; if either extra list is
			// null, only the 3 businesses count.
			if (mDealList == null || mEventList == null)
				return mBusinessList.size();
			else
				return mBusinessList.size() + mDealList.size()
						+ mEventList.size();
		}

		@Override
		public int getViewTypeCount() {
			return CELL_TYPES;
		}

		@Override
		public int getItemViewType(final int position) {
			int cellType = CELL_TYPE_ORDINARY_BUSINESS;
			if ((mDealList == null) || (mEventList == null)) {
				ModelBusiness business = mBusinessList.get(position);
				// A business is featured only when its flag is exactly the string "true"; any
				// other value gives an ordinary cell.
				if (business.getFeaturedFlag().equals("true"))
					cellType = CELL_TYPE_FEATURED_BUSINESS;
			} else {
				int dealAndEventAndBusinessCount = mBusinessList.size()
						+ mDealList.size() + mEventList.size();
				if (position < mBusinessList.size()) {
					ModelBusiness business = mBusinessList.get(position);
					if (business.getFeaturedFlag().equals("true"))
						cellType = CELL_TYPE_FEATURED_BUSINESS;
					else
						cellType = CELL_TYPE_ORDINARY_BUSINESS;
				} else {
					// Positions from the business count up to the total minus the events are
					// deals; the rest are events. With 3, 2 and 4, position 4 is a deal because 4
					// < 9 - 4, and position 5 is an event.
					if (position >= mBusinessList.size()
							&& position < (dealAndEventAndBusinessCount - mEventList
									.size()))
						cellType = CELL_TYPE_DEAL;
					else
						cellType = CELL_TYPE_EVENT;
				}
			}
			return cellType;
		}

		public BusinessArrayAdapter(final ArrayList<ModelBusiness> businesses) {
			// Resource id 0 is passed because getView inflates its own layouts. The fragment's
			// host activity serves as context for the adapter and the date formatter.
			super(getActivity(), 0, businesses);
			mBusinessList = businesses;
			mSharedDateFormatter = new SharedDateFormatter(getActivity());
		}

		/**
		 * Sets all three lists at once, so deal and event rows show from the start whenever both
		 * are non-null.
		 */
		public BusinessArrayAdapter(
				final ArrayList<ModelBusiness> businesses,
				final ArrayList<JSONObject> deals,
				final ArrayList<JSONObject> events) {
			super(getActivity(), 0, businesses);
			mBusinessList = businesses;
			mDealList = deals;
			mEventList = events;
			mSharedDateFormatter = new SharedDateFormatter(getActivity());
		}

		@Override
		public View getView(int position, final View convertView,
				final ViewGroup parent) {
			int cellType = getItemViewType(position);

			ListItemViewHolder bViewHolder = null;
			DealViewHolder dViewHolder = null;
			EventViewHolder eViewHolder = null;

			final View customView;
			// With no recycled view, the layout for the cell type is inflated, its children are
			// looked up once, and a new holder is stored as the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getContext()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				switch (cellType) {
				case CELL_TYPE_FEATURED_BUSINESS:
					bViewHolder = new ListItemViewHolder();
					customView = inflater.inflate(
							R.layout.list_item_business_featured, parent,
							false);
					break;

				case CELL_TYPE_DEAL:
					dViewHolder = new DealViewHolder();
					customView = inflater.inflate(
							R.layout.list_item_activity_deal, parent, false);
					break;

				case CELL_TYPE_EVENT:
					eViewHolder = new EventViewHolder();
					customView = inflater.inflate(
							R.layout.list_item_activity_event, parent, false);
					break;

				case CELL_TYPE_ORDINARY_BUSINESS:
				default:
					bViewHolder = new ListItemViewHolder();
					customView = inflater.inflate(R.layout.list_item_business,
							parent, false);
					break;
				}

				if (customView != null) {
					switch (cellType) {
					case CELL_TYPE_FEATURED_BUSINESS:
					case CELL_TYPE_ORDINARY_BUSINESS:
						bViewHolder.mNameView = (TextView) customView
								.findViewById(R.id.list_item_business_name);
						bViewHolder.mAddressView = (TextView) customView
								.findViewById(R.id.list_item_business_address1);
						bViewHolder.mImageView = (ImageView) customView
								.findViewById(R.id.list_item_business_image);
						bViewHolder.mRatingBar = (RatingBar) customView
								.findViewById(R.id.ratingBarReview);
						bViewHolder.mRatingCount = (TextView) customView
								.findViewById(R.id.list_item_business_reviewcount);
						bViewHolder.mSubcategory = (TextView) customView
								.findViewById(R.id.list_item_business_categories);
						bViewHolder.mDistance = (TextView) customView
								.findViewById(R.id.list_item_business_distance);
						customView.setTag(bViewHolder);
						break;

					case CELL_TYPE_DEAL:
						dViewHolder.mName = (TextView) customView
								.findViewById(R.id.list_item_user_name);
						dViewHolder.mProfileImageView = (ImageView) customView
								.findViewById(R.id.list_item_user_profile);
						dViewHolder.mObjectDescription = (TextView) customView
								.findViewById(R.id.list_item_deal_description);
						dViewHolder.mObjectName = (TextView) customView
								.findViewById(R.id.list_item_deal_name);
						dViewHolder.mObjectDate = (TextView) customView
								.findViewById(R.id.list_item_deal_end_date);
						dViewHolder.mObjectPhotoImageView = (ImageView) customView
								.findViewById(R.id.list_item_deal_image);
						dViewHolder.mPublicationDate = (TextView) customView
								.findViewById(R.id.list_item_timestamp);
						customView.setTag(dViewHolder);
						break;

					case CELL_TYPE_EVENT:
						eViewHolder.mObjectDescription = (TextView) customView
								.findViewById(R.id.list_item_event_description);
						eViewHolder.mObjectName = (TextView) customView
								.findViewById(R.id.list_item_event_name);
						eViewHolder.mObjectDate = (TextView) customView
								.findViewById(R.id.list_item_event_start_date);
						eViewHolder.mObjectPhotoImageView = (ImageView) customView
								.findViewById(R.id.list_item_event_image);
						eViewHolder.mPublicationDate = (TextView) customView
								.findViewById(R.id.list_item_timestamp);
						customView.setTag(eViewHolder);
						break;
					}
				}
			} else {

				// A recycled view already carries the holder for this cell type, so only its tag
				// is read.
				customView = convertView;
				switch (cellType) {
				case CELL_TYPE_FEATURED_BUSINESS:
				case CELL_TYPE_ORDINARY_BUSINESS:
					bViewHolder = (ListItemViewHolder) convertView.getTag();
					break;

				case CELL_TYPE_DEAL:
					dViewHolder = (DealViewHolder) convertView.getTag();
					break;

				case CELL_TYPE_EVENT:
					eViewHolder = (EventViewHolder) convertView.getTag();
					break;
				}

			}

			switch (cellType) {
			case CELL_TYPE_FEATURED_BUSINESS:
			case CELL_TYPE_ORDINARY_BUSINESS: {
				final ModelBusiness item = getItem(position);
				bViewHolder.mNameView.setText(item.getName());

				// The placeholder entry shows a prompt to change location instead of an address,
				// and hides the rating, count and category views.
				if (item.getId() == SPECIAL_BUSINESS_ID) {
					bViewHolder.mAddressView
							.setText(getString(R.string.click_to_change_location));
					ImageLoader.getInstance().displayImage(
							item.getSmallPhoto(), bViewHolder.mImageView);

					bViewHolder.mRatingBar.setVisibility(View.GONE);
					bViewHolder.mRatingCount.setVisibility(View.GONE);
					bViewHolder.mSubcategory.setVisibility(View.GONE);

				} else {
					// These views are shown again because a recycled row may come from the
					// placeholder entry, which hid them.
					bViewHolder.mRatingBar.setVisibility(View.VISIBLE);
					bViewHolder.mRatingCount.setVisibility(View.VISIBLE);
					bViewHolder.mSubcategory.setVisibility(View.VISIBLE);

					bViewHolder.mAddressView.setText(item.getAddress1());
					// The image falls back from the featured photo to the large photo, then to the
					// camera drawable when both are null or empty.
					if (item.getFeaturedPhoto() != null
							&& item.getFeaturedPhoto().length() > 0) {
						ImageLoader.getInstance().displayImage(
								item.getFeaturedPhoto(), bViewHolder.mImageView);
					} else if (item.getLargePhoto() != null
							&& item.getLargePhoto().length() > 0) {
						ImageLoader.getInstance().displayImage(
								item.getLargePhoto(), bViewHolder.mImageView);
					} else
						bViewHolder.mImageView
								.setImageResource(R.drawable.btn_camera);

					try {
						// A null or empty rating or count counts as 0. A value that fails to parse
						// throws into the catch below, which skips the remaining fields, so those
						// keep whatever the reused row showed.
						float rating = 0.0f;
						if ((item.getRatingAverage() != null)
								&& (item.getRatingAverage().length() > 0))
							rating = Float.parseFloat(item.getRatingAverage());
						bViewHolder.mRatingBar.setRating(rating);

						String ratingCountString = item.getRatingCount();
						int rateCount = 0;
						if (ratingCountString != null
								&& ratingCountString.length() != 0)
							rateCount = Integer.parseInt(item.getRatingCount());
						String format = getString(R.string.ratings_count_format);
						MessageFormat messageFormat = new MessageFormat(format);
						bViewHolder.mRatingCount
								.setText(messageFormat
										.format(new Object[] { rateCount }));

						// With no category string the text is left as it was, so a recycled row
						// keeps its previous category.
						if (item.getCategoryString() != null) {
							bViewHolder.mSubcategory.setText(item
									.getCategoryString());
						}

						// The unknown-distance text remains only if getDistance throws before its
						// result is set.
						bViewHolder.mDistance.setText(getActivity()
								.getString(R.string.distance_unknown));
						DistanceHelper distanceHelper = new DistanceHelper();
						bViewHolder.mDistance.setText(distanceHelper
								.getDistance(getActivity(),
										item.getLatitude(), item.getLongitude()));
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				}
			}
			break;

			case CELL_TYPE_DEAL: {
				// The deal index is the position minus the business count; with 3 businesses,
				// position 4 reads deal 1.
				JSONObject item = mDealList.get(position - mBusinessList.size());
				try {
					// getString throws when any of these keys is missing. The catch then leaves
					// the row's remaining views as they were.
					String biz_name = item.getString("business_name");
					String biz_photo = item.getString("business_photo");
					String short_desc = item.getString("short_description");
					String deal_name = item.getString("name");
					String end = item.getString("end");

					dViewHolder.mObjectName.setText(deal_name);
					dViewHolder.mObjectDescription.setText(short_desc);
					dViewHolder.mName.setText(biz_name);
					if (biz_photo != null) {
						ImageLoader.getInstance().displayImage(
								biz_photo, dViewHolder.mProfileImageView);
					}

					String transmogrifiedTimeStamp = mSharedDateFormatter
							.wrangleServerTimeOptions(end, true);
					String format = getContext().getString(
							R.string.deal_ends_format);
					String output = String.format(format,
							transmogrifiedTimeStamp);
					dViewHolder.mObjectDate.setText(output);

					String dealTimeStamp = item.getString("timestamp");
					String dealTextTime = mSharedDateFormatter
							.wrangleServerTime(dealTimeStamp);
					dViewHolder.mPublicationDate.setText(dealTextTime);

					String img_url = null;
					// The featured photo is optional; when it is absent or empty, the photo view
					// is cleared below.
					if (item.has("featured_photo")) {
						img_url = item.getString("featured_photo");
					}

					if (img_url != null && img_url.length() > 0) {
						ImageLoader.getInstance().displayImage(img_url,
								dViewHolder.mObjectPhotoImageView);
					} else {
						// Cancelling the pending load before clearing keeps an image requested for
						// an earlier item from landing later in this reused view.
						ImageLoader.getInstance().cancelDisplayTask(
								dViewHolder.mObjectPhotoImageView);
						dViewHolder.mObjectPhotoImageView.setImageDrawable(null);
					}

				} catch (Exception exc) {
					exc.printStackTrace();
				}

			}
			break;

			case CELL_TYPE_EVENT: {
				// The event index subtracts both the businesses and the deals; with 3 and 2,
				// position 5 reads event 0.
				JSONObject item = mEventList.get(position
						- (mBusinessList.size() + mDealList.size()));
				try {
					String short_description = item
							.getString("short_description");
					eViewHolder.mObjectDescription
							.setText(short_description);

					String img_url = null;
					if (item.has("photo_url")) {
						img_url = item.getString("photo_url");
					}

					if (img_url != null && img_url.length() > 0) {
						ImageLoader.getInstance().displayImage(img_url,
								eViewHolder.mObjectPhotoImageView);
					} else {
						ImageLoader.getInstance().cancelDisplayTask(
								eViewHolder.mObjectPhotoImageView);
						eViewHolder.mObjectPhotoImageView.setImageDrawable(null);
					}

					String objectName = item.getString("name");
					eViewHolder.mObjectName.setText(objectName);

					String start = item.getString("start");
					// For event rows, updated_at supplies the publication time shown in the
					// timestamp view.
					String updatedAtEvent = item.getString("updated_at");

					String transmogrifiedTimeStamp = mSharedDateFormatter
							.wrangleServerTimeOptions(start, true);
					String format = getContext().getString(
							R.string.event_start_format);
					String output = String.format(format,
							transmogrifiedTimeStamp);
					eViewHolder.mObjectDate.setText(output);

					String updatedTimeStamp = mSharedDateFormatter
							.wrangleServerTime(updatedAtEvent);
					eViewHolder.mPublicationDate.setText(updatedTimeStamp);

				} catch (Exception exc) {
					exc.printStackTrace();
				}

			}
			break;
			}

			return customView;

		}
	}

}
