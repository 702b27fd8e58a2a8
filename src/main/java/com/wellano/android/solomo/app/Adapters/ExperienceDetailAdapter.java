/*
 * Shows one experience as a fixed sequence of rows in a RecyclerView: text sections, a map, an
 * optional blog teaser, a review or an empty-review notice, and expandable privacy and
 * cancellation texts. getItemViewType picks each row's type from its position and from whether the
 * experience has a blog entry. onBindViewHolder picks each row's text from the same positions, so
 * the two must stay in step. A blog entry takes position 8 and pushes every later row down by one.
 * setShowPrivacy, setShowCancelation and setBlogEntry change the adapter's state and refresh only
 * the row affected, and clicks reach OnItemClickListener with the row's layout position.
 */
package com.wellano.android.solomo.app.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Activities.SharedDateFormatter;
import com.wellano.android.solomo.app.Models.ExperienceBlog;
import com.wellano.android.solomo.app.Models.ModelExperience;
import com.wellano.android.solomo.app.Models.ModelReview;
import com.wellano.android.solomo.app.R;

public class ExperienceDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; the values
     * only need to be distinct.
     */
    private static final int CELL_LOADING = 0;
    private static final int CELL_SIMPLE = 1;
    private static final int CELL_DETAIL = 2;
    private static final int CELL_MAP = 3;
    private static final int CELL_REVIEW = 4;
    private static final int CELL_BLOG = 5;

    private final Context mContext;
    /**
     * Formats the review's creation date when a review row is bound.
     */
    private SharedDateFormatter mSharedDateFormatter;
    private ModelExperience mExperience;
    /**
     * Blog content delivered later through setBlogEntry; while it is null the blog row is shown
     * but its title, snippet and image are not set.
     */
    private ExperienceBlog mBlog;
    private OnItemClickListener mListener;
    /**
     * When true, getItemCount and getItemViewType reduce the list to a single loading row.
     */
    private boolean loading;

    /**
     * One-way expansion flags for the privacy and cancellation rows, set by setShowPrivacy and
     * setShowCancelation and read each time those rows are bound.
     */
    private boolean showPrivacy;
    private boolean showCancel;

    /**
     * The experience must be non-null, because getItemCount and getItemViewType dereference it on
     * every call.
     */
    public ExperienceDetailAdapter(Context context, ModelExperience experience, OnItemClickListener listener){
        mContext = context;
        mSharedDateFormatter = new SharedDateFormatter(context);
        mExperience = experience;
        mListener = listener;
        showPrivacy = false;
        showCancel = false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder mHolder;
        View view;

        // Each view type gets its own layout and holder class, and onBindViewHolder tests the
        // holder class with instanceof to decide how to bind it.
        switch (viewType){
            case CELL_LOADING:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
                mHolder = new ViewHolderLoading(view);
                break;
            case CELL_SIMPLE:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_simple, parent, false);
                mHolder = new ViewHolderSimple(view);
                break;
            case CELL_DETAIL:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_detail, parent, false);
                mHolder = new ViewHolderDetail(view);
                break;
            case CELL_MAP:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_detail_map, parent, false);
                mHolder = new ViewHolderMap(view);
                break;
            case CELL_REVIEW:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_review, parent, false);
                mHolder = new ViewHolderReview(view);
                break;
            case CELL_BLOG:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_blog, parent, false);
                mHolder = new ViewHolderBlog(view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_experience_detail, parent, false);
                mHolder = new ViewHolderSimple(view);
                break;
        }
        return mHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder mHolder, int position) {
        // Positions 0-4, 6 and 7 always reach this branch. Positions 8 and 9 reach it only as the
        // fallback when there is no review: 8 when there is no blog entry and 9 when there is one,
        // so both show the same empty-review text.
        if(mHolder instanceof ViewHolderDetail){
            ViewHolderDetail holderSimple = (ViewHolderDetail)mHolder;
            switch (position){
                case 0:
                    holderSimple.mTitle.setText("¿Qué esperamos?");
                    holderSimple.mDetail.setText(mExperience.getActivity());
                    break;
                case 1:
                    holderSimple.mTitle.setText("¿Qué incluye?");
                    holderSimple.mDetail.setText(mExperience.getAmenities());
                    break;
                case 2:
                    holderSimple.mTitle.setText("¿Qué necesito?");
                    holderSimple.mDetail.setText(mExperience.getRequirements());
                    break;
                case 3:
                    holderSimple.mTitle.setText("Duración");
                    // Duration is shown as a count of minutes; for example, 90 becomes "90
                    // minutos".
                    holderSimple.mDetail.setText(mExperience.getDuration() + " minutos");
                    break;
                case 4:
                    holderSimple.mTitle.setText("Tamaño del grupo");
                    // For example, a minimum of 2 and a maximum of 8 guests gives "De 2 a 8
                    // personas".
                    holderSimple.mDetail.setText("De " +  mExperience.getMinGuests() + " a " + mExperience.getGuests() + " personas");
                    break;
                case 6:
                    holderSimple.mTitle.setText("Acerca del anfitrión");
                    holderSimple.mDetail.setText(mExperience.getHost());
                    break;
                case 7:
                    holderSimple.mTitle.setText("Notas");
                    holderSimple.mDetail.setText(mExperience.getNotes());
                    break;
                case 8:
                    holderSimple.mTitle.setText("Reseñas");
                    holderSimple.mDetail.setText("Aún no hay reseñas");
                    break;
                case 9:
                    holderSimple.mTitle.setText("Reseñas");
                    holderSimple.mDetail.setText("Aún no hay reseñas");
                    break;
            }
        }else if(mHolder instanceof ViewHolderReview){
            ViewHolderReview holderReview = (ViewHolderReview)mHolder;
            // getItemViewType already requires a review for this row type; the check still keeps
            // the bind from dereferencing null.
            if(mExperience.getReview() != null) {
                ModelReview review = mExperience.getReview();
                holderReview.mName.setText(review.getUserName());
                holderReview.mReview.setText(review.getmReview());
                holderReview.mLikeCount.setText(String.valueOf(review.getmLikes()));
                String parsedCreated = mSharedDateFormatter.formatDateReview(review.getmCreated());
                holderReview.mTime.setText(parsedCreated);

                // A status of 1 selects the filled like icon; any other value shows the plain one.
                if(review.getStatus() == 1) holderReview.mLike.setImageResource(R.drawable.icon_like_selected);
                else holderReview.mLike.setImageResource(R.drawable.icon_like);

                // With exactly one review the link to more reviews is hidden; otherwise it reads,
                // for 3 reviews, "Ver 3 reseñas".
                if(mExperience.getReviewCount() == 1) holderReview.mTitle.setVisibility(View.GONE);
                else holderReview.mTitle.setText("Ver " + mExperience.getReviewCount() + " reseñas");
            }
        }
        else if(mHolder instanceof ViewHolderSimple) {
            ViewHolderSimple holderSimple = (ViewHolderSimple) mHolder;
            // Simple rows sit at 9 and 10 without a blog entry and at 10 and 11 with one; the
            // first is the privacy notice and the second the cancellation policy.
            switch (position) {
                case 9:
                    holderSimple.mTitle.setText("Aviso de privacidad");
                    holderSimple.mDetail.setText(mExperience.getPrivacy());
                    // Expanding lifts the line limit and drops the ellipsis so the full text
                    // shows; when not expanded the TextView keeps whatever limit it already has.
                    if(showPrivacy){
                        holderSimple.mDetail.setMaxLines(Integer.MAX_VALUE);
                        holderSimple.mDetail.setEllipsize(null);
                    }
                    break;
                case 10:
                    // Position 10 is the privacy notice only when a blog entry has shifted it
                    // down; the break sits inside the if so the case without a blog falls through.
                    if (mExperience.getBlog() != null) {
                        holderSimple.mTitle.setText("Aviso de privacidad");
                        holderSimple.mDetail.setText(mExperience.getPrivacy());
                        if(showPrivacy){
                            holderSimple.mDetail.setMaxLines(Integer.MAX_VALUE);
                            holderSimple.mDetail.setEllipsize(null);
                        }
                        break;
                    }
                    // Without a blog entry, position 10 is the cancellation policy
                case 11:
                    holderSimple.mTitle.setText("Políticas de cancelación");
                    holderSimple.mDetail.setText(mExperience.getCancelation());
                    if(showCancel){
                        holderSimple.mDetail.setMaxLines(Integer.MAX_VALUE);
                        holderSimple.mDetail.setEllipsize(null);
                    }
                    break;
            }
        }else if(mHolder instanceof ViewHolderMap){
            ViewHolderMap holderMap = (ViewHolderMap)mHolder;
            holderMap.mAddress.setText(mExperience.getWhere());
            // gMap stays null until onMapReady runs, so the first bind of a new holder leaves
            // camera and marker to onMapReady, and later binds of a recycled holder recentre here
            // at zoom 15.
            final GoogleMap thisMap = holderMap.gMap;
            if(thisMap != null) {
                thisMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mExperience.getLatitude(), mExperience.getLongitude()), 15));
                thisMap.addMarker(new MarkerOptions().position(new LatLng(mExperience.getLatitude(), mExperience.getLongitude())).title(mExperience.getName()));
            }

        }else if(mHolder instanceof ViewHolderBlog){
            ViewHolderBlog holderBlog = (ViewHolderBlog)mHolder;
            if(mExperience.getBlog() == null){
                holderBlog.mParent.setVisibility(View.GONE);
            }else{
                holderBlog.mParent.setVisibility(View.VISIBLE);
                // The row is already visible here even before setBlogEntry supplies content; only
                // then are title, snippet and cover filled in.
                if(mBlog != null){
                    holderBlog.mTitle.setText(mBlog.getTitle());
                    // Only the literal "<p>" tag is removed; closing tags and any other markup
                    // stay in the snippet text.
                    holderBlog.mDetail.setText(mBlog.getSnippet().replace("<p>", ""));
                    // The Universal Image Loader singleton loads the cover URL into the ImageView
                    // asynchronously; the singleton must be initialised before its first use.
                    ImageLoader.getInstance().displayImage(mBlog.getCover(), holderBlog.mImage);
                }
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        // When the experience has a blog entry it takes position 8 and shifts the later rows by one
        if(loading) return CELL_LOADING;
            else if(position == 5) return CELL_MAP;
            else if(mExperience.getBlog() != null){
                // With a blog entry: 8 is the blog row, 9 is the review or its detail fallback, 10
                // and 11 are simple rows, and the rest are detail rows.
                if(position == 8) return CELL_BLOG;
                else if(position == 9) return mExperience.getReview() != null ? CELL_REVIEW : CELL_DETAIL;
                else if(position == 10 || position == 11) return CELL_SIMPLE;
                else return CELL_DETAIL;
            }else{
                if(position == 8) return mExperience.getReview() != null ? CELL_REVIEW : CELL_DETAIL;
                else if(position == 9 || position == 10) return CELL_SIMPLE;
                else return CELL_DETAIL;
            }
    }

    @Override
    public int getItemCount() {
        // Without a blog entry, rows 0-7 plus the review, privacy and cancellation rows make 11; a
        // blog entry adds its own row, making 12.
        if(loading) return 1;
            else return mExperience.getBlog() != null ? 12 : 11;
    }

    /**
     * Expands the privacy row once, and later calls do nothing. The index notified must match
     * where getItemViewType puts the row: 10 with a blog entry, 9 without.
     */
    public void setShowPrivacy(){
        if(!showPrivacy) {
            showPrivacy = true;
            if(mExperience.getBlog() != null) notifyItemChanged(10);
            else notifyItemChanged(9);
        }
    }

    /**
     * Expands the cancellation row once. It notifies 11 with a blog entry and 10 without, matching
     * the layout in getItemViewType.
     */
    public void setShowCancelation(){
        if(!showCancel) {
            showCancel = true;
            if(mExperience.getBlog() != null) notifyItemChanged(11);
            else notifyItemChanged(10);
        }
    }

    /**
     * Stores the loaded blog content and rebinds position 8. If the experience has no blog entry,
     * position 8 is the review row and is simply rebound with its own data.
     */
    public void setBlogEntry(ExperienceBlog blogEntry){
        mBlog = blogEntry;
        notifyItemChanged(8);
    }

    /**
     * onListItemClick comes from simple rows and the review title, onLiked from the review's like
     * button, and onBlog from the blog row.
     */
    public interface OnItemClickListener{
        void onListItemClick(int position);
        void onLiked();
        void onBlog();
    }


    public class ViewHolderLoading extends RecyclerView.ViewHolder{

        public ViewHolderLoading(View itemview){
            super(itemview);
        }
    }

    /**
     * Holder for the privacy and cancellation rows; the whole row is clickable and reports its
     * layout position.
     */
    public class ViewHolderSimple extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitle;
        private TextView mDetail;

        public ViewHolderSimple(View itemview){
            super(itemview);
            mTitle = (TextView) itemview.findViewById(R.id.title_experiencia);
            mDetail = (TextView) itemview.findViewById(R.id.detail_experiencia);
            itemview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getLayoutPosition is the position as currently laid out, the same numbering the set
            // methods use when they notify rows.
            if (mListener != null) mListener.onListItemClick(getLayoutPosition());
        }
    }

    public class ViewHolderBlog extends RecyclerView.ViewHolder implements View.OnClickListener {

        private View mParent;
        private TextView mTitle;
        private TextView mDetail;
        private ImageView mImage;

        public ViewHolderBlog(View itemview){
            super(itemview);
            mParent = itemview;
            mTitle = (TextView) itemview.findViewById(R.id.title_blog);
            mDetail = (TextView) itemview.findViewById(R.id.snippet_blog);
            mImage = (ImageView) itemview.findViewById(R.id.image_blog);
            itemview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) mListener.onBlog();
        }
    }

    /**
     * Holder for detail rows; unlike ViewHolderSimple it registers no click listener.
     */
    public class ViewHolderDetail extends RecyclerView.ViewHolder {

        private TextView mTitle;
        private TextView mDetail;

        public ViewHolderDetail(View itemview){
            super(itemview);
            mTitle = (TextView) itemview.findViewById(R.id.title_experiencia);
            mDetail = (TextView) itemview.findViewById(R.id.detail_experiencia);
        }
    }

    public class ViewHolderMap extends RecyclerView.ViewHolder implements OnMapReadyCallback{

        private MapView map;
        private TextView mAddress;
        private GoogleMap gMap;

        public ViewHolderMap(View itemview){
            super(itemview);
            mAddress = (TextView) itemview.findViewById(R.id.textview_address);
            map = (MapView) itemview.findViewById(R.id.mapImageView);
            // onCreate and onResume are called by hand so the MapView can run inside a list row;
            // getMapAsync then hands the map to onMapReady.
            if(map != null){
                map.onCreate(null);
                map.onResume();
                map.getMapAsync(this);
                // Pause rendering while the row is off the window and resume it when it returns.
                map.addOnAttachStateChangeListener(new MapViewPauser(map));
            }
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            // Called before CameraUpdateFactory is used below.
            MapsInitializer.initialize(mContext);
            gMap = googleMap;
            // Centres on the experience's coordinates at zoom 15 and drops a marker titled with
            // its name, covering the first bind, which ran before gMap existed.
            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mExperience.getLatitude(), mExperience.getLongitude()), 15));
            gMap.addMarker(new MarkerOptions().position(new LatLng(mExperience.getLatitude(), mExperience.getLongitude())).title(mExperience.getName()));
        }
    }

    public class ViewHolderReview extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView mName;
        private TextView mReview;
        private TextView mTime;
        private TextView mLikeCount;
        private ImageView mLike;
        private TextView mTitle;

        public ViewHolderReview(View itemView) {
            super(itemView);
            mName = (TextView) itemView.findViewById(R.id.text_name);
            mReview = (TextView) itemView.findViewById(R.id.text_review);
            mTime = (TextView) itemView.findViewById(R.id.text_time);
            mLikeCount = (TextView) itemView.findViewById(R.id.text_likes);
            mLike = (ImageView) itemView.findViewById(R.id.button_like);
            mTitle = (TextView) itemView.findViewById(R.id.title_experiencia);
            // Only the title and the like button are clickable, not the whole row, and onClick
            // tells them apart by comparing the view.
            mTitle.setOnClickListener(this);
            mLike.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(mListener != null) {
                if(v == mTitle) mListener.onListItemClick(getLayoutPosition());
                else if(v == mLike) mListener.onLiked();
            }
        }
    }
}
