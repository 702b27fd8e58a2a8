/*
 * Renders a list of chat messages as rows, choosing one of sixteen row layouts from two things:
 * whether the signed-in chat user sent the message, and which kind of item the message shares.
 * getItemViewType decides the layout from the sender id and type stored in default shared
 * preferences and the message's share fields. getView builds or reuses a ViewHolder for that
 * layout, then fills it in a fixed order: body text, sender name and avatar from the local chat
 * user table, share-specific card content, outbound delivery status, and timestamp. The timestamp
 * string is stored back on the message, so later renders of the same message reuse it. setActivity
 * must be called before the outbound status text and business distances can be shown.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * List adapter whose rows depend on the message kind and direction; the backing list passed to the
 * constructor is the one getItem reads by position.
 */
public class ChatMessageAdapter extends ArrayAdapter<ModelChatMessage> {
    /**
     * Stays null until setActivity is called; getView then skips the status text for outbound rows
     * and the distance on business cards.
     */
    private Activity mActivity = null;
    /**
     * Formats server time strings and second-based timestamps for the card dates and the row
     * timestamp; it is built once per adapter and reused for every row.
     */
    private final SharedDateFormatter mSharedDateFormatter;
    /**
     * Looks up the sender's display name and profile URL for each row; built on the application
     * context so it does not hold the list's own context.
     */
    private final SolomoChatUserTableAdapter mSolomoChatUserTableAdapter;

    /**
     * Resource id 0 is passed to the superclass because getView inflates each layout itself and
     * never uses ArrayAdapter's default row view.
     */
    public ChatMessageAdapter(Context context, ArrayList<ModelChatMessage> messages) {
        super(context, 0, messages);
        mSharedDateFormatter = new SharedDateFormatter(context);
        // Each getView call opens a cursor through this table adapter and closes it before
        // returning, so no cursor is kept between rows.
        mSolomoChatUserTableAdapter = new SolomoChatUserTableAdapter(context.getApplicationContext());
    }

    /**
     * In case we need an activity reference
     * @param inputActivity
     */
    public void setActivity(Activity inputActivity) {
        // Only the outbound status text and the business distance lookup use this reference; every
        // other part of getView works without it.
        mActivity = inputActivity;
    }

    /**
     * Row type ids run from 0 to 15, one inbound and one outbound id per message kind; they must
     * stay below CELL_TYPES, because ListView only accepts view types in the range zero to
     * getViewTypeCount minus one.
     */
    private static final int  CELL_PLAIN_MESSAGE_INBOUND = 0;
    private static final int CELL_PLAIN_MESSAGE_OUTBOUND = 1;
    private static final int CELL_SHARE_PHOTO_INBOUND = 2;
    private static final int CELL_SHARE_PHOTO_OUTBOUND = 3;
    private static final int CELL_SHARE_MAP_INBOUND = 4;
    private static final int CELL_SHARE_MAP_OUTBOUND = 5;
    private static final int CELL_SHARE_DEAL_INBOUND = 6;
    private static final int CELL_SHARE_DEAL_OUTBOUND = 7;
    private static final int CELL_SHARE_REVIEW_INBOUND = 8;
    private static final int CELL_SHARE_REVIEW_OUTBOUND = 9;
    private static final int CELL_SHARE_EVENT_INBOUND = 10;
    private static final int CELL_SHARE_EVENT_OUTBOUND = 11;
    private static final int CELL_SHARE_BLOG_INBOUND = 12;
    private static final int CELL_SHARE_BLOG_OUTBOUND = 13;
    private static final int CELL_SHARE_BIZ_INBOUND = 14;
    private static final int CELL_SHARE_BIZ_OUTBOUND = 15;
    /**
     * Equal to the number of ids above; adding a new row type means raising this count as well.
     */
    private static final int CELL_TYPES = 16;

    //  easy share types mapped to cells below:
    //  1 album, 2 deal, 3 biz, 4 event, 5 review, 6 venue, 8 blog


