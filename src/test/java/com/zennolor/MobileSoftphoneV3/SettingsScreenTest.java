/*
 * Robolectric tests that drive the settings screen the way a user does, by clicking preferences,
 * typing into their dialogs and pressing buttons, and then check the effect elsewhere: the next
 * REGISTER, the next INVITE, a QR export re-imported into cleared preferences, and a CSV import
 * that reports a bad line. The tests share the application and its default preferences through the
 * two fields. A PbxRig made in a test is closed after it, and PbxRig.newProcess runs before each
 * test. The dialog helpers act on whichever dialog was shown last, so each step must open its
 * dialog first. idle() lets posted main-thread work finish between steps.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.client.android.Intents;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zennolor.MobileSoftphoneV3.data.SettingDataUtil;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.util.Zip4jConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Only tests that need a SIP server set this; it stays null otherwise, which stop() checks
     * before closing it.
     */
    private PbxRig rig;

    @Before
    public void newProcess() {
        PbxRig.newProcess();
    }

    @After
    public void stop() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void accountEnteredOnTheScreenIsTheNextRegistration() throws Exception {
        rig = new PbxRig("MPR1", null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, app.getRegisterState());
        SettingsFragment settings = showSettings(main);

        // Opens the account chooser and clicks position 1, the second row; the entries typed next
        // use the sip2_ keys, and userInfoId is later expected to be 1.
        settings.findPreference("selected_sip").performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        idle();
        enter(settings, "sip2_user_name", "101");
        enter(settings, "sip2_password", "pw-101");
        enter(settings, "sip2_domain", "127.0.0.1");
        enter(settings, "sip2_domain_port", String.valueOf(rig.pbx.getPort()));
        // An empty retry time is not stored as empty: the next assertion expects the stored value
        // 3600.
        enter(settings, "pref_register_retry_time", "");
        assertEquals("3600", prefs.getString("pref_register_retry_time", ""));
        // The summary shows a fixed "set" text and the stored value differs from the typed one,
        // yet the registration below still uses pw-101, so the app decodes what it stored.
        assertEquals(app.getString(R.string.settings_sip_password_set), settings.findPreference("sip2_password").getSummary());
        assertNotEquals("pw-101", prefs.getString("sip2_password", ""));
        assertTrue(prefs.getBoolean("needRegisterToPBX", false));

        rig.licensed();
        // The test waits for register state 2 only after the dial pad tab is shown.
        tab(main, R.id.navigation_dialpad);
        PbxRig.waitFor(() -> app.getRegisterState() == 2);
        assertEquals(1, app.userInfoId);
        assertEquals("pw-101", app.selectedUserInfo.getUserPwd());
        assertEquals(rig.pbx.getPort(), app.selectedUserInfo.getSipPort(false));
        assertTrue(rig.countReceived("REGISTER sip:127.0.0.1", "<sip:101@") > 0);
    }

    @Test
    public void dialTableAndCodecChangedOnTheScreenReachTheNextCall() throws Exception {
        rig = new PbxRig("MPR1", "101");
        MainActivity main = rig.registeredMain().get();
        SettingsFragment settings = showSettings(main);

        // Toggles the G729 codec preference; the INVITE body checked at the end lists the audio
        // codecs, so this change shows up there.
        settings.findPreference("pref_key_codec_G729").performClick();
        settings.findPreference("pref_dial_convert_table").performClick();
        // Builds the dial table screen from the intent that the preference click started, as the
        // system would.
        ActivityController<DialSettingsActivity> table =
                Robolectric.buildActivity(DialSettingsActivity.class, PbxRig.started(DialSettingsActivity.class)).setup();
        table.get().findViewById(R.id.fab).performClick();
        Dialog item = ShadowDialog.getLatestDialog();
        ((EditText) item.findViewById(R.id.convertDlg_prefix)).setText("03");
        ((EditText) item.findViewById(R.id.convertDlg_replace_str)).setText("6");
        ((android.app.AlertDialog) item).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saved row: a number starting with 03 has that prefix replaced by 6.
        idle();
        // A second row deleted by a swipe ignores a tap while it slides out.
        table.get().findViewById(R.id.fab).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.convertDlg_prefix)).setText("04");
        AppUnderTest.press(DialogInterface.BUTTON_POSITIVE);
        androidx.recyclerview.widget.RecyclerView rows = table.get().findViewById(R.id.lvConvert);
        View swiped = AppUnderTest.row(rows, 1);
        FavoritesJobTest.swipeLeft(rows, 1);
        AppUnderTest.press(DialogInterface.BUTTON_POSITIVE);
        swiped.performClick();
        table.pause().stop().destroy();

        tab(main, R.id.navigation_dialpad);
        assertEquals(2, app.getRegisterState());
        // Worked example: 0312345678 matches prefix 03, which is replaced by 6, giving 612345678.
        // The 04 row was deleted by the swipe and would not match this number anyway.
        app.outgoingCall("0312345678", false);
        PbxRig.waitFor(() -> rig.countReceived("INVITE ", "") > 0);
        String invite = rig.pbx.receivedMessages().stream().filter(m -> m.startsWith("INVITE ")).findFirst().get();
        assertTrue(invite, invite.startsWith("INVITE sip:612345678@127.0.0.1"));
        // The SIP stub writes the body as audio=<codecs>;video=...;mode=..., so the trailing
        // semicolon makes the codec list match exactly, order included.
        assertTrue(invite, invite.contains("audio=9,8,0;"));
    }

    @Test
    public void exportedQrCodeImportedOnAFreshInstallRestoresTheSettings() throws Exception {
        // Seeds the first account as the app stores it, with the password encrypted under the
        // ALIAS_sip1_password alias, plus the settings whose restoration is checked at the end.
        prefs.edit().putString("sip1_user_name", "101")
                .putString("sip1_password", new CryptUtil().encrypt(app, "ALIAS_sip1_password", "pw-101"))
                .putString("sip1_domain", "127.0.0.1").putString("sip1_domain_port", "5070")
                .putString("pref_register_retry_time", "120")
                .putString("convertTable", "[{\"prefix\":\"03\",\"replaceStr\":\"6\"}]")
                .putBoolean("pref_enable_use_mobile_network", false).putString("sip_app_local_port", "0")
                .putBoolean("pref_select_noise_suppression", false).putBoolean("pref_enable_gain_control", false)
                .putBoolean("pref_enable_noise_generator", false).putBoolean("pref_enable_voice_detection", false).commit();
        // An unset video size is exported as the size the SDK setup uses.
        assertTrue(new SettingDataUtil(app).createCsvData().contains("\"VideoSize\",\"CIF\""));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Export asks for a zip password first; editText finds the field by walking the dialog's
        // views, since no id is used for it.
        showSettings(main).findPreference("pref_export_qr_code").performClick();
        idle();
        android.app.AlertDialog password = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        editText(password.getWindow().getDecorView()).setText("zip-secret");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ExportQRCodeActivity export = Robolectric.buildActivity(ExportQRCodeActivity.class,
                PbxRig.started(ExportQRCodeActivity.class)).setup().get();
        // The bitmap is read straight from the activity's field and its pixels are fed to ZXing.
        // PURE_BARCODE tells the reader the image holds nothing but the code.
        Bitmap bmp = export.bmp;
        int[] pixels = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();

        // Clearing every preference stands for a fresh install; only the mobile-network switch is
        // put back, set to false as in the seed.
        prefs.edit().clear().putBoolean("pref_enable_use_mobile_network", false).commit();
        agreedAndPermitted();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        showSettings(main).findPreference("pref_import_qr_code").performClick();
        // The import preference launched the scanner. The test answers that request with RESULT_OK
        // and the text decoded above, as if a camera had read it.
        Intent scan = PbxRig.started(QRCodeCaptureActivity.class);
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, scanned));
        // Handling the scan result starts ImportCsvActivity with ACTION_SEND. The zip written to
        // cache/qrcode has its first entry AES-encrypted, and it opens only with the export
        // password.
        Intent share = PbxRig.started(ImportCsvActivity.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        File zip = new File(new File(app.getCacheDir(), "qrcode"), "MobileSoftphone_Settings.zip");
        assertEquals(Zip4jConstants.ENC_METHOD_AES, ((FileHeader) new ZipFile(zip).getFileHeaders().get(0)).getEncryptionMethod());
        Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
        // A wrong password ends in an error dialog, so a new importer is built from the same
        // intent for the right password.
        enterZipPassword("wrong-secret");
        assertEquals(app.getString(R.string.csv_message_error_password), message());

        ActivityController<ImportCsvActivity> importer = Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
        enterZipPassword("zip-secret");
        // After the correct password, the first positive button confirms the import and the second
        // dismisses the completion message.
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.import_message_import_is_completed), message());
        click(DialogInterface.BUTTON_POSITIVE);
        importer.destroy();
        // MainActivity is built from the intent started after the import, and it must open on the
        // settings fragment.
        main = Robolectric.buildActivity(MainActivity.class, PbxRig.started(MainActivity.class)).setup().get();
        idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
        // Each value below went through the QR, zip and CSV round trip into cleared preferences;
        // the port text 5070 comes back as the int 5070.
        assertEquals("101", app.selectedUserInfo.getUserName());
        assertEquals("pw-101", app.selectedUserInfo.getUserPwd());
        assertEquals(5070, app.selectedUserInfo.getSipPort(false));
        assertEquals("120", prefs.getString("pref_register_retry_time", ""));
        assertEquals("[{\"prefix\":\"03\",\"replaceStr\":\"6\"}]", prefs.getString("convertTable", ""));
        assertFalse(prefs.getBoolean("pref_select_noise_suppression", true));
        assertFalse(prefs.getBoolean("pref_enable_gain_control", true));
        assertFalse(prefs.getBoolean("pref_enable_noise_generator", true));
        assertFalse(prefs.getBoolean("pref_enable_voice_detection", true));
    }

    @Test
    public void sharedSettingsCsvWithALineOutOfRangeNamesThatLineAndChangesNothing() throws Exception {
        agreedAndPermitted();
        File csv = new File(app.getCacheDir(), "settings.csv");
        try (FileOutputStream out = new FileOutputStream(csv)) {
            out.write(("\"-\",\"MobileSoftphone\",\"Settings\",\"1\"\r\n\"UserName\",\"101\"\r\n"
                    + "\"SipValidTime\",\"59\"\r\n").getBytes(StandardCharsets.UTF_8));
        }
        Intent share = new Intent(app, ImportCsvActivity.class).setAction(Intent.ACTION_SEND)
                .setType("text/csv").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csv));
        Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.import_message_incorrect_settings_line_x, 3), message());
        assertFalse(prefs.contains("sip1_user_name"));

        // A comma after the last value, as spreadsheets pad short rows, is one field too many.
        try (FileOutputStream out = new FileOutputStream(csv)) {
            out.write("\"-\",\"MobileSoftphone\",\"Settings\",\"1\"\r\nUserName,101,\r\n".getBytes(StandardCharsets.UTF_8));
        }
        Robolectric.buildActivity(ImportCsvActivity.class, share).setup();
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.import_message_incorrect_settings_line_x, 2), message());
    }

    /** What ImportCsvActivity checks first: the EULA agreed to and the permissions given. */
    private void agreedAndPermitted() {
        prefs.edit().putString("pref_eula_is_agreed", "2020-01-01 00:00:00").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /**
     * Shows the Settings tab and returns the fragment now in fragment_container; the cast fails if
     * the tab put anything else there.
     */
    private static SettingsFragment showSettings(MainActivity main) {
        tab(main, R.id.navigation_settings);
        return (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static void tab(MainActivity main, int id) {
        // The item is looked up inside the navigation view, and idle lets the resulting fragment
        // change run before the caller reads it.
        main.findViewById(R.id.navigation).findViewById(id).performClick();
        idle();
    }

    /** Types into an entry's dialog and presses OK, as the user does. */
    private static void enter(SettingsFragment settings, String key, String text) {
        settings.findPreference(key).performClick();
        idle();
        // The preference dialogs are AndroidX AppCompat dialogs, whose EditText has the id
        // android.R.id.edit; the click above must have opened one.
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void enterZipPassword(String password) {
        // The zip password dialog is the latest one; its first EditText is found by walking its
        // views.
        editText(ShadowDialog.getLatestDialog().getWindow().getDecorView()).setText(password);
        click(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The latest dialog must be a platform android.app.AlertDialog here, unlike the AppCompat
     * dialogs used by enter; any other type throws ClassCastException.
     */
    private static void click(int button) {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    private static String message() {
        // String.valueOf turns a dialog without a message into the text "null", so the string
        // comparisons fail instead of throwing.
        return String.valueOf(shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    /**
     * Depth-first search that returns the first EditText in child order, or null when the tree has
     * none; for a view that is not a ViewGroup the loop ends at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void idle() {
        // Runs every task queued on the main looper, including events posted there, so a click's
        // effects are in place before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
