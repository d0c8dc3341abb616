/*
 * Holds the app-wide softphone state and receives the SIP engine's events. Registration runs as a
 * chain: online or updateDeviceInfo start it through PbxServerHelper. The engine's OPTIONS and
 * REGISTER answers go back to that helper as broadcasts, and a successful REGISTER moves
 * registerState to 2. Calls live in a fixed array of Line slots looked up by session id. Engine
 * events and user actions change a line, then announce the change through
 * AppStateChangedBroadcastReceiver, and endLine logs, frees and reports each finished call.
 * Transfers and conferences keep their session ids here between the call screen, the dial pad and
 * the engine's answers.
 */
package com.zennolor.MobileSoftphoneV3;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.portsip.PortSipEnumDefine.AudioDevice;
import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.data.CallLogData;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.ConvertInfo;
import com.zennolor.MobileSoftphoneV3.data.SearchedContactCache;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.receiver.AudioRouteBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.receiver.CellPhoneStatusChangedReceiver;
import com.zennolor.MobileSoftphoneV3.receiver.PbxServerHelperBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.receiver.PortSipServiceReceiver;
import com.zennolor.MobileSoftphoneV3.service.PortSipService;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;
import com.zennolor.MobileSoftphoneV3.util.Line;
import com.zennolor.MobileSoftphoneV3.util.MyErrorCode;
import com.zennolor.MobileSoftphoneV3.util.MyLifecycleHandler;
import com.zennolor.MobileSoftphoneV3.util.MyLogger;
import com.zennolor.MobileSoftphoneV3.util.MyNotification;
import com.zennolor.MobileSoftphoneV3.util.PasswordUtil;
import com.zennolor.MobileSoftphoneV3.util.PbxServerHelper;
import com.zennolor.MobileSoftphoneV3.util.Ring;
import com.zennolor.MobileSoftphoneV3.util.SettingConfig;
import com.zennolor.MobileSoftphoneV3.util.UserInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The application object: owns the SIP engine, the registration state, the call lines and the
 * contact caches, and turns the engine's events into PbxServerHelperBroadcastReceiver results
 * (type 3 OPTIONS, type 4 REGISTER) and AppStateChangedBroadcastReceiver states for the screens.
 * Register state: 0 offline, 1 registration chain running, 2 registered.
 */
public class MyApplication extends Application implements PortSipSdk.OnSipEventListener {

    /**
     * A fixed number of call slots. An incoming call beyond it is rejected with 486, and an
     * outgoing or referred call is not placed.
     */
    private static final int MAX_LINES = 4;
    /** A pause shorter than this (a screen change inside the app) keeps the registration. */
    private static final long PAUSE_REGISTER_DELAY_MS = 3000;
    /**
     * How long the emergency line choice may stay open before
     * APPSTATE_TIMEOUT_EMERGENCY_SELECT_LINE is broadcast.
     */
    private static final long EMERGENCY_TIMEOUT_MS = 10000;

    public PortSipSdk sdk;
    public String dbpwd = "";
    public SearchedContactCache contactsCache;
    public PbxServerHelper pbxServerHelper;
    public UserInfo selectedUserInfo;
    public int userInfoId;
    public boolean isLocalAdd;
    /** 0 no network, 1 mobile, 2 any other network. */
    public int connectedNetwork = 2;
    public MainActivity mainActivity;
    public boolean mDndState;

    public boolean isStartFromSplash;
    public boolean isRegisterFromPause;
    public boolean stopRegister;
    public boolean needRestartService;
    public boolean isServiceRunForeground;
    public boolean isOnlineByPush;

    public boolean cachedContacts;
    public Timer cachedeleteTimer;
    public TimerTask cachedeleteTimerTask;
    public boolean isImportedCSV;
    public boolean isImportingCSV;
    public boolean isExportingCSV;

    public String actionDial;
    public boolean isOutgoingCallFromOtherApp;
    public String dialFromOtherApp;

    public boolean mTransferState;
    public boolean isTransferOperating;
    public boolean isConferenceOperating;
    public boolean forceShowDial;

    public boolean isEnableEmergencyCall = true;
    public boolean isDisplayEmergencyAlert = true;
    public String[] emergencyDials = {"110", "112", "118", "119", "911", "999"};
    public String emergencyDialStr;
    public boolean isNeedHandleEmergencyCall;
    public boolean isClearDisplay;

    /**
     * The route last chosen through changeAudioDevice. It starts as the earpiece, and the call
     * screen reads it for its speaker toggle. Routes that the audio-route receiver applies during
     * a call do not update it.
     */
    public AudioDevice mAudioDevice;
    public boolean isBluetoothConnected;

