/*
 * Builds the settings screen from XML and gives every entry of each top-level category one shared
 * change listener. It rebuilds the account category whenever the chosen account changes.
 * onChangeListener rejects empty numeric input and, by parent category, flags either registration
 * or audio/video settings for reapplying; the password entry instead writes its own encrypted
 * value. Export writes a CSV to the cache, zips it with a user password and passes the zip path on
 * for display; import decodes scanned Base64 back into a zip and hands it over as a content URI.
 */
package com.zennolor.MobileSoftphoneV3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceScreen;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;
import com.zennolor.MobileSoftphoneV3.data.SettingDataUtil;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;
import com.zennolor.MobileSoftphoneV3.util.FileUtil;
import com.zennolor.MobileSoftphoneV3.util.InputPasswordDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/**
 * The settings tab: the preferences of res/xml/preferences.xml, and the account entries of
 * res/xml/preferences_account.xml keyed "sip<N>_..." for the account "selected_sip" names. A change
 * in the account or SIP categories marks the registration chain stale, one in the audio or video
 * categories sets needChangeAvSettings; MyApplication.updateSettings() applies both on the next tab
 * change. The last entries export the settings as a QR code and import them from one.
 */
public class SettingsFragment extends PreferenceFragmentCompat {

    /**
     * Parent-category keys compared against preference.getParent().getKey(); a change under any of
     * them calls setNeedOptions.
     */
    private static final List<String> CHAIN_CATEGORIES = Arrays.asList(
            "pref_category_account", "pref_category_sip_account", "pref_category_sip");
    /**
     * Parent-category keys whose changes set the needChangeAvSettings flag.
     */
    private static final List<String> AV_CATEGORIES = Arrays.asList(
            "pref_category_audio", "pref_category_video");
    /**
     * Authority given to FileProvider.getUriForFile, which throws IllegalArgumentException unless
     * a provider with this authority is configured.
     */
    private static final String FILE_PROVIDER = "com.zennolor.MobileSoftphoneV3.fileprovider";
    /**
     * Base name shared by the exported .csv and .zip and the imported .zip.
     */
    private static final String SETTINGS_FILE_NAME = "MobileSoftphone_Settings";

    private MyApplication myApp;
    private SharedPreferences prefs;

    // The scanned text is the Base64 of the exported zip (ExportQRCodeActivity).
    private final ActivityResultLauncher<ScanOptions> scanLauncher = registerForActivityResult(
            new ScanContract(), result -> {
                // A cancelled scan returns null contents, so nothing is imported.
                if (result.getContents() != null) {
                    importQRCode(result.getContents());
                }
            });

