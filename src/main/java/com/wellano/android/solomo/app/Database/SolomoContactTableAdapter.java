/*
 * Persists address-book contact models in the SQLite table "contact" and reads them back.
 * setContent turns a model into column values for both insertContact and updateContact, and
 * insertOrUpdateContact chains the two, keyed on the server contact id. ContactCursor rebuilds a
 * model from whichever row a query cursor is positioned on. Writes go through openDb() and reads
 * through readableDb(), both from the parent adapter. Each query returns a ContactCursor that the
 * caller positions and closes; getContact itself never moves the cursor.
 */
package com.wellano.android.solomo.app.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.wellano.android.solomo.app.Models.ModelAddressBookContactIntegrated;

public class SolomoContactTableAdapter extends SolomoAbstractDatabaseAdapter {

    private static final String COLUMN_LOCAL_ID = "local_id";
    private static final String COLUMN_LAST_NAME = "last_name";
    private static final String COLUMN_NORMALIZED_NAME = "normalized_name";
    private static final String COLUMN_LOCAL_PROFILE = "local_profile";
    private static final String COLUMN_PHONE = "phone";
    private static final String COLUMN_EMAIL = "email";
    private static final String COLUMN_ANDROID_SOURCE = "android_source";
    private static final String COLUMN_TARGET_MI_ID = "target_mi_id";
    private static final String COLUMN_SERVER_CONTACT_ID = "server_contact_id";
    private static final String COLUMN_STATUS = "status";
    private static final String COLUMN_USER_HIDDEN = "user_hidden";

    private static final String CONTACT_FRIEND_STATUS = "0";


    public SolomoContactTableAdapter(Context context) {
        super(context);

    }

    /**
     * Upsert keyed on server_contact_id. An update is tried first, and a new row is inserted only
     * when that update changes zero rows, so a contact already stored under the same server id is
     * overwritten rather than duplicated. Fields left null in the model are absent from the values
     * (see setContent), so on the update path those columns keep their stored values.
     */
    public void insertOrUpdateContact(ModelAddressBookContactIntegrated inputUser) {

        boolean updated = updateContact(COLUMN_SERVER_CONTACT_ID + " = ?", new String[] {inputUser.getServerContactId()}, inputUser);
        if (!updated) {
            insertContact(inputUser);
        }

    }

    /**
     * Removes every row from the contact table in a single unfiltered statement.
     */
    public void deleteContacts() {
        openDb().execSQL("delete from contact");

    }

    /**
     * Logs each row in queryContacts() order. The first moveToNext moves from before-first onto
     * row 0, and each loop pass logs the current row and then advances, so a table of 3 rows gives
     * 3 log lines.
     */
    public void debugDumpEntireTable() {
        ContactCursor c = queryContacts();

        if (c.getCount() > 0) {
            c.moveToNext();

            for (int iUser = 0; iUser < c.getCount(); iUser++) {
                Log.i("contact user", c.getContact().toString());
                c.moveToNext();

            }
        }

    }


