/*
 * Answers every query under the Contacts authority with one fixed table of data rows. install
 * stores the rows and registers the provider with Robolectric. Each query copies the rows into a
 * new five-column MatrixCursor and ignores the URI, projection, selection and sort, and it keeps
 * that cursor in last for tests to inspect. Inserts, updates and deletes change nothing.
 */
package com.brivodor.cast.jobs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

/** Test helper: the device's contacts data table (contact_id, display_name, data1, mimetype, last_time_contacted). */
public class DeviceContacts extends ContentProvider {
    public static final String PHONE = ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE;
    public static final String EMAIL = ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE;
    /**
     * Shared by every instance. Each row must give five values in column order, and install must
     * run before any query, because otherwise rows is null when query loops over it.
     */
    private static Object[][] rows;
    /** The cursor the last query answered with. */
    public static MatrixCursor last;

    /** Installs the provider answering with these rows. */
    public static void install(Object[]... data) {
        rows = data;
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"contact_id", "display_name", "data1", "mimetype", "last_time_contacted"});
        // Every stored row is returned, so any filtering or ordering the app needs happens on its
        // side of the cursor.
        for (Object[] row : rows) {
            cursor.addRow(row);
        }
        last = cursor;
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
