/*
 * Shows two switchable contact lists on one screen: the device address book, read from a cache
 * kept on the application object, and contacts stored in the app's own database. setContactsData
 * rebuilds both lists from the current search word, and the adapters are then notified; this
 * happens on resume, on each search edit and after each deletion. App contacts can be added up to
 * a preference-set cap, opened, deleted one at a time by swiping left, or deleted all at once from
 * a popup menu that also starts export. Export asks for a password of 8 to 32 characters and
 * writes every app contact to a CSV. It then packs the CSV into an AES-256 zip, deletes the CSV
 * and sends the zip with an ACTION_SEND intent. When that activity returns, the export time is
 * stored and a timer on the application object later empties the export folder.
 */
package com.zennolor.MobileSoftphoneV3.contacts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.AppContact;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactData;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

/**
 * Registers itself as the row-click listener of the app contact adapter. parentContext is set in
 * onAttach and is read by onCreate and most methods below, so it must not be used before the
 * fragment is attached.
 */
public class ContactsFragment extends Fragment implements AppContactsLineAdapter.OnItemClickListener {
    /**
     * Request code for the share activity started in exportContacts; onActivityResult acts only on
     * this code.
     */
    private static final int RESULT_OUTPUT = 2001;
    /**
     * Name of the folder under getFilesDir that holds the export subfolder; saveCsv and
     * deleteCache both build their paths from it, so the CSV writer and the cleanup timer always
     * point at the same folder.
     */
    public static final String APP_CACHE_DIR_NAME = "tmp";
    /**
     * Seconds between the stored export time and the deletion of the export folder, used when the
     * preference pref_cache_delete_count_sec is absent.
     */
    public static final int CACHE_DELETE_COUNT_SEC_DEFAULT = 120;

    private View rootView;
    private Context parentContext;
    private EditText etSearchWord;
    private ListView lvOsListView;
    private RecyclerView mRecyclerView;
    private RelativeLayout addAppContactButton;
    private RelativeLayout moreMenuAppContactButton;

    /**
     * Static, so every instance of this fragment shares it. It is handed to ContactsLineAdapter as
     * its backing list and is cleared and refilled in place by setContactsData, so list row
     * positions index straight into it.
     */
    static ArrayList<ContactData> contactsIdList = new ArrayList<>();
    /**
     * One device contact row: the id and display name that the row click passes on as the "id" and
     * "name" extras.
     */
    public class ContactData {
        String id;
        String display_name;
    }
    /**
     * Selects which message showZipErrorMessage shows for a failed export step.
     */
    static protected enum ZipErrorType {
        CreateCsv,
        CreateZip,
        ShareAppNone,
    }

    /**
     * Replaced with a newly opened adapter on each setContactsData call. createCsvData and the add
     * button read whichever instance is current, so both rely on setContactsData having run first,
     * which onResume does.
     */
    AppContactDBAdapter appContactDBAdapter;
    /**
     * Filtered app contacts that back the recycler view; click and swipe positions index into this
     * list, not into the database.
     */
    ArrayList<AppContact> appContactList = new ArrayList<>();
    ContactsLineAdapter contactsLineAdapter;
    AppContactsLineAdapter appContactsLineAdapter;

    MyApplication myApp;
    /**
     * Current search word; when it is empty, no filtering is applied to either list.
     */
    private String filterWord = "";
    private InputMethodManager inputMethodManager;
    private AppStateChangedBroadcastReceiver appStateReceiver;
    /**
     * Which list is shown; it is written to the saved state and restored with it.
     */
    private boolean isAppContacts = true;
    /**
     * Set by the password dialog just before exportContacts runs and passed to createZip.
     */
    private String zipPassword = "";
    ContentResolver mCResolver = null;

    public static ContactsFragment newInstance(){
        return new ContactsFragment();
    }

    /**
     * Re-filters both lists after every edit to the search field; the same path also runs when
     * onViewStateRestored puts a saved word back into the field.
     */
    private TextWatcher onTextChangedListener = new TextWatcher(){

        @Override
        public void afterTextChanged(Editable s) {
            filterWord = s.toString();
            setContactsData();
            // Both adapters are notified, even though only one list is visible, so switching lists
            // never shows stale rows.
            contactsLineAdapter.notifyDataSetChanged();
            appContactsLineAdapter.notifyDataSetChanged();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int st, int c, int a) {
        }

        @Override
        public void onTextChanged(CharSequence s, int st, int b, int count) {
        }

    };

