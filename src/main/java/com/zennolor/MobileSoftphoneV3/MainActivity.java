/*
 * Runs the softphone's main screen. It shows one tab fragment at a time under a bottom navigation
 * bar, shows registration state in the toolbar, and turns app-state broadcasts into call screens,
 * dialogs and the missed-call badge. onCreate starts the PortSip service and picks the first tab.
 * On a splash launch it may run the permission chain and the battery-exemption request. It then
 * selects the stored SIP account, goes online when unregistered and handles tel: intents from
 * other apps. Almost all state lives in the shared MyApplication object, whose flags steer create,
 * resume and back handling. The broadcast receiver is registered once in onCreate and released in
 * onDestroy, and permission prompts chain one at a time through onRequestPermissionsResult back
 * into permissionCheck.
 */
package com.zennolor.MobileSoftphoneV3;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.muddzdev.styleabletoast.StyleableToast;
import com.neonankiti.android.support.design.widget.FlexibleBottomNavigationView;
import com.zennolor.MobileSoftphoneV3.Favorites.FavoritesFragment;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsFragment;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.service.DozeStateReceiver;
import com.zennolor.MobileSoftphoneV3.service.PortSipService;
import com.zennolor.MobileSoftphoneV3.util.Line;
import com.portsip.PortSipSdk;

