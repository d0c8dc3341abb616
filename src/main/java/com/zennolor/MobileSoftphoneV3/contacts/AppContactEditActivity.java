/*
 * Lets the user edit an existing app contact or create a new one, with a name, description,
 * company details, up to three phone numbers with notes, up to two email addresses and a camera
 * photo. onCreate reads the contact id from the intent (-1 means a new contact), builds the five
 * field slots, and loads and shows stored data. It may then fill a call-log number into the first
 * empty phone slot, and finally snapshots every field so checkEdited can later tell whether
 * anything changed. A camera photo is written into a MediaStore entry, rotated by its EXIF tag and
 * scaled to a 500 and a 100 pixel bitmap, and is only saved to private files when Done is tapped.
 * Done saves the photos first, then the contact row and its data rows, and broadcasts that app
 * contacts were updated; back or up asks before discarding edits.
 */
package com.zennolor.MobileSoftphoneV3.contacts;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.muddzdev.styleabletoast.StyleableToast;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.R;
import com.zennolor.MobileSoftphoneV3.data.AppContact;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactData;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Keeps the whole edit state in fields shared by the methods below; the contact and its photo
 * files are only written when Done is tapped.
 */
public class AppContactEditActivity extends AppCompatActivity {

    /**
     * Application object used for the call state, the screen lock, logging and the update
     * broadcast.
     */
    private MyApplication myApp;

    /**
     * One editable slot. etData1 holds the number or address and etData2 the phone note, which is
     * null for email slots. data is the stored row loaded into the slot, or null when there was
     * none, which makes saving insert instead of update. type is 1 for phone and 2 for email.
     */
    class ContactSet{
        public EditText etData1;
        public EditText etData2;
        public AppContactData data;
        public int type;
    }

    /**
     * Loaded contact row; it stays null for a new contact, which makes saveContactInfo insert
     * instead of update.
     */
    private AppContact appContact;
    private ArrayList<AppContactData> appContactDataList = new ArrayList<>();
    private ArrayList<ContactSet> contactSets = new ArrayList<>();

    private EditText etFirstName;
    private EditText etLastName;
    private EditText etDescription;
    private EditText etCompanyName;
    private EditText etCompanyDivision;
    private EditText etCompanyTitle;

    private String etFirstNameOld;
    private String etLastNameOld;
    private String etDescriptionOld;
    private String etCompanyNameOld;
    private String etCompanyDivisionOld;
    private String etCompanyTitleOld;

    /**
     * Snapshots of each slot's two fields, kept at the same index as contactSets; a slot without a
     * second field is stored as an empty string.
     */
    private ArrayList<String> contactSetsData1Old = new ArrayList<>();
    private ArrayList<String> contactSetsData2Old = new ArrayList<>();

    /**
     * Whether the contact shows a stored or newly taken photo (TakePhoto) or the default icon;
     * oldPhotoType is the state at load, newPhotoType the current one, and checkEdited compares
     * them.
     */
    enum PhotoType {
        Default,
        TakePhoto
    }
    private PhotoType oldPhotoType = PhotoType.Default;
    private PhotoType newPhotoType = PhotoType.Default;

    /**
     * isPersonPhotoChanged marks an accepted camera photo; isDeleteImage makes both save methods
     * delete the photo files instead of writing them. deletePhoto and onActivityResult each set
     * the two to opposite values.
     */
    private boolean isPersonPhotoChanged = false;
    private boolean isDeleteImage = false;

    /**
     * Stays -1 while creating a new contact until saveContactInfo replaces it with the id
     * addContact returns; photo file names are built from it, so a new contact's photos are first
     * saved as CONTACT_-1 files.
     */
    private long contactId;
    /**
     * Counts of phone and email slots made in getViews; phone slots come first, so email slot n
     * sits at index MAX_PHONE + n.
     */
    private final static int MAX_EMAIL = 2;
    private final static int MAX_PHONE = 3;
    /**
     * Request code that onActivityResult matches to recognise the camera's answer.
     */
    private final static int RESULT_CAMERA = 1001;