    //necessary for knowing and setting up types of listview cells.
    @Override
    public int getViewTypeCount() {
        // ListView reuses a recycled row only for a position with the same type, and getView
        // relies on that when it casts the tag to a holder made for that layout.
        return CELL_TYPES;
    }

    @Override
    public int getItemViewType(int position) {
        // The signed-in user's id and type are read from preferences on every call. If either is
        // missing, the equals checks below are false, so every message shows as inbound.
        String chatUserId = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("chat_user_id",
                null);
        String chatUserType = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("chat_user_type",
                null);
        ModelChatMessage chatMessage = getItem(position);
        // A message counts as outbound only when both the sender type and the sender id match the
        // stored user; for example, the same id with a different type stays inbound.
        boolean inboundFlag = true;
        if (chatMessage.getSenderType().equals(chatUserType)
                && chatMessage.getSenderId().equals(chatUserId)) {
            inboundFlag = false;
        }
        // Share layouts are used only when both the share id and the share type are set; otherwise
        // the message drops through to a plain text row whatever its easy type is.
        if (chatMessage.getShareId() != null && chatMessage.getShareType() != null) {
            // Maps each easy type to a card layout: 1 photo, 2 deal, 3 business, 4 event, 5
            // review, 6 map, 8 blog. Any other value, such as 7, falls out of the switch and gets
            // a plain row.
            int quickMsgType = chatMessage.getEasyMsgType();
            switch (quickMsgType) {
                case 1: // album
                    return (inboundFlag ? CELL_SHARE_PHOTO_INBOUND : CELL_SHARE_PHOTO_OUTBOUND);
                case 2: // deal
                    return (inboundFlag ? CELL_SHARE_DEAL_INBOUND : CELL_SHARE_DEAL_OUTBOUND);
                case 5: // review
                    return (inboundFlag ? CELL_SHARE_REVIEW_INBOUND:CELL_SHARE_REVIEW_OUTBOUND);
                case 4: // event
                    return (inboundFlag ? CELL_SHARE_EVENT_INBOUND:CELL_SHARE_EVENT_OUTBOUND);
                case 8: // blog
                    return (inboundFlag ? CELL_SHARE_BLOG_INBOUND:CELL_SHARE_BLOG_OUTBOUND);
                case 3: // biz
                    return (inboundFlag ? CELL_SHARE_BIZ_INBOUND:CELL_SHARE_BIZ_OUTBOUND);
                case 6: // venue
                    return (inboundFlag ? CELL_SHARE_MAP_INBOUND : CELL_SHARE_MAP_OUTBOUND);
            }
        }

        // Plain rows also cover share messages whose easy type has no card layout.
        return (inboundFlag ? CELL_PLAIN_MESSAGE_INBOUND:CELL_PLAIN_MESSAGE_OUTBOUND);
    }

    /**
     * Caches the child views of one inflated row so recycled rows skip findViewById. Each layout
     * fills only the fields it has, so which fields are non-null depends on the row type the
     * holder was created for.
     */
    class ViewHolder {
        TextView mBusinessName;
        TextView mBodyText;
        TextView mNameText; //used for the name of the person in the sidebar
        ImageView mUserProfileImageView;
        TextView mTimeStampText;
        TextView mOutgoingStatus;
        ImageView mPhotoView;
        TextView mObjectName;
        TextView mObjectDescription;
        TextView mObjectDate;
        RatingBar mRatingBar;
        TextView mDetailTextView;
        TextView mCategoriesTextView;
        TextView mQuantityDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The sender lookup runs before the recycling branch, so the cursor is opened for every
        // row, new or reused, whenever the message has a sender id.
        ModelChatMessage chatMessage = getItem(position);
        SolomoChatUserTableAdapter.ChatUserCursor userCursor = null;
        // An empty sender id skips the database query; userCursor stays null and the name and
        // avatar views are left as they are.
        if (chatMessage.getSenderId().length() > 0) {
            //get the user so we can display a name or maybe a picture
           userCursor = mSolomoChatUserTableAdapter.queryChatUsers(chatMessage.getSenderId(), chatMessage.getSenderType());
        }
        ViewHolder holderView;
        // Computed once and used three times: for inflating, for filling the card, and for
        // deciding whether the outbound status is shown.
        int cellType = getItemViewType(position);