import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request codes handed to requestPermissions and matched in onRequestPermissionsResult and
     * cannotUseApp; the storage code is reused for both the write and the read storage prompts, so
     * both share one result branch.
     */
    static final int REQUEST_PERMISSION_STORAGE = 1;
    static final int REQUEST_PERMISSION_READ_PHONE_STATE = 2;
    static final int REQUEST_PERMISSION_RECORD_AUDIO = 3;
    static final int REQUEST_PERMISSION_READ_CONTACTS = 4;
    static final int REQUEST_PERMISSION_RECORD_CAMERA = 5;
    static final int REQUEST_PERMISSION_CALL_PHONE = 6;
    static final int REQUEST_PERMISSION_MANAGE_OWN_CALLS = 7;
    static final int REQUEST_PERMISSION_READ_CALL_LOG = 8;
    static final int REQUEST_PERMISSION_WRITE_CALL_LOG = 9;

    private Context mContext;

    public boolean forceShowDialTab = false;
    private Menu drawerMenu;
    private MyApplication myApp;

    private AppStateChangedBroadcastReceiver appStateReceiver;
    private DozeStateReceiver dozeStateReceiver;
    private PortSipSdk mPortSipSdk;

    private ImageView ivStatus;
    private TextView tvStatus;
    private MenuItem cancelTransferMenuItem;
    private Toolbar toolbar;
    private String username;

    /**
     * Sets the badge on the call-log tab to the given count; callers pass the "NumMissedCall"
     * preference value read in onResume and on the disconnected broadcast.
     */
    public void updateMissedCallBadge(int num_missedcall)
    {
        FlexibleBottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setItemBadgeCount(R.id.navigation_calllog, num_missedcall);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = MainActivity.this;
        myApp = (MyApplication) getApplicationContext();
        myApp.debugLog(20, "MainActivity.onCreate()");
        mPortSipSdk = myApp.getPortSIPSDK();

        // The service is started before the account is selected and online() may be called further
        // down in this method.
        myApp.startPortsipService();

        // After a CSV import the "ImportData" extra chooses the tab: "Phonebook" opens contacts,
        // "Settings" opens settings and refreshes myApp settings, and any other value opens the
        // dialpad; the flag is then cleared so later creations take the normal path.
        if(myApp.isImportedCSV){
            Intent i = getIntent();
            String action = "";
            if (i != null) {
                action = i.getStringExtra("ImportData");
            }
            if(action.equals("Phonebook")){
                loadFragment(ContactsFragment.newInstance());
                FlexibleBottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
                // The navigation listener is only attached further down, so this call just
                // highlights the tab; the fragment itself was loaded on the line above.
                bottomNavigationView.setSelectedItemId(R.id.navigation_contacts);
            }else if(action.equals("Settings")) {
                loadFragment(SettingsFragment.newInstance("",""));
                FlexibleBottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
                bottomNavigationView.setSelectedItemId(R.id.navigation_settings);
                myApp.updateSettings();
            }else{
                loadFragment(DialpadFragment.newInstance("",""));
            }
            myApp.isImportedCSV = false;

        }else  if (getSupportFragmentManager().getFragments().size() == 0) {
            loadFragment(DialpadFragment.newInstance("",""));
        }

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FlexibleBottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        bottomNavigationView.enableShiftMode(false);

        // Red background for the badge that updateMissedCallBadge fills in.
        bottomNavigationView.setItemBadgeBackgroundResource(android.R.color.holo_red_dark);

        myApp.startNetworkStateChangedReceiver();
        // Hooks this activity up to app-state broadcasts; the guard inside makes a second call a
        // no-op.
        setStateEventReceiver();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        String sip1UserName = sharedPrefs.getString("sip1_user_name", "");
        // An empty first-account user name leads to seeding defaults: account "1" selected and two
        // sip1 options on; apply() updates the in-memory preferences at once, so the
        // "selected_sip" read below already sees "1".
        if (sip1UserName.isEmpty()) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString("selected_sip", "1");
            editor.putBoolean("sip1_connect_panapbx", true);
            editor.putBoolean("sip1_enable_subaddress", true);
            editor.apply();
        }

        // The status icon and title live inside the toolbar layout and are both wired to the same
        // click handler that toggles registration.
        ivStatus = toolbar.findViewById(R.id.statusIcon);
        tvStatus = toolbar.findViewById(R.id.statusTitle);

        ivStatus.setOnClickListener(onStatusClickListener);
        tvStatus.setOnClickListener(onStatusClickListener);

        boolean isLoggedIn = myApp.existSession();
        // The splash flag is consumed here, so the permission prompts and battery request below
        // run at most once per splash launch and only when myApp reports no existing session.
        if (myApp.isStartFromSplash) {

            myApp.isStartFromSplash = false;

            if (!isLoggedIn) {
                displayMSv2ExistMessage();

            }
            if (!isLoggedIn) {
                permissionCheck();

                // From API 23 the app asks to be exempt from battery optimizations through the
                // system dialog; if no activity can handle that intent, an error dialog is shown
                // instead of letting the exception escape.
                if(Build.VERSION.SDK_INT>=23){
                    PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
                    if(powerManager.isIgnoringBatteryOptimizations(getPackageName())){
                        // バッテリー最適化を利用しないアプリになっている
                    }else{
                        // バッテリー最適化を利用しないアプリになっていない
                        Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                        Uri u = Uri.parse("package:" + getPackageName());
                        i.setData(u);

                        try {
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {
                            // 例外が発生した場合
                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(getString(R.string.error))
                                    .setMessage(getString(R.string.msg_error_not_activity))
                                    .setPositiveButton(getString(R.string.OK), null).show();

                        }
                    }
                }
            }
        }

        //アカウント情報の読み込み
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        myApp.stopRegister = false;
        // "selected_sip" holds a 1-based string while selectUserInfo takes a 0-based index, so "1"
        // becomes 0 and "2" becomes 1.
        int sip_index = Integer.parseInt(sharedPreferences.getString("selected_sip", "1"))-1;
        myApp.selectUserInfo(sip_index);

        // Register accounts
        if (myApp.getRegisterState() == 0) {
            myApp.online();
        }

        // An empty string means only the toolbar icon and name are refreshed, with no error
        // dialog.
        updateStatus("");

        // 他のアプリからの tel: 呼び出しの処理
        Intent intent = getIntent();
        // VIEW, SENDTO and CALL strip "tel:" and ask before calling, so "tel:1234" becomes "1234";
        // DIAL only stores the number in myApp.actionDial without calling. Each branch then
        // empties the intent so it is not handled again.
        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri data = intent.getData();

            String data_string = (data != null) ? data.toString() : "";
            if(data_string.contains("tel:")){
                data_string = data_string.replace("tel:", "");
                makeCallFromOtherApp(data_string, false);
            }
            clearIntentFromOtherApp(intent);

        }
        else if (Intent.ACTION_SENDTO.equals(action)) {
            Uri data = intent.getData();

            String data_string = (data != null) ? data.toString() : "";
            if(data_string.contains("tel:")){
                data_string = data_string.replace("tel:", "");
                makeCallFromOtherApp(data_string, false);

            }
            clearIntentFromOtherApp(intent);
        }
        else if (Intent.ACTION_CALL.equals(action)) {
            Uri data = intent.getData();

            String data_string = (data != null) ? data.toString() : "";
            if(data_string.contains("tel:")){
                data_string = data_string.replace("tel:", "");
                makeCallFromOtherApp(data_string, false);
            }
            clearIntentFromOtherApp(intent);
        }
        else if (Intent.ACTION_DIAL.equals(action)) {
            Uri data = intent.getData();

            String data_string = (data != null) ? data.toString() : "";
            if(data_string.contains("tel:")){
                data_string = data_string.replace("tel:", "");
                myApp.actionDial = data_string;
            }
            clearIntentFromOtherApp(intent);
        }

        myApp.debugLog(20, "Exit MainActivity.onCreate()");
    }

    /**
     * Shows the target address in a confirmation dialog; OK places the call through
     * placeCallFromOtherApp and Cancel just closes it.
     */
    private void makeCallFromOtherApp(String sipAddress, boolean isVideo){
        final String address = sipAddress;
        AlertDialog confirmDialog = new AlertDialog.Builder(MainActivity.this)
                .setMessage(address)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        placeCallFromOtherApp(address);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null).show();
        // Back presses and outside touches cannot dismiss the dialog, so the user has to choose OK
        // or Cancel.
        confirmDialog.setCancelable(false);
    }

    private void placeCallFromOtherApp(String sipAddress){

        // Register state 2 is the one updateStatus shows as online; only then is the call placed
        // at once. Otherwise the address is recorded in three myApp fields and registration is
        // started instead.
        if(myApp.getRegisterState() == 2){
            myApp.outgoingCall(sipAddress, false);
        }else{
            myApp.isOutgoingCallFromOtherApp = true;
            myApp.actionDial = sipAddress;
            myApp.dialFromOtherApp = sipAddress;
            myApp.online();
        }
    }
    /**
     * Changes the intent this activity holds in place, so later getIntent() calls, for example in
     * onResume, see no action, data, extras or flags.
     */
    private void clearIntentFromOtherApp(Intent intent){
            intent.replaceExtras(new Bundle());
            intent.setAction("");
            intent.setData(null);
            intent.setFlags(0);
    }

    /**
     * Empties the back stack before swapping the container's fragment, so switching tabs never
     * leaves older screens reachable with Back; returns false only for a null fragment.
     */
    private boolean loadFragment(Fragment fragment) {
        //switching fragment
        if (fragment != null) {
            FragmentManager fm = getSupportFragmentManager();

            //バックスタックのエントリ数を取得
            int entryCount = fm.getBackStackEntryCount();

            //全部のバックスタックをポップ
            for (int i = 0; i < entryCount; i++) {
                // popBackStack only queues the pop; the queued pops run before the replace
                // committed below, in the order they were requested.
                fm.popBackStack();
            }
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, fragment)
                    .commit();
            return true;
        }
        return false;
    }

    /**
     * Maps each bottom tab to a new fragment instance; an unknown id returns false, which leaves
     * the tab unselected and loads nothing.
     */
    private FlexibleBottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new FlexibleBottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            if(item == null){return  false;}

            Fragment fragment = null;

            final boolean isExistSession = myApp.existSession();
            // Settings are reloaded into myApp on any tab change while no session exists.
            if(isExistSession == false) {
                myApp.updateSettings();
            }

            switch (item.getItemId()) {
                case R.id.navigation_dialpad:
                    fragment = DialpadFragment.newInstance("","");
                    break;
                case R.id.navigation_contacts:
                    fragment = ContactsFragment.newInstance();
                    break;
                case R.id.navigation_favorites:
                    fragment = FavoritesFragment.newInstance("","");
                    break;
                case R.id.navigation_calllog:
                    fragment = HistoryFragment.newInstance("","");
                    break;
                case R.id.navigation_settings:
                    fragment = SettingsFragment.newInstance("","");
                    // The settings tab still opens during a session, but a warning toast is shown
                    // first.
                    if(isExistSession == true) {
                        StyleableToast.makeText(mContext,
                                getString(R.string.warning_donot_change_settings),
                                Toast.LENGTH_LONG, R.style.toastWarning).show();
                    }
                    break;
                default:
                    return false;
            }
            updateStatus("");
            return loadFragment(fragment);
        }
    };

    /**
     * Toggles registration from the toolbar: ignored while a session exists, any nonzero register
     * state goes offline, state 0 goes online, then the icon is refreshed.
     */
    View.OnClickListener onStatusClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            myApp.debugLog(20, "MainActivity.onStatusClickListener()");
            final boolean isExistSession = myApp.existSession();
            if(isExistSession == true) {
                return;
            }

            if (myApp.getRegisterState() != 0) {
                myApp.offline();

            } else {
                myApp.online();
            }

            updateStatus("");


        }
        };

    /**
     * Opens CallActivity for the line that owns sessionId, passing caller, display name, video
     * state and the button layout ("IncomingCall", "MakeCall" or "Talking" in this file); an
     * unknown session opens nothing.
     */
    public void startCallActivity(long sessionId, String buttons_type) {
        Line line = myApp.findLineBySessionId(sessionId);
        if (line == null) {
            return;
        }

        Intent callActivityIntent = new Intent(MainActivity.this, CallActivity.class);
        // CLEAR_TOP brings an existing CallActivity to the top instead of stacking a second one,
        // and NEW_TASK lets the start work from callbacks as well.
        callActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        callActivityIntent.putExtra("type", buttons_type);
        callActivityIntent.putExtra("sip_address", line.getCaller());
        callActivityIntent.putExtra("contactName", line.getCallerDisplayName());
        callActivityIntent.putExtra("sessionId", sessionId);
        callActivityIntent.putExtra("isVideo", line.getVideoState());

        try {
            startActivity(callActivityIntent);
        } catch (ActivityNotFoundException e) {
            // 例外が発生した場合
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.error))
                    .setMessage(getString(R.string.msg_error_not_activity))
                    .setPositiveButton(getString(R.string.OK), null).show();

        }

    }

    /**
     * Registers the app-state receiver only when none is held; onDestroy unregisters it and clears
     * the field so a new instance registers again.
     */
    private void setStateEventReceiver() {
        if (appStateReceiver == null) {
            appStateReceiver = AppStateChangedBroadcastReceiver.register(this,
                    new AppStateChangedBroadcastReceiver.Callback() {
                        @Override
                        public void onChangedAppState(final long sessionId, final int appState, final String message, final boolean isVideo) {
                            // Most states only refresh the toolbar status; call states open or
                            // return to the call screen, and disconnects refresh the missed-call
                            // badge.
                            switch (appState) {
                                case AppStateChangedBroadcastReceiver.APPSTATE_DND:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_DND)");
                                    updateStatus("");
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_IDLE:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_IDLE)");
                                    updateStatus("");
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_NETWORK_DISCONNECTED:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_NETWORK_DISCONNECTED)");
                                    updateStatus("");
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_SUCCESS:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_REGISTER_SUCCESS)");
                                    updateStatus("");
                                    // A successful registration is another moment at which the
                                    // emergency alert may be due, alongside onResume.
                                    showEmergencyAlert();
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_FAILED:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_REGISTER_FAILED)");
                                    // The failure code in message picks the dialog: "403" and
                                    // "404" share one text, "NO-AK" and "AUTH"/"DEVICE" each have
                                    // their own, "NO-MPRID" and unknown codes show none; the
                                    // status is refreshed in every case.
                                    if(message.equals("403")){
                                        new AlertDialog.Builder(MainActivity.this)
                                            .setMessage(getString(R.string.msg_failed_register)).setPositiveButton(getString(R.string.OK), null).show();
                                    }else if(message.equals("404")){
                                            new AlertDialog.Builder(MainActivity.this)
                                                .setMessage(getString(R.string.msg_failed_register)).setPositiveButton(getString(R.string.OK), null).show();
                                    }else if(message.equals("NO-AK")) {
                                            new AlertDialog.Builder(MainActivity.this)
                                                .setMessage(getString(R.string.msg_not_enough_ak)).setPositiveButton(getString(R.string.OK), null).show();
                                    }else if(message.equals("AUTH")||(message.equals("DEVICE"))) {
                                            new AlertDialog.Builder(MainActivity.this)
                                                .setMessage(getString(R.string.msg_server_communicate_error)).setPositiveButton(getString(R.string.OK), null).show();
                                    }else if(message.equals("NO-MPRID")){
                                            // No dialog for a missing MPRID
                                    }
                                    updateStatus("");
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_CANCEL_FORWARDING:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_CANCEL_FORWARDING)");
                                    StyleableToast.makeText(mContext,getString(R.string.call_transfer_target_disconnected), Toast.LENGTH_LONG, R.style.toastWarning).show();
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_UNREGISTER:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_UNREGISTER)");
                                    updateStatus("");
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_CHANGED_SIPSETTINGS:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_CHANGED_SIPSETTINGS)");
                                    updateStatus("");
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_INCOMING:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_INCOMING)");

                                    // Above API 28 the platform limits starting activities from
                                    // the background, so an incoming call is only logged then;
                                    // onResume opens the call screen once the app is brought
                                    // forward.
                                    if(  Build.VERSION.SDK_INT > 28 && myApp.isAppForeground() == false ) {
                                        myApp.debugLog(10, "startCallActivity is NOT called.(Because Android 10 & Background).");
                                    }else{
                                        startCallActivity(sessionId, "IncomingCall");
                                    }
                                    break;

                                case AppStateChangedBroadcastReceiver.APPSTATE_OUTGOING:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_OUTGOING)");
                                    startCallActivity(sessionId, "MakeCall");
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_DISCONNECTED:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_DISCONNECTED)");
                                    // The missed-call count is read from the default preferences
                                    // with 0 when absent, and copied to the call-log badge.
                                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                                    int num_missedcall = sharedPreferences.getInt("NumMissedCall", 0);

                                    updateMissedCallBadge(num_missedcall);
                                    break;
                                // A cancelled conference or refer sends the user back to the
                                // in-call screen for that session.
                                case AppStateChangedBroadcastReceiver.APPSTATE_CANCEL_CONFERENCE:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_CANCEL_CONFERENCE)");
                                    startCallActivity(sessionId, "Talking");
                                    break;
                                case AppStateChangedBroadcastReceiver.APPSTATE_REFER_CANCEL:
                                    myApp.debugLog(20, "MainActivity.onChangedAppState(APPSTATE_REFER_CANCEL)");
                                    startCallActivity(sessionId, "Talking");
                                    break;
                            }
                        }
                    });
        }
    }


    @Override
    public void onBackPressed() {
        // Back is swallowed while a CSV export, transfer or conference operation is in progress,
        // so the activity cannot be left mid-operation.
        if (myApp.isExportingCSV) {
        } else if (myApp.isTransferOperating) {
        } else if (myApp.isConferenceOperating) {
        } else {
            super.onBackPressed();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Exit asks for confirmation only when incoming push is off; with push on it exits
        // straight away. Both paths report the item as handled.
        if (id == R.id.action_exit_app) {

            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
            boolean enable_push = sharedPreferences.getBoolean("pref_enable_incoming_push", false);

            if(enable_push == true){
                exitApplication();

            }else{
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.confirm_exit_app_title))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                exitApplication();
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), null).show();
            }

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shuts down in this order: unregister, set the stop and no-restart flags before stopping the
     * PortSip service, remove notification 10001, stop the network receiver, then finish and drop
     * the task from recents.
     */
    private void exitApplication() {
        myApp.offline();
        myApp.stopRegister = true;
        myApp.needRestartService = false;
        myApp.stopPortsipService(new Intent(getApplicationContext(), PortSipService.class));
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(10001);

        myApp.stopNetworkStateChangedReceiver();

        finishAndRemoveTask();
    }

    @Override
    protected void onResume() {
        myApp.debugLog(20, "MainActivity.onResume()");

        // The activity hands itself to myApp before super.onResume(), and onPause does the same.
        myApp.setMainActivity(this);
        super.onResume();

        // With a session and no transfer or conference under way, the current line's state picks
        // the call screen; incoming is tested first, then outgoing, then talking, and a line in
        // none of these stays on this screen.
        if(myApp.existSession() == true&&myApp.isTransferOperating == false&&myApp.isConferenceOperating==false){
            Line line = myApp.getCurrentSession();
            if(line != null) {
                if (line.getRecvCallState()) {
                    myApp.debugLog(20, "MainActivity.onResume(INCOMING)");

                    // 通知のボタンから起動された場合は応答する
                    if( Build.VERSION.SDK_INT > 28){

                        Intent intent = this.getIntent();

                         String bt_action = intent.getStringExtra("notification_action");
                         long sessionId = intent.getLongExtra("session_id",-1);

                         if(bt_action != null && (bt_action.equals("Audio") || bt_action.equals("Video"))){
                            if(sessionId >= 0){

                                // The extras are removed before answering so that resuming again
                                // with the same intent does not answer a second time.
                                intent.removeExtra("notification_action");
                                intent.removeExtra("session_id");

                                Line lineAutoAnswer = myApp.findLineBySessionId(sessionId);
                                myApp.answerSessionCall(lineAutoAnswer, bt_action.equals("Video") );
                            }
                         }
                    }

                    // The incoming-call screen opens for the current line whether or not it was
                    // answered just above.
                    startCallActivity(line.getSessionId(), "IncomingCall");

                } else if (line.getOutgoingCallState()) {
                    myApp.debugLog(20, "MainActivity.onResume(OUTGOING)");
                    startCallActivity(line.getSessionId(), "MakeCall");

                } else if (line.getTalkState()) {
                    myApp.debugLog(20, "MainActivity.onResume(TALKING)");
                    startCallActivity(line.getSessionId(), "Talking");
                }

            }
        }

        // One-shot request: the flag is cleared, and selecting the dialpad tab fires the listener
        // attached in onCreate, which loads the dialpad fragment.
        if (myApp.forceShowDial == true) {
            myApp.debugLog(20, "Show Dial Tab.");
            myApp.forceShowDial = false;
            FlexibleBottomNavigationView bottomNavigationView = findViewById(R.id.navigation);
            bottomNavigationView.setSelectedItemId(R.id.navigation_dialpad);
        }

        boolean isTalking = myApp.isTalking();
        // The screen-lock setting follows whether a call is being talked on right now.
        myApp.setScreenLock(this, isTalking);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        int num_missedcall = sharedPreferences.getInt("NumMissedCall", 0);

        updateMissedCallBadge(num_missedcall);

        // The alert is checked on every resume; the stored value keeps it from showing again once
        // confirmed.
        showEmergencyAlert();

        myApp.debugLog(20, "Exit MainActivity.onResume()");

    }

    /**
     * Shows a non-cancelable emergency alert when myApp asks for it and no session exists, unless
     * "EmergencyAlert" already equals "pref_mprid". OK stores the current MPRID, so with MPRID "A"
     * it shows once, then again only after MPRID changes to "B".
     */
    private void showEmergencyAlert() {
        //緊急通報アラートの表示
        if(myApp.isDisplayEmergencyAlert && !myApp.existSession()){
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
            String strEmergencyAlert = sharedPreferences.getString("EmergencyAlert", "");
            String strMPRID = sharedPreferences.getString("pref_mprid", "");
            if (strEmergencyAlert.isEmpty() || !strEmergencyAlert.equals(strMPRID)) {
                AlertDialog alertShown = new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.emergency_alert_title))
                        .setMessage(getString(R.string.emergency_alert_message))
                        .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
                                String strMPRID = sharedPreferences.getString("pref_mprid", "");
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("EmergencyAlert", strMPRID);
                                // commit() writes synchronously, so the stored MPRID is saved
                                // before the next check.
                                editor.commit();
                            }
                        }).show();
                alertShown.setCancelable(false);
            }
        }
    }

    /**
     * Requests at most one missing permission per call, in this order: phone state, microphone,
     * call phone, write storage, read storage, contacts, camera. It returns false right after
     * starting a request, and onRequestPermissionsResult calls it again to move on to the next.
     */
    private boolean permissionCheck() {

        // 電話状態の読み取り許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_PHONE_STATE},
                    REQUEST_PERMISSION_READ_PHONE_STATE);
            return false;
        }

        // 録音の許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    REQUEST_PERMISSION_RECORD_AUDIO);
            return false;
        }

        // 発信の許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CALL_PHONE},
                    REQUEST_PERMISSION_CALL_PHONE);
            return false;
        }

        // ストレージに書き込む許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_STORAGE);
            return false;
        }

        // ストレージから読み込む許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSION_STORAGE);
            return false;
        }

        if (!checkReadContacts()) {
            return false;
        }

        if (!checkCamera()) {
            return false;
        }
        return true;

    }

    /**
     * Checks without prompting; only the first five permissions count, so contacts and camera can
     * be missing while this still returns true.
     */
    public static boolean checkRequiredPermissions(Context context) {

        // 電話状態の読み取り許可
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // 録音の許可
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // 発信の許可
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // ストレージに書き込む許可
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // ストレージから読み込む許可
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;

    }

    /**
     * Asks for contacts access when it is missing; returns true only when it is already granted.
     */
    private boolean checkReadContacts() {
        // 連絡先読み取りの許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    REQUEST_PERMISSION_READ_CONTACTS);
            return false;
        }
        return true;
    }

    /**
     * Asks for the camera when it is missing; returns true only when it is already granted.
     */
    private boolean checkCamera() {
        // カメラの使用許可を求める
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // 許可されていない場合許可を求めるダイアログを表示する
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    REQUEST_PERMISSION_RECORD_CAMERA);
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        myApp.debugLog(20, "MainActivity.onPause()");
        myApp.setMainActivity(this);
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // A grant resumes the chain through permissionCheck; an empty result array, as when a
        // request is interrupted, counts as a denial. Denied storage, phone or microphone ends in
        // cannotUseApp, which exits the app.
        switch (requestCode) {
            case REQUEST_PERMISSION_STORAGE:

                // 使用が許可された
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                   permissionCheck();

                } else {
                    cannotUseApp(REQUEST_PERMISSION_STORAGE);
                }
                return;
            case REQUEST_PERMISSION_CALL_PHONE:

                // 使用が許可された
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionCheck();

                } else {
                    cannotUseApp(REQUEST_PERMISSION_CALL_PHONE);
                }
                return;
            case REQUEST_PERMISSION_READ_PHONE_STATE:

                // 使用が許可された
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionCheck();

                } else {
                    cannotUseApp(REQUEST_PERMISSION_READ_PHONE_STATE);
                }
                return;
            case REQUEST_PERMISSION_RECORD_AUDIO:
                // 使用が許可された
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionCheck();

                } else {
                    cannotUseApp(REQUEST_PERMISSION_RECORD_AUDIO);
                }
                return;

            case REQUEST_PERMISSION_READ_CONTACTS:
                // 使用が許可された
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    permissionCheck();

                    // After contacts access is granted the OS contacts observer is set, and the
                    // caches are built only if myApp has not cached them yet.
                    myApp.setOsContactsObserver();
                    // 連絡先アクセスキャッシュを構築
                    if (!myApp.cachedContacts){
                        myApp.refreshContactsCalllogCache();
                        myApp.refreshOsContactsCache();
                    }
                } else {//連絡先が許可されなかった場合でもカメラの許可をとる
                    // A contacts denial does not stop the app; the chain jumps straight to the
                    // camera prompt.
                    checkCamera();
                }
                // falls through to record the permission state
            case REQUEST_PERMISSION_RECORD_CAMERA:

                // Reached from both the contacts and the camera results; the flag is written with
                // commit() before returning.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("isAllPermissionPermited",true);
                editor.commit();

                return;

        }

    }

    /**
     * Maps a denied request code to its message and shows a dialog whose only button exits the
     * app; any other code returns without a dialog.
     */
    private void cannotUseApp(final int errorReason) {
        String message = "";
        switch (errorReason) {
            case REQUEST_PERMISSION_STORAGE:
                message = getString(R.string.permission_cannot_use_app_dialog_message_storage);
                break;
            case REQUEST_PERMISSION_READ_PHONE_STATE:
            case REQUEST_PERMISSION_CALL_PHONE:
                message = getString(R.string.permission_cannot_use_app_dialog_message_phone);
                break;
            case REQUEST_PERMISSION_RECORD_AUDIO:
                message = getString(R.string.permission_cannot_use_app_dialog_message_microphone);
                break;

            default:
                return;
        }

        AlertDialog alertShown = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.permission_cannot_use_app_dialog_title))
                .setMessage(message)
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApplication();
                    }
                }).show();
        // The dialog cannot be dismissed by Back or an outside touch, so OK and exit are the only
        // way out.
        alertShown.setCancelable(false);

    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onDestroy() {
        myApp.debugLog(20, "MainActivity.onDestroy()");

        // Releases the receiver so broadcasts stop reaching this destroyed instance, and allows a
        // later onCreate to register again.
        if (appStateReceiver != null) {
            appStateReceiver.unregister();
            appStateReceiver = null;
        }

        // The PortSip service outlives the activity only while it runs in the foreground;
        // otherwise restart is disabled and the service is stopped.
        if(myApp.isServiceForeground()==false) {
            myApp.needRestartService = false;
            myApp.stopPortsipService(new Intent(getApplicationContext(), PortSipService.class));
        }

        // Clearing myApp's reference keeps the application from holding on to a destroyed
        // activity.
        myApp.mainActivity = null;
        super.onDestroy();
    }

    /**
     * The user name is read on the calling thread, while views are updated inside runOnUiThread,
     * so receiver callbacks can call this too.
     */
    public void updateStatus(final String warning_msg) {
        username = myApp.selectedUserInfo.getUserName();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tvStatus.setText(username);

                int registerState = myApp.getRegisterState();
                try {
                    // Icon choice: no network wins over everything; state 2 shows DND or online;
                    // state 1 shows yellow unless the registration came from a pause, in which
                    // case the icon is left unchanged; state 0 shows the network icon only when
                    // mobile data use is off and connectedNetwork is 1, otherwise offline.
                    if(myApp.connectedNetwork == 0){
                        ivStatus.setImageResource(R.drawable.ic_network_disconnected);
                    }else if (registerState == 2) {
                        if(myApp.mDndState==true){
                            ivStatus.setImageResource(R.drawable.ic_dnd);
                        }else {
                            ivStatus.setImageResource(R.drawable.ic_online);
                        }
                    } else if (registerState == 1) {
                        if(myApp.isRegisterFromPause == false) {
                            ivStatus.setImageResource(R.drawable.yellow_circle);
                        }
                    } else if (registerState == 0) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        boolean isEnableMobileSetting = sharedPreferences.getBoolean("pref_enable_use_mobile_network", true);
                        if(isEnableMobileSetting==false&& myApp.connectedNetwork == 1){// Mobile Network disabled.
                            ivStatus.setImageResource(R.drawable.ic_network_disconnected);
                        }else {
                            ivStatus.setImageResource(R.drawable.ic_offline);

                        }

                    }
                } catch (Exception e) {
                    // Any exception while picking the icon falls back to the offline icon.
                    ivStatus.setImageResource(R.drawable.ic_offline);
                }

                // An error dialog is shown only for a non-empty warning; every caller in this file
                // passes "".
                if (!warning_msg.isEmpty()) {
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle(getString(R.string.error)).setMessage(warning_msg)
                            .setPositiveButton(getString(R.string.OK), null).show();
                }

            }
        });
    }

    /**
     * The non-cancelable dialog is shown only when isInstalledMSv2 finds the fixed package name;
     * the "msv2msg_fragment" tag names it in the FragmentManager.
     */
    private void displayMSv2ExistMessage() {
        if (isInstalledMSv2()) {
            MSv2ExistMessageDialog dialog = new MSv2ExistMessageDialog();
            dialog.show(getSupportFragmentManager(), "msv2msg_fragment");
            dialog.setCancelable(false);

        }
    }

    /**
     * Being a public static nested class lets the framework recreate this DialogFragment after
     * configuration changes; its OK button only closes the dialog.
     */
    public static class MSv2ExistMessageDialog extends DialogFragment {
        @NonNull
        @Override
        public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
            // The dialog body comes entirely from the inflated layout; no title or message is set.
            View baseView = getActivity().getLayoutInflater().inflate(R.layout.dialog_msv2message, null);

            return new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                    .setView(baseView)
                    .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create();
        }
    }

    /**
     * Scans the installed-package list for an exact package-name match, returning true on the
     * first hit and false after the whole list.
     */
    private boolean isInstalledMSv2() {
        PackageManager packageManager = getPackageManager();
        List<PackageInfo> appList;
        appList = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES);

        for (PackageInfo appInfo : appList) {
            if (appInfo.packageName.equals("com.zennolor.MobileSoftphone")) {
                return true;
            }
        }

        return false;
    }

}
