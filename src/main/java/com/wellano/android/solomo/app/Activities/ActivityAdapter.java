/*
 * Turns a list of ModelActivity objects into feed rows for a list view, one of nine cell types per
 * row. getItemViewType maps each activity's type to a cell type. getView inflates that type's
 * layout, or for shared items the layout of the shared item's sub type, and fills a ViewHolder
 * through setupViewHolder. The holder is cached on the view's tag. A type-specific handler then
 * binds the row from the activity's extra JSON, or from getShare2 for shared items. An empty list
 * still yields one row, which shows setTypeEmptyView's text or a default string.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.MiActivityJSONHelper;
import com.wellano.android.solomo.app.Models.ModelActivity;
import com.wellano.android.solomo.app.R;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The CELL_ACTIVITY values double as adapter view types, so each must stay in the range 0 to
 * CELL_TYPES - 1, and a new cell type needs CELL_TYPES raised with it.
 */
public class ActivityAdapter extends ArrayAdapter<ModelActivity> {


    private static final int CELL_ACTIVITY_TEXT         = 0;
    private static final int CELL_ACTIVITY_PHOTO        = 1;
    private static final int CELL_ACTIVITY_DEAL         = 2;
    private static final int CELL_ACTIVITY_MAP          = 3;
    private static final int CELL_ACTIVITY_REVIEW       = 4;
    private static final int CELL_ACTIVITY_BUSINESS     = 5;
    private static final int CELL_ACTIVITY_EVENT        = 6;
    private static final int CELL_ACTIVITY_BLOG         = 7;
    private static final int CELL_ACTIVITY_EMPTY        = 8;
    private static final int CELL_TYPES                 = 9; // see the getViewTypeCount
    /**
     * getCount and getItemViewType read this list's size directly to detect the empty case, while
     * rows are fetched through the base class's getItem.
     */
    private ArrayList<ModelActivity> activities;
    private final String JSON_FIELD_NAME = "name";

    /**
     * Starts as an empty string; while it is null or empty the placeholder row shows
     * R.string.empty_content instead.
     */
    private String typeEmptyView;

    private final Context mContext;

    /**
     * Formats the server's timestamp strings into the display text used for every publication,
     * start and end date in the rows.
     */
    private final SharedDateFormatter mSharedDateFormatter;

    /**
     * Layout resource 0 is passed to the base class because getView inflates every row itself. The
     * context must be an Activity, since getView casts it to one to get a layout inflater.
     */
    public ActivityAdapter(Context context, ArrayList<ModelActivity> activities) {
        super(context, 0, activities);
        mContext = context;
        mSharedDateFormatter = new SharedDateFormatter(context);
        this.activities = activities;
        this.typeEmptyView = "";
    }

    /**
     * Activity types with no case here, including any unknown value, fall back to the plain text
     * cell (0), which getView treats as a possible shared item.
     */
    private int convertActivityTypeToCellType(int activityType) {
        int cellType = CELL_ACTIVITY_TEXT;
        switch (activityType) {
            case ModelActivity.ACTIVITY_TYPE_PHOTO:
                cellType = CELL_ACTIVITY_PHOTO;
                break;
            case ModelActivity.ACTIVITY_TYPE_BUSINESS:
                cellType = CELL_ACTIVITY_BUSINESS;
                break;
            case ModelActivity.ACTIVITY_TYPE_REVIEW:
                cellType = CELL_ACTIVITY_REVIEW;
                break;
            case ModelActivity.ACTIVITY_TYPE_DEAL:
                cellType = CELL_ACTIVITY_DEAL;
                break;
            case ModelActivity.ACTIVITY_TYPE_EVENT:
                cellType = CELL_ACTIVITY_EVENT;
                break;
            case ModelActivity.ACTIVITY_TYPE_BLOG:
                cellType = CELL_ACTIVITY_BLOG;
                break;
            case ModelActivity.ACTIVITY_TYPE_MAP:
                cellType = CELL_ACTIVITY_MAP;
                break;
            case ModelActivity.ACTIVITY_TYPE_EMPTY:
                cellType = CELL_ACTIVITY_EMPTY;
                break;
        }
        return cellType;
    }

