/*
 * Turns an exported settings file into a QR code image and lets the user save that image as a PNG.
 * The file path arrives as the "zipPath" intent extra. onCreate reads the whole file,
 * Base64-encodes it without line breaks, renders a 1090 by 1090 QR bitmap and shows it. It then
 * deletes the file whether or not encoding worked. The bitmap is kept in a field. The save button
 * opens the system create-document picker, and onActivityResult compresses the bitmap into the
 * chosen URI. Failures and save results are reported in a non-cancelable dialog.
 */
package com.zennolor.MobileSoftphoneV3;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.zennolor.MobileSoftphoneV3.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

public class ExportQRCodeActivity extends AppCompatActivity {
    MyApplication myApp;
    ImageView ivQRCode;
    Button buttonSave;
    String zipPath;
    /**
     * Set only by createQRImage; the save path in onActivityResult compresses this bitmap.
     */
    Bitmap bmp;
    /**
     * Matches the create-document request with its result in onActivityResult.
     */
    private static final int REQ_CODE_SAVE_IMAGE = 10003;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export_qr_code);

        myApp = (MyApplication) getApplicationContext();

        Toolbar toolbar = findViewById(R.id.toolbar2);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getString(R.string.pref_dial_convert_table));
        toolbar.setTitleTextColor(Color.WHITE);
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ivQRCode = findViewById(R.id.imageView_qrcode);
        buttonSave = findViewById(R.id.button_save_qrcode);
        buttonSave.setOnClickListener(onClickSaveListener);
        // Applied once here and again on every configuration change.
        UpdateLayout(getResources().getConfiguration().orientation );

        Intent it = getIntent();
        if (null != it) {
            zipPath = it.getStringExtra("zipPath");
            // A failure is shown to the user, but the source file is still deleted on the next
            // step.
            if (false == createQRImage()) {
                showExportResultMessage(false);
            }
            // Runs whether or not encoding succeeded, so the exported file does not remain on
            // disk.
            FileUtil.deleteFile(zipPath);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        UpdateLayout(newConfig.orientation);
    }

    protected void UpdateLayout(int orientation) {
        ViewGroup.LayoutParams lp = ivQRCode.getLayoutParams();
        // Portrait sets width 0 and wraps the height, landscape does the reverse, and any other
        // orientation value leaves the params unchanged.
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) { // 縦向き
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.width = 0;
        } else {
            if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) { // 横向き
                lp.height = 0;
                lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            }
        }
        ivQRCode.setLayoutParams(lp);
    }

    // QRコード作成
    private boolean createQRImage() {
        String base64 = createBase64();
        if (base64 == null) {
            myApp.debugLog(50, "[ExportQRCodeActivity] failed to create base64");
            return false;
        }

        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // Base64 is ASCII, so UTF-8 leaves the payload bytes unchanged.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        // Level M holds at most 2331 bytes. Base64 gives 4 characters per 3 bytes, so 1746 source
        // bytes become 2328 characters and still fit. Longer payloads make encodeBitmap throw
        // WriterException.
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);

        BarcodeEncoder barcodeEncoder = new BarcodeEncoder();
        try {
            bmp = barcodeEncoder.encodeBitmap(base64, BarcodeFormat.QR_CODE, 1090, 1090, hints);
            ivQRCode.setImageBitmap(bmp);
            return true;
        } catch (WriterException e) {
            myApp.debugLog(50, "[ExportQRCodeActivity] failed to create QR code:" +  e.getMessage());
            return false;
        }
    }

    // base64 作成
    private String createBase64() {
        if (null != zipPath && !zipPath.isEmpty()) {
            File file = new File(zipPath);
            if (!file.exists()) {
                return null;
            }

            // The whole file is read into one array sized from its length, cast to int.
            int size = (int) file.length();
            byte[] bytes = new byte[size];
            try {
                FileInputStream fis = new FileInputStream(file);
                fis.read(bytes);
                fis.close();
            } catch (Exception e) {
                return null;
            }

            // NO_WRAP keeps the output on one line, so no newline characters end up in the QR
            // payload.
            String encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return encoded;
        }
        return null;
    }

    // backキー押下時
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // saveボタン押下
    private View.OnClickListener onClickSaveListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The proposed name is a yyyyMMdd_HHmmss stamp followed by
            // "_MobileSoftphone_Settings.png".
            String strTime = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.UK).format(new Date(System.currentTimeMillis()));
            String fileName = strTime + "_MobileSoftphone_Settings.png";

            // The user chooses the location; EXTRA_TITLE only proposes the file name.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.setType("image/*"); // ファイルのタイプ
            intent.putExtra(Intent.EXTRA_TITLE, fileName);
            intent.addCategory(Intent.CATEGORY_OPENABLE);

            startActivityForResult(intent, REQ_CODE_SAVE_IMAGE);
        }
    };

    // ファイルの選択結果
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);

        // A cancelled picker returns a result other than RESULT_OK, so no dialog appears.
        if (requestCode == REQ_CODE_SAVE_IMAGE
                && resultCode == RESULT_OK) {
            if (resultData.getData() != null) {
                Uri intentData = resultData.getData();
                ContentResolver resolver = getContentResolver();
                // The descriptor and the stream are both opened on the chosen URI, and
                // try-with-resources closes both; compress writes through the stream.
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(intentData, "w", null);
                     OutputStream out = resolver.openOutputStream(intentData)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    boolean result = bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
                    showExportResultMessage(result);
                } catch (Exception e) {
                    myApp.debugLog(50, "[ExportQRCodeActivity] failed to save QR code:" +  e.getMessage());
                    showExportResultMessage(false);
                }
            }
        }
    }

    protected void showExportResultMessage(boolean result) {
        String title = getString(R.string.qrcode_title);
        String msg = result ? myApp.getString(R.string.export_message_qr_code_image_was_saved) : myApp.getString(R.string.export_message_failed_to_save_the_qr_code_image);
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton("OK", null)
                .setCancelable(false)
                .show();
    }
}