    /**
     * MediaStore entry the camera writes the picture into; onActivityResult reads the picture back
     * from it.
     */
    private Uri mImageUri;
    /**
     * Scaled photo and thumbnail awaiting save; they stay null until a photo is taken, and a null
     * bitmap makes the save methods write nothing.
     */
    private Bitmap bmpPhoto;
    private Bitmap bmpPhotoThumbnail;
    private ImageView ivPersonPhoto;

    private CollapsingToolbarLayout toolbarLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_contact_edit);

        myApp = (MyApplication) getApplication();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
        }



        Intent intent = getIntent();
        // -1 when no id is passed, which marks a new contact: nothing is loaded and appContact
        // stays null.
        contactId = intent.getLongExtra("ContactId", -1);
        String callLogNumber = intent.getStringExtra("CallLogNumber");
        String callLogName = intent.getStringExtra("CalllogName");
        // The camera may answer a new instance of this screen, e.g. after the phone was turned,
        // so the URI it writes to is kept across it.
        if(savedInstanceState != null) {
            mImageUri = savedInstanceState.getParcelable("ImageUri");
        }


        getViews();

        if(contactId != -1) {
            getContactInfo();
            displayContactInfo();
        }


        // 発信履歴での新規登録.
        if(callLogNumber != null){

            // Only a new contact takes the call-log name; an existing contact keeps its stored
            // name but still gets the number.
            if(appContact == null) {
                etFirstName.setText( callLogName );
            }


            // With all three phone slots already filled, the call-log number is dropped.
            int phoneSpace = getPhoneSpace();
            if(phoneSpace != -1){
                contactSets.get(phoneSpace).etData1.setText(callLogNumber);
            }
        }

        // The snapshot is taken after loading and prefilling, so those values do not count as
        // edits.
        saveDisplayContactInfo();
        // Watchers go only on the two name fields and each slot's first field, the fields
        // checkRequiredItems reads.
        setTextChangedListener();


        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tapTakePhoto();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each time the screen comes to the front, the current call state is passed to
        // setScreenLock.
        boolean isTalking = myApp.isTalking();
        myApp.setScreenLock(this, isTalking);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("ImageUri", mImageUri);
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the up button.
        editEndConfirmation();
    }

    /**
     * Refuses during a call, and when the camera permission is not already granted; the permission
     * is only checked here, not requested. Otherwise it offers taking a photo, plus deleting it
     * only while a photo is currently shown.
     */
    private void tapTakePhoto(){

        if(myApp.isTalking()) {
            myApp.debugLog(10, "Not allow user to use camera on talking.");
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getString(R.string.alert_cannot_use_camera_on_talking_message))
                    .setPositiveButton(getString(R.string.OK), null)
                    .show();
            return;
        }

        String perStrs[] = {Manifest.permission.CAMERA};
        if(!checkPermissions(perStrs))
        {
            alertCannotUseFunction(getString(R.string.permission_cannot_use_function_dialog_message_edit_photo));
            return;
        }

        AlertDialog.Builder alertDlg = new AlertDialog.Builder(this);
        alertDlg.setTitle(getString(R.string.action_photo_title_appcontact));
        alertDlg.setPositiveButton(getString(R.string.action_photo_take_appcontact), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                takePhoto();
            }
        });

        if(newPhotoType == PhotoType.TakePhoto) {
            alertDlg.setNeutralButton(getString(R.string.action_photo_delete_appcontact), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    deletePhoto();
                }
            });
        }
        alertDlg.setNegativeButton(getString(R.string.cancel),null);
        alertDlg.setCancelable(false);
        alertDlg.show();
    }
    /**
     * Creates an empty MediaStore image entry and asks a camera app to write into it; mImageUri
     * must be set before the intent starts because onActivityResult reads the picture from it.
     */
    private void takePhoto(){

        // Camera
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "CONTACT_" + contactId + ".png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);

        try{
            this.startActivityForResult(intent, RESULT_CAMERA);
        }catch(ActivityNotFoundException e){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.msg_error_not_activity))
                    .setPositiveButton(getString(R.string.OK), null)
                    .show();
        }
    }
    /**
     * Only marks the photo for deletion and shows the default icon; the files are removed by the
     * save methods on Done. Clearing isPersonPhotoChanged means that deleting a photo just taken
     * for a contact that had none leaves checkEdited reporting no change.
     */
    private void deletePhoto() {
        isDeleteImage = true;
        isPersonPhotoChanged = false;
        newPhotoType = PhotoType.Default;

        ivPersonPhoto.setImageBitmap(null);
        ivPersonPhoto.setImageResource(R.drawable.ic_person_white);
        ivPersonPhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture leaves the current photo and flags untouched.
        if(requestCode != RESULT_CAMERA)
            return;
        if(resultCode == Activity.RESULT_OK){

            Bitmap orientationCorrectedBitmap = correctionAngleToBitmap();
            if(orientationCorrectedBitmap!=null) {

                // resize recycles the bitmap it scales, so each size gets its own copy of the
                // rotated image.
                Bitmap copyBitmap = orientationCorrectedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // Example: a 4000x3000 picture becomes 500x375 here (scale 0.125) and 100x75 below
                // (scale 0.025).
                bmpPhoto = resize(copyBitmap, 500, 500);

                copyBitmap = orientationCorrectedBitmap.copy(Bitmap.Config.ARGB_8888, true);
                bmpPhotoThumbnail = resize(copyBitmap, 100, 100);

                ivPersonPhoto.setImageBitmap(bmpPhoto);
                ivPersonPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                isPersonPhotoChanged = true;
                isDeleteImage = false;
                newPhotoType = PhotoType.TakePhoto;
            }
        }
    }

    /**
     * The rotation is read before decoding; each step opens mImageUri on its own.
     */
    private Bitmap correctionAngleToBitmap(){
        int rotateDegrees = getPhotoRotation();
        Bitmap bitmap = getBitmap();
        // An image that cannot be read or decoded gives null, and the shown photo stays.
        if(bitmap == null) {
            return null;
        }

        return rotateImage(bitmap, rotateDegrees);
    }

    /**
     * Maps the EXIF orientation to degrees for rotateImage; mirrored and other orientation values,
     * as well as an unreadable image, give 0. Below API 24 ExifInterface is built from the file
     * path found through MediaStore, and from 24 on straight from a content stream.
     */
    private int getPhotoRotation(){
        int ret = 0;
        InputStream in = null;
        try{
            ExifInterface exifInterface;
            if (Build.VERSION.SDK_INT < 24) {
                exifInterface = new ExifInterface( getPath(this, mImageUri) );
            } else {
                in = getContentResolver().openInputStream(mImageUri);
                exifInterface = new ExifInterface( in );
            }
            // An image without the orientation tag counts as upright.
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            switch(orientation) {
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    ret = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    ret = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    ret = 270;
                    break;
            }
        }catch (IOException e){
            return 0;
        }finally {
            // A stream is only opened on API 24 and above, hence the null check.
            if(in != null){
                try {
                    in.close();
                } catch (IOException e) {

                }
            }
        }
        return ret;
    }

    /**
     * Decodes the full picture as a mutable bitmap; gives null when the stream cannot be opened or
     * the data does not decode as an image.
     */
    private Bitmap getBitmap(){
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(mImageUri)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in), null, options);
        } catch (IOException e) {

        }
        return bitmap;
    }

    /**
     * Looks up the file path that MediaStore keeps in the DATA column for the entry, reading the
     * first row.
     */
    private String getPath(Context context, Uri uri){

        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        cursor.moveToFirst();
        String path = cursor.getString(0);

        cursor.close();
        return path;
    }

    /**
     * Draws the whole bitmap through a rotation matrix with filtering; for 90 or 270 degrees the
     * result has width and height swapped.
     */
    private Bitmap rotateImage(Bitmap bmp, int rotateDegrees){

        Matrix matrix = new Matrix();
        matrix.postRotate(rotateDegrees);

        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
    }

    // 写真の保存
    private boolean saveBitmap(Bitmap bmp){
        // Returns true when there is nothing to write (no new photo and no deletion), and false
        // when writing throws or compress fails, so Done can report it; the result of deleting is
        // not checked.
        try{
            String filePath = "CONTACT_" + contactId + ".png";

            if(isDeleteImage){
                deleteFile(filePath);
            }else if(bmp != null){
                OutputStream out = this.openFileOutput(filePath, MODE_PRIVATE);
                boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return written;
            }

            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * Same rules as saveBitmap, for the _thumb file holding the 100 pixel copy.
     */
    private boolean saveBitmapThumbnail(Bitmap bmp){
        try{
            String filePath = "CONTACT_" + contactId + "_thumb.png";

            if(isDeleteImage){
                deleteFile(filePath);
            }else if(bmp != null){
                OutputStream out = this.openFileOutput(filePath, MODE_PRIVATE);
                boolean written = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                return written;
            }

            return true;
        }catch(Exception e){
            return false;
        }
    }

    /**
     * The order of the slots fixes the indexes used everywhere else: 0 to 2 are phones with a note
     * field, 3 and 4 are emails without one.
     */
    private void getViews(){

        toolbarLayout = (CollapsingToolbarLayout)findViewById(R.id.toolbar_layout);

        ivPersonPhoto = (ImageView)findViewById(R.id.ivPersonPhoto);
        etFirstName = (EditText) findViewById(R.id.etFirstName);
        etLastName = (EditText) findViewById(R.id.etLastName);
        etDescription = (EditText) findViewById(R.id.etDescription);
        etCompanyName = (EditText) findViewById(R.id.etCompanyName);
        etCompanyDivision = (EditText) findViewById(R.id.etCompanyDivision);
        etCompanyTitle = (EditText) findViewById(R.id.etCompanyTitle);

        ContactSet cs = new ContactSet();
        cs.type = 1;
        cs.etData1 = (EditText) findViewById(R.id.etPhoneNo1);
        cs.etData2 = (EditText) findViewById(R.id.etPhoneNoDesc1);
        contactSets.add(cs);

        cs = new ContactSet();
        cs.type = 1;
        cs.etData1 = (EditText) findViewById(R.id.etPhoneNo2);
        cs.etData2 = (EditText) findViewById(R.id.etPhoneNoDesc2);
        contactSets.add(cs);

        cs = new ContactSet();
        cs.type = 1;
        cs.etData1 = (EditText) findViewById(R.id.etPhoneNo3);
        cs.etData2 = (EditText) findViewById(R.id.etPhoneNoDesc3);
        contactSets.add(cs);

        cs = new ContactSet();
        cs.type = 2;
        cs.etData1 = (EditText) findViewById(R.id.etEmail1);
        contactSets.add(cs);

        cs = new ContactSet();
        cs.type = 2;
        cs.etData1 = (EditText) findViewById(R.id.etEmail2);
        // Focus moves from the last email field back to the first name.
        cs.etData1.setNextFocusDownId(R.id.etFirstName);
        contactSets.add(cs);

    }

    /**
     * Puts stored data rows into slots in cursor order: the first three phone rows into slots 0 to
     * 2, the first two email rows into slots 3 and 4. Further rows and rows of other types are not
     * shown, and saveContactInfo does not touch them.
     */
    private void getContactInfo(){

        AppContactDBAdapter adapter = new AppContactDBAdapter(this);
        adapter.open();
        appContact = adapter.getContact(contactId);

        AppContactDataDBAdapter adapterData = new AppContactDataDBAdapter(this);
        adapterData.open();
        Cursor c = adapterData.getContactDataOf(contactId);

        if(c.moveToFirst()){

            int phoneCount = 0;
            int mailCount = 0;
            do{
                AppContactData data = new AppContactData(
                        c.getLong( c.getColumnIndex("_id") ),
                        c.getLong( c.getColumnIndex("contactId") ),
                        c.getInt( c.getColumnIndex("type") ),
                        c.getString( c.getColumnIndex("data1") ),
                        c.getString( c.getColumnIndex("data2") )
                );

                if(data.getContactType() == 1 && phoneCount < MAX_PHONE){
                    contactSets.get(phoneCount).data = data;
                    phoneCount++;
                }else if(data.getContactType() == 2 && mailCount < MAX_EMAIL){
                    contactSets.get(MAX_PHONE + mailCount).data = data;
                    mailCount++;
                }

            }while(c.moveToNext());

        }
        c.close();
    }

    /**
     * Needs getContactInfo to have set appContact. The stored photo file is shown only when it
     * decodes, and only then are both photo states set to TakePhoto; a missing file leaves the
     * default icon.
     */
    private void displayContactInfo(){

        String name = appContact.getFirstName() + " " + appContact.getLastName();

        toolbarLayout.setTitle(name);
        etFirstName.setText(appContact.getFirstName());
        etLastName.setText(appContact.getLastName());
        etDescription.setText(appContact.getComment());

        etCompanyName.setText(appContact.getCompanyName());
        etCompanyDivision.setText(appContact.getCompanyDivision());
        etCompanyTitle.setText(appContact.getCompanyTitle());

        for(ContactSet cs : contactSets){
            if(cs.data != null) {
                cs.etData1.setText(cs.data.getData1());
                if (cs.etData2 != null) {
                    cs.etData2.setText(cs.data.getData2());
                }
            }
        }

        String filePath = "CONTACT_" + contactId + ".png";
        try (FileInputStream fi = openFileInput(filePath)) {
            if(fi != null) {
                Bitmap bitmap = BitmapFactory.decodeStream(fi);

                if(bitmap != null) {
                    ivPersonPhoto.setImageBitmap(bitmap);
                    ivPersonPhoto.setScaleType(ImageView.ScaleType.CENTER_CROP);

                    oldPhotoType = PhotoType.TakePhoto;
                    newPhotoType = PhotoType.TakePhoto;
                }
            }
        } catch (Exception e) {

        }
    }

    private void setTextChangedListener(){

        etFirstName.addTextChangedListener(new onTextChange());
        etLastName.addTextChangedListener(new onTextChange());
        for(ContactSet cs : contactSets){
            cs.etData1.addTextChangedListener(new onTextChange());
        }
    }

    /**
     * Re-evaluates the Done button after every change to a watched field.
     */
    private class onTextChange implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            setMenuDoneEnabled(checkRequiredItems() );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_app_contact_edit, menu);

        // The Done state is set once the menu exists, since the watchers only fire on later edits.
        setMenuDoneEnabled( checkRequiredItems() );
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch(item.getItemId()){
            case R.id.action_done:
                // Photos are saved before saveContactInfo. For a new contact, the -1 files must
                // already exist when it renames them to the new id. A photo file that cannot be
                // written is reported; the rest of the contact is still saved.
                boolean photoSaved = saveBitmap(bmpPhoto) & saveBitmapThumbnail(bmpPhotoThumbnail);
                saveContactInfo();
                if(!photoSaved){
                    StyleableToast.makeText(this, getString(R.string.msg_error_save_photo), Toast.LENGTH_LONG, R.style.toastError).show();
                }
                // The screen closes after saving whether or not the photo was written.
                finish();
                return true;
            case android.R.id.home:
                editEndConfirmation();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds one entry per slot to the Old lists; checkEdited relies on these lists lining up with
     * contactSets index for index.
     */
    private void saveDisplayContactInfo(){

        etFirstNameOld = etFirstName.getText().toString();
        etLastNameOld = etLastName.getText().toString();
        etDescriptionOld = etDescription.getText().toString();
        etCompanyNameOld = etCompanyName.getText().toString();
        etCompanyDivisionOld = etCompanyDivision.getText().toString();
        etCompanyTitleOld = etCompanyTitle.getText().toString();

        for(ContactSet cs : contactSets){

            String d1;
            if(cs.etData1!=null){
                d1 = cs.etData1.getText().toString();
            }else{
                d1="";
            }

            String d2;
            if(cs.etData2!=null){
                d2 = cs.etData2.getText().toString();
            }else{
                d2="";
            }

            contactSetsData1Old.add(d1);
            contactSetsData2Old.add(d2);
        }
    }

    /**
     * Closes at once when nothing changed. Otherwise the positive button only dismisses the dialog
     * and keeps the user on the screen, while the negative one discards the edits by finishing.
     */
    private void editEndConfirmation(){

        if(checkEdited()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setCancelable(false);
            builder.setTitle(getString(R.string.msg_confirmation_title));
            builder.setMessage(getString(R.string.msg_confirmation_discard_message));

            builder.setPositiveButton(getString(R.string.msg_confirmation_back), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.setNegativeButton(getString(R.string.msg_confirmation_discard), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            builder.show();
        }else{
            finish();
        }

        return;
    }

    /**
     * Compares every text field and every slot against the snapshot, and counts the photo as
     * changed when its state differs from the loaded one or a new photo was taken. Example:
     * deleting an existing contact's photo moves it from TakePhoto to Default, which counts as an
     * edit.
     */
    private boolean checkEdited(){

        if(!etFirstNameOld.equals(etFirstName.getText().toString())){
            return true;
        }
        if(!etLastNameOld.equals(etLastName.getText().toString())){
            return true;
        }
        if(!etDescriptionOld.equals(etDescription.getText().toString())){
            return true;
        }
        if(!etCompanyNameOld.equals(etCompanyName.getText().toString())){
            return true;
        }
        if(!etCompanyDivisionOld.equals(etCompanyDivision.getText().toString())){
            return true;
        }
        if(!etCompanyTitleOld.equals(etCompanyTitle.getText().toString())){
            return true;
        }
        if(oldPhotoType != newPhotoType || isPersonPhotoChanged){
            return true;
        }

        for(int i=0; i<contactSets.size(); i++){

            ContactSet cs = contactSets.get(i);
            String d1;
            if(cs.etData1!=null){
                d1 = cs.etData1.getText().toString();
            }else{
                d1="";
            }

            String d2;
            if(cs.etData2!=null){
                d2 = cs.etData2.getText().toString();
            }else{
                d2="";
            }

            if(!contactSetsData1Old.get(i).equals(d1)){
                return true;
            }

            if(!contactSetsData2Old.get(i).equals(d2)){
                return true;
            }
        }

        return false;
    }

    /**
     * Whether appContact is null decides between inserting a new contact and updating the loaded
     * one.
     */
    private void saveContactInfo(){

        AppContactDBAdapter adapter = new AppContactDBAdapter(this);
        adapter.open();
        if (appContact == null) {
            // From here on contactId holds the new id, used for the renamed photo files and the
            // data rows below.
            contactId = adapter.addContact(etFirstName.getText().toString(),
                    etLastName.getText().toString(),
                    etDescription.getText().toString(),
                    etCompanyName.getText().toString(),
                    etCompanyDivision.getText().toString(),
                    etCompanyTitle.getText().toString());

            // 新規登録のときは、画像ファイルをリネームする
            String filesDirPath = AppContactEditActivity.this.getFilesDir().getPath();

            File oldPathObj = new File(filesDirPath + "/CONTACT_-1.png");
            File newPathObj = new File(filesDirPath + "/CONTACT_"+contactId+".png");
            if (oldPathObj.exists()) {
                oldPathObj.renameTo(newPathObj);
            }

            File oldPathObjThumb = new File(filesDirPath + "/CONTACT_-1_thumb.png");
            File newPathObjThumb = new File(filesDirPath + "/CONTACT_"+contactId+"_thumb.png");
            if (oldPathObjThumb.exists()) {
                oldPathObjThumb.renameTo(newPathObjThumb);
            }
        } else {
            adapter.saveContact(contactId,
                    etFirstName.getText().toString(),
                    etLastName.getText().toString(),
                    etDescription.getText().toString(),
                    etCompanyName.getText().toString(),
                    etCompanyDivision.getText().toString(),
                    etCompanyTitle.getText().toString());
        }


        AppContactDataDBAdapter adapterData = new AppContactDataDBAdapter(this);
        adapterData.open();

        for(ContactSet cs : contactSets){

            String d1;
            if(cs.etData1!=null){
                d1 = cs.etData1.getText().toString();
            }else{
                d1="";
            }

            String d2;
            if(cs.etData2!=null){
                d2 = cs.etData2.getText().toString();
            }else{
                d2="";
            }

            // A slot with no stored row is inserted only when its first field has text. A slot
            // with a stored row is always updated, so clearing a field saves empty text rather
            // than removing the row.
            if(cs.data == null){
                if(!d1.equals("")) {
                    adapterData.addContactData(contactId, cs.type, d1, d2);
                }
            } else {
                adapterData.saveContactData(cs.data.getId(), contactId, cs.type, d1, d2);
            }
        }

        // ブロードキャスト
        AppStateChangedBroadcastReceiver.sendBroadcast(
                myApp, -1L, AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS, "", false
        );

    }

    /**
     * Scales down to fit inside maxWidth by maxHeight, keeping the aspect ratio. A bitmap smaller
     * than both limits is returned unchanged; otherwise the source is recycled and a new bitmap
     * returned. Example: 500x300 against 500x500 is not smaller in width, so it is redrawn at
     * scale 1.0.
     */
    private Bitmap resize(Bitmap src, int maxWidth, int maxHeight) {

        if(src == null) {
            return null;
        }

        final int srcW = src.getWidth();
        final int srcH = src.getHeight();
        if (srcW < maxWidth && srcH < maxHeight) {
            return src;
        }

        final float scale = Math.min((float) maxWidth / srcW, (float) maxHeight / srcH);

        final Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);

        final Bitmap dest = Bitmap.createBitmap(src, 0, 0, srcW, srcH, matrix, false);
        src.recycle();

        return dest;
    }

    /**
     * True only when every listed permission is already granted; an empty array gives true.
     */
    private boolean checkPermissions(String[] perStrs)
    {
        for(int i = 0; i < perStrs.length; i++) {
            if(ContextCompat.checkSelfPermission(this, perStrs[i]) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Shown when a needed permission is missing; once shown, the dialog cannot be cancelled by
     * back or outside taps.
     */
    private void alertCannotUseFunction(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.permission_cannot_use_function_dialog_title));
        builder.setMessage(message);
        builder.setPositiveButton(getString(R.string.OK), null)
                .show().setCancelable(false);
    }

    /**
     * Index of the first phone slot whose number is empty, or -1 when all three hold text.
     */
    private int getPhoneSpace(){

        for(int i=0; i<contactSets.size(); i++){
            ContactSet cs = contactSets.get(i);
            if(cs.type == 1){

                if(cs.etData1.getText().toString().equals("")){
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Done needs a first or last name and at least one phone number; emails, notes and company
     * fields do not count.
     */
    private boolean checkRequiredItems(){

        boolean firstOrLastExist = !(etFirstName.getText().toString().equals("") && etLastName.getText().toString().equals(""));

        boolean phoneDataExist = false;
        for(int i=0; i<contactSets.size(); i++){
            ContactSet cs = contactSets.get(i);
            if(cs.type == 1){
                if(!cs.etData1.getText().toString().equals("")){
                    phoneDataExist = true;
                }
            }
        }

        return firstOrLastExist && phoneDataExist;
    }

    /**
     * The item is looked up on the toolbar's menu each time, and nothing happens while it is
     * absent. The icon is swapped along with the state: white when enabled, gray when not.
     */
    private void setMenuDoneEnabled(boolean isEnabled){

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        MenuItem menuItem = toolbar.getMenu().findItem(R.id.action_done);

        if(menuItem == null)
            return;

        menuItem.setEnabled(isEnabled);

        if(isEnabled) {
            menuItem.setIcon(R.drawable.ic_done_white);
        } else {
            menuItem.setIcon(R.drawable.ic_done_gray);
        }
    }
}