    /**
     * Gives the cell type of a shared item's sub type, or -1. Only TEXT and EMPTY cells with a
     * real activity can have one, and a MAP sub type also yields -1. getView compares this with
     * the holder's mSubType to decide whether a recycled view can be reused, so it must stay in
     * step with the sub type switch inside getView.
     */
    private int sharedSubTypeOf(ModelActivity activity, int cellType) {
        if ((cellType != CELL_ACTIVITY_TEXT && cellType != CELL_ACTIVITY_EMPTY) || activity == null) {
            return -1;
        }
        switch (activity.getSubType()) {
            case ModelActivity.ACTIVITY_TYPE_PHOTO: return CELL_ACTIVITY_PHOTO;
            case ModelActivity.ACTIVITY_TYPE_DEAL: return CELL_ACTIVITY_DEAL;
            case ModelActivity.ACTIVITY_TYPE_REVIEW: return CELL_ACTIVITY_REVIEW;
            case ModelActivity.ACTIVITY_TYPE_BUSINESS: return CELL_ACTIVITY_BUSINESS;
            case ModelActivity.ACTIVITY_TYPE_EVENT: return CELL_ACTIVITY_EVENT;
            case ModelActivity.ACTIVITY_TYPE_BLOG: return CELL_ACTIVITY_BLOG;
        }
        return -1;
    }

    /**
     * The list keeps a separate recycle pool per view type, so this count must be larger than the
     * biggest cell type value, which is 8.
     */
    @Override
    public int getViewTypeCount () {
        return CELL_TYPES;
    }

    /**
     * With an empty list the single placeholder row at position 0 becomes an EMPTY cell; otherwise
     * the activity's own type decides, for example a photo activity maps to 1.
     */
    @Override
    public int getItemViewType (int position) {
        int type;
        if (activities.size() == 0) {
            type = CELL_ACTIVITY_EMPTY;
        } else {
            ModelActivity act = getItem(position);
            type = convertActivityTypeToCellType(act.getType());
        }
        return type;
    }

    /**
     * Reports one row for an empty list so the placeholder message is drawn as a list row instead
     * of an empty list.
     */
    @Override
    public int getCount () {
        return activities.size() == 0 ? 1 : activities.size();
    }

