/*
 * Shows the license agreement at launch and moves on to MainActivity once it is accepted. onCreate
 * calls checkEulaAgreeAndUpdate, which compares the agreement time stored in default shared
 * preferences with the last-modified time of the localized EULA file. If the stored time is not
 * earlier, the screen is skipped. Otherwise the HTML is shown in a WebView, and the check box
 * listener enables or disables the agree button. Agreeing stores the current time and opens
 * MainActivity. Declining opens a non-cancelable dialog whose exit button finishes the activity
 * and kills the process.
 */
package com.zennolor.MobileSoftphoneV3;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EULAActivity extends AppCompatActivity {
    /**
     * The same pattern and Locale.UK are used both to write and to parse the agreement time, so
     * the two must stay equal or stored values stop parsing and the EULA shows again.
     */
    private static final String FORMAT_DATE_TIME = "yyyy-MM-dd HH:mm:ss";
    /**
     * Stores the agreement time as text; a missing or empty value means not agreed.
     */
    private static final String PREF_EULA_IS_AGREED = "pref_eula_is_agreed";
    private static final String EULA_HTML_PATH = "file:///android_asset/EULA/";
    /**
     * %s takes the language, or the language and country joined by a hyphen: locale "ja_JP" gives
     * "EULA_ja-JP.html".
     */
    private static final String EULA_HTML_FILE_NAME = "EULA_%s.html";
    private static final String EULA_HTML_FILE_NAME_DEF = "EULA_en.html";

    private MyApplication myApp;

    // システムのライフサイクル
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (MyApplication) getApplication();

        // When already agreed, no layout is set and dispMainActivity finishes this activity at
        // once.
        if (true == checkEulaAgreeAndUpdate(this)) {
            dispMainActivity(); // MainActivityへ遷移
        } else {
            // アクティビティ画面のセット
            setContentView(R.layout.activity_eula);

            // EULA html表示
            dispEulaOnWebView(getResources());

            CheckBox cb = (CheckBox)findViewById(R.id.cbox_doui);
            // チェックボックス(同意する(I agree)) イベントリスナー
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Button btnAgree = (Button)findViewById(R.id.btn_agree);

                    if (isChecked) {
                        btnAgree.setEnabled(true);
                    } else {
                        btnAgree.setEnabled(false);
                    }
                }
            });   

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean talkingProbably = myApp.isTalking();
        myApp.setScreenLock(this, talkingProbably);
    }

    // 使用許可画面では変化しない
    @SuppressWarnings("RedundantMethodOverride")
    @Override
    public void onBackPressed(){
        // なにもしない
    }

    // 同意しない ボタン押下時処理
    public void btn_dont_agree_onClick(View v) {
        showDialogChuui();
    }

    // 同意する ボタン押下時処理
    public void btn_agree_onClick(View v) {
        // Saved before leaving so the next launch passes the check and skips this screen.
        setPrefEulaIsAgreed(this);
        dispMainActivity();
    }

    // MainActivityへ遷移
    private void dispMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // finish drops this screen from the back stack, so Back in MainActivity does not return
        // here.
        finish();
    }

    // 同意しない時の注意ダイアログ表示
    private void showDialogChuui() {
        // Not cancelable, so the user has to choose either back or exit.
        AlertDialog.Builder dlg = new AlertDialog.Builder(this).setCancelable(false);
        dlg.setTitle(getString(R.string.msg_eula_license_agreement_title));
        dlg.setMessage(getString(R.string.msg_eula_license_agreement_message));
        dlg.setPositiveButton(getString(R.string.msg_eula_license_agreement_back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // なにもしない
            }
        });
        dlg.setNegativeButton(getString(R.string.msg_eula_license_agreement_exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Finishes, moves the task to the background, then kills the app's own process, so
                // declining ends the app instead of continuing.
                finish();
                moveTaskToBack(true);
                Process.killProcess(Process.myPid());
            }
        });
        dlg.show();
    }

    // Local言語のEULA HTMLフォイルを取得
    private File getEulaHtml(Resources res) {
        String[] strLocale      = getMyLocale();
        String   eulaHtml;

        // Only the first two parts of the locale string are used; "en" gives one part, "en_US"
        // gives two.
        if (strLocale.length > 1) {
            // Locale + Country も指定されている場合
            eulaHtml = String.format(EULA_HTML_FILE_NAME, strLocale[0] + "-" + strLocale[1]);
        } else {
            // Locale のみ指定されている場合
            eulaHtml = String.format(EULA_HTML_FILE_NAME, strLocale[0]);
        }

        List<String> listFileName;

        try {
            AssetManager assetManager = res.getAssets();
            // Names listed in the assets EULA folder are compared with the built name exactly.
            listFileName = Arrays.asList(assetManager.list("EULA"));

            // Arrays.asListで生成したList はsetするとUnsupportedOperationExceptionがスローされる。
            // ※print or getだけなら問題なし

            int index = listFileName.indexOf(eulaHtml);

            // Fallback chain: "fr_CA" with only EULA_fr.html present picks EULA_fr.html; with
            // neither file present, EULA_en.html is used.
            if (index == -1) {
                // 該当する国名.html ファイルが無い場合、国なしのファイル名をセット
                eulaHtml = String.format(EULA_HTML_FILE_NAME, strLocale[0]); 
                index = listFileName.indexOf(eulaHtml);

                if (index == -1) {
                    // 該当する国なしの国名.html ファイルが無い場合、en.htmlをセット
                    eulaHtml = EULA_HTML_FILE_NAME_DEF;
                }
            }
        } catch (IOException e) {
            // An asset listing error makes the method return null instead of a file.
            Log.e(getClass().getSimpleName(),"getEulaHtml: HTMLファイルが見つかりませんでした");
            return null;
        }

        // Joins the asset URL prefix with the chosen name; dispEulaOnWebView hands its path to
        // loadUrl.
        return new File(EULA_HTML_PATH + eulaHtml);
    } 

    // 同意を保存したときの日時を取得
    private String getPrefEulaIsAgreed(@SuppressWarnings("SameParameterValue") Context context) {
        // A missing key yields an empty string, which the check treats as not agreed.
        String dt = getSharedPreferences(context).getString(PREF_EULA_IS_AGREED,"");
        return dt;
    }

    // 同意を保存した日時（現在）を保存
    private void setPrefEulaIsAgreed(@SuppressWarnings("SameParameterValue") Context context) {
        SharedPreferences.Editor edit = getSharedPreferences(context).edit();
        edit.putString(PREF_EULA_IS_AGREED,getLocalDateTimeToString());
        // commit writes synchronously, so the value is stored before MainActivity starts.
        edit.commit();
    }

    // EULA ・同意しましたか
    public boolean checkEulaAgreeAndUpdate(Context context) {
        File file = getEulaHtml(context.getResources());
        String dt = getPrefEulaIsAgreed(context);

        if(dt.isEmpty()) {
            return false;
        }

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE_TIME, Locale.UK);
        Date parsedDateTime;

        try {
            parsedDateTime = simpleDateFormat.parse(dt);
        } catch (ParseException e) {
            // An unparseable stored time counts as not agreed, so the EULA is shown again.
            return false;
        }

        long lastModified = file.lastModified();
        Date lastDateTime = new Date(lastModified);
        int dateLastModifiedAndAgree = parsedDateTime.compareTo(lastDateTime);

        // Date.compareTo returns -1 only when the agreement is earlier than the file time; equal
        // or later counts as agreed.
        return dateLastModifiedAndAgree != -1;
    }

    private void dispEulaOnWebView(Resources res) {
        File eulaHtml = getEulaHtml(res);

        // HTMLを描画
        WebView webView = (WebView)findViewById(R.id.wb_eula);
        webView.loadUrl(eulaHtml.getPath());
    }

    private String getLocalDateTimeToString() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_DATE_TIME, Locale.UK);
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    private String[] getMyLocale() {
        String strLocale = Locale.getDefault().toString();
        // Locale.toString gives a form such as "ja_JP", which splits into {"ja", "JP"}.
        return strLocale.split("_");
    }

    private SharedPreferences getSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
