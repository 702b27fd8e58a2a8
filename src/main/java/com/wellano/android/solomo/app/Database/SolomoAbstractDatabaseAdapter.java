/*
 * Defines the SQLite schema for the app's local store and hands out a single shared
 * SQLiteOpenHelper through which concrete adapters open, close and clear the database. Each table
 * is described by a create-statement string that onCreate runs in a fixed order. Any version
 * change makes onUpgrade drop the listed tables and rebuild them from those strings, so existing
 * rows are not migrated. Subclasses hold only a Context and reach the database through openDb or
 * readableDb, which all go back to the same helper instance.
 */
package com.wellano.android.solomo.app.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Provides database access.
 */
public abstract class SolomoAbstractDatabaseAdapter {
	
    public static final String NOT_VALID_CHANNEL = "";
	/**
	 * File name passed to SQLiteOpenHelper; every adapter in the process opens this same file
	 * through the shared helper.
	 */
	protected static final String DATABASE_NAME = "solomo.sqlite";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file on first open; any higher
	 * value routes through onUpgrade, which drops and recreates the listed tables, so raising it
	 * deletes all locally cached rows.
	 */
	protected static final int DATABASE_VERSION = 91;  // use to force migration

    /**
     * Table names shared by the create statements, rebuildDB and onClearUserContent; renaming one
     * here changes it in all three places.
     */
    protected static final String TABLE_BUSINESS = "business";
    protected static final String TABLE_PUBNUB_JOURNAL = "pubnub_journal";
    protected static final String TABLE_PHOTO_JOURNAL = "photo_journal";
    protected static final String TABLE_CHAT_MESSAGE = "chat_message";
    protected static final String TABLE_CHAT_USER = "chat_user";
    protected static final String TABLE_CHAT_STREAM = "chat_stream";
    protected static final String TABLE_CATEGORY = "category";
    protected static final String TABLE_PHOTO_UPLOAD = "photo_upload";
	protected static final String TABLE_SEARCH_LOCATION_HISTORY = "search_location_history";
    protected static final String TABLE_SEARCH_QUERY_HISTORY = "search_query_history";
    protected static final String TABLE_CHAT_SUBSCRIPTION = "chat_subscription";
    protected static final String TABLE_CHAT_INVITE = "chat_invite";
    protected static final String TABLE_REVIEW = "review";
    protected static final String TABLE_CONTACT = "contact";

	public static final int UNSET_INT_VALUE = -1;

    public static final String COLUMN_MI_ID = "mi_id";
    /**
     * Android cursor adapters look up a column named _id, which is why every table below declares
     * _id as its autoincrement primary key.
     */
    public static final String COLUMN_ANDROID_ID = "_id";

    public static final int NOT_SEARCH_RESULT_INDEX = 0;

    /**
     * Business rows also carry search bookkeeping (local_search_index, search_term_used,
     * search_time) next to the listing fields, and the trailing statement adds an index on
     * local_search_index for lookups by that value.
     */
    protected static final String TABLE_CREATE_BUSINESSES =
            "create table " + TABLE_BUSINESS + " (_id integer primary key autoincrement, mi_id text, name text, " +
                    " address1 text, latitude text, longitude text, featured_photo text, featured text, rating_average text, " +
                    "rating_count text, listing_id text, valid text," +
                    "postal_code string, state string, phone1 string, city string, description string, borough string, " +
                    "hours string, updated_at string, small_photo string, subcategory string, " +
                    "chat_feeds string, deals string, photos string, raw_ratings string, events string, " +
                    "sa_url string, raw_tags string, public_lobby integer," +
                    "categories string, category_string string, blogs string, uuid string, medium_photo string, " +
                    "large_photo string, public_chat_id string, local_order integer, local_search_index integer, " +
                    "search_term_used text, search_time integer " +
                    " ) ; " +
                    "create INDEX index_local_search_index ON " + TABLE_BUSINESS + "(local_search_index);";