    /**
     * Builds the column values shared by insert and update. Nullable string fields are put only
     * when non-null, so an update leaves those columns unchanged and an insert leaves them to the
     * column default. The source flag, server contact id, status and hidden flag are written on
     * every call.
     */
    private ContentValues setContent(ModelAddressBookContactIntegrated inputUser) {
        ContentValues cv = new ContentValues();
        if (inputUser.getLocalContactId() != null) {
            cv.put(COLUMN_LOCAL_ID, inputUser.getLocalContactId());
        }

        if (inputUser.getLastName() != null) {
            cv.put(COLUMN_LAST_NAME, inputUser.getLastName());
        }
        if (inputUser.getNormalizedName() != null) {
            cv.put(COLUMN_NORMALIZED_NAME, inputUser.getNormalizedName());
        }
        if (inputUser.getLocalProfileURI() != null) {
            cv.put(COLUMN_LOCAL_PROFILE, inputUser.getLocalProfileURI());
        }
        if (inputUser.getPhoneList() != null) {
            cv.put( COLUMN_PHONE, inputUser.getPhoneList());
        }
        if (inputUser.getEmailList() != null) {
            cv.put( COLUMN_EMAIL, inputUser.getEmailList());
        }
        cv.put(COLUMN_ANDROID_SOURCE, inputUser.getAndroidSourceFlag());
        if (inputUser.getMiUserId() != null) {
            cv.put(COLUMN_TARGET_MI_ID, inputUser.getMiUserId());
        }
        cv.put(COLUMN_SERVER_CONTACT_ID, inputUser.getServerContactId());
        cv.put(COLUMN_STATUS, inputUser.getStatus());
        cv.put(COLUMN_USER_HIDDEN, inputUser.getUserHiddenFlag());

        return cv;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when the insert fails.
     */
    public long insertContact(ModelAddressBookContactIntegrated inputUser) {
        ContentValues cv = setContent(inputUser);
        return openDb().insert("contact", null, cv );
    }

    /**
     * query and parameters form a bound where clause, for example "server_contact_id = ?" with
     * {"17"}. The result is true when at least one row was changed.
     */
    public boolean updateContact(String query, String[] parameters, ModelAddressBookContactIntegrated inputUser) {
        ContentValues cv = setContent(inputUser);

        return (openDb().update("contact", cv, query, parameters) != 0);
    }

    /**
     * Maps rows of the contact table to ModelAddressBookContactIntegrated. Columns are looked up
     * by name, so any select * on this table can be wrapped.
     */
    public static class ContactCursor extends CursorWrapper {
        public ContactCursor(Cursor c) {
            super(c);
        }

        /**
         * Reads the current row only, and returns null when the cursor is not on a row, such as
         * right after creation or after moving past the end. normalized_name is written by
         * setContent but is not read back into the model here.
         */
        public ModelAddressBookContactIntegrated getContact() {

            if (isBeforeFirst() || isAfterLast()) {
                return null;
            }

            ModelAddressBookContactIntegrated modelContact = new ModelAddressBookContactIntegrated();

            long sqlLiteId = getLong(getColumnIndex("_id"));
            modelContact.setSqlLiteId(sqlLiteId);
            
            String localABId = getString(getColumnIndex(COLUMN_LOCAL_ID));
            modelContact.setLocalContactId(localABId);
            
            String lastName = getString(getColumnIndex(COLUMN_LAST_NAME));
            modelContact.setLastName(lastName);
            
            String localProfile = getString(getColumnIndex(COLUMN_LOCAL_PROFILE));
            modelContact.setLocalProfileURI(localProfile);

            String phone = getString(getColumnIndex(COLUMN_PHONE));
            modelContact.setPhoneList(phone);

            String email = getString(getColumnIndex(COLUMN_EMAIL));
            modelContact.setEmailList(email);

            String targetMiId = getString(getColumnIndex(COLUMN_TARGET_MI_ID));
            modelContact.setMiUserId(targetMiId);

            String serverContactId = getString(getColumnIndex(COLUMN_SERVER_CONTACT_ID));
            modelContact.setServerContactId(serverContactId);

            String status = getString(getColumnIndex(COLUMN_STATUS));
            modelContact.setStatus(status);

            int androidOriginFlag = getInt(getColumnIndex(COLUMN_ANDROID_SOURCE));
            modelContact.setAndroidSourceFlag(androidOriginFlag);

            int userHiddenFlag = getInt(getColumnIndex(COLUMN_USER_HIDDEN));
            modelContact.setUserHiddenFlag(userHiddenFlag);


            return modelContact;
        }

    }

    /**
     * Binds the user id and user type as the two filter arguments. Unlike queryContacts(), this
     * has no ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    public ContactCursor queryContacts(String inputUserId, String inputUserType) {

        String[] parameters;
        parameters = new String[2];
        parameters[0] = inputUserId;
        parameters[1] = inputUserType;
        String query = "select * from contact where user_id = ? AND user_type = ?";
        Cursor wrapped;

        wrapped = readableDb().rawQuery(query, parameters);

        return new ContactCursor(wrapped);
    }

    public ContactCursor queryChatUsers(String inputUserName) {
        String[] parameters = {inputUserName};

        String query = "select * from contact where name = ? ";
        SQLiteDatabase db = readableDb();
        Cursor wrapped;

        wrapped = db.rawQuery(query, parameters);

        return new ContactCursor(wrapped);
    }

    public ContactCursor queryChatUsersByAddressBookId(String localAddressBookId) {
        String[] parameters = {localAddressBookId};

        String query = "select * from contact where local_contact_id = ? ";
        SQLiteDatabase db = readableDb();
        Cursor wrapped;

        wrapped = db.rawQuery(query, parameters);

        return new ContactCursor(wrapped);
    }

    /**
     * Matches on server_contact_id, the same key that insertOrUpdateContact and
     * deleteContactByServerId use.
     */
    public ContactCursor queryChatUsersByContactId(String contactId) {
        String[] parameters = {contactId};

        String query = "select * from contact where " + COLUMN_SERVER_CONTACT_ID + " = ? ";
        SQLiteDatabase db = readableDb();
        Cursor wrapped;

        wrapped = db.rawQuery(query, parameters);

        return new ContactCursor(wrapped);
    }

    /**
     * Returns every row, sorted by status and then by normalized_name, both ascending.
     */
    public ContactCursor queryContacts() {

        Cursor wrapped = readableDb().query("contact",
                null, // columns - null selects all columns
                null,
                null,
                null, // groupBy
                null, // having
                COLUMN_STATUS + " asc, " + COLUMN_NORMALIZED_NAME + " asc" // orderby
        );

        return new ContactCursor(wrapped);
    }

    /**
     * Removes the rows whose server_contact_id equals inputId; no matching row is not an error.
     */
    public void deleteContactByServerId(String inputId) {
        SQLiteDatabase db = openDb();

        String[] parameters = {inputId};

        db.delete("contact", COLUMN_SERVER_CONTACT_ID + " = ?", parameters);
    }

    /**
     * Matches rows whose server_search_query_match equals the text exactly, or whose name contains
     * it. For "ann" the second argument becomes "%ann%", which also matches "Joanne". Results sort
     * by contact_status descending, then by name ignoring case. Any exception while opening or
     * querying is printed and null is returned, so callers must check for null.
     */
    public ContactCursor querySearchContacts(String searchQuery) {

        //build the contact search query
        String queryEscape = "select * from contact   ";
        queryEscape += "where  server_search_query_match = ?  OR  name like ?  order by contact_status DESC, name COLLATE NOCASE ASC";

        String[] parameters = new String[2];
        parameters[0] = searchQuery;
        parameters[1] = "%" + searchQuery + "%";

        ContactCursor cmc = null;
        Cursor c;

        try {
            SQLiteDatabase db = readableDb();
            c = db.rawQuery(queryEscape, parameters);

            cmc = new ContactCursor( c );


        } catch (Exception x) {
            x.printStackTrace();

        }


        return cmc;
    }

}