        // A fresh row is inflated and its views are looked up only here; a recycled row takes its
        // holder from the tag below.
        if (convertView == null) {
            holderView = new ViewHolder();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            //INFO: setting the holder view depending on what type of object we are dealing with
            switch (cellType) {
                // Plain text rows look up only the common views found after this switch; their
                // card-specific holder fields stay null, and the card switch below never touches
                // them for plain types.
                case CELL_PLAIN_MESSAGE_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_message_inbound,
                            parent, false);
                    break;
                case CELL_PLAIN_MESSAGE_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_message_outbound,
                            parent, false);
                    break;

                // Photo and map layouts look up only the shared image; their name and avatar still
                // come from the common lookups after the switch.
                case CELL_SHARE_PHOTO_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_photo_inbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    break;

                case CELL_SHARE_PHOTO_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_photo_outbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    break;

                case CELL_SHARE_MAP_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_map_inbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    break;

                case CELL_SHARE_MAP_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_map_outbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    break;


                // Deal layouts reuse the generic name, description and date fields for the deal's
                // name, description and end date, and add the quantity line that only deal cards
                // have.
                case CELL_SHARE_DEAL_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_deal_inbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_deal_name);
                    holderView.mObjectDescription = (TextView) convertView.findViewById(R.id.list_item_deal_description);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_deal_end_date);
                    holderView.mQuantityDetails = (TextView) convertView.findViewById(R.id.list_item_quantity);
                    break;

                case CELL_SHARE_DEAL_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_deal_outbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_deal_name);
                    holderView.mObjectDescription = (TextView) convertView.findViewById(R.id.list_item_deal_description);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_deal_end_date);
                    holderView.mQuantityDetails = (TextView) convertView.findViewById(R.id.list_item_quantity);
                    break;

                // Review layouts hold no shared image; they use the rating bar, a business name
                // label and a detail text that the review text is later copied into.
                case CELL_SHARE_REVIEW_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_review_inbound,
                            parent, false);
                    holderView.mRatingBar = (RatingBar) convertView.findViewById(R.id.ratingBarReview);
                    holderView.mBusinessName = (TextView) convertView.findViewById(R.id.list_item_business_name);
                    holderView.mDetailTextView = (TextView) convertView.findViewById(
                            R.id.list_item_activity_content_text);
                    break;

                case CELL_SHARE_REVIEW_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_review_outbound,
                            parent, false);
                    holderView.mRatingBar = (RatingBar) convertView.findViewById(R.id.ratingBarReview);
                    holderView.mBusinessName = (TextView) convertView.findViewById(R.id.list_item_business_name);
                    holderView.mDetailTextView = (TextView) convertView.findViewById(
                            R.id.list_item_activity_content_text);
                    break;

                case CELL_SHARE_EVENT_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_event_inbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_event_name);
                    holderView.mObjectDescription = (TextView) convertView
                            .findViewById(R.id.list_item_event_description);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_event_date);
                    break;

                case CELL_SHARE_EVENT_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_event_outbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_event_name);
                    holderView.mObjectDescription = (TextView) convertView  .findViewById(R.id.list_item_event_description);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_event_date);
                    break;
                case CELL_SHARE_BLOG_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_blog_inbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_blog_title);
                    holderView.mObjectDescription = (TextView) convertView.findViewById(R.id.list_item_blog_description);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_blog_date);
                    break;
                case CELL_SHARE_BLOG_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_blog_outbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_blog_title);
                    holderView.mObjectDescription = (TextView) convertView.findViewById(R.id.list_item_blog_description);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_blog_date);
                    break;


                // Business cards reuse the generic fields in other roles: date shows the distance,
                // description shows the first address line, and the detail text shows the review
                // count.
                case CELL_SHARE_BIZ_INBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_biz_inbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_biz_name);
                    holderView.mRatingBar = (RatingBar) convertView.findViewById(R.id.ratingBarReview);
                    holderView.mDetailTextView = (TextView) convertView.findViewById(R.id.list_item_business_reviewcount);
                    holderView.mObjectDescription = (TextView) convertView.findViewById(R.id.list_item_business_address1);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_business_distance);
                    holderView.mCategoriesTextView = (TextView) convertView.findViewById(R.id.list_item_business_categories);
                    break;

                case CELL_SHARE_BIZ_OUTBOUND:
                    convertView = inflater.inflate(R.layout.list_item_chat_share_biz_outbound,
                            parent, false);
                    holderView.mPhotoView = (ImageView) convertView.findViewById(R.id.list_item_share_image);
                    holderView.mObjectName = (TextView) convertView.findViewById(R.id.list_item_biz_name);
                    holderView.mRatingBar = (RatingBar) convertView.findViewById(R.id.ratingBarReview);
                    holderView.mDetailTextView = (TextView) convertView.findViewById(R.id.list_item_business_reviewcount);
                    holderView.mObjectDescription = (TextView) convertView.findViewById(R.id.list_item_business_address1);
                    holderView.mObjectDate = (TextView) convertView.findViewById(R.id.list_item_business_distance);
                    holderView.mCategoriesTextView = (TextView) convertView.findViewById(R.id.list_item_business_categories);
                }

                // These lookups run for every layout, so every row layout is expected to contain
                // body, user name, profile image, timestamp and status views with these ids.
                holderView.mBodyText = (TextView) convertView.findViewById(R.id.list_item_chat_body);
                holderView.mNameText = (TextView) convertView.findViewById(R.id.list_item_user_name);
                holderView.mUserProfileImageView = (ImageView) convertView.findViewById(R.id.list_item_user_profile);
                holderView.mTimeStampText = (TextView) convertView.findViewById(R.id.list_item_timestamp);
                holderView.mOutgoingStatus = (TextView) convertView.findViewById(R.id.list_item_status);
                // The holder is stored as the tag so the next reuse of this view, always for the
                // same row type, can skip the lookups.
                convertView.setTag(holderView);
        } else {
            // Safe to cast, since only this method sets tags on the rows it returns.
            holderView = (ViewHolder) convertView.getTag();
        }

        //first thing is to set the description text for any text message.
        // Then we customize based on card vs non card

        holderView.mBodyText.setText(chatMessage.getBody());


        //set the name of the person who sent our message.  and set the photo too.
        //the cursor should only have one row.
        if (userCursor != null) {
            // The query normally returns at most one row; an empty result only logs and leaves the
            // name and avatar views as they were.
            if (userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                // The cursor is moved to its first row before reading the model, since a new
                // cursor is positioned before the first row.
                ModelChatUser modelChatUser = userCursor.getModelChatUser();
                if (modelChatUser != null) {
                    holderView.mNameText.setText(modelChatUser.getName());
                    // The avatar loads asynchronously through the image loader, and only when the
                    // profile URL is non-empty; otherwise the image view keeps its current
                    // content.
                    if (modelChatUser.getProfileUrl() != null && modelChatUser.getProfileUrl().length() > 0) {
                        ImageLoader.getInstance().displayImage(modelChatUser.getProfileUrl(), holderView.mUserProfileImageView);
                    }
                }
            } else {
                Log.i("connection pool", "error again");
            }
            // Closed on both branches so each getView call releases the cursor it opened.
            userCursor.close();
        }

        //fill in the share-specific content for card cells
        switch (cellType) {
            // Photo and map cards use the inbound and outbound cases together; direction only
            // changed which layout was inflated.
            case CELL_SHARE_PHOTO_INBOUND:
            case CELL_SHARE_PHOTO_OUTBOUND:
                if (chatMessage.getShareImgUrl() != null) {
                    ImageLoader.getInstance().displayImage( chatMessage.getShareImgUrl(), holderView.mPhotoView);
                }
                //use the source name and profile of the person associated with the photo, if present
                if (chatMessage.getShareField5() != null) {
                    try {
                        // When the share JSON names a source person, that name and profile picture
                        // replace the sender details set from the database above. Parse errors are
                        // swallowed, so a malformed field leaves the sender details as they are.
                        JSONObject jsonShare = new JSONObject(chatMessage.getShareField5());
                        if (jsonShare.has("source_name")) {
                            holderView.mNameText.setText(jsonShare.getString("source_name"));
                        }
                        if (jsonShare.has("source_profile")) {
                            ImageLoader.getInstance().displayImage(jsonShare.getString("source_profile"), holderView.mUserProfileImageView);
                        }
                    } catch (Exception e) {
                    }
                }
                break;
            case CELL_SHARE_MAP_INBOUND:
            case CELL_SHARE_MAP_OUTBOUND:
                 // Map cards show only the shared image; a null URL leaves the image view as it
                 // was.
                 if (chatMessage.getShareImgUrl() != null) {
                  ImageLoader.getInstance().displayImage( chatMessage.getShareImgUrl(), holderView.mPhotoView);
                    }
                break;
            case CELL_SHARE_DEAL_INBOUND:
            case CELL_SHARE_DEAL_OUTBOUND:

                // The deal image loads only for a non-null URL; the shared description then
                // replaces the body text set earlier.
                if (chatMessage.getShareImgUrl() != null) {
                    ImageLoader.getInstance().displayImage( chatMessage.getShareImgUrl(), holderView.mPhotoView);
                }
                //replace the body text with the share description
                holderView.mBodyText.setText(chatMessage.getShareDesc());

                try {
                    // The parsed share object from the message is preferred; the raw fifth share
                    // field is parsed only when that object is absent and the field is non-empty.
                    JSONObject jsonDeal = chatMessage.getJSONShare();
                    if (jsonDeal == null && chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                        jsonDeal = new JSONObject(chatMessage.getShareField5());
                    }
                    if (jsonDeal != null) {
                        // getString throws when a key is missing, so the first missing key among
                        // name, short_description and start stops the rest of the fill; the catch
                        // below only prints the stack trace.
                        String objectName = jsonDeal.getString("name");
                        holderView.mObjectName.setText(objectName);
                        String description = jsonDeal.getString("short_description");
                        holderView.mObjectDescription.setText(description);
                        String objectDate = jsonDeal.getString("start");
                        String transmogrifiedDate = mSharedDateFormatter.wrangleServerTime(objectDate);
                        holderView.mObjectDate.setText(transmogrifiedDate);

                        // Cleared first so a recycled deal row shows no quantity unless this deal
                        // has one.
                        holderView.mQuantityDetails.setText("");
                        // Compared as text, so a JSON boolean true and the string "true" both
                        // pass. For example, a quantity of "5" is put into the format_deals_left
                        // string resource.
                        if (jsonDeal.has("has_quantity") && jsonDeal.getString("has_quantity").equals("true")) {
                            String quantity = jsonDeal.getString("quantity");
                            String format = getContext().getString(R.string.format_deals_left);
                            holderView.mQuantityDetails.setText(String.format(format, quantity));
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case CELL_SHARE_REVIEW_INBOUND:
            case CELL_SHARE_REVIEW_OUTBOUND:
                // Cleared so a recycled review row does not show a business name left from the
                // message it showed before.
                holderView.mBusinessName.setText("");

                // The share description is a fallback body; if the share JSON parses, the review
                // text replaces it.
                holderView.mBodyText.setText(chatMessage.getShareDesc());
                //AVATAR STUFF
                try {
                    // The fourth share field holds the reviewer's JSON, and its name and picture
                    // replace the sender details from the database. "photo" is preferred over
                    // "img_url", and a missing "img_url" throws into the catch, which skips the
                    // rating as well.
                    if (chatMessage.getShareField4() != null && chatMessage.getShareField4().length() > 0) {
                        JSONObject jsonUser = new JSONObject(chatMessage.getShareField4());
                        String name = jsonUser.getString("name");
                        String imgurl;
                        if (jsonUser.has("photo")) {
                            imgurl = jsonUser.getString("photo");
                        } else {
                            imgurl = jsonUser.getString("img_url");
                        }
                        holderView.mNameText.setText(name);
                        if (imgurl.length() > 0) {
                            ImageLoader.getInstance().displayImage(imgurl, holderView.mUserProfileImageView);
                        }
                    }

                    // Uses the same source order as the deal card: the parsed share object first,
                    // then the raw fifth field if it is non-empty.
                    JSONObject jsonShare = chatMessage.getJSONShare();
                    if (jsonShare == null && chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                        jsonShare = new JSONObject(chatMessage.getShareField5());
                    }
                    if (jsonShare != null) {
                        // The review text goes into both the body and the detail view, so the text
                        // appears whichever view the layout shows.
                        holderView.mBodyText.setText(jsonShare.getString("review_text"));
                        holderView.mDetailTextView.setText(jsonShare.getString("review_text"));
                        String stringScore = jsonShare.getString("score");
                        // Score arrives as text and is parsed as a float; with a 0.5 step, a score
                        // of "4.5" shows four and a half stars. Text that is not a number throws
                        // and is caught below.
                        float ratings = Float.valueOf(stringScore);
                        holderView.mRatingBar.setStepSize(0.5f);
                        holderView.mRatingBar.setRating(ratings);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case CELL_SHARE_BLOG_INBOUND:
            case CELL_SHARE_BLOG_OUTBOUND:
                // The blog image loads only for a non-empty URL, unlike the photo and map cards,
                // which accept an empty one.
                if (chatMessage.getShareImgUrl() != null && chatMessage.getShareImgUrl().length() > 0) {
                    ImageLoader.getInstance().displayImage( chatMessage.getShareImgUrl(), holderView.mPhotoView);
                }
                // Fetched outside the try so the raw-field fallback and the fill share one
                // variable; only the parse and the getString calls can throw.
                JSONObject jsonBlog = chatMessage.getJSONShare();
                try {
                    if (jsonBlog == null && chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                        jsonBlog = new JSONObject(chatMessage.getShareField5());
                    }
                    if (jsonBlog != null) {
                        String abstractVal = jsonBlog.getString("long_description");
                        holderView.mObjectDescription.setText(abstractVal);
                        String blogTitle = jsonBlog.getString("title");
                        holderView.mObjectName.setText(blogTitle);
                        // "created_at" is preferred over "date"; when neither exists, an empty
                        // string goes to the formatter.
                        String blogTimeStamp = "";
                        if (jsonBlog.has("created_at")) {
                            blogTimeStamp = jsonBlog.getString("created_at");
                        } else if (jsonBlog.has("date")) {
                            blogTimeStamp = jsonBlog.getString("date");
                        }
                        // The same server-time formatter is used as for deals; the event card
                        // below uses the option variant instead.
                        String transmogrifiedDate = mSharedDateFormatter.wrangleServerTime(blogTimeStamp);
                        holderView.mObjectDate.setText(transmogrifiedDate);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case CELL_SHARE_EVENT_INBOUND:
            case CELL_SHARE_EVENT_OUTBOUND:
                // Event cards follow the deal pattern: image if the URL is non-empty, the share
                // description as body, then name, description and start from the share JSON.
                if (chatMessage.getShareImgUrl() != null && chatMessage.getShareImgUrl().length() > 0) {
                    ImageLoader.getInstance().displayImage( chatMessage.getShareImgUrl(), holderView.mPhotoView);
                }

                holderView.mBodyText.setText(chatMessage.getShareDesc());

                // Declared in the switch body's scope, so this name cannot be reused by another
                // case of this switch.
                JSONObject jsonShare = chatMessage.getJSONShare();
                try {
                    //fall back to the raw share field when no parsed share is available
                    if (jsonShare == null && chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                        jsonShare = new JSONObject(chatMessage.getShareField5());
                    }
                    if (jsonShare != null) {
                        String objectName = jsonShare.getString("name");
                        holderView.mObjectName.setText(objectName);
                        String description = jsonShare.getString("short_description");
                        holderView.mObjectDescription.setText(description);
                        String eventDate = jsonShare.getString("start");
                        // Unlike the deal and blog dates, the event start goes through the option
                        // variant with true passed in.
                        String transmogrifiedDate = mSharedDateFormatter.wrangleServerTimeOptions(eventDate, true);
                        holderView.mObjectDate.setText(transmogrifiedDate);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case CELL_SHARE_BIZ_INBOUND:
            case CELL_SHARE_BIZ_OUTBOUND:
                // The business image loads for any non-null URL; the share description serves as
                // the card title until the venue JSON gives a name.
                if (chatMessage.getShareImgUrl() != null) {
                    ImageLoader.getInstance().displayImage( chatMessage.getShareImgUrl(), holderView.mPhotoView);
                }

                holderView.mObjectName.setText(chatMessage.getShareDesc());
                if (chatMessage.getShareField5() != null) {
                    try {
                        if (chatMessage.getShareField5().length() > 0) {
                            // Venue details live only in the fifth share field; the message's
                            // parsed share object is not used for business cards.
                            JSONObject venueJson = new JSONObject(chatMessage.getShareField5());

                            if (venueJson.has("name")) {
                                holderView.mObjectName.setText(venueJson.getString("name"));
                            }


                            if (venueJson.has("address1")) {
                                holderView.mObjectDescription.setText(venueJson.getString("address1"));
                            }

                            if (venueJson.has("lat") && venueJson.has("lng")) {
                                String lat = venueJson.getString("lat");
                                String lng = venueJson.getString("lng");
                                // Android's JSONObject.getString returns the text "null" for a
                                // JSON null, so that text is treated as missing. A distance is
                                // computed only when both coordinates are real and an activity has
                                // been set; otherwise the distance view keeps its old text.
                                if ( !lat.equals("null") && !lng.equals("null") &&  mActivity != null) {
                                    DistanceHelper distanceHelper = new DistanceHelper();
                                    holderView.mObjectDate.setText(distanceHelper.getDistance(mActivity,lat,lng));
                                }
                            }

                            // The rating bar is hidden when the key is absent or null and shown
                            // with half-star steps otherwise; for example, "3.5" shows three and a
                            // half stars.
                            if (venueJson.has("ratings_average")) {
                                String ratings_average = venueJson.getString("ratings_average");
                                // Same "null" text check as above. When the key exists but is
                                // null, the bar is hidden as well.
                                if (ratings_average != null && !ratings_average.equals("null")) {
                                    holderView.mRatingBar.setVisibility(View.VISIBLE);
                                    float ratings = Float.valueOf(ratings_average);
                                    holderView.mRatingBar.setStepSize(0.5f);
                                    holderView.mRatingBar.setRating(ratings);
                                } else {
                                    // INVISIBLE rather than GONE, so the bar keeps its space in
                                    // the card layout.
                                    holderView.mRatingBar.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                // Same hiding as the null case, for venues that send no
                                // ratings_average key at all.
                                holderView.mRatingBar.setVisibility(View.INVISIBLE);
                            }

                            if (venueJson.has("ratings_count")) {
                                String ratings_count = venueJson.getString("ratings_count");
                                // When the count is present but null, neither the visibility nor
                                // the text of the detail view is changed on this pass.
                                if (ratings_count != null && !ratings_count.equals("null")) {
                                    holderView.mDetailTextView.setVisibility(View.VISIBLE);
                                    holderView.mDetailTextView.setText(venueJson.getString("ratings_count"));
                                }
                            } else {
                                holderView.mDetailTextView.setVisibility(View.INVISIBLE);
                            }

                            // Categories are shown only when the key exists; otherwise the view is
                            // hidden but keeps its space.
                            if (venueJson.has("category_string")) {
                                holderView.mCategoriesTextView.setVisibility(View.VISIBLE);
                                holderView.mCategoriesTextView.setText(venueJson.getString("category_string"));
                            } else {
                                holderView.mCategoriesTextView.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Plain message rows need nothing beyond the body, sender and timestamp that are set
            // outside this switch.
            default:
                //assumption is that this is a plain text message, ho hum
                break;
        }

        //And then customize for inbound vs outbound
        //show the status for outbound messages
        switch (cellType) {
            case CELL_PLAIN_MESSAGE_OUTBOUND:
            case CELL_SHARE_PHOTO_OUTBOUND:
            case CELL_SHARE_MAP_OUTBOUND:
            case CELL_SHARE_DEAL_OUTBOUND:
            case CELL_SHARE_REVIEW_OUTBOUND:
            case CELL_SHARE_EVENT_OUTBOUND:
            case CELL_SHARE_BLOG_OUTBOUND:
            case CELL_SHARE_BIZ_OUTBOUND:
                // Hidden first on every outbound render, because a state of -1 means no status is
                // shown at all.
                holderView.mOutgoingStatus.setVisibility(View.GONE);
                // Exact states are checked before the bit test: complete maps to "sent", saved
                // locally to state 1, any state with the sent-to bit set to state 3, and every
                // other state keeps the state 4 string.
                if (chatMessage.getOutgoingState() != -1) {

                    holderView.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int stringIdx = R.string.outgoing_message_state_4;
                    int statex = chatMessage.getOutgoingState();
                    if (statex == ModelChatMessage.STATE_OUTGOING_COMPLETE) {
                        stringIdx = R.string.outgoing_message_state_sent;
                    } else if (statex == ModelChatMessage.STATE_SAVED_LOCALLY) {
                        stringIdx  = R.string.outgoing_message_state_1;
                    } else if ((ModelChatMessage.STATE_SENT_TO_MI & statex)!=0) {
                        stringIdx  = R.string.outgoing_message_state_3;
                    }

                    // Without an activity the status view is made visible, but its text is not
                    // changed.
                    if (mActivity != null) {
                        holderView.mOutgoingStatus.setText(mActivity.getString(stringIdx));
                    }
                }
                break;
        }
        //setup the timestamp on any kind of message, caching the formatted result on the message
        boolean longDateFormat = false;

        // The formatted string is cached on the message, so the clock checks below run once per
        // message and later renders reuse the result.
        String dateTimeString = chatMessage.getFormattedTimeDateStamp();
        if (dateTimeString == null) {
        // The local timestamp, in seconds, takes priority; zero means it was never set, and the
        // server timestamp is used instead.
        if (chatMessage.getLocalTimeStamp() != 0) {
            dateTimeString = mSharedDateFormatter.getStringTimeStampFromSeconds(chatMessage.getLocalTimeStamp(), longDateFormat);
        } else {
            // Current time is divided to seconds so it matches the server timestamp units; for
            // example, 600 seconds on the server against 500 on the device picks the slow-clock
            // message.
            long nowTicks = System.currentTimeMillis()/1000;
            // A server time later than the device clock would be formatted as a future time, so
            // the fixed slow-clock string resource is shown instead.
            if (chatMessage.getServerTimeStamp() > nowTicks) {
                dateTimeString = getContext().getString(R.string.when_if_local_device_time_slow);

            } else {
                dateTimeString = mSharedDateFormatter.getStringTimeStampFromSeconds(chatMessage.getServerTimeStamp(), longDateFormat);
            }
        }
            // Stores the string chosen here, including the slow-clock text, so later renders show
            // exactly the same timestamp.
            chatMessage.setFormattedTimeDateStamp(dateTimeString);
        }
        // Set on every row type, because every layout contains the timestamp view looked up after
        // the inflate switch.
        holderView.mTimeStampText.setText(dateTimeString);
        return convertView;
    }
}
