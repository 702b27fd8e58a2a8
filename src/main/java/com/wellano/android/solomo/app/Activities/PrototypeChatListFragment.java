/*
 * Shows the chats of one chat identity, newest message first, and rebuilds the list whenever
 * either of two sticky event-bus events changes: the provider's chat list or its chat history.
 * Each rebuild picks that identity's cells from the list event and copies them. It then overlays
 * the last message text, time and profile image from the matching history subscription, sorts the
 * cells by timestamp and swaps them into mChatList, which the inner adapter reads by position.
 * Events are received only between onResume (sticky registration, which replays the latest of
 * both) and onPause. A tap opens the chat; a pending share is first sent into that chat and then
 * cleared.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.Events.EventChatProviderGetHistoryFromServerCommand;
import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatHistoryUpdated;
import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatListUpdated;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatSubscription;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The chats of the current chat identity, newest first, drawn from the chat provider's sticky
 * list and history events. Tapping a chat opens it; when an object is waiting to be shared (see
 * setImmediateShareValue), the share is sent into the tapped chat first.
 */
public class PrototypeChatListFragment extends Fragment {
    private static final String TAG = "PrototypeChatListFragment";
    /**
     * Bundle keys that keep the pending share across recreation; onCreate reads them back before
     * it falls back to the host's intent.
     */
    private static final String KEY_SHARE_VALUE = "PrototypeChatListFragment.share_now";
    private static final String KEY_SHARE_TYPE = "PrototypeChatListFragment.share_now_type";

    /**
     * Menu item ids added in onCreateOptionsMenu and matched in onOptionsItemSelected, in the same
     * switch as android.R.id.home.
     */
    final int ACTIONBAR_MENU_NEW_GROUP = 101;
    final int ACTIONBAR_MENU_INVITES = 102;

    /**
     * Cells as the provider makes them, read with the EventStickyChatProviderChatListUpdated
     * offsets.
     */
    private ArrayList<ArrayList<String>> mChatList;
    private ChatListAdapter mAdapter;
    /**
     * Null whenever no view exists (cleared in onDestroyView), which is why showEmptyText checks
     * it.
     */
    private TextView mEmptyText;
    private SharedDateFormatter mSharedDateFormatter;

    private String mShareImmediateValue;
    /**
     * Resolved only in onCreate and only when a share value is present; it is left as it is after
     * the share is sent, so mShareImmediateValue alone marks a pending share.
     */
    private String mShareImmediateType;

    /**
     * Id of a business, deal or event to share into the next chat picked; its type comes with the
     * host's intent as "share_now_type" (a business when absent).
     */
    public void setImmediateShareValue(String immediateShareValue) {
        // Takes effect only if set before onCreate runs, since onCreate resolves the share type; a
        // restored instance state replaces this value.
        mShareImmediateValue = immediateShareValue;
    }