    /**
     * Opens the editor for a new app contact only when no call is active and the stored count is
     * below the cap.
     */
    View.OnClickListener addAppContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            if(myApp.isTalking()){
                myApp.debugLog(10, "Not allow user to edit contacts on talking.");
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.alert_cannot_edit_contacts_on_talking_message));
                builder.setPositiveButton(getString(R.string.OK), null);
                builder.show();
                return;
            }
            // Limit the number of app contacts (all of them, not only those the search word shows)
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            // With the default of 500 and 500 contacts already stored, the dialog below shows and
            // the editor is not opened.
            int max_app_contacts = prefs.getInt("num_appcontacts_max", 500);
            if(appContactDBAdapter.getCount()>=max_app_contacts){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.contacts_message_unable_add_new_contact));
                builder.setPositiveButton(getString(R.string.OK), null);
                builder.show();
                return;
            }
            //---Open AppContact Edit Activity
            Intent appContactEditIntent = new Intent(getActivity().getApplicationContext(), AppContactEditActivity.class);
            // A missing activity is reported in a dialog instead of letting the exception escape
            // the click handler.
            try{
                startActivity(appContactEditIntent);
            } catch (ActivityNotFoundException e) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                alertDialog.setTitle(getString(R.string.error));
                alertDialog.setMessage(getString(R.string.msg_error_not_activity));
                alertDialog.setPositiveButton(getString(R.string.OK), null);
                alertDialog.show();
            }
        }
    };

    /**
     * Builds the popup each time it is tapped, offering delete-all and export.
     */
    View.OnClickListener moreMenuAppContactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            final PopupMenu popupMenu = new PopupMenu(parentContext, v);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Returning true marks the item as handled; unknown ids return false so the
                    // menu's default handling applies.
                    switch (item.getItemId()) {
                        case R.id.app_contact_delete_all:
                            deleteAllAppContacts();
                            return true;
                        case R.id.app_contact_export:
                            showInputPassword();
                            return true;
                        default:
                            return false;
                    }
                }
            });
            popupMenu.inflate(R.menu.menu_app_contact_more);
            popupMenu.show();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // myApp is taken from parentContext, which onAttach has set by this point; this cast
        // assumes the application class is MyApplication.
        super.onCreate(savedInstanceState);
        myApp = (MyApplication)parentContext.getApplicationContext();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without contact permission only a dialog is shown; the fragment still loads, and the
        // device list shows whatever the cache holds.
        if(!checkPermissions(new String[]{Manifest.permission.READ_CONTACTS})){
            alertCannotLoadAndroidContacts(getString(R.string.permission_cannot_load_android_contacts_dialog_message));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("SearchWord",this.filterWord);
        outState.putBoolean("AppContactsShown",this.isAppContacts);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState != null) {
            this.filterWord = savedInstanceState.getString("SearchWord");
            this.isAppContacts = savedInstanceState.getBoolean("AppContactsShown");
            if(etSearchWord!=null){
                etSearchWord.setText(filterWord);
                if(this.isAppContacts){
                    changeToAppContacts();
                }else{
                    changeToOsContacts();
                }
            }
        }
    }

    /**
     * Shows the device list and records the choice so it survives recreation.
     */
    View.OnClickListener osContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            changeToOsContacts();
            isAppContacts = false;
        }
    };

    /**
     * Shows the app list and records the choice so it survives recreation.
     */
    View.OnClickListener appContactsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            changeToAppContacts();
            isAppContacts = true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view field assigned here is later read by the toggles, the listeners and the swipe
        // helpers, so none of them may run before this method.
        rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        lvOsListView = rootView.findViewById(R.id.vlContacts);

        mRecyclerView = rootView.findViewById(R.id.vlAppContacts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(parentContext));
        addAppContactButton = rootView.findViewById(R.id.addAppContactButton);
        moreMenuAppContactButton = rootView.findViewById(R.id.moreMenuAppContactButton);

        etSearchWord = rootView.findViewById(R.id.searchWord);

        contactsLineAdapter = new ContactsLineAdapter(parentContext);
        // The adapter holds the same static list object, so refills in setContactsData appear
        // after a notify without resetting the adapter.
        contactsLineAdapter.setContactsList(contactsIdList);
        lvOsListView.setAdapter(contactsLineAdapter);
        lvOsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is valid for contactsIdList because the adapter shows exactly that
                // list in the same order.
                ContactData cData = contactsIdList.get(position);
                Intent contactViewIntent = new Intent(getActivity().getApplicationContext(), ContactActivity.class);

                contactViewIntent.putExtra("id", cData.id);
                contactViewIntent.putExtra("name", cData.display_name);
                //---Open Contact View Activity
                try{
                    startActivity(contactViewIntent);
                } catch (ActivityNotFoundException e) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle( getString(R.string.error) );
                    alertDialog.setMessage(getString(R.string.msg_error_not_activity));
                    alertDialog.setPositiveButton(getString(R.string.OK), null);
                    alertDialog.show();
                }
            }
        });

        appContactsLineAdapter = new AppContactsLineAdapter(parentContext);
        // As with the device list, the adapter shares appContactList, so setContactsData changes
        // it in place.
        appContactsLineAdapter.setContactsList(appContactList);
        mRecyclerView.setAdapter(appContactsLineAdapter);
        mRecyclerView.setHasFixedSize(true);
        // Row taps on app contacts reach onItemClick of this fragment.
        appContactsLineAdapter.setOnItemClickListener(this);

        // Adds left-swipe deletion with a red background, plus a red fill over the gap while rows
        // move after a removal.
        setUpItemTouchHelper();
        setUpAnimationDecoratorHelper();

        RelativeLayout osContactsButton = rootView.findViewById(R.id.osContactsButton);
        osContactsButton.setOnClickListener(osContactsClickListener);

        RelativeLayout appContactsButton = rootView.findViewById(R.id.appContactsButton);
        appContactsButton.setOnClickListener(appContactsClickListener);
        addAppContactButton.setOnClickListener(addAppContactClickListener);
        moreMenuAppContactButton.setOnClickListener(moreMenuAppContactClickListener);
        // Attached after both adapters exist, because afterTextChanged notifies both of them.
        etSearchWord.addTextChangedListener(onTextChangedListener);

        inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Dismiss keyboard on pressing enter(done, search) key
        etSearchWord.setOnKeyListener(new View.OnKeyListener() {
            // Only the key-down of Enter is consumed; every other key returns false so the field
            // handles it as usual.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(event.getAction() == KeyEvent.ACTION_DOWN){
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            inputMethodManager.hideSoftInputFromWindow(etSearchWord.getWindowToken(), 0);
                            return true;
                    }
                }
                return false;
            }
        });
        // Registers the broadcast receiver once; onDestroy unregisters it.
        setAppStateReceiver();
        return rootView;
    }

    /**
     * Registers on the application object, so the receiver does not depend on the activity. Only
     * the device-contacts-updated state is handled, and it clears the device list adapter's cache.
     */
    public void setAppStateReceiver() {
        if (appStateReceiver == null) {
            appStateReceiver = AppStateChangedBroadcastReceiver.register(myApp, new AppStateChangedBroadcastReceiver.Callback(){
                @Override
                public void onChangedAppState(long sessionId, int state, String message, boolean isVideo) {
                    if(state == AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_OS_CONTACTS){
                        contactsLineAdapter.clearCache();
                    }
                }
            });
        }
    }

    /**
     * Rebuilds both lists from the current search word. A device contact matches when its last or
     * first name starts with the word, compared in lower case; with "ta", both last name "Tanaka"
     * and first name "Taro" match. Device contacts without a display name are always dropped. App
     * contacts use the same prefix test; an empty word matches every name, since startsWith("") is
     * true.
     */
    private void setContactsData(){
        // Check Filter
        String lowerFilterWord = filterWord.toLowerCase();
        contactsIdList.clear();
        int os_contact_num = myApp.contactsCache.getNumOsContacts();
        ArrayList<String> resultIdList = new ArrayList<>();
        for(int i=0; i<os_contact_num; i++){
            boolean filtered = false;
            if(!filterWord.isEmpty()){
                String lastName = myApp.contactsCache.getOsContactsLastName(i);
                //---Filtering as LastName
                boolean lastFiltered = false;
                if((lastName!=null)&&(lastName.toLowerCase().startsWith(lowerFilterWord))) lastFiltered = true;
                String firstName = myApp.contactsCache.getOsContactsFirstName(i);
                //---Filtering as FirstName and MiddleName
                boolean firstFiltered = false;
                if((firstName!=null)&&(firstName.toLowerCase().startsWith(lowerFilterWord))) firstFiltered = true;
                // A non-short-circuit OR on two booleans; the result is the same as a plain OR.
                filtered = lastFiltered|firstFiltered;
            }
            if(filterWord.isEmpty() || filtered){
                ContactData contactData = new ContactData();
                contactData.id = myApp.contactsCache.getOsContactsId(i);
                contactData.display_name = myApp.contactsCache.getOsContactsDisplayName(i);
                if(contactData.display_name!=null){
                    contactsIdList.add(contactData);
                    resultIdList.add(contactData.id);
                }
            }
        }
        // A new adapter is opened on each call and stored in the field, and createCsvData and the
        // add button later use it.
        appContactDBAdapter = new AppContactDBAdapter(parentContext);
        appContactDBAdapter.open();
        Cursor mCur = appContactDBAdapter.getAllContacts();
        appContactList.clear();
        // An empty table makes moveToFirst false, leaving appContactList empty.
        if (mCur.moveToFirst()) {
            do{
                AppContact appContact = new AppContact(
                        mCur.getLong(mCur.getColumnIndex("_id")),
                        mCur.getString(mCur.getColumnIndex("first_name")),
                        mCur.getString(mCur.getColumnIndex("last_name")),
                        mCur.getString(mCur.getColumnIndex("comment")),
                        mCur.getString(mCur.getColumnIndex("company_name")),
                        mCur.getString(mCur.getColumnIndex("company_devision")),
                        mCur.getString(mCur.getColumnIndex("company_title"))
                        );
                if(appContact.getFirstName().toLowerCase().startsWith(lowerFilterWord)||
                        appContact.getLastName().toLowerCase().startsWith(lowerFilterWord)){
                    appContactList.add(appContact);
                }
            }
            while(mCur.moveToNext());
        }
        // Only the cursor is closed; the adapter stays open for createCsvData and the count check.
        mCur.close();
    }

    /**
     * The caches are refreshed only when the application reports them as not yet cached; the lists
     * are rebuilt every time, so changes made in the edit or view screens appear on return.
     */
    public void onResume() {
        super.onResume();
        if(!myApp.cachedContacts){
            myApp.refreshContactsCalllogCache();
            myApp.refreshOsContactsCache();
        }
        setContactsData();
        contactsLineAdapter.notifyDataSetChanged();
        appContactsLineAdapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Unregistered here and the field cleared, so a later setAppStateReceiver call registers a
        // new receiver.
        if(appStateReceiver!=null){
            appStateReceiver.unregister();
            appStateReceiver = null;
        }
        super.onDestroy();
    }


    /**
     * Asks for the zip password. The length filter caps input at 32 characters, and the watcher
     * enables OK only at 8 or more, so accepted passwords are 8 to 32 characters long. The dialog
     * cannot be dismissed with back; Cancel simply closes it.
     */
    private void showInputPassword(){
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        final EditText et = new EditText(getContext());
        ad.setTitle("");
        ad.setMessage(getString(R.string.csv_message_export_password));
        ad.setView(et);
        ad.setCancelable(false);
        ad.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The password is read at the moment OK is pressed and stored in the field before
                // exportContacts reads it.
                zipPassword = et.getText().toString();
                exportContacts();
            }
        });
        ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        final AlertDialog dialog = ad.create();
        et.setHint(R.string.csv_message_export_password_hint);
        et.setPadding(30, 30, 30, 20);
        et.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(32)
        });
        et.setInputType(
                InputType.TYPE_TEXT_VARIATION_PASSWORD |
                InputType.TYPE_CLASS_TEXT);
        // getButton works here because the watcher fires only on typing, after dialog.show has
        // built the buttons.
        et.addTextChangedListener(new TextWatcher() {
            @Override public void afterTextChanged(Editable s) {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setEnabled(et.getText().length() >= 8);
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
        dialog.show();
        // Must follow show(), because getButton has no button to return before the dialog is
        // shown; this starts OK disabled for the empty field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Runs the export chain: CSV text, CSV file, encrypted zip, content Uri, share intent. Each
     * helper shows its own error and returns null, and that stops the chain here. The finally
     * block resets isExportingCSV on every path, including the early returns.
     */
    void exportContacts(){
        try {
            myApp.isExportingCSV = true;

            // CSV Data
            String csv = createCsvData();
            // CSV file
            String csvFile = saveCsv(csv);
            if(csvFile == null) return;
            // Zip file
            String zipFile = createZip(csvFile, zipPassword);
            // The CSV is deleted right after zipping, whether or not the zip was created, so only
            // the zip remains in the export folder.
            FileUtil.deleteFile(csvFile);
            if(zipFile == null) return;
            // Uri
            File shareFile = new File(zipFile);
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and the catch below reports a zip error.
            Uri uri = FileProvider.getUriForFile(getContext(), "com.zennolor.MobileSoftphoneV3.fileprovider", shareFile);
            if(uri != null){
                Intent targetShareIntent = new Intent(Intent.ACTION_SEND);
                targetShareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                targetShareIntent.setType("application/zip");
                // Lets the receiving app read the zip through the content Uri.
                targetShareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(targetShareIntent, RESULT_OUTPUT);

                // Cancels any pending folder deletion so the zip stays on disk while the receiving
                // app may still read it; onActivityResult schedules a new deletion.
                stopDeleteCache();

            }else{
                showZipErrorMessage(ZipErrorType.ShareAppNone);
            }
        }catch(Exception e){
            showZipErrorMessage(ZipErrorType.CreateZip);
            Log.e(getTag(), "exportContacts: Error", e);
            // deleteCache schedules a deletion only if an earlier export time is still stored.
            deleteCache(parentContext);
        }finally{
            myApp.isExportingCSV = false;
        }
    }

    // CSV
    private final static String DQUOTE = "\"";
    private final static String DQUOTESC = "\"\"";
    /**
     * Builds the CSV from every stored app contact, with CRLF line ends. Line one is a four-field
     * marker, line two has the 14 column titles, and each contact adds a row of 14 quoted fields:
     * six attributes, three number/label pairs and two e-mails. It reads contacts through the
     * appContactDBAdapter field, so setContactsData must have run first.
     */
    private String createCsvData() {
        StringBuilder csv = new StringBuilder();

        // Header
        csv.append(DQUOTE).append("-").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("MobileSoftphone").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Phonebook").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("2").append(DQUOTE).append("\r\n");
        // Title
        csv.append(DQUOTE).append("FirstName").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("LastName").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Description").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Company").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Division").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Title").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Phone Number(1)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Label(1)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Phone Number(2)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Label(2)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Phone Number(3)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("Label(3)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("email(1)").append(DQUOTE).append(",");
        csv.append(DQUOTE).append("email(2)").append(DQUOTE).append("\r\n");

        // DataBase
        AppContactDataDBAdapter appContactDataDBAdapter = new AppContactDataDBAdapter(parentContext);
        appContactDataDBAdapter.open();

        // Contacts (all of them, not only those the search word shows)
        for (String contactId : appContactDBAdapter.getAllContactIDs()) {
            AppContact appContact = appContactDBAdapter.getContact(Long.parseLong(contactId));
            // Attribute
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContact.getFirstName())).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContact.getLastName())).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContact.getComment())).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContact.getCompanyName())).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContact.getCompanyDivision())).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContact.getCompanyTitle())).append(DQUOTE).append(",");
            // Phone Number(3), Label(3)
            String[] appContactPhone = new String[] {"", "", "", "", "", ""};
            // E-mail(2)
            String[] appContactMail = new String[] {"", ""};
            Cursor mCData = appContactDataDBAdapter.getContactDataOf(appContact.getId());
            if (mCData.moveToFirst()) {
                int phoneIndex = 0;
                int mailIndex = 0;
                do{
                    AppContactData contactData = new AppContactData(
                        mCData.getLong(mCData.getColumnIndex("_id")),
                        mCData.getLong(mCData.getColumnIndex("contactId")),
                        mCData.getInt(mCData.getColumnIndex("type")),
                        mCData.getString(mCData.getColumnIndex("data1")),
                        mCData.getString(mCData.getColumnIndex("data2"))
                    );
                    // Phone
                    int contactType = contactData.getContactType();
                    // A fourth type-1 row and a third type-2 row are skipped, as are rows of any
                    // other type.
                    if(phoneIndex < 3 && contactType == 1){
                        appContactPhone[phoneIndex*2 + 0] = contactData.getData1();
                        appContactPhone[phoneIndex*2 + 1] = contactData.getData2();
                        phoneIndex++;
                    }
                    // Mail
                    else if(mailIndex < 2 && contactType == 2){
                        appContactMail[mailIndex] = contactData.getData1();
                        mailIndex++;
                    }
                }
                while(mCData.moveToNext());
            }
            // Closed for each contact before the next query opens a new cursor.
            mCData.close();
            // Phone Number(3), Label(3)
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactPhone[0])).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactPhone[1])).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactPhone[2])).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactPhone[3])).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactPhone[4])).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactPhone[5])).append(DQUOTE).append(",");
            // E-mail(2)
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactMail[0])).append(DQUOTE).append(",");
            csv.append(DQUOTE).append(addDoubleQuoteJoin(appContactMail[1])).append(DQUOTE).append("\r\n");
        }

        return csv.toString();
    }
    // Escape double quotes for CSV
    private String addDoubleQuoteJoin(String val) {
        return val.replace(DQUOTE, DQUOTESC);
    }

    /**
     * Writes the CSV to files/tmp/export/<timestamp>_MobileSoftphone_Phonebook.csv and returns
     * that path. Each folder level is created with mkdir, one at a time, so the parent exists
     * before the child. Any failure shows the CSV error and returns null, which stops
     * exportContacts.
     */
    private String saveCsv(String csv) {
        String dirBasePath = parentContext.getFilesDir() + "/" + APP_CACHE_DIR_NAME ;
        File tmpDirPath = new File(dirBasePath);
        if (!tmpDirPath.exists()) {
            if (!tmpDirPath.mkdir()) {
                showZipErrorMessage(ZipErrorType.CreateCsv);
                Log.e(getTag(), "exportContacts: Error mkdir : " + dirBasePath);
                return null;
            }
        }
        String dirPath = dirBasePath + "/export";
        File savePath = new File(dirPath);
        if (!savePath.exists()) {
            if (!savePath.mkdir()) {
                showZipErrorMessage(ZipErrorType.CreateCsv);
                Log.e(getTag(), "exportContacts: Error mkdir : " + dirPath);
                return null;
            }
        }

        // yyyyMMddHHmmss_MobileSoftphone_Phonebook.csv
        String fileDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.UK).format(new Date());
        String filePath = dirPath + "/" + fileDate +"_MobileSoftphone_Phonebook.csv";
        try {
            FileOutputStream outputStream = new FileOutputStream(filePath);
            // BOM(UTF-8)
            outputStream.write((byte) 0xEF);
            outputStream.write((byte) 0xBB);
            outputStream.write((byte) 0xBF);
            // CSV
            outputStream.write(csv.getBytes(StandardCharsets.UTF_8));
            outputStream.close();
        } catch (IOException e) {
            showZipErrorMessage(ZipErrorType.CreateCsv);
            Log.e(getTag(), "exportContacts: Error", e);
            return null;
        }
        return filePath;
    }

    /**
     * Builds the zip path by putting .zip in place of .csv in the CSV path, so the zip gets the
     * same folder and timestamp. The zip4j call stores the CSV with AES-256 encryption under the
     * given password. On a ZipException it shows the zip error and returns null.
     */
    private String createZip(String csvPath, String password){
        String zipPath = csvPath.replaceAll(".csv", ".zip");
        try {
            ZipFile zipFile = new ZipFile(zipPath);
            ZipParameters parameters = new ZipParameters();
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_AES);
            parameters.setAesKeyStrength(Zip4jConstants.AES_STRENGTH_256);
            parameters.setPassword(password);
            zipFile.createZipFile(new File(csvPath), parameters);
        } catch (ZipException e) {
            showZipErrorMessage(ZipErrorType.CreateZip);
            Log.e(getTag(), "exportContactsZip: Error", e);
            return null;
        }
        return zipPath;
    }

    /**
     * Maps each error type to its message; the title is shared by all of them. OK only dismisses
     * the dialog, and back cannot dismiss it because setCancelable(false) is applied after show().
     */
    private void showZipErrorMessage(ZipErrorType zipErrorType){
        String title = getString(R.string.csv_message_export_error_title);
        String message = "";
        switch (zipErrorType) {
            case CreateCsv:
                message = getString(R.string.csv_message_export_error_createcsv);
                break;
            case CreateZip:
                message = getString(R.string.csv_message_export_error_craetezip);
                break;
            case ShareAppNone:
                message = getString(R.string.csv_message_export_error_shareappnone);
                break;
            default:
                return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                })
                .show().setCancelable(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RESULT_OUTPUT) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor edit = prefs.edit();
            String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK).format(new Date(System.currentTimeMillis()));
            edit.putString("pref_csv_export_datetime", date);
            edit.commit();
            deleteCache(parentContext);
        }
    }

    /**
     * Shows the device list and its marker, and hides the app list together with the add and more
     * buttons, which act only on app contacts.
     */
    private void changeToOsContacts(){
        rootView.findViewById(R.id.osContactsSelected).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.appContactsSelected).setVisibility(View.GONE);
        lvOsListView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
        addAppContactButton.setVisibility(View.GONE);
        moreMenuAppContactButton.setVisibility(View.GONE);
    }

    /**
     * The reverse of changeToOsContacts: shows the app list, its marker and its two buttons.
     */
    private void changeToAppContacts(){
        rootView.findViewById(R.id.osContactsSelected).setVisibility(View.GONE);
        rootView.findViewById(R.id.appContactsSelected).setVisibility(View.VISIBLE);
        lvOsListView.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        addAppContactButton.setVisibility(View.VISIBLE);
        moreMenuAppContactButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Saved for use by onCreate, the adapters, the database adapters and file paths, all of
        // which read it later.
        this.parentContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Deletes the app contact shown at the given row of the filtered list. It removes the contact
     * row, its data rows and its two picture files (for id 42, CONTACT_42.png and
     * CONTACT_42_thumb.png), then rebuilds the lists. Finally it broadcasts
     * APPSTATE_UPDATED_APP_CONTACTS with session id -1 so other listeners can refresh.
     */
    private void deleteAppContact(final int position) {
        final long id = appContactList.get(position).getId();
        // Database
        AppContactDBAdapter contactDBAdapter = new AppContactDBAdapter(parentContext);
        contactDBAdapter.open();
        contactDBAdapter.deleteContact(id);
        // Data
        AppContactDataDBAdapter appContactDataDBAdapter = new AppContactDataDBAdapter(parentContext);
        appContactDataDBAdapter.open();
        appContactDataDBAdapter.deleteContactDataOf(id);
        // Picture
        String file_dir = parentContext.getFilesDir().getPath();
        String delete_file = file_dir + "/CONTACT_" + id + ".png";
        FileUtil.deleteFile(delete_file);
        String delete_file_thmb = file_dir + "/CONTACT_" + id + "_thumb.png";
        FileUtil.deleteFile(delete_file_thmb);
        setContactsData();
        appContactsLineAdapter.notifyDataSetChanged();
        AppStateChangedBroadcastReceiver.sendBroadcast(
                myApp,
                -1L,
                AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS,
                "",
                false
        );
    }

    /**
     * After confirmation, deletes every contact and every data row. It then calls
     * FileUtil.deleteDir on the files folder with the ".png" suffix to clear pictures, and
     * refreshes and broadcasts the same way deleteAppContact does.
     */
    private void deleteAllAppContacts(){
        AlertDialog.Builder deleteAllDialog = new AlertDialog.Builder(getActivity());
        deleteAllDialog.setTitle(getString(R.string.calllog_delete_all_confirm))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Database
                        AppContactDBAdapter contactDBAdapter = new AppContactDBAdapter(parentContext);
                        contactDBAdapter.open();
                        contactDBAdapter.deleteAllContacts();
                        // Data
                        AppContactDataDBAdapter appContactDataDBAdapter = new AppContactDataDBAdapter(parentContext);
                        appContactDataDBAdapter.open();
                        appContactDataDBAdapter.deleteAllContactData();
                        // All Picture
                        String file_dir = parentContext.getFilesDir().getPath();
                        FileUtil.deleteDir(new File(file_dir+"/"), ".png");
                        // Update
                        setContactsData();
                        appContactsLineAdapter.notifyDataSetChanged();
                        AppStateChangedBroadcastReceiver.sendBroadcast(
                                myApp,
                                -1L,
                                AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS,
                                "",
                                false
                        );
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    @Override
    public void onItemClick(AppContactsLineAdapter adapter, int position, AppContact item) {
        AppContact appContact = appContactList.get(position);
        //---Open Contact View Activity
        Intent contactViewIntent = new Intent(getActivity().getApplicationContext(), AppContactActivity.class);
        contactViewIntent.putExtra("contactId", appContact.getId());
        try{
            startActivity(contactViewIntent);
        } catch (ActivityNotFoundException e) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
            alertDialog.setTitle(getString(R.string.error));
            alertDialog.setMessage(getString(R.string.msg_error_not_activity));
            alertDialog.setPositiveButton(getString(R.string.OK), null);
            alertDialog.show();
        }
    }

    /**
     * Sets up swipe-to-delete on the app list: no drag directions and left swipe only. The confirm
     * dialog cannot be cancelled, so the swiped row is always either deleted or, on Cancel,
     * redrawn in place by notifyDataSetChanged.
     */
    private void setUpItemTouchHelper() {

        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

            private Drawable xMark;
            private int xMarkMargin;
            private boolean initiated;

            // Called on first draw, so the drawables are created once and are not allocated on
            // every frame. Android Q and later use BlendModeColorFilter; older versions fall back
            // to the PorterDuff form.
            private void init() {
                background = new ColorDrawable(Color.RED);
                xMark = ContextCompat.getDrawable(parentContext, R.drawable.ic_delete_white);
                if(Build.VERSION.SDK_INT<Build.VERSION_CODES.Q) {
                    xMark.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
                }else{
                    xMark.setColorFilter(new BlendModeColorFilter(Color.WHITE, BlendMode.SRC_ATOP));
                }
                xMarkMargin = (int) parentContext.getResources().getDimension(R.dimen.ic_clear_margin);
                initiated = true;
            }

            // not important, we don't want to drag
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public int getSwipeDirs(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                return super.getSwipeDirs(recyclerView, viewHolder);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
                // The position is captured at swipe time, so the dialog deletes the row that was
                // swiped even though it runs later.
                final int swipedPosition = viewHolder.getAdapterPosition();
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.appcontact_delete_confirm))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.action_delete_appcontact), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                deleteAppContact(swipedPosition);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                appContactsLineAdapter.notifyDataSetChanged();
                            }
                        })
                        .show();
            }

            private Drawable background;

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws the red strip and the icon under the row before super moves the row by dX.
                // For a row whose right edge is at 1080 and dX = -200, the red area spans 880 to
                // 1080.
                View itemView = viewHolder.itemView;

                int adapterPosition = viewHolder.getAdapterPosition();
                // Rows that are already being removed report NO_POSITION and get no background.
                if(adapterPosition == RecyclerView.NO_POSITION) return;

                if (!initiated) init();

                // draw red background
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
                background.draw(c);

                // draw x mark
                int itemHeight = itemView.getBottom() - itemView.getTop();
                int intrinsicWidth = xMark.getIntrinsicWidth();
                int intrinsicHeight = xMark.getIntrinsicHeight();

                // The icon sits xMarkMargin from the right edge; with a margin of 16 and a width
                // of 48 on a right edge at 1080, it spans 1016 to 1064.
                int xMarkLeft = itemView.getRight() - xMarkMargin - intrinsicWidth;
                int xMarkRight = itemView.getRight() - xMarkMargin;
                // Centres the icon vertically: for a row height of 120 and an icon height of 48,
                // it starts 36 below the top of the row.
                int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight)/2;
                int xMarkBottom = xMarkTop + intrinsicHeight;
                xMark.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

                xMark.draw(c);

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(simpleCallback);
        mItemTouchHelper.attachToRecyclerView(mRecyclerView);
    }

    private void setUpAnimationDecoratorHelper() {
        // While the remove animation runs, fills the gap left by the deleted row with red so that
        // it matches the swipe background.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            // we want to cache this and not allocate anything repeatedly in the onDraw method
            Drawable background;
            boolean initiated;

            private void init() {
                background = new ColorDrawable(Color.RED);
                initiated = true;
            }

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

                if (!initiated) {
                    init();
                }
                // only if animation is in progress
                if (parent.getItemAnimator().isRunning()) {
                    // some items might be animating down and some items might be animating up to close the gap left by the removed item
                    // this is not exclusive, both movement can be happening at the same time
                    // find first child with translationY > 0
                    // and last one with translationY < 0
                    // we're after a rect that is not covered in recycler-view views at this point in time
                    View lastViewComingDown = null;
                    View firstViewComingUp = null;

                    // this is fixed
                    int left = 0;
                    int right = parent.getWidth();

                    // this we need to find out
                    int top = 0;
                    int bottom = 0;

                    // find relevant translating views
                    int childCount = parent.getLayoutManager().getChildCount();
                    // A negative translation means the row is drawn above its final place and is
                    // moving down; the last such row forms the upper edge of the gap. The first
                    // row with a positive translation forms the lower edge.
                    for (int i = 0; i < childCount; i++) {
                        View child = parent.getLayoutManager().getChildAt(i);
                        if (child.getTranslationY() < 0) {
                            // view is coming down
                            lastViewComingDown = child;
                        } else if (child.getTranslationY() > 0) {
                            // view is coming up
                            if (firstViewComingUp == null) {
                                firstViewComingUp = child;
                            }
                        }
                    }

                    // If the last row coming down has a bottom of 400 and a translation of -100,
                    // and the first row coming up has a top of 400 and a translation of 100, the
                    // red band runs from 300 to 500. If neither kind of row is found, top and
                    // bottom stay 0 and nothing visible is drawn.
                    if (lastViewComingDown != null && firstViewComingUp != null) {
                        // views are coming down AND going up to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    } else if (lastViewComingDown != null) {
                        // views are going down to fill the void
                        top = lastViewComingDown.getBottom() + (int) lastViewComingDown.getTranslationY();
                        bottom = lastViewComingDown.getBottom();
                    } else if (firstViewComingUp != null) {
                        // views are coming up to fill the void
                        top = firstViewComingUp.getTop();
                        bottom = firstViewComingUp.getTop() + (int) firstViewComingUp.getTranslationY();
                    }

                    background.setBounds(left, top, right, bottom);
                    background.draw(c);

                }
                // Called after the fill, so any drawing done by the base decoration goes on top of
                // the red band.
                super.onDraw(c, parent, state);
            }
        });

    }

    /**
     * Returns true only if every listed permission is granted; an empty array returns true.
     */
    private boolean checkPermissions(String[] permissions) {
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(parentContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void alertCannotLoadAndroidContacts(String message) {
        // Back cannot dismiss this dialog, because setCancelable(false) is applied to it after
        // show().
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.permission_cannot_load_android_contacts_dialog_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), null)
                .show().setCancelable(false);
    }

    /**
     * Cancels the pending deletion task and its timer and clears both fields on the application
     * object; the guard in deleteCache then allows a new timer to start.
     */
    private void stopDeleteCache() {
        if(myApp.cachedeleteTimerTask!=null){
            myApp.cachedeleteTimerTask.cancel();
            myApp.cachedeleteTimerTask = null;
        }
        if(myApp.cachedeleteTimer!=null){
            myApp.cachedeleteTimer.cancel();
            myApp.cachedeleteTimer = null;
        }
        myApp.debugLog(10, "[EXPORT] Stop cache files delete timer");
    }

    /**
     * Schedules the export folder deletion for deleteCountSec after the stored export time. With
     * an export at 10:00:00, the default 120 seconds and now at 10:00:30, the delay is 90000 ms.
     * It does nothing when no export time is stored, or when a task and timer are already pending,
     * so at most one deletion is scheduled at a time.
     */
    public void deleteCache(final Context context) {
        // Lets the method work even when myApp has not been set yet, using the passed context.
        if(myApp == null){
            this.myApp = (MyApplication) context.getApplicationContext();
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String exportDateTime = prefs.getString("pref_csv_export_datetime", "");
        if(exportDateTime.equals("")){
            return;
        }

        if(myApp.cachedeleteTimerTask != null && myApp.cachedeleteTimer != null){
            return;
        }
        // Runs on the Timer's background thread. It clears the stored time first, so later
        // deleteCache calls return early; it then empties tmp/export and clears the timer fields.
        myApp.cachedeleteTimerTask = new TimerTask(){
            @Override
            public void run() {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString("pref_csv_export_datetime", "");
                edit.commit();
                String dirPath = context.getFilesDir() + "/" + APP_CACHE_DIR_NAME + "/export";
                FileUtil.deleteDir(new File(dirPath), "");
                myApp.debugLog(10, "[EXPORT] Delete cache files");
                stopDeleteCache();
            }
        };

        int deleteCountSec = prefs.getInt("pref_cache_delete_count_sec",CACHE_DELETE_COUNT_SEC_DEFAULT);
        // Re-reads the same preference checked above and parses it with the format
        // onActivityResult writes.
        Date exportDate = parseStringToDate(prefs.getString("pref_csv_export_datetime", ""));
        Date nowDate = new Date(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(exportDate);
        calendar.add(Calendar.SECOND, deleteCountSec);
        long delay = calendar.getTime().getTime() - nowDate.getTime();
        // Start
        myApp.cachedeleteTimer = new Timer();
        // A negative delay, which means the deadline has already passed, is raised to 0 so the
        // deletion runs at once.
        myApp.cachedeleteTimer.schedule(myApp.cachedeleteTimerTask, (delay > 0) ? delay : 0);
        myApp.debugLog(10, "[EXPORT] Start cache files delete timer ("+ delay + ")");
    }

    // CSV export DateTime
    protected Date parseStringToDate(String date) {
        try {
            return new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.UK).parse(date);
        } catch (Exception e) {
            return null;
        }
    }

}
