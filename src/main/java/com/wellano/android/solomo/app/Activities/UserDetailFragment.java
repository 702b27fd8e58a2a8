/*
 * Shows the details of one person, who is either a registered chat user or a local address-book
 * contact, and offers actions for them: start a chat, invite them by email or SMS, or edit or
 * delete the local contact. setUser must run before the view is created. It stores the passed
 * values and loads mChatUser and the contact row from the database, and onCreateView then reads
 * those fields to decide which buttons and fields to show. The actions do no work in place. They
 * post EventBus events, start intent services or launch other apps, and log analytics when the
 * preferences hold both an id and a remember token.
 */
package com.wellano.android.solomo.app.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.wellano.android.solomo.app.ContactHelperIntentService;
import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoContactTableAdapter;
import com.wellano.android.solomo.app.Events.EventContactDeleteStarted;
import com.wellano.android.solomo.app.Events.EventContactUpdateStarted;
import com.wellano.android.solomo.app.Events.EventCreateGroupRequestStart;
import com.wellano.android.solomo.app.ExceptionReportingService;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.R;
import com.wellano.android.solomo.app.SfxHelper;
import com.wellano.android.solomo.app.UserAccountService;

import de.greenrobot.event.EventBus;

public class UserDetailFragment extends BaseFragment {
    private static final String TAG = "UserDetailFragment";

    private String mUserId;
    private String mUserType;
    private String mUserBio;
    private String mUserProfile;
    private String mUserName;
    private String mContactId;
    private String mLocalAddressBookId;
    private Toolbar toolbar;
    /**
     * Set only when the user id and type are both non-empty and the chat-user query returns a row.
     * When non-null, onCreateView uses the registered-user layout.
     */
    ModelChatUser mChatUser;
    /**
     * Contact row looked up by contact id. It stays null when no contact id was given or no row
     * matched.
     */
    private ModelAddressBookContactIntegrated mModelAddressBookContactIntegrated;