    /**
     * A new list is combined with whatever history is currently sticky, possibly none, so either
     * event alone refreshes the view.
     */
    public void onEventMainThread(EventStickyChatProviderChatListUpdated event) {
        refreshChatList(event, EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatHistoryUpdated.class));
    }

    /**
     * The history event carries the newest message of each chat, which the list cells only get
     * when the provider rebuilds them.
     */
    public void onEventMainThread(EventStickyChatProviderChatHistoryUpdated event) {
        // getStickyEvent gives null until the provider has posted a list, and refreshChatList then
        // leaves the shown cells alone.
        refreshChatList(EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatListUpdated.class), event);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so onCreateOptionsMenu is called and the new-group and invites items reach the
        // bar.
        setHasOptionsMenu(true);
        // Saved values win over anything setImmediateShareValue set, so a share already sent
        // (saved as null) stays sent after recreation.
        if (savedInstanceState != null) {
            mShareImmediateValue = savedInstanceState.getString(KEY_SHARE_VALUE);
            mShareImmediateType = savedInstanceState.getString(KEY_SHARE_TYPE);
        }
        // Example: share_now present and share_now_type missing gives type "Business"; with no
        // share value the type stays null and nothing reads it.
        if ((mShareImmediateValue != null) && (mShareImmediateType == null)) {
            mShareImmediateType = getActivity().getIntent().getStringExtra("share_now_type");
            if (mShareImmediateType == null) {
                mShareImmediateType = "Business";
            }
        }
        // The list and adapter are made here rather than in onCreateView, so they outlive view
        // recreation and the new RecyclerView is handed the same adapter and data.
        mChatList = new ArrayList<ArrayList<String>>();
        mSharedDateFormatter = new SharedDateFormatter(getActivity());
        mAdapter = new ChatListAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prototype_chat_list, container, false);

        // Inside the home screen the host's bar is used.
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        if (getActivity() instanceof PrototypeChatListActivity) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(
                    (mShareImmediateValue != null) ? R.string.chat_list_share_title : R.string.chat);
        } else {
            toolbar.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.chat_list_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(mAdapter);

        mEmptyText = (TextView) v.findViewById(R.id.chat_list_empty_text);
        mEmptyText.setText(R.string.chat_list_empty);
        // Uses whatever mChatList already holds, so a recreated view shows the empty text only if
        // no chats are known yet.
        showEmptyText();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The current sticky list and history arrive right away.
        EventBus.getDefault().registerSticky(this);
        // The provider fetches the history at most every 30 seconds.
        EventBus.getDefault().post(new EventChatProviderGetHistoryFromServerCommand());
    }

    @Override
    public void onPause() {
        // Unregistering before super stops events from reaching a paused fragment; onResume
        // re-registers sticky, which replays the latest list and history.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null value saved after the share was sent records that nothing is pending.
        outState.putString(KEY_SHARE_VALUE, mShareImmediateValue);
        outState.putString(KEY_SHARE_TYPE, mShareImmediateType);
    }

    @Override
    public void onDestroyView() {
        // Dropping the reference lets showEmptyText skip the UI while the fragment exists without
        // a view.
        mEmptyText = null;
        super.onDestroyView();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Orders 1 and 2 put new group before invites.
        menu.add(0, ACTIONBAR_MENU_NEW_GROUP, 1, R.string.chat_list_new_group);
        menu.add(0, ACTIONBAR_MENU_INVITES, 2, R.string.chat_list_invites);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as handled; only unknown ids and Up outside the standalone activity are passed to
        // the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case ACTIONBAR_MENU_NEW_GROUP:
                startActivityForResult(new Intent(getActivity(), ChatGroupInviteListActivity.class), 0);
                break;
            case ACTIONBAR_MENU_INVITES:
                startActivityForResult(new Intent(getActivity(), InviteListActivity.class), 0);
                break;
            case android.R.id.home:
                // Up closes the standalone list; inside another host the superclass handles the
                // item.
                if (getActivity() instanceof PrototypeChatListActivity) {
                    getActivity().finish();
                } else {
                    handled = super.onOptionsItemSelected(item);
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Rebuilds the shown cells for the current chat identity from the list event, with the newest
     * message of each chat taken from the history event.
     */
    private void refreshChatList(EventStickyChatProviderChatListUpdated listEvent, EventStickyChatProviderChatHistoryUpdated historyEvent) {
        // A missing or failed list event, a missing map or a detached fragment changes nothing,
        // and the previous cells stay on screen.
        if ((listEvent == null) || !listEvent.mFlagOK || (listEvent.mChatListCellInfoByChatUserIdType == null) || (getActivity() == null)) {
            return;
        }
        // Map keys are id and type joined as strings, e.g. id "42" and type "User" give "42User";
        // when there is no id or the key has no entry, the provider's primary identity is used
        // instead.
        String chatUserId = PrototypeChatFragment.defaultChatUserId(getActivity());
        String chatUserType = PrototypeChatFragment.defaultChatUserType(getActivity());
        String hashKey = chatUserId + chatUserType;
        if ((chatUserId == null) || !listEvent.mChatListCellInfoByChatUserIdType.containsKey(hashKey)) {
            hashKey = listEvent.mChatUserIdPrimary + listEvent.mChatUserTypePrimary;
        }

        ArrayList<ArrayList<String>> newList = new ArrayList<ArrayList<String>>();
        // Can still be null for the primary key, which leaves newList empty and shows the empty
        // text.
        ArrayList<ArrayList<String>> cells = listEvent.mChatListCellInfoByChatUserIdType.get(hashKey);
        if (cells != null) {
            // The provider changes these lists on its own thread; copies are kept here.
            for (ArrayList<String> cell : new ArrayList<ArrayList<String>>(cells)) {
                // Only cells long enough to hold the timestamp offset are kept; each is copied, so
                // the overlay below never writes into the provider's lists.
                if ((cell != null) && (cell.size() > EventStickyChatProviderChatListUpdated.lastMsgTimeStampOffset)) {
                    newList.add(new ArrayList<String>(cell));
                }
            }
        }

        ArrayList<ModelChatSubscription> subscriptions = null;
        // History is optional: without a usable history event the cells keep the provider's own
        // text, time and image.
        if ((historyEvent != null) && historyEvent.mFlagOK && (historyEvent.mChatSubscriptions != null)) {
            subscriptions = historyEvent.mChatSubscriptions.get(hashKey);
        }
        if (subscriptions != null) {
            ArrayList<ModelChatSubscription> subscriptionCopy = new ArrayList<ModelChatSubscription>(subscriptions);
            // Each cell takes the first subscription with the same channel id and stops searching
            // there; cells with no match keep their values.
            for (ArrayList<String> cell : newList) {
                String channelId = cell.get(EventStickyChatProviderChatListUpdated.channelIdOffset);
                for (ModelChatSubscription mcs : subscriptionCopy) {
                    if ((mcs != null) && (channelId != null) && channelId.equals(mcs.getChannelId())) {
                        // A last message time of 0 leaves text and time unchanged, while a present
                        // profile is still applied to the image column.
                        if (mcs.getLastMsgTime() != 0) {
                            cell.set(EventStickyChatProviderChatListUpdated.lastMsgTextOffset, mcs.getLastMsgText());
                            cell.set(EventStickyChatProviderChatListUpdated.lastMsgTimeStampOffset, String.valueOf(mcs.getLastMsgTime()));
                        }
                        if (mcs.getLastUserProfile() != null) {
                            cell.set(EventStickyChatProviderChatListUpdated.imageIndexOffset, mcs.getLastUserProfile());
                        }
                        break;
                    }
                }
            }
        }

        // newest message first
        Collections.sort(newList, new Comparator<ArrayList<String>>() {
            @Override
            public int compare(ArrayList<String> o1, ArrayList<String> o2) {
                long t1 = cellTime(o1);
                long t2 = cellTime(o2);
                // Plain comparisons instead of subtracting longs avoid overflow when the
                // difference is cast to int. Equal times keep their order because Collections.sort
                // is stable. Cells whose time can't be parsed count as 0 and sink to the end.
                return (t1 < t2) ? 1 : ((t1 > t2) ? -1 : 0);
            }
        });

        // Replaced in place because the adapter reads mChatList directly; the adapter and the
        // empty text are then refreshed together.
        mChatList.clear();
        mChatList.addAll(newList);
        mAdapter.notifyDataSetChanged();
        showEmptyText();
    }

    private static long cellTime(ArrayList<String> cell) {
        // Any failure (null text, non-number) yields 0, which sorts last and shows no time; the
        // value is in seconds, as onBindViewHolder passes it to getStringTimeStampFromSeconds.
        try {
            return Long.valueOf(cell.get(EventStickyChatProviderChatListUpdated.lastMsgTimeStampOffset));
        } catch (Exception e) {
            return 0;
        }
    }

    private void showEmptyText() {
        if (mEmptyText != null) {
            mEmptyText.setVisibility(mChatList.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sends the waiting share, if any, into the chat, then opens it. A list opened only to share
     * closes behind the chat.
     */
    private void openChat(int position) {
        // getAdapterPosition gives NO_POSITION (-1) while the layout is changing, and the list may
        // have shrunk since the tap; both cases are ignored.
        if ((position < 0) || (position >= mChatList.size())) {
            return;
        }
        SfxHelper.playButtonClick();
        ArrayList<String> cell = mChatList.get(position);
        String channelId = cell.get(EventStickyChatProviderChatListUpdated.channelIdOffset);
        String channelName = cell.get(EventStickyChatProviderChatListUpdated.nameIndexOffset);

        boolean sharedFlag = false;
        // Sent through PrototypeChatFragment.shareInChat with the resolved type; a null message
        // means failure, so the chat stays closed and the share stays pending for another tap.
        if (mShareImmediateValue != null) {
            ModelChatMessage mcm = PrototypeChatFragment.shareInChat(getActivity(), channelId, null, null,
                    mShareImmediateType, mShareImmediateValue, null, null, null);
            if (mcm == null) {
                Toast.makeText(getActivity(), R.string.chat_share_failed, Toast.LENGTH_SHORT).show();
                return;
            }
            // Cleared only on success, so one share goes into exactly one chat.
            mShareImmediateValue = null;
            sharedFlag = true;
        }

        Intent i = new Intent(getActivity(), PrototypeChatActivity.class);
        i.putExtra("PrototypeChatActivity.channel", channelId);
        // An empty or missing name is left out of the intent.
        if ((channelName != null) && (channelName.length() > 0)) {
            i.putExtra("PrototypeChatActivity.channel_name", channelName);
        }
        startActivityForResult(i, 0);

        // Closes only a standalone list that actually sent a share; a plain tap leaves the list
        // underneath the chat.
        if (sharedFlag && (getActivity() instanceof PrototypeChatListActivity)) {
            getActivity().finish();
        }
    }

    /**
     * Holds no data of its own: it reads mChatList by position, so each rebuild has to call
     * notifyDataSetChanged.
     */
    private class ChatListAdapter extends RecyclerView.Adapter<ChatListAdapter.ViewHolder> {

        @Override
        public int getItemCount() {
            return mChatList.size();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_prototype_chat_list, parent, false));
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            ArrayList<String> cell = mChatList.get(position);
            holder.mNameText.setText(cell.get(EventStickyChatProviderChatListUpdated.nameIndexOffset));
            holder.mLastMessageText.setText(cell.get(EventStickyChatProviderChatListUpdated.lastMsgTextOffset));

            long time = cellTime(cell);
            // Time 0 (unknown or unparsable) shows blank; anything else is formatted from seconds
            // by SharedDateFormatter.
            holder.mTimeText.setText((time > 0) ? mSharedDateFormatter.getStringTimeStampFromSeconds(time, false) : "");

            String profileUrl = cell.get(EventStickyChatProviderChatListUpdated.imageIndexOffset);
            // The image column can hold the subscription's last user profile after the overlay; an
            // empty value clears the image, so a recycled row doesn't keep an old picture.
            if ((profileUrl != null) && (profileUrl.length() > 0)) {
                ImageLoader.getInstance().displayImage(profileUrl, holder.mImageView);
            } else {
                holder.mImageView.setImageDrawable(null);
            }
        }

        class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            private ImageView mImageView;
            private TextView mNameText;
            private TextView mLastMessageText;
            private TextView mTimeText;

            ViewHolder(View view) {
                super(view);
                mImageView = (ImageView) view.findViewById(R.id.list_item_chat_list_image);
                mNameText = (TextView) view.findViewById(R.id.list_item_chat_list_name);
                mLastMessageText = (TextView) view.findViewById(R.id.list_item_chat_list_last_message);
                mTimeText = (TextView) view.findViewById(R.id.list_item_chat_list_time);
                view.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time rather than bind time, so rows that moved
                // after a re-sort still open the right chat.
                openChat(getAdapterPosition());
            }
        }
    }
}
