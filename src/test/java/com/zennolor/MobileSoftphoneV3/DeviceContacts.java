package com.zennolor.MobileSoftphoneV3;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The device's contacts as its contacts provider serves them to this app: name rows from "data",
 * numbers from "data/phones", addresses from "data/emails" and names from "contacts", each
 * narrowed by a "contact_id=N" or "_id=?" selection, and photos from "contacts/N/photo". A device has
 * this provider; Robolectric has not.
 */
public class DeviceContacts extends ContentProvider {
    /** id, display name, given name, family name, numbers (each "number:type"), e-mail addresses. */
    static final List<Object[]> PEOPLE = new ArrayList<>();
    /** Photos (encoded images) by contact id. */
    static final Map<Long, byte[]> PHOTOS = new HashMap<>();
    /** Photo reads wait for it (5 s at most), as on a device slow to load them. */
    static volatile CountDownLatch photosReady = new CountDownLatch(0);

    static void add(long id, String given, String family, String[] numbers, String... emails) {
        PEOPLE.add(new Object[]{id, given + " " + family, given, family, numbers, emails});
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String path = uri.getPath();
        String only = args != null ? args[0]
                : selection != null && selection.contains("id=") ? selection.replaceAll("\\D", "") : null;
        MatrixCursor cursor;
        if (path.endsWith("/photo")) {
            try {
                photosReady.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            cursor = new MatrixCursor(new String[]{ContactsContract.Contacts.Photo.PHOTO});
            byte[] photo = PHOTOS.get(Long.valueOf(uri.getPathSegments().get(1)));
            if (photo != null) {
                cursor.addRow(new Object[]{photo});
            }
            return cursor;
        } else if (path.equals("/data") && projection == null) {
            cursor = new MatrixCursor(new String[]{"contact_id", "has_phone_number", "data1", "data2", "data3"});
        } else if (path.equals("/data")) {
            return new MatrixCursor(projection);
        } else if (path.equals("/data/phones") || path.equals("/data/emails")) {
            cursor = new MatrixCursor(new String[]{"contact_id", "data1", "data2"});
        } else if (path.equals("/contacts")) {
            cursor = new MatrixCursor(new String[]{"_id", "display_name"});
        } else {
            return null;
        }
        for (Object[] person : PEOPLE) {
            if (only != null && !only.equals(String.valueOf(person[0]))) {
                continue;
            }
            if (path.equals("/data")) {
                cursor.addRow(new Object[]{person[0], ((String[]) person[4]).length > 0 ? "1" : "0", person[1], person[2], person[3]});
            } else if (path.equals("/contacts")) {
                cursor.addRow(new Object[]{person[0], person[1]});
            } else if (path.equals("/data/phones")) {
                for (String number : (String[]) person[4]) {
                    cursor.addRow(new Object[]{person[0], number.split(":")[0], number.split(":")[1]});
                }
            } else {
                for (String email : (String[]) person[5]) {
                    cursor.addRow(new Object[]{person[0], email, ContactsContract.CommonDataKinds.Email.TYPE_HOME});
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
