/*
 * Shows one device contact, taken from the "name" and "id" intent extras: its photo, its phone
 * numbers and its email addresses. Everything loads synchronously in onCreate. The photo comes
 * from the contact's display photo or, failing that, from the Photo data row's blob. Phones and
 * emails go into two lists that ContactInfoLineAdapter shows as one list, phones first, and the
 * click handler splits positions by the same rule. Tapping a phone offers attended or blind
 * transfer when myApp.mTransferState is set, and otherwise audio call, video call or add to
 * favorites. Tapping an email opens a mailto compose screen.
 */
package com.zennolor.MobileSoftphoneV3.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.zennolor.MobileSoftphoneV3.Favorites.SelectFavoritesAdapter;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.FavoriteData;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

//
//  個人の連絡先情報表示
//
public class ContactActivity extends AppCompatActivity {
    /**
     * Keeps this activity for the dialog builders inside the anonymous listeners.
     */
    private Activity activity;
    /**
     * Holds the call and transfer state and places the calls started from this screen.
     */
    MyApplication myApp;

    private CollapsingToolbarLayout toolbarLayout;
    private ImageView ivPersonPhoto;
    private ListView lvContactInfo;
    ContactInfoLineAdapter contactInfoLineAdapter;

    private String contactId;   // contact_id from contacts. Not the data.raw_contact_id
    private String display_name;


    /**
     * number is the raw number as stored in the contact. description is the localized label for
     * the phone type.
     */
    public class PhoneNumberInfo {
        String number;
        String description;
    }

    /**
     * Shared by reference with ContactInfoLineAdapter, so the click handler and the adapter index
     * the same order.
     */
    private ArrayList<PhoneNumberInfo> phoneNumberInfoList = new ArrayList<>();
    private ArrayList<String> emailList = new ArrayList<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast needs the application class to be MyApplication.
        myApp = (MyApplication) getApplicationContext();
        activity=this;

        // レイアウトのロード
        setContentView(R.layout.activity_contact);