    /**
     * Chat users keep both server-side and locally sourced contact fields, plus unseen_count and
     * contact_status as integers; the trailing statements add separate indexes on name, user_type
     * and user_id.
     */
    protected static final String TABLE_CREATE_CHAT_USERS =
            "create table " + TABLE_CHAT_USER + " (_id integer primary key autoincrement, user_type text, user_id text, " +
                    "name text, profile_photo text, bio text," +
                    "server_phone text,server_email text,employee_business_id text," +
                    "unseen_count integer, contact_status integer, " +
                    "local_phone text, local_email text, local_contact_id text, server_search_query_match text" +
                    "); " +
                    "create INDEX index_user_name ON " + TABLE_CHAT_USER + "(name);" +
                    " create INDEX index_user_type ON " + TABLE_CHAT_USER + "(user_type);" +
                    " create INDEX index_user_id ON " + TABLE_CHAT_USER + "(user_id);";

    /**
     * Journal rows keyed by channel_id with start and end times, send status and an outgoing flag;
     * the trailing statement adds an index on channel_id.
     */
    protected static final String TABLE_CREATE_PUBNUB_JOURNALS =
            "create table " + TABLE_PUBNUB_JOURNAL + " (_id integer primary key autoincrement,  " +
                    "channel_id string,  start_time integer, end_time integer, " +
                    "send_status integer, outgoing_flag integer, uuid text " +
                    "); " +
                    "create INDEX index_pub_nub ON " + TABLE_PUBNUB_JOURNAL + "(channel_id);";


    /**
     * Tracks each photo send by uuid with a retry counter and accumulated error text; the trailing
     * statement adds an index on uuid.
     */
    protected static final String TABLE_CREATE_PHOTO_JOURNALS =
            "create table " + TABLE_PHOTO_JOURNAL + " (_id integer primary key autoincrement,  " +
                    "start_time integer, end_time integer, " +
                    "send_status integer, uuid text, retry_count integer, " +
                    " cumulative_errors text" +
                    "); " +
                    "create INDEX index_pub_nub ON " + TABLE_PHOTO_JOURNAL + "(uuid);";
    /**
     * Messages store both a local and a server timestamp, and share_* columns carry an attached
     * item inline rather than in a separate table; the trailing statements add indexes on uuid and
     * mi_id.
     */
    protected static final String TABLE_CREATE_CHAT_MESSAGES =
            "create table " + TABLE_CHAT_MESSAGE + " (_id integer primary key autoincrement," +
                    "mi_id text, body text, type text, uuid text, local_time_stamp integer, " +
                    "server_time_stamp integer, confirmation_wait integer, sender_id text, " +
                    "sender_type text, channel_id text,  provider_id text, " +
                    "share_id text, share_type text, share_img_url text, share_desc text,  share_uuid text, " +
                    "share_field1 text, share_field2 text, share_field3 text, share_field4 text, " +
                    "share_field5 text, share_pending_upload text,  " +
                    "outgoing_state integer " +

                    "); " +
                        "create INDEX index_msg_uuid ON " + TABLE_CHAT_MESSAGE +
                        "(uuid); " +
                        "create INDEX index_msg_mid ON " + TABLE_CHAT_MESSAGE +
                        "(mi_id);";

    protected static final String TABLE_CREATE_CHAT_STREAMS =
                    "create table " + TABLE_CHAT_STREAM + " (_id integer primary key autoincrement," +
                    " commentable_id string, commentable_type string," +
                    "external_id text, mi_id string, sub_type integer, " +
                    "  subscription_id string, name string,newest_message_time_stamp integer )";

    /**
     * The UNIQUE clause with ON CONFLICT REPLACE makes an insert for an existing (user_id,
     * user_type, channel_id) triple delete the old row and insert the new one, so the row gets a
     * fresh _id. For example, inserting user 7 of type "Customer" on channel "c1" twice leaves one
     * row, with the second _id.
     */
    protected static final String TABLE_CREATE_CHAT_SUBSCRIPTIONS =
                "create table " + TABLE_CHAT_SUBSCRIPTION + " (_id integer primary key autoincrement," +
                   "mi_id text,channel_id text, name text, user_id text, user_type text, active_flag integer, left_channel integer," +
                   " last_viewed_local integer, last_viewed_msg_id integer, last_viewed_server integer, last_updated_from_server integer," +
                   " UNIQUE(user_id, user_type, channel_id) ON CONFLICT REPLACE" +
                   " )";

