/*
 * Runs contact work in the background: static start methods pack an action and extras into an
 * Intent, onHandleIntent dispatches on the action, and each handler reads the stored "id" and
 * "remember_token" preferences, calls a Solomo API request, writes the result into the local
 * contact or chat-user table and posts an event on the default EventBus. The device sync path
 * reads the phone's address book, mirrors it into the chat-user table (including removals),
 * uploads it in slices of 50, then replaces the local contact table with the server's list. Shared
 * preferences carry state between runs: last upload time, highest local contact id seen and sent,
 * the last applied history action id and the raw history JSON.
 */
package com.wellano.android.solomo.app;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;

import com.wellano.android.solomo.app.Database.SolomoChatUserTableAdapter;
import com.wellano.android.solomo.app.Database.SolomoContactTableAdapter;
import com.wellano.android.solomo.app.Events.EventAddressBookInviteFinished;
import com.wellano.android.solomo.app.Events.EventContactAddNonMiUserFinished;
import com.wellano.android.solomo.app.Events.EventContactDeleteFinished;
import com.wellano.android.solomo.app.Events.EventContactSearchFinished;
import com.wellano.android.solomo.app.Events.EventContactUpdateFinished;
import com.wellano.android.solomo.app.Events.EventProcessContacts;
import com.wellano.android.solomo.app.Events.EventStickyContactsReceivedFromServer;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;
import com.wellano.android.solomo.app.Models.ModelAddressBookContactLocal;
import com.wellano.android.solomo.app.Models.ModelChatUser;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiAddressBookInviteRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactAddNonMiUser;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactDeleteRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactExportToServer;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactFindMiUser;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactGetHistory;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactUpdateRequest;
import com.wellano.android.solomo.app.SolomoApi.SolomoApiContactsGet;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each start method queues an Intent with Context.startService; IntentService hands the queued
 * intents to onHandleIntent one at a time on a single worker thread and stops itself when the
 * queue is empty, so two handlers of one instance never run at once.
 */
public class ContactHelperIntentService extends IntentService {

    private static final String TAG = "ContactHelperSvc";

    /**
     * Only needs to match between startActionGetDeviceContacts and the equals check in
     * onHandleIntent; the string is never parsed.
     */
    private static final String ACTION_GET_DEVICE_CONTACTS = ".ContactHelperGetDeviceContacts";

    /**
     * Search action plus the extra key that carries the free-text query passed on to the find
     * request.
     */
    private static final String ACTION_SEARCH_SERVER_CONTACTS = "com.wellano.android.solomo.app.action.ContactHelperSearchServerContacts";
    private static final String CONTACT_SEARCH_QUERY = "contact.SEARCH_QUERY";

    private static final String ACTION_INVITE_TO_APP = "contact.ContactHelperInviteToApp";

    private static final String ACTION_ADD_CONTACT = "contact.ContactHelperAdd";

    private static final String ACTION_UPDATE_CONTACT = "contact.ContactHelperUpdate";

    private static final String ACTION_DELETE_CONTACT = "contact.ContactHelperDelete";

    private static final String ACTION_CONTACT_HISTORY = "contact.history";

    /**
     * Intent extra keys for an invite; onHandleIntent copies them into the request parameters
     * under the names "other_name", "other_email", "chat_user_id", "chat_user_type", "user_id" and
     * "token".
     */
    private static final String INVITE_NAME = "invite_name";
    private static final String INVITE_EMAIL = "invite_email";
    private static final String INVITE_CHAT_USER_ID = "invite_chat_user_id";
    private static final String INVITE_CHAT_USER_TYPE = "invite_chat_user_type";
    private static final String INVITE_USER_ID = "invite_user_id";
    private static final String INVITE_TOKEN = "invite_token";

    /**
     * Boolean extra for a device sync; a missing extra reads as false, so only an explicit true
     * skips the time and id checks.
     */
    private static final String FORCE_UPDATE = "force";

    private static final String NEW_USER_NAME = "new_user_name";
    private static final String NEW_USER_EMAIL = "new_user_email";
    private static final String NEW_USER_PHONE = "new_user_phone";

    private static final String CONTACT_ID = "contact_id";
    private static final String CONTACT_NAME = "contact_name";
    private static final String CONTACT_PHONE = "contact_phone";
    private static final String CONTACT_EMAIL = "contact_email";

    /**
     * Upload slice size in sendContactsToServer; 120 contacts go out as three requests of 50, 50
     * and 20.
     */
    private static final int MAX_BATCH_SIZE = 50;

    /**
     * sendContactsToServer returns at once without uploading anything while this is true.
     */
    private boolean mInProgressFlag;

    /**
     * The SENT key holds the highest local contact id recorded at the last server sync, the
     * CURRENT key the highest id seen by the latest merge; CURRENT greater than SENT means new
     * address-book entries appeared and forces an upload.
     */
    private final String CONTACT_HELPER_LAST_CHECKED_LOCAL_CONTACT_ID_KEY = "ContactHelper.SENT_LAST_LOCAL_CONTACT_ID";
    private final String CONTACT_HELPER_LAST_CURRENT_LOCAL_CONTACT_ID_KEY = "ContactHelper.CURRENT_LAST_LOCAL_CONTACT_ID";

