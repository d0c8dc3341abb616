/*
 * Looks up contacts by phone number, both in the device's contact provider and in the app's own
 * contact database, and loads contact names and photos. Dialing settings are read from the default
 * shared preferences once, in the constructor. The searched number and every stored number are
 * each passed through the application's convertDial with those settings before they are compared.
 * A shared matching rule decides when two converted numbers refer to the same contact, and the
 * first match found is returned.
 */
package com.zennolor.MobileSoftphoneV3.data;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsLineAdapter;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SearchContactHelper {

    private int digitsCo;
    private boolean bRemoveZero;
    private String convertJson;
    private String prefixNoConverted;
    private String coPrefix;
    private MyApplication myApp;
    private Context context;

    public SearchContactHelper(Context context){

        this.context = context;
        myApp = ((MyApplication)context.getApplicationContext());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The minimum-digit setting is stored as a string, so a non-numeric value makes parseInt
        // throw NumberFormatException here.
        digitsCo = Integer.parseInt(prefs.getString("dial_min_number", "7"));
        bRemoveZero = prefs.getBoolean("dial_remove_zero", true);
        convertJson = prefs.getString("convertTable", "");
        prefixNoConverted = prefs.getString("dial_prefix_no_converted", "");
        coPrefix = prefs.getString("dial_trunk_number", "");
    }

    private String convertDialNoCoPrefix(String dialNumber){

        // Passes the settings read in the constructor, with an empty string as the last argument.
        return myApp.convertDial(dialNumber, digitsCo, bRemoveZero, convertJson, prefixNoConverted, "");
    }

    public String searchContactIdEqualTo(String dialNumber) {

        // An input that converts to null or empty returns null without touching the contact
        // provider.
        String testDial = convertDialNoCoPrefix(dialNumber);
        if (testDial == null || testDial.length() == 0)
            return null;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The minimum length is read again here. A preference change made after construction
        // therefore affects this check but not the conversion.
        int minDial = Integer.parseInt(prefs.getString("dial_min_number", "7"));

        // Without the READ_CONTACTS permission the method returns null instead of querying.
        if (!checkPermissions(new String[] {Manifest.permission.READ_CONTACTS}))
            return null;

        String[] projection = new String[] {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        Cursor phones = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
        int indexNumber = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);

        if (phones.moveToFirst()) {
            do {
                String phoneNumber = phones.getString(indexNumber);
                // Inside a do-while, continue jumps to the moveToNext condition, so skipped rows
                // still advance the cursor.
                if (phoneNumber == null || phoneNumber.length() == 0)
                    continue;

                String targetNumber = convertDialNoCoPrefix(phoneNumber);

                if (targetNumber == null || targetNumber.length() == 0)
                    continue;

                boolean bFound = false;

                // Input shorter than minDial must match exactly. Otherwise the stored number must
                // also reach minDial, and the shorter of the two must be a suffix of the longer.
                // Example with minDial 7: input 0312345678 and stored 312345678 match, because the
                // input ends with the stored number, while input 12345 only matches a stored
                // 12345. Equal lengths require equal strings.
                if (testDial.length() < minDial){
                    if (targetNumber.equals(testDial))
                        bFound = true;
                }
                else if (targetNumber.length() >= minDial){
                    if (targetNumber.length() > testDial.length()) {
                        if (targetNumber.endsWith(testDial))
                            bFound = true;
                    } else {
                        if (testDial.endsWith(targetNumber))
                            bFound = true;
                    }
                }

                if (bFound){
                    long contactId = phones.getLong(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
                    // The cursor is closed before the first matching row's contact id is returned
                    // as a string.
                    phones.close();

                    return "" + contactId;
                }

            } while (phones.moveToNext());
        }

        phones.close();
        return null;
    }

    /**
     * Applies the same conversion and matching rule to the app's own contact rows. Returns the
     * contactId column of the first match, or -1 when the input converts to nothing or no row
     * matches.
     */
    public long searchAppContactIdEqualTo(String dialNumber){

        String testDial = convertDialNoCoPrefix(dialNumber);
        if (testDial == null || testDial.length() == 0)
            return -1;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int minDial = Integer.parseInt(prefs.getString("dial_min_number", "7"));

        long type = 1;	//電話番号のみ対象
        AppContactDataDBAdapter dbAdapter = new AppContactDataDBAdapter(context);
        dbAdapter.open();

        Cursor contacts = dbAdapter.getAllContactData();
        if (contacts.moveToFirst()) {
            do {
                int t = contacts.getInt(contacts.getColumnIndex("type"));
                // Rows of any other type are skipped, and continue moves on through the do-while
                // condition.
                if (t != type)
                    continue;

                String phoneNumber = contacts.getString(contacts.getColumnIndex("data1"));
                if (phoneNumber == null || phoneNumber.length() == 0)
                    continue;

                String targetNumber = convertDialNoCoPrefix(phoneNumber);

                if (targetNumber == null || targetNumber.length() == 0)
                    continue;

                boolean bFound = false;

                if (testDial.length() < minDial){
                    if (targetNumber.equals(testDial))
                        bFound = true;
                }
                else if (targetNumber.length() >= minDial){
                    if (targetNumber.length() > testDial.length()) {
                        if (targetNumber.endsWith(testDial))
                            bFound = true;
                    } else {
                        if (testDial.endsWith(targetNumber))
                            bFound = true;
                    }
                }

                if (bFound){
                    long cid = contacts.getLong(contacts.getColumnIndex("contactId"));
                    contacts.close();
                    return cid;
                }

            } while (contacts.moveToNext());
        }

        contacts.close();
        return -1;
    }

    public String getContactName(String contactId)
    {
        String displayName = null;

        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[] {
                ContactsContract.Contacts.DISPLAY_NAME
        };
        String selection = ContactsContract.Contacts._ID + "=?";
        String[] selectionArgs = new String[] { String.valueOf(contactId) };
        // The id is bound as a selection argument; the result is null when no contact has this id.
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selection, selectionArgs, null);
        if (cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            displayName = cursor.getString(columnIndex);
        }

        cursor.close();

        return displayName;
    }

    public String getAppContactName(long contactId)
    {
        AppContactDBAdapter contactAdapter = new AppContactDBAdapter(context);
        contactAdapter.open();
        AppContact contactData = contactAdapter.getContact(contactId);
        if (contactData == null)
            return null;

        // Returns null when no app contact has this id; otherwise returns the first and last name
        // joined by one space.
        return contactData.getFirstName() + " " + contactData.getLastName();
    }

    public Bitmap getAppContactPhoto(long contactId)
    {
        Bitmap bmp = null;
        // The photo is read from the app's internal files as CONTACT_<id>.png. Any exception, such
        // as a missing file, is swallowed and null is returned. A stream that BitmapFactory cannot
        // decode also gives null.
        String internalPath = "CONTACT_" + contactId + ".png";
        try (FileInputStream fileStream = context.openFileInput(internalPath)) {
            if (fileStream != null) {
                bmp = BitmapFactory.decodeStream(fileStream);
            }
        } catch (Exception e) {
        }

        return bmp;
    }

    public Bitmap getAppContactPhotoThumbnail(long contactId)
    {
        Bitmap bmp = null;
        // Works like the full photo but reads the file with the _thumb suffix.
        String internalPath = "CONTACT_" + contactId + "_thumb.png";
        try (FileInputStream fileStream = context.openFileInput(internalPath)) {
            if (fileStream != null) {
                bmp = BitmapFactory.decodeStream(fileStream);
            }
        } catch (Exception e) {
        }

        return bmp;
    }

    public Bitmap getContactPhoto(String contactId, boolean thumbnail)
    {
        Bitmap bmp = null;
        ContactsLineAdapter adapter = new ContactsLineAdapter(context);
        // contactId must be numeric, because parseLong throws NumberFormatException otherwise. A
        // null stream from ContactsLineAdapter means there is no photo, and an error while closing
        // the stream is ignored.
        InputStream is = adapter.openDisplayPhoto(Long.parseLong(contactId), thumbnail);
        if (is == null)
            return null;

        bmp = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
        }
        return bmp;
    }

    private boolean checkPermissions(String [] permit_list) {
        // Returns true only when every listed permission is granted, so an empty array yields
        // true.
        for (int i = 0; i < permit_list.length; ++i) {
            String permission = permit_list[i];
            if (ContextCompat.checkSelfPermission(context,
                    permission) != PackageManager.PERMISSION_GRANTED){
                return false;
            }
        }
        return true;
    }

}
