/*
 * Runs one chat channel's screen. onResume asks ChatServerIntentService for the channel's latest
 * 50 stored messages, which arrive in the sticky EventStickyProcessingChatChannelFinished and
 * replace mMessages. Provider events then add, replace or remove single rows, found by local id or
 * UUID through findMessage. Outgoing text, shares, member notices and photos are built by
 * newSendCommand and saved locally by saveOutgoingMessage, then shown at once with addMessage.
 * EventUpdateOutgoingMessage later merges their delivery state, and photos wait for
 * EventChatUploadFinished. Three flags gate event handling: mResumedFlag lets the channel be
 * marked viewed only while visible, mAwaitingShareFlag limits share picks to this screen's picker,
 * and mLeavingFlag limits leave answers to its own request. mMessages is the adapter's list, so
 * each change is followed by the matching notify call.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.wellano.android.solomo.app.ChatServerIntentService;
import com.wellano.android.solomo.app.Database.SolomoChatMessageTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatStreamTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Events.EventChannelNameChangedFinished;
import com.wellano.android.solomo.app.Events.EventChatMessageIdentify;
import com.wellano.android.solomo.app.Events.EventChatProviderChatMessageReceived;
import com.wellano.android.solomo.app.Events.EventChatProviderLeaveGroupFinished;
import com.wellano.android.solomo.app.Events.EventChatProviderLeaveGroupRequest;
import com.wellano.android.solomo.app.Events.EventChatProviderOtherUserTyping;
import com.wellano.android.solomo.app.Events.EventChatUploadFinished;
import com.wellano.android.solomo.app.Events.EventPhotoUploadError;
import com.wellano.android.solomo.app.Events.EventSendMessageCommand;
import com.wellano.android.solomo.app.Events.EventShareInChatSelected;
import com.wellano.android.solomo.app.Events.EventStickyChatProviderChatListUpdated;
import com.wellano.android.solomo.app.Events.EventStickyProcessingChatChannelFinished;
import com.wellano.android.solomo.app.Events.EventUIHasViewedChannel;
import com.wellano.android.solomo.app.Events.EventUpdateOutgoingMessage;
import com.wellano.android.solomo.app.Models.ModelChatMessage;
import com.wellano.android.solomo.app.Models.ModelChatStream;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiConstant;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One conversation. Shows the channel's messages (loaded by ChatServerIntentService into the sticky
 * EventStickyProcessingChatChannelFinished) with ChatRecyclerMessageAdapter, keeps them current
 * from the chat provider's events, sends text, shares and photos, shows the other side typing,
 * marks the channel viewed, and leads to the member, rename and leave actions.
 */
