/*
 * Plays the device's address book as a ContentProvider registered under the ContactsContract
 * authority. install replaces the stored rows and registers the provider, so it has to run before
 * the app reads contacts. query answers the contacts list with ids counted from 1. For phone or
 * email lookups, it returns the one contact whose id is the first selection argument. The three
 * write methods throw UnsupportedOperationException.
 */
package com.wellano.android.solomo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's address book, which is the host's part (Robolectric has no contacts provider): a small
 * ContactsContract provider that answers the three queries the app makes (contacts, their phones, their emails).
 */
public class DeviceContacts extends ContentProvider {
    /**
     * Static, so the provider instance that Robolectric creates sees what install stored. Each
     * entry is {name, phone, email}.
     */
    private static final List<String[]> sContacts = new ArrayList<String[]>();

    /** Puts this address book on the device: each contact is {name, phone, email} (phone or email may be null). */
    static void install(String[]... contacts) {
        sContacts.clear();
        for (String[] contact : contacts) {
            sContacts.add(contact);
        }
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String path = uri.getPath();
        if (path.equals("/contacts")) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI,
                    ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (int i = 0; i < sContacts.size(); i++) {
                String[] contact = sContacts.get(i);
                // HAS_PHONE_NUMBER is "1" only when a phone is given, and the photo column is
                // always null.
                cursor.addRow(new Object[]{String.valueOf(i + 1), contact[0], null, contact[1] != null ? "1" : "0"});
            }
            return cursor;
        }
        // Any path other than /contacts and /data/phones, such as an email query, answers with the
        // email column.
        boolean phones = path.equals("/data/phones");
        MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DATA1});
        // Maps the id back to the list, so id 2 is index 1. An out-of-range id, or a null phone or
        // email, gives an empty cursor. A null or non-numeric first argument throws instead.
        int index = Integer.parseInt(selectionArgs[0]) - 1;
        String value = index >= 0 && index < sContacts.size() ? sContacts.get(index)[phones ? 1 : 2] : null;
        if (value != null) {
            cursor.addRow(new Object[]{selectionArgs[0], value});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
