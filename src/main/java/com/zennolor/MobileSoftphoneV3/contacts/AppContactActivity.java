/*
 * Shows one stored contact and lets the user call, transfer, mail, edit or delete it. The contact
 * is picked by the id passed in the launching Intent. setContactData loads the contact's header
 * fields, its non-empty entries and its photo. It refills the shared appContactDataList in place,
 * and onResume runs it again and re-hands the list to the adapter, so changes made while the
 * screen was away show on return. Tapping a type-1 entry opens either a transfer dialog, when the
 * app is in transfer state, or a call and favorites menu; any other entry starts a mail composer.
 * Deleting removes the contact row, its data rows and both photo files, then broadcasts that the
 * app contacts changed.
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
import android.view.LayoutInflater;
import android.view.Menu;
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
import com.zennolor.MobileSoftphoneV3.data.AppContact;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactData;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoriteData;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.util.FileUtil;

import java.io.FileInputStream;
import java.util.ArrayList;

public class AppContactActivity extends AppCompatActivity {
    private ListView lvContactInfo;
    private AppContactDataLineAdapter appContactDataLineAdapter;
    /**
     * The same list object is handed to the adapter and read by the item click listener by
     * position, so tapped positions line up with the drawn rows.
     */
    private ArrayList<AppContactData> appContactDataList = new ArrayList<>();
    private ImageView ivPersonPhoto;
    private CollapsingToolbarLayout toolbarLayout;
    /**
     * Set to -1 when the Intent carries no "contactId" extra; it keys the database lookups, the
     * photo file names and the deletion.
     */
    private long contactId;
    private AppContact appContact;
    private Activity activity;
    /**
     * Holds first and last name joined by a space; the add-to-favorites choice passes it as the
     * favorite's name.
     */
    private String display_name;
    MyApplication myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast holds only because the application class is MyApplication, whose call, transfer
        // and screen-lock methods this screen uses.
        myApp = (MyApplication)this.getApplicationContext();

        // Kept so the anonymous listeners below can use this activity as the Context for dialogs
        // and database adapters.
        activity =this;

        setContentView(R.layout.activity_app_contact);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ivPersonPhoto = (ImageView) findViewById(R.id.ivPersonPhoto);
        toolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);


        lvContactInfo = (ListView) findViewById(R.id.lvContactInfo);

        contactId = getIntent().getLongExtra("contactId", -1);

        // This must run after toolbarLayout and ivPersonPhoto are found, since it writes into
        // them. It must also run before the adapter gets the list, because setAppContactDataList
        // counts phone entries at that moment and an empty list would leave the count at 0.
        setContactData();

        appContactDataLineAdapter = new AppContactDataLineAdapter(this);
        appContactDataLineAdapter.setAppContactDataList(appContactDataList);
        lvContactInfo.setAdapter(appContactDataLineAdapter);
        lvContactInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Indexes the same list the adapter draws, so position matches the tapped row.
                AppContactData data = appContactDataList.get(position);
                // type 1: phone number, otherwise e-mail address
                if (data.getContactType() == 1) {
                    final String sipAddress = data.getData1();
                    if (!sipAddress.isEmpty()) {
                        // While a call is set up for transfer, the normal menu is replaced. The
                        // attended choice places a new audio call and closes this screen. The
                        // blind choice hands the address to blindTransfer and leaves the screen
                        // open.
                        if (myApp.mTransferState)
                        {
                            new AlertDialog.Builder(activity)
                                    .setTitle(getString(R.string.calllog_transfer_confirm))
                                    .setPositiveButton(getString(R.string.call_alert_attended_button), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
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
                        }
                        else
                        {
                        //Outgoing call
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        // The dialog is titled with the entry's number itself.
                        alertDialog.setTitle(sipAddress);
                        ArrayList<String> list = new ArrayList<>();
                        // Each item is prefixed with five spaces. The click handler compares
                        // against the same padded strings, so the prefix must stay identical in
                        // both places.
                        list.add("     " + getString(R.string.audiocall));
                        // Video is offered only when video calls are available and no conference
                        // is running. Because that shifts later items, the choice is matched by
                        // text rather than by index: without video, the items are audio,
                        // favorites, cancel, so which 1 means favorites.
                        if (myApp.getVideoCallAvailable()==true && !myApp.isConferenceOperating)
                            list.add("     " + getString(R.string.videocall));
                        list.add("     " + getString(R.string.favorites_add_to_favorites));
                        list.add("     " + getString(R.string.cancel));
                        final CharSequence[] lists = list.toArray(new CharSequence[0]);
                        alertDialog.setItems(lists, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String choice = lists[which].toString();
                                // Cancel matches no branch, and the dialog simply closes.
                                if (choice.equals("     " + getString(R.string.audiocall))) {
                                    myApp.outgoingCall(sipAddress, false);
                                } else if (choice.equals("     " + getString(R.string.videocall))) {
                                    myApp.outgoingCall(sipAddress, true);
                                } else if (choice.equals("     " + getString(R.string.favorites_add_to_favorites))) {
                                    addToFavorites(display_name, sipAddress);
                                }
                            }
                        });
                        alertDialog.show();
                    }
                    }
                } else {
                    // Any type other than 1 is treated as a mail address.
                    String mailTo = data.getData1();
                    if (!mailTo.isEmpty()) {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SENDTO);
                        // Builds a mailto URI from data1 so ACTION_SENDTO opens a composer
                        // addressed to it.
                        intent.setData(Uri.parse("mailto:" + mailTo));
                        try {
                            // Throws ActivityNotFoundException when no app handles mailto; the
                            // catch turns that into an error dialog instead of a crash.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // ACTION_SENDTO Activity is not exist.
                            new AlertDialog.Builder(AppContactActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(getString(R.string.msg_error_not_activity))
                                    .setPositiveButton(getString(R.string.OK), null)
                                    .show();
                        }
                    }
                }
            }
        });

        // The button only shows a fixed Snackbar message whose action has no listener.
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
        // Reloads on every return to the foreground. The list is then set again so the adapter
        // recounts phone entries before notifyDataSetChanged redraws.
        setContactData();
        appContactDataLineAdapter.setAppContactDataList(appContactDataList);
        appContactDataLineAdapter.notifyDataSetChanged();

            boolean isTalking = myApp.isTalking();
            // Whether the screen locks depends on whether a call is in progress.
            myApp.setScreenLock(this,isTalking);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_contact, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_edit) {
            // During a call, editing is refused with a message and no edit screen opens.
            if(myApp.isTalking()){
                // Not allow user to edit contacts on talking.
                myApp.debugLog(10,"Not allow user to edit contacts on talking.");

                new AlertDialog.Builder(AppContactActivity.this)
                        .setMessage(getString(R.string.alert_cannot_edit_contacts_on_talking_message))
                        .setPositiveButton(getString(R.string.OK), null)
                        .show();

            }else{
                Intent intent = new Intent(getApplicationContext(), AppContactEditActivity.class);
                // The edit screen receives the id under the key "ContactId", capitalised unlike
                // the "contactId" key this activity reads.
                intent.putExtra("ContactId", contactId);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Edit Activity is not found.
                    new AlertDialog.Builder(AppContactActivity.this)
                            .setTitle(getString(R.string.error))
                            .setMessage(getString(R.string.msg_error_not_activity))
                            .setPositiveButton(getString(R.string.OK), null)
                            .show();
                }
            }
            return true;
        } else if (id == R.id.action_delete) {
            new AlertDialog.Builder(AppContactActivity.this)
                    .setTitle(getString(R.string.appcontact_delete_confirm))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // delete contact
                            AppContactDBAdapter contactDBAdapter = new AppContactDBAdapter(activity);
                            contactDBAdapter.open();
                            // Deletes the contact row first, then its data rows. After that it
                            // removes the photo and thumbnail files, which use the same
                            // CONTACT_<id>.png naming that setContactData reads.
                            contactDBAdapter.deleteContact(contactId);
                            // delete contact data
                            AppContactDataDBAdapter contactDataDBAdapter = new AppContactDataDBAdapter(activity);
                            contactDataDBAdapter.open();
                            contactDataDBAdapter.deleteContactDataOf(contactId);
                            // delete photo images
                            String folderPath = getFilesDir().getPath();
                            String photoFileName = "CONTACT_" + contactId + ".png";
                            String photoThumbFileName = "CONTACT_" + contactId + "_thumb.png";
                            FileUtil.deleteFile(folderPath + "/" + photoFileName);
                            FileUtil.deleteFile(folderPath + "/" + photoThumbFileName);

                            // notify that the contact list changed
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp, -1L,
                                    AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS,
                                    "", false);

                            // Closes only after the broadcast, so listeners learn of the change
                            // even though this screen is gone.
                            finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
            return true;
        } else if (id == android.R.id.home) {
            // Up is handled by finishing, which returns to whatever screen launched this one.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the header views from the contact row, rebuilds appContactDataList from its data rows,
     * and shows the saved photo or a default icon. The adapter draws its first numPhoneNo rows as
     * phone entries, so the list relies on the cursor returning type-1 rows before the others.
     */
    private void setContactData() {
        {
            AppContactDBAdapter dbAdapter = new AppContactDBAdapter(this);
            dbAdapter.open();
            appContact = dbAdapter.getContact(contactId);
            // First name A and last name B give "A B"; an empty last name leaves a trailing space.
            display_name = appContact.getFirstName() + " " + appContact.getLastName();
            toolbarLayout.setTitle(display_name);
            ((TextView) findViewById(R.id.appContactDataComment)).setText(appContact.getComment());
            ((TextView) findViewById(R.id.appContactDataCompany)).setText(appContact.getCompanyName());
            ((TextView) findViewById(R.id.appContactDataDivision)).setText(appContact.getCompanyDivision());
            ((TextView) findViewById(R.id.appContactDataTitle)).setText(appContact.getCompanyTitle());
        }

        {
            AppContactDataDBAdapter dbAdapter = new AppContactDataDBAdapter(this);
            dbAdapter.open();
            Cursor cursor = dbAdapter.getContactDataOf(contactId);

            // Cleared before refilling so that repeated onResume calls do not duplicate entries.
            appContactDataList.clear();
            if (cursor.moveToFirst()) {
                do {
                    AppContactData data = new AppContactData(
                            cursor.getLong(cursor.getColumnIndex("_id")),
                            cursor.getLong(cursor.getColumnIndex("contactId")),
                            cursor.getInt(cursor.getColumnIndex("type")),
                            cursor.getString(cursor.getColumnIndex("data1")),
                            cursor.getString(cursor.getColumnIndex("data2"))
                    );
                    // Entries with empty data1 are skipped, so neither the rows nor the adapter's
                    // phone count include blank values.
                    if (!data.getData1().isEmpty()) {
                        appContactDataList.add(data);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Stays true when the photo file is missing or cannot be decoded. openFileInput then
        // throws, and the empty catch leaves the default icon to be applied below.
        boolean useDefaultPhoto = true;
        String photoFileName = "CONTACT_" + contactId + ".png";
        try (FileInputStream fileInputStream = openFileInput(photoFileName)) {
            if (fileInputStream != null) {
                // decodeStream returns null for data that is not an image, which keeps the default
                // photo.
                Bitmap bmp = BitmapFactory.decodeStream(fileInputStream);
                if (bmp != null) {
                    ivPersonPhoto.setImageBitmap(bmp);
                    ivPersonPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    useDefaultPhoto = false;
                }
            }
        } catch (Exception e) {
        }

        if (useDefaultPhoto) {
            // Clearing the bitmap first keeps a photo from an earlier pass from lingering after
            // its file is deleted.
            ivPersonPhoto.setImageBitmap(null);
            ivPersonPhoto.setImageResource(R.drawable.ic_person_white);
            ivPersonPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
    }





    /**
     * Shows a picker of favorite slots for this number. Choosing a slot builds a FavoriteData from
     * the slot's id plus this contact's name and number. It passes that to the adapter's edit
     * dialog and closes the picker.
     */
    void addToFavorites(final String name, final String number) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = LayoutInflater.from(activity);
        View dlgView = inflater.inflate(R.layout.dialog_select_favorites, null);
        RecyclerView favoritesListView = (RecyclerView)dlgView.findViewById(R.id.vlSelectFavoriteDlg_Favorites);
        final SelectFavoritesAdapter adapter = new SelectFavoritesAdapter(activity);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        favoritesListView.setHasFixedSize(true);
        favoritesListView.setLayoutManager(layoutManager);
        favoritesListView.setAdapter(adapter);
        favoritesListView.addItemDecoration(new DividerItemDecoration(favoritesListView.getContext(), layoutManager.getOrientation()));

        ((TextView)dlgView.findViewById(R.id.tvSelectFavoriteDlg_Title)).setText(number);

        builder.setView(dlgView);

        // cancel
        builder.setNegativeButton(R.string.cancel, null);
        // show() must come before getButton, which returns the cancel button only once the dialog
        // exists; that is why the button styling comes last.
        final AlertDialog dlg = builder.show();

        adapter.setOnItemClickListener(new SelectFavoritesAdapter.onItemClickListener() {
            @Override
            public void onItemClick(int position, FavoriteData data) {
                // Keeps the chosen slot's id but replaces its content with this contact's name and
                // number.
                FavoriteData selectedData = new FavoriteData(data.getId(), name, number);
                adapter.showEditFavoriteDataDialog(activity, position, selectedData);
                dlg.dismiss();
            }
        });

        Button cancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
        // The cast assumes the dialog's button bar lays out its buttons with LinearLayout
        // parameters; widening to MATCH_PARENT makes cancel span the dialog.
        LinearLayout.LayoutParams parameter = (LinearLayout.LayoutParams)cancel.getLayoutParams();
        parameter.width = LinearLayout.LayoutParams.MATCH_PARENT;
        cancel.setLayoutParams(parameter);

        cancel.setTextColor(Color.BLACK);


    }

}
