/*
 * Imports contacts or app settings from a file shared to the app with a send intent, after
 * checking that no call is active, the licence is accepted and permissions are granted. The shared
 * stream is copied into a temporary folder under the cache directory. A file that does not start
 * with the zip header is read as CSV; otherwise it is extracted first, trying a built-in password
 * and then one the user types. The first CSV line selects phonebook or settings import, and
 * phonebook rows are written to the database on a worker thread. Every exit path goes through
 * finishImport, and onDestroy then reopens MainActivity with the import type.
 */
package com.zennolor.MobileSoftphoneV3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.muddzdev.styleabletoast.StyleableToast;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.SettingDataUtil;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

/**
 * Single-screen activity: its fields carry the copied file's location, the lines read from it, the
 * chosen import mode and the running task between dialog callbacks.
 */
public class ImportCsvActivity extends AppCompatActivity {

    /**
     * 内部変数の宣言
     */
    private Activity activity = null;

    /**
     * CSVファイルの列数
     */
    final int CSV_COLUMN_LENGTH_V1 = 9;
    /**
     * Expected field counts of the column-header line and of each record, for format 1 and format
     * 2; checkCsvHeader and CsvDatas.setData both test lengths against these.
     */
    final int CSV_COLUMN_LENGTH_V2 = 14;

    /**
     * CSVファイルのエラーを表す定数
     */
    protected enum UnZipErrorType {
        None,           // エラーなし
        AccessError,    // 一時領域にファイルが作れない
        Password,       // パスワードが違う
        NoFile,         // zipに何もない
        ManyFile,       // zipに複数のファイルがある
        NoCsv           // zipにcsvが無い
    }

    /**
     * インポートファイルのエラーを表す定数
     */
    protected enum ImportErrorType {
        Copy,           // ファイルコピー失敗
        Delete,         // Phonebookデータの削除が失敗
        Read,           // ファイル読み出し失敗
        Analysis,       // 解析失敗
        ExtensionError  // ファイル拡張子エラー
    }

    /**
     * CSVファイルのバージョンを表す定数
     */
    protected enum CsvVersion {
        Unknown,    // 不明
        Version1,   // バージョン1
        Version2    // バージョン2
    }

    /**
     * インポートデータの種類
     */
    public enum ImportDataType {
        Unknown("Unknown"),     // 不明
        Phonebook("Phonebook"), // アプリ内電話帳
        Settings("Settings");   // 設定

        // コンストラクタ
        ImportDataType(String text) {
            this.text = text;
        }
        private final String text;

        // 文字列を返す
        public String getString() {
            return this.text;
        }
    }

    /**
     * インポートの方法
     */
    protected enum ImportType {
        Add,            // アプリ内電話帳にデータを追加
        Replace         // 全ての連絡先を削除して、データを追加
    }

    /**
     * 内部変数の宣言
     */
    private MyApplication myApp = null;
    /**
     * Path of the file being read; set to the cached copy, then replaced by the extracted CSV's
     * path when a zip is unpacked.
     */
    private String filePath;
    private String fileName;
    /**
     * Folder holding the cached copy and any extracted files; null if copying failed, and deleted
     * in finishImport and onDestroy.
     */
    private String tmpDirectory;
    private TextView  tvFilename;
    private Button    btEnd;
    private TextView  tvProgress;
    private ProgressBar pbProgress;
    private ImportTask importTask;
    /**
     * All non-empty lines of the CSV, filled by selectImportAction and read later by the dialog
     * callbacks; index 0 is the type/version line and index 1 the column header.
     */
    private ArrayList<String> lines;
    /**
     * Set once a file has been received, so that onDestroy knows to reopen MainActivity.
     */
    private boolean startImport = false;
    /**
     * Read by the worker thread in saveContacts, so it must be set before importAction starts the
     * task.
     */
    ImportType importType;
    ImportDataType importDataType;
    private TextView tvImportSetting;

    /**
     * Tried first for encrypted zips, so the password dialog appears only when extraction with
     * this value fails.
     */
    private final String PBX_PASSWORD = "YOUR_PBX_ZIP_PASSWORD";