    public static SettingsFragment newInstance(String param1, String param2) {
        return new SettingsFragment();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // myApp and prefs are set before any listener is attached, because every listener uses
        // both.
        myApp = (MyApplication) requireContext().getApplicationContext();
        prefs = getPreferenceManager().getSharedPreferences();
        setPreferencesFromResource(R.xml.preferences, rootKey);

        PreferenceScreen screen = getPreferenceScreen();
        // Each top-level child is cast to PreferenceGroup, so the screen must hold only
        // categories; only their direct children get the listener.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            setChangeListener((PreferenceGroup) screen.getPreference(i));
        }
        // With no saved selection, account "1" is shown.
        showAccount(prefs.getString("selected_sip", "1"));
    }

    private void setChangeListener(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            group.getPreference(i).setOnPreferenceChangeListener(onChangeListener);
        }
    }

    /**
     * Fills the account category with fresh entries keyed "sip<N>_..." (N from selected_sip), so
     * each reads and writes the keys SettingConfig.getUserInfo reads for that account.
     */
    private void showAccount(String selectedSip) {
        String sipId = "sip" + selectedSip;
        PreferenceCategory account = findPreference("pref_category_sip_account");
        // Clears the previous account's entries so that switching accounts replaces them instead
        // of appending.
        account.removeAll();
        // Inflating with a null root yields a new, detached set of entries on each call, which can
        // then be rekeyed.
        PreferenceScreen entries = getPreferenceManager().inflateFromResource(
                requireContext(), R.xml.preferences_account, null);
        // Index 0 is always taken because each removal shifts the rest down; an entry must leave
        // its old parent before it is added to the category.
        while (entries.getPreferenceCount() > 0) {
            Preference preference = entries.getPreference(0);
            entries.removePreference(preference);
            // For example, with selectedSip "2" an entry keyed "user" becomes "sip2_user".
            preference.setKey(sipId + "_" + preference.getKey());
            // The password entry is made non-persistent so its plain text is never saved;
            // onPasswordChangeListener stores the encrypted form.
            preference.setPersistent(!preference.getKey().endsWith("_password"));
            account.addPreference(preference);
        }
        // This also gives the password entry onChangeListener, so the password listener has to be
        // set after it to replace it.
        setChangeListener(account);

        Preference password = findPreference(sipId + "_password");
        password.setOnPreferenceChangeListener(onPasswordChangeListener);
        showPasswordSummary(password);
    }

    private final Preference.OnPreferenceChangeListener onChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Numbers are parsed where they are used, so an empty one is not taken.
            if (preference instanceof EditTextPreference
                    && ((EditTextPreference) preference).getDialogLayoutResource() == R.layout.preference_dialog_number
                    && newValue.toString().isEmpty()) {
                // Returning false rejects the edit and keeps the old value.
                return false;
            }
            // The parent key decides the category; account entries are direct children of
            // pref_category_sip_account, so they count as chain changes.
            String category = preference.getParent().getKey();
            if (CHAIN_CATEGORIES.contains(category)) {
                myApp.pbxServerHelper.setNeedOptions();
            } else if (AV_CATEGORIES.contains(category)) {
                // commit() writes the flag synchronously, so it is stored before this method
                // returns.
                prefs.edit().putBoolean("needChangeAvSettings", true).commit();
            }
            if (preference.getKey().equals("selected_sip")) {
                // newValue is passed on because the stored selected_sip still holds the old value
                // until this listener returns true.
                showAccount(newValue.toString());
            }
            return true;
        }
    };

    /** Stores the password encrypted as getUserInfo decrypts it; the entry itself keeps no text. */
    private final Preference.OnPreferenceChangeListener onPasswordChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            // The key serves as both the preference key and the alias suffix, e.g. "sip1_password"
            // is stored with alias "ALIAS_sip1_password".
            prefs.edit().putString(key, new CryptUtil().encrypt(myApp, "ALIAS_" + key, newValue.toString())).commit();
            myApp.pbxServerHelper.setNeedOptions();
            showPasswordSummary(preference);
            // Returning false leaves the entry's own value unchanged; the summary alone reflects
            // the stored ciphertext.
            return false;
        }
    };

    private void showPasswordSummary(Preference password) {
        // A stored value that is missing or empty shows the not-set summary.
        password.setSummary(prefs.getString(password.getKey(), "").isEmpty()
                ? R.string.settings_sip_password_not_set : R.string.settings_sip_password_set);
    }

    @Override
    public boolean onPreferenceTreeClick(Preference preference) {
        // Returning true marks the click as handled, so the default handling is skipped.
        if ("pref_export_qr_code".equals(preference.getKey())) {
            exportQRCode();
            return true;
        }
        if ("pref_import_qr_code".equals(preference.getKey())) {
            scanLauncher.launch(new ScanOptions()
                    .setCaptureActivity(QRCodeCaptureActivity.class)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE));
            return true;
        }
        // Every other click gets the default behaviour, such as opening an entry's edit dialog.
        return super.onPreferenceTreeClick(preference);
    }

    /**
     * The settings CSV goes into a zip with the password the user gives, and ExportQRCodeActivity
     * shows that zip as a QR code (and deletes it).
     */
    private void exportQRCode() {
        // The CSV is built once when export is clicked, before the password is asked for.
        final String csv = new SettingDataUtil(myApp).createCsvData();
        InputPasswordDialog dialog = new InputPasswordDialog();
        dialog.setListener(new InputPasswordDialog.Listener() {
            @Override
            public void onClickOK(String password) {
                File dir = new File(myApp.getCacheDir(), "export");
                File csvFile = new File(dir, SETTINGS_FILE_NAME + ".csv");
                File zipFile = new File(dir, SETTINGS_FILE_NAME + ".zip");
                dir.mkdirs();
                // Removes the zip left by an earlier export before a new one is created.
                zipFile.delete();
                File zip = null;
                try (FileOutputStream out = new FileOutputStream(csvFile)) {
                    out.write(csv.getBytes(StandardCharsets.UTF_8));
                } catch (IOException e) {
                    myApp.debugLog(50, "[SettingsFragment] failed to write the settings CSV: " + e.getMessage());
                }
                // The plain CSV is deleted right after zipping, leaving only the
                // password-protected zip on disk.
                if (csvFile.exists()) {
                    zip = FileUtil.createZip(csvFile.getPath(), zipFile.getPath(), password);
                    csvFile.delete();
                }
                // A zip is null both when createZip fails and when no CSV file was written.
                if (zip == null) {
                    showMessage(R.string.csv_message_export_error_title, R.string.csv_message_export_error_craetezip);
                    return;
                }
                Intent intent = new Intent(getActivity(), ExportQRCodeActivity.class);
                intent.putExtra("zipPath", zip.getPath());
                startActivity(intent);
            }

            @Override
            public void onClickCancel() {
            }
        });
        dialog.show(getParentFragmentManager(), "InputPasswordDialog");
    }

    /** Writes the scanned zip back to a file and shares it with ImportCsvActivity, which asks its password. */
    private void importQRCode(String base64) {
        Context context = requireContext();
        // A fixed path, so each scan overwrites the previous scan's zip.
        File zip = new File(new File(context.getCacheDir(), "qrcode"), SETTINGS_FILE_NAME + ".zip");
        zip.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(zip)) {
            // Base64.decode throws IllegalArgumentException on malformed input, which the catch
            // below turns into the invalid-data message.
            out.write(Base64.decode(base64, Base64.DEFAULT));
        } catch (IOException | IllegalArgumentException e) {
            myApp.debugLog(50, "[SettingsFragment] the QR code holds no settings: " + e.getMessage());
            showMessage(R.string.import_csv_invalid_data_title, R.string.import_csv_invalid_data_message);
            return;
        }
        Intent intent = new Intent(context, ImportCsvActivity.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("application/zip");
        // The content URI together with the read-grant flag lets the receiving activity open this
        // cache file.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, FILE_PROVIDER, zip));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
    }

    /**
     * A simple dialog whose single OK button only dismisses it.
     */
    private void showMessage(int title, int message) {
        new AlertDialog.Builder(requireContext())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.OK, null)
                .show();
    }
}