        // ツールバーの設定
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        this.ivPersonPhoto = findViewById(R.id.ivPersonPhoto);
        this.toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);
        this.lvContactInfo = findViewById(R.id.lvContactInfo);

        Intent intent = getIntent();
        this.display_name = intent.getStringExtra("name");
        // setPersonPhoto parses this with Long.parseLong, so a missing or non-numeric id throws
        // NumberFormatException there.
        this.contactId = intent.getStringExtra("id");

        toolbarLayout.setTitle(display_name);

        // HEAD部の個人画像
        setPersonPhoto(contactId);

        // contactId(contacts テーブル ID)から電話番号とemailを取得
        getPhoneNumber(contactId);
        // Both queries must finish before the adapter is created below, because its row count and
        // the click handler's position split read these lists.
        getEmailData(contactId);


        // 情報リスト
        this.contactInfoLineAdapter =new ContactInfoLineAdapter(getBaseContext());
        // The lists are passed by reference, not copied.
        this.contactInfoLineAdapter.setInformationList(phoneNumberInfoList, emailList);
        this.lvContactInfo.setAdapter(this.contactInfoLineAdapter);

        // 項目クリック時のダイアログ表示
        this.lvContactInfo.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // With 2 phones and 1 email, positions 0 and 1 give -2 and -1 and so are phones,
                // and position 2 gives emailIndex 0.
                int emailIndex=position-phoneNumberInfoList.size();
                if(emailIndex<0) {
                    // phone number

                    // 選択した項目に関する情報を取得する
                    String sipAddress = phoneNumberInfoList.get(position).number;
                    // An empty number opens no dialog.
                    if(sipAddress.isEmpty()) return;

                    // Transfer操作から遷移の場合
                    if (myApp.mTransferState) {
                        new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.calllog_transfer_confirm))
                            .setPositiveButton(getString(R.string.call_alert_attended_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Attended transfer places a new call to the target and closes
                                    // this screen. Blind transfer leaves the screen open.
                                    myApp.outgoingCall(sipAddress, false);
                                    finish();
                                }
                            })
                            .setNeutralButton(getString(R.string.call_alert_blind_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    myApp.blindTransfer(sipAddress);
                                }
                            })
                            .setNegativeButton(getString(R.string.call_alert_cancel_button), null)
                            .show();
                    // 発信の場合
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(sipAddress);
                        ArrayList<String> items = new ArrayList<>();
                        // Every label is padded with five spaces, and the click handler below
                        // compares against the same padded text, so both places must stay in step.
                        items.add("     "+getString(R.string.audiocall));
                        // The video item is offered only when video calling is available and no
                        // conference is running.
                        if (myApp.getVideoCallAvailable() == true && !myApp.isConferenceOperating) {
                            items.add("     "+getString(R.string.videocall));
                        }
                        items.add("     "+getString(R.string.favorites_add_to_favorites));
                        items.add("     "+getString(R.string.cancel));
                        // Captured by the listener below so that `which` can be turned back into
                        // the label text.
                        CharSequence[] csitems=items.toArray(new CharSequence[] {});
                        builder.setItems(csitems, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Matched by text rather than index, because the optional video
                                // item shifts the indexes of the items after it.
                                String choice = csitems[which].toString();
                                if (choice.equals("     "+getString(R.string.audiocall))) {
                                    myApp.outgoingCall(sipAddress, false);
                                } else if (choice.equals("     "+getString(R.string.videocall))) {
                                    myApp.outgoingCall(sipAddress, true);
                                } else if (choice.equals("     " + getString(R.string.favorites_add_to_favorites))) {
                                    // お気に入り登録
                                    addToFavorites(display_name,sipAddress);
                                } else {
                                    // キャンセルの場合は何もしない
                                }
                            }
                        });
                        builder.show();
                    }

                } else {
                    // email data

                    // 選択した項目に関する情報を取得する
                    String mailTo = emailList.get(emailIndex);
                    // An empty address starts no intent.
                    if(mailTo.isEmpty()) return;

                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SENDTO);
                    // ACTION_SENDTO with a mailto URI opens only apps that handle email.
                    intent.setData(Uri.parse("mailto:" + mailTo));

                    // With no email app installed, ActivityNotFoundException is caught and an
                    // error dialog is shown.
                    try {
                        startActivity(intent);
                    } catch( ActivityNotFoundException ae ) {
                        new AlertDialog.Builder(ContactActivity.this)
                                .setTitle(getString(R.string.error))
                                .setMessage(getString(R.string.msg_error_not_activity))
                                .setPositiveButton(getString(R.string.OK), null)
                                .show();
                    }
                }
           }
        });


        // The floating button only shows a Snackbar with fixed text.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the screen-lock setting follows whether a call is active
        // when the user returns.
        boolean isTalking = myApp.isTalking();
        myApp.setScreenLock(this, isTalking);
    }

    // 個人画像の設定
    private void setPersonPhoto(String contactId) {

        // An adapter instance is built only to reuse openDisplayPhoto. Passing false asks for the
        // full-size display photo, not the thumbnail.
        ContactsLineAdapter contactsLineAdapter = new ContactsLineAdapter(this);
        Long lcontactId = Long.parseLong(contactId);
        InputStream input = contactsLineAdapter.openDisplayPhoto(lcontactId,false);

        // input is null when the contact has no photo. If decoding fails, control falls through to
        // the blob query below.
        if(input !=  null) {
            Bitmap bmp= BitmapFactory.decodeStream(input);
            try {
                input.close();
            } catch (IOException e) {
            }
            if(bmp!=null)
            {
                ivPersonPhoto.setImageBitmap(bmp);
                ivPersonPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Returns here so the blob lookup below runs only when no display photo could be
                // shown.
                return;
            }
        }

        // data15 is the Data column ContactsContract uses for photo blobs. Only the photo row is
        // asked for, since the contact's other rows (name, phones) come first and have no blob.
        String photoColumn="data15";
        // contactId is put straight into the selection, while the MIME type is bound as an
        // argument. If no row matches, the image view keeps its layout default.
        Cursor cursor = getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{photoColumn},
                "contact_id=" + contactId + " AND " + ContactsContract.Data.MIMETYPE + "=?",
                new String[]{ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE}, null);
        // Only the first photo row is used.
        if (cursor.moveToFirst()){
            byte[] pic = cursor.getBlob(cursor.getColumnIndex(photoColumn));
            if(pic!=null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(pic, 0, pic.length,null);
                if(bmp!=null)
                {
                    ivPersonPhoto.setImageBitmap(bmp);
                    ivPersonPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        }
        cursor.close();
    }

    // 電話番号の取得
    private String getPhoneNumber(String contactId) {

        // A null projection returns every column. There is one row for each phone number of the
        // contact.
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=" + contactId,
                null, null);

        if (cursor.moveToFirst()) {
            // Cleared only when rows exist. On an empty result the list stays as it was, which on
            // the first call is empty.
            phoneNumberInfoList.clear();
            do {
                PhoneNumberInfo info = new PhoneNumberInfo();
                info.number = cursor.getString(
                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                int type = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                // getTypeLabelResource turns the type code into a string resource, for example the
                // mobile type into its localized "Mobile" label. A custom text in Phone.LABEL is
                // not read.
                info.description = getString(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                phoneNumberInfoList.add(info);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return "";
    }

    // email情報の取得
    private String getEmailData(String contactId) {

        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                null,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID + "=" + contactId,
                null, null);
        if (cursor.moveToFirst()) {
            emailList.clear();
            do {
                // Email.DATA holds the address itself.
                String email = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                this.emailList.add(email);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return "";
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen instead of navigating to a parent activity.
        if(item.getItemId()==android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a dialog listing the favorite slots from SelectFavoritesAdapter. Picking a slot builds
     * FavoriteData from the slot id plus this name and number, hands it to the adapter's edit
     * dialog, and closes the picker.
     */
    void addToFavorites(String name, String number) {

        AlertDialog.Builder dlg = new AlertDialog.Builder(activity);

        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_select_favorites, null);

        RecyclerView rvFavoritesList = (RecyclerView) dialogView.findViewById(R.id.vlSelectFavoriteDlg_Favorites);

        SelectFavoritesAdapter lineAdapter = new SelectFavoritesAdapter(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);

        rvFavoritesList.setHasFixedSize(true);  // Recyclerと内容のサイズが異なっているか。trueにすると表示速度が早くなる。
        rvFavoritesList.setLayoutManager(layoutManager);
        rvFavoritesList.setAdapter(lineAdapter);
        rvFavoritesList.addItemDecoration(new DividerItemDecoration(rvFavoritesList.getContext(),layoutManager.getOrientation()));

        TextView tvTitle = dialogView.findViewById(R.id.tvSelectFavoriteDlg_Title);
        tvTitle.setText(number);

        dlg.setView(dialogView);
        dlg.setNegativeButton(R.string.cancel, null);
        // Shown before getButton is called, because AlertDialog creates its buttons only when the
        // dialog is shown.
        final AlertDialog dialog = dlg.show();

        lineAdapter.setOnItemClickListener(new SelectFavoritesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position, FavoriteData item) {
                // Keeps the chosen slot's id and replaces its name and number with this contact's.
                FavoriteData favData = new FavoriteData(item.getId(), name, number);
                lineAdapter.showEditFavoriteDataDialog(activity, position, favData);
                dialog.dismiss();
            }
        });

        Button btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The cast needs the button's parent to be a LinearLayout. The button is widened to full
        // width and its text is drawn in black.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) btn.getLayoutParams();
        layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
        btn.setLayoutParams(layoutParams);
        btn.setTextColor(Color.BLACK);
    }
}