    /**
     * Set for the duration of handleActionGetDeviceContacts; a call that finds it true returns
     * without doing anything.
     */
    private boolean mUpdateInProgressFlag;

    /**
     * Queues a fetch of the server's contact action history; carries no extras because the
     * credentials come from preferences.
     */
    public static void startActionGetHistory(Context context) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_CONTACT_HISTORY);
        context.startService(intent);
    }

    /**
     * Queues creation of a server contact from free-form details; any of the three values may be
     * null and is passed through to the request as is.
     */
    public static void startActionAddContact(Context context, String userName, String userEmail, String userPhone) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_ADD_CONTACT);
        intent.putExtra(NEW_USER_NAME, userName);
        intent.putExtra(NEW_USER_EMAIL, userEmail);
        intent.putExtra(NEW_USER_PHONE, userPhone);
        context.startService(intent);
    }

    /**
     * The id is handed unchanged to the update request; the local row that gets refreshed is
     * chosen from the server's reply, not from this id.
     */
    public static void startActionUpdateContact(Context context, String id, String name, String email, String phone) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_UPDATE_CONTACT);
        intent.putExtra(CONTACT_ID, id);
        intent.putExtra(CONTACT_NAME, name);
        intent.putExtra(CONTACT_PHONE, phone);
        intent.putExtra(CONTACT_EMAIL, email);
        context.startService(intent);
    }

    /**
     * The local row removed afterwards is the one named by the server's reply "contact_id", not
     * necessarily this argument.
     */
    public static void startActionDeleteContact(Context context, String id) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_DELETE_CONTACT);
        intent.putExtra(CONTACT_ID, id);
        context.startService(intent);
    }

    /**
     * With flagForce true the sync uploads and refetches even if the last upload was under a day
     * ago and no new local ids appeared.
     */
    public static void startActionGetDeviceContacts(Context context, boolean flagForce) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_GET_DEVICE_CONTACTS);
        intent.putExtra(FORCE_UPDATE, flagForce);
        context.startService(intent);
    }

    /**
     * The query string is sent to the server as given; no trimming or empty check happens here.
     */
    public static void startActionGetServerContacts(Context context, String query) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_SEARCH_SERVER_CONTACTS);
        intent.putExtra(CONTACT_SEARCH_QUERY, query);
        context.startService(intent);
    }

    /**
     * Unlike the other actions, the caller supplies the inviter's user id and token directly
     * instead of having the handler read them from preferences.
     */
    public static void startActionInviteToApp(Context context, String name, String email, String chatUserId, String chatUserType, String userId, String token) {
        Intent intent = new Intent(context, ContactHelperIntentService.class);
        intent.setAction(ACTION_INVITE_TO_APP);
        intent.putExtra(INVITE_NAME, name);
        intent.putExtra(INVITE_EMAIL, email);
        intent.putExtra(INVITE_CHAT_USER_ID, chatUserId);
        intent.putExtra(INVITE_CHAT_USER_TYPE, chatUserType);
        intent.putExtra(INVITE_USER_ID, userId);
        intent.putExtra(INVITE_TOKEN, token);
        context.startService(intent);
    }

    /**
     * The string names the IntentService worker thread.
     */
    public ContactHelperIntentService() {
        super("ContactHelperIntentService");
    }

    /**
     * Compares the action string against each constant in turn and calls the matching handler with
     * values read from the extras; an action matching none of them is ignored.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_GET_DEVICE_CONTACTS.equals(action)) {
                // Defaults to false when the extra is absent.
                boolean flagForce = intent.getBooleanExtra(FORCE_UPDATE, false);
                handleActionGetDeviceContacts(flagForce);
            } else if (ACTION_SEARCH_SERVER_CONTACTS.equals(action)) {
                final String searchQuery = intent.getStringExtra((CONTACT_SEARCH_QUERY));
                handleActionSearchServerContacts(searchQuery);
            } else if (ACTION_INVITE_TO_APP.equals(action)) {
                String inviteName = intent.getStringExtra(INVITE_NAME);
                String inviteEmail = intent.getStringExtra(INVITE_EMAIL);
                String inviteChatUserId = intent.getStringExtra(INVITE_CHAT_USER_ID);
                String inviteChatUserType = intent.getStringExtra(INVITE_CHAT_USER_TYPE);
                String inviterUserId = intent.getStringExtra(INVITE_USER_ID);
                String inviterToken = intent.getStringExtra(INVITE_TOKEN);

                // The map keys are the field names the invite request sends; "other_name" is read
                // back later to fill the success event.
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("other_name", inviteName);
                parameters.put("other_email", inviteEmail);
                parameters.put("user_id", inviterUserId);
                parameters.put("token", inviterToken);
                parameters.put("chat_user_id", inviteChatUserId);
                parameters.put("chat_user_type", inviteChatUserType);

                handleActionInviteToApp(parameters);
            } else if (action.equals(ACTION_ADD_CONTACT)) {
                // Extras are read under the NEW_USER_* keys set by startActionAddContact, and
                // handleActionAddContact takes phone before email.
                String contactName = intent.getStringExtra(NEW_USER_NAME);
                String contactPhone = intent.getStringExtra(NEW_USER_PHONE);
                String contactEmail = intent.getStringExtra(NEW_USER_EMAIL);
                handleActionAddContact(contactName, contactPhone, contactEmail);
            } else if (action.equals(ACTION_UPDATE_CONTACT)) {
                String contactId = intent.getStringExtra(CONTACT_ID);
                String contactName = intent.getStringExtra(CONTACT_NAME);
                String contactPhone = intent.getStringExtra(CONTACT_PHONE);
                String contactEmail = intent.getStringExtra(CONTACT_EMAIL);
                handleActionUpdateContact(contactId, contactName, contactPhone, contactEmail);
            } else if (action.equals(ACTION_DELETE_CONTACT)) {
                String contactId = intent.getStringExtra(CONTACT_ID);
                handleActionDeleteContact(contactId);
            } else if (action.equals(ACTION_CONTACT_HISTORY)) {
                handleActionGetContactHistory();
            }
        }
    }

    /**
     * Walks every row of the Contacts provider and builds one model per contact with its id, a
     * display name, an optional photo URI and lists of phones and emails, issuing one phone query
     * (only when the contact reports a number) and one email query per contact. The name falls
     * back in order: display name, first non-empty phone, first non-empty email, then the
     * placeholder string. For example a nameless contact with phones "" and "555" gets "555". On
     * any exception the contacts built so far are returned and the one in progress is dropped.
     */
    private ArrayList<ModelAddressBookContactLocal> extractContacts() {
        ArrayList<ModelAddressBookContactLocal> mAddressBookContacts = new ArrayList<ModelAddressBookContactLocal>();
        Context context = getApplicationContext();
        // A null projection asks for all columns, so getColumnIndex can find _ID, DISPLAY_NAME,
        // PHOTO_THUMBNAIL_URI and HAS_PHONE_NUMBER.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);

        try {
            while (cursor.moveToNext()) {
                ModelAddressBookContactLocal mabc = new ModelAddressBookContactLocal();
                String contactId = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts._ID));
                mabc.setLocalContactId(contactId);
                String contactName = cursor.getString(cursor.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
                // Stays true while the placeholder name is in use, so later phone and email loops
                // know they may still replace it.
                boolean flagInvalidName = false;
                if (contactName != null && contactName.length() != 0) {
                    mabc.setFirstName(contactName);
                } else {
                    flagInvalidName = true;
                    mabc.setFirstName(getString(R.string.no_name_for_contact_in_address_book));
                }
                // The thumbnail URI is only tested for presence; what gets stored is the contact's
                // own content URI built from its id, e.g. id "42" gives the Contacts CONTENT_URI
                // with "/42" appended.
                String profileURI = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_THUMBNAIL_URI));
                if (profileURI != null) {
                    // Long.valueOf throws on a non-numeric id, which lands in the outer catch and
                    // ends the whole scan.
                    if (contactId.length() > 0) {
                        Uri contactUri = ContentUris.withAppendedId(
                                ContactsContract.Contacts.CONTENT_URI,
                                Long.valueOf(contactId));
                        String profileUrl = contactUri.toString();
                        mabc.setLocalProfileURI(profileUrl);
                    }
                }

                // HAS_PHONE_NUMBER is read as a string and parsed, so only the value 1 triggers
                // the per-contact phone query.
                String hasPhone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                if (Integer.parseInt(hasPhone) == 1) {
                    // Contact has at least one phone number, so query them
                    Cursor phoneCursor = context.getContentResolver().query(
                            ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                            new String[]{contactId}, null);
                    // Numbers are kept in provider order and may include null or empty entries;
                    // setPhoneList is only called when at least one row came back.
                    ArrayList<String> phoneList = new ArrayList<String>();
                    while (phoneCursor.moveToNext()) {
                        String phoneNo = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        phoneList.add(phoneNo);
                        // Phones are checked before emails, so a nameless contact with both gets
                        // its phone number as the name.
                        if (flagInvalidName) {
                            if (phoneNo != null && phoneNo.length() > 0) {
                                mabc.setFirstName(phoneNo);
                                flagInvalidName = false;
                            }
                        }
                    }
                    if (phoneList.size() > 0)
                        mabc.setPhoneList(phoneList);
                    phoneCursor.close();
                }
                // Find email
                Cursor emailsCursor = getContentResolver().query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",
                        new String[]{contactId}, null);
                // Emails are queried for every contact regardless of HAS_PHONE_NUMBER; as with
                // phones, setEmailList is only called for a non-empty list.
                ArrayList<String> emailList = new ArrayList<String>();
                while (emailsCursor.moveToNext()) {
                    String emailAddress = emailsCursor.getString(
                            emailsCursor.getColumnIndex(
                                    ContactsContract.CommonDataKinds.Email.DATA));
                    // Reached only if neither the display name nor any phone gave a usable name.
                    if (flagInvalidName) {
                        if (emailAddress != null && emailAddress.length() > 0) {
                            mabc.setFirstName(emailAddress);
                            flagInvalidName = false;
                        }

                    }
                    emailList.add(emailAddress);
                }

                if (emailList.size() > 0)
                    mabc.setEmailList(emailList);
                // The model is added once both detail cursors have been read, so each contact
                // appears exactly once in the returned list.
                mAddressBookContacts.add(mabc);
                emailsCursor.close();

            }
            // Closing here covers the normal path; the finally block closes the cursor when an
            // exception left it open.
            cursor.close();
        } catch (Exception exc) {
            exc.printStackTrace();
            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            return mAddressBookContacts;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return mAddressBookContacts;
    }

    /**
     * Uploads the list in consecutive slices of MAX_BATCH_SIZE, re-reading the credentials for
     * each slice, and posts one EventProcessContacts with the server's "contact_list" per
     * successful slice. Missing credentials, a null or non-OK response, or a parse error return at
     * once, so remaining slices are not sent and the upload timestamp is not written; the next
     * sync then still sees the old timestamp. A null or empty list does nothing.
     */
    private void sendContactsToServer(ArrayList<ModelAddressBookContactLocal> abcList) {
        if (mInProgressFlag) {
            Log.i(TAG, "not possible with intentservice?");
            return;
        } else {
            int mCurrentFriendIndex = 0;
            if (abcList != null) {
                if (abcList.size() > 0) {
                    int mFriendCount = abcList.size();
                    int lengthOfSlice = MAX_BATCH_SIZE;
                    while (mCurrentFriendIndex < mFriendCount) {
                        // Trims only the last slice: with 120 contacts the start index goes 0, 50,
                        // 100, and at 100 the length 50 would pass 120, so it becomes 20 and the
                        // slice is items 100 to 119.
                        if (lengthOfSlice + mCurrentFriendIndex > mFriendCount) {
                            lengthOfSlice = mFriendCount - mCurrentFriendIndex;
                        }
                        // subList returns a view backed by abcList, so the list must not be
                        // modified while slices are being sent.
                        List<ModelAddressBookContactLocal> slice = abcList.subList(
                                mCurrentFriendIndex,
                                mCurrentFriendIndex + lengthOfSlice);
                        if (slice.size() > 0) {
                            String sessionToken = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext())
                                    .getString("remember_token", null);
                            String userId = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext())
                                    .getString("id", null);
                            // Without a stored user id or token the upload stops silently, before
                            // any request is made.
                            if (userId != null && sessionToken != null) {
                                SolomoApiContactExportToServer solomoApiContactExportToServer = new SolomoApiContactExportToServer();
                                JSONObject jsonTestObject
                                        = solomoApiContactExportToServer.execute(
                                        userId,
                                        sessionToken,
                                        slice);
                                if (jsonTestObject != null) {
                                    try {
                                        String result = jsonTestObject.getString("result");
                                        // Only an exact "OK" continues to the next slice; any
                                        // other result ends the upload.
                                        if (result != null && result.equals("OK")) {
                                            JSONArray arrayContacts = jsonTestObject.getJSONArray("contact_list");
                                            EventProcessContacts eventProcessContacts = new EventProcessContacts();
                                            eventProcessContacts.mContactList = arrayContacts;
                                            EventBus.getDefault().post(eventProcessContacts);
                                        } else {
                                            Log.i(TAG, "error in contacts, breaking infinite loop possibility");
                                            return;
                                        }
                                    } catch (Exception exc) {
                                        exc.printStackTrace();
                                        ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
                                        return;
                                    }
                                } else {
                                    Log.i(TAG, "error in contacts, breaking infinite loop possibility");
                                    return;
                                }
                            } else {
                                return;
                            }
                        } else {
                            return;
                        }
                        // Advances by the length actually sent, so after the trimmed last slice
                        // the index equals the list size and the loop ends.
                        mCurrentFriendIndex = mCurrentFriendIndex + lengthOfSlice;
                    }
                    // Seconds since the epoch, stored under the same key
                    // handleActionGetDeviceContacts reads for its 24-hour check; reached only
                    // after every slice succeeded.
                    GregorianCalendar gregorianCalendar = new GregorianCalendar();
                    long timeStamp = gregorianCalendar.getTimeInMillis() / 1000;
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putLong("upload_contacts.last.v78",
                                    timeStamp)
                            .commit();
                }
            }
        }
    }

    /**
     * Mirrors the address book into the chat-user table keyed by local_contact_id: unknown ids get
     * a new row with contact status "-99", known ids get their name, first email and first phone
     * refreshed, and the profile URL is filled only if empty. It also records the highest numeric
     * local id under the CURRENT key, then deletes chat users whose local id no longer appears in
     * the list. A null or empty list does nothing at all, including no deletions.
     */
    private void mergeAddressBookLocal(ArrayList<ModelAddressBookContactLocal> abcList) {
        long lastLocalId = 0;
        if (abcList != null) {
            if (abcList.size() > 0) {
                int abcSize = abcList.size();
                SolomoChatUserTableAdapter solomoChatUserTableAdapter =
                        new SolomoChatUserTableAdapter(getApplicationContext());
                for (int idx = 0; idx < abcSize; idx++) {
                    ModelAddressBookContactLocal modelAddressBookContactLocal = abcList.get(idx);
                    String localId = modelAddressBookContactLocal.getLocalContactId();
                    try {
                        // A non-numeric id is reported but the contact is still merged; it just
                        // cannot raise lastLocalId.
                        long longLocalId = Long.valueOf(localId);
                        if (longLocalId > lastLocalId)
                            lastLocalId = longLocalId;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
                    }
                    SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryChatUsersByAddressBookId(localId);
                    if (userCursor != null) {
                        // No row for this address-book id yet, so a fresh chat user is built from
                        // the contact.
                        if (userCursor.getCount() == 0) {
                            ModelChatUser mcu = new ModelChatUser();
                            mcu.setLocalAddressBookId(localId);
                            mcu.setProfileUrl(modelAddressBookContactLocal.getLocalProfileURI());
                            mcu.setContactStatus("-99");
                            mcu.setName(modelAddressBookContactLocal.getFirstName());
                            ArrayList<String> emailList = modelAddressBookContactLocal.getEmailList();
                            if (emailList != null) {
                                if (emailList.size() > 0) {
                                    // Only the first email and first phone are stored on the chat
                                    // user; the rest of each list is dropped.
                                    String firstEmail = emailList.get(0);
                                    mcu.setLocalEmail(firstEmail);
                                }
                            }
                            ArrayList<String> phoneList = modelAddressBookContactLocal.getPhoneList();
                            if (phoneList != null) {
                                if (phoneList.size() > 0) {
                                    String firstPhone = phoneList.get(0);
                                    mcu.setLocalPhone(firstPhone);
                                }
                            }
                            solomoChatUserTableAdapter.insertChatUser(mcu);
                        } else {
                            // Only the first matching row is read, but updateChatUser writes it
                            // back to every row with this local_contact_id.
                            userCursor.moveToFirst();
                            ModelChatUser existingUser = userCursor.getModelChatUser();
                            if (existingUser != null) {
                                ArrayList<String> emailList = modelAddressBookContactLocal.getEmailList();
                                if (emailList != null) {
                                    if (emailList.size() > 0) {
                                        String firstEmail = emailList.get(0);
                                        existingUser.setLocalEmail(firstEmail);
                                    }
                                }
                                ArrayList<String> phoneList = modelAddressBookContactLocal.getPhoneList();
                                if (phoneList != null) {
                                    if (phoneList.size() > 0) {
                                        String firstPhone = phoneList.get(0);
                                        existingUser.setLocalPhone(firstPhone);
                                    }
                                }
                                // The name is always overwritten from the address book, while a
                                // profile URL already present is kept.
                                existingUser.setName(modelAddressBookContactLocal.getFirstName());
                                if (existingUser.getProfileUrl() == null) {
                                    if (modelAddressBookContactLocal.getLocalProfileURI() != null) {
                                        existingUser.setProfileUrl(modelAddressBookContactLocal.getLocalProfileURI());
                                    }
                                }
                                solomoChatUserTableAdapter.updateChatUser("local_contact_id = ?", new String[]{localId}, existingUser);
                            }
                        }
                        userCursor.close();
                    }
                }
                // Written only when some id parsed above zero; ids "3", "17" and "9" store 17.
                if (lastLocalId > 0) {
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .edit()
                            .putLong(CONTACT_HELPER_LAST_CURRENT_LOCAL_CONTACT_ID_KEY, lastLocalId)
                            .commit();
                }
                // Now process any deletions from address book
                SolomoChatUserTableAdapter.ChatUserCursor userCursor = solomoChatUserTableAdapter.queryContacts();
                // Collects the local ids of stored chat users that are linked to an address-book
                // id but matched by no contact in abcList; rows without a local id are left alone.
                if (userCursor != null) {
                    ArrayList<String> arrayDeletions = new ArrayList<String>();
                    while (userCursor.moveToNext()) {
                        ModelChatUser userInDatabase = userCursor.getModelChatUser();
                        if (userInDatabase.getLocalAddressBookId() != null) {
                            boolean flagFoundInDatabase = false;
                            // Linear scan over the whole list for each stored row, so the cost
                            // grows with rows times contacts.
                            for (int idx = 0; idx < abcSize; idx++) {
                                ModelAddressBookContactLocal modelAddressBookContactLocal = abcList.get(idx);
                                if (userInDatabase.getLocalAddressBookId() != null) {
                                    if (userInDatabase.getLocalAddressBookId().equals(modelAddressBookContactLocal.getLocalContactId())) {
                                        flagFoundInDatabase = true;
                                        break;
                                    }
                                }
                            }
                            if (!flagFoundInDatabase) {
                                arrayDeletions.add(userInDatabase.getLocalAddressBookId());
                            }
                        }
                    }

                    // Deletions run only after the cursor is closed, so rows are never removed
                    // while the cursor is still reading them.
                    userCursor.close();
                    int deleteCount = arrayDeletions.size();
                    if (deleteCount > 0) {
                        for (int deleteidx = 0; deleteidx < deleteCount; deleteidx++) {
                            solomoChatUserTableAdapter.deleteChatUserByAddressBookId(arrayDeletions.get(deleteidx));
                        }
                    }
                }
            }
        }
    }

    // Syncs the whole address book to the server when forced, after a day, or when new local contacts appeared
    private void handleActionGetDeviceContacts(boolean flagForce) {
        // The flag is set before any work and cleared at the end, so it covers extraction, merge,
        // upload and refetch.
        if (!mUpdateInProgressFlag) {
            mUpdateInProgressFlag = true;
            // Extraction and the local merge run on every call, even when the checks below decide
            // not to contact the server.
            ArrayList<ModelAddressBookContactLocal> abcList = extractContacts();
            mergeAddressBookLocal(abcList);

            // A missing timestamp reads as 0, so the first sync always passes the 24-hour test.
            long lastUpdate = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                    .getLong("upload_contacts.last.v78", 0);
            GregorianCalendar gregorianCalendar = new GregorianCalendar();
            long timeNow = gregorianCalendar
                    .getTimeInMillis() / 1000;

            long lastLocalIdJustParsed =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getLong(CONTACT_HELPER_LAST_CURRENT_LOCAL_CONTACT_ID_KEY,
                                    0);

            long lastLocalIdSentToServer =
                    PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                            .getLong(CONTACT_HELPER_LAST_CHECKED_LOCAL_CONTACT_ID_KEY,
                                    0);

            // Example: with timeNow 1,000,000 and lastUpdate 900,000 the gap is 100,000 seconds,
            // more than 86,400, so the upload runs even without new ids or force.
            if (flagForce || timeNow - lastUpdate > 24 * 3600 || lastLocalIdJustParsed > lastLocalIdSentToServer) {
                sendContactsToServer(abcList);
                // The full server list is fetched right after the upload whether or not the upload
                // reached the server.
                SolomoApiContactsGet contactsGet = new SolomoApiContactsGet();
                String sessionToken = PreferenceManager.
                        getDefaultSharedPreferences(getApplicationContext())
                        .getString("remember_token", null);
                String userId = PreferenceManager
                        .getDefaultSharedPreferences(getApplicationContext())
                        .getString("id", null);
                JSONObject jsonContactGetReturnValue = contactsGet.execute(userId, sessionToken);
                if (jsonContactGetReturnValue != null) {
                    if (jsonContactGetReturnValue.has("result")) {
                        try {
                            if (jsonContactGetReturnValue.getString("result").equals("OK")) {
                                JSONArray jsonContacts = jsonContactGetReturnValue.getJSONArray("contact_list");
                                int length = jsonContacts.length();
                                SolomoContactTableAdapter solomoContactTableAdapter =
                                        new SolomoContactTableAdapter(getApplicationContext());
                                // An empty server list leaves the local contact table as it was; a
                                // non-empty one replaces it entirely.
                                if (length > 0) {
                                    solomoContactTableAdapter.deleteContacts();
                                    // Inserts from the last JSON entry back to the first.
                                    for (int idx = length - 1; idx >= 0; idx--) {
                                        ModelAddressBookContactIntegrated mabc =
                                                new ModelAddressBookContactIntegrated(
                                                        jsonContacts.getJSONObject(idx),
                                                        getApplicationContext());
                                        solomoContactTableAdapter.insertOrUpdateContact(mabc);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
                        }
                    }
                }
                // The SENT key is set to the CURRENT value once the server step ends, whatever its
                // outcome, so the id check stays quiet until a larger local id shows up.
                long lastLocalId = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .getLong(CONTACT_HELPER_LAST_CURRENT_LOCAL_CONTACT_ID_KEY,
                                0);
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                        .edit()
                        .putLong(CONTACT_HELPER_LAST_CHECKED_LOCAL_CONTACT_ID_KEY,
                                lastLocalId)
                        .commit();
            }

            // Posted as sticky on every run that got past the flag, even with no server contact,
            // so a subscriber that registers later still receives the latest one.
            EventStickyContactsReceivedFromServer event = new EventStickyContactsReceivedFromServer();
            EventBus.getDefault().postSticky(event);

            mUpdateInProgressFlag = false;
        } else {
            // A call arriving while the flag is set exits without posting any event.
            return;
        }
    }

    /**
     * Posts EventContactSearchFinished only when a response arrived; mFlagOK becomes true when the
     * result is "OK" and "matches" exists, even if that array is empty. Only the first match is
     * saved to the contact table and placed in mMatch.
     */
    private void handleActionSearchServerContacts(String query) {

        SolomoApiContactFindMiUser searchRequest = new SolomoApiContactFindMiUser();
        String sessionToken = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("id", null);

        EventContactSearchFinished event = new EventContactSearchFinished();
        event.mFlagOK = false;

        JSONObject jsonObject =
                searchRequest.execute(userId, sessionToken, query);
        if (jsonObject != null) {
            try {
                String result = jsonObject.getString("result");
                if (result != null && result.equals("OK")) {
                    if (jsonObject.has("matches")) {
                        event.mFlagOK = true;
                        // Stays null when the matches array is empty, so a successful search with
                        // no hit is mFlagOK true and mMatch null.
                        event.mMatch = null;
                        JSONArray arrayMatches = jsonObject.getJSONArray("matches");
                        if (arrayMatches != null) {
                            if (arrayMatches.length() > 0) {
                                JSONObject match = arrayMatches.getJSONObject(0);
                                ModelAddressBookContactIntegrated mabc =
                                        new ModelAddressBookContactIntegrated(match, getApplicationContext());
                                SolomoContactTableAdapter solomoContactTableAdapter
                                        = new SolomoContactTableAdapter(getApplicationContext());
                                solomoContactTableAdapter.insertOrUpdateContact(mabc);
                                event.mMatch = mabc;
                            }
                        }
                        // The errors array is only read inside the successful branch, and only its
                        // first entry goes into mError.
                        if (jsonObject.has("errors")) {
                            JSONArray errorArray = jsonObject.getJSONArray("errors");
                            if (errorArray.length() > 0) {
                                event.mError = errorArray.getString(0);
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            }
            // Posted even after an exception, carrying whatever flags were set before it; a null
            // response posts nothing.
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Sends the prepared parameters as the invite request and reports the outcome through
     * EventAddressBookInviteFinished.
     */
    private void handleActionInviteToApp(HashMap<String, String> parameters) {

        SolomoApiAddressBookInviteRequest solomoApiAddressBookInviteRequest
                = new SolomoApiAddressBookInviteRequest();
        JSONObject jsonReturn = solomoApiAddressBookInviteRequest.execute(parameters);

        EventAddressBookInviteFinished event = new EventAddressBookInviteFinished();
        event.mFlagOK = false;

        // With a null response no event is posted at all.
        if (jsonReturn != null) {
            try {
                String result = jsonReturn.getString("result");
                if (result != null && result.equals("OK")) {
                    event.mFlagOK = true;
                    // The target name comes from the request parameters, not from the server
                    // reply.
                    event.mTargetName = parameters.get("other_name");
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
                // The finally block still runs after this return, so the event is posted with
                // mFlagOK false even when parsing fails.
                return;
            } finally {
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Creates a server contact from the given details and, on an "OK" result, stores the first
     * entry of the reply's "new_contact" array locally. The event is posted in every case; mFlagOK
     * is only set true on success and otherwise keeps the event's default.
     */
    private void handleActionAddContact(String name, String phone, String email) {
        SolomoApiContactAddNonMiUser request = new SolomoApiContactAddNonMiUser();
        String sessionToken = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("id", null);
        JSONObject jsonReturn = request.execute(userId, sessionToken, name, email, phone);
        EventContactAddNonMiUserFinished event = new EventContactAddNonMiUserFinished();
        if (jsonReturn != null) {
            try {
                String result = jsonReturn.getString("result");
                if (result != null) {
                    if (result.equals("OK")) {
                        // The reply carries the created contact as the first element of an array;
                        // a missing or empty array throws and goes to the catch.
                        JSONArray jsonArrayNewContact = jsonReturn.getJSONArray("new_contact");
                        JSONObject jsonContact = jsonArrayNewContact.getJSONObject(0);
                        ModelAddressBookContactIntegrated mabc =
                                new ModelAddressBookContactIntegrated(jsonContact, getApplicationContext());
                        SolomoContactTableAdapter solomoContactTableAdapter
                                = new SolomoContactTableAdapter(getApplicationContext());
                        solomoContactTableAdapter.insertOrUpdateContact(mabc);
                        event.mFlagOK = true;
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Sends the new details for a server contact and, on "OK", stores the reply's
     * "updated_contact" object locally through insertOrUpdateContact; the event is always posted.
     */
    private void handleActionUpdateContact(String contactId, String name, String phone, String email) {
        SolomoApiContactUpdateRequest request = new SolomoApiContactUpdateRequest();
        String sessionToken = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("id", null);
        JSONObject jsonReturn = request.execute(userId, sessionToken, contactId, name, email, phone);
        EventContactUpdateFinished event = new EventContactUpdateFinished();
        if (jsonReturn != null) {
            try {
                String result = jsonReturn.getString("result");
                if (result != null) {
                    if (result.equals("OK")) {
                        JSONObject jsonContact = jsonReturn.getJSONObject("updated_contact");
                        ModelAddressBookContactIntegrated mabc =
                                new ModelAddressBookContactIntegrated(jsonContact, getApplicationContext());
                        SolomoContactTableAdapter solomoContactTableAdapter
                                = new SolomoContactTableAdapter(getApplicationContext());
                        solomoContactTableAdapter.insertOrUpdateContact(mabc);
                        event.mFlagOK = true;
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Asks the server to delete the contact; the local row is removed only when the reply is "OK"
     * and names a "contact_id", and that returned id is the one deleted. The event is always
     * posted.
     */
    private void handleActionDeleteContact(String contactId) {
        SolomoApiContactDeleteRequest request = new SolomoApiContactDeleteRequest();
        String sessionToken = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("id", null);
        JSONObject jsonReturn = request.execute(userId, sessionToken, contactId);
        EventContactDeleteFinished event = new EventContactDeleteFinished();
        if (jsonReturn != null) {
            try {
                String result = jsonReturn.getString("result");
                if (result != null) {
                    if (result.equals("OK")) {
                        if(jsonReturn.has("contact_id")) {
                            SolomoContactTableAdapter solomoContactTableAdapter
                                    = new SolomoContactTableAdapter(getApplicationContext());
                            solomoContactTableAdapter.deleteContactByServerId(
                                    jsonReturn.getString("contact_id"));
                            event.mFlagOK = true;
                        }
                    }
                }
            } catch (Exception exc) {
                exc.printStackTrace();
                ExceptionReportingService.startActionReport(getApplicationContext(), this.getClass().toString(), true);
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Fetches the server's contact action history, saves its raw JSON text under
     * "contact_history", then applies, in array order, every action whose "contact_action_id"
     * exceeds the stored "last_contact_history_sync". After each applied action its id is written
     * back, so the stored value is the id of the last applied action and already-applied actions
     * are skipped next time.
     */
    private void handleActionGetContactHistory() {
        SolomoApiContactGetHistory solomoApiContactGetHistory = new SolomoApiContactGetHistory();
        String sessionToken = PreferenceManager.
                getDefaultSharedPreferences(getApplicationContext())
                .getString("remember_token", null);
        String userId = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext())
                .getString("id", null);
        JSONObject jsonReturn = solomoApiContactGetHistory.execute(userId, sessionToken);
        if (jsonReturn != null) {
            if (jsonReturn.has("history")) {
                try {
                    // The same field is read both as an array to iterate and as a string to store
                    // verbatim.
                    JSONArray arrayHistory = jsonReturn.getJSONArray("history");
                    String stringHistory = jsonReturn.getString("history");
                    if (stringHistory != null) {
                        if (stringHistory.length() > 0) {
                            PreferenceManager.getDefaultSharedPreferences(
                                    getApplicationContext())
                                    .edit()
                                    .putString("contact_history", stringHistory)
                                    .commit();
                        }
                    }
                    // Defaults to 0, so on the first run every action with a positive id is
                    // applied.
                    int lastHistorySync = PreferenceManager
                            .getDefaultSharedPreferences(getApplicationContext())
                            .getInt("last_contact_history_sync", 0);
                    int length = arrayHistory.length();
                    for (int idx = 0; idx < length; idx++) {
                        JSONObject action = arrayHistory.getJSONObject(idx);
                        int contactActionId = action.getInt("contact_action_id");
                        if (contactActionId > lastHistorySync) {
                            // Every action above the threshold must carry an "affected_contact"
                            // object; without it getJSONObject throws and the catch ends the loop,
                            // leaving the stored sync id at the last action applied.
                            JSONObject jsonContact = action.getJSONObject("affected_contact");
                            int actionType = action.getInt("action_type");
                            int contactId = action.getInt("affected_contact_id");
                            SolomoContactTableAdapter solomoContactTableAdapter =
                                    new SolomoContactTableAdapter(
                                            getApplicationContext());
                            SolomoContactTableAdapter.ContactCursor contactCursor
                                    = solomoContactTableAdapter
                                    .queryChatUsersByContactId(String.valueOf(contactId));
                            boolean flagContactExists = false;
                            ModelAddressBookContactIntegrated contact = null;
                            // The cursor is read without checking moveToFirst, and
                            // flagContactExists relies only on getContact returning a non-null
                            // model.
                            if (contactCursor != null) {
                                contactCursor.moveToFirst();
                                contact = contactCursor.getContact();
                            }

                            if (contact != null) {
                                flagContactExists = true;
                            }
                            // Types 1, 2 and 3 all upsert from the non-empty payload; type 4
                            // deletes by the affected id only if that contact exists locally; any
                            // other type changes nothing but still advances the sync id below.
                            switch (actionType) {
                                case 1:
                                    if (jsonContact.length() > 0) {
                                        ModelAddressBookContactIntegrated newContact =
                                                new ModelAddressBookContactIntegrated(jsonContact,
                                                        getApplicationContext());
                                        solomoContactTableAdapter.insertOrUpdateContact(newContact);
                                    }
                                    break;
                                case 2:
                                case 3:
                                    if (jsonContact.length() > 0) {
                                        ModelAddressBookContactIntegrated newContact =
                                                new ModelAddressBookContactIntegrated(jsonContact,
                                                        getApplicationContext());
                                        solomoContactTableAdapter.insertOrUpdateContact(newContact);
                                    }
                                    break;
                                case 4:
                                    if (flagContactExists) {
                                        solomoContactTableAdapter.deleteContactByServerId(String.valueOf(contactId));
                                    }
                                    break;
                            }
                            if (contactCursor != null) {
                                contactCursor.close();
                            }

                            PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                                    .edit()
                                    .putInt("last_contact_history_sync", contactActionId)
                                    .commit();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Logs the full reply under the tag "temp" whenever a response arrived, with or
            // without a history field.
            Log.i("temp", jsonReturn.toString());
        }
    }
}