    /**
     * 初期化処理
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ){
        // スーパークラスを呼び出す
        super.onCreate( savedInstanceState );

        // The application object holds the call state, the import flags and the debug log used
        // throughout this screen.
        myApp = (MyApplication)getApplicationContext();

        // レイアウトのセット
        setContentView( R.layout.activity_import_csv );

        activity = this;

        // 変数を初期化
        importDataType = ImportDataType.Unknown;

        // 通話中はインポートできない
        if( myApp.existSession() ){
            // A call in progress ends the screen at once; the return skips the view lookups, so
            // later code must not assume they ran.
            StyleableToast.makeText(this, getString(R.string.import_csv_cannot_during_call), Toast.LENGTH_LONG, R.style.toastError).show();
            finishImport();
            return;
        }

        tvFilename = (TextView)findViewById(R.id.tvFileName);
        btEnd = (Button)findViewById(R.id.buttonEnd);
        tvProgress = (TextView)findViewById(R.id.tvProgress);
        pbProgress = (ProgressBar)findViewById(R.id.progressBar);
        tvImportSetting = (TextView)findViewById(R.id.tvImportSetting);

        // ボタン押したときの動作を割り当て
        btEnd.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The same button cancels or closes depending on its label; the worker changes the
                // label to the close text when it finishes.
                if( btEnd.getText().toString().equals(getString(R.string.import_csv_cancel)) ){
                    if (importTask != null) {
                        importTask.cancel(true);
                    }
                } else {
                    finishImport();
                }
            }
        });

        //EULAの同意をチェック
        EULAActivity eulaActivity = new EULAActivity();
        // Without licence agreement or permissions a blocking dialog is shown and no file is read;
        // its button calls finishImport.
        boolean bEula = eulaActivity.checkEulaAgreeAndUpdate(this);
        if (bEula == false) {
            //同意無しの場合、エラー
            showEulaErrorMessage();
            return;
        }

        //MainActivityのパーミッションチェックを使う
        boolean isGranted = MainActivity.checkRequiredPermissions(this);
        if (isGranted == false) {
            //パーミッションチェックエラーの場合
            showPermissionErrorMessage();
            return;
        }

        // Intentの受け取り
        Intent intent = getIntent();
        // Only ACTION_SEND is handled; any other intent leaves the screen open with nothing
        // loaded.
        if( Intent.ACTION_SEND.equals(intent.getAction()) ){
            final Bundle extras = intent.getExtras();
            if( extras != null ){
                for( String key: extras.keySet() ){
                    extras.get(key);
                }
                // インポートファイルの判定
                Object stream = extras.get(Intent.EXTRA_STREAM);
                if( stream != null ){
                    // The stream extra is turned back into a Uri through its string form, so both
                    // file and content schemes reach the same name lookup.
                    Uri uri = Uri.parse( stream.toString() );
                    // ファイル名を取得
                    fileName = null;
                    try {
                        String scheme = uri.getScheme();
                        if (ContentResolver.SCHEME_FILE.equals(scheme)) {
                            // uriがファイルを指し示しているとき
                            File file = new File(uri.getPath());
                            fileName = file.getName();
                        } else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
                            // ContentProviderでコンテンツにアクセスしている時
                            String[] columns = new String[] { MediaStore.MediaColumns.DISPLAY_NAME };
                            ContentResolver resolver = ImportCsvActivity.this
                                    .getApplicationContext().getContentResolver();
                            // The display name of a content Uri comes from the provider; any
                            // exception here only leaves fileName null, and the fallback name is
                            // used instead.
                            Cursor cursor = resolver.query(uri, columns, null, null, null);
                            if ((cursor != null) && (cursor.moveToFirst())) {
                                fileName = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    } catch(Exception e){
                    }
                    if( fileName != null ){
                        // ファイル名のみを使用する
                        fileName = new File(fileName).getName();
                        // Only the last path segment of the reported name is kept, and empty, "."
                        // or ".." names fall back to the default, so the name cannot point outside
                        // the cache folder.
                        if( fileName.isEmpty() || fileName.equals(".") || fileName.equals("..") ){
                            fileName = null;
                        }
                    }
                    if( fileName == null ){
                        fileName = "Unknown_name.csv";
                    }
                    // From here the import counts as started: the flag tells other parts of the
                    // app an import is running, and startImport makes onDestroy reopen
                    // MainActivity.
                    myApp.isImportingCSV = true;
                    startImport = true;
                    // The name must be on screen before copyToCacheDir runs, because that method
                    // builds the copy's path from tvFilename's text.
                    tvFilename.setText(fileName);
                    // キャッシュディレクトリにインポートファイルを複製
                    tmpDirectory = copyToCacheDir(uri);
                    // The copy is stored under the same name, so this path matches the file
                    // copyToCacheDir wrote, inside the folder it returned.
                    filePath = tmpDirectory + "/" + fileName;

                    checkExtensionType();
                }else{
                    AlertDialog alert = new AlertDialog.Builder(ImportCsvActivity.this)
                            .setTitle(getString(R.string.import_csv_title))
                            .setMessage(getString(R.string.import_csv_no_file))
                            .setPositiveButton(getString(R.string.OK), null)
                            .show();
                    // The no-file dialog only informs; its OK button has no listener, so the
                    // screen stays open afterwards.
                    alert.setCancelable(false);
                }
            }
        }

    }

    /**
     * onDestroy
     */
    @Override
    public void onDestroy(){
        // 一時ディレクトリを削除
        if (tmpDirectory != null) {
            // Deleting again here covers exits through finish() from anywhere, not only through
            // finishImport.
            FileUtil.deleteAllFiles(new File(tmpDirectory));
        }
        myApp.isImportingCSV = false;
        if( startImport ) {
            myApp.isImportedCSV = true;
            // CLEAR_TOP brings an existing MainActivity to the front and closes activities above
            // it; the extra carries "Phonebook", "Settings" or "Unknown", and every error or
            // cancel path resets the type to Unknown first.
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ImportData" ,importDataType.getString());
            startActivity(intent);
        }
        if (importDataType == ImportDataType.Phonebook){
            // Other screens are told the app contacts changed, but only when the import type is
            // still Phonebook at teardown.
            AppStateChangedBroadcastReceiver.sendBroadcast(myApp,-1L,AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS, "",false);
        }
        // スーパークラスを呼び出す
        super.onDestroy();

    }

    /**
     * BackButton押下抑止
     */
    @Override
    public void onBackPressed() {
        // BackButton押下を抑止
    }

