/*
 * Shows the stored contacts as a scrolling list, narrowed by a search box, so that a number and
 * name received from the launching intent can be attached to one chosen contact. onCreate reads
 * the two extras and fills appContactList from the encrypted contacts database. It then builds the
 * toolbar and RecyclerView around that same list, and only after that registers the state receiver
 * whose callback uses the adapter. Each change to the search text refills the list and refreshes
 * the adapter. Tapping a row records the contact ID, counts that contact's phone numbers and opens
 * the edit screen; when the count reaches three, it first copies the number to the clipboard
 * behind a confirmation dialog.
 */
package com.zennolor.MobileSoftphoneV3.contacts;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.AppContact;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactData;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;

import java.util.ArrayList;

public class ContactsSelectActivity extends AppCompatActivity implements AppContactsLineAdapter.OnItemClickListener {
    private Context context;
    private RecyclerView mRecyclerView;
    private EditText etSearchWord;
    private String filterWord;
    private String callLogNumber;
    private String callLogName;
    private MyApplication myApp;

    private AppContactDBAdapter appContactDBAdapter;
    private AppContactDataDBAdapter appContactDataDBAdapter;
    private ArrayList<AppContact> appContactList;
    private ArrayList<AppContactData> appContactDataList;
    private AppContactsLineAdapter appContactsLineAdapter;

    /**
     * Threshold compared with getNumberCount; a contact with this many non-empty phone entries or
     * more takes the clipboard route in onItemClick.
     */
    private final int PHONE_NUMBER_MAX_COUNT = 3;
    /**
     * Stays -1 until onItemClick stores the chosen contact's row ID; getNumberCount and
     * startAppContactEditActivity both read it, so it must be set before either runs.
     */
    private long contactID;
    private AppStateChangedBroadcastReceiver appStateReceiver;

    /**
     * An empty filterWord makes every contact pass the prefix test in setContactsData, since any
     * string starts with the empty string.
     */
    public ContactsSelectActivity() {
        appContactList = new ArrayList<>();
        appContactDataList = new ArrayList<>();
        filterWord = "";
        callLogNumber = "";
        callLogName = "";
        contactID = -1;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_select);

        context = this;
        myApp = (MyApplication) getApplication();

        Intent callerIntent = getIntent();
        // getStringExtra returns null when the extra is absent; both values are forwarded as they
        // are, under the same key strings, in startAppContactEditActivity.
        callLogNumber = callerIntent.getStringExtra("CallLogNumber");
        callLogName = callerIntent.getStringExtra("CalllogName");

        //表示データ作成
        setContactsData();

        //初期画面表示
        initDisp();

