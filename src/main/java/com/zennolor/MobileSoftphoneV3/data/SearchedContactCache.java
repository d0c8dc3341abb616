/*
 * Caches contact names and photo thumbnails for call-log numbers, plus a sorted list of device
 * contacts that have a phone number. The call-log map is rebuilt from CallLogDataDBAdapter rows by
 * refreshCallLogCache, or grown one number at a time by addCallLogCache. Each number is looked up
 * first in the app's own contact list and then in the OS contacts, both through
 * SearchContactHelper. The device list is filled by refreshContactsCache and read by position
 * through the getOsContacts getters. Both refreshes build a new collection and swap it in only at
 * the end, so readers see the previous contents until then.
 */
package com.zennolor.MobileSoftphoneV3.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class SearchedContactCache {
    /**
     * Keyed by phone number and holds only numbers that matched a contact, so an absent key means
     * no contact was found. A present entry may still carry an empty name or a null photo.
     */
    Map<String, SearchedContact> calllogContactsMap = new HashMap<String, SearchedContact>();
    /**
     * Sorted case-insensitively by display name; the positions passed to the getters index into
     * this order.
     */
    LinkedList<ContactData> osContacts = new LinkedList<SearchedContactCache.ContactData>();

    Context context;

    public SearchedContactCache(Context context) {
        this.context = context;
    }

    /**
     * Value stored in calllogContactsMap: the thumbnail and resolved name for one number.
     */
    private class SearchedContact
    {
        public Bitmap bmp;
        public String name;

        public SearchedContact(Bitmap iBmp, String iName) {
            this.bmp = iBmp;
            this.name = iName;
        }
    }

    /**
     * Empties only the call-log map; the device contact list is left as it is.
     */
    public void clearCache()
    {
        calllogContactsMap.clear();
    }

    /**
     * True only for numbers already resolved to a contact by refreshCallLogCache or
     * addCallLogCache.
     */
    public boolean contains(String number)
    {
        if (calllogContactsMap.containsKey(number)) {
            return true;
        }
        return false;
    }

    /**
     * Returns null for an unknown number, while a known number whose contact has no name gives "".
     */
    public String getCallLogDisplayName(String number)
    {
        if (calllogContactsMap.containsKey(number)) {
            return (calllogContactsMap.get(number).name);
        }
        return null;
    }

    /**
     * Returns null both for an unknown number and for a known contact without a photo, so this
     * value alone can't tell the two apart.
     */
    public Bitmap getCallLogPersonImage(String number)
    {
        if (calllogContactsMap.containsKey(number)) {
            return (calllogContactsMap.get(number).bmp);
        }
        return null;
    }

    /**
     * Rebuilds the whole map from every stored call-log row, running one contact lookup per
     * distinct non-empty number, so its cost grows with the size of the log.
     */
    public void refreshCallLogCache()
    {

        // Filled separately and swapped in at the end, so the live map stays intact during the
        // scan.
        Map<String, SearchedContactCache.SearchedContact> calllogMap = new HashMap<String, SearchedContactCache.SearchedContact>();
        String number;
        SearchContactHelper searchContact = new SearchContactHelper(context);
        CallLogDataDBAdapter callLogDBAdapter = new CallLogDataDBAdapter(context);
        callLogDBAdapter.open();

        Bitmap bmp = null;


        {
            // A null cursor returns early and keeps the old cache.
            Cursor cursor = callLogDBAdapter.getAll();
            if (cursor == null){
                return;
            }
            if (cursor.moveToFirst()) {
                do {
                    number = cursor.getString(
                            cursor.getColumnIndex("number")
                    );

                    // A repeated number is looked up only once when it matched a contact. Numbers
                    // that found no contact are not stored, so each repeat of such a number is
                    // looked up again.
                    if (!calllogMap.containsKey(number))
                    {
                        // Empty numbers get no lookup and no entry.
                        if (number.length() > 0)
                        {
                            long id = searchContact.searchAppContactIdEqualTo(number);
                            // App contacts take priority: the OS contacts are searched only when
                            // the app list returns a negative id.
                            if (id >= 0)
                            {
                                //get data from MSv3 app Contact list.
                                bmp = searchContact.getAppContactPhotoThumbnail(id);
                                String name = "";
                                String appContactName = searchContact.getAppContactName(id);
                                if (appContactName != null) {
                                    name = appContactName;
                                }
                                calllogMap.put(number, new SearchedContact(bmp, name));
                            }
                            else
                            {
                                //look the number up in the OS contacts
                                String contact_id = searchContact.searchContactIdEqualTo(number);
                                // A number matched by neither list gets no entry, so the getters
                                // return null for it.
                                if (contact_id != null)
                                {
                                    bmp = searchContact.getContactPhoto(contact_id, true);
                                    String name = "";
                                    String contactName = searchContact.getContactName(contact_id);
                                    if (contactName != null) {
                                        name = contactName;
                                    }
                                    calllogMap.put(number, new SearchedContact(bmp, name));
                                }

                            }
                        }
                    }
                } while (cursor.moveToNext());
            }

            cursor.close();
        }

        // Swapping in the new map here also drops numbers that are no longer in the log.
        calllogContactsMap.clear();
        calllogContactsMap = null;
        calllogContactsMap = calllogMap;
    }


    /**
     * Adds one number without rescanning the log, using the same app-then-OS lookup order as
     * refreshCallLogCache. Returns true only when a new entry was stored. An empty number, a
     * number already cached, or one found in neither contact list gives false.
     */
    public boolean addCallLogCache(String number) {
        String name;

        if (number.length() > 0)
        {
            if (calllogContactsMap.containsKey(number) == false)
            {
                SearchContactHelper searchContact = new SearchContactHelper(context);
                long id = searchContact.searchAppContactIdEqualTo(number);
                name = "";
                if (id >= 0)
                {
                    //get data from MSv3 app Contact list.
                    Bitmap bmp = searchContact.getAppContactPhotoThumbnail(id);
                    String appContactName = searchContact.getAppContactName(id);
                    if (appContactName != null)
                    {
                        name = appContactName;
                    }
                    calllogContactsMap.put(number, new SearchedContact(bmp, name));
                    return true;
                }
                else
                {
                    //look the number up in the OS contacts
                    String contact_id = searchContact.searchContactIdEqualTo(number);
                    if (contact_id != null)
                    {
                        Bitmap bmp = searchContact.getContactPhoto(contact_id, true);
                        String contactName = searchContact.getContactName(contact_id);
                        if (contactName != null)
                        {
                            name = contactName;
                        }
                        calllogContactsMap.put(number, new SearchedContact(bmp, name));
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * One device contact as read from structured-name data; any field may be null when its column
     * is missing or empty.
     */
    private class ContactData
    {
        String id;
        String display_name;
        String first_name;
        String last_name;
    }


    /**
     * Reloads the device contact list from the contacts provider. Returns false and keeps the
     * previous list when READ_CONTACTS is not granted or the query gives no cursor.
     */
    public boolean refreshContactsCache()
    {
        if (checkPermissions(new String[] {Manifest.permission.READ_CONTACTS}) == false)
        {
            return false;
        }

            LinkedList<ContactData> oslist = new LinkedList<ContactData>();
            ContactData cont;

            // Reads only structured-name data rows, ordered by display name, then contact id, then
            // raw contact id, so rows of one contact that share a display name come next to each
            // other.
            Cursor cursor = context.getContentResolver().query(Data.CONTENT_URI,
                    null,
                    Data.MIMETYPE+"='vnd.android.cursor.item/name'",
                    null, Data.DATA1+", "+Data.CONTACT_ID+", "+Data.RAW_CONTACT_ID+" ASC");

            if (cursor == null)
            {
                return false;
            }

            if (cursor.moveToFirst()) {
                // Contact ids already handled: a contact's first row in query order wins, and
                // later rows for the same contact are skipped.
                ArrayList<String> id_list = new ArrayList<String>();


                do {
                    // Get name for the contact.

                    int column = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
                    // If the provider gives no HAS_PHONE_NUMBER column, each row is only logged
                    // and nothing is added.
                    if (column >= 0)
                    {
                        // Contacts flagged "0" (no phone number) are dropped. A continue inside a
                        // do-while jumps to the moveToNext condition, so the scan still advances.
                        if (!cursor.getString(column).equals("0"))
                        {
                            if (id_list.indexOf(cursor.getString(cursor.getColumnIndex(Data.CONTACT_ID))) != -1)
                            {
                                continue;
                            }

                            cont = new ContactData();

                            int columnId = cursor.getColumnIndex(Data.CONTACT_ID);
                            int columnName = cursor.getColumnIndex(Data.DATA1);
                            // For the structured-name MIME type these columns hold the display
                            // name, given name and family name.
                            int columnFname = cursor.getColumnIndex(Data.DATA2);
                            int columnLname = cursor.getColumnIndex(Data.DATA3);

                            if (columnId >= 0) {cont.id = cursor.getString(columnId );}
                            if (columnName >= 0) {cont.display_name = cursor.getString(columnName);}
                            if (columnFname >= 0) {cont.first_name = cursor.getString(columnFname);}
                            if (columnLname >= 0) {cont.last_name = cursor.getString(columnLname);}

                            // Only keep contacts that have a display name
                            if (cont.display_name != null)
                            {
                                oslist.add(cont);
                            }

                            // The id is recorded even when the row was not kept, so a contact
                            // whose first row lacks a display name is never added from a later
                            // row.
                            id_list.add(cont.id);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        Log.e("[MSv3]", "[ContactCache] has_phone_number is not found.");
                    }

                } while (cursor.moveToNext());

            }
            cursor.close();

            // sort to alphabet orders
            Collections.sort(oslist, new Comparator<ContactData>() {
                @Override
                public int compare(ContactData o1, ContactData o2) {
                    return o1.display_name.compareToIgnoreCase(o2.display_name);
                }
            });

            // The list is replaced only after sorting, so the getters keep reading the previous
            // list during the reload.
            osContacts.clear();
            osContacts = null;
            osContacts = oslist;


        return true;
    }

    /**
     * Valid positions for the getters below run from 0 to this count minus one. LinkedList.get
     * walks the list, so each positional read takes time proportional to pos.
     */
    public int getNumOsContacts(){
        return osContacts.size();
    }
    public String getOsContactsId(int pos){
        return osContacts.get(pos).id;
    }
    public String getOsContactsDisplayName(int pos){
        return osContacts.get(pos).display_name;
    }
    public String getOsContactsFirstName(int pos){
        return osContacts.get(pos).first_name;
    }
    public String getOsContactsLastName(int pos){
        return osContacts.get(pos).last_name;
    }

    /**
     * True only if every listed permission is granted; an empty array gives true.
     */
    public boolean checkPermissions(String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int checkPermission = ContextCompat.checkSelfPermission(context, permission);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

}