    /**
     * Inbound is declared int, which SQLite treats with integer affinity like the integer columns
     * elsewhere.
     */
    protected static final String TABLE_CREATE_CHAT_INVITES =
                    "create table " + TABLE_CHAT_INVITE + " (_id integer primary key autoincrement," +
                            " mi_id text, from_user_id text, from_user_type text," +
                            " to_user_id text, to_user_type text, on_chat_stream text, " +
                            "inbound int" +
                            ")";

    protected static final String TABLE_CREATE_REVIEWS =
            "create table " + TABLE_REVIEW + " (_id integer primary key autoincrement, " +
                    " mi_id string, " +
                    " rating integer, review_text text, reviewable_type text, reviewable_id text, uuid string," +
                    " user_id text, user_bio text, user_profile text, user_name text, user_email text)";

    protected static final String TABLE_CREATE_CATEGORIES =
                   "create table " + TABLE_CATEGORY + " (_id integer primary key autoincrement, " +
                            " keyword text, search text, img text " + ")";
                  

    /**
     * Pending photo uploads keep the original and compressed file names side by side, with
     * uploading_now, from_library and user_specified_rotation stored as integers.
     */
    protected static final String TABLE_CREATE_PHOTO_UPLOADS =
                   "create table " + TABLE_PHOTO_UPLOAD + " (_id integer primary key autoincrement, " +
                            " user_id text, uuid text, token text, local_filename text, latitude text, longitude text, " +
                            " channel_id text, chat_user_type text, chat_user_id text, local_msg_id text, " +
                            " upload_type text, compressed_filename text, business_id text, uploading_now integer, " +
                            " from_library integer, " +
                            " user_specified_rotation integer" +
                            ")";

	/**
	 * Location history and the query history below both keep a use count and an updated_at integer
	 * for each entry.
	 */
	protected static final String TABLE_CREATE_SEARCH_LOCATIONS =
		"create table " + TABLE_SEARCH_LOCATION_HISTORY + " (_id integer primary key autoincrement, " +
				" location text, latitude text, longitude text, count integer, " +
				"updated_at integer)";

    protected static final String TABLE_CREATE_SEARCH_QUERIES =
            "create table " + TABLE_SEARCH_QUERY_HISTORY + " (_id integer primary key autoincrement, " +
                    "  search text, count integer, " +
                    "updated_at integer " + " )";

    /**
     * Contacts link a local address-book id with a server contact id and target_mi_id;
     * android_source and user_hidden are integer flags.
     */
    protected static final String TABLE_CREATE_CONTACTS =
            "create table " + TABLE_CONTACT + " (_id integer primary key autoincrement, " +
                    " server_contact_id text, local_id text, last_name text, normalized_name text, local_profile text, " +
                    "phone text, email text, target_mi_id text, status text, android_source integer, " +
                    "user_hidden integer" +
                    ")";

	/**
	 * Process-wide helper; all adapters share one instance so the file is opened through a single
	 * connection pool.
	 */
	protected static class SolomoDatabaseHelper extends SQLiteOpenHelper {
		private static SolomoDatabaseHelper mSharedInstance;

		/**
		 * Synchronized so two threads cannot both see null and build two helpers. The Context from
		 * the first call is the one used to build the helper; later calls return that same
		 * instance whatever context they pass.
		 */
		public static synchronized SolomoDatabaseHelper get(Context context) {
			if ( mSharedInstance == null ) {
				mSharedInstance = new SolomoDatabaseHelper(context);
			}
			return mSharedInstance;
		}

		/**
		 * Private so instances come only from get.
		 */
		private SolomoDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