public class PrototypeChatFragment extends Fragment
        implements ChatRecyclerMessageAdapter.OnItemClickListener, PhotoPreviewUploadInterface {
    private static final String TAG = "PrototypeChatFragment";

    /**
     * Used as request codes for the member screens, which hand them back as result codes:
     * REQUEST_CODE after a member was added (AddContactChatActivity, ChatMemberInfoActivity),
     * REQUEST_CODE_DELETE after one was removed (DeleteContactChatActivity).
     */
    public static final int REQUEST_CODE = 1;
    public static final int REQUEST_CODE_DELETE = 2;

    /**
     * These argument keys differ from the activity's extras; PrototypeChatActivity hands the
     * extras over through newInstance.
     */
    private static final String ARG_CHANNEL_ID = "PrototypeChatFragment.channel";
    private static final String ARG_CHANNEL_NAME = "PrototypeChatFragment.channel_name";
    private static final String ARG_TARGET_USER_ID = "PrototypeChatFragment.target_user_id";
    private static final String ARG_TARGET_USER_TYPE = "PrototypeChatFragment.target_user_type";
    /**
     * The flag goes into the saved state so that a share picked after the screen was recreated is
     * still taken.
     */
    private static final String KEY_AWAITING_SHARE = "PrototypeChatFragment.awaiting_share";

    /**
     * Row limit of the local message query.
     */
    private static final int NUMBER_OF_MESSAGES = 50;
    /**
     * The typing line hides this many milliseconds after the latest typing event.
     */
    private static final long TYPING_DISPLAY_MS = 4000;

    /**
     * Menu item ids that onOptionsItemSelected switches on; onCreateOptionsMenu gives them the
     * display order 1 to 7.
     */
    final int ACTIONBAR_MENU_MEMBERS = 201;
    final int ACTIONBAR_MENU_ADD_MEMBER = 202;
    final int ACTIONBAR_MENU_REMOVE_MEMBER = 203;
    final int ACTIONBAR_MENU_RENAME = 204;
    final int ACTIONBAR_MENU_SEND_PHOTO = 205;
    final int ACTIONBAR_MENU_SHARE_SAVED = 206;
    final int ACTIONBAR_MENU_LEAVE = 207;

    /**
     * Every event handler filters on this through isThisChannel. With no channel, onCreate
     * finishes the activity.
     */
    private String mChannelId;
    /**
     * Taken from the argument, then from lookupChannelName, and later from rename events; while it
     * is null, the title shows the generic chat string.
     */
    private String mChannelName;
    /**
     * The identity this conversation is held as: the notification's target (an employee identity)
     * when given, otherwise the stored chat identity.
     */
    private String mChatUserId;
    /**
     * Always set together with mChatUserId in onCreate, so an id is never paired with another
     * identity's type.
     */
    private String mChatUserType;

    /**
     * The adapter's own list. Every change must be followed by the matching notify call, or the
     * view and the list drift apart.
     */
    private ArrayList<ModelChatMessage> mMessages;
    private ChatRecyclerMessageAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private TextView mTypingText;
    private EditText mMessageEditText;
    /**
     * Created in onCreate on the main thread, so the hide runnable runs there too.
     */
    private Handler mHandler;

    /**
     * True between onResume and onPause; only then do loads and received messages mark the channel
     * viewed.
     */
    private boolean mResumedFlag;
    /**
     * Set when this screen opened a share picker; only then is EventShareInChatSelected taken.
     */
    private boolean mAwaitingShareFlag;
    /**
     * Set by leaveChat and cleared by the first matching answer.
     */
    private boolean mLeavingFlag;

    private final Runnable mHideTypingRunnable = new Runnable() {
        @Override
        public void run() {
            // The typing view is nulled in onDestroyView, so a run that was already queued finds
            // nothing to hide.
            if (mTypingText != null) {
                mTypingText.setVisibility(View.GONE);
            }
        }
    };

    /**
     * The values travel in the arguments, so a fragment recreated by the system gets them back in
     * onCreate.
     */
    public static PrototypeChatFragment newInstance(String channelId, String channelName, String targetUserId, String targetUserType) {
        Bundle args = new Bundle();
        args.putString(ARG_CHANNEL_ID, channelId);
        args.putString(ARG_CHANNEL_NAME, channelName);
        args.putString(ARG_TARGET_USER_ID, targetUserId);
        args.putString(ARG_TARGET_USER_TYPE, targetUserType);
        PrototypeChatFragment fragment = new PrototypeChatFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //----------------------------------------------------------------------------------------
    // sending, shared with PrototypeChatListFragment
    //----------------------------------------------------------------------------------------

    static String defaultChatUserId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The chat identity falls back to the plain user id, and is null when neither is stored.
        return prefs.getString("chat_user_id", prefs.getString("id", null));
    }

    static String defaultChatUserType(Context context) {
        // Without a stored type, "User" is assumed.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("chat_user_type", "User");
    }

    /**
     * Builds the send command for one message. Returns null while signed out or without a channel:
     * the backend request cannot carry a missing value, and ChatServerIntentService would retry it
     * forever.
     */
    static EventSendMessageCommand newSendCommand(Context context, String channelId, String chatUserId,
                                                  String chatUserType, String messageType, String body) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String token = prefs.getString("remember_token", null);
        String userId = prefs.getString("id", null);
        // A null result tells every caller to send nothing.
        if ((token == null) || (userId == null) || (channelId == null) || (chatUserId == null) || (chatUserType == null)) {
            return null;
        }
        EventSendMessageCommand event = new EventSendMessageCommand();
        event.mToken = token;
        event.mUserId = userId;
        event.mChannelId = channelId;
        event.mChatUserId = chatUserId;
        event.mChatUserType = chatUserType;
        // The sender name tries chat_user_name, then username, then falls back to an empty string.
        event.mChatUserName = prefs.getString("chat_user_name", prefs.getString("username", ""));
        event.mChatUserProfile = prefs.getString("chat_user_profile", "");
        event.mMessageType = messageType;
        // A null body is sent as an empty string.
        event.mMessageBody = (body != null) ? body : "";
        return event;
    }

    /**
     * Saves the message in the local table (state "saved locally") and, when sendNowFlag is set,
     * hands it to ChatServerIntentService, which posts it to the backend and answers with
     * EventUpdateOutgoingMessage. Returns the saved message, or null if the save failed.
     */
    static ModelChatMessage saveOutgoingMessage(Context context, EventSendMessageCommand event, boolean sendNowFlag) {
        SolomoChatMessageTableAdapter scmta = new SolomoChatMessageTableAdapter(context.getApplicationContext());
        // The table adapter returns the saved row, or null when the save failed.
        ModelChatMessage mcm = scmta.saveOutgoingMessage(event);
        if (mcm != null) {
            // The command now carries the row's local id and UUID, the two keys findMessage
            // matches later updates on.
            event.mLocalId = mcm.getId();
            event.mUUID = mcm.getUUID();
            // Photos pass false: their row waits until the upload fills in the photo.
            if (sendNowFlag) {
                ChatServerIntentService.startActionMiServerSaveChatMessage(context.getApplicationContext(), event);
            }
        }
        return mcm;
    }

    /**
     * Sends a share (type "s" with s_id and s_type) into a channel. A null chat user means the
     * stored chat identity. Returns the saved message, or null when nothing was sent.
     */
    static ModelChatMessage shareInChat(Context context, String channelId, String chatUserId, String chatUserType,
                                        String shareType, String shareId, String shareDesc, String shareImgUrl,
                                        String shareUUID) {
        // A share missing its type or id sends nothing.
        if ((shareType == null) || (shareId == null)) {
            return null;
        }
        // Only the id is checked: a null id replaces both the id and the type with the stored
        // identity.
        if (chatUserId == null) {
            chatUserId = defaultChatUserId(context);
            chatUserType = defaultChatUserType(context);
        }
        // The description also serves as the message body.
        EventSendMessageCommand event = newSendCommand(context, channelId, chatUserId, chatUserType,
                SolomoApiConstant.CHAT_TYPE_SHARE, shareDesc);
        if (event == null) {
            return null;
        }
        event.mShareType = shareType;
        event.mShareId = shareId;
        event.mShareDesc = shareDesc;
        event.mShareImgUrl = shareImgUrl;
        event.mShareUUID = shareUUID;
        return saveOutgoingMessage(context, event, true);
    }

    //----------------------------------------------------------------------------------------
    // events
    //----------------------------------------------------------------------------------------

    /**
     * The channel's stored messages, oldest first. Results for other channels are ignored.
     */
    public void onEventMainThread(EventStickyProcessingChatChannelFinished event) {
        // Only successful loads for this channel that carry a list are used.
        if (event.mOKFlag && isThisChannel(event.mChannelId) && (event.mChatMessages != null)) {
            // The list is replaced as a whole, so rows added since the load started give way to
            // the stored ones.
            mMessages.clear();
            mMessages.addAll(event.mChatMessages);
            mAdapter.notifyDataSetChanged();
            scrollToBottom();
            // Loads that arrive while paused do not mark the channel viewed; the next onResume
            // loads again.
            if (mResumedFlag) {
                markChannelViewed();
            }
        }
    }

    /**
     * A message from another member. The provider does not post our own echoes.
     */
    public void onEventMainThread(EventChatProviderChatMessageReceived event) {
        ModelChatMessage mcm = event.mModelChatMessage;
        if ((mcm == null) || !isThisChannel(event.mChannelId)) {
            return;
        }
        // Share fields are prepared before the row is matched or shown, as on the other paths that
        // take a message from outside.
        mcm.prepShareExtras();
        // Received messages are matched by UUID alone (local id -1); an already shown copy is
        // replaced, otherwise the message is appended.
        int index = findMessage(-1, mcm.getUUID());
        if (index >= 0) {
            mMessages.set(index, mcm);
            mAdapter.notifyItemChanged(index);
        } else {
            addMessage(mcm);
        }
        // Cancelling the queued hide and running it at once removes the typing line as soon as
        // that person's message lands.
        mHandler.removeCallbacks(mHideTypingRunnable);
        mHideTypingRunnable.run();
        if (mResumedFlag) {
            markChannelViewed();
        }
    }

    /**
     * The server's full copy of a received share replaces the one built from the push.
     */
    public void onEventMainThread(EventChatMessageIdentify event) {
        ModelChatMessage mcm = event.mChatMessage;
        if ((mcm == null) || !isThisChannel(mcm.getChannelId())) {
            return;
        }
        // Only a message already shown is replaced; one that is not on screen is ignored.
        int index = findMessage(-1, mcm.getUUID());
        if (index >= 0) {
            mMessages.set(index, mcm);
            mAdapter.notifyItemChanged(index);
        }
    }

    /**
     * Progress of one of our messages: the new state is merged into the shown one, and the server's
     * copy replaces it when the event carries it.
     */
    public void onEventMainThread(EventUpdateOutgoingMessage event) {
        // Matches by local id first, then by UUID; an update for a message not on screen is
        // dropped.
        int index = findMessage(event.mLocalId, event.mUUID);
        if (index < 0) {
            return;
        }
        ModelChatMessage current = mMessages.get(index);
        int state = current.getOutgoingState();
        // State bits are added to the current ones with OR and never cleared; once a message is
        // complete its state no longer changes.
        if (event.mSetStateFlag && (state != ModelChatMessage.STATE_OUTGOING_COMPLETE)) {
            state |= event.mNewState;
        }
        ModelChatMessage updated = current;
        // The server copy is used only when it names its sender id and type; otherwise the shown
        // object stays and only its state changes.
        if (event.mSetWholeMessageFlag && (event.mChatMessage != null)
                && (event.mChatMessage.getSenderId() != null) && (event.mChatMessage.getSenderType() != null)) {
            updated = event.mChatMessage;
            updated.prepShareExtras();
        }
        // The merged state is written to whichever object is kept, so a server copy does not lose
        // the progress already shown.
        updated.setOutgoingState(state);
        mMessages.set(index, updated);
        mAdapter.notifyItemChanged(index);
    }

    public void onEventMainThread(EventChatProviderOtherUserTyping event) {
        // Typing events are ignored while there is no view, and for other channels.
        if ((mTypingText == null) || !isThisChannel(event.mChannelId)) {
            return;
        }
        mTypingText.setText(event.mDisplayText);
        mTypingText.setVisibility(View.VISIBLE);
        // Each typing event restarts the timer, so the line stays up until 4 seconds after the
        // latest one.
        mHandler.removeCallbacks(mHideTypingRunnable);
        mHandler.postDelayed(mHideTypingRunnable, TYPING_DISPLAY_MS);
    }

    public void onEventMainThread(EventChannelNameChangedFinished event) {
        if (isThisChannel(event.mChannelId)) {
            // The new name is stored and the title redrawn; the name the member screens receive
            // also comes from this field.
            mChannelName = event.mNewName;
            showTitle();
        }
    }

    /**
     * Only answers our own leave request; the add and remove member requests post this event on
     * failure too.
     */
    public void onEventMainThread(EventChatProviderLeaveGroupFinished event) {
        if (!mLeavingFlag || !isThisChannel(event.mChannelId)) {
            return;
        }
        // The flag is cleared first, so only the first matching answer is acted on.
        mLeavingFlag = false;
        if (event.mOKFlag) {
            // A successful leave closes the screen; a failure keeps it open with a short notice.
            getActivity().finish();
        } else {
            Toast.makeText(getActivity(), R.string.chat_leave_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * An object picked in the share picker that this screen opened.
     */
    public void onEventMainThread(EventShareInChatSelected event) {
        if (!mAwaitingShareFlag) {
            return;
        }
        // The flag is cleared first, so one pick sends only one share.
        mAwaitingShareFlag = false;
        // The share goes out as this screen's identity, which may be an employee identity rather
        // than the stored one.
        ModelChatMessage mcm = shareInChat(getActivity(), mChannelId, mChatUserId, mChatUserType, event.mShareType,
                event.mShareId, event.mShareOptionalDescription, event.mShareImgUrl, event.mShareUUID);
        if (mcm != null) {
            addMessage(mcm);
        }
    }

    /**
     * A photo of ours finished uploading; the provider has stored its link and sends the message.
     */
    public void onEventMainThread(EventChatUploadFinished event) {
        ModelChatMessage mcm = event.mcmUpdated;
        if ((mcm == null) || !isThisChannel(mcm.getChannelId())) {
            return;
        }
        // Matched by local id or UUID; the updated copy replaces the pending row.
        int index = findMessage(mcm.getId(), mcm.getUUID());
        if (index >= 0) {
            mMessages.set(index, mcm);
            mAdapter.notifyItemChanged(index);
        }
    }

    /**
     * The provider deletes the pending photo message when its upload fails.
     */
    public void onEventMainThread(EventPhotoUploadError event) {
        // Only chat photos ("ci") with a local message id for this channel are removed; the id
        // arrives as a string.
        if ("ci".equals(event.mPhotoType) && (event.mLocalMsgId != null) && isThisChannel(event.mChannelId)) {
            removeMessage(event.mLocalMsgId);
        }
    }

    //----------------------------------------------------------------------------------------
    // lifecycle
    //----------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            mChannelId = args.getString(ARG_CHANNEL_ID);
            mChannelName = args.getString(ARG_CHANNEL_NAME);
            mChatUserId = args.getString(ARG_TARGET_USER_ID);
            mChatUserType = args.getString(ARG_TARGET_USER_TYPE);
        }
        // If either value is missing, both come from the stored identity.
        if ((mChatUserId == null) || (mChatUserType == null)) {
            mChatUserId = defaultChatUserId(getActivity());
            mChatUserType = defaultChatUserType(getActivity());
        }
        // Runs after the identity is resolved, because lookupChannelName looks the chat list up by
        // id and type.
        if (mChannelName == null) {
            mChannelName = lookupChannelName();
        }
        // Restores the share flag after the screen was recreated.
        if (savedInstanceState != null) {
            mAwaitingShareFlag = savedInstanceState.getBoolean(KEY_AWAITING_SHARE);
        }

        mHandler = new Handler();
        mMessages = new ArrayList<ModelChatMessage>();
        // The adapter shares mMessages; this fragment receives its row taps through
        // onListItemClick.
        mAdapter = new ChatRecyclerMessageAdapter(getActivity(), mMessages, this);
        mAdapter.setActivity(getActivity());

        if (mChannelId == null) {
            Log.i(TAG, "no channel to show");
            // finish does not stop this method, so registration still happens and onDestroy undoes
            // it.
            getActivity().finish();
        }

        // Registered for the whole life of the screen, so a share picked while the picker is on
        // top still arrives; the sticky message list is delivered right away.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_prototype_chat, container, false);

        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must follow setSupportActionBar; before that the activity has no action bar to title.
        showTitle();

        mRecyclerView = (RecyclerView) v.findViewById(R.id.chat_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // Stacking from the end keeps a short conversation against the bottom, next to the input
        // box.
        layoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        mTypingText = (TextView) v.findViewById(R.id.chat_typing_text);
        // Hidden until the first typing event for this channel arrives.
        mTypingText.setVisibility(View.GONE);

        mMessageEditText = (EditText) v.findViewById(R.id.chat_message_edit_text);
        Button sendButton = (Button) v.findViewById(R.id.chat_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is trimmed, so blank input is never sent; the box is cleared only when
                // sendText reports the message saved.
                String body = mMessageEditText.getText().toString().trim();
                if ((body.length() > 0) && sendText(body)) {
                    mMessageEditText.setText("");
                }
            }
        });

        // The sticky list delivered in onCreate can fill mMessages before the view exists, so the
        // scroll is done again here.
        scrollToBottom();
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before the load is requested, so its result already counts as seen.
        mResumedFlag = true;
        // The result arrives as EventStickyProcessingChatChannelFinished, which also marks the
        // channel viewed.
        if (mChannelId != null) {
            // Each resume reloads the channel, which also picks up messages that came in while
            // another screen was on top.
            ChatServerIntentService.startActionProcessChatMessages(getActivity().getApplicationContext(), mChannelId, NUMBER_OF_MESSAGES);
        }
    }

    @Override
    public void onPause() {
        // Cleared before super, so no later load marks the channel viewed while the screen is
        // hidden.
        mResumedFlag = false;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AWAITING_SHARE, mAwaitingShareFlag);
    }

    @Override
    public void onDestroyView() {
        // The queued hide is cancelled and the typing view dropped; typing events are then ignored
        // until a new view exists.
        mHandler.removeCallbacks(mHideTypingRunnable);
        mTypingText = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Pairs with registerSticky in onCreate; events keep arriving until here, also while the
        // view is gone.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    //----------------------------------------------------------------------------------------
    // menu
    //----------------------------------------------------------------------------------------

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are added in code, with no menu resource; the numbers 1 to 7 fix their order.
        menu.add(0, ACTIONBAR_MENU_MEMBERS, 1, R.string.chat_menu_members);
        menu.add(0, ACTIONBAR_MENU_ADD_MEMBER, 2, R.string.chat_menu_add_member);
        menu.add(0, ACTIONBAR_MENU_REMOVE_MEMBER, 3, R.string.chat_menu_remove_member);
        menu.add(0, ACTIONBAR_MENU_RENAME, 4, R.string.chat_menu_rename);
        menu.add(0, ACTIONBAR_MENU_SEND_PHOTO, 5, R.string.chat_menu_send_photo);
        menu.add(0, ACTIONBAR_MENU_SHARE_SAVED, 6, R.string.chat_menu_share_saved);
        menu.add(0, ACTIONBAR_MENU_LEAVE, 7, R.string.chat_menu_leave);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every case here handles its item, except the default, which asks the superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case ACTIONBAR_MENU_MEMBERS: {
                Intent i = new Intent(getActivity(), ChatMemberInfoActivity.class);
                i.putExtra(ChatMemberInfoActivity.LABEL_CHANNEL_ID, mChannelId);
                i.putExtra(ChatMemberInfoActivity.LABEL_CHANNEL_NAME, mChannelName);
                // The members screen also gets REQUEST_CODE, because it can add a member too and
                // returns that code when it does.
                startActivityForResult(i, REQUEST_CODE);
                break;
            }
            case ACTIONBAR_MENU_ADD_MEMBER: {
                Intent i = new Intent(getActivity(), AddContactChatActivity.class);
                i.putExtra(AddContactChatActivity.LABEL_CHANNEL_ID, mChannelId);
                startActivityForResult(i, REQUEST_CODE);
                break;
            }
            case ACTIONBAR_MENU_REMOVE_MEMBER: {
                Intent i = new Intent(getActivity(), DeleteContactChatActivity.class);
                i.putExtra(DeleteContactChatActivity.LABEL_CHANNEL_ID, mChannelId);
                // Removals use the second code, so onActivityResult announces them differently.
                startActivityForResult(i, REQUEST_CODE_DELETE);
                break;
            }
            case ACTIONBAR_MENU_RENAME: {
                // The new name comes back as EventChannelNameChangedFinished.
                ChatInfoDialogFragment channelFragment = new ChatInfoDialogFragment();
                channelFragment.setup(mChannelName, mChannelId);
                channelFragment.show(getActivity().getFragmentManager(), "chatInfo");
                break;
            }
            case ACTIONBAR_MENU_SEND_PHOTO:
                // The activity picks the photo (camera or library) and hands it to startPhotoShare.
                ((SingleFragmentActivity) getActivity()).takePhoto();
                break;
            case ACTIONBAR_MENU_SHARE_SAVED: {
                // The list posts EventShareInChatSelected for the picked business and closes.
                mAwaitingShareFlag = true;
                Intent i = new Intent(getActivity(), BusinessFavoriteListActivity.class);
                i.putExtra(BusinessFavoriteListActivity.LIST_MODE_KEY, BusinessFavoriteListActivity.MODE_SHARE_FAVORITES_VALUE);
                startActivityForResult(i, 0);
                break;
            }
            case ACTIONBAR_MENU_LEAVE:
                confirmLeave();
                break;
            // The home arrow closes the activity.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    private void confirmLeave() {
        // Leaving happens only after confirmation; the negative button just closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.chat_leave_confirm)
                .setPositiveButton(R.string.chat_menu_leave, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        leaveChat();
                    }
                })
                .setNegativeButton(R.string.start_not_now, null)
                .create()
                .show();
    }

    /**
     * The provider answers with EventChatProviderLeaveGroupFinished.
     */
    private void leaveChat() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        EventChatProviderLeaveGroupRequest request = new EventChatProviderLeaveGroupRequest();
        request.mChannelId = mChannelId;
        request.mUserId = prefs.getString("id", null);
        request.mToken = prefs.getString("remember_token", null);
        request.mFromChatUserId = mChatUserId;
        request.mFromChatUserType = mChatUserType;
        // The flag is set before the post, so even an answer delivered while the request is still
        // being posted is accepted.
        mLeavingFlag = true;
        EventBus.getDefault().post(request);
    }

    //----------------------------------------------------------------------------------------
    // results
    //----------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is checked, not the request code. Example: AddContactChatActivity
        // returning code 1 with "MESSAGE" = "Ana" sends "member added" text naming Ana.
        if ((resultCode == REQUEST_CODE) && (data != null)) {
            // AddContactChatActivity names the new member under "MESSAGE", ChatMemberInfoActivity
            // under LABEL_MEMBER.
            String name = data.getStringExtra("MESSAGE");
            if (name == null) {
                name = data.getStringExtra(ChatMemberInfoActivity.LABEL_MEMBER);
            }
            if (name != null) {
                // The member name is filled into the chat_member_added string and sent to everyone
                // in the channel.
                sendMemberMessage(getString(R.string.chat_member_added, name));
            }
        } else if ((resultCode == REQUEST_CODE_DELETE) && (data != null)) {
            String name = data.getStringExtra("MESSAGE");
            // Removals with an empty name are skipped.
            if ((name != null) && (name.length() > 0)) {
                sendMemberMessage(getString(R.string.chat_member_removed, name));
            }
        }
    }

    /**
     * A member change is told to the channel as a "Member" share, shown as a line of its own.
     */
    private void sendMemberMessage(String text) {
        EventSendMessageCommand event = newSendCommand(getActivity(), mChannelId, mChatUserId, mChatUserType,
                SolomoApiConstant.CHAT_TYPE_SHARE, text);
        if (event != null) {
            event.mShareType = SolomoApiConstant.SHARE_NEW_MEMBER;
            // The channel id stands as the share's object id for member notices.
            event.mShareId = mChannelId;
            ModelChatMessage mcm = saveOutgoingMessage(getActivity(), event, true);
            if (mcm != null) {
                addMessage(mcm);
            }
        }
    }

    //----------------------------------------------------------------------------------------
    // photo share
    //----------------------------------------------------------------------------------------

    /**
     * Stores a pending photo message, then opens the upload preview. After the upload
     * (PhotoRequestService, type "ci") the chat provider fills in the photo and sends the message;
     * cancelling the preview deletes it again.
     */
    void startPhotoShare(String localFilename, int fromLibraryFlag) {
        // Without a signed-in user or channel, no row is stored and no preview opens.
        EventSendMessageCommand event = newSendCommand(getActivity(), mChannelId, mChatUserId, mChatUserType,
                SolomoApiConstant.CHAT_TYPE_SHARE, "");
        if (event == null) {
            return;
        }
        event.mShareType = SolomoApiConstant.SHARE_TYPE_PHOTO;
        // replaced by the uploaded photo's id
        event.mShareId = "";
        // The local file shows in the row until the uploaded photo replaces it.
        event.mShareImgUrl = "file:///" + localFilename;
        // Saved but not sent; the provider sends it once the upload has finished.
        ModelChatMessage mcm = saveOutgoingMessage(getActivity(), event, false);
        if (mcm == null) {
            return;
        }
        addMessage(mcm);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The current display rotation is passed to the upload preview.
        int rotation = getActivity().getWindowManager().getDefaultDisplay().getRotation();
        PhotoPreviewUploadDialogFragment df = new PhotoPreviewUploadDialogFragment();
        // The local message id, as a string, ties the upload back to this row. The last stored
        // coordinates may be null, and this fragment is the cancel callback.
        df.setupShareUpload(UUID.randomUUID().toString(), event.mUserId, event.mToken, localFilename,
                prefs.getString("solomo.app.current_latitude", null), prefs.getString("solomo.app.current_longitude", null),
                rotation, 0, null, fromLibraryFlag, mChatUserId, mChatUserType, mChannelId,
                String.valueOf(mcm.getId()), this);
        df.show(getFragmentManager(), "photoupload");
    }

    @Override
    public void userCancelled(String localMsgId) {
        // Cancelling deletes both the stored row and the shown one.
        if (localMsgId != null) {
            new SolomoChatMessageTableAdapter(getActivity().getApplicationContext()).deleteChatMessage(localMsgId);
            removeMessage(localMsgId);
        }
    }

    //----------------------------------------------------------------------------------------
    // message taps open the shared object
    //----------------------------------------------------------------------------------------

    @Override
    public void onListItemClick(int position) {
        // Positions outside the list are ignored.
        if ((position < 0) || (position >= mMessages.size())) {
            return;
        }
        ModelChatMessage mcm = mMessages.get(position);
        String shareId = mcm.getShareId();
        // Only messages with a share id and share type open anything.
        if ((shareId == null) || (shareId.length() == 0) || (mcm.getShareType() == null)) {
            return;
        }
        // Type 1 opens the photo detail, 2 the deal, 3 the business and 4 the event; any other
        // type does nothing.
        switch (mcm.getEasyMsgType()) {
            case 1: {
                String senderName = "";
                String senderProfile = "";
                // The sender's name and profile link come from the local chat user table; they
                // stay empty when the sender is not found.
                SolomoChatUserTableAdapter.ChatUserCursor userCursor = new SolomoChatUserTableAdapter(getActivity().getApplicationContext())
                        .queryChatUsers(mcm.getSenderId(), mcm.getSenderType());
                if (userCursor != null) {
                    if (userCursor.getCount() > 0) {
                        userCursor.moveToFirst();
                        ModelChatUser mcu = userCursor.getModelChatUser();
                        if (mcu != null) {
                            senderName = mcu.getName();
                            senderProfile = mcu.getProfileUrl();
                        }
                    }
                    // The cursor is closed on both paths, whether or not it had rows.
                    userCursor.close();
                }
                // The server timestamp is used when set (nonzero), otherwise the local one.
                long timeStamp = (mcm.getServerTimeStamp() != 0) ? mcm.getServerTimeStamp() : mcm.getLocalTimeStamp();
                // PhotoDetailActivity reads the photo from these preferences.
                PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                        .putString(PhotoDetailActivity.PHOTO_DETAIL_ID_KEY, shareId)
                        .putString(PhotoDetailActivity.PHOTO_DETAIL_URL_KEY, mcm.getShareImgUrl())
                        .putString(PhotoDetailActivity.PHOTO_DETAIL_SENDER_NAME_KEY, senderName)
                        .putString(PhotoDetailActivity.PHOTO_DETAIL_SENDER_PROFILE_KEY, senderProfile)
                        .putString(PhotoDetailActivity.PHOTO_DETAIL_TIMESTAMP_KEY, String.valueOf(timeStamp))
                        .apply();
                Intent i = new Intent(getActivity(), PhotoDetailActivity.class);
                i.putExtra("callingActivity", PrototypeChatFragment.class.toString());
                startActivityForResult(i, 0);
                break;
            }
            case 2: {
                Intent i = new Intent(getActivity(), DealDetailActivity.class);
                i.putExtra(DealDetailActivity.DEAL_ID, shareId);
                // The deal screen also learns which channel the deal was shared in.
                i.putExtra(DealDetailActivity.SOURCE_CHANNEL_ID, mChannelId);
                startActivityForResult(i, 0);
                break;
            }
            case 3: {
                Intent i = new Intent(getActivity(), BusinessDetailActivity.class);
                i.putExtra("com.wellano.android.solomo.BUSINESS_ID", shareId);
                startActivityForResult(i, 0);
                break;
            }
            case 4: {
                Intent i = new Intent(getActivity(), EventDetailActivity.class);
                i.putExtra(EventDetailActivity.EVENT_ID, shareId);
                startActivityForResult(i, 0);
                break;
            }
            default:
                break;
        }
    }

    //----------------------------------------------------------------------------------------
    // helpers
    //----------------------------------------------------------------------------------------

    private boolean isThisChannel(String channelId) {
        // A null channel id matches nothing.
        return (mChannelId != null) && mChannelId.equals(channelId);
    }

    /**
     * Returns false when the command could not be built or saved; the typed text then stays in the
     * box.
     */
    private boolean sendText(String body) {
        EventSendMessageCommand event = newSendCommand(getActivity(), mChannelId, mChatUserId, mChatUserType,
                SolomoApiConstant.CHAT_TYPE_PLAIN_TEXT, body);
        if (event == null) {
            return false;
        }
        ModelChatMessage mcm = saveOutgoingMessage(getActivity(), event, true);
        if (mcm == null) {
            return false;
        }
        addMessage(mcm);
        return true;
    }

    private void addMessage(ModelChatMessage mcm) {
        mMessages.add(mcm);
        // New rows always go at the end, so the inserted position is the last index.
        mAdapter.notifyItemInserted(mMessages.size() - 1);
        scrollToBottom();
    }

    /**
     * Local ids are compared as strings, and only the first match is removed. Example: a row with
     * id 17 matches "17".
     */
    private void removeMessage(String localMsgId) {
        for (int idx = 0; idx < mMessages.size(); idx++) {
            if (String.valueOf(mMessages.get(idx).getId()).equals(localMsgId)) {
                mMessages.remove(idx);
                mAdapter.notifyItemRemoved(idx);
                return;
            }
        }
    }

    /**
     * Finds a shown message by local id (when positive) or by uuid; -1 when none matches.
     */
    private int findMessage(long localId, String uuid) {
        // Searches from the newest row backwards. A local id counts only when positive, and a UUID
        // only when non-empty. Example: findMessage(-1, "abc") matches by UUID alone.
        for (int idx = mMessages.size() - 1; idx >= 0; idx--) {
            ModelChatMessage mcm = mMessages.get(idx);
            if ((localId > 0) && (mcm.getId() == localId)) {
                return idx;
            }
            if ((uuid != null) && (uuid.length() > 0) && uuid.equals(mcm.getUUID())) {
                return idx;
            }
        }
        return -1;
    }

    private void scrollToBottom() {
        // Skipped when the list is empty or before the view exists.
        if ((mRecyclerView != null) && (mMessages.size() > 0)) {
            mRecyclerView.scrollToPosition(mMessages.size() - 1);
        }
    }

    private void showTitle() {
        // Events can call this while the fragment is detached, when there is no activity.
        if (getActivity() == null) {
            return;
        }
        ActionBar bar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (bar != null) {
            bar.setTitle((mChannelName != null) ? mChannelName : getString(R.string.chat));
        }
    }

    /**
     * Without a name extra, the chat list's name for the channel is used, then the stream's own.
     */
    private String lookupChannelName() {
        if (mChannelId == null) {
            return null;
        }
        // Looks the name up in the chat list's last sticky update.
        EventStickyChatProviderChatListUpdated listEvent = EventBus.getDefault().getStickyEvent(EventStickyChatProviderChatListUpdated.class);
        if ((listEvent != null) && (listEvent.mChatListCellInfoByChatUserIdType != null)) {
            // Cells are keyed by chat user id and type joined together, e.g. "12" and "User" give
            // "12User".
            ArrayList<ArrayList<String>> cells = listEvent.mChatListCellInfoByChatUserIdType.get(mChatUserId + mChatUserType);
            if (cells != null) {
                for (ArrayList<String> cell : new ArrayList<ArrayList<String>>(cells)) {
                    // Cells too short to hold a channel id are skipped.
                    if ((cell.size() > EventStickyChatProviderChatListUpdated.channelIdOffset)
                            && mChannelId.equals(cell.get(EventStickyChatProviderChatListUpdated.channelIdOffset))) {
                        String name = cell.get(EventStickyChatProviderChatListUpdated.nameIndexOffset);
                        // An empty name in the chat list falls through to the stream table.
                        if ((name != null) && (name.length() > 0)) {
                            return name;
                        }
                    }
                }
            }
        }
        String name = null;
        // Falls back to the stream table's row for this channel; if there is none, the name stays
        // null.
        SolomoChatStreamTableAdapter.ChatStreamCursor streamCursor = new SolomoChatStreamTableAdapter(getActivity().getApplicationContext()).queryChatStreams(mChannelId);
        if (streamCursor != null) {
            if (streamCursor.getCount() > 0) {
                streamCursor.moveToFirst();
                ModelChatStream stream = streamCursor.getModelChatStream();
                if (stream != null) {
                    name = stream.getName();
                }
            }
            streamCursor.close();
        }
        return name;
    }

    /**
     * Tells the provider (and through it the backend) that the channel was seen up to its newest
     * message.
     */
    private void markChannelViewed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String token = prefs.getString("remember_token", null);
        String userId = prefs.getString("id", null);
        // Without a session, channel or identity, nothing is posted.
        if ((token == null) || (userId == null) || (mChannelId == null) || (mChatUserId == null)) {
            return;
        }
        // Takes the newest message that has a UUID; when none has one, an empty string is sent.
        String lastUUID = "";
        for (int idx = mMessages.size() - 1; idx >= 0; idx--) {
            String uuid = mMessages.get(idx).getUUID();
            if ((uuid != null) && (uuid.length() > 0)) {
                lastUUID = uuid;
                break;
            }
        }
        EventUIHasViewedChannel event = new EventUIHasViewedChannel();
        event.mChannelId = mChannelId;
        // The current wall-clock time in milliseconds is sent along as the moment of viewing.
        event.mSystemTicks = System.currentTimeMillis();
        event.mLastMsgUUID = lastUUID;
        event.mChatUserId = mChatUserId;
        event.mChatUserType = mChatUserType;
        event.mToken = token;
        event.mUserId = userId;
        EventBus.getDefault().post(event);
    }
}