    /**
     * Binds a photo row: the image when a URL is given, then the formatted timestamp, the like
     * label and the comment label. Each value is read from the JSON before it is shown, so a
     * missing key throws, the exception is only printed, and the remaining views keep whatever a
     * recycled row left in them.
     */
    private void handlePhotoCell(JSONObject extra,ViewHolder viewHolder,String img_url) {
        if (img_url!=null) {
            ImageLoader.getInstance()
                    .displayImage(img_url, viewHolder.mObjectPhotoImageView);
        }
        try
        {
            final String JSON_FIELD_PHOTO_TIMESTAMP = "timestamp";
            String phototimestamp = extra.getString(JSON_FIELD_PHOTO_TIMESTAMP);
            String photoTextTime = mSharedDateFormatter
                    .wrangleServerTime(phototimestamp);
            viewHolder.mPublicationDate.setText(photoTextTime);
            String likeCount="";
            // isNull is true for both a missing key and a JSON null, so in either case the like
            // label stays empty. With likes "3" and userLikedThis true the label is "3" followed
            // by the first token.
            if(!extra.isNull("userLikedThis"))
            {
                if (extra.getBoolean("userLikedThis")) {
                    likeCount = extra.getString("likes") + " {faw-heart}";
                } else {
                    likeCount = extra.getString("likes") + " {faw-heart_o}";
                }
            }
            String messageCount=extra.getString("comment_count")+" {faw-comment_o}";
            viewHolder.mLikeCount.setText(likeCount);
            viewHolder.mCommentCount.setText(messageCount);

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    /**
     * A non-null JSON object is bound inside a try block. A null one falls back to the activity's
     * own sub fields, and that branch has no try, so its exceptions reach getView's catch instead.
     */
    private void handleReviewCell(JSONObject extra,ViewHolder viewHolder,ModelActivity activity) {
        if (extra != null) {
            try {
                viewHolder.mMsg.setText(extra.getString("review_text"));
                viewHolder.mRatingBar.setRating(extra.getInt("score"));
                viewHolder.mBusinessName.setText(extra.getString("business_name"));
                String reviewTimeStamp = extra.getString("created_at");
                String reviewTextTime = mSharedDateFormatter
                        .wrangleServerTime(reviewTimeStamp);
                viewHolder.mPublicationDate.setText(reviewTextTime);
                String likeCount = "";
                // optBoolean gives false when userLikedThis is missing, so unlike the photo cell
                // the like label is still filled, with the second token.
                if (extra.optBoolean("userLikedThis")) {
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
        } else
        {
            // Fallback for rows with no extra JSON: review text, rating and business name come
            // from the activity's sub fields, and the time comes from its own timestamp.
            viewHolder.mMsg.setText(activity.getSubRatingText());
            viewHolder.mRatingBar.setRating(Float.valueOf(activity.getSubRatingValue()));
            viewHolder.mBusinessName.setText(activity.getSubEventName());
            String reviewTimeStamp = activity.getTimeStamp();
            String reviewTextTime = mSharedDateFormatter
                    .wrangleServerTime(reviewTimeStamp);
            viewHolder.mPublicationDate.setText(reviewTextTime);
            String likeCount = "";
            if (activity.userLikes()) {
                likeCount = activity.getLikes() + " {faw-heart}";
            } else {
                likeCount = activity.getLikes() + " {faw-heart_o}";
            }

            String messageCount = activity.getMessageCount() + " {faw-comment_o}";
            viewHolder.mCommentCount.setText(messageCount);
            viewHolder.mLikeCount.setText(likeCount);
        }
    }
    /**
     * Binds a business row from optional JSON keys, each checked with has before it is read, so
     * absent keys leave their views untouched. A null JSON object binds nothing, not even the
     * images.
     */
    private void handleBusinessCell(JSONObject extra, ViewHolder viewHolder, ModelActivity activity) {
        try {
            if (extra != null) {
                if (extra.has("name")) {
                    viewHolder.mBusinessName.setText(extra.getString("name"));
                }
                // The location key wins over address1 when both are present.
                if (extra.has("location")) {
                    viewHolder.mBusinessAddress.
                            setText(extra.getString("location"));
                } else if (extra.has("address1")) {
                    viewHolder.mBusinessAddress.
                            setText(extra.getString("address1"));
                }
                if (extra.has("raw_tags")) {
                    viewHolder.mBusinessCategories.setText(extra.getString("subcategory"));
                }

                // The shortcut image fills the main picture and the user profile fills the avatar;
                // empty or null URLs skip loading, so those views keep their earlier image.
                if (activity.getShortcutImage() != null && activity.getShortcutImage().length() > 0) {
                    ImageLoader.getInstance()
                            .displayImage(activity.getShortcutImage(), viewHolder.mObjectPhotoImageView);
                }

                if (activity.getUserProfile() != null && activity.getUserProfile().length() > 0) {
                    ImageLoader.getInstance()
                            .displayImage(activity.getUserProfile(), viewHolder.mProfileImageView);
                }
                // The count is read as a string and parsed, so "12" becomes the Integer argument
                // 12 for the resource pattern. A non-numeric value throws NumberFormatException,
                // which is caught below and also skips the rating average.
                if (extra.has("rating_count")) {
                    String format_ratings =
                            mContext.getString(R.string.ratings_count_format);
                    MessageFormat messageFormatRatings =
                            new MessageFormat(format_ratings);
                    viewHolder.mObjectDescription.setText(messageFormatRatings.format
                            (new Object[]{Integer.parseInt(extra.getString("rating_count"))}));
                }
                // An empty average gives zero stars, while a value such as "4.5" gives four and a
                // half.
                if (extra.has("rating_average")) {
                    String rating = (extra.getString("rating_average"));
                    if (rating != null && rating.length() > 0) {
                        viewHolder.mRatingBar.setRating(Float.valueOf(rating));
                    } else {
                        viewHolder.mRatingBar.setRating(0);
                    }
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Binds a deal row. A null JSON object or any missing key among short_description, name, end
     * and timestamp throws before the image step, so the rest of the row keeps recycled content.
     * The exception is only printed.
     */
    private void handleDealCell(JSONObject extra,ViewHolder viewHolder,String img_url) {
        String short_desc;
        try {

            short_desc = extra.getString("short_description");
            String deal_name = extra.getString("name");
            String end = extra.getString("end");
            viewHolder.mObjectName.setText(deal_name);
            viewHolder.mObjectDescription.setText(short_desc);
            // The end time is formatted with the options flag set and then placed into the
            // deal_ends_format pattern through String.format.
            String transmogrifiedTimeStamp = mSharedDateFormatter.wrangleServerTimeOptions(end, true);
            String format = getContext().getString(R.string.deal_ends_format);
            String output = String.format(format, transmogrifiedTimeStamp);
            viewHolder.mObjectDate.setText(output);
            String dealTimeStamp = extra.getString("timestamp");
            String dealTextTime = mSharedDateFormatter
                    .wrangleServerTime(dealTimeStamp);
            viewHolder.mPublicationDate.setText(dealTextTime);
            // featured_photo is used only when the helper found no URL. An empty string from
            // either source clears the picture.
            if (img_url == null && extra.has("featured_photo")) {
                img_url = extra.getString("featured_photo");
            }
            if (img_url != null && img_url.length() > 0) {
                ImageLoader.getInstance()
                        .displayImage(img_url, viewHolder.mObjectPhotoImageView);
            } else {
                // Cancelling the pending load first stops an image requested for an earlier row of
                // this recycled view from arriving after the picture has been cleared.
                ImageLoader.getInstance()
                        .cancelDisplayTask(viewHolder.mObjectPhotoImageView);
                viewHolder.mObjectPhotoImageView.setImageDrawable(null);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Binds an event row in a fixed order: description, image, name, start date, then publication
     * date. A null JSON object binds nothing.
     */
    private void handleEventCell(JSONObject extra,ViewHolder viewHolder,String img_url) {
        if (extra != null) {
            try {

                String short_description = extra.getString("short_description");
                viewHolder.mObjectDescription.setText(short_description);
                // Same fallback as the deal cell, except that the JSON key is photo.
                if (img_url == null && extra.has("photo")) {
                    img_url = extra.getString("photo");
                }
                if (img_url != null && img_url.length() > 0) {
                    ImageLoader.getInstance()
                            .displayImage(img_url, viewHolder.mObjectPhotoImageView);
                } else {
                    ImageLoader.getInstance()
                            .cancelDisplayTask(viewHolder.mObjectPhotoImageView);
                    viewHolder.mObjectPhotoImageView.setImageDrawable(null);
                }
                String objectName = extra.getString("name");
                viewHolder.mObjectName.setText(objectName);
                String start = extra.getString("start");
                // updated_at is read before the start date is shown, so an event without it loses
                // both dates, not only the publication date.
                String updatedAtEvent = extra.getString("updated_at");
                String transmogrifiedTimeStamp = mSharedDateFormatter.wrangleServerTimeOptions(start, true);
                String format = getContext().getString(R.string.event_start_format);
                String output = String.format(format, transmogrifiedTimeStamp);
                viewHolder.mObjectDate.setText(output);
                String updatedTimeStamp = mSharedDateFormatter
                        .wrangleServerTime(updatedAtEvent);
                viewHolder.mPublicationDate.setText(updatedTimeStamp);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

    }
    /**
     * Looks up the views that the given cell type's layout provides and stores them in the holder.
     * It returns true when the type has its own views and false for TEXT, EMPTY and unknown types.
     * getView calls it a second time with the sub type, and that second call overwrites fields and
     * sets the result.
     */
    private boolean setupViewHolder(ViewHolder viewHolder, View view,int CellType)
    {
        switch(CellType)
        {
            case CELL_ACTIVITY_PHOTO:
                viewHolder.mObjectPhotoImageView = (ImageView) view
                        .findViewById(R.id.list_item_activity_image);
                viewHolder.mPublicationDate = (TextView) view
                        .findViewById(R.id.list_item_timestamp);
                viewHolder.mLikeCount=(TextView)view.findViewById(R.id.action_like);
                viewHolder.mCommentCount=(TextView)view.findViewById(R.id.action_comment);
                viewHolder.mFlag=(TextView)view.findViewById(R.id.action_flag_as_objectionable);
                return true;
            case CELL_ACTIVITY_DEAL:
                viewHolder.mObjectDescription = (TextView) view
                        .findViewById(R.id.list_item_deal_description);
                viewHolder.mObjectName = (TextView) view
                        .findViewById(R.id.list_item_deal_name);
                viewHolder.mObjectDate = (TextView) view
                        .findViewById(R.id.list_item_deal_end_date);
                viewHolder.mObjectPhotoImageView = (ImageView) view
                        .findViewById(R.id.list_item_deal_image);
                viewHolder.mPublicationDate = (TextView) view
                        .findViewById(R.id.list_item_timestamp);
                return true;
            case CELL_ACTIVITY_MAP:
                viewHolder.mObjectPhotoImageView = (ImageView) view
                        .findViewById(R.id.list_item_activity_image);
                return true;
            case CELL_ACTIVITY_REVIEW:
                viewHolder.mRatingBar = (RatingBar) view
                        .findViewById(R.id.ratingBarReview);
                viewHolder.mBusinessName = (TextView) view
                        .findViewById(R.id.list_item_business_name);
                viewHolder.mPublicationDate = (TextView) view
                        .findViewById(R.id.list_item_timestamp);
                viewHolder.mLikeCount=(TextView)view.findViewById(R.id.action_like);
                viewHolder.mCommentCount=(TextView)view.findViewById(R.id.action_comment);
                return true;
            case CELL_ACTIVITY_BUSINESS:
                viewHolder.mBusinessName = (TextView) view
                        .findViewById(R.id.list_item_business_name);
                viewHolder.mBusinessAddress = (TextView) view
                        .findViewById(R.id.list_item_business_address1);
                viewHolder.mBusinessCategories = (TextView) view
                        .findViewById(R.id.list_item_business_categories);
                viewHolder.mObjectPhotoImageView = (ImageView) view
                        .findViewById(R.id.list_item_business_image);
                viewHolder.mRatingBar = (RatingBar) view
                        .findViewById(R.id.ratingBarReview);
                viewHolder.mProfileImageView = (ImageView) view
                        .findViewById(R.id.list_item_user_profile);
                viewHolder.mObjectDescription=(TextView)view
                        .findViewById(R.id.list_item_business_reviewcount);

                return true;
            case CELL_ACTIVITY_EVENT:
                viewHolder.mObjectDescription = (TextView) view
                        .findViewById(R.id.list_item_event_description);
                viewHolder.mObjectName = (TextView) view
                        .findViewById(R.id.list_item_event_name);
                viewHolder.mObjectDate = (TextView) view
                        .findViewById(R.id.list_item_event_start_date);
                viewHolder.mObjectPhotoImageView = (ImageView) view
                        .findViewById(R.id.list_item_event_image);
                viewHolder.mPublicationDate = (TextView) view
                        .findViewById(R.id.list_item_timestamp);
                return true;
            // EMPTY stores its message view and then falls into the false result, so getView still
            // looks up the shared name and image ids for it.
            case CELL_ACTIVITY_EMPTY:
                viewHolder.mTextEmpty = (TextView)view.findViewById(R.id.txtEmpty);
            case CELL_ACTIVITY_TEXT:
            default:
                return false;
            case CELL_ACTIVITY_BLOG:
                viewHolder.mObjectDescription = (TextView) view
                        .findViewById(R.id.list_item_activity_content_text);
                viewHolder.mObjectName = (TextView) view
                        .findViewById(R.id.list_item_blog_title);
                viewHolder.mObjectDate = (TextView) view
                        .findViewById(R.id.list_item_blog_date);
                viewHolder.mObjectPhotoImageView = (ImageView) view
                        .findViewById(R.id.list_item_blog_image);
                viewHolder.mPublicationDate=(TextView)view
                        .findViewById(R.id.list_item_timestamp);
                return true;
        }
    }

    /**
     * Builds or reuses the row view, then binds it. The EMPTY type shows only the placeholder
     * text. Every other type gets the user name and avatar, followed by the binding for its cell
     * type or shared sub type.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        int CellViewType=getItemViewType(position);
        ViewHolder viewHolder;
        ModelActivity activity=null;
        // activity stays null only for the placeholder row of an empty list.
        if(activities.size()>0) {  activity =getItem(position); }
        // Stays -1 unless this is a TEXT or EMPTY cell whose activity has a known sub type.
        // Binding below only treats a cell as a shared item when this is not -1.
        int subtype = sharedSubTypeOf(activity, CellViewType);
        // A recycled view is rebuilt when its stored sub type differs. For example, a TEXT view
        // inflated for a shared photo has mSubType 1 and cannot serve a plain text row, which has
        // -1. For other cell types both values are -1, so the recycled view is always reused.
        if (view == null || ((ViewHolder) view.getTag()).mSubType != subtype) {
            viewHolder=new ViewHolder();
            // Plain text rows, and TEXT rows whose sub type has no case below, use the chat
            // message layout.
            int layout=R.layout.list_item_activity_chat_message;
            switch (CellViewType)
            {
                // EMPTY picks the empty view and then falls into the TEXT case. The placeholder
                // row has no activity and keeps empty_view, but an EMPTY-type activity with a
                // known sub type takes that sub type's layout instead.
                case CELL_ACTIVITY_EMPTY:
                    layout=R.layout.empty_view;
                case CELL_ACTIVITY_TEXT:
                    // shared activities take the layout of the shared item's sub type
                    if (activity != null)
                    {
                        // This switch assigns the same values as sharedSubTypeOf, so the mSubType
                        // stored on the holder matches what the recycle check computes next time.
                        switch (activity.getSubType()) {
                            case ModelActivity.ACTIVITY_TYPE_PHOTO:
                                subtype = CELL_ACTIVITY_PHOTO;
                                layout = R.layout.list_item_activity_photo;
                                break;
                            case ModelActivity.ACTIVITY_TYPE_DEAL:
                                subtype = CELL_ACTIVITY_DEAL;
                                layout = R.layout.list_item_activity_deal;
                                break;
                            case ModelActivity.ACTIVITY_TYPE_REVIEW:
                                subtype = CELL_ACTIVITY_REVIEW;
                                layout = R.layout.list_item_activity_rating;
                                break;
                            case ModelActivity.ACTIVITY_TYPE_BUSINESS:
                                subtype = CELL_ACTIVITY_BUSINESS;
                                layout = R.layout.list_item_activity_business;
                                break;
                            case ModelActivity.ACTIVITY_TYPE_EVENT:
                                subtype = CELL_ACTIVITY_EVENT;
                                layout = R.layout.list_item_activity_event;
                                break;
                            case ModelActivity.ACTIVITY_TYPE_BLOG:
                                subtype = CELL_ACTIVITY_BLOG;
                                layout = R.layout.list_item_activity_blog;
                                break;
                        }
                    }
                    break;
                case CELL_ACTIVITY_PHOTO:
                    layout = R.layout.list_item_activity_photo;
                    break;
                case CELL_ACTIVITY_DEAL:
                    layout = R.layout.list_item_activity_deal;
                    break;
                case CELL_ACTIVITY_MAP:
                    layout = R.layout.list_item_activity_map;
                    break;
                case CELL_ACTIVITY_REVIEW:
                    layout = R.layout.list_item_activity_rating;
                    break;
                case CELL_ACTIVITY_BUSINESS:
                    layout = R.layout.list_item_activity_business;
                    break;
                case CELL_ACTIVITY_EVENT:
                    layout = R.layout.list_item_activity_event;
                    break;
                case CELL_ACTIVITY_BLOG:
                    layout = R.layout.list_item_activity_blog;
                    break;
            }
            // Inflated without a parent. The user name and avatar are looked up on every layout,
            // and findViewById leaves a field null when the layout lacks that id.
            view = ((Activity) mContext).
                    getLayoutInflater().inflate(layout, null);
            viewHolder.mName = (TextView) view
                    .findViewById(R.id.list_item_user_name);
            viewHolder.mProfileImageView = (ImageView) view
                    .findViewById(R.id.list_item_user_profile);

            // For a TEXT row sharing a photo, the first call returns false and the second, with
            // sub type 1, returns true, so the shared name and image lookup below is skipped.
            boolean layoutSet=setupViewHolder(viewHolder,view,CellViewType);

            if(subtype!=-1)
            {
                layoutSet=setupViewHolder(viewHolder,view,subtype);
            }

          // Reached by plain text rows and EMPTY rows that have no sub type; those layouts provide
          // the sharedName and sharedImage views instead.
          if(!layoutSet)
            {
                Log.i("november test","check");
               viewHolder.mObjectName=(TextView)view.findViewById(R.id.sharedName);
               viewHolder.mObjectPhotoImageView=(ImageView)view.findViewById(R.id.sharedImage);
            }

            // Looked up on every layout. The review handler writes its review text here, and the
            // blog layout also uses this id for mObjectDescription.
            viewHolder.mMsg = (TextView) view
                    .findViewById(R.id.list_item_activity_content_text);
            // The holder is kept on the view, so a recycled view with the same sub type skips
            // every findViewById above.
            // This relies on the list only handing back views of the same type, which
            // getViewTypeCount and getItemViewType ensure.
            viewHolder.mSubType = subtype;
            view.setTag(viewHolder);
        }
        else
        {
             viewHolder= (ViewHolder) view.getTag();
        }

        // The EMPTY branch skips all user binding. A layout without txtEmpty leaves mTextEmpty
        // null, and the resulting exception is only logged.
        if(CellViewType==CELL_ACTIVITY_EMPTY) {

            try {
                if(typeEmptyView!=null && typeEmptyView.length()>0) {
                    viewHolder.mTextEmpty.setText(typeEmptyView);
                }
                else
                {
                    viewHolder.mTextEmpty.setText(R.string.empty_content);
                }
            } catch (Exception e) {
                Log.e("ADAPTER",e.toString());
            }
        }
        else
        {
            try {
                // Every non-empty row shows the poster's name and avatar before its type-specific
                // content.
                String name = activity.getUserName();
                viewHolder.mName.setText(name);
                if (activity.getUserProfile() != null && activity.getUserProfile().length() > 0) {
                    ImageLoader.getInstance().displayImage(activity.getUserProfile(), viewHolder.mProfileImageView);
                } else {
                    // Clearing the avatar keeps a recycled row from showing the previous user's
                    // picture when this activity has none.
                    if (viewHolder.mProfileImageView != null) {
                        viewHolder.mProfileImageView.setImageDrawable(null);
                    }
                }
                activity.getTypeData();
                JSONObject extra = activity.getExtra();
                // The helper's URL may be null. The deal and event handlers then fall back to
                // their own JSON keys, while the photo and blog code simply skip the image.
                MiActivityJSONHelper mjsonhelper = new MiActivityJSONHelper();
                String img_url = mjsonhelper.extractPhoto(mContext, activity);


                // Dispatches on the main cell type. MAP has no case here, so map rows show only
                // the name and avatar.
                switch (CellViewType) {
                    // Photo rows without extra JSON are skipped entirely, while deal, event,
                    // review and business rows are passed through and handle null themselves.
                    case CELL_ACTIVITY_PHOTO:
                        if (extra != null) {
                            handlePhotoCell(extra, viewHolder, img_url);

                        }
                        break;
                    case CELL_ACTIVITY_DEAL:
                        handleDealCell(extra,viewHolder,img_url);
                        break;

                    case CELL_ACTIVITY_EVENT:
                        handleEventCell(extra,viewHolder,img_url);
                        break;

                    case CELL_ACTIVITY_REVIEW:
                        handleReviewCell(extra,viewHolder,activity);
                        break;

                    case CELL_ACTIVITY_BUSINESS:
                        handleBusinessCell(extra,viewHolder,activity);
                        break;

                    // long_description, title and date are required. A missing one throws to the
                    // outer catch and leaves the row partly bound.
                    case CELL_ACTIVITY_BLOG:
                        if (extra != null) {
                            String content = (extra.getString("long_description"));
                            if (img_url != null && img_url.length() > 0) {
                                ImageLoader.getInstance()
                                        .displayImage(img_url, viewHolder.mObjectPhotoImageView);
                            }
                            viewHolder.mObjectDescription.setText(content);
                            String blogtitle = extra.getString("title");
                            viewHolder.mObjectName.setText(blogtitle);
                            String dateString = extra.getString("date");
                            String blogTextTime = null;

                            try {
                                // The date key has already been read above, so the publication
                                // date is formatted from the same value as the blog date.
                                String transmogrifiedTimeStamp = mSharedDateFormatter.wrangleServerTime(dateString);
                                viewHolder.mObjectDate.setText(transmogrifiedTimeStamp);
                                if (extra.has("date")) {
                                    String blogTimeStamp = extra.getString("date");
                                    blogTextTime = mSharedDateFormatter
                                            .wrangleServerTime(blogTimeStamp);
                                    viewHolder.mPublicationDate.setText(blogTextTime);
                                } else if (extra.has("updated_at")) {
                                    String blogTimeStamp = extra.getString("updated_at");
                                    blogTextTime = mSharedDateFormatter
                                            .wrangleServerTime(blogTimeStamp);
                                    viewHolder.mPublicationDate.setText(blogTextTime);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    // Shared items are bound from the getShare2 JSON through the same handlers as
                    // standalone rows, chosen by the sub type. Plain text rows, and shared items
                    // without share data, get only the name and avatar.
                    case CELL_ACTIVITY_TEXT:
                        if(subtype!=-1)
                        {
                            Log.i("november","november");
                            // Review and business handlers also receive the activity, but with
                            // non-null share data they read only the JSON.
                            if(activity.getShare2() != null) {
                                switch (subtype) {

                                    case CELL_ACTIVITY_PHOTO:
                                        handlePhotoCell(activity.getShare2(), viewHolder, img_url);
                                        break;

                                    case CELL_ACTIVITY_REVIEW:
                                        handleReviewCell(activity.getShare2(), viewHolder,activity);
                                        break;
                                    case CELL_ACTIVITY_BUSINESS:
                                        handleBusinessCell(activity.getShare2(), viewHolder,activity);
                                        break;
                                    case CELL_ACTIVITY_DEAL:
                                        handleDealCell(activity.getShare2(), viewHolder, img_url);
                                        break;
                                    case CELL_ACTIVITY_EVENT:
                                        handleEventCell(activity.getShare2(), viewHolder,img_url);
                                        break;

                                    // Sub types with no case here, such as BLOG, get their layout
                                    // but no bound content beyond the name and avatar.
                                    default:
                                        Log.i("november","november 1");
                                        break;
                                }
                            }

                        }
                        else {
                            Log.i("november","november 1");
                            break;
                        }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        return view;
    }

    /**
     * The new text is used the next time the placeholder row is bound; nothing here redraws the
     * list, so the caller must refresh it.
     */
    public void setTypeEmptyView(String msg)
    {
        typeEmptyView=msg;
    }

    /**
     * Holds the views found for one inflated row. Fields that the row's layout does not provide
     * stay null.
     */
    class ViewHolder {
        public ImageView mProfileImageView;
        public ImageView mObjectPhotoImageView;
        public TextView mName,mPublicationDate,mObjectDescription,mObjectName,mObjectDate,
                mBusinessAddress,mBusinessCategories,mBusinessName,mMsg,mTextEmpty,mLikeCount,mCommentCount,mFlag;

        public RatingBar mRatingBar;
        /**
         * -1 means the row was built for no shared sub type; otherwise it is the cell type whose
         * layout was inflated, and getView compares it before reusing the view.
         */
        public int mSubType = -1;
    }
}
