/*
 * Turns a list of chat messages into RecyclerView rows, one cell layout per combination of message
 * kind and direction. getItemViewType compares the sender with the chat user id and type saved in
 * default shared preferences, then picks a cell code from the message's share fields.
 * onCreateViewHolder inflates the layout for that code into a matching holder class.
 * onBindViewHolder fills the holder: sender name and avatar from the local chat user table, a
 * timestamp formatted once and cached on the message, share details read from JSON, and, for
 * outbound cells, a delivery status line. Every holder reports row taps to the
 * OnItemClickListener. Status text and business distance appear only after setActivity has
 * supplied an activity.
 */
package com.wellano.android.solomo.app.Activities;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Binding runs in two passes over the same view type code. The first pass fills the content of
 * each cell. The second pass handles the outgoing status of outbound cells only, so both switches
 * and onCreateViewHolder must agree on which holder class each code uses.
 */
public class ChatRecyclerMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is stored by reference, not copied, so its changes show through
     * getItemCount and binding once the caller issues the RecyclerView notify calls. Binding also
     * writes the cached formatted timestamp back into these message objects.
     */
    private ArrayList<ModelChatMessage> messages;
    /**
     * Used for the shared preference lookups in getItemViewType and for string resources during
     * binding.
     */
    private Context mContext;
    /**
     * Built once from the application context and queried once for every bind to resolve the
     * sender's display name and profile image.
     */
    private final SolomoChatUserTableAdapter mSolomoChatUserTableAdapter;
    /**
     * Formats message timestamps and the date strings found in deal, event and blog share JSON.
     */
    private final SharedDateFormatter mSharedDateFormatter;
    /**
     * May be null; each holder checks it before forwarding a tap, so a null listener makes taps do
     * nothing.
     */
    private OnItemClickListener mListener;
    /**
     * Receives the layout position of the tapped row, as reported by the holder's
     * getLayoutPosition.
     */
    public interface OnItemClickListener {
        public void onListItemClick(int position);
    }

    /**
     * Stays null until setActivity is called. While it is null, binding skips the outgoing status
     * text and the business distance.
     */
    private Activity mActivity;

    /**
     * Can be called at any time; it affects only rows bound after the call.
     */
    public void setActivity(Activity inputActivity) {
        mActivity = inputActivity;
    }


    /**
     * The given context serves preference reads, resource strings and the date formatter. The chat
     * user table adapter gets the application context instead.
     */
    public ChatRecyclerMessageAdapter(Context context, ArrayList<ModelChatMessage> messages, OnItemClickListener listener) {
        mContext = context;
        this.messages = messages;
        mListener = listener;
        mSharedDateFormatter = new SharedDateFormatter(context);
        mSolomoChatUserTableAdapter = new SolomoChatUserTableAdapter(context.getApplicationContext());
    }

    @Override
    public int getItemCount() {
        // An empty list gives zero rows, so none of the other methods are called.
        return messages.size();
    }


    /**
     * View type codes. Inbound codes are even and their outbound partners are the next odd number.
     * Only CELL_MESSAGE_ADD_MEMBER has no direction. The codes must stay distinct, because
     * onCreateViewHolder and both switches in onBindViewHolder branch on them.
     */
    private static final int CELL_PLAIN_MESSAGE_INBOUND = 0;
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
    private static final int CELL_SHARE_PRODUCT_INBOUND = 16;
    private static final int CELL_SHARE_PRODUCT_OUTBOUND = 17;
    /**
     * Used for both directions; getItemViewType returns it without checking inboundFlag.
     */
    private static final int CELL_MESSAGE_ADD_MEMBER = 18;

    /**
     * Computes the code from the message alone, so the same message always maps to the same code
     * as long as the saved preferences do not change. onBindViewHolder calls this again to choose
     * its casts.
     */
    @Override
    public int getItemViewType(int position) {
        // messages sent by the saved chat user are outbound, everything else inbound
        boolean inboundFlag = true;
        // Both values are read again from preferences on every call. If a key is missing, the
        // value is null, String.equals(null) is false, and every message is treated as inbound.
        String savedChatUserIdValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString("chat_user_id", null);
        String savedChatUserTypeValue = PreferenceManager.getDefaultSharedPreferences(mContext).getString("chat_user_type", null);

        final ModelChatMessage chatMessage = messages.get(position);
        // The sender counts as outbound only when both type and id match. For example, a sender
        // with the saved id but a different type still gets an inbound cell.
        if (chatMessage.getSenderType().equals(savedChatUserTypeValue) && chatMessage.getSenderId().equals(savedChatUserIdValue)) inboundFlag = false;

        // If either share field is null, the message gets a plain cell whatever its easy message
        // type.
        if (chatMessage.getShareId() == null || chatMessage.getShareType() == null) {
            // plain text here
                    return (inboundFlag) ? CELL_PLAIN_MESSAGE_INBOUND : CELL_PLAIN_MESSAGE_OUTBOUND;
        }
        else {
            // Easy types 1 to 8 each map to a share cell in the direction chosen above. Type 9
            // ignores direction. Any other value, such as 0 or 10, drops out of the switch and
            // reaches the plain cell fallback below.
            int quickMsgType = chatMessage.getEasyMsgType();
            switch (quickMsgType) {
                case 1: return (inboundFlag) ? CELL_SHARE_PHOTO_INBOUND : CELL_SHARE_PHOTO_OUTBOUND;
                case 2: return (inboundFlag) ? CELL_SHARE_DEAL_INBOUND : CELL_SHARE_DEAL_OUTBOUND;
                case 3: return (inboundFlag) ? CELL_SHARE_BIZ_INBOUND : CELL_SHARE_BIZ_OUTBOUND;
                case 4: return (inboundFlag) ? CELL_SHARE_EVENT_INBOUND : CELL_SHARE_EVENT_OUTBOUND;
                case 5: return (inboundFlag) ? CELL_SHARE_REVIEW_INBOUND : CELL_SHARE_REVIEW_OUTBOUND;
                case 6: return (inboundFlag) ? CELL_SHARE_MAP_INBOUND : CELL_SHARE_MAP_OUTBOUND;
                case 7: return (inboundFlag) ? CELL_SHARE_PRODUCT_INBOUND : CELL_SHARE_PRODUCT_OUTBOUND;
                case 8: return (inboundFlag) ? CELL_SHARE_BLOG_INBOUND : CELL_SHARE_BLOG_OUTBOUND;
                // Member change notices use a single centered layout, so direction is not
                // considered.
                case 9:
                    return  CELL_MESSAGE_ADD_MEMBER;
            }
        }
        // unknown share types fall back to a plain cell
        return (inboundFlag) ? CELL_PLAIN_MESSAGE_INBOUND : CELL_PLAIN_MESSAGE_OUTBOUND;
    }

    /**
     * Each code picks a layout and a holder class. The inbound and outbound layouts of a kind
     * share one holder class, so both must contain the view ids that holder looks up.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // Inflating with attachToRoot false leaves attaching to the RecyclerView, while the
        // parent's layout params still apply.
        switch (viewType) {
            case CELL_PLAIN_MESSAGE_INBOUND: {
                holder = new ViewHolderPlain(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_inbound, parent, false));
                break;
            }
            case CELL_PLAIN_MESSAGE_OUTBOUND: {
                holder = new ViewHolderPlain(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_outbound, parent, false));
                break;
            }
            case CELL_SHARE_PHOTO_INBOUND: {
                holder = new ViewHolderPhoto(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_photo_inbound, parent, false));
                break;
            }
            case CELL_SHARE_PHOTO_OUTBOUND: {
                holder = new ViewHolderPhoto(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_photo_outbound, parent, false));
                break;
            }
            case CELL_SHARE_MAP_INBOUND: {
                holder = new ViewHolderMap(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_map_inbound, parent, false));
                break;
            }
            case CELL_SHARE_MAP_OUTBOUND: {
                holder = new ViewHolderMap(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_map_outbound, parent, false));
                break;
            }
            case CELL_SHARE_DEAL_INBOUND: {
                holder = new ViewHolderDeal(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_deal_inbound, parent, false));
                break;
            }
            case CELL_SHARE_DEAL_OUTBOUND: {
                holder = new ViewHolderDeal(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_deal_outbound, parent, false));
                break;
            }
            case CELL_SHARE_REVIEW_INBOUND: {
                holder = new ViewHolderReview(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_review_inbound, parent, false));
                break;
            }
            case CELL_SHARE_REVIEW_OUTBOUND: {
                holder = new ViewHolderReview(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_review_outbound, parent, false));
                break;
            }
            case CELL_SHARE_EVENT_INBOUND: {
                holder = new ViewHolderEvent(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_event_inbound, parent, false));
                break;
            }
            case CELL_SHARE_EVENT_OUTBOUND: {
                holder = new ViewHolderEvent(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_event_outbound, parent, false));
                break;
            }
            case CELL_SHARE_BLOG_INBOUND: {
                holder = new ViewHolderBlog(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_blog_inbound, parent, false));
                break;
            }
            case CELL_SHARE_BLOG_OUTBOUND: {
                holder = new ViewHolderBlog(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_blog_outbound, parent, false));
                break;
            }
            case CELL_SHARE_BIZ_INBOUND: {
                holder = new ViewHolderBiz(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_biz_inbound, parent, false));
                break;
            }
            case CELL_SHARE_BIZ_OUTBOUND: {
                holder = new ViewHolderBiz(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_biz_outbound, parent, false));
                break;
            }
            case CELL_SHARE_PRODUCT_INBOUND: {
                holder = new ViewHolderProduct(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_product_inbound, parent, false));
                break;
            }
            case CELL_SHARE_PRODUCT_OUTBOUND: {
                holder = new ViewHolderProduct(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_share_product_outbound, parent, false));
                break;
            }
            // The add-member layout has its own body text id, so it needs the separate
            // ViewHolderChangeMember class.
            case CELL_MESSAGE_ADD_MEMBER:
                holder = new ViewHolderChangeMember(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_chat_message_add_memeber, parent, false));
                break;
            // Any code not listed gets an inbound plain layout. Binding treats such a code as
            // unknown and leaves the row empty.
            default: { // plain message inbound
                holder = new ViewHolderPlain(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_chat_message_inbound, parent, false));
                break;
            }
        }
        return holder;
    }

    /**
     * Works in three steps: look up the sender in the local chat user table, work out and cache
     * the timestamp text, then fill the holder by cell code. A second switch on the same code then
     * sets the outgoing status for outbound cells.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder mHolder, int position) {
        // The position indexes the adapter's list directly, so it must be within the list's
        // current size.
        final ModelChatMessage chatMessage = messages.get(position);

        // see if we can pull the sender's name and image from the local chat user table
        String chatUser = null;
        String userImage = null;
        SolomoChatUserTableAdapter.ChatUserCursor chatUserCursor;
        chatUserCursor = null;
        // The table is queried only when the sender id is non-empty. An empty id leaves the cursor
        // null, so the name and image stay null and the holder keeps whatever the layout shows.
        if (chatMessage.getSenderId().length() > 0) {
            chatUserCursor = mSolomoChatUserTableAdapter.queryChatUsers(chatMessage.getSenderId(), chatMessage.getSenderType());
        }
        // A null cursor from the query is tolerated and simply leaves the sender unresolved.
        if (null != chatUserCursor) {
            // When no row matches, only a log line is written and the name and image stay null.
            if (chatUserCursor.getCount() > 0) {
                // Only the first matching row is used if more than one matches the id and type.
                chatUserCursor.moveToFirst();
                ModelChatUser mChatUser = chatUserCursor.getModelChatUser();

                if (null != mChatUser) {
                    chatUser = mChatUser.getName();
                    // An empty profile URL counts as no image, so the avatar loader is not called
                    // with an empty string.
                    if (mChatUser.getProfileUrl() != null && mChatUser.getProfileUrl().length() > 0) {
                        userImage = mChatUser.getProfileUrl();
                    }
                }
            } else {
                Log.i("connection pool", "error again");
            }
            // The cursor is closed whether or not a row was found, since it is opened again on
            // every bind.
            chatUserCursor.close();
        }

        // format the timestamp once and cache it on the message
        String localTimeDateString = chatMessage.getFormattedTimeDateStamp();

        // A null cached value means the message has not been formatted yet; later binds reuse the
        // stored string.
        if (localTimeDateString == null) {
            // A non-zero local timestamp is preferred. Zero means none was recorded, so the server
            // timestamp is used instead.
            if (chatMessage.getLocalTimeStamp() != 0) {
                localTimeDateString =  mSharedDateFormatter.getStringTimeStampFromSeconds(chatMessage.getLocalTimeStamp(), false);
            }
            else
            {
                // Current time in whole seconds, so it can be compared directly with the server
                // timestamp in seconds.
                long localTimeSeconds = (System.currentTimeMillis() / 1000);

                // A server timestamp ahead of the device clock cannot be shown as a past time. For
                // example, server 5000 against local 4990 shows the when_if_local_device_time_slow
                // string instead.
                if (chatMessage.getServerTimeStamp() > localTimeSeconds) {
                    localTimeDateString = mContext.getString(R.string.when_if_local_device_time_slow);
                } else {
                    localTimeDateString = mSharedDateFormatter.getStringTimeStampFromSeconds(chatMessage.getServerTimeStamp(), false);
                }
            }
            // Whatever was chosen is cached, including the slow-clock string, so it is not worked
            // out again for this message object.
            chatMessage.setFormattedTimeDateStamp(localTimeDateString);
        }

        // Each cast below relies on this returning the same code that created the holder. That
        // holds while the message and the saved preferences are unchanged.
        switch (getItemViewType(position)) {
            case CELL_PLAIN_MESSAGE_INBOUND:
            case CELL_PLAIN_MESSAGE_OUTBOUND: {

                final ViewHolderPlain holder = (ViewHolderPlain)mHolder;
                // The message body, shown in the plain text bubble.
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    // ImageLoader loads the image asynchronously into the avatar view, using its
                    // singleton instance and configuration.
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                break;
            }
            case CELL_SHARE_PHOTO_INBOUND:
            case CELL_SHARE_PHOTO_OUTBOUND:
            {

                final ViewHolderPhoto holder = (ViewHolderPhoto)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                // A null share image URL skips the load, but an empty one is still passed to the
                // loader here.
                if (chatMessage.getShareImgUrl() != null) {
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }
                // Share field 5 of a photo may carry JSON naming the original source. Its
                // source_name and source_profile replace the sender name and avatar set above,
                // because they are applied afterwards.
                if (chatMessage.getShareField5() != null) {
                    try {
                        // If field 5 is not valid JSON, the constructor throws and the name and
                        // avatar keep their values from the user table.
                        JSONObject jsonSharedByReturn = new JSONObject(chatMessage.getShareField5());
                        if (jsonSharedByReturn.has("source_name")) {
                            holder.mNameText.setText(jsonSharedByReturn.getString("source_name"));
                        }
                        if (jsonSharedByReturn.has("source_profile")) {
                            ImageLoader.getInstance().displayImage(jsonSharedByReturn.getString("source_profile"), holder.mUserProfileImageView);
                        }
                    } catch(Exception e) {
                        // malformed share data is ignored
                    }
                }
                break;
            }
            case CELL_SHARE_MAP_INBOUND:
            case CELL_SHARE_MAP_OUTBOUND:
            {

                // Map cells show only the body, sender, static share image and timestamp. No share
                // JSON is read.
                final ViewHolderMap holder = (ViewHolderMap)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                if (chatMessage.getShareImgUrl() != null) {
                    // The share image URL holds the map preview picture for this cell.
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }

                holder.mTimeStampText.setText(localTimeDateString);
                break;
            }
            case CELL_SHARE_DEAL_INBOUND:
            case CELL_SHARE_DEAL_OUTBOUND: {
                // Deal cells fill sender and image like the others, then show the deal fields from
                // the share JSON.
                final ViewHolderDeal holder = (ViewHolderDeal)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                if (chatMessage.getShareImgUrl() != null) {
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }
                // This replaces the body set a few lines above, so deal cells show the share
                // description rather than the message body.
                holder.mBodyText.setText(chatMessage.getShareDesc());

                JSONObject jsonDeal;
                try {
                    // The message's parsed share JSON is used first. Only if it is null is
                    // non-empty share field 5 parsed instead.
                    jsonDeal = chatMessage.getJSONShare();
                    if (jsonDeal == null) {
                        if (chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                            jsonDeal = new JSONObject(chatMessage.getShareField5());
                        }
                    }

                    if (jsonDeal != null) {
                        // Each getString throws JSONException when its key is missing. The catch
                        // below stops at that point, so a missing short_description leaves the
                        // name set but the description, date and quantity untouched.
                        String summary = jsonDeal.getString("name");
                        holder.mObjectName.setText(summary);

                        summary = jsonDeal.getString("short_description");
                        holder.mObjectDescription.setText(summary);

                        summary = jsonDeal.getString("start");
                        // The raw start value from the server is passed through wrangleServerTime
                        // before display.
                        summary = mSharedDateFormatter.wrangleServerTime(summary);
                        holder.mObjectDate.setText(summary);

                        // create the quantities string
                        summary = "";
                        // The quantity line is cleared first, so it ends up empty when
                        // has_quantity is absent or not "true".
                        holder.mQuantityDetails.setText(summary);
                        if (jsonDeal.has("has_quantity")) {
                            // This is a string comparison, and org.json's getString turns a
                            // boolean true into "true". For example, has_quantity true with
                            // quantity 12 shows format_deals_left filled with "12".
                            if (jsonDeal.getString("has_quantity").equals("true")) {
                                summary = jsonDeal.getString("quantity");
                                String deal_format = mContext.getString(R.string.format_deals_left);
                                // The resource string is used as a String.format pattern, with the
                                // quantity string as its single argument.
                                summary = String.format(deal_format, summary);
                                holder.mQuantityDetails.setText(summary);
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or lookup failure is printed and leaves the remaining deal views
                    // unchanged.
                    e.printStackTrace();
                }
                break;
            }
            case CELL_SHARE_REVIEW_INBOUND:
            case CELL_SHARE_REVIEW_OUTBOUND: {
                // Review cells show the reviewer from share field 4 and the review text and score
                // from the share JSON.
                final ViewHolderReview holder = (ViewHolderReview)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);

                // The business name view is only ever cleared; no review data is written into it.
                holder.mBusinessName.setText("");
                // Replaces the message body with the share description; the review text below
                // replaces it again if it is present.
                holder.mBodyText.setText(chatMessage.getShareDesc());

                JSONObject jsonReview;
                try {

                    // Share field 4, when non-empty, describes the reviewer. A name key is
                    // required. The avatar comes from photo, or from img_url when photo is absent,
                    // and a missing img_url throws into the catch below.
                    if (chatMessage.getShareField4() != null && chatMessage.getShareField4().length() > 0) {
                        jsonReview = new JSONObject(chatMessage.getShareField4());
                        String memberName = jsonReview.getString("name");
                        String avatarUrl;
                        if (jsonReview.has("photo")) {
                            avatarUrl = jsonReview.getString("photo");
                        } else {
                            avatarUrl = jsonReview.getString("img_url");
                        }
                        // The reviewer name replaces the sender name resolved from the user table.
                        holder.mNameText.setText(memberName);
                        // An empty avatar URL keeps the avatar already shown.
                        if (avatarUrl.length() > 0) {
                            ImageLoader.getInstance().displayImage(avatarUrl, holder.mUserProfileImageView);
                        }
                    }
                    // The variable is reused: from here on it holds the review itself, from the
                    // share JSON or else from non-empty share field 5.
                    jsonReview = chatMessage.getJSONShare();
                    if (jsonReview == null) {
                        if (chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                            jsonReview = new JSONObject(chatMessage.getShareField5());
                        }
                    }

                    if (jsonReview != null) {
                        // The review text goes into both the body view and the content view.
                        String summary = jsonReview.getString("review_text");
                        holder.mBodyText.setText(summary);
                        holder.mContentTextView.setText(summary);

                        // The score is read as a string and parsed as a float, so "3.5" shows
                        // three and a half stars at half-star steps. A value that is not a number
                        // throws NumberFormatException, which the general catch handles.
                        float scoreRating = Float.valueOf(jsonReview.getString("score"));
                        holder.mRatingBar.setStepSize(0.5f);
                        holder.mRatingBar.setRating(scoreRating);
                    }

                } catch (Exception e) {
                    // A failure partway through leaves the views that were already set in place.
                    e.printStackTrace();
                }
                break;
            }
            case CELL_SHARE_EVENT_INBOUND:
            case CELL_SHARE_EVENT_OUTBOUND: {
                // Event cells mirror deal cells apart from the date options and the missing
                // quantity line.
                final ViewHolderEvent holder = (ViewHolderEvent)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                // Unlike the photo and deal cells, this cell also skips an empty share image URL.
                if (chatMessage.getShareImgUrl() != null && chatMessage.getShareImgUrl().length() > 0) {
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }
                // Replaces the body with the share description.
                holder.mBodyText.setText(chatMessage.getShareDesc());

                JSONObject jsonEvent;
                // getJSONShare is called outside the try, so only the field 5 parsing and the key
                // lookups are protected.
                jsonEvent = chatMessage.getJSONShare();
                try {
                    if (jsonEvent == null) {
                        if (chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                            jsonEvent = new JSONObject(chatMessage.getShareField5());
                        }
                    }
                    if (jsonEvent != null) {
                        String summary = jsonEvent.getString("name");
                        holder.mObjectName.setText(summary);

                        summary = jsonEvent.getString("short_description");
                        holder.mObjectDescription.setText(summary);

                        summary = jsonEvent.getString("start");
                        // Event start times go through wrangleServerTimeOptions with the flag set,
                        // not through the plain wrangleServerTime.
                        summary = mSharedDateFormatter.wrangleServerTimeOptions(summary, true);
                        holder.mObjectDate.setText(summary);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case CELL_SHARE_BLOG_INBOUND:
            case CELL_SHARE_BLOG_OUTBOUND: {
                // Blog cells keep the message body rather than the share description, and take
                // their title and text from the share JSON.
                final ViewHolderBlog holder = (ViewHolderBlog)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());

                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                if (chatMessage.getShareImgUrl() != null && chatMessage.getShareImgUrl().length() > 0) {
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }

                JSONObject jsonBlog;
                jsonBlog = chatMessage.getJSONShare();
                try {
                    if (jsonBlog == null) {
                        if (chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                            jsonBlog = new JSONObject(chatMessage.getShareField5());
                        }
                    }
                    if (jsonBlog != null) {
                        // long_description and title are both required; a missing key stops
                        // filling at that point.
                        String summary = jsonBlog.getString("long_description");
                        holder.mObjectDescription.setText(summary);

                        summary = jsonBlog.getString("title");
                        holder.mObjectName.setText(summary);
                        summary = "";
                        // created_at wins over date when both exist. If neither exists, an empty
                        // string is passed to the formatter.
                        if (jsonBlog.has("created_at")) summary = jsonBlog.getString("created_at");
                        else if (jsonBlog.has("date")) summary = jsonBlog.getString("date");
                        summary = mSharedDateFormatter.wrangleServerTime(summary);
                        holder.mObjectDate.setText(summary);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case CELL_SHARE_BIZ_INBOUND:
            case CELL_SHARE_BIZ_OUTBOUND: {
                // Business cells read everything from share field 5. Each key is checked with has,
                // so a missing key skips only that view, apart from the visibility rules noted
                // below.
                final ViewHolderBiz holder = (ViewHolderBiz)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());
                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                if (chatMessage.getShareImgUrl() != null) {
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }
                // The share description is set as the name first and is replaced only when the
                // JSON carries a name key.
                holder.mObjectName.setText(chatMessage.getShareDesc());

                JSONObject jsonBusiness;
                // With a null field 5, the name holds the share description and the other business
                // views keep whatever they showed before.
                if (chatMessage.getShareField5() != null) {

                    String safeStringValue;

                    try {
                        // An empty field 5 is skipped rather than parsed, which would throw.
                        if (chatMessage.getShareField5().length() > 0) {
                            jsonBusiness = new JSONObject(chatMessage.getShareField5());

                            if (jsonBusiness.has("name")) {
                                safeStringValue = jsonBusiness.getString("name");
                                holder.mObjectName.setText(safeStringValue);
                            }

                            if (jsonBusiness.has("address1")) {
                                safeStringValue = jsonBusiness.getString("address1");
                                holder.mObjectDescription.setText(safeStringValue);
                            }

                            // Both coordinates must be present and not the literal string "null",
                            // which is what org.json's getString returns for a JSON null value.
                            // The distance is computed only when an activity was set.
                            if (jsonBusiness.has("lat") && jsonBusiness.has("lng")) {
                                String businessLat = jsonBusiness.getString("lat");
                                String businessLng = jsonBusiness.getString("lng");
                                if (!businessLat.equals("null") && !businessLng.equals("null")) {
                                    if (mActivity != null) {
                                        // DistanceHelper receives the activity and the coordinate
                                        // strings exactly as read from the JSON.
                                        DistanceHelper distanceHelper = new DistanceHelper();
                                        holder.mObjectDate.setText(distanceHelper.getDistance(mActivity, businessLat, businessLng));
                                    }
                                }
                            }


                            // The bar is hidden when ratings_average is absent or "null".
                            if (jsonBusiness.has("ratings_average")) {
                                // "null" is compared as a string for the same JSON null reason.
                                // Otherwise the value is parsed as a float, for example "4.5", and
                                // shown at half-star steps.
                                safeStringValue = jsonBusiness.getString("ratings_average");
                                if (!safeStringValue.equals("null")) {
                                    holder.mRatingBar.setVisibility(View.VISIBLE);
                                    float scoreRating = Float.valueOf(safeStringValue);
                                    holder.mRatingBar.setStepSize(0.5f);
                                    holder.mRatingBar.setRating(scoreRating);
                                } else {
                                    holder.mRatingBar.setVisibility(View.INVISIBLE);
                                }
                            } else {
                                holder.mRatingBar.setVisibility(View.INVISIBLE);
                            }
                            // The review count is hidden only when the key is absent, and left
                            // unchanged when the value is "null".
                            if (jsonBusiness.has("ratings_count")) {
                                // The count is shown as the raw string from the JSON.
                                safeStringValue = jsonBusiness.getString("ratings_count");
                                if (!safeStringValue.equals("null")) {
                                    holder.mReviewCountTextView.setVisibility(View.VISIBLE);
                                    holder.mReviewCountTextView.setText(jsonBusiness.getString("ratings_count"));
                                }
                            } else {
                                holder.mReviewCountTextView.setVisibility(View.INVISIBLE);
                            }

                            // Categories are shown when the key exists; INVISIBLE rather than GONE
                            // keeps their space in the layout.
                            if (jsonBusiness.has("category_string")) {
                                holder.mCategoriesTextView.setVisibility(View.VISIBLE);
                                holder.mCategoriesTextView.setText(jsonBusiness.getString("category_string"));
                            } else {
                                holder.mCategoriesTextView.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception e) {
                        // A parse failure is printed, and any views not reached keep their
                        // previous visibility and text.
                        e.printStackTrace();
                    }
                }
                break;
            }
            case CELL_SHARE_PRODUCT_INBOUND:
            case CELL_SHARE_PRODUCT_OUTBOUND: {
                // Product cells fill the sender and image, then show the title, description and
                // price from the share JSON.
                final ViewHolderProduct holder = (ViewHolderProduct)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());
                if (chatUser != null) {
                    holder.mNameText.setText(chatUser);
                }
                if (userImage != null) {
                    ImageLoader.getInstance().displayImage(userImage, holder.mUserProfileImageView);
                }
                holder.mTimeStampText.setText(localTimeDateString);
                if (chatMessage.getShareImgUrl() != null && chatMessage.getShareImgUrl().length() > 0) {
                    ImageLoader.getInstance().displayImage(chatMessage.getShareImgUrl(), holder.mPhotoView);
                }
                // Replaces the body with the share description before the JSON fields are read.
                holder.mBodyText.setText(chatMessage.getShareDesc());

                JSONObject jsonProduct;
                jsonProduct = chatMessage.getJSONShare();
                try {
                    if (jsonProduct == null) {
                        if (chatMessage.getShareField5() != null && chatMessage.getShareField5().length() > 0) {
                            jsonProduct = new JSONObject(chatMessage.getShareField5());
                        }
                    }
                    if (jsonProduct != null) {
                        // title, long_description and price are all required. A missing key stops
                        // at that point, so price is set only when all three exist.
                        String summary = jsonProduct.getString("title");
                        holder.mObjectName.setText(summary);

                        summary = jsonProduct.getString("long_description");
                        holder.mObjectDescription.setText(summary);

                        summary = jsonProduct.getString("price");
                        holder.mObjectPrice.setText(summary);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            // Member change rows show only the body text and timestamp. The sender name and image
            // looked up above are not used here.
            case CELL_MESSAGE_ADD_MEMBER: {
                final ViewHolderChangeMember holder = (ViewHolderChangeMember)mHolder;
                holder.mBodyText.setText(chatMessage.getBody());
                holder.mTimeStampText.setText(localTimeDateString);
                break;
            }
            default: {
                break;
            }
        }

        // default all status fields to not visible. if we have a status connected with this message, then show that status
        // all outgoing types have the mOutgoingStatus View as a member
        switch (getItemViewType(position)) {
            // Only outbound codes are listed. Inbound and add-member rows fall to the default case
            // and their status is not touched.
            case CELL_PLAIN_MESSAGE_OUTBOUND:
            {
                final ViewHolderPlain holder = (ViewHolderPlain)mHolder;
                // Hidden first, so a state of -1 leaves no status line on a reused holder.
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    // The tests run in this order: exact match for complete, exact match for saved
                    // locally, then the STATE_SENT_TO_MI bit. A state equal to
                    // STATE_OUTGOING_COMPLETE therefore shows the sent text even if that bit is
                    // set. A state that passes none of the tests keeps outgoing_message_state_4.
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    // Without an activity the status view is made visible but keeps its previous
                    // text.
                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }

            // Same mapping for outbound photo cells. The mapping is repeated in every case, so a
            // change must be made in each of them.
            case CELL_SHARE_PHOTO_OUTBOUND:
            {
                final ViewHolderPhoto holder = (ViewHolderPhoto)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the map holder.
            case CELL_SHARE_MAP_OUTBOUND:
            {
                final ViewHolderMap holder = (ViewHolderMap)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the deal holder.
            case CELL_SHARE_DEAL_OUTBOUND:
            {
                final ViewHolderDeal holder = (ViewHolderDeal)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the review holder.
            case CELL_SHARE_REVIEW_OUTBOUND:
            {
                final ViewHolderReview holder = (ViewHolderReview)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the event holder.
            case CELL_SHARE_EVENT_OUTBOUND:
            {
                final ViewHolderEvent holder = (ViewHolderEvent)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the blog holder.
            case CELL_SHARE_BLOG_OUTBOUND:
            {
                final ViewHolderBlog holder = (ViewHolderBlog)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the business holder.
            case CELL_SHARE_BIZ_OUTBOUND:
            {
                final ViewHolderBiz holder = (ViewHolderBiz)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }
            // Same status mapping, cast to the product holder.
            case CELL_SHARE_PRODUCT_OUTBOUND:
            {
                final ViewHolderProduct holder = (ViewHolderProduct)mHolder;
                holder.mOutgoingStatus.setVisibility(View.GONE);
                if (chatMessage.getOutgoingState() != -1) {
                    holder.mOutgoingStatus.setVisibility(View.VISIBLE);
                    int resultString = R.string.outgoing_message_state_4;
                    if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_OUTGOING_COMPLETE)
                        resultString = R.string.outgoing_message_state_sent;
                    else if (chatMessage.getOutgoingState() == ModelChatMessage.STATE_SAVED_LOCALLY)
                        resultString = R.string.outgoing_message_state_1;
                    else if ((chatMessage.getOutgoingState() & ModelChatMessage.STATE_SENT_TO_MI) != 0)
                        resultString =  R.string.outgoing_message_state_3;

                    if (mActivity != null)
                        holder.mOutgoingStatus.setText(mActivity.getString(resultString));
                }
                break;
            }

            // Inbound cells, the add-member cell and unknown codes need no status handling.
            default: {
                break;
            }
        }
    }

    /**
     * Holder for plain text cells of both directions. It looks its views up once when created, so
     * binding can reuse them without more lookups.
     */
    public class ViewHolderPlain extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        public ViewHolderPlain(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            // Only the outbound cases of the status switch use this view, so inbound layouts are
            // never asked for it after this lookup.
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);
            // The whole row view is the click target, not just the text bubble.
            view.setOnClickListener(this);
        }

        /**
         * getLayoutPosition gives the row's position in the current layout, which can differ from
         * its adapter position while updates are pending.
         */
        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }

    /**
     * Adds the shared photo view to the plain cell views.
     */
    public class ViewHolderPhoto extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private ImageView mPhotoView;
        private TextView mOutgoingStatus;

        public ViewHolderPhoto(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);
            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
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
     * Adds the share image and the deal name, description, date and quantity views.
     */
    public class ViewHolderDeal extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        private ImageView mPhotoView;
        private TextView mObjectName;
        private TextView mObjectDescription;
        private TextView mObjectDate;
        private TextView mQuantityDetails;

        public ViewHolderDeal(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);

            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
            mObjectName = (TextView)view.findViewById(R.id.list_item_deal_name);
            mObjectDescription = (TextView)view.findViewById(R.id.list_item_deal_description);
            mObjectDate = (TextView)view.findViewById(R.id.list_item_deal_end_date);
            // Filled only when the deal JSON has has_quantity set to "true"; otherwise it is
            // cleared during binding.
            mQuantityDetails = (TextView)view.findViewById(R.id.list_item_quantity);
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
     * Same views as the photo holder; the share image shows the map preview.
     */
    public class ViewHolderMap extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private ImageView mPhotoView;
        private TextView mOutgoingStatus;

        public ViewHolderMap(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);
            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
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
     * Adds the rating bar, business name and content views to the common views.
     */
    public class ViewHolderReview extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        /**
         * The step size is set during binding, not here, so every review bind sets it to 0.5
         * again.
         */
        private android.widget.RatingBar mRatingBar;
        private TextView mBusinessName;
        private TextView mContentTextView;

        public ViewHolderReview(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);

            mRatingBar = (android.widget.RatingBar)view.findViewById(R.id.ratingBarReview);
            mBusinessName = (TextView)view.findViewById(R.id.list_item_business_name);
            // Receives the same review text as the body view.
            mContentTextView = (TextView)view.findViewById(R.id.list_item_activity_content_text);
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
     * Adds the share image and the event name, description and date views.
     */
    public class ViewHolderEvent extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        private ImageView mPhotoView;
        private TextView mObjectName;
        private TextView mObjectDescription;
        private TextView mObjectDate;

        public ViewHolderEvent(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);

            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
            mObjectName = (TextView)view.findViewById(R.id.list_item_event_name);
            mObjectDescription = (TextView)view.findViewById(R.id.list_item_event_description);
            mObjectDate = (TextView)view.findViewById(R.id.list_item_event_date);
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
     * Adds the share image and the blog title, description and date views.
     */
    public class ViewHolderBlog extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        private ImageView mPhotoView;
        private TextView mObjectName;
        private TextView mObjectDescription;
        private TextView mObjectDate;

        public ViewHolderBlog(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);

            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
            mObjectName = (TextView)view.findViewById(R.id.list_item_blog_title);
            mObjectDescription = (TextView)view.findViewById(R.id.list_item_blog_description);
            mObjectDate = (TextView)view.findViewById(R.id.list_item_blog_date);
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
     * Adds the business name, rating, review count, address, distance and category views to the
     * common views.
     */
    public class ViewHolderBiz extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        private ImageView mPhotoView;
        private TextView mObjectName;
        private android.widget.RatingBar mRatingBar;
        private TextView mReviewCountTextView;
        private TextView mObjectDescription;
        private TextView mObjectDate;
        private TextView mCategoriesTextView;

        public ViewHolderBiz(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);

            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
            mObjectName = (TextView)view.findViewById(R.id.list_item_biz_name);
            mRatingBar = (android.widget.RatingBar)view.findViewById(R.id.ratingBarReview);
            mReviewCountTextView = (TextView)view.findViewById(R.id.list_item_business_reviewcount);
            mObjectDescription = (TextView)view.findViewById(R.id.list_item_business_address1);
            // Despite its name, this view shows the distance text from DistanceHelper.
            mObjectDate = (TextView)view.findViewById(R.id.list_item_business_distance);
            // Binding switches this between VISIBLE and INVISIBLE depending on whether
            // category_string exists.
            mCategoriesTextView = (TextView)view.findViewById(R.id.list_item_business_categories);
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
     * Adds the share image and the product name, description and price views.
     */
    public class ViewHolderProduct extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mNameText;
        private ImageView mUserProfileImageView;
        private TextView mTimeStampText;
        private TextView mOutgoingStatus;

        private ImageView mPhotoView;
        private TextView mObjectName;
        private TextView mObjectDescription;
        private TextView mObjectPrice;

        public ViewHolderProduct(View view) {
            super(view);
            mBodyText = (TextView)view.findViewById(R.id.list_item_chat_body);
            mNameText = (TextView)view.findViewById(R.id.list_item_user_name);
            mUserProfileImageView = (ImageView) view.findViewById(R.id.list_item_user_profile);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);
            mOutgoingStatus = (TextView)view.findViewById(R.id.list_item_status);

            mPhotoView = (ImageView)view.findViewById(R.id.list_item_share_image);
            mObjectName = (TextView)view.findViewById(R.id.list_item_product_name);
            mObjectDescription = (TextView)view.findViewById(R.id.list_item_product_description);
            // Shows the price string from the share JSON unchanged.
            mObjectPrice = (TextView)view.findViewById(R.id.list_item_product_price);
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
     * Holder for member change notices. Its body view uses its own id, txtLabelAddMember, rather
     * than the chat body id the other holders share.
     */
    public class ViewHolderChangeMember extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView mBodyText;
        private TextView mTimeStampText;

        public ViewHolderChangeMember(View view) {
            super(view);

            mBodyText = (TextView)view.findViewById(R.id.txtLabelAddMember);
            mTimeStampText = (TextView)view.findViewById(R.id.list_item_timestamp);

            // Member change rows are clickable too and report their position like the other cells.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null) {
                mListener.onListItemClick(getLayoutPosition());
            }
        }
    }
}