    /**
     * Written only here: by the chain steps, the network receiver, the pause task, and
     * setRegisterState from outside.
     */
    private int registerState;
    private SharedPreferences prefs;
    private MyLogger logger;
    /**
     * Also serves as the lock in debugLog, so formatting with this shared SimpleDateFormat and
     * writing a line happen for one thread at a time.
     */
    private final SimpleDateFormat logTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.UK);
    private MyLifecycleHandler lifecycleHandler;
    private Handler handler;
    /**
     * Filled once in onCreate and never replaced; slots are reused, so each lookup checks isFree
     * before trusting a session id.
     */
    private final Line[] lines = new Line[MAX_LINES];
    /**
     * Set only when pauseRegisterTask actually unregistered, so resumeRegister only re-registers
     * what the pause took down.
     */
    private boolean pausedRegistration;
    /**
     * cachedContacts becomes true only when both this flag and osContactsCacheBuilt are set.
     */
    private boolean callLogCacheBuilt;
    private boolean osContactsCacheBuilt;
    private ContentObserver osContactsObserver;
    private BroadcastReceiver networkReceiver;
    private AudioRouteBroadcastReceiver audioRouteReceiver;
    /** The held call of a transfer, and the consultation call of an attended transfer. */
    private long transferSessionId = -1;
    private long consultSessionId = -1;
    /** The held call a conference is built on, the call being added, and whether both are joined. */
    private long conferenceSessionId = -1;
    private long conferenceAddSessionId = -1;
    private boolean conferenceActive;
    /**
     * Marks each slot that holdForCellularCall put on hold, so when the cellular call ends only
     * those calls resume and calls the user held stay held.
     */
    private final boolean[] heldByCellular = new boolean[MAX_LINES];

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        handler = new Handler(Looper.getMainLooper());
        try {
            // If the log file cannot be opened, the error goes to logcat only; logger stays null
            // and debugLog then writes to logcat alone.
            logger = new MyLogger(this, "MSv3_", ".log");
        } catch (IOException | RuntimeException e) {
            Log.e("[MSv3]", "No log file: " + e.getMessage());
        }
        debugLog(20, "MyApplication.onCreate() " + getVersionName(this));

        dbpwd = new PasswordUtil().getPassword(this, "MSv3_DB");
        SettingConfig.setTestAccount(this, false);
        new CryptUtil().updateCryptedValues(this);

        // Registered before any screen starts, so isAppForeground reflects the first activity.
        lifecycleHandler = new MyLifecycleHandler();
        lifecycleHandler.setMyApp(this);
        registerActivityLifecycleCallbacks(lifecycleHandler);

        // Every slot gets a Line before the engine listener is set, so engine events always find a
        // non-null slot.
        for (int i = 0; i < MAX_LINES; i++) {
            lines[i] = new Line();
        }
        sdk = new PortSipSdk();
        sdk.setOnSipEventListener(this);
        pbxServerHelper = new PbxServerHelper(this);
        contactsCache = new SearchedContactCache(this);
        // selected_sip is stored one-based, while selectUserInfo takes a zero-based index, so "1"
        // selects index 0.
        selectUserInfo(Integer.parseInt(prefs.getString("selected_sip", "1")) - 1);

        isStartFromSplash = true;
        actionDial = "";
        emergencyDialStr = "";
        mAudioDevice = AudioDevice.EARPIECE;
        // While this is true, the PortSipServiceReceiver callback below starts the service again
        // whenever it is destroyed.
        needRestartService = true;
        Ring.getInstance(this).preparePiiWav();

        PortSipServiceReceiver.register(this, new PortSipServiceReceiver.Callback() {
            @Override
            public void onChangedPortSipService(int state) {
                if (state == PortSipServiceReceiver.SERVICE_STATE_DESTROYED && needRestartService) {
                    debugLog(20, "PortSipService was destroyed: start it again.");
                    startPortsipService();
                }
            }
        });
        AppStateChangedBroadcastReceiver.register(this, new AppStateChangedBroadcastReceiver.Callback() {
            @Override
            public void onChangedAppState(long sessionId, int state, String message, boolean isVideo) {
                if (state == AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_APP_CONTACTS) {
                    refreshContactsCalllogCache();
                }
            }
        });
        // MainActivity sets the observer when the permission is first given; later starts set it here.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            setOsContactsObserver();
        }
        CellPhoneStatusChangedReceiver.register(this, new CellPhoneStatusChangedReceiver.Callback() {
            @Override
            public void onChangedCellPhoneState(int status) {
                // Any phone state other than STATE_IDLE counts as busy and holds the talking
                // calls; returning to idle resumes those held this way.
                holdForCellularCall(status != CellPhoneStatusChangedReceiver.STATE_IDLE);
            }
        });
    }

    /**
     * Level 10 (request and response bodies) is written only while pref_enable_all_log is on.
     * Safe from any thread.
     */
    public void debugLog(int level, String msg) {
        // prefs still null also drops these levels. Above that, levels map to logcat priorities:
        // 50 and up is error, 40 to 49 warning, the rest info. For example, 20 logs as info.
        if (level <= 10 && (prefs == null || !prefs.getBoolean("pref_enable_all_log", false))) {
            return;
        }
        Log.println(level >= 50 ? Log.ERROR : level >= 40 ? Log.WARN : Log.INFO, "[MSv3]", msg);
        synchronized (logTimeFormat) {
            if (logger != null) {
                try {
                    logger.output(logTimeFormat.format(new Date()) + " [" + level + "] " + msg);
                } catch (IOException e) {
                    Log.e("[MSv3]", "Log file: " + e.getMessage());
                }
            }
        }
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package gives an empty version name instead of an exception.
            return "";
        }
    }

    public void setMainActivity(MainActivity activity) {
        mainActivity = activity;
    }

    public boolean isAppForeground() {
        return lifecycleHandler.isForeground();
    }

    //
    // Registration
    //

    public int getRegisterState() {
        return registerState;
    }

    public void setRegisterState(int state) {
        registerState = state;
    }

    /** sipIndex is zero-based. */
    public void selectUserInfo(int sipIndex) {
        userInfoId = sipIndex;
        selectedUserInfo = SettingConfig.getUserInfo(this, sipIndex);
    }

    /** Starts the engine on sip_app_local_port with the account's transport and applies the settings. */
    public int initializePortsipSDK() {
        // The local SIP port comes from a string preference with 52060 as default. Any non-zero
        // engine code ends the method before the settings are applied.
        int localPort = Integer.parseInt(prefs.getString("sip_app_local_port", "52060"));
        int returnCode = sdk.initialize(selectedUserInfo.getTranType(), localPort);
        if (returnCode != 0) {
            return returnCode;
        }
        SettingConfig.setAVArguments(this, sdk);
        SettingConfig.setSIPArguments(this, sdk);
        return 0;
    }

    /** Sets the engine's user from the local or the remote side of the selected account. */
    public int setUserInfo(boolean isLocal) {
        String userName = selectedUserInfo.getUserName(isLocal);
        String server = selectedUserInfo.getSipServer(isLocal);
        // The user name doubles as the authorization name, and the server and port come from the
        // same local or remote side as the name.
        return sdk.setUser(userName, selectedUserInfo.getUserDisplayName(), userName,
                selectedUserInfo.getUserPwd(), sipDomain(), server, selectedUserInfo.getSipPort(isLocal));
    }

    private String sipDomain() {
        String domain = selectedUserInfo.getServiceDomain();
        // An empty service domain falls back to the SIP server of the side isLocalAdd selects.
        return domain.isEmpty() ? selectedUserInfo.getSipServer(isLocalAdd) : domain;
    }

    public void notifyRegister() {
        // State 1 makes online ignore further calls until the chain ends; the screens are told
        // that registration started.
        registerState = 1;
        AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_START, getString(R.string.status_registering), false);
    }

    /**
     * Registers the selected account unless there is no usable network (none, or mobile while
     * pref_enable_use_mobile_network is off). May be called from any thread.
     */
    public void online() {
        // Reposted to the main thread so registerState and the chain are only changed there; the
        // calling thread returns before anything happens.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::online);
            return;
        }
        debugLog(20, "MyApplication.online()");
        if (registerState == 1) {
            return; // the chain is already running
        }
        // The network is read fresh here rather than taken from connectedNetwork.
        updateConnectedNetwork();
        if (!isNetworkUsable()) {
            debugLog(20, "[REGISTER] No usable network: stay offline.");
            isRegisterFromPause = false;
            registerState = 0;
            return;
        }
        // A non-zero code means the chain could not start: the state returns to 0 with a failure
        // broadcast. On 0 nothing more happens here, and the engine's answers continue the chain.
        int returnCode = pbxServerHelper.registerPanaPBX();
        if (returnCode != 0) {
            isRegisterFromPause = false;
            registerState = 0;
            AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                    AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_FAILED, MyErrorCode.getErrorMessage(returnCode), false);
        }
    }

    public void offline() {
        debugLog(20, "MyApplication.offline()");
        // Cancels a pending background unregister and clears pausedRegistration, so resumeRegister
        // cannot restore a registration the user switched off.
        handler.removeCallbacks(pauseRegisterTask);
        pausedRegistration = false;
        isRegisterFromPause = false;
        sdk.unRegisterServer();
        registerState = 0;
        AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                AppStateChangedBroadcastReceiver.APPSTATE_UNREGISTER, getString(R.string.status_offline), false);
    }

    /**
     * Runs PAUSE_REGISTER_DELAY_MS after pauseRegister unless resumeRegister or offline removes it
     * first. It unregisters only a registered app with no call and incoming push enabled.
     */
    private final Runnable pauseRegisterTask = new Runnable() {
        @Override
        public void run() {
            // With incoming push on, the app leaves the PBX in the background and a push brings it
            // back; otherwise the foreground service keeps it registered.
            if (registerState != 2 || existSession() || !prefs.getBoolean("pref_enable_incoming_push", false)) {
                return;
            }
            debugLog(20, "[REGISTER] Unregister while in the background.");
            sdk.unRegisterServer();
            registerState = 0;
            // Recorded so that resumeRegister knows to register again.
            pausedRegistration = true;
        }
    };

    /** Every screen change inside the app pauses then resumes, so the pause takes effect later. */
    public void pauseRegister() {
        // Removing first keeps a single pending task: two pauses within the delay restart the wait
        // instead of queuing two tasks.
        handler.removeCallbacks(pauseRegisterTask);
        handler.postDelayed(pauseRegisterTask, PAUSE_REGISTER_DELAY_MS);
    }

    public void resumeRegister() {
        handler.removeCallbacks(pauseRegisterTask);
        if (pausedRegistration) {
            pausedRegistration = false;
            // No re-register if the user stopped registration, or if the state is no longer 0
            // because something else brought it back.
            if (!stopRegister && registerState == 0) {
                // Marks the chain as a resume; both the failure paths and a successful response
                // clear it again.
                isRegisterFromPause = true;
                online();
            }
        }
    }

    /**
     * Re-reads the selected account and applies what the settings screen or an import marked as
     * changed: the audio and video settings, and a new registration.
     */
    public void updateSettings() {
        int sipIndex = Integer.parseInt(prefs.getString("selected_sip", "1")) - 1;
        // Compared before selectUserInfo overwrites userInfoId; otherwise an account switch would
        // never be detected.
        boolean accountChanged = sipIndex != userInfoId;
        selectUserInfo(sipIndex);
        boolean changed = accountChanged;
        if (prefs.getBoolean("needChangeAvSettings", false)) {
            SettingConfig.setAVArguments(this, sdk);
            changed = true;
        }
        // While any call exists the re-register waits, and needRegisterToPBX stays set, so a later
        // updateSettings call after the calls end performs it. The account selection itself
        // changes at once.
        if ((accountChanged || prefs.getBoolean("needRegisterToPBX", false)) && !existSession()) {
            // commit writes synchronously, so the flag is already cleared before the new
            // registration starts.
            prefs.edit().putBoolean("needRegisterToPBX", false).commit();
            changed = true;
            // A current or running registration is dropped first; otherwise online would skip
            // because the state is 1.
            if (registerState != 0) {
                sdk.unRegisterServer();
                registerState = 0;
            }
            if (!stopRegister) {
                online();
            }
        }
        if (changed) {
            AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                    AppStateChangedBroadcastReceiver.APPSTATE_CHANGED_SIPSETTINGS, "", false);
        }
    }

    /**
     * A new FCM token goes to the device server with the next device registration. While
     * registered, the chain runs again on the running engine, so the registration stays up.
     */
    public void updateDeviceInfo() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::updateDeviceInfo);
            return;
        }
        // Offline or mid-chain, nothing happens. A failed start only drops the state to 0, without
        // the failure broadcast that online sends.
        if (registerState == 2) {
            isRegisterFromPause = true;
            int returnCode = pbxServerHelper.registerPanaPBX();
            if (returnCode != 0) {
                isRegisterFromPause = false;
                registerState = 0;
            }
        }
    }

    public void startNetworkStateChangedReceiver() {
        // The network is read even when the receiver already exists, so a repeated call only
        // refreshes connectedNetwork.
        updateConnectedNetwork();
        if (networkReceiver != null) {
            return;
        }
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int oldNetwork = connectedNetwork;
                updateConnectedNetwork();
                debugLog(20, "Network changed: " + oldNetwork + " -> " + connectedNetwork);
                // Losing the network sets state 0 and broadcasts once, on the transition; a
                // repeated "no network" event does nothing.
                if (connectedNetwork == 0) {
                    if (oldNetwork != 0) {
                        registerState = 0;
                        AppStateChangedBroadcastReceiver.sendBroadcast(MyApplication.this, -1,
                                AppStateChangedBroadcastReceiver.APPSTATE_NETWORK_DISCONNECTED, "", false);
                    }
                } else if (oldNetwork != connectedNetwork && !stopRegister && registerState != 1 && !existSession()) {
                    // The state is reset first so that an app at state 2 registers again on the
                    // new network.
                    registerState = 0;
                    online();
                }
            }
        };
        registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stopNetworkStateChangedReceiver() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
    }

    private void updateConnectedNetwork() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one not connected, counts as 0; every non-mobile type counts as 2.
        if (info == null || !info.isConnected()) {
            connectedNetwork = 0;
        } else {
            connectedNetwork = info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 2;
        }
    }

    private boolean isNetworkUsable() {
        // Mobile data is usable unless the preference turns it off. For example, connectedNetwork
        // 1 with pref_enable_use_mobile_network false gives false.
        return connectedNetwork != 0
                && !(connectedNetwork == 1 && !prefs.getBoolean("pref_enable_use_mobile_network", true));
    }

    //
    // SIP engine events (main thread)
    //

    @Override
    public void onOptionsResponse(int statusCode, String message) {
        // Result type 3. Success (1) carries the X-MPR-ID header value; a non-200 status or an
        // empty header value is failure (0), with the status code or NO-MPRID as text.
        if (statusCode != 200) {
            PbxServerHelperBroadcastReceiver.sendBroadcast(this, 3, 0, String.valueOf(statusCode));
            return;
        }
        String mprId = sdk.getSipMessageHeaderValue(message, "X-MPR-ID");
        if (mprId.isEmpty()) {
            PbxServerHelperBroadcastReceiver.sendBroadcast(this, 3, 0, "NO-MPRID");
        } else {
            PbxServerHelperBroadcastReceiver.sendBroadcast(this, 3, 1, mprId);
        }
    }

    @Override
    public void onRegisterResponse(int statusCode, String reason) {
        debugLog(20, "[REGISTER] Response " + statusCode + " " + reason);
        // A response arriving after offline or a failure has set state 0 is ignored, so a late
        // answer cannot mark the app registered.
        if (registerState == 0) {
            return;
        }
        if (statusCode != 200) {
            registerState = 0;
            isRegisterFromPause = false;
            PbxServerHelperBroadcastReceiver.sendBroadcast(this, 4, 0, String.valueOf(statusCode));
            return;
        }
        // A 200 while already at 2 is a refresh: it skips the success broadcast and any waiting
        // dial, and only checks device authentication.
        boolean refreshed = registerState == 2;
        registerState = 2;
        isRegisterFromPause = false;
        PbxServerHelperBroadcastReceiver.sendBroadcast(this, 4, 1, "");
        if (refreshed) {
            if (pbxServerHelper.checkNeedAuth()) {
                String androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
                // Both device-ID arguments receive the Android ID.
                pbxServerHelper.authDeviceDuringOnline(androidId, prefs.getString("pref_mprid", ""), "4", true,
                        selectedUserInfo.getUserName(isLocalAdd), "en_GB", androidId);
            }
            return;
        }
        AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                AppStateChangedBroadcastReceiver.APPSTATE_REGISTER_SUCCESS, "", false);
        // A dial from another app that waited for registration is placed once, on the first
        // success; the flag is cleared first so it cannot repeat.
        if (isOutgoingCallFromOtherApp) {
            isOutgoingCallFromOtherApp = false;
            outgoingCall(dialFromOtherApp, false);
        }
    }

    @Override
    public void onIncomingCall(long sessionId, String caller, String callerDisplayName, boolean videoOffered) {
        Line line = findFreeLine();
        // With every slot busy, the call is rejected with SIP 486 Busy Here and nothing else
        // happens.
        if (line == null) {
            sdk.rejectCall(sessionId, 486);
            return;
        }
        // Only the user part is kept, and an empty display name falls back to it. For example,
        // caller sip:102@host with no name gives 102 for both.
        String number = userPart(caller);
        line.start(sessionId, true, number, callerDisplayName.isEmpty() ? number : callerDisplayName, videoOffered);
        debugLog(20, "[CALL] Incoming call from " + number + " (" + sessionId + ")");
        startCallAudio();
        Ring.getInstance(this).startRingTone();
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                AppStateChangedBroadcastReceiver.APPSTATE_INCOMING, "", videoOffered);
        // From API 29 on, a background app cannot open an activity directly, so a background call
        // gets a notification carrying the CallActivity intent. In the foreground only the
        // broadcast goes out.
        if (Build.VERSION.SDK_INT > 28 && !isAppForeground()) {
            Intent content = new Intent(this, CallActivity.class);
            content.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            content.putExtra("type", "IncomingCall");
            content.putExtra("sip_address", line.getCaller());
            content.putExtra("contactName", line.getCallerDisplayName());
            // A long extra, matching CallActivity's getLongExtra; an int value here would be read
            // back as the -1 default.
            content.putExtra("sessionId", sessionId);
            content.putExtra("isVideo", videoOffered);
            new MyNotification(this).showIncomingNotificationCustom(sessionId,
                    getString(R.string.notification_incoming_call_title), number, content, videoOffered);
        }
    }

    @Override
    public void onCallTrying(long sessionId) {
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, AppStateChangedBroadcastReceiver.APPSTATE_TRYING, "", false);
    }

    @Override
    public void onCallRinging(long sessionId) {
        Ring.getInstance(this).startRingBackTone();
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, AppStateChangedBroadcastReceiver.APPSTATE_RINGING, "", false);
    }

    @Override
    public void onCallAnswered(long sessionId, boolean video) {
        Line line = findLineBySessionId(sessionId);
        if (line == null) {
            return;
        }
        Ring.getInstance(this).stopRingBackTone();
        line.setTalking(video);
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, AppStateChangedBroadcastReceiver.APPSTATE_ANSWERED, "", video);
        // Only the call being added for a conference triggers this. The held call is resumed, then
        // both calls join one audio conference; for example, held A plus answered B become a
        // two-party conference.
        if (sessionId == conferenceAddSessionId && isConferenceOperating) {
            // The added call joins the held one.
            isConferenceOperating = false;
            conferenceActive = true;
            sdk.createAudioConference();
            holdCall(conferenceSessionId, false);
            sdk.joinToConference(conferenceSessionId);
            sdk.joinToConference(sessionId);
            AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                    AppStateChangedBroadcastReceiver.APPSTATE_START_CONFERENCE, "", false);
        }
    }

    @Override
    public void onCallFailed(long sessionId, int statusCode, String reason) {
        Line line = findLineBySessionId(sessionId);
        if (line == null) {
            return;
        }
        debugLog(20, "[CALL] Call failed: " + statusCode + " " + reason);
        Ring.getInstance(this).stopRingBackTone();
        Ring.getInstance(this).startBusyTone(3);
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                AppStateChangedBroadcastReceiver.APPSTATE_INVITE_FAILURE, statusCode + " " + reason, false);
        // Not passed as rejected, so an incoming call that fails before it is answered counts as
        // missed.
        endLine(line, false);
    }

    @Override
    public void onCallConnected(long sessionId) {
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, AppStateChangedBroadcastReceiver.APPSTATE_CONNECTED, "", false);
    }

    @Override
    public void onCallEnded(long sessionId) {
        Line line = findLineBySessionId(sessionId);
        // Events for sessions without a line are ignored, for example one already ended here or
        // one rejected for lack of a slot.
        if (line != null) {
            endLine(line, false);
        }
    }

    @Override
    public void onRemoteHold(long sessionId, boolean held) {
        Line line = findLineBySessionId(sessionId);
        if (line == null) {
            return;
        }
        line.setRemoteHoldState(held);
        if (held) {
            Ring.getInstance(this).startRemoteHoldTone();
        } else {
            Ring.getInstance(this).stopRemoteHoldTone();
        }
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, held
                ? AppStateChangedBroadcastReceiver.APPSTATE_REMOTE_HOLD : AppStateChangedBroadcastReceiver.APPSTATE_REMOTE_UNHOLD, "", false);
    }

    /** The far end transfers this call: the new call replaces it as an outgoing call. */
    @Override
    public void onReferReceived(long sessionId, long referId, String referTo) {
        // With no free slot, the refer is not accepted and no new call starts.
        Line line = findFreeLine();
        if (line == null) {
            return;
        }
        long newSessionId = sdk.acceptRefer(referId);
        // acceptRefer returns the new session; 0 or below means no call was made and no line is
        // used.
        if (newSessionId <= 0) {
            return;
        }
        String number = userPart(referTo);
        // Recorded as an outgoing call, with a name looked up in the contacts cache.
        line.start(newSessionId, false, number, displayNameOf(number), false);
        AppStateChangedBroadcastReceiver.sendBroadcast(this, newSessionId, AppStateChangedBroadcastReceiver.APPSTATE_OUTGOING, "", false);
    }

    @Override
    public void onReferResponse(long sessionId, int statusCode) {
        // Every status below 300 counts as accepted, for example 202; 300 and above counts as
        // rejected.
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, statusCode < 300
                ? AppStateChangedBroadcastReceiver.APPSTATE_REFER_ACCEPTED : AppStateChangedBroadcastReceiver.APPSTATE_REFER_REJECTED, "", false);
    }

    /** The transferred party reached the target: this end leaves the call. */
    @Override
    public void onReferNotify(long sessionId, int statusCode) {
        Line line = findLineBySessionId(sessionId);
        // Only a final 2xx NOTIFY ends the call; provisional 1xx progress and failure codes leave
        // it up.
        if (line != null && statusCode >= 200 && statusCode < 300) {
            sdk.hangUp(sessionId);
            endLine(line, false);
        }
    }

    @Override
    public void onCallReplaced(long oldSessionId, long newSessionId, String caller) {
        Line line = findLineBySessionId(oldSessionId);
        if (line == null) {
            return;
        }
        // The line keeps its slot, state and start time; only the session and the number change.
        line.setSessionId(newSessionId);
        line.setCaller(userPart(caller));
        // The message names the old session, so its call screen can follow the new one.
        AppStateChangedBroadcastReceiver.sendBroadcast(this, newSessionId,
                AppStateChangedBroadcastReceiver.APPSTATE_INVITE_CHANGED_CALLER, String.valueOf(oldSessionId), false);
    }

    //
    // Calls
    //

    public Line[] getLines() {
        return lines;
    }

    public Line findLineBySessionId(long sessionId) {
        for (Line line : lines) {
            // Free slots are skipped whatever id they still hold.
            if (!line.isFree() && line.getSessionId() == sessionId) {
                return line;
            }
        }
        return null;
    }

    private Line findFreeLine() {
        // The lowest free slot is taken.
        for (Line line : lines) {
            if (line.isFree()) {
                return line;
            }
        }
        return null;
    }

    /** The connected call that is not on hold, else a ringing, an outgoing or any other call. */
    public Line getCurrentSession() {
        Line found = null;
        for (Line line : lines) {
            if (line.isFree()) {
                continue;
            }
            if (line.getTalkState() && !line.getHoldState()) {
                return line;
            }
            // Otherwise the last ringing line wins, an outgoing line replaces a pick that is not
            // ringing, and the first busy line is the default. For example, slots [held, outgoing,
            // ringing] give the ringing one, and [held, outgoing] give the outgoing one.
            if (found == null || line.getRecvCallState() || (line.getOutgoingCallState() && !found.getRecvCallState())) {
                found = line;
            }
        }
        return found;
    }

    public boolean existSession() {
        for (Line line : lines) {
            if (!line.isFree()) {
                return true;
            }
        }
        return false;
    }

    public boolean isTalking() {
        for (Line line : lines) {
            if (!line.isFree() && line.getTalkState()) {
                return true;
            }
        }
        return false;
    }

    public boolean getVideoCallAvailable() {
        return prefs.getBoolean("pref_enable_video_call", true);
    }

    /**
     * Calls a number as the user gave it. While a transfer is pending this is the attended
     * transfer's consultation call; while a conference is being built, the call to add.
     */
    public void outgoingCall(String number, boolean isVideo) {
        debugLog(20, "MyApplication.outgoingCall()");
        // Unregistered: only a toast, no call and no line.
        if (registerState != 2) {
            Toast.makeText(this, getString(R.string.msg_not_registered), Toast.LENGTH_LONG).show();
            return;
        }
        String target = sipTarget(number);
        Line line = findFreeLine();
        // An empty dial result or no free slot ends here silently.
        if (target.isEmpty() || line == null) {
            return;
        }
        boolean video = isVideo && getVideoCallAvailable();
        long sessionId = sdk.call(target, video);
        if (sessionId <= 0) {
            debugLog(50, "[CALL] sdk.call() failed. (" + sessionId + ")");
            return;
        }
        // The line stores the trimmed number as typed, not the converted target, so the log and
        // the screens show what the user dialled.
        String dialled = number.trim();
        line.start(sessionId, false, dialled, displayNameOf(dialled), video);
        // A call placed while a transfer is pending becomes its consultation call; one placed
        // while a conference is being built becomes the call to add. The later completion steps
        // look for these ids.
        if (mTransferState) {
            consultSessionId = sessionId;
        }
        if (isConferenceOperating) {
            conferenceAddSessionId = sessionId;
        }
        startCallAudio();
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId, AppStateChangedBroadcastReceiver.APPSTATE_OUTGOING, "", video);
    }

    /** The SIP address of a dialled number, after the dial plan, on the account's domain. */
    private String sipTarget(String number) {
        // digitsCo comes from dial_min_number, default 7. For example, a 3-digit extension stays
        // as typed while the special-number preference is on.
        String converted = convertDial(number, Integer.parseInt(prefs.getString("dial_min_number", "7")),
                prefs.getBoolean("dial_remove_zero", true), prefs.getString("convertTable", ""),
                prefs.getString("dial_prefix_no_converted", ""), prefs.getString("dial_trunk_number", ""));
        if (converted == null || converted.isEmpty()) {
            return "";
        }
        // A result with @ is already an address and only gets sip: if it lacks it; otherwise the
        // account's domain is appended, so 102 gives sip:102@ followed by the domain.
        if (converted.contains("@")) {
            return converted.startsWith("sip:") ? converted : "sip:" + converted;
        }
        return "sip:" + converted + "@" + sipDomain();
    }

    private String displayNameOf(String number) {
        // Falls back to the number when the cache lacks it or holds an empty name.
        String name = contactsCache.contains(number) ? contactsCache.getCallLogDisplayName(number) : null;
        return name == null || name.isEmpty() ? number : name;
    }

    /** "sip:102@host" and "\"Name\" <sip:102@host>" give "102". */
    private static String userPart(String uri) {
        String user = uri;
        int lt = user.indexOf('<');
        if (lt >= 0) {
            user = user.substring(lt + 1);
        }
        if (user.startsWith("sip:")) {
            user = user.substring(4);
        }
        int at = user.indexOf('@');
        // With no @, everything except > is kept; for example, <sip:102> gives 102.
        return at >= 0 ? user.substring(0, at) : user.replace(">", "");
    }

    public void answerSessionCall(Line line, boolean isVideo) {
        // Only a ringing line can be answered, so a second tap after answering does nothing.
        if (line == null || !line.getRecvCallState()) {
            return;
        }
        // Ringing stops and the notification is removed before the engine answers, even if
        // answering then fails.
        Ring.getInstance(this).stopRingTone();
        cancelIncomingNotification();
        boolean video = isVideo && line.getVideoState() && getVideoCallAvailable();
        // The line moves to talking only when the engine returns 0.
        if (sdk.answerCall(line.getSessionId(), video) == 0) {
            line.setTalking(video);
            AppStateChangedBroadcastReceiver.sendBroadcast(this, line.getSessionId(),
                    AppStateChangedBroadcastReceiver.APPSTATE_ANSWERED, "", video);
        }
    }

    public void rejectCall(long sessionId) {
        Line line = findLineBySessionId(sessionId);
        if (line == null || !line.getRecvCallState()) {
            return;
        }
        // SIP 486 Busy Here. Passing rejected as true logs the call as unanswered without counting
        // it as missed.
        sdk.rejectCall(sessionId, 486);
        endLine(line, true);
    }

    /** Ends a call from this side: rejects a ringing call, cancels an outgoing one, or hangs up. */
    public void hangUp(long sessionId) {
        Line line = findLineBySessionId(sessionId);
        if (line == null) {
            return;
        }
        // A ringing call is rejected rather than hung up, so it does not count as missed.
        if (line.getRecvCallState()) {
            rejectCall(sessionId);
            return;
        }
        sdk.hangUp(sessionId);
        endLine(line, false);
    }

    public void holdCall(long sessionId, boolean hold) {
        Line line = findLineBySessionId(sessionId);
        // Asking for the state the line already has does nothing, so there is no duplicate engine
        // request or broadcast.
        if (line == null || line.getHoldState() == hold) {
            return;
        }
        // The hold flag changes, and the broadcast goes out, only when the engine returns 0.
        if ((hold ? sdk.hold(sessionId) : sdk.unHold(sessionId)) == 0) {
            line.setHoldState(hold);
            AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                    hold ? AppStateChangedBroadcastReceiver.APPSTATE_HOLD : AppStateChangedBroadcastReceiver.APPSTATE_UNHOLD, "", false);
        }
    }

    public void muteCall(long sessionId, boolean mute) {
        Line line = findLineBySessionId(sessionId);
        if (line == null) {
            return;
        }
        // Unlike holdCall, the line records the mute state whatever the engine returns.
        sdk.muteSession(sessionId, mute);
        line.setMuteState(mute);
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                mute ? AppStateChangedBroadcastReceiver.APPSTATE_MUTE : AppStateChangedBroadcastReceiver.APPSTATE_UNMUTE, "", false);
    }

    /** code 0-9, 10 for *, 11 for #; sent in RTP, or by SIP INFO while pref_select_dtmf_method is "1". */
    public void sendDtmf(long sessionId, int code) {
        sdk.sendDtmf(sessionId, Integer.parseInt(prefs.getString("pref_select_dtmf_method", "0")), code);
    }

    /** From the call screen: holds the call and sends the user to the dial pad to pick the target. */
    public void beginTransfer(long sessionId) {
        // The call is held first; the transfer state below is set whether or not holding
        // succeeded.
        holdCall(sessionId, true);
        transferSessionId = sessionId;
        // With the consultation id cleared, isConsultationCall stays false until outgoingCall
        // records the next call dialled from the pad.
        consultSessionId = -1;
        mTransferState = true;
        isTransferOperating = true;
        forceShowDial = true;
    }

    /** From the call screen: holds the call and sends the user to the dial pad to add a call. */
    public void beginAddCall(long sessionId) {
        holdCall(sessionId, true);
        conferenceSessionId = sessionId;
        // conferenceAddSessionId stays -1 until outgoingCall records the dialled call;
        // onCallAnswered then joins that call.
        conferenceAddSessionId = -1;
        isConferenceOperating = true;
        forceShowDial = true;
    }

    /**
     * transferSessionId is kept, so cancelTransfer can still resume the held call after this runs.
     */
    private void endTransferMode() {
        mTransferState = false;
        isTransferOperating = false;
        consultSessionId = -1;
    }

    public void blindTransfer(String number) {
        String target = sipTarget(number);
        // The held call is referred only if it still exists and the target is not empty; transfer
        // mode ends either way.
        if (!target.isEmpty() && findLineBySessionId(transferSessionId) != null) {
            sdk.refer(transferSessionId, target);
        }
        endTransferMode();
    }

    /** The transfer is pending and this is its consultation call. */
    public boolean isConsultationCall(long sessionId) {
        return mTransferState && sessionId == consultSessionId;
    }

    /** The held party is handed to the party of the consultation call. */
    public void completeAttendedTransfer() {
        Line consult = findLineBySessionId(consultSessionId);
        if (consult != null && findLineBySessionId(transferSessionId) != null) {
            // The consultation call's stored number goes through the dial plan again to form the
            // refer target.
            sdk.attendedRefer(transferSessionId, consultSessionId, sipTarget(consult.getCaller()));
        }
        endTransferMode();
    }

    public void cancelTransfer() {
        if (findLineBySessionId(consultSessionId) != null) {
            // hangUp frees the consultation line before the held call is resumed; the cancel
            // broadcast names the held call.
            hangUp(consultSessionId);
        }
        endTransferMode();
        holdCall(transferSessionId, false);
        AppStateChangedBroadcastReceiver.sendBroadcast(this, transferSessionId,
                AppStateChangedBroadcastReceiver.APPSTATE_REFER_CANCEL, "", false);
    }

    public void cancelAddCallForConference() {
        // Cleared before hanging up, so onCallAnswered can no longer join the call being dropped.
        isConferenceOperating = false;
        if (findLineBySessionId(conferenceAddSessionId) != null) {
            hangUp(conferenceAddSessionId);
        }
        conferenceAddSessionId = -1;
        holdCall(conferenceSessionId, false);
        AppStateChangedBroadcastReceiver.sendBroadcast(this, conferenceSessionId,
                AppStateChangedBroadcastReceiver.APPSTATE_CANCEL_CONFERENCE, "", false);
    }

    private void holdForCellularCall(boolean cellularBusy) {
        for (int i = 0; i < MAX_LINES; i++) {
            Line line = lines[i];
            // Only connected calls not already on hold are held and marked; a call the user held
            // gets no mark and stays held afterwards.
            if (cellularBusy && !line.isFree() && line.getTalkState() && !line.getHoldState()) {
                holdCall(line.getSessionId(), true);
                heldByCellular[i] = true;
            } else if (!cellularBusy && heldByCellular[i]) {
                // The mark is cleared before the resume is asked for.
                heldByCellular[i] = false;
                holdCall(line.getSessionId(), false);
            }
        }
        // Sent on every phone state change, even when no call was touched.
        AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                AppStateChangedBroadcastReceiver.APPSTATE_CELLPHONE_CHANGED_STATE, "", false);
    }

    /**
     * A call is over: log it, count it when missed, free its line and tell the screens. A call
     * this side rejected is logged as not answered but not counted as missed.
     */
    private void endLine(Line line, boolean rejected) {
        long sessionId = line.getSessionId();
        Ring ring = Ring.getInstance(this);
        // Every tone stops and the incoming notification goes, whatever state the call ended in.
        ring.stopRingTone();
        ring.stopRingBackTone();
        ring.stopRemoteHoldTone();
        cancelIncomingNotification();

        // A talk start time means the call was answered. Type is 1 incoming, 2 outgoing. Status
        // for incoming calls is 2 answered, 3 not answered; for outgoing calls 1 answered, 0 not
        // answered.
        boolean answered = line.getTalkStartTime() != null;
        int type = line.isIncoming() ? 1 : 2;
        int status = line.isIncoming() ? (answered ? 2 : 3) : (answered ? 1 : 0);
        String number = line.getCaller();
        // A name is stored only when it differs from the number; for example, a caller shown as
        // 102 with number 102 saves an empty name.
        String name = line.getCallerDisplayName().equals(number) ? "" : line.getCallerDisplayName();
        // The record runs from the line's start time to now; the last field is 2 for video and 1
        // for audio.
        CallLogData data = new CallLogData(0, type, status, number, name, line.getStartTime(), new Date(),
                line.getVideoState() ? 2 : 1);
        CallLogDataDBAdapter callLogDB = new CallLogDataDBAdapter(this);
        callLogDB.open();
        callLogDB.addCallLog(data);
        callLogDB.deleteOldestCallLog(data);
        callLogDB.close();
        contactsCache.addCallLogCache(number);

        // Incoming, never answered and not rejected here means missed: NumMissedCall grows by one,
        // for example 2 becomes 3, and a notification opens MainActivity.
        if (line.isIncoming() && !answered && !rejected) {
            prefs.edit().putInt("NumMissedCall", prefs.getInt("NumMissedCall", 0) + 1).commit();
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            new MyNotification(this).displayNotification(10002,
                    getString(R.string.notification_missed_call_title), line.getCallerDisplayName(), intent);
        }
        // Read before reset, so the final broadcast still carries the video flag.
        boolean wasVideo = line.getVideoState();
        line.reset();

        if (sessionId == transferSessionId && mTransferState) {
            // The held party hung up while the transfer was pending.
            endTransferMode();
            AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                    AppStateChangedBroadcastReceiver.APPSTATE_CANCEL_FORWARDING, "", false);
        }
        // Losing either member of an active conference ends the conference.
        if (conferenceActive && (sessionId == conferenceSessionId || sessionId == conferenceAddSessionId)) {
            conferenceActive = false;
            sdk.destroyConference();
            AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                    AppStateChangedBroadcastReceiver.APPSTATE_END_CONFERENCE, "", false);
        }
        // With the last call gone, audio route tracking stops. An app brought online by a push and
        // still in the background schedules the background unregister again.
        if (!existSession()) {
            stopCallAudio();
            if (isOnlineByPush && !isAppForeground()) {
                isOnlineByPush = false;
                pauseRegister();
            }
        }
        // Sent last, after the line is free, so a call screen that redraws on it finds no line and
        // closes.
        AppStateChangedBroadcastReceiver.sendBroadcast(this, sessionId,
                AppStateChangedBroadcastReceiver.APPSTATE_DISCONNECTED, "", wasVideo);
    }

    private void cancelIncomingNotification() {
        android.app.NotificationManager manager =
                (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(10003);
    }

    /** The audio route follows headsets and Bluetooth while a call lasts. */
    private void startCallAudio() {
        // Registered once while calls exist; later calls reuse it, and endLine removes it through
        // stopCallAudio when no line is left.
        if (audioRouteReceiver == null) {
            audioRouteReceiver = AudioRouteBroadcastReceiver.register(this, new AudioRouteBroadcastReceiver.Callback() {
                @Override
                public void onChangedAudioRoute(AudioDevice newRoute, AudioDevice oldRoute, boolean hasChanged) {
                    // Only the engine route follows; mAudioDevice keeps the last route chosen
                    // through changeAudioDevice.
                    sdk.setAudioDevice(newRoute);
                }
            });
        }
    }

    private void stopCallAudio() {
        if (audioRouteReceiver != null) {
            audioRouteReceiver.unregister();
            audioRouteReceiver = null;
        }
    }

    /**
     * Routes audio to the device (speaker or Bluetooth SCO on the AudioManager when
     * switchAudioManager is set) and records it as the shared route.
     */
    public void changeAudioDevice(AudioDevice device, int delay, boolean switchAudioManager) {
        if (switchAudioManager) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The speakerphone is on only for SPEAKER_PHONE and off for every other device.
            am.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
            if (device == AudioDevice.BLUETOOTH) {
                am.startBluetoothSco();
                am.setBluetoothScoOn(true);
            } else if (am.isBluetoothScoOn()) {
                am.setBluetoothScoOn(false);
                am.stopBluetoothSco();
            }
        }
        // Recorded and sent to the engine even when switchAudioManager is false.
        mAudioDevice = device;
        sdk.setAudioDevice(device);
    }

    public boolean hasWiredHeadsetOn() {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        for (AudioDeviceInfo info : am.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Only these two wired output types count.
            if (info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADSET || info.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES) {
                return true;
            }
        }
        return false;
    }

    public PortSipSdk getPortSIPSDK() {
        return sdk;
    }

    /**
     * Normalises a dialled number for the PBX. Text that is not a phone number (a SIP address, or
     * anything with letters) is left as it is. Otherwise spaces, '-', '(' and ')' go, and a leading
     * "+" becomes the national form ("0" and the rest) for the own dial_countory_number, or
     * dial_international_number and the rest for any other country. While
     * dial_not_modify_special_number is on, numbers shorter than digitsCo and numbers starting with
     * '*' or '#' stay as they are. Then the first entry of the conversion table (convertJson) whose
     * prefix starts the number replaces that prefix, and a number that no entry matched gets
     * prefixNoConverted in front. Last, a number of at least digitsCo characters loses one leading
     * "0" when bRemoveZero is set and gets the trunk access number coPrefix in front.
     */
    public String convertDial(String dialNumber, int digitsCo, boolean bRemoveZero, String convertJson,
                              String prefixNoConverted, String coPrefix) {
        if (dialNumber == null) {
            return "";
        }
        String number = dialNumber.trim();
        if (number.contains("@") || number.matches(".*[A-Za-z].*")) {
            return number;
        }
        number = number.replaceAll("[\\s\\-()]", "");
        if (number.isEmpty()) {
            return "";
        }
        if (number.startsWith("+")) {
            String country = prefs.getString("dial_countory_number", "");
            String international = prefs.getString("dial_international_number", "");
            // For example, with country 81 and international 010, +81312345678 becomes 0312345678
            // and +442079460000 becomes 010442079460000. With no international prefix set, a
            // foreign number keeps its +.
            if (!country.isEmpty() && number.startsWith("+" + country)) {
                number = "0" + number.substring(1 + country.length());
            } else if (!international.isEmpty()) {
                number = international + number.substring(1);
            }
        }
        // For example, with digitsCo 7, 123 and *21# are special.
        boolean special = number.length() < digitsCo || number.startsWith("*") || number.startsWith("#");
        if (special && prefs.getBoolean("dial_not_modify_special_number", true)) {
            return number;
        }
        boolean converted = false;
        // An empty or null table matches nothing, so prefixNoConverted is applied.
        ConvertInfo[] table = convertJson == null || convertJson.isEmpty() ? null
                : new Gson().fromJson(convertJson, ConvertInfo[].class);
        if (table != null) {
            for (ConvertInfo info : table) {
                String prefix = info.getPrefix();
                // Entries are tried in order and the first match wins; for example, entries 090 to
                // X and then 09 to Y turn 0901234 into X1234.
                if (prefix != null && !prefix.isEmpty() && number.startsWith(prefix)) {
                    number = info.getReplaceStr() + number.substring(prefix.length());
                    converted = true;
                    break;
                }
            }
        }
        if (!converted && prefixNoConverted != null) {
            number = prefixNoConverted + number;
        }
        // The length is checked after prefixNoConverted is added. For example, with digitsCo 7,
        // remove-zero on and trunk 9, 0312345678 becomes 312345678 and then 9312345678.
        if (number.length() >= digitsCo) {
            if (bRemoveZero && number.startsWith("0")) {
                number = number.substring(1);
            }
            if (coPrefix != null) {
                number = coPrefix + number;
            }
        }
        return number;
    }

    //
    // Emergency numbers
    //

    private final Runnable emergencyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            AppStateChangedBroadcastReceiver.sendBroadcast(MyApplication.this, -1,
                    AppStateChangedBroadcastReceiver.APPSTATE_TIMEOUT_EMERGENCY_SELECT_LINE, "", false);
        }
    };

    public void startEmergencyTimeoutTimer() {
        // Removing first means only the latest start counts.
        handler.removeCallbacks(emergencyTimeoutTask);
        handler.postDelayed(emergencyTimeoutTask, EMERGENCY_TIMEOUT_MS);
    }

    public void stopEmergencyTimeout() {
        handler.removeCallbacks(emergencyTimeoutTask);
    }

    //
    // Contacts caches
    //

    /** Rebuilds the names and photos of the call-log numbers, then APPSTATE 700. */
    public void refreshContactsCalllogCache() {
        contactsCache.refreshCallLogCache();
        callLogCacheBuilt = true;
        // True only once both caches have been built at least once.
        cachedContacts = callLogCacheBuilt && osContactsCacheBuilt;
        AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_CONTACTS, "", false);
    }

    /** Reloads the device's contacts (nothing without READ_CONTACTS), then APPSTATE 702. */
    public void refreshOsContactsCache() {
        // A false result leaves the built flag as it was; the broadcast goes out either way.
        if (contactsCache.refreshContactsCache()) {
            osContactsCacheBuilt = true;
            cachedContacts = callLogCacheBuilt && osContactsCacheBuilt;
        }
        AppStateChangedBroadcastReceiver.sendBroadcast(this, -1,
                AppStateChangedBroadcastReceiver.APPSTATE_UPDATED_OS_CONTACTS, "", false);
    }

    /** A change in the device's contacts rebuilds both caches. */
    public void setOsContactsObserver() {
        // Registered at most once per process.
        if (osContactsObserver != null) {
            return;
        }
        // Runs on the main-thread handler; each change rebuilds both caches, the device contacts
        // first.
        osContactsObserver = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {
                refreshOsContactsCache();
                refreshContactsCalllogCache();
            }
        };
        // With notifyForDescendants true, changes below the contacts URI are reported too.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, osContactsObserver);
    }

    //
    // Service and screens
    //

    /** The service runs in the foreground while the app must stay registered: incoming push off. */
    public boolean isServiceForeground() {
        return !prefs.getBoolean("pref_enable_incoming_push", false);
    }

    public void startPortsipService() {
        Intent intent = new Intent(this, PortSipService.class);
        try {
            if (isServiceForeground()) {
                // From Android O on, a foreground service must be started with
                // startForegroundService; the extra tells the service to go foreground.
                intent.putExtra(PortSipService.EXTRA_ACTION, PortSipService.ACTION_START_FOREGROUND);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                    return;
                }
            }
            // With incoming push on, or before O, a plain start is used.
            startService(intent);
        } catch (IllegalStateException e) {
            // A start the system refuses is only logged, and the service stays stopped.
            debugLog(50, "PortSipService could not start: " + e.getMessage());
        }
    }

    public void stopPortsipService(Intent serviceIntent) {
        stopService(serviceIntent);
    }

    /** While a call lasts the screen stays on and shows over the lock screen. */
    public void setScreenLock(Activity activity, boolean isTalking) {
        // Both flags are added or cleared together.
        int flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        if (isTalking) {
            activity.getWindow().addFlags(flags);
        } else {
            activity.getWindow().clearFlags(flags);
        }
    }
}
