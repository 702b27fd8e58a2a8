/*
 * Feeds a RecyclerView that shows either a list of categories or a list of business results headed
 * by a map row. It switches between the two with the loading and showingBiz flags, which
 * getItemViewType and getItemCount both read. The category and business lists are held by
 * reference, so the caller fills or changes them and then calls setBizResults, showSuggestions or
 * setLoading to send the matching notify call. In business mode row 0 is the map and row n shows
 * bizList entry n-1. The map holder draws one marker per business once its GoogleMap arrives, and
 * each rebind of that row redraws them; row taps and marker info window taps go to the
 * OnItemClickListener.
 */
package com.wellano.android.solomo.app.Adapters;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Activities.DistanceHelper;
import com.wellano.android.solomo.app.CustomMapView;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.Models.ModelCategory;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.ResizeAnimation;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DirectoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to be distinct.
     */
    private final static int CELL_CATEGORY = 1;
    private final static int CELL_LOADING = 0;
    private final static int CELL_BIZ_MAP = 3;
    private final static int CELL_BIZ = 2;

    /**
     * Used for string and resource lookups, the window service, the location permission check and
     * the info window layout.
     */
    private Context mContext;

    /**
     * May be null; every click handler checks it before calling.
     */
    private OnItemClickListener mListener;

    /**
     * Read in category mode, where row n shows entry n directly.
     */
    private List<ModelCategory> categoryList;
    /**
     * Shared with the caller: setBizResults expects the new items to be already appended here, and
     * showSuggestions clears it in place.
     */
    private List<ModelBusiness> bizList;
    /**
     * Marker options for the current results. onMapReady and each bind of the map row refill it,
     * and it is then used to build the camera bounds.
     */
    private List<MarkerOptions> markerList;

    /**
     * While true, every row is a loading cell and the count is bizList.size() + 1, whatever
     * showingBiz says.
     */
    private boolean loading = false;
    /**
     * Picks business mode (map row plus one row per business) over category mode.
     */
    private boolean showingBiz = false;

    /**
     * Taken once at construction and never advanced here, so the open or closed label and its
     * weekday reflect that moment, not the moment of binding.
     */
    private Calendar today;

    /**
     * Keeps the given lists rather than copies, so the caller's later changes show up here once a
     * notify call is made.
     */
    public DirectoryAdapter(Context context, List<ModelCategory> categoryList, List<ModelBusiness> bizList, OnItemClickListener listener) {
        this.mContext = context;
        this.markerList = new ArrayList<>();
        this.categoryList = categoryList;
        this.bizList = bizList;
        this.mListener = listener;
        this.today = Calendar.getInstance();
    }

    //
    // RecyclerView.Adapter implementation
    //

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // The view type from getItemViewType picks the layout. Each inflate passes the parent for
        // layout params, with false so the RecyclerView attaches the view itself.
        switch (viewType) {
            case CELL_LOADING:
                holder = new ViewHolderLoading(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false));

                break;
            case CELL_CATEGORY:
                holder = new ViewHolderCategory(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_top_category, parent, false));
                break;
            case CELL_BIZ:
                holder = new ViewHolderBiz(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_directory, parent, false));
                break;
            case CELL_BIZ_MAP:
                holder = new ViewHolderMap(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_directory_map, parent, false));
                break;
            // Any unknown type falls back to a business row.
            default:
                holder = new ViewHolderBiz(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_directory, parent, false));
        }

        return holder;
    }

    /**
     * Binds by holder class rather than by view type. A business row fills its name, open or
     * closed label, image, rating, count and distance. A category row fills its image and title,
     * and the map row replaces all markers and fits the camera to them. Loading holders need no
     * binding.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {

        if (mHolder instanceof ViewHolderBiz) { // We're loading business
            ViewHolderBiz viewHolder = (ViewHolderBiz) mHolder;

            // Row 0 is the map, so row 3 shows bizList.get(2).
            ModelBusiness business = bizList.get(position-1); // Offset
            viewHolder.mNameView.setText(business.getName());
            // Clearing first matters because the holder may be recycled: a business with no hours,
            // or with no code for today, would otherwise keep another row's label.
            viewHolder.mAddressView.setText("");

            // With no hours at all the label stays empty.
            if(business.getHours() != null) {

                boolean set = false;

                // Hours are "days;from;to", for example "MO,TU,FR;09:00;18:00", with the days as
                // two-letter codes.
                String date[] = business.getHours().trim().split(";");

                // All three parts are read below, so a value with fewer parts leaves the label
                // empty.
                if(date.length > 2) {
                    String days[] = date[0].trim().split(",");
                    // For the example, auxHours is "09:00 - 18:00", shown after the status word.
                    String auxHours = date[1].trim() + " - " + date[2].trim();
                    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    // The current time as "HH:mm", which checkTime compares against the from and
                    // to strings.
                    String nowHours = sdf.format(today.getTime());
                    // Only the code for today's weekday matters; codes for other days reach their
                    // case but fail the weekday test, so nothing is set.
                    for (String day : days) {

                        // Once today's label is set, the remaining codes are skipped.
                        if(set)
                            break;

                        // Every case below follows the same pattern; an unknown code matches no
                        // case and is ignored.
                        switch (day.trim()) {
                            case "MO":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        // "Abierto" is seven characters long, so the span 0 to 7
                                        // colours just that word green and leaves the hours plain.
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;

                                    } else {
                                        // "Cerrado" is also seven characters, so only the word
                                        // turns red; here a single space separates it from the
                                        // hours.
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;

                            case "TU":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    } else {
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;

                            case "WE":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    } else {
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;

                            case "TH":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    } else {
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;

                            case "FR":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    } else {
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;

                            case "SA":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    } else {
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;

                            case "SU":
                                if(today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                    if(checkTime(date[1].trim(), date[2].trim(), nowHours)) {
                                        Spannable wordtoSpan = new SpannableString("Abierto     " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    } else {
                                        Spannable wordtoSpan = new SpannableString("Cerrado " + auxHours);
                                        wordtoSpan.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        viewHolder.mAddressView.setText(wordtoSpan);
                                        set = true;
                                    }
                                }
                                break;
                        }

                    }
                }

            }

            // The featured photo comes first, then the large photo. The placeholder covers the
            // case where both are null or empty, and it also stops a recycled row from showing
            // another business's image.
            if (business.getFeaturedPhoto() != null && business.getFeaturedPhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(business.getFeaturedPhoto(), viewHolder.mImageView);
            } else if (business.getLargePhoto() != null && business.getLargePhoto().length() > 0) {
                ImageLoader.getInstance().displayImage(business.getLargePhoto(), viewHolder.mImageView);
            } else {
                viewHolder.mImageView.setImageResource(R.drawable.btn_camera);
            }

            // Any exception in this block, such as a rating string that isn't a number, is printed
            // and ends the block early, so the later fields of this row are not set.
            try {

                String sRatingAverage = business.getRatingAverage();
                float ratingAverage = 0;
                // A null or empty value means no rating, drawn as zero stars.
                if (sRatingAverage != null && sRatingAverage.length() > 0) {
                    ratingAverage= Float.parseFloat(business.getRatingAverage());
                }
                viewHolder.mRatingBar.setRating(ratingAverage);

                String sRatingCount = business.getRatingCount();
                int ratingCount = 0;
                if (sRatingCount != null && sRatingCount.length() != 0) {
                    ratingCount = Integer.parseInt(sRatingCount);
                }
                // The count is formatted into a template read from resources, with 0 when the
                // count string is null or empty.
                String ratingCountTemplate = mContext.getString(R.string.ratings_count_format);
                MessageFormat ratingCountText = new MessageFormat(ratingCountTemplate);
                viewHolder.mRatingCount.setText(ratingCountText.format(new Object[]{ratingCount}));

                // Set first so the row still shows the unknown text if DistanceHelper throws and
                // the catch skips the next line.
                viewHolder.mDistance.setText(mContext.getString(R.string.distance_unknown));

                DistanceHelper distanceHelper = new DistanceHelper();
                viewHolder.mDistance.setText(distanceHelper.getDistance(mContext, business.getLatitude(), business.getLongitude()));

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (mHolder instanceof ViewHolderCategory) { // We're loading categories
            ViewHolderCategory viewHolder = (ViewHolderCategory) mHolder;

            // Category mode has no map row, so the position indexes categoryList directly.
            ModelCategory category = categoryList.get(position);

            viewHolder.mImage.setImageResource(category.getImageResource());
            viewHolder.mTitle.setText(category.getSearchTerm());
        } else if (mHolder instanceof ViewHolderMap) { // We're loading Map
            ViewHolderMap viewHolder = (ViewHolderMap) mHolder;
            // This stays null until onMapReady has run for this holder. A bind before then draws
            // nothing, and onMapReady adds the markers itself.
            GoogleMap thisMap = viewHolder.gMap;

            if (thisMap != null) {

                // Clearing both the map and markerList first stops a rebind from stacking
                // duplicate markers.
                thisMap.clear();
                markerList.clear();
                for (ModelBusiness biz : bizList) {
                    // The snippet is "id;ratingAverage", as in onMapReady: CustomInfoWindowAdapter
                    // and onInfoWindowClick both split it on ";".
                    MarkerOptions marker = new MarkerOptions().position(new LatLng(Double.valueOf(biz.getLatitude()), Double.valueOf(biz.getLongitude()))).snippet(biz.getMiId() + ";" + biz.getRatingAverage()).title(biz.getName());

                    thisMap.addMarker(marker);
                    // markerList is cleared at the start of each bind, so bounds are built from
                    // the current results only.
                    markerList.add(marker);
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (MarkerOptions marker : markerList) {
                    builder.include(marker.getPosition());
                }

                // build() throws when no point was included, so the camera is left as is when
                // markerList is empty.
                if (markerList.isEmpty()) return;
                LatLngBounds bounds = builder.build();

                // With no padding, the camera fits the markers edge to edge.
                int padding = 0;
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

                thisMap.moveCamera(cu);
            }

        }

    }

    @Override
    public int getItemViewType(int position) {
        // Example with loading false, showingBiz true and three businesses: position 0 is
        // CELL_BIZ_MAP and positions 1 to 3 are CELL_BIZ. With loading true, every position is
        // CELL_LOADING.
        return loading ? CELL_LOADING : showingBiz ? (position == 0 ? CELL_BIZ_MAP : CELL_BIZ) : CELL_CATEGORY;
    }

    @Override
    public int getItemCount() {
        // Business mode adds one row for the map, so three businesses give four rows; loading uses
        // the same count.
        return loading ? bizList.size() + 1 : showingBiz ? bizList.size() + 1 : categoryList.size();
    }

    //
    // Helpers
    //

    public void setLoading(boolean loading) {
        // notifyDataSetChanged is needed because this flag changes the view type of every row.
        this.loading = loading;
        notifyDataSetChanged();
    }

    /**
     * Returns to category mode. bizList is cleared in place, so the caller's list is emptied too.
     */
    public void showSuggestions() {
        this.showingBiz = false;
        bizList.clear();
        notifyDataSetChanged();
    }

    /**
     * Switches to business mode and reports only the new rows. Nothing is added here, so the new
     * items must already be the last activities.size() entries of bizList; the map row at 0 is not
     * notified.
     */
    public void setBizResults(ArrayList<ModelBusiness> activities) {

        this.showingBiz = true;

        // Example: bizList holds 5 items and the 2 newest came in activities, so positions 4 and 5
        // are reported (5-2+0+1 and 5-2+1+1).
        for (int i = 0; i < activities.size(); i++) {
            // The new items sit at the end of bizList, one row below their index because of
            // the map row at 0.
            notifyItemInserted(bizList.size() - activities.size() + i + 1);
        }
    }

    /**
     * Tells whether hourNow lies strictly between hourFrom and hourTo, all in "HH:mm". Each string
     * is parsed onto the same base day and shifted forward so the three can be compared as Dates.
     * Returns false when a string can't be parsed.
     */
    private boolean checkTime(String hourFrom, String hourTo, String hourNow) {

        try {

            Date openingTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(hourFrom);
            Date closingTime;
            Date nowTime;

            // Example 09:00 to 18:00 with now 12:30: opening, closing and now each move one day
            // forward, and 12:30 falls between the other two, so the result is true.
            Calendar openingCalendar = Calendar.getInstance();
            openingCalendar.setTime(openingTime);
            openingCalendar.add(Calendar.DATE, 1);

            closingTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(hourTo);
            Calendar closingCalendar = Calendar.getInstance();
            closingCalendar.setTime(closingTime);

            // Correct 00:00 to 24:00
            if(Integer.parseInt(hourTo.split(":")[0]) == 0) {
                // A closing hour of 00 means midnight at the end of the day. Adding one more day
                // than the others get puts "00:30" after every opening time, so 20:00 to 00:30
                // reads as open at 23:00. Opening and now times get only one day, so hours that
                // cross midnight and are seen after midnight count as closed.
                closingCalendar.add(Calendar.DATE, 2);

            } else {
                // A closing hour from 01 to 23 that is earlier than the opening hour, such as
                // 20:00 to 02:00, lands before the opening time, so the result is false at every
                // time.
                closingCalendar.add(Calendar.DATE, 1);
            }

            nowTime = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(hourNow);
            Calendar nowCalendar = Calendar.getInstance();
            nowCalendar.setTime(nowTime);
            nowCalendar.add(Calendar.DATE, 1);

            Date now = nowCalendar.getTime();
            // Both ends are strict, so at exactly 09:00 or 18:00 the result is false.
            return now.after(openingCalendar.getTime()) && now.before(closingCalendar.getTime());

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Reached only after a ParseException.
        return false;
    }

    //
    // Custom view holders
    //

    public class ViewHolderLoading extends RecyclerView.ViewHolder {
        /**
         * Holds only the inflated loading row; onBindViewHolder does nothing with it.
         */
        public ViewHolderLoading(View v) {
            super(v);
        }
    }

    /**
     * Category row. A tap reports the layout position, which equals the categoryList index because
     * category mode has no map row.
     */
    public class ViewHolderCategory extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private ImageView mImage;

        public ViewHolderCategory(View itemView) {
            super(itemView);

            mTitle = (TextView) itemView.findViewById(R.id.text_category);
            mImage = (ImageView) itemView.findViewById(R.id.image_category);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onCategoryItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Business row. A tap reports the layout position, which is one more than the bizList index
     * because of the map row.
     */
    public class ViewHolderBiz extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mNameView;
        private TextView mAddressView;
        private ImageView mImageView;
        private RatingBar mRatingBar;
        private TextView mRatingCount;
        private TextView mDistance;

        public ViewHolderBiz(View itemView) {
            super(itemView);

            mNameView = (TextView) itemView.findViewById(R.id.list_item_business_name);
            mAddressView = (TextView) itemView.findViewById(R.id.list_item_business_address1);
            mImageView = (ImageView) itemView.findViewById(R.id.list_item_business_image);
            mRatingBar = (RatingBar) itemView.findViewById(R.id.ratingBarReview);
            mRatingCount = (TextView) itemView.findViewById(R.id.list_item_business_reviewcount);
            mDistance = (TextView) itemView.findViewById(R.id.list_item_business_distance);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onBizItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Map row: owns the map view, the expand and close buttons, and the GoogleMap once it is
     * ready, and handles taps on info windows.
     */
    public class ViewHolderMap extends RecyclerView.ViewHolder implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener {

        private CustomMapView map;
        private Button mButton;
        private ImageButton mClose;

        private GoogleMap gMap;

        public ViewHolderMap(View itemView) {
            super(itemView);

            map = (CustomMapView) itemView.findViewById(R.id.mapImageView);
            mButton = (Button) itemView.findViewById(R.id.map_button);
            mClose = (ImageButton) itemView.findViewById(R.id.close_button);

            // A MapView needs its lifecycle calls forwarded before it draws, so the holder calls
            // onCreate and onResume itself. getMapAsync later calls onMapReady on this holder.
            if (map != null) {
                map.onCreate(null);
                map.onResume();
                map.getMapAsync(this);
                // Pause rendering while the row is off the window and resume it when it returns.
                map.addOnAttachStateChangeListener(new MapViewPauser(map));
            }

            // Both buttons share onClick, which tells them apart by identity.
            mButton.setOnClickListener(this);
            mClose.setOnClickListener(this);
        }

        /**
         * Swaps which button is visible and animates the map's height, starting from its current
         * layout height.
         */
        @Override
        public void onClick(View v) {
            ResizeAnimation animation = new ResizeAnimation(map);
            animation.setDuration(250);
            if(v == mButton) {
                mButton.setVisibility(View.GONE);
                mClose.setVisibility(View.VISIBLE);

                WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getSize(size);

                // Expanding targets the full display height in pixels, for example 1920 on a 1080
                // by 1920 screen.
                animation.setParams(map.getLayoutParams().height, size.y);
            } else {
                mButton.setVisibility(View.VISIBLE);
                mClose.setVisibility(View.GONE);

                // Collapsing targets 230dp converted to pixels, which is 460 on a display with
                // density 2.
                int expandsize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)230.0, mContext.getResources().getDisplayMetrics());

                animation.setParams(map.getLayoutParams().height, expandsize);
            }
            map.startAnimation(animation);
        }

        /**
         * Keeps the GoogleMap for later binds and wires up the info window adapter and click
         * listener. It then draws the current results and fits the camera to them.
         */
        @Override
        public void onMapReady(GoogleMap googleMap) {

            MapsInitializer.initialize(mContext);

            gMap = googleMap;

            // setMyLocationEnabled needs the fine location permission, so the my-location layer is
            // turned on only when that permission is granted.
            if (ContextCompat.checkSelfPermission(mContext,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                gMap.setMyLocationEnabled(true);
            }

            gMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(mContext));

            gMap.setOnInfoWindowClickListener(this);

            // markerList is shared with onBindViewHolder; clearing it keeps earlier results out of
            // the bounds.
            markerList.clear();

            for (ModelBusiness biz : bizList) {
                // The snippet is "id;ratingAverage". The id comes first for the click handler, and
                // the rating comes second for the info window. A rating that is null or not a
                // number shows as zero in getInfoContents.
                MarkerOptions marker = new MarkerOptions().position(new LatLng(Double.valueOf(biz.getLatitude()), Double.valueOf(biz.getLongitude()))).snippet(biz.getMiId() + ";" + biz.getRatingAverage()).title(biz.getName());

                gMap.addMarker(marker);
                markerList.add(marker);
            }

            // Checked here before the builder runs, because build() throws when no point was
            // included.
            if (markerList.isEmpty()) return;
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (MarkerOptions marker : markerList) {
                builder.include(marker.getPosition());
            }

            LatLngBounds bounds = builder.build();

            int padding = 0;
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

            gMap.moveCamera(cu);
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            if (mListener != null) {
                // The first snippet field is the business id, passed on as a string.
                mListener.onMarkerClick(marker.getSnippet().split(";")[0]);
            }
        }
    }

    /**
     * Supplies only the contents of info windows, reusing one inflated view for every marker.
     */
    class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once with no parent and refilled on each getInfoContents call.
         */
        private final View myContentsView;

        CustomInfoWindowAdapter(Context context){
            myContentsView = LayoutInflater.from(context).inflate(R.layout.item_marker_info, null, false);
        }

        /**
         * Returning null keeps the default window frame, with getInfoContents supplying what goes
         * inside.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            TextView tvTitle = ((TextView)myContentsView.findViewById(R.id.text_biz_name));
            tvTitle.setText(marker.getTitle());
            RatingBar mRatingBar = (RatingBar)myContentsView.findViewById(R.id.ratingBarReview);
            // Example: a marker with snippet "42;4.5" shows its title and 4.5 stars.
            String[] snippet = marker.getSnippet().split(";");
            float rating = 0;
            try {
                // A snippet with no ";" leaves the rating at zero.
                if (snippet.length > 1) rating = Float.parseFloat(snippet[1]);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            mRatingBar.setRating(rating);
            return myContentsView;
        }
    }

    /**
     * Tap callbacks. A business row and a category row report their layout position, and a marker
     * info window reports the business id from its snippet.
     */
    public interface OnItemClickListener {
        void onBizItemClick(int x);
        void onCategoryItemClick(int x);
        void onMarkerClick(String x);
    }

}
