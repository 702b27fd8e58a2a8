/*
 * Feeds a RecyclerView from a list of activity models. It picks one of several row layouts for
 * each entry and fills that row from the entry's JSON extra data. getItemCount and getItemViewType
 * together add a trailing loading row while the loading flag is set, and a single empty-state row
 * when the list is empty and loading is off. onCreateViewHolder inflates the layout for the chosen
 * cell type. onBindViewHolder casts the holder back to the matching class and passes the extra
 * object, the resolved image URL and the holder to a per-type handle method. setLoading changes
 * the row count and refreshes the whole list.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.MiActivityJSONHelper;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityDiscoverAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to build the date formatter, load the title font from assets, read format and
     * empty-text string resources, and resolve image URLs through the JSON helper.
     */
    private final Context mContext;

    /**
     * Built once in the constructor and shared by every handle method to turn server timestamp
     * strings into display text.
     */
    private final SharedDateFormatter mSharedDateFormatter;

    private final String JSON_FIELD_NAME = "name";

    /**
     * May be null; every content holder checks it before reporting a click, so a null listener
     * just makes taps do nothing.
     */
    private OnItemClickListener mListener;

    /**
     * Holds the caller's list itself, not a copy. Positions from RecyclerView index straight into
     * it, so the owner must call a notify method on this adapter after changing the list before
     * the change shows.
     */
    private ArrayList<ModelActivity> activities;

    /**
     * Custom text for the empty row. The constructor sets it to an empty string, which makes the
     * bind fall back to the empty_content string resource.
     */
    private String typeEmptyView;
    /**
     * Starts true. While true, getItemCount adds one row after the last activity, and
     * getItemViewType renders that row as the loading cell.
     */
    private boolean loading;

    /**
     * Loaded from an asset once in the constructor; only the deal name view uses it.
     */
    private Typeface titleFont;

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder. TEXT, MAP
     * and BUSINESS have no layout case of their own there, so they get the photo layout through
     * the default branch.
     */
    private static final int CELL_ACTIVITY_TEXT = 0;
    private static final int CELL_ACTIVITY_PHOTO = 1;
    private static final int CELL_ACTIVITY_DEAL = 2;
    private static final int CELL_ACTIVITY_MAP = 3;
    private static final int CELL_ACTIVITY_REVIEW = 4;
    private static final int CELL_ACTIVITY_BUSINESS = 5;
    private static final int CELL_ACTIVITY_EVENT = 6;
    private static final int CELL_ACTIVITY_BLOG = 7;
    private static final int CELL_ACTIVITY_EMPTY = 8;
    private static final int CELL_ACTIVITY_LOADING = 9;

    /**
     * Receives the layout position of a tapped content row. Empty and loading rows register no
     * click listener, so they never call it.
     */
    public interface OnItemClickListener {
        void onListItemClick(int position);
    }

    /**
     * Holder for photo rows, and also for every cell type that reaches the default branch of
     * onCreateViewHolder; the photo bind fills name, avatar, timestamp, picture and the two
     * counters.
     */
    public class ViewHolderPhoto extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private ImageView mProfileImageView;
        private TextView mPublicationDate;
        private ImageView mObjectPhotoImageView;
        private TextView mLikeCount;
        private TextView mCommentCount;
        private TextView mFlag;

        public ViewHolderPhoto(View view) {
            super(view);

            mName = (TextView) view.findViewById(R.id.list_item_user_name);
            mProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mPublicationDate = (TextView) view.findViewById(R.id.list_item_timestamp);
            mObjectPhotoImageView = (ImageView) view.findViewById(R.id.list_item_activity_image);
            mLikeCount = (TextView) view.findViewById(R.id.action_like);
            mCommentCount = (TextView) view.findViewById(R.id.action_comment);
            mFlag = (TextView) view.findViewById(R.id.action_flag_as_objectionable);
            // The whole row view is the click target, so a tap anywhere in the cell reaches
            // onClick below.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                // getLayoutPosition gives the position as currently laid out, which can differ
                // from the adapter position while a data change is still pending.
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Holder for deal rows. The deal bind path reads only the user name, deal name, end date and
     * image views, which are the four looked up here.
     */
    public class ViewHolderDeal extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mObjectDescription;
        private ImageView mProfileImageView;
        private TextView mPublicationDate;
        private TextView mName;
        private TextView mObjectName;
        private TextView mObjectDate;
        private ImageView mObjectPhotoImageView;

        public ViewHolderDeal(View view) {
            super(view);

            mName = (TextView) view.findViewById(R.id.list_item_user_name);
            mObjectName = (TextView) view.findViewById(R.id.list_item_deal_name);
            mObjectDate = (TextView) view.findViewById(R.id.list_item_deal_end_date);
            mObjectPhotoImageView = (ImageView) view.findViewById(R.id.list_item_deal_image);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Holder for review rows. mMsg shows the review text, and the rating bar shows the score from
     * extra or from the model.
     */
    public class ViewHolderReview extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private ImageView mProfileImageView;
        private TextView mPublicationDate;
        private RatingBar mRatingBar;
        private TextView mBusinessName;
        public TextView mMsg;
        private TextView mLikeCount;
        private TextView mCommentCount;

        public ViewHolderReview(View view) {
            super(view);

            mName = (TextView) view.findViewById(R.id.list_item_user_name);
            mProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mPublicationDate = (TextView) view.findViewById(R.id.list_item_timestamp);
            mRatingBar = (RatingBar) view.findViewById(R.id.ratingBarReview);
            mBusinessName = (TextView) view.findViewById(R.id.list_item_business_name);
            mMsg = (TextView) view.findViewById(R.id.list_item_activity_content_text);
            mLikeCount = (TextView) view.findViewById(R.id.action_like);
            mCommentCount = (TextView) view.findViewById(R.id.action_comment);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Holder for event rows. mHeader wraps the user header and is hidden whenever the activity has
     * no profile URL.
     */
    public class ViewHolderEvent extends RecyclerView.ViewHolder implements View.OnClickListener {
        private LinearLayout mHeader;
        private TextView mName;
        private ImageView mProfileImageView;
        private TextView mObjectDescription;
        private TextView mPublicationDate;

        private TextView mObjectName;
        private TextView mObjectDate;
        private ImageView mObjectPhotoImageView;

        public ViewHolderEvent(View view) {
            super(view);
            mHeader = (LinearLayout) view.findViewById(R.id.layout_header);
            mName = (TextView) view.findViewById(R.id.list_item_user_name);
            mProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mObjectDescription = (TextView) view.findViewById(R.id.list_item_event_description);
            mObjectName = (TextView) view.findViewById(R.id.list_item_event_name);
            mObjectDate = (TextView) view.findViewById(R.id.list_item_event_start_date);
            mObjectPhotoImageView = (ImageView) view.findViewById(R.id.list_item_event_image);
            mPublicationDate = (TextView) view.findViewById(R.id.list_item_timestamp);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Holder for blog rows. The blog date and the publication timestamp are separate views, filled
     * from the extra object's date fields.
     */
    public class ViewHolderBlog extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mName;
        private ImageView mProfileImageView;
        private TextView mObjectDescription;
        private TextView mObjectName;
        private TextView mObjectDate;
        private ImageView mObjectPhotoImageView;
        private TextView mPublicationDate;

        public ViewHolderBlog(View view) {
            super(view);
            mName = (TextView) view.findViewById(R.id.list_item_user_name);
            mProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mObjectDescription = (TextView) view.findViewById(R.id.list_item_activity_content_text);
            mObjectName = (TextView) view.findViewById(R.id.list_item_blog_title);
            mObjectDate = (TextView) view.findViewById(R.id.list_item_blog_date);
            mObjectPhotoImageView = (ImageView) view.findViewById(R.id.list_item_blog_image);
            mPublicationDate = (TextView) view.findViewById(R.id.list_item_timestamp);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Holder for the single empty-state row. Its text is chosen in onBindViewHolder from
     * typeEmptyView or a string resource.
     */
    public class ViewHolderEmpty extends RecyclerView.ViewHolder {
        private TextView mTextEmpty;

        public ViewHolderEmpty(View view) {
            super(view);
            mTextEmpty = (TextView) view.findViewById(R.id.txtEmpty);
        }
    }

    /**
     * The loading row has nothing to bind. Its position equals activities.size(), so the content
     * branch of onBindViewHolder skips it, and it is not a ViewHolderEmpty.
     */
    public class ViewHolderLoading extends RecyclerView.ViewHolder {

        public ViewHolderLoading(View view) {
            super(view);
        }
    }

    /**
     * Loading starts true, so before the first setLoading(false) call the list shows the given
     * activities followed by a loading row, even when the list is empty.
     */
    public ActivityDiscoverAdapter(Context context, ArrayList<ModelActivity> activities, OnItemClickListener mListener) {
        mContext = context;
        mSharedDateFormatter = new SharedDateFormatter(mContext);
        this.activities = activities;
        this.mListener = mListener;
        this.typeEmptyView = "";
        this.loading = true;
        this.titleFont = Typeface.createFromAsset(mContext.getAssets(), "lobster.otf");
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each case inflates without attaching to the parent, so RecyclerView can add the view
        // itself; the cell type must match the holder class onBindViewHolder casts to.
        switch (viewType) {
            case CELL_ACTIVITY_PHOTO:
                View photoView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_photo, parent, false);
                return new ViewHolderPhoto(photoView);
            case CELL_ACTIVITY_DEAL:
                View dealView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_deal, parent, false);
                return new ViewHolderDeal(dealView);
            case CELL_ACTIVITY_REVIEW:
                View reviewView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_rating, parent, false);
                return new ViewHolderReview(reviewView);
            case CELL_ACTIVITY_EVENT:
                View eventView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_event, parent, false);
                return new ViewHolderEvent(eventView);
            case CELL_ACTIVITY_BLOG:
                View blogView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_blog, parent, false);
                return new ViewHolderBlog(blogView);
            case CELL_ACTIVITY_LOADING:
                View loadingView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
                return  new ViewHolderLoading(loadingView);
            case CELL_ACTIVITY_EMPTY:
                View emptyView = LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view, parent, false);
                return new ViewHolderEmpty(emptyView);
            // Reached for TEXT, MAP and BUSINESS cell types, which reuse the photo layout and
            // holder.
            default:
                View defaultView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_activity_photo, parent, false);
                return new ViewHolderPhoto(defaultView);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // Content is bound only for positions inside a non-empty list. For example, with 3
        // activities and loading on, the count is 4. Position 3 fails this test and holds a
        // ViewHolderLoading, so neither branch binds it.
        if(activities.size() > 0 && position < activities.size()){
            ModelActivity modelActivity = activities.get(position);

            // The cell type is recomputed from the same position, so the casts below match the
            // holder that onCreateViewHolder built for it.
            int cellType = getItemViewType(position);
            modelActivity.getTypeData();
            JSONObject extra = modelActivity.getExtra();

            // A new helper is made on each bind. extractPhoto may return null, which lets the deal
            // and event handlers fall back to a URL inside extra.
            MiActivityJSONHelper miActivityJSONHelper = new MiActivityJSONHelper();
            String img_url = miActivityJSONHelper.extractPhoto(mContext, modelActivity);

            switch (cellType) {
                case CELL_ACTIVITY_PHOTO:
                    ViewHolderPhoto viewHolder = (ViewHolderPhoto) mHolder;

                    String name = modelActivity.getUserName();
                    viewHolder.mName.setText(name);
                    // A null or empty profile URL clears the avatar, so a recycled row does not
                    // keep the previous user's picture.
                    if (modelActivity.getUserProfile() != null && modelActivity.getUserProfile().length() > 0) {
                        ImageLoader.getInstance().displayImage(modelActivity.getUserProfile(), viewHolder.mProfileImageView);
                    } else {
                        // findViewById returns null when the layout lacks that id, so the clear is
                        // guarded.
                        if(viewHolder.mProfileImageView != null) {
                            viewHolder.mProfileImageView.setImageDrawable(null);
                        }
                    }

                    handlePhotoCell(extra, viewHolder, img_url);

                    break;
                case CELL_ACTIVITY_DEAL:
                    // Deal rows set only the user name here; the avatar step is absent because the
                    // deal holder looks up no avatar view.
                    ViewHolderDeal viewHolderDeal = (ViewHolderDeal) mHolder;
                    String nameDeal = modelActivity.getUserName();
                    viewHolderDeal.mName.setText(nameDeal);
                    handleDealCell(extra, viewHolderDeal, img_url);
                    break;
                case CELL_ACTIVITY_REVIEW:
                    ViewHolderReview viewHolderReview = (ViewHolderReview) mHolder;
                    String nameReview = modelActivity.getUserName();
                    viewHolderReview.mName.setText(nameReview);
                    if (modelActivity.getUserProfile() != null && modelActivity.getUserProfile().length() > 0) {
                        ImageLoader.getInstance().displayImage(modelActivity.getUserProfile(), viewHolderReview.mProfileImageView);
                    } else {
                        if (viewHolderReview.mProfileImageView != null) {
                            viewHolderReview.mProfileImageView.setImageDrawable(null);
                        }
                    }
                    handleReviewCell(extra, viewHolderReview, modelActivity);
                    break;
                case CELL_ACTIVITY_EVENT:
                    ViewHolderEvent viewHolderEvent = (ViewHolderEvent) mHolder;
                    String nameEvent = modelActivity.getUserName();
                    viewHolderEvent.mName.setText(nameEvent);
                    // The event header is shown only when a profile URL exists, and it is hidden
                    // again on rebind when one is missing.
                    if (modelActivity.getUserProfile() != null && modelActivity.getUserProfile().length() > 0) {
                        viewHolderEvent.mHeader.setVisibility(LinearLayout.VISIBLE);
                        ImageLoader.getInstance().displayImage(modelActivity.getUserProfile(), viewHolderEvent.mProfileImageView);
                    } else {
                        viewHolderEvent.mHeader.setVisibility(LinearLayout.GONE);
                        if (viewHolderEvent.mProfileImageView != null) {
                            viewHolderEvent.mProfileImageView.setImageDrawable(null);
                        }
                    }
                    handleEventCell(extra, viewHolderEvent, img_url);
                    break;
                case CELL_ACTIVITY_BLOG:
                    ViewHolderBlog viewHolderBlog = (ViewHolderBlog) mHolder;
                    String nameBlog = modelActivity.getUserName();
                    viewHolderBlog.mName.setText(nameBlog);
                    if (modelActivity.getUserProfile() != null && modelActivity.getUserProfile().length() > 0) {
                        ImageLoader.getInstance().displayImage(modelActivity.getUserProfile(), viewHolderBlog.mProfileImageView);
                    } else {
                        if (viewHolderBlog.mProfileImageView != null) {
                            viewHolderBlog.mProfileImageView.setImageDrawable(null);
                        }
                    }
                    handleBlogCell(extra, viewHolderBlog, img_url);

                    break;
                // The TEXT, MAP, BUSINESS and EMPTY cell types bind nothing here, so their views
                // keep whatever they last held.
                default:
                    break;
            }

        } else if (mHolder instanceof ViewHolderEmpty) {
            // Reached only for positions outside the list that hold an empty-row holder, which in
            // practice is position 0 of an empty list with loading off.
            ViewHolderEmpty viewHolder = (ViewHolderEmpty) mHolder;

            try {
                // Non-empty custom text wins; null or an empty string falls back to the
                // empty_content resource.
                if (typeEmptyView != null && typeEmptyView.length() > 0) {
                    viewHolder.mTextEmpty.setText(typeEmptyView);
                } else {
                    viewHolder.mTextEmpty.setText(R.string.empty_content);
                }
            } catch (Exception e) {
                // Any failure while setting the text is logged under the tag ADAPTER and does not
                // abort the bind.
                Log.e("ADAPTER", e.toString());
            }
        }

    }

    /**
     * Chooses a row's cell type using the same rules getItemCount uses to count rows, so every
     * position RecyclerView asks about maps to a valid type.
     */
    @Override
    public int getItemViewType(int position) {
        int viewType = CELL_ACTIVITY_TEXT;
        // The loading test comes first, so with an empty list and loading on, the count is 1 and
        // position 0 equals size 0, giving LOADING rather than EMPTY.
        if (loading && position == activities.size()) {
            viewType = CELL_ACTIVITY_LOADING;
        } else {
            // An empty list gets here only with loading off, when getItemCount reports exactly one
            // row at position 0.
            if (activities.size() == 0) {
                viewType = CELL_ACTIVITY_EMPTY;
            } else {
                // Here the position is always below size, because the only position at or past it
                // was taken by the loading case.
                ModelActivity modelActivity = activities.get(position);
                int activityType = modelActivity.getType();
                viewType = convertActivityTypeToCellType(activityType);
            }
        }

        return viewType;
    }

    @Override
    public int getItemCount() {
        int data;
        if (loading) {
            data = activities.size() + 1;
        } else if (activities.size() == 0) {
            data = 1;
        } else {
            data = activities.size();
        }
        return data;
    }

    /**
     * Maps a model activity type constant to a cell id; any type without a case, including unknown
     * values, becomes TEXT.
     */
    private int convertActivityTypeToCellType(int activityType) {
        int cellType = CELL_ACTIVITY_TEXT;
        switch (activityType) {
            case ModelActivity.ACTIVITY_TYPE_PHOTO:
                cellType = CELL_ACTIVITY_PHOTO;
                break;
            case ModelActivity.ACTIVITY_TYPE_MAP:
                cellType = CELL_ACTIVITY_MAP;
                break;
            case ModelActivity.ACTIVITY_TYPE_BUSINESS:
                cellType = CELL_ACTIVITY_BUSINESS;
                break;
            case ModelActivity.ACTIVITY_TYPE_DEAL:
                cellType = CELL_ACTIVITY_DEAL;
                break;
            case ModelActivity.ACTIVITY_TYPE_REVIEW:
                cellType = CELL_ACTIVITY_REVIEW;
                break;
            case ModelActivity.ACTIVITY_TYPE_EVENT:
                cellType = CELL_ACTIVITY_EVENT;
                break;
            case ModelActivity.ACTIVITY_TYPE_BLOG:
                cellType = CELL_ACTIVITY_BLOG;
                break;
            // An entry of this type inside a non-empty list gets the empty layout. Because its
            // position is inside the list, it takes the content branch of onBindViewHolder, not
            // the empty-text branch.
            case ModelActivity.ACTIVITY_TYPE_EMPTY:
                cellType = CELL_ACTIVITY_EMPTY;
                break;
            default:
                cellType = CELL_ACTIVITY_TEXT;
                break;
        }
        return cellType;
    }

    /**
     * When img_url is null the picture view is left as it was. The text fields read timestamp,
     * likes, userLikedThis and comment_count in that order. A missing key, or a null extra,
     * throws, and the catch leaves every later field with its previous content.
     */
    private void handlePhotoCell(JSONObject extra, ViewHolderPhoto viewHolder, String img_url) {
        // Load up image view with image from server.
        if (img_url != null) {
            ImageLoader.getInstance().displayImage(img_url, viewHolder.mObjectPhotoImageView);
        }

        // Set text fields based upon the activity's JSON data
        try {
            final String JSON_FIELD_PHOTO_TIMESTAMP = "timestamp";
            final String JSON_FIELD_LIKES = "likes";

            String phototimestamp = extra.getString(JSON_FIELD_PHOTO_TIMESTAMP);
            // The raw server timestamp string is formatted by the shared formatter before it is
            // shown as the publication time.
            String photoTextTime = mSharedDateFormatter.wrangleServerTime(phototimestamp);
            viewHolder.mPublicationDate.setText(photoTextTime);

            String likeCount;
            // The suffix depends on userLikedThis. For example, likes "12" with the flag true
            // gives "12 {faw-heart}", and false gives "12 {faw-heart_o}".
            if(extra.getBoolean("userLikedThis")) {
                likeCount = extra.getString(JSON_FIELD_LIKES) + " {faw-heart}";
            } else {
                likeCount = extra.getString(JSON_FIELD_LIKES) + " {faw-heart_o}";
            }
            // The comment count is shown with a fixed suffix, so "3" becomes "3 {faw-comment_o}".
            String messageCount = extra.getString("comment_count") + " {faw-comment_o}";

            viewHolder.mLikeCount.setText(likeCount);
            viewHolder.mCommentCount.setText(messageCount);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Takes review data from extra when it is present and from the model's getters otherwise. The
     * two paths fill the same seven views.
     */
    private void handleReviewCell(JSONObject extra, ViewHolderReview viewHolder, ModelActivity modelActivity) {
        if(extra != null) {
            try {
                final String JSON_FIELD_TEXT_REVIEW = "review_text";
                final String JSON_FIELD_REVIEW_TIMESTAMP = "created_at";
                final String JSON_RATING = "score";
                final String JSON_BUSINESS_NAME = "business_name";
                viewHolder.mMsg.setText(extra.getString(JSON_FIELD_TEXT_REVIEW));
                // getInt converts a numeric or numeric-string score to an int, so a fractional
                // score such as 4.5 shows as 4 stars.
                viewHolder.mRatingBar.setRating(extra.getInt(JSON_RATING));
                viewHolder.mBusinessName.setText(extra.getString(JSON_BUSINESS_NAME));

                String reviewTimeStamp = extra.getString(JSON_FIELD_REVIEW_TIMESTAMP);
                String reviewTextTime = mSharedDateFormatter.wrangleServerTime(reviewTimeStamp);
                viewHolder.mPublicationDate.setText(reviewTextTime);

                String likeCount;
                if(extra.getBoolean("userLikedThis")) {
                    likeCount = extra.getString("likes") + " {faw-heart}";
                } else {
                    likeCount = extra.getString("likes") + " {faw-heart_o}";
                }

                String messageCount = extra.getString("comment_count") + " {faw-comment_o}";

                viewHolder.mLikeCount.setText(likeCount);
                viewHolder.mCommentCount.setText(messageCount);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // This fallback path has no try block, so an exception from the model getters, the
            // Float conversion or the formatter propagates out of onBindViewHolder.
            viewHolder.mMsg.setText(modelActivity.getSubRatingText());
            viewHolder.mRatingBar.setRating(Float.valueOf(modelActivity.getSubRatingValue()));
            viewHolder.mBusinessName.setText(modelActivity.getSubEventName());
            String reviewTimeStamp = modelActivity.getTimeStamp();
            String reviewTextTime = mSharedDateFormatter.wrangleServerTime(reviewTimeStamp);
            viewHolder.mPublicationDate.setText(reviewTextTime);
            String likeCount;
            if(modelActivity.userLikes()) {
                likeCount = modelActivity.getLikes() + " {faw-heart}";
            } else {
                likeCount = modelActivity.getLikes() + " {faw-heart_o}";
            }
            String messageCount = modelActivity.getMessageCount() + " {faw-comment_o}";

            viewHolder.mCommentCount.setText(messageCount);
            viewHolder.mLikeCount.setText(likeCount);
        }

    }

    private void handleDealCell(JSONObject extra, ViewHolderDeal viewHolder, String img_url) {
        // Reads short_description, name, end and timestamp with getString, and any missing key
        // jumps to the catch. A missing short_description throws on the first read, so the name,
        // date and image keep their earlier content.
        try {
            final String JSON_FIELD_DEAL_NAME = "name";
            final String JSON_FIELD_DEAL_TIMESTAMP = "timestamp";
            final String JSON_FIELD_DEAL_END = "end";

            final String JSON_FIELD_DEAL_SHORT_DESCRIPTION = "short_description";

            extra.getString(JSON_FIELD_DEAL_SHORT_DESCRIPTION);

            String deal_name = extra.getString(JSON_FIELD_DEAL_NAME);

            String end = extra.getString(JSON_FIELD_DEAL_END);

            // The title font is applied on every bind, because a recycled view has no guarantee of
            // having had it set before.
            viewHolder.mObjectName.setTypeface(titleFont);
            viewHolder.mObjectName.setText(deal_name);

            // The end time is formatted with the option flag set to true and substituted into
            // deal_ends_format, so that resource must take one string argument.
            String transmogrifiedTimeStamp = mSharedDateFormatter.wrangleServerTimeOptions(end, true);
            String format = mContext.getString(R.string.deal_ends_format);

            String output = String.format(format, transmogrifiedTimeStamp);

            viewHolder.mObjectDate.setText(output);

            String dealTimeStamp = extra.getString(JSON_FIELD_DEAL_TIMESTAMP);
            mSharedDateFormatter.wrangleServerTime(dealTimeStamp);

            // The featured photo is used only when no URL came from the activity helper; an empty
            // string clears the picture.
            if(img_url == null) {
                if(extra.has("featured_photo")) {
                    img_url = extra.getString("featured_photo");
                }
            }
            // Load up image view with image from server.
            if (img_url != null && img_url.length() > 0) {
                ImageLoader.getInstance().displayImage(img_url, viewHolder.mObjectPhotoImageView);
            } else {
                // The pending load is cancelled before the image is cleared, so an earlier request
                // for this recycled view cannot put an old picture back afterward.
                ImageLoader.getInstance().cancelDisplayTask(viewHolder.mObjectPhotoImageView);
                viewHolder.mObjectPhotoImageView.setImageDrawable(null);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    private void handleEventCell(JSONObject extra, ViewHolderEvent viewHolder, String img_url) {
        // With a null extra nothing below runs, so the event's description, picture, name and
        // dates keep whatever the recycled view last showed.
        if (extra != null) {
            try {
                final String JSON_FIELD_EVENT_NAME = "name";
                final String JSON_FIELD_EVENT_PHOTO = "photo";
                final String JSON_FIELD_EVENT_START = "start";
                final String JSON_FIELD_EVENT_DESCRIPTION = "short_description";

                String short_description = extra.getString(JSON_FIELD_EVENT_DESCRIPTION);
                viewHolder.mObjectDescription.setText(short_description);

                // The event's own photo key is used only when the helper returned null; an empty
                // string from either source clears the picture below.
                if(img_url == null) {
                    if(extra.has(JSON_FIELD_EVENT_PHOTO)) {
                        img_url = extra.getString(JSON_FIELD_EVENT_PHOTO);
                    }
                }
                // Load up image view with image from server.
                if (img_url != null && img_url.length() > 0) {
                    ImageLoader.getInstance().displayImage(img_url, viewHolder.mObjectPhotoImageView);
                } else {
                    ImageLoader.getInstance().cancelDisplayTask(viewHolder.mObjectPhotoImageView);
                    viewHolder.mObjectPhotoImageView.setImageDrawable(null);
                }

                String objectName = extra.getString(JSON_FIELD_EVENT_NAME);

                viewHolder.mObjectName.setText(objectName);

                String start = extra.getString(JSON_FIELD_EVENT_START);

                // updated_at is read before the start date is formatted, so a missing updated_at
                // also leaves the start date and publication time unset.
                String updatedAtEvent = extra.getString("updated_at");

                String transmogrifiedTimeStamp = mSharedDateFormatter.wrangleServerTimeOptions(start, true);
                // The formatted start time fills event_start_format, which must take one string
                // argument.
                String format = mContext.getString(R.string.event_start_format);

                String output = String.format(format, transmogrifiedTimeStamp);

                viewHolder.mObjectDate.setText(output);

                String updatedTimeStamp = mSharedDateFormatter.wrangleServerTime(updatedAtEvent);
                viewHolder.mPublicationDate.setText(updatedTimeStamp);
            } catch (Exception exc) {
                exc.printStackTrace();
            }

        }
    }

    /**
     * Fills the blog row only when extra is non-null. The description, title and date keys are
     * required, and a failure on any of them is caught and printed, leaving later views unchanged.
     */
    private void handleBlogCell(JSONObject extra, ViewHolderBlog viewHolder, String img_url) {
        try {
            String objectDescription;

            if (extra != null) {
                objectDescription = extra.getString("long_description");
                // Load up image view with image from server.
                if (img_url != null && img_url.length() > 0) {
                    ImageLoader.getInstance().displayImage(img_url, viewHolder.mObjectPhotoImageView);
                }
                viewHolder.mObjectDescription.setText(objectDescription);
                viewHolder.mObjectName.setText(extra.getString("title"));

                // date is read here with getString, which throws when it is absent, so the check
                // below runs only when date exists. The publication time is then formatted from
                // the same value as the blog date.
                String dateString = extra.getString("date");

                String transmogrifiedTimeStamp = mSharedDateFormatter.wrangleServerTime(dateString);
                viewHolder.mObjectDate.setText(transmogrifiedTimeStamp);

                String blogTextTime;
                String updatedAtRaw;
                if (extra.has("date")) {
                    updatedAtRaw = extra.getString("date");
                } else if ((extra.has("updated_at"))) {
                    updatedAtRaw = extra.getString("updated_at");
                } else {
                    return;
                }
                blogTextTime = mSharedDateFormatter.wrangleServerTime(updatedAtRaw);
                viewHolder.mPublicationDate.setText(blogTextTime);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Toggles the trailing loading row and rebinds every row through notifyDataSetChanged. For
     * example, with 10 activities, setLoading(false) drops the count from 11 to 10.
     */
    public void setLoading(boolean loading){
        this.loading = loading;
        notifyDataSetChanged();
    }
}