    /**
     * Stores the values first and then runs both database lookups, building each table adapter
     * from getActivity(), so the fragment should already have an activity when this is called.
     * Neither lookup clears a model left by an earlier call.
     */
    public void setUser(String userId, String userType, String bio,
                        String profile, String name,
                        String localAddressBookId,
                        String contactId) {
        mUserId = userId;
        mUserType = userType;
        mUserBio = bio;
        mUserProfile = profile;
        mUserName = name;
        mLocalAddressBookId = localAddressBookId;
        mContactId = contactId;
        SolomoChatUserTableAdapter scuta = new SolomoChatUserTableAdapter(getActivity());
        SolomoChatUserTableAdapter.ChatUserCursor userCursor = null;
        // An empty id or type, which is the case for a plain local contact, skips the query and
        // leaves userCursor null.
        if ((null != mUserId) &&
                (mUserId.length() > 0) &&
                (null != mUserType) &&
                (mUserType.length() > 0)) {
            userCursor = scuta.queryChatUsers(userId, userType);
        }
        if (null != userCursor) {
            // Only the first matching row is used, and the cursor is closed whether or not any row
            // was found.
            if (userCursor.getCount() > 0) {
                userCursor.moveToFirst();
                mChatUser = userCursor.getModelChatUser();
            }
            userCursor.close();
        }
        SolomoContactTableAdapter solomoContactTableAdapter = new SolomoContactTableAdapter(getActivity());
        // The contact lookup does not depend on the chat-user lookup, so both models can end up
        // set.
        if (null != mContactId) {
            // retrieve the contact here if possible
            SolomoContactTableAdapter.ContactCursor contactCursor = solomoContactTableAdapter.queryChatUsersByContactId(contactId);
            if (null != contactCursor) {
                if (contactCursor.getCount() > 0) {
                    contactCursor.moveToFirst();
                    mModelAddressBookContactIntegrated = contactCursor.getContact();
                }
                contactCursor.close();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.user_detail_fragment, container, false);
        TextView nameText = (TextView) v.findViewById(R.id.userDetailNameText);
        nameText.setText(mUserName);
        TextView bioText = (TextView) v.findViewById(R.id.userDetailBioText);
        bioText.setText(mUserBio);
        ImageView profileView = (ImageView) v.findViewById(R.id.userDetailProfileImage);
        ImageLoader.getInstance().displayImage(mUserProfile, profileView);

        toolbar = (Toolbar) v.findViewById(R.id.toolbar);

        Button buttonChat = (Button) v.findViewById(R.id.userDetailChatButton);
        Button buttonInviteByEmail = (Button) v.findViewById(R.id.userDetailEmailInviteButton);
        Button buttonInviteBySMS = (Button) v.findViewById(R.id.userDetailSMSInviteButton);
        setupToolbar();
        // An empty user id marks someone who is not a chat user. length() is called directly, so
        // setUser must have stored a non-null id before the view is created.
        if (mUserId.length() == 0) {
            buttonChat.setVisibility(View.GONE);
            // Each of the two email checks can only make the button visible. The block further
            // down that runs when mChatUser is null can hide it again.
            if ((null != mChatUser) &&
                (null != mChatUser.getLocalEmail()) &&
                (mChatUser.getLocalEmail().length() > 0)) {
                buttonInviteByEmail.setVisibility(View.VISIBLE);
            }
            if ((null != mContactId) &&
                    (mContactId.length() > 0)) {
                buttonInviteByEmail.setVisibility(View.VISIBLE);
            }
            // The SMS invite needs a non-empty local phone on the chat user, because the SMS
            // handler dials mChatUser.getLocalPhone().
            if ((null != mChatUser) &&
                (null != mChatUser.getLocalPhone()) &&
                (mChatUser.getLocalPhone().length() > 0)) {
                buttonInviteBySMS.setVisibility(View.VISIBLE);
            }
            else {
                buttonInviteBySMS.setVisibility(View.GONE);
            }
        }
        else {
            buttonChat.setVisibility(View.VISIBLE);
            // hide email and sms invite buttons for existing chat users
            buttonInviteByEmail.setVisibility(View.GONE);
            buttonInviteBySMS.setVisibility(View.GONE);
        }
        // Builds a group request with a single recipient (this user's id and type) from the
        // sender's stored chat id and type, which are null if absent, then posts it on the
        // EventBus. The progress indicator is turned on before posting, and this click does not
        // wait for any result.
        buttonChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SfxHelper.playButtonClick();
                String chatUserId = PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).getString("chat_user_id",
                        null);
                String chatUserType = PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).getString("chat_user_type",
                        null);
                String []toUserId = new String[1];
                toUserId[0] = mUserId;
                String []toUserType = new String[1];
                toUserType[0]=mUserType;
                getActivity().setProgressBarIndeterminateVisibility(true);
                EventCreateGroupRequestStart eventCreateGroupRequestStart = new EventCreateGroupRequestStart();
                eventCreateGroupRequestStart.mToChatUserIds = toUserId;
                eventCreateGroupRequestStart.mToChatUserTypes = toUserType;
                // channel name is built from this user's name and the other party's name
                String format = getActivity().getString(R.string.ChatGroupFormat);
                // Fills the format resource with the stored username and this user's name, in that
                // order. For a format with two %s slots, "ann" and "bob" fill them in that order.
                // A missing username is formatted as "null".
                eventCreateGroupRequestStart.mChannelName =
                        String.format(format, PreferenceManager.getDefaultSharedPreferences(
                                        getActivity()).getString("username",
                                        null),
                                mUserName);
                eventCreateGroupRequestStart.mChatUserId = chatUserId;
                eventCreateGroupRequestStart.mChatUserType = chatUserType;
                EventBus.getDefault().post(eventCreateGroupRequestStart);
            }
        });
        buttonInviteByEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The contact's whole email list string becomes the mailto address. The
                    // subject and body come from string resources, and the intent is sent through
                    // a chooser.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                            "mailto", mModelAddressBookContactIntegrated.getEmailList(), "test"));
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,
                            getActivity().getString(R.string.invite_to_mi_subject));
                    emailIntent.putExtra(Intent.EXTRA_TEXT,
                            getActivity().getString(R.string.invite_to_mi_body));
                    getActivity().startActivity(Intent.createChooser(emailIntent, "send invite"));
                    // Analytics are sent only when both "remember_token" and "id" are stored. The
                    // event is logged once the chooser is started, not once an email is actually
                    // sent.
                    String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "remember_token",
                            null);
                    String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                            "id",
                            null);
                    if (null != userId && (null != token)) {
                        UserAccountService.startActionAnalytics(getActivity().getApplicationContext(),
                                userId,
                                token,
                                "MA_ANDROID_USER_INVITED_OTHER_BY_EMAIL",
                                "android",
                                mModelAddressBookContactIntegrated.getEmailList());
                    }
                }
                catch (ActivityNotFoundException e) {
                    // Shown centred for a long duration when no app can handle the email intent.
                    Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.cannot_invite_by_email_if_email_app_not_installed), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                catch (Exception exc) {
                    // Any other exception is printed and reported through
                    // ExceptionReportingService with this class name instead of propagating out of
                    // the click.
                    exc.printStackTrace();
                    ExceptionReportingService.startActionReport(getActivity().getApplicationContext(),
                            getClass().toString(),
                            true);
                }
            }
        });
        buttonInviteBySMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A missing username is appended to the invitation text as the string "null" by
                // ordinary concatenation.
                String userName = PreferenceManager.getDefaultSharedPreferences(
                        getActivity()).getString("username", null);
                String inviteTextSMS = getActivity().getString(R.string.sms_invitation_text) + userName;
                // some extra processing is require for Android KitKat and above
                if (Build.VERSION.SDK_INT >= 19) {
                    // API 19 added the default SMS app. When one is set, the intent is sent to
                    // that package. Otherwise it is left for the system to resolve.
                    String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(getActivity());
                    Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, inviteTextSMS);
                    // The text goes under both EXTRA_TEXT and "sms_body" so that apps reading
                    // either key get the invitation.
                    sendIntent.putExtra("sms_body", inviteTextSMS);
                    sendIntent.putExtra("compose_mode", true);
                    sendIntent.setData(Uri.parse("smsto:" + Uri.encode(mChatUser.getLocalPhone())));
                    if (null != defaultSmsPackageName) {
                        sendIntent.setPackage(defaultSmsPackageName);
                    }
                    getActivity().startActivity(sendIntent);
                } else {
                    // Before API 19, the SMS composer is opened with a bare "sms:" URI, and the
                    // number and body are passed as extras instead.
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:"));
                    sendIntent.putExtra("sms_body", inviteTextSMS);
                    sendIntent.putExtra("address", mChatUser.getLocalPhone());
                    getActivity().startActivity(sendIntent);
                }
                // As with email, the invite is logged as soon as the composer is launched, with
                // the phone number as the payload.
                String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        "remember_token",
                        null);
                String userId = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                        "id",
                        null);
                if (null != userId && (null != token)) {
                    UserAccountService.startActionAnalytics(getActivity().getApplicationContext(),
                            userId,
                            token,
                            "MA_USER_INVITED_OTHER_BY_SMS",
                            "android",
                            mChatUser.getLocalPhone());
                }
            }
        });
        // This runs after the first visibility block and overrides it. With no chat user, the chat
        // and SMS buttons are hidden, and email stays visible only if the contact has a non-empty
        // email list. For example, an empty user id with contact id "42" but an empty contact
        // email is made visible above and hidden again here.
        if (null == mChatUser) {
            buttonChat.setVisibility(View.GONE);
            boolean flagEmailOptionAvailableFlag = false;
            if (null != mModelAddressBookContactIntegrated) {
                String emailList = mModelAddressBookContactIntegrated.getEmailList();
                if ((null != emailList) && (emailList.length() > 0)) {
                    flagEmailOptionAvailableFlag = true;
                }
            }
            if (!flagEmailOptionAvailableFlag) {
                // hide email button if contact does not have a valid email address associated with it
                buttonInviteByEmail.setVisibility(View.GONE);
            }
            buttonInviteBySMS.setVisibility(View.GONE);
        }
        Button submitLocalChanges = (Button) v.findViewById(R.id.submitLocalChanges);
        Button deleteContactButton = (Button) v.findViewById(R.id.deleteContact);

        EditText emailEditText = (EditText) v.findViewById(R.id.userEmail);
        EditText phoneEditText = (EditText) v.findViewById(R.id.userPhoneNumber);
        TextView sourceTextView = (TextView) v.findViewById(R.id.userSource);
        EditText nameEditText = (EditText) v.findViewById(R.id.userDetailNameEditText);

        // fix up the layout if this is a Solomo User...
        if (null != mChatUser) {
            // For a registered chat user, the email and phone fields are made non-clickable and
            // non-focusable, the server-side phone is shown, and the edit and delete buttons and
            // the name editor are hidden.
            sourceTextView.setText(getActivity().getString(R.string.user_source_mi));
            submitLocalChanges.setVisibility(View.GONE);
            deleteContactButton.setVisibility(View.GONE);
            nameEditText.setVisibility(View.GONE);
            emailEditText.setClickable(false);
            emailEditText.setFocusable(false);
            phoneEditText.setClickable(false);
            phoneEditText.setFocusable(false);
            phoneEditText.setText(mChatUser.getServerPhone());
        }
        // fix up the layout if this is a local contact...
        else {
            // For a local contact, the static name text is swapped for an editable field, and the
            // phone and email fields are filled from the contact's lists when the contact and list
            // exist.
            nameText.setVisibility(View.GONE);
            nameEditText.setText(mUserName);
            if (mModelAddressBookContactIntegrated != null && mModelAddressBookContactIntegrated.getPhoneList() != null) {
            	phoneEditText.setText(mModelAddressBookContactIntegrated.getPhoneList());
            }
            if (mModelAddressBookContactIntegrated != null && mModelAddressBookContactIntegrated.getEmailList() != null) {
            	emailEditText.setText(mModelAddressBookContactIntegrated.getEmailList());
            }
            sourceTextView.setText(getActivity().getString(R.string.user_source_you));
            // add the button controls...
            submitLocalChanges.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the fields when the click happens, so the user's edits are what gets
                    // sent. The update is done by ContactHelperIntentService under mContactId, and
                    // the posted event only announces that it has started.
                    String name = nameEditText.getText().toString();
                    String email = emailEditText.getText().toString();
                    String phone = phoneEditText.getText().toString();
                    ContactHelperIntentService.startActionUpdateContact(getActivity().getApplicationContext(),
                            mContactId,
                            name,
                            email,
                            phone);
                    EventContactUpdateStarted eventContactUpdateStarted = new EventContactUpdateStarted();
                    EventBus.getDefault().post(eventContactUpdateStarted);
                }
            });
            deleteContactButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletion is handed to the intent service under mContactId. The event tells
                    // subscribers it has begun, not that it has finished.
                    ContactHelperIntentService.startActionDeleteContact(getActivity().getApplicationContext(),
                            mContactId);
                    EventContactDeleteStarted eventContactDeleteStarted = new EventContactDeleteStarted();
                    EventBus.getDefault().post(eventContactDeleteStarted);
                }
            });
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets this fragment receive menu callbacks, which onOptionsItemSelected needs in order to
        // see the toolbar's home item.
        setHasOptionsMenu(true);
    }

    /**
     * Called from onCreateView after the toolbar field is found. The cast requires the host to be
     * an AppCompatActivity, and the up arrow is enabled before safeShowUpAsHome runs.
     */
    private void setupToolbar() {
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        safeShowUpAsHome();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            // The home arrow finishes the whole host activity instead of popping a back stack, and
            // returns true to consume the event. Every other item goes to the superclass.
            case android.R.id.home:
                result = true;
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return (result);
    }
}