        //他画面からのステータス取得設定
        setAppStateReceiver();
    }

    /**
    * resume
    */
    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every return to the foreground, so the screen-lock setting follows the
        // current call state.
        boolean isTalking =  myApp.isTalking();
        myApp.setScreenLock(this, isTalking);
    }

    /**
    * destroy
    */
    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the callback, which touches this activity's
        // adapter, cannot fire after teardown; nulling the field lets setAppStateReceiver register
        // again.
        if (appStateReceiver != null) {
            appStateReceiver.unregister();
            appStateReceiver = null;
        }
        super.onDestroy();
    }

    private TextWatcher onTextChangedListener = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The whole database query reruns on every edit; clearing the box gives an empty word
            // and brings back the full list.
            filterWord = s.toString();
            setContactsData();
            // setContactsData clears and refills the same appContactList object handed to the
            // adapter in initDisp, so only a data-set refresh follows and no new list is passed.
            appContactsLineAdapter.notifyDataSetChanged();
        }
    };

    public void setAppStateReceiver() {
        if (appStateReceiver == null) {
            // Registered at most once and released in onDestroy. Only state 700 triggers a
            // refresh, and the callback needs appContactsLineAdapter, which initDisp creates
            // earlier in onCreate.
            appStateReceiver = AppStateChangedBroadcastReceiver.register(
            myApp,
            new AppStateChangedBroadcastReceiver.Callback() {
            @Override
            public void onChangedAppState(long sessionId, int state, String message, boolean isVideo) {
                //ステータスが変わったとき
                if(state == AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_CONTACTS) {
                    //データを再設定
                    appContactsLineAdapter.clearCache();
                }
             }
            });
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True means the item was handled; the up arrow enabled in initDisp arrives as
        // android.R.id.home and closes the screen just as Back does.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
    *アダプタークリックするとき
    */
    @Override
    public void onItemClick(AppContactsLineAdapter adapter, int position, AppContact appContact) {
        // The ID comes from appContactList at the tapped position, the same filtered list the
        // adapter shows. It must be stored before getNumberCount, which queries by contactID.
        contactID = appContactList.get(position).getId();

        // At PHONE_NUMBER_MAX_COUNT (3) or more stored numbers, the call-log number goes to the
        // clipboard and a message must be acknowledged before the edit screen opens. If
        // setClipData returns false, nothing further happens and this screen stays.
        if(getNumberCount() >= PHONE_NUMBER_MAX_COUNT ) {
            if(setClipData(callLogNumber)) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                alertDialog.setCancelable(false);

                alertDialog.setTitle(getString(R.string.message));
                alertDialog.setMessage(getString(R.string.msg_history_add_number_fill_message));

                alertDialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startAppContactEditActivity();
                    }
                });
                alertDialog.show();
            }
        } else {
            //編集画面に遷移
            startAppContactEditActivity();
        }
    }

    /**
    * 編集画面に遷移
    */
    private void startAppContactEditActivity() {
        // contactID is the one chosen in onItemClick; callLogNumber and callLogName may be null
        // when the caller sent none.
        Intent intent = new Intent(context, AppContactEditActivity.class);

        //IDを渡す
        intent.putExtra("ContactId", contactID);

        //履歴から選んだら番号とNameも設定する
        intent.putExtra("CallLogNumber", callLogNumber);
        intent.putExtra("CalllogName", callLogName);

        try {
            // This screen is finished before the edit screen starts, so going back from the edit
            // screen does not return here.
            finish();
            startActivity(intent);
        } catch(ActivityNotFoundException e) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.error))
            .setMessage(getString(R.string.msg_error_not_activity))
            .setPositiveButton(getString(R.string.OK), null)
            .show();
        }
    }

    /**
    * ContactsDB取得してListに設定
    */
    private void setContactsData() {
        // The adapter keeps one static helper and connection, so creating it again here and
        // calling open reuses an already open connection instead of opening a new one.
        appContactDBAdapter = new AppContactDBAdapter(context);
        appContactDBAdapter.open();
        Cursor cursor = appContactDBAdapter.getAllContacts();
        appContactList.clear();

        // Rows arrive sorted by first name ascending, so the filtered list keeps that order.
        if (cursor.moveToFirst()) {
            do {
                AppContact contact = new AppContact(
                cursor.getLong(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_ID)),
                cursor.getString(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_FIRSTNAME)),
                cursor.getString(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_LASTNAME)),
                cursor.getString(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_COMMENT)),
                cursor.getString(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_COMPANY_NAME)),
                cursor.getString(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_COMPANY_DIVISION)),
                cursor.getString(cursor.getColumnIndex(AppContactDBAdapter.APPCONTACTS_COL_COMPANY_TITLE))
                );
                // A case-insensitive prefix match on either name: with filterWord "ta", first name
                // "Tanaka" or last name "Tate" passes, while "Ota" does not.
                if(contact.getFirstName().toLowerCase().startsWith(filterWord.toLowerCase()) || contact.getLastName().toLowerCase().startsWith(filterWord.toLowerCase())) {
                    appContactList.add(contact);
                }
            } while(cursor.moveToNext());
        }
        // Only the cursor is closed; the shared database connection stays open for later calls.
        cursor.close();
    }

    /**
    * 電話番号数の取得
    */
    private int getNumberCount() {
        int phoneCount = 0;

        // Loads every data row of the contact in contactID, ordered by type, into
        // appContactDataList, replacing its previous contents.
        appContactDataDBAdapter = new AppContactDataDBAdapter(context);
        appContactDataDBAdapter.open();
        Cursor cursor = appContactDataDBAdapter.getContactDataOf(contactID);
        appContactDataList.clear();

        if (cursor.moveToFirst()) {
            do {
                AppContactData contactData = new AppContactData(
                cursor.getLong(cursor.getColumnIndex(AppContactDataDBAdapter.APPCONTACTDATA_COL_ID)),
                cursor.getLong(cursor.getColumnIndex(AppContactDataDBAdapter.APPCONTACTDATA_COL_CONTACTID)),
                cursor.getInt(cursor.getColumnIndex(AppContactDataDBAdapter.APPCONTACTDATA_COL_TYPE)),
                cursor.getString(cursor.getColumnIndex(AppContactDataDBAdapter.APPCONTACTDATA_COL_DATA1)),
                cursor.getString(cursor.getColumnIndex(AppContactDataDBAdapter.APPCONTACTDATA_COL_DATA2))
                );
                appContactDataList.add(contactData);
            } while(cursor.moveToNext());
        }
        cursor.close();

        //種別1（電話番号）で空でないものを数える
        for (AppContactData contactData : appContactDataList) {
            // Counts only type 1 rows with non-empty data1. For rows of types 1, 1, 2, 1 where one
            // type 1 row has an empty data1, the result is 2.
            if (contactData.getContactType() == 1 && !contactData.getData1().isEmpty()) {
                phoneCount++;
            }
        }
        
        return phoneCount;
    }

    /**
    * 画面初期表示
    */
    private void initDisp() {
        //ツールバーの設定
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        // An empty title leaves the toolbar without text beside the up arrow.
        String title = "";
        setTitle(title);

        //レイアウト取得
        mRecyclerView = (RecyclerView)findViewById(R.id.vlAppContacts);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));

        etSearchWord = (EditText) findViewById(R.id.searchWord);

        //AdapterRecyclerview表示
        appContactsLineAdapter = new AppContactsLineAdapter(context);
        // Hands over appContactList, which setContactsData has already filled in onCreate and
        // refills on each search.
        appContactsLineAdapter.setContactsList(appContactList);
        mRecyclerView.setAdapter(appContactsLineAdapter);
        mRecyclerView.setHasFixedSize(true);

        // Taps on rows come back to this activity through onItemClick.
        appContactsLineAdapter.setOnItemClickListener(this);

        //検索に入力中
        etSearchWord.addTextChangedListener(onTextChangedListener);
    }

    /**
    * クリップデータに番号設定
    */
    private boolean setClipData(String contactPhoneNo) {
        try {
            //クリップデータに番号設定
            ClipData.Item item = new ClipData.Item(contactPhoneNo);
            // The clip is a single plain-text item labelled "text_data" and replaces whatever the
            // primary clip held before.
            String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
            ClipData clip = new ClipData(new ClipDescription("text_data", mimeTypes), item);

            // クリップボードに投げる
            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboardManager.setPrimaryClip(clip);
            return true;
        } catch(Exception e) {
            // Any failure, including a null clipboard service, returns false, and onItemClick then
            // does nothing further.
            return false;
        }
    }
}
