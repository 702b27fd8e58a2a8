/*
 * Builds a business detail screen as a RecyclerView with fixed leading rows and then one row per
 * review. Position 0 is a map with the address, 1 the opening hours, 2 the phone, 3 a review
 * header, and each position from 4 on is one entry of the business's ratings JSON array.
 * getItemViewType picks each row's kind from its position alone, and onBindViewHolder fills it
 * from the ModelBusiness given to the constructor. The hours row is a toggle: the shared showHours
 * flag makes binding show either today's open or closed status from showOpen or the weekly list
 * from showHours, and a tap flips the flag and rebinds row 1. Taps on the other clickable rows and
 * on the add review button go to the OnItemClickListener.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.view.IconicsImageView;
import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.CustomFont;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.wellano.android.solomo.app.Models.ModelBusiness;
import com.wellano.android.solomo.app.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusinessDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int CELL_LOADING = 0;
    private static final int CELL_SIMPLE = 1;
    private static final int CELL_MAP = 2;
    private static final int CELL_REVIEW_HEADER = 3;
    private static final int CELL_REVIEW = 4;
    private static final int CELL_HOURS = 5;

    private final SharedDateFormatter mSharedDateFormatter;
    private final Context mContext;
    private OnItemClickListener mListener;
    /**
     * Read on every bind and count; its ratings are a JSON array string that is parsed again on
     * each use.
     */
    private ModelBusiness mBusiness;
    private boolean loading;
    /**
     * Shared by onBindViewHolder and ViewHolderHours.onClick; false makes row 1 show today's
     * status, true the whole week.
     */
    private boolean showHours = false;

    public BusinessDetailAdapter(Context mContext, ModelBusiness business, OnItemClickListener listener) {
        this.mContext = mContext;
        mBusiness = business;
        mListener = listener;
        mSharedDateFormatter = new SharedDateFormatter(mContext);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case CELL_LOADING: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
                holder = new ViewHolderLoading(view);
                break;
            }
            case CELL_SIMPLE: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_simple, parent, false);
                holder = new ViewHolderSimple(view);
                break;
            }
            case CELL_MAP: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_map, parent, false);
                holder = new ViewHolderMap(view);
                break;
            }
            case CELL_REVIEW_HEADER: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_review_header, parent, false);
                holder = new ViewHolderReviewHeader(view);
                break;
            }
            case CELL_REVIEW: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_review, parent, false);
                holder = new ViewHolderReview(view);
                break;
            }
            case CELL_HOURS: {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_hours, parent, false);
                holder = new ViewHolderHours(view);
                break;
            }
            default:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_simple, parent, false);
                holder = new ViewHolderSimple(view);
                break;
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        if (mHolder instanceof BusinessDetailAdapter.ViewHolderSimple) {
            ViewHolderSimple holderSimple = (ViewHolderSimple) mHolder;
            // Position 1 arrives here only when the hours string has no ';'. It then shows that
            // raw text, or leaves the layout's title when hours is null. Position 2 shows phone1.
            switch (position) {
                case 1:
                    if (mBusiness.getHours() != null) {
                        holderSimple.mTitle.setText(mBusiness.getHours());
                    }
                    holderSimple.mImage.setIcon(new IconicsDrawable(mContext).icon(CustomFont.Icon.faw_clock_o));
                    break;
                case 2:
                    holderSimple.mTitle.setText(mBusiness.getPhone1());
                    holderSimple.mImage.setIcon(new IconicsDrawable(mContext).icon(CustomFont.Icon.faw_phone));
                    break;
                case 3:
                    if (mBusiness.getRatings() != null) {
                        try {
                            JSONArray jsonRatings = new JSONArray(mBusiness.getRatings());
                            holderSimple.mTitle.setText(jsonRatings.length() + " reseñas");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            holderSimple.mTitle.setText(mContext.getResources().getString(R.string.empty_reviews));
                        }
                    }
                    holderSimple.mImage.setIcon(new IconicsDrawable(mContext).icon(GoogleMaterial.Icon.gmd_account_box_mail));
                    break;
                default:
                    break;
            }
        } else if (mHolder instanceof BusinessDetailAdapter.ViewHolderMap) {
                ((ViewHolderMap) mHolder).mAddress.setText(mBusiness.getAddress1());
        } else if (mHolder instanceof BusinessDetailAdapter.ViewHolderHours) {
                ViewHolderHours holderHours = (ViewHolderHours) mHolder;
            // This row exists only when getHours() is non-null and contains ';', which the
            // showHours() call relies on.
            if (showHours) {
                // showHours() returns "days;hours" with newline-separated lists, for example
                // "Lunes\nMartes\n;09:00 - 18:00\n09:00 - 18:00\n". It returns "" when no day code
                // matched, and then the hours text is left empty.
                String parsedHours = showHours();
                String[] parsedParts = parsedHours.split(";");
                holderHours.mDays.setText(parsedParts[0]);
                holderHours.mHours.setText(parsedParts.length > 1 ? parsedParts[1] : "");
            } else {
                // Collapsed mode shows one line with today's status, or empty text when none of
                // the listed day codes is today.
                holderHours.mDays.setText(showOpen());
            }
        } else if (mHolder instanceof BusinessDetailAdapter.ViewHolderReviewHeader) {
            ViewHolderReviewHeader holderReviewHeader = (ViewHolderReviewHeader) mHolder;
            // With null ratings the title keeps the layout's text; a string that fails to parse as
            // an array shows a fixed no-reviews message instead.
            if (mBusiness.getRatings() != null){
                try {
                    JSONArray jsonRatings = new JSONArray(mBusiness.getRatings());
                    holderReviewHeader.mTitle.setText(jsonRatings.length() + " reseñas");
                } catch (JSONException e) {
                    e.printStackTrace();
                    holderReviewHeader.mTitle.setText("Este negocio no tiene reseñas");
                }
            }
        } else if (mHolder instanceof BusinessDetailAdapter.ViewHolderReview) {
            ViewHolderReview holderReview = (ViewHolderReview) mHolder;
            try {
                JSONArray jsonRatings = new JSONArray(mBusiness.getRatings());
                // Reviews start at row 4, so position 4 reads array index 0 and position 7 reads
                // index 3.
                JSONObject extra = jsonRatings.getJSONObject(position - 4);
                if (extra != null) {
                    try {
                        // Each review needs a nested user object with name, plus review_text, an
                        // int score and created_at; the first missing key throws and the fields
                        // after it are not set. The outer catch covers a null or unparseable
                        // ratings string.
                        JSONObject objUser = extra.getJSONObject("user");
                        holderReview.mMsg.setText(extra.getString("review_text"));
                        holderReview.mRatingBar.setRating(extra.getInt("score"));
                        holderReview.mUserName.setText(objUser.getString("name"));
                        String reviewTimeStamp = extra.getString("created_at");
                        String reviewTextTime = mSharedDateFormatter.wrangleServerTime(reviewTimeStamp);
                        holderReview.mPublicationDate.setText(reviewTextTime);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Rows are fixed by position: 0 map, 1 hours or simple, 2 simple (phone, reached through
        // the last else), 3 review header, 4 and up reviews.
        if (position == 0) {
            return CELL_MAP;
        } else if (position == 1) {
            // Only an hours string containing ';' gets the toggling hours row; for example
            // "MO,TU;09:00;18:00" does, while a value with no ';' is shown in a simple row.
            if (mBusiness.getHours() != null && mBusiness.getHours().contains(";")) {
                return CELL_HOURS;
            } else {
                return CELL_SIMPLE;
            }
        } else if (position == 3) {
            return CELL_REVIEW_HEADER;
        } else if (position >= 4) {
            return CELL_REVIEW;
        } else {
            return CELL_SIMPLE;
        }
    }

    @Override
    public int getItemCount() {
        // Four fixed rows plus one per review: a ratings array of two objects gives 6, and null or
        // unparseable ratings give just the 4 fixed rows.
        int mBusinessSize = 0;
        if (mBusiness.getRatings() != null) {
            try {
                JSONArray jsonRatings = new JSONArray(mBusiness.getRatings());
                mBusinessSize = jsonRatings.length() + 4;
            } catch (JSONException e) {
                e.printStackTrace();
                mBusinessSize = 4;
            }
        } else {
            mBusinessSize = 4;
        }
        return mBusinessSize;
    }


    public class ViewHolderLoading extends RecyclerView.ViewHolder {
        public ViewHolderLoading(View view) {
            super(view);
        }
    }

    public class ViewHolderSimple extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitle;
        private IconicsImageView mImage;

        public ViewHolderSimple(View view) {
            super(view);
            mImage = (IconicsImageView) view.findViewById(R.id.image_simple);
            mTitle = (TextView) view.findViewById(R.id.text_simple);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.onListItemClick(getLayoutPosition());
        }
    }

    public class ViewHolderMap extends RecyclerView.ViewHolder implements OnMapReadyCallback {
        private TextView mAddress;
        private MapView map;
        private GoogleMap gMap;

        public ViewHolderMap(View view) {
            super(view);
            mAddress = (TextView) view.findViewById(R.id.addressTextView);
            map = (MapView) view.findViewById(R.id.mapImageView);
            // A MapView draws only after its lifecycle calls, so the row makes them itself:
            // onCreate with no saved state, onResume, then getMapAsync, which later calls
            // onMapReady.
            if (map != null) {
                map.onCreate(null);
                map.onResume();
                map.getMapAsync(this);
                // Pause rendering while the row is off the window and resume it when it returns.
                map.addOnAttachStateChangeListener(new MapViewPauser(map));
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // mBusiness is read when the callback runs. The camera centers on the business's
            // coordinates at zoom 15, and one marker titled with its name is added. Double.valueOf
            // throws if a coordinate is not numeric.
            MapsInitializer.initialize(mContext);
            gMap = googleMap;
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(Double.valueOf(mBusiness.getLatitude()), Double.valueOf(mBusiness.getLongitude())), 15));
            gMap.addMarker(new MarkerOptions()
                    .position(new LatLng(Double.valueOf(mBusiness.getLatitude()), Double.valueOf(mBusiness.getLongitude())))
                    .title(mBusiness.getName()));
        }

    }

    public class ViewHolderReviewHeader extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mTitle;
        private Button mAddReview;

        public ViewHolderReviewHeader(View view) {
            super(view);
            mTitle = (TextView) view.findViewById(R.id.text_simple);
            mAddReview = (Button) view.findViewById(R.id.button_review);
            // The listener is attached to the button, not the row, so tapping the header text does
            // nothing.
            mAddReview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.onAddReviewSelected();
        }
    }

    public class ViewHolderReview extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mMsg;
        private RatingBar mRatingBar;
        private TextView mUserName;
        private TextView mPublicationDate;

        public ViewHolderReview(View view) {
            super(view);
            mMsg = (TextView) view.findViewById(R.id.text_review);
            mRatingBar = (RatingBar) view.findViewById(R.id.ratingBarReview);
            mUserName = (TextView) view.findViewById(R.id.text_name);
            mPublicationDate = (TextView) view.findViewById(R.id.text_time);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Reports the layout position; the review's array index is that value minus 4.
            if (mListener != null) mListener.onListItemClick(getLayoutPosition());
        }
    }

    public class ViewHolderHours extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mDays;
        private TextView mHours;

        public ViewHolderHours(View view) {
            super(view);
            mDays = (TextView) view.findViewById(R.id.text_days);
            mHours = (TextView) view.findViewById(R.id.text_hours);
            // The whole row is the tap target for the hours toggle; this holder never notifies
            // mListener.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Flip the shared flag, then rebind only row 1; onBindViewHolder rebuilds the text for
            // the new mode, since the flag affects no other row.
            showHours = !showHours;
            if (showHours) {
                showHours();
                notifyItemChanged(1);
            } else {
                showOpen();
                notifyItemChanged(1);
            }
        }
    }

    // Hours come as "DAYS;open;close", with the days comma separated (MO,TU,...).
    private Spannable showOpen() {
        // Set once a listed code equals today's weekday, so the loop stops at the first match and
        // later codes are ignored.
        boolean find = false;
        Spannable finalDisplay = new SpannableString("");
        // Both the weekday and the HH:mm time of now come from this single Calendar, in the
        // default time zone.
        Calendar today = Calendar.getInstance();
        if (mBusiness.getHours() != null) {
            String hours = "";
            String hourActual = "";
            String[] openHours = mBusiness.getHours().trim().split(";");

            // All three parts are read below, so a value with fewer parts shows nothing.
            if (openHours.length > 2) {
                String[] days = openHours[0].trim().split(",");
                // For "MO,WE;09:00;18:00" this gives days [MO, WE] and hours "09:00 - 18:00"; the
                // same opening and closing times apply to every listed day.
                hours = openHours[1].trim() + " - " + openHours[2].trim();
                hourActual = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(today.getTime());
                for (String day : days) {
                    if (find) break;

                    // Each case checks whether its code is today. On a match the label is green
                    // "Abierto" when checkTime puts now inside the range, otherwise red "Cerrado".
                    // The span 0 to 7 covers exactly the seven letters of either word. Unknown
                    // codes fall to default and are skipped.
                    switch (day.trim()) {
                        case "MO":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            break;
                        case "TU":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            break;
                        case "WE":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            break;
                        case "TH":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            break;
                        case "FR":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            break;
                        case "SA":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            break;
                        case "SU":
                            if (today.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                                find = true;
                                if (checkTime(openHours[1].trim(), openHours[2].trim(), hourActual)) {
                                    finalDisplay = new SpannableString("Abierto     " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.parseColor("#4CAF50")), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    finalDisplay = new SpannableString("Cerrado " + hours);
                                    finalDisplay.setSpan(new ForegroundColorSpan(Color.RED), 0, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Empty when hours are null, have fewer than three parts, or list no code for today.
        return finalDisplay;
    }

    /**
     * Decides whether hourNow lies strictly between hourStart and hourEnd, all HH:mm strings. Each
     * is parsed onto the same base date, so only the day shifts added below separate them. A
     * ParseException returns false.
     */
    private boolean checkTime(String hourStart, String hourEnd, String hourNow) {
        try {
            Date time1 = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(hourStart);
            Calendar calendar1 = Calendar.getInstance();
            calendar1.setTime(time1);
            calendar1.add(Calendar.DATE, 1);

            Date time2 = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(hourEnd);
            Calendar calendar2 = Calendar.getInstance();
            calendar2.setTime(time2);

            // An end hour of 0 is pushed one day further than start and now, so a range closing at
            // or after midnight ends after it starts. For 20:00 to 00:30 with now 23:15, the end
            // lands a day past the start and 23:15 is inside.
            if (Integer.parseInt(hourEnd.split(":")[0]) == 0)
                calendar2.add(Calendar.DATE, 2);
            else
                calendar2.add(Calendar.DATE, 1);

            Date time3 = new SimpleDateFormat("HH:mm", Locale.getDefault()).parse(hourNow);
            Calendar calendar3 = Calendar.getInstance();
            calendar3.setTime(time3);
            calendar3.add(Calendar.DATE, 1);

            Date currentTime = calendar3.getTime();

            // Both comparisons are strict: for 09:00 to 18:00, a now of exactly 09:00 or 18:00
            // gives false, while 12:30 gives true.
            return currentTime.after(calendar1.getTime()) && currentTime.before(calendar2.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the expanded hours text as a days column and an hours column joined by ';'. It calls
     * getHours() without a null check; binding calls it only for a CELL_HOURS row, which requires
     * non-null hours containing ';'.
     */
    private String showHours() {
        String hour = "";
        String days = "";
        String[] openHours = mBusiness.getHours().trim().split(";");

        if (openHours.length > 2) {
            String[] opens = openHours[0].trim().split(",");
            String auxHour = openHours[1].trim() + " - " + openHours[2].trim();
            // Each recognized code appends one line to both columns, so line n of days matches
            // line n of hours. Unknown codes add nothing, and a repeated code is listed twice, in
            // the order given.
            for (String open : opens) {
                switch (open.trim()) {
                    case "MO":
                        days = days.concat("Lunes" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    case "TU":
                        days = days.concat("Martes" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    case "WE":
                        days = days.concat("Miércoles" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    case "TH":
                        days = days.concat("Jueves" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    case "FR":
                        days = days.concat("Viernes" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    case "SA":
                        days = days.concat("Sábado" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    case "SU":
                        days = days.concat("Domingo" + "\n");
                        hour = hour.concat(auxHour + "\n");
                        break;
                    default:
                        break;
                }
            }
        }

        // Both columns fill together, so this returns "" exactly when no listed code matched or
        // the string had fewer than three parts.
        return (!days.equals("") && !hour.equals("")) ? days + ";" + hour : "";
    }

    /**
     * Receives row taps with their adapter position (simple rows 1 or 2, review rows from 4) and
     * presses of the review header's add-review button.
     */
    public interface OnItemClickListener {
        public void onListItemClick(int posRevision);

        public void onAddReviewSelected();
    }
}