    //EULA未同意のエラーを表示する
    private void showEulaErrorMessage() {
        // Not cancelable, so the only way out is the exit button, which ends the import.
        AlertDialog.Builder dialog = new AlertDialog.Builder( this )
                .setCancelable(false);

        dialog.setTitle(getString(R.string.msg_eula_license_agreement_title));
        dialog.setMessage(getString(R.string.msg_eula_license_agreement_message));
        dialog.setNegativeButton(getString(R.string.msg_eula_license_agreement_exit), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which ){
                // 終了
                finishImport();
            }
        });
        dialog.show();
    }

    //権限チェックエラーを表示する
    private void showPermissionErrorMessage() {
        AlertDialog.Builder dialog = new AlertDialog.Builder( this )
                .setCancelable(false);

        dialog.setTitle(getString(R.string.permission_cannot_use_app_dialog_title));
        dialog.setMessage(getString(R.string.permission_cannot_use_app_dialog_message_all));
        dialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which ){
                // 終了
                finishImport();
            }
        });
        dialog.show();
    }

    //キャッシュディレクトリへ一時ファイルを複製
    private String copyToCacheDir(Uri uri){
        // Files go to cache/tmp/import; each level is created if missing, and a failed mkdir
        // returns null instead of a path.
        String tmpPath = getCacheDir() + "/tmp";
        File tmpDir = new File(tmpPath);
        if( !tmpDir.exists() ){
            boolean rc = tmpDir.mkdir();
            if( !rc ){
                return(null);
            }
        }
        String pbxPath = tmpPath + "/import";
        File pbxDir = new File(pbxPath);
        if( !pbxDir.exists() ){
            boolean rc = pbxDir.mkdir();
            if( !rc ){
                return(null);
            }
        }
        try {
            String newpath = pbxPath + "/" + tvFilename.getText();
            File newFile = new File(newpath);
            // The canonical path must lie strictly inside the import folder; a name that resolves
            // elsewhere returns null and nothing is copied.
            if( !newFile.getCanonicalPath().startsWith(pbxDir.getCanonicalPath() + File.separator) ){
                return(null);
            }
            FileUtil.copyFile(this, uri, newpath);
        }catch(Exception ex){
            return(null);
        }
        // Returns the folder, not the file; callers add the file name themselves.
        return(pbxPath);
    }

    //csvファイルか確認する
    private void checkExtensionType(){
        // A file that cannot be opened is reported as not CSV, so it goes down the zip path and
        // fails there.
        boolean result = isCsvFile(filePath);
        if (result) {
            // CSVファイルの場合
            selectImportAction();
        } else {
            importZip();
        }
    }

    // インポートのアクションを選択する
    private void selectImportAction() {
        // ファイルのヘッダーチェックをする
        lines = readAllLine(filePath);
        // Reset first so that an unreadable or empty file ends up as Unknown and shows the
        // analysis error.
        importDataType = ImportDataType.Unknown;
        if (lines != null) {
            importDataType = checkImportDataType(lines.get(0));
        }

        // Switches the layout before the dialog, so a settings import shows only its own text
        // behind the confirmation.
        updateScreen(importDataType);

                switch (importDataType) {
                    case Phonebook:
                        // Three choices: Add imports at once, Replace asks a second confirmation,
                        // and Cancel ends the screen as Unknown so no phonebook broadcast is sent.
                        AlertDialog dialog = new AlertDialog.Builder(ImportCsvActivity.this)
                                .setTitle(getString(R.string.import_csv_dialog1_title))
                                .setPositiveButton(getString(R.string.import_csv_dialog1_add), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        addImportData();
                                    }
                                })
                                .setNeutralButton(getString(R.string.import_csv_dialog1_replace), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        replaceImportData();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        importDataType = ImportDataType.Unknown;
                                        finishImport();
                                    }
                                })
                                .show();
                        // Back press is also ignored by this activity, so the dialog buttons are
                        // the only way forward.
                        dialog.setCancelable(false);
                        break;
                    case Settings:
                        // Settings import has one confirmation; the import itself runs on the UI
                        // thread inside ImportSettingAction.
                        dialog = new AlertDialog.Builder(ImportCsvActivity.this)
                                .setTitle(getString(R.string.import_message_import_settings_title))
                                .setPositiveButton(getString(R.string.import_csv_dialog_import), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ImportSettingAction();
                                    }
                                })
                                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        importDataType = ImportDataType.Unknown;
                                        finishImport();
                                    }
                                })
                                .show();
                        dialog.setCancelable(false);
                        break;
                    case Unknown:
                        showImportErrorMessage(ImportErrorType.Analysis);
                        break;
                    default:
                        break;
                }
    }

    /**
     * Classifies the first line: it needs at least four fields, field 1 must be "MobileSoftphone"
     * and field 2 "Phonebook" or "Settings"; field 0 and the version field are ignored here.
     * Example: "-,MobileSoftphone,Settings,1" gives Settings, while "-,MobileSoftphone,Settings"
     * has three fields and gives Unknown.
     */
    private ImportDataType checkImportDataType(String line) {

        if (line.isEmpty() == true) {
            return ImportDataType.Unknown;
        }

        ImportDataType result = ImportDataType.Unknown;
        String[] headerLine = splitContactsCsvLineData(line, false);
        if (headerLine.length < 4) {
            return result;
        }

        if (headerLine[1].equals("MobileSoftphone")) {
            if (headerLine[2].equals(ImportDataType.Phonebook.getString())) {
                result = ImportDataType.Phonebook;
            } else if (headerLine[2].equals(ImportDataType.Settings.getString())) {
                result = ImportDataType.Settings;
            }
        }
        return result;
    }

    /**
     * Only Settings changes the layout; for Phonebook the progress views stay visible for
     * ImportTask to update.
     */
    private void updateScreen(ImportDataType importDataType) {

        switch (importDataType) {
            case Settings:
                tvProgress.setVisibility(View.GONE);
                pbProgress.setVisibility(View.GONE);
                tvImportSetting.setVisibility(View.VISIBLE);
                btEnd.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    private void ImportSettingAction() {
        // A settings file made only of the type line has nothing to apply and is reported as
        // invalid.
        if (lines.size()<=1){
            showImportErrorMessage(ImportErrorType.Analysis);
        } else {
            SettingDataUtil settingData = new SettingDataUtil(getApplicationContext());
            // The whole list, type line included, is passed on; the returned number is 0 on
            // success and otherwise the line shown in the error message.
            int result = settingData.importFromArray(lines);
            showImportSettingMessage(result);
        }

    }

    // message for import setting
    private void showImportSettingMessage(int lineNumber) {

        String message;
        String title;
        // A non-zero result is a line number, so the type is reset to Unknown and MainActivity is
        // not told that settings were imported.
        if (lineNumber != 0) {
            importDataType = ImportDataType.Unknown;
            message = getString(R.string.import_message_incorrect_settings_line_x, lineNumber);
            title = getString(R.string.import_csv_invalid_data_title);
        } else {
            message = getString(R.string.import_message_import_is_completed);
            title = getString(R.string.import_csv_title);
        }
        AlertDialog alert = new AlertDialog.Builder(ImportCsvActivity.this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 終了
                        finishImport();
                    }
                })
                .show();
        alert.setCancelable(false);
    }

    //追加インポートする
    private void addImportData(){
        // Add needs no confirmation, unlike Replace, which opens a second dialog first.
        importType = ImportType.Add;
        importAction();
    }

    //置き換えインポートする
    private void replaceImportData(){
        // Cancelling this confirmation ends the whole import rather than going back to the first
        // choice.
        AlertDialog dialog = new AlertDialog.Builder( this )
                .setMessage(getString(R.string.import_csv_dialog1_confirm_replace))
                .setPositiveButton(getString(R.string.import_csv_dialog1_replace), new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which ) {
                        importType = ImportType.Replace;
                        importAction();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 終了
                        finishImport();
                    }
                })
                .show();
        dialog.setCancelable(false);
    }

    // インポート処理
    private void importAction(){
        // lines is null when the file was empty or unreadable; readAllLine already showed a
        // message for a read error.
        if (lines == null) {
            return;
        }

        // ファイルのチェック
        if( lines.size() <= 2 ){
            // At least three lines are needed: the type/version line, the column header and one
            // record.
            myApp.debugLog( 50, "[IMPORT] " + "Invalid CSV (There are too few lines.)" );
            showImportErrorMessage(ImportErrorType.Analysis);
            if (importTask != null) {
                importTask.cancel(true);
            }
            return;
        }

        // Versionのチェック
        CsvVersion version = checkCsvVersion(splitContactsCsvLineData(lines.get(0), false));
        if (version == CsvVersion.Unknown) {
            myApp.debugLog( 50, "[IMPORT] " + "Invalid CSV (First line of header is invalid.)" );
            showImportErrorMessage(ImportErrorType.Analysis);
            if (importTask != null) {
                importTask.cancel(true);
            }
            return;
        }

        // ヘッダーのチェック
        if (checkCsvHeader(splitContactsCsvLineData(lines.get(1), false)) == false) {
            // The column header must match one of the two known layouts exactly, including order
            // and spelling.
            myApp.debugLog( 50, "[IMPORT] " + "Invalid CSV (Second line of header is invalid.)" );
            showImportErrorMessage(ImportErrorType.Analysis);
            if (importTask != null) {
                importTask.cancel(true);
            }
            return;
        }

        // Records start at index 2; format 1 rows keep doubled quotes as they are, format 2 rows
        // turn "" back into ".
        ArrayList<String[]> records = new ArrayList<>();
        if (version == CsvVersion.Version1) {
            // Version1の場合
            for (int i=2; i<lines.size(); i++) {
                records.add(splitContactsCsvLineData(lines.get(i), true));
            }
        } else if (version == CsvVersion.Version2) {
            // Version2の場合
            for (int i=2; i<lines.size(); i++) {
                records.add(splitContactsCsvLineData(lines.get(i), false));
            }
        }

        // インポート処理を開始
        importTask = new ImportTask(activity, tvProgress, pbProgress, btEnd, records, version);
        // execute returns at once; the rows are written on a background thread and the screen
        // stays usable for the cancel button.
        importTask.execute();
    }

    //csvフォーマットか確認する(zipヘッダーでなければCSVとみなす)
    private boolean isCsvFile( String filePath ){
        boolean result = false;
        // Only four bytes are read; a shorter file leaves the rest zero, cannot match and is
        // treated as CSV.
        byte[] buf = new byte[4];
        try {
            FileInputStream fis = new FileInputStream(filePath);
            fis.read(buf);
            // These four bytes are compared against the zip local header signature named in the
            // comment below; anything else counts as CSV.
            if( buf[0] == 0x50 && buf[1] == 0x4b && buf[2] == 0x03 && buf[3] == 0x04){
                // zipヘッダー
                result = false;
            } else {
                result = true;
            }
            fis.close();
        }catch( IOException ex ){
        }
        // An IOException leaves result false, which sends the file to the zip handling.
        return( result );
    }

    // csvファイルを開いて文字列の配列に格納
    private ArrayList<String> readAllLine(String filePath) {
        ArrayList<String> result = new ArrayList<String>();
        // ファイルを開き、CSVの内容を変数に保存
        try {
            // csvファイルの読み込み
            FileInputStream fis = new FileInputStream(filePath);
            // Always decoded as UTF-8; a byte order mark, if present, stays at the start of the
            // first line and changes field 0.
            InputStreamReader isr = new InputStreamReader(fis, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            String str;
            while ((str = br.readLine()) != null) {
                // Blank lines are dropped, so indexes in lines count only non-empty lines.
                if( str.length() == 0 ){
                    continue;
                }
                if( str.length() == 1 && str.isEmpty() ){
                    continue;
                }
                result.add(str);
            }
            br.close();
            isr.close();
            fis.close();
        } catch( Exception ex ){
            // On a read failure the error dialog is shown here, so callers that get null must not
            // show another one.
            myApp.debugLog( 50, "[IMPORT] " + "Invalid CSV" + " (" + ex.getMessage() + ")");
            showImportErrorMessage(ImportErrorType.Read);
            if (importTask != null) {
                importTask.cancel(true);
            }
            return(null);
        }
        // An empty file also returns null, but without a dialog; selectImportAction then reports
        // it as an analysis error.
        if (result.size() == 0) {
            return null;
        }
        return(result);
    }

    // ファイルヘッダーから、CSVのバージョンを判別
    private CsvVersion checkCsvVersion(String[] headerLine) {
        // The empty check is needed because copyOfRange throws when the start index 1 is beyond
        // the length 0.
        if (headerLine.length == 0) {
            return CsvVersion.Unknown;
        }

        String[] lineV1 = { "-", "MobileSoftphone", "Phonebook", "1"};
        String[] lineV2 = { "-", "MobileSoftphone", "Phonebook", "2"};

        // copyOfRange pads with null past the end, so a header with fewer than four fields
        // compares unequal instead of throwing, and any fields after the fourth are ignored.
        if (Arrays.equals(Arrays.copyOfRange(headerLine, 1, 4)
                , Arrays.copyOfRange(lineV1, 1, 4))) {
            myApp.debugLog( 20, "[IMPORT] " + "CSV version = 1" );
            return(CsvVersion.Version1);
        }
        if (Arrays.equals(Arrays.copyOfRange(headerLine, 1, 4)
                , Arrays.copyOfRange(lineV2, 1, 4))) {
            myApp.debugLog( 20, "[IMPORT] " + "CSV version = 2" );
            return(CsvVersion.Version2);
        }
        return(CsvVersion.Unknown);
    }

    // CSVの1行を各フィールドに分割する
    // Version1の場合は""のエスケープを解除しない
    private String[] splitContactsCsvLineData(String oneLine, boolean isVersion1) {
        // Splits one CSV line by walking it field by field: lineIdx marks where the next field
        // starts and each pass adds one placeholder that is then filled. Example: "a,\"x,y\",b"
        // gives a, x,y and b.
        ArrayList<String> result = new ArrayList<String>();

        boolean endParse = false;
        int lineIdx = 0;
        while (endParse == false) {
            // A remainder of "" means the line ended with a comma, so one final empty field is
            // added. Example: "x," gives x and an empty field.
            String part = oneLine.substring(lineIdx);
            // 末尾のカンマの後は空のフィールド
            if (part.isEmpty()) {
                result.add("");
                break;
            }
            String chSt = part.substring(0, 1);
            // The placeholder stays "" for an empty field and is replaced once the field's text is
            // found.
            result.add("");

            // 直近の文字の種類を4bitずつ保持する(1:ダブルクォート 2:カンマ)
            int valStatus = 0;
            // A leading comma is an empty field; if it is also the last character, the empty field
            // after it is added here too, so "," gives two empty fields.
            if (chSt.equals(",")) {
                lineIdx += 1;
                if (part.length() == 1) {
                    result.add("");
                }
            } else if (chSt.equals("\"")) {
                // Quoted field: scanning starts after the opening quote and stops at a quote
                // directly followed by a comma.
                int i = 1;
                while (i < part.length()) {
                    String ch = part.substring(i, i + 1);
                    // Each character takes four bits, and masking to 0x0fff keeps only the last
                    // three characters: 1 is a quote, 2 a comma, 0 anything else.
                    valStatus = valStatus << 4;
                    valStatus = valStatus & 0x0fff;
                    if (ch.equals("\"")) {
                        valStatus = valStatus | 0x01;
                    } else if (ch.equals(",")) {
                        valStatus = valStatus | 0x02;
                    }
                    if (!isVersion1) {
                        // For format 2, a pair of quotes ("" inside the value) drops the second
                        // quote's flag, so the pair can never count as a closing quote before a
                        // comma. Example: "a"",b" does not end at the comma, while "a""",b" ends
                        // after the third quote.
                        if ((valStatus & 0xff) == 0x11) {
                            valStatus = valStatus & 0x0ff0;
                        }
                    }
                    // Quote then comma ends the field: the value runs from after the opening quote
                    // to before the closing one. Example: in "a""b",x the match comes at i=6, the
                    // value is a""b, format 2 turns it into a"b, and lineIdx moves 7 characters to
                    // the x.
                    if ((valStatus & 0xff) == 0x12) {
                        String data = part.substring(1, i - 1);
                        if (!isVersion1) {
                            data = data.replace("\"\"", "\"");
                        }
                        result.set(result.size() - 1, data);
                        lineIdx += i + 1;
                        break;
                    }
                    i++;
                    if (i >= part.length()) {
                        // At the end of the line a value is kept only if its last character is a
                        // quote; "ab" gives ab, while "" is too short and keeps the empty
                        // placeholder.
                        if ((valStatus & 0x0f) == 0x01) {
                            if (part.length() > 2) {
                                String data = part.substring(1, part.length() - 1);
                                if (!isVersion1) {
                                    data = data.replace("\"\"", "\"");
                                }
                                result.set(result.size() - 1, data);
                            }
                        } else {
                            // A quoted field with no closing quote at the end of the line is
                            // dropped, so the row ends up with one field fewer.
                            result.remove(result.size() - 1);
                        }
                        endParse = true;
                        break;
                    }
                }
            } else {
                // Unquoted field: the text up to the next comma, or up to the end of the line;
                // quotes inside it are kept as they are.
                int i = 0;
                while (i < part.length()) {
                    String ch = part.substring(i, i + 1);
                    if (ch.equals(",")) {
                        String data = part.substring(0, i);
                        result.set(result.size() - 1, data);
                        lineIdx += i + 1;
                        break;
                    }
                    i++;
                    if (i >= part.length()) {
                        String data = part.substring(0, i);
                        result.set(result.size() - 1, data);
                        endParse = true;
                        break;
                    }
                }
            }

            // A one-character remainder has been fully handled by the branch above, so parsing
            // stops here.
            if (part.length() <= 1) {
                endParse = true;
                break;
            }
        }
        return result.toArray(new String[0]);
    }


    // ヘッダー部のチェック
    private boolean checkCsvHeader(String[] headerLine) {
        // The expected columns depend only on the field count; any other count leaves an empty
        // list, which no non-empty header equals.
        String[] columns = new String[0];
        if (headerLine.length == CSV_COLUMN_LENGTH_V1) {
            columns = new String[] {
                    "Name", "Notes",
                    "Phone Number(1)", "Label(1)",
                    "Phone Number(2)", "Label(2)",
                    "Phone Number(3)", "Label(3)",
                    "email" };
        } else if (headerLine.length == CSV_COLUMN_LENGTH_V2) {
            columns = new String[] {
                    "FirstName", "LastName", "Description", "Company", "Division", "Title",
                    "Phone Number(1)", "Label(1)",
                    "Phone Number(2)", "Label(2)",
                    "Phone Number(3)", "Label(3)",
                    "email(1)", "email(2)" };
        }
        // Compared only against the column count, not the version from the first line; CsvDatas
        // checks that pair for each row.
        return Arrays.equals(columns, headerLine);

    }

    //csvファイルを読み出し中にエラーが発生した場合
    private void showImportErrorMessage(ImportErrorType error){

        String title = getString(R.string.import_csv_invalid_data_title);
        String message = "";
        // Any error makes the import count as Unknown, so onDestroy reports no data and sends no
        // phonebook broadcast.
        importDataType = ImportDataType.Unknown;

        switch( error ){
            case Copy:
                message = getString(R.string.import_csv_cannot_copy_file);
                break;
            case Delete:
                message = getString(R.string.csv_message_delete);
                break;
            case Read:
                message = getString(R.string.csv_message_read);
                break;
            case Analysis:
                message = getString(R.string.import_csv_invalid_data_message);
                break;
            case ExtensionError:
                message = getString(R.string.csv_message_extension);
                break;
            default:
                // Every value of the enum has a case, so the default only guards against values
                // added later.
                return;
        }

        // 確認ダイアログ作成・表示
        AlertDialog alert = new AlertDialog.Builder( this )
                .setTitle( title )
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which ){
                        // 終了
                        finishImport();
                    }
                })
                .show();
        alert.setCancelable(false);
    }

    // zipファイルの処理
    private void importZip(){

        // An unreadable archive reports not encrypted and then fails in unZip with an access
        // error.
        boolean result = checkZipIsProtected();

        if (result == true) {
            // 既存のパスワードでチェック
            UnZipErrorType error = unZip(PBX_PASSWORD);
            // Any failure with the built-in password, not only a wrong password, leads to the
            // password dialog.
            if (error == UnZipErrorType.None) {
                selectImportAction();
            } else {
                // パスワード入力ダイアログを表示
                showInputPassword();
            }
        } else {
            // 圧縮のみのチェック
            UnZipErrorType error = unZip(null);
            // Plain archives show their error directly, since no password can help.
            if( error == UnZipErrorType.None ){
                selectImportAction();
            }else{
                showUnZipErrorMessage(error);
            }
        }
    }

    //zipの暗号化チェック
    private boolean checkZipIsProtected() {
        boolean result;
        try {
            // zip4j reads the archive's headers to report whether it is encrypted.
            ZipFile zip = new ZipFile(filePath);
            result = zip.isEncrypted();
        } catch(Exception ex){
            // Read errors are treated as not encrypted so the failure shows up during extraction
            // instead.
            result = false;
        }

        return result;
    }


    // zipファイルのパスワードダイアログをだす
    private void showInputPassword(){
        // パスワード入力ダイアログ作成・表示
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The text field is built before the dialog so that both button listeners and the watcher
        // can read it.
        final EditText editText = new EditText(this);
        builder.setTitle("");
        builder.setMessage(getString(R.string.csv_message_import_password));
        builder.setView(editText);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialo, int which) {
                UnZipErrorType error = unZip( editText.getText().toString() );
                if( error == UnZipErrorType.None ){
                    selectImportAction();
                }else{
                    showUnZipErrorMessage(error);
                }
            }
        });
        builder.setNegativeButton( getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick( DialogInterface dialo, int which) {
                finishImport();
            }
        });
        AlertDialog dialog = builder.create();
        // Input is limited to 32 characters and masked as a password.
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        editText.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD );
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // OK is enabled only while at least one character is typed, so unZip never
                // receives an empty password from here.
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(editText.getText().length() >= 1 );
            }
        });

        dialog.show();
        // getButton returns a button only after show(), so OK is disabled here rather than before
        // the dialog is shown.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }


    // zipファイルを展開して、csvファイルのパスを取得する
    private UnZipErrorType unZip( String password ){
        try {
            // 一時フォルダを展開用フォルダとする
            String outputPath = tmpDirectory + "/" + FileUtil.getPrefix(fileName);
            File file = new File(outputPath);
            if( !file.exists() ){
                boolean result = file.mkdir();
                if( !result ){
                    return( UnZipErrorType.AccessError );
                }
            }
            // A null password means the archive is plain; otherwise the password is set before
            // extraction.
            ZipFile zip = new ZipFile( filePath );
            if( password != null ){
                zip.setPassword( password );
            }
            zip.extractAll( outputPath );
            file = new File( outputPath );
            // More than one entry in the output folder is rejected; otherwise only the first entry
            // is checked, and it must be a regular file with a "csv" suffix.
            if( file.listFiles().length > 1 ){
                return( UnZipErrorType.ManyFile );
            }else{
                if( file.listFiles()[0].isFile() == false ){
                    return( UnZipErrorType.NoFile );
                }else{
                    if( FileUtil.getSuffix(file.listFiles()[0].getName()).equals("csv") == false ){
                        return( UnZipErrorType.NoCsv );
                    }
                }
            }
            // filePath now points at the extracted CSV, so selectImportAction reads it instead of
            // the archive.
            filePath = outputPath + "/" + file.listFiles()[0].getName();

        } catch( ZipException ex ) {
            // Standard zip encryption ends its message with "Wrong Password?", AES says "Wrong Password for file: ..."
            if( ex.getMessage().contains("Wrong Password") ){
                // Both zip4j messages for a bad password contain "Wrong Password"; every other
                // ZipException is reported as an access error.
                return( UnZipErrorType.Password );
            }
            return( UnZipErrorType.AccessError );
        }
        return( UnZipErrorType.None );
    }


    // zipファイルを展開中にエラーが発生した場合
    private void showUnZipErrorMessage( UnZipErrorType error ){

        String title = getString(R.string.csv_message_zip_error_title);
        String message = "";
        // As with the CSV errors, any zip error marks the import Unknown before the dialog.
        importDataType = ImportDataType.Unknown;

        switch( error ){
            case AccessError:
                message = getString(R.string.csv_message_error_access);
                break;
            case Password:
                message = getString(R.string.csv_message_error_password);
                break;
            case NoFile:
                message = getString(R.string.csv_message_error_nofile);
                break;
            case ManyFile:
                message = getString(R.string.csv_message_error_many_file);
                break;
            case NoCsv:
                message = getString(R.string.csv_message_error_nocsv);
                break;
            case None:
            default:
                return;
        }

        // 確認ダイアログ作成・表示
        AlertDialog alert = new AlertDialog.Builder( this )
                .setTitle( title )
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 終了
                        finishImport();
                    }
                })
                .show();
        alert.setCancelable(false);
    }


    // 終了する
    private void finishImport(){

        // Stops a running worker before the files it works from are deleted.
        if( importTask != null ){
            importTask.cancel(true);
        }
        // 作業領域の削除
        if (tmpDirectory != null) {
            // The temporary folder holds both the copy and any extracted CSV, so one delete
            // removes them all.
            FileUtil.deleteAllFiles(new File(tmpDirectory));
        }
        myApp.isImportingCSV = false;
        // finish() leads to onDestroy, which deletes the folder again and may reopen MainActivity.
        finish();
    }


    /**
     * CSVファイルの1行を解析して各データをセットする
     */
    private class CsvDatas {
        /**
         * Holds one record in the format 2 layout; format 1 rows are mapped into it with the
         * missing columns left empty.
         */
        private String FirstName;
        private String LastName;
        private String Description;
        private String CompanyName;
        private String CompanyDivision;
        private String CompanyTitle;
        private String Number1;
        private String Label1;
        private String Number2;
        private String Label2;
        private String Number3;
        private String Label3;
        private String Email1;
        private String Email2;

        /**
         * Every field starts empty, so fields not set by a layout are passed on as "" and never
         * null.
         */
        private CsvDatas() {
            FirstName = "";
            LastName = "";
            Description = "";
            CompanyName = "";
            CompanyDivision = "";
            CompanyTitle = "";
            Number1 = "";
            Label1 = "";
            Number2 = "";
            Label2 = "";
            Number3 = "";
            Label3 = "";
            Email1 = "";
            Email2 = "";
        }

        /**
         * The row must have exactly the field count of the file's version; any other count counts
         * as an invalid row.
         */
        private boolean setData(String[] elements, CsvVersion version) {
            if ((version == CsvVersion.Version1) && (elements.length == CSV_COLUMN_LENGTH_V1)) {
                return setDataV1(elements);
            }
            if ((version == CsvVersion.Version2) && (elements.length == CSV_COLUMN_LENGTH_V2)) {
                return setDataV2(elements);
            }
            return false;
        }

        private boolean setDataV1(String[] elements) {
            // インポートファイルのフォーマットは
            // Name, Notes,
            // Phone Number(1), Label(1),
            // Phone Number(2), Label(2),
            // Phone Number(3), Label(3),
            // email
            // の順となっている

            FirstName = elements[0];
            // A format 1 row without a name is rejected.
            if (FirstName.isEmpty() == true) {
                return false;
            }
            // Format 1 has no last name, company or second email; Notes is stored as the
            // description.
            LastName = "";
            Description = elements[1];
            CompanyName = "";
            CompanyDivision = "";
            CompanyTitle = "";
            Number1 = elements[2];
            Label1 = elements[3];
            Number2 = elements[4];
            Label2 = elements[5];
            Number3 = elements[6];
            Label3 = elements[7];
            Email1 = elements[8];
            Email2 = "";

            return true;
        }

        private boolean setDataV2(String[] elements) {
            FirstName = elements[0];
            LastName = elements[1];
            // A format 2 row needs at least a first or a last name.
            if (FirstName.isEmpty() == true && LastName.isEmpty() == true) {
                return false;
            }

            Description = elements[2];
            CompanyName = elements[3];
            CompanyDivision = elements[4];
            CompanyTitle = elements[5];
            Number1 = elements[6];
            Label1 = elements[7];
            Number2 = elements[8];
            Label2 = elements[9];
            Number3 = elements[10];
            Label3 = elements[11];
            Email1 = elements[12];
            Email2 = elements[13];
            return true;
        }
    }

    /**
     * Runs the phonebook import on one background thread and updates the progress views through
     * the UI thread; it reads importType from the activity.
     */
    private class ImportTask {
        Context context;
        TextView tvProgress;
        ProgressBar pbProgress;
        Button btEnd;
        ArrayList<String[]> records;
        CsvVersion version;
        MyApplication myApp;

        private ImportTask(Context context, TextView tvProgress, ProgressBar pbProgress, Button btEnd, ArrayList<String[]> records, CsvVersion version) {
            this.context = context;
            this.tvProgress = tvProgress;
            this.pbProgress = pbProgress;
            this.btEnd = btEnd;
            this.records = records;
            this.version = version;
            myApp = (MyApplication) context.getApplicationContext();
        }


        /**
         * volatile because the button sets it on the UI thread while the worker reads it after
         * each row; only a flag, so the current row always finishes.
         */
        private volatile boolean cancel = false;
        public void cancel(boolean cancel) {
            this.cancel = cancel;
        }
        public boolean isCancelled() {
            return( cancel );
        }

        /**
         * The progress bar counts rows, so its maximum is the number of records after the two
         * header lines.
         */
        public void execute() {
            myApp.debugLog( 20, "[IMPORT] " + "Start" );
            pbProgress.setMax(records.size());
            pbProgress.setProgress(0);

            // 非同期で処理をおこなう
            ImportTask.AsyncRunnable r = new ImportTask.AsyncRunnable();
            // shutdown right after submit lets the single job finish and then ends the thread, so
            // every import gets a new executor.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.submit(r);
            executor.shutdown();
        }


        // ASyncRunnable
        private class AsyncRunnable implements Runnable {
            /**
             * Created on the worker thread but bound to the main looper, so posted code can touch
             * views.
             */
            Handler handler = new Handler( Looper.getMainLooper() );
            private String strResult;

            @Override
            public void run() {
                // アプリ内電話帳へ追加
                saveContacts();

                // 終了処理
                handler.post( new Runnable() {
                    @Override
                    public void run() {
                        // Runs after saveContacts returns, whether the loop ended or was
                        // cancelled; only the log text differs.
                        if( cancel == false ){
                            myApp.debugLog( 20, "[IMPORT] " + "Import is finish." );
                        }else{
                            myApp.debugLog( 20, "[IMPORT] " + "Import is canceled." );
                        }
                        pbProgress.setVisibility(View.GONE);
                        // Processed rows minus rejected rows gives the success count; rows skipped
                        // by the contact limit are in neither number.
                        String text = getString(R.string.import_csv_success) + (numAdded - numFailed) + "\n" + getString(R.string.import_csv_failure) + numFailed;
                        tvProgress.setText(text);
                        btEnd.setText(getString(R.string.import_csv_close));
                    }
                });
            }
        }

        /**
         * Database adapters opened in saveContacts and used by the helper methods on the worker
         * thread.
         */
        AppContactDBAdapter appContactDBAdapter;
        AppContactDataDBAdapter appContactDataDBAdapter;
        /**
         * IDs of the contacts that existed before this import, read before any row is added so
         * that Replace deletes only those.
         */
        ArrayList<String> existingContactIDs;

        /**
         * Written on the worker and read in the UI runnables; numAdded counts processed rows,
         * rejected ones included.
         */
        int numData = 0;
        int numAdded = 0;
        int numFailed = 0;


        private void saveContacts() {
            appContactDBAdapter = new AppContactDBAdapter(context);
            appContactDBAdapter.open();
            appContactDataDBAdapter = new AppContactDataDBAdapter(context);
            appContactDataDBAdapter.open();

            // The snapshot must come before the first insert; taken later it would include the new
            // contacts and Replace would delete them.
            getExistingContactIDs();

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Upper limit on app contacts, 500 unless the preference says otherwise.
            int maxCount = sharedPreferences.getInt("num_appcontacts_max", 500);

            // Add counts the existing contacts toward the limit; Replace starts from 0 because the
            // old contacts will be deleted.
            long currentPosition = appContactDBAdapter.getCount();
            if( importType == ImportType.Replace ) {
                currentPosition = 0;
            }
            numData = records.size();
            numAdded = 0;
            numFailed = 0;
            for(int i=0; i<numData; i++) {
                // Rows past the limit are skipped but still looped over. Example: 498 existing,
                // limit 500, five records with Add: two rows are processed, numAdded stops at 2
                // and the progress text ends at "2 / 5".
                if (currentPosition + numAdded < maxCount) {
                    CsvDatas csvDatas = new CsvDatas();
                    // A row with the wrong field count for its version or without a name is
                    // counted as failed and not stored.
                    boolean rc = csvDatas.setData(records.get(i), version);
                    if ( rc == true ) {
                        addContactInfo(csvDatas.FirstName,
                                csvDatas.LastName,
                                csvDatas.Description,
                                csvDatas.CompanyName,
                                csvDatas.CompanyDivision,
                                csvDatas.CompanyTitle,
                                csvDatas.Number1,
                                csvDatas.Label1,
                                csvDatas.Number2,
                                csvDatas.Label2,
                                csvDatas.Number3,
                                csvDatas.Label3,
                                csvDatas.Email1,
                                csvDatas.Email2
                        );
                    } else {
                        numFailed += 1;
                        myApp.debugLog( 50, "[IMPORT] " + "Invalid data in line " + numAdded + "." );
                    }
                    // Counted after success or failure alike, so the log above shows the
                    // zero-based index of the rejected row among the processed rows.
                    numAdded++;
                }
                // Posted on every pass, including skipped rows, so the text keeps showing the last
                // count.
                ImportCsvActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pbProgress.setProgress(numAdded);
                        tvProgress.setText(numAdded + " / " + numData);
                    }
                });
                // Checked after the row, so a cancel stops the loop only once the current contact
                // is written.
                if( isCancelled() ){
                    break;
                }
            }
            // Old contacts are removed only after the new ones are in and only if the file had
            // records; this also runs when the loop was cancelled.
            if( records.size() > 0 ){
                if( importType == ImportType.Replace ) {
                    deleteAllAppContacts();
                }
            }
            // Sent on the worker thread so that other parts of the app reload the app contacts.
            AppStateChangedBroadcastReceiver.sendBroadcast(myApp,-1L,AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS, "",false);
        }

        private void addContactInfo( String fName,
                                     String lname,
                                     String desc,
                                     String cpName,
                                     String cpDiv,
                                     String cpTitle,
                                     String num1,
                                     String lab1,
                                     String num2,
                                     String lab2,
                                     String num3,
                                     String lab3,
                                     String mail1,
                                     String mail2
        ) {
            // The contact row is created first, and its returned ID links each phone and email row
            // to it.
            long contactID = appContactDBAdapter.addContact(fName, lname, desc, cpName, cpDiv, cpTitle);
            // 種別 1:電話番号 2:メールアドレス
            if ( num1.isEmpty() != true ){
                // Empty numbers or addresses create no data row; emails are stored without a
                // label.
                appContactDataDBAdapter.addContactData(contactID,1,num1, lab1);
            }
            if ( num2.isEmpty() != true ){
                appContactDataDBAdapter.addContactData(contactID,1,num2, lab2);
            }
            if ( num3.isEmpty() != true ){
                appContactDataDBAdapter.addContactData(contactID,1,num3, lab3);
            }
            if ( mail1.isEmpty() != true ){
                appContactDataDBAdapter.addContactData(contactID,2,mail1,"");
            }
            if ( mail2.isEmpty() != true ){
                appContactDataDBAdapter.addContactData(contactID,2,mail2,"");
            }
        }


        /**
         * Opens the adapter again before reading, since it is also called from places that may not
         * have opened it.
         */
        private void getExistingContactIDs() {
            appContactDBAdapter.open();
            existingContactIDs =  appContactDBAdapter.getAllContactIDs();
        }

        /**
         * Deletes the contacts from the snapshot and then their data rows; each ID string is
         * parsed as a long.
         */
        private void deleteAllAppContacts() {
            appContactDBAdapter.open();
            appContactDBAdapter.deleteContacts( existingContactIDs );
            appContactDataDBAdapter.open();
            for( String existingContactID : existingContactIDs ){
                appContactDataDBAdapter.deleteContactDataOf( Long.parseLong(existingContactID) );
            }

            // 画像ファイルの削除
            String filesRootDir = getFilesDir().getPath();
            // Passes the app's files directory and the ".png" suffix to FileUtil.deleteDir, so the
            // images go along with the contacts replaced.
            FileUtil.deleteDir(new File(filesRootDir + "/"), ".png");
        }
    }
}