        /**
         * Drops each listed table if present, then recreates the schema through onCreate. Because
         * DROP uses IF EXISTS, a table missing from an older file causes no error.
         */
        private void rebuildDB(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUSINESS);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_USER);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_MESSAGE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_STREAM);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_SUBSCRIPTION);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CHAT_INVITE);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_REVIEW);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CATEGORY);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_UPLOAD);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_LOCATION_HISTORY);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SEARCH_QUERY_HISTORY);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_CONTACT);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PUBNUB_JOURNAL);
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_JOURNAL);
            onCreate(db);
        }

        /**
         * Empties the listed tables with unconditioned deletes, which keeps their schemas and
         * indexes. The category table is not in the list, so its rows survive. Because the tables
         * use AUTOINCREMENT, SQLite keeps each table's last id: if business last issued _id 40,
         * the next insert after clearing gets 41, not 1.
         */
        public void onClearUserContent() {// Only clear saved data for this user
            SQLiteDatabase db = this.getWritableDatabase();

            db.execSQL(" delete from " + TABLE_BUSINESS);
            db.execSQL(" delete from " + TABLE_CHAT_USER);
            db.execSQL(" delete from " + TABLE_CHAT_MESSAGE);
            db.execSQL(" delete from " + TABLE_CHAT_STREAM);
            db.execSQL(" delete from " + TABLE_CHAT_SUBSCRIPTION);
            db.execSQL(" delete from " + TABLE_CHAT_INVITE);
            db.execSQL(" delete from " + TABLE_REVIEW);
            db.execSQL(" delete from " + TABLE_PHOTO_UPLOAD);
            db.execSQL(" delete from " + TABLE_SEARCH_LOCATION_HISTORY);
            db.execSQL(" delete from " + TABLE_SEARCH_QUERY_HISTORY);
            db.execSQL(" delete from " + TABLE_CONTACT);

            db.execSQL(" delete from " + TABLE_PHOTO_JOURNAL);
                 // don't delete pubnub
        }

		/**
		 * Ignores both version numbers and always rebuilds, so every upgrade behaves like a fresh
		 * install for the dropped tables.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			rebuildDB(db);
		}

        /**
         * Runs once per new file, or from rebuildDB after the drops, creating each table in the
         * order listed.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(TABLE_CREATE_BUSINESSES);
            db.execSQL(TABLE_CREATE_CHAT_USERS);
            db.execSQL(TABLE_CREATE_CHAT_STREAMS);
            db.execSQL(TABLE_CREATE_CHAT_MESSAGES);
            db.execSQL(TABLE_CREATE_CHAT_SUBSCRIPTIONS);
            db.execSQL(TABLE_CREATE_CHAT_INVITES);
            db.execSQL(TABLE_CREATE_REVIEWS);
            db.execSQL(TABLE_CREATE_CATEGORIES);
            db.execSQL(TABLE_CREATE_PHOTO_UPLOADS);
            db.execSQL(TABLE_CREATE_SEARCH_LOCATIONS);
            db.execSQL(TABLE_CREATE_SEARCH_QUERIES);
            db.execSQL(TABLE_CREATE_CONTACTS);
            db.execSQL(TABLE_CREATE_PHOTO_JOURNALS);
        }
	}

	/**
	 * Kept only to look up the shared helper; subclasses can also use it directly.
	 */
	protected final Context mContext;
	
	private static final String TAG = "SolomoAbstractDatabaseAdapter";

	/**
	 * Does not touch the database; nothing is opened until openDb or readableDb is called.
	 */
	public SolomoAbstractDatabaseAdapter(Context ctx) {
		mContext = ctx;
	}

	/**
	 * getWritableDatabase opens the file on first use, running onCreate or onUpgrade as needed,
	 * and reopens it after a closeDb.
	 */
	public SQLiteDatabase openDb() {
		return (SolomoDatabaseHelper.get(mContext) != null) ?
				SolomoDatabaseHelper.get(mContext).getWritableDatabase() : null;
	}

    /**
     * getReadableDatabase normally returns the same writable connection and falls back to
     * read-only only when the file cannot be opened for writing.
     */
    public SQLiteDatabase readableDb() {
        return (SolomoDatabaseHelper.get(mContext) != null) ?
                SolomoDatabaseHelper.get(mContext).getReadableDatabase() : null;
    }

	/**
	 * Closes the shared helper, which affects every adapter at once, not just this one; a later
	 * openDb or readableDb opens the file again.
	 */
	public void closeDb() {
       if ( SolomoDatabaseHelper.get(mContext) != null )
		 SolomoDatabaseHelper.get(mContext).close();
	}

    /**
     * Delegates to the helper, which opens a writable database itself, so callers need not call
     * openDb first.
     */
    public void clearUserContent() {
        if ( SolomoDatabaseHelper.get(mContext) != null )
            SolomoDatabaseHelper.get(mContext).onClearUserContent();
    }
}
