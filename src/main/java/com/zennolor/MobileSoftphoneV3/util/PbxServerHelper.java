/*
 * Runs a SIP softphone's registration chain in steps. It first sets up the SDK user and may send a
 * SIP OPTIONS probe whose answer gives an MPR-ID. It then authenticates the device over HTTP,
 * registers the device for push over HTTP, and finally sends SIP REGISTER. Each HTTP step reports
 * its outcome as a PbxServerHelperBroadcastReceiver broadcast tagged with a session id, and the
 * callback set up in the constructor uses that id to pick the next step, but only while the app's
 * register state is 1. The steps share isLocalAdd, isSuccessOptions and SharedPreferences flags
 * that let later runs skip OPTIONS and auth. Main-looper timers switch between local and remote
 * when OPTIONS or REGISTER gets no answer in time, and failures set register state 0 and post an
 * AppStateChangedBroadcastReceiver broadcast.
 */
package com.zennolor.MobileSoftphoneV3.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.receiver.PbxServerHelperBroadcastReceiver;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PbxServerHelper {

    /**
     * Put in front of the Android ID to form device_id in every HTTP body and trial_mng_id in auth
     * bodies, so each ID goes out as "H-" followed by the raw Android ID.
     */
    private static String DEVICEID_PREFIX_V3 = "H-";
    SharedPreferences prefs;
    PbxServerHelperBroadcastReceiver pbxServerHelperReceiver;
    private MyApplication myApp;
    /**
     * Set true only by the session-3 success path. Each OPTIONS send clears it first, each OPTIONS
     * timer reads it and then clears it again, and the REGISTER failover path clears it on
     * failure.
     */
    boolean isSuccessOptions = false;
    /**
     * Picks the local (true) or remote (false) side of the selected account. It is passed to every
     * getSipServer, getSipPort, getUserName and setUserInfo call, chosen in registerPanaPBX,
     * flipped by the retry timers and saved per account after a successful REGISTER.
     */
    boolean isLocalAdd;

    /**
     * The receiver is registered here, before any request can be made, so the broadcast from the
     * very first chain step already has a listener.
     */
    public PbxServerHelper(MyApplication app){
        myApp = app;
        prefs = PreferenceManager.getDefaultSharedPreferences(app);

        setRegisterEventHandler();
    }

    /**
     * Registers at most once per instance: while pbxServerHelperReceiver is non-null a second call
     * does nothing, so the chain logic is never attached twice.
     */
    public void setRegisterEventHandler(){
        if(pbxServerHelperReceiver == null){
            pbxServerHelperReceiver = PbxServerHelperBroadcastReceiver.register(myApp, new PbxServerHelperBroadcastReceiver.Callback() {
                @Override
                public void onServerResponded(long sessionId, int result, String message) {
                    // Session 3 handles OPTIONS: result 1 with a non-empty message while the state
                    // is 1 stores the message as the MPR-ID and moves on to auth. Result 1 with an
                    // empty message, or with a state other than 1, does nothing and leaves the
                    // decision to the pending OPTIONS timer. Any other result ends registration
                    // and passes the message on.
                    if(sessionId == 3L) {
                        if (result == 1) {
                            if (myApp.getRegisterState() == 1) {
                                if (!message.isEmpty()) {
                                    // Setting this before anything else makes a 5 s or 35 s timer
                                    // that fires later see the reply, so it neither fails over nor
                                    // reports an OPTIONS timeout.
                                    isSuccessOptions = true;

                                    myApp.debugLog(20, "[REGISTER][OPTIONS][SUCCESS] MPR-ID: " + message);
                                    String androidId = Settings.Secure.getString(myApp.getContentResolver(), Settings.Secure.ANDROID_ID);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putString("pref_mprid", message);
                                    editor.putBoolean("needOptions", false);
                                    // commit writes synchronously, so the stored MPR-ID and the
                                    // cleared needOptions flag are in place before auth starts. On
                                    // later runs checkNeedOptions finds them and skips OPTIONS.
                                    editor.commit();
                                    // The Android ID is passed both as the device ID and as the
                                    // trial management ID, and both get DEVICEID_PREFIX_V3 inside
                                    // authDevice.
                                    authDevice(androidId, message, "4", true, myApp.selectedUserInfo.getUserName(isLocalAdd), "en_GB", androidId);
                                }
                            }
                        } else {
                            myApp.setRegisterState(0);
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, message, false);
                        }
                    }else if(sessionId == 2L) {
                        if (result == 1 || result == 2) {
                            if (myApp.getRegisterState() == 1) { // Success HTTP POST of AUTH
                                SharedPreferences.Editor editor = prefs.edit();
                                // Stored under PANA_HASHKEY, where setPanaSipMessageHeader reads
                                // it to fill the X-Info header of REGISTER.
                                editor.putString("PANA_HASHKEY", message);
                                editor.commit();
                                // The token falls back to an empty string when none was ever
                                // saved, and is sent to the device server as it is.
                                String fcmToken = prefs.getString("FCM_TOKEN", "");
                                String mprid = prefs.getString("pref_mprid", "");
                                String androidId = Settings.Secure.getString(myApp.getContentResolver(), Settings.Secure.ANDROID_ID);
                                // The push setting goes to the server as the string "1" or "0",
                                // not as a boolean.
                                String isPush = (prefs.getBoolean("pref_enable_incoming_push", false)) ? "1" : "0";
                                registerDevice(androidId, mprid, "4", fcmToken, myApp.selectedUserInfo.getUserName(isLocalAdd), "en_GB", isPush);
                            }
                        } else if (result == 0) {
                            myApp.setRegisterState(0);
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "NO-AK", false);
                        } else {
                            myApp.setRegisterState(0);
                            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] Fail to auth device.");
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "AUTH", false);
                        }
                    }else if(sessionId == 1L) {
                        if (result == 1) {
                            if (myApp.getRegisterState() == 1) { // Success HTTP POST of DEVICE
                                registerPbx();
                                return;
                            }
                        } else {
                            myApp.debugLog(20, "[REGISTER][DEVICE][FAILED] Register Device NG.");
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "DEVICE", false);
                        }
                        myApp.setRegisterState(0);
                    }else if(sessionId == 4L) {
                        if (result == 1) {
                            myApp.debugLog(20, "[REGISTER][SUCCESS] Register to PBX OK.");
                            SharedPreferences.Editor editor = prefs.edit();
                            // The key is built per account, for example userInfoId 0 gives
                            // "sip1_last_access_is_local". registerPanaPBX reads it next time so
                            // local accounts start on the side that last worked.
                            editor.putBoolean("sip" + (myApp.userInfoId + 1) + "_last_access_is_local", isLocalAdd);
                            editor.commit();

                            myApp.isLocalAdd = isLocalAdd;

                            // The state-1 broadcast is sent only when no session exists.
                            if (!myApp.existSession()) {
                                AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 1, "", false);
                            }
                        } else {
                            myApp.debugLog(20, "[REGISTER][FAILED] Register to PBX NG.");
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, message, false);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the chain and returns 0 once the first step is under way. A nonzero value is an SDK
     * error from init, setUserInfo or the first sendOptions. Later outcomes arrive only through
     * broadcasts.
     */
    public int registerPanaPBX(){
        myApp.debugLog(20, "[REGISTER] registerPanaPBX()");

        int returnCode = 0;

        // SDK initialisation runs only when isRegisterFromPause is false; otherwise it is skipped
        // and returnCode stays 0 going into setUserInfo.
        if (!myApp.isRegisterFromPause) {
            returnCode = myApp.initializePortsipSDK();
            if (returnCode != 0) {
                myApp.debugLog(50, "[REGISTER] sdk.initializePortsipSDK() is failed. (" + returnCode + ")");
                return returnCode;
            }
        }

        // Side choice: a local account on connectedNetwork 1 starts remote. Any other local
        // account starts on the side saved by the last successful REGISTER, or remote if none was
        // saved. A non-local account always starts remote.
        if (myApp.selectedUserInfo.getUseLocalAccount()){
            if (myApp.connectedNetwork == 1){
                isLocalAdd = false;
            }else{
                String key = "sip" + (myApp.userInfoId + 1) + "_last_access_is_local";
                isLocalAdd = prefs.getBoolean(key, false);
            }
        }else{
            isLocalAdd = false;
        }

        // The SDK user for the chosen side is set before either branch below, so OPTIONS and auth
        // both run against that side.
        returnCode = myApp.setUserInfo(isLocalAdd);
        if(returnCode != 0){
            myApp.debugLog(50, "[REGISTER] sdk.setUserInfo() is failed. (" + returnCode + ")");
            return returnCode;
        }

        myApp.notifyRegister();

        // If an MPR-ID is stored and needOptions is false, OPTIONS is skipped and auth starts with
        // the stored MPR-ID. On that path returnCode stays as setUserInfo left it (0), because
        // auth reports only through a broadcast.
        boolean needGetOptions = checkNeedOptions();
        if (needGetOptions) {
            returnCode = sendOptions();
        } else {
            String androidId = Settings.Secure.getString(myApp.getContentResolver(), Settings.Secure.ANDROID_ID);
            authDevice(androidId, prefs.getString("pref_mprid", ""), "4", true, myApp.selectedUserInfo.getUserName(isLocalAdd), "en_GB", androidId);
        }
        return returnCode;
    }

    /**
     * Sends one OPTIONS to the current side and starts the matching wait timer. If the state is
     * not 1 it returns 0 without sending, and a nonzero return means the SDK send failed and no
     * timer was started.
     */
    private int sendOptions(){

        if(myApp.getRegisterState() != 1) return 0;

        // OPTIONS headers are rebuilt for each send because they depend on isLocalAdd and on the
        // current preferences.
        setPanaSipOptionsMessageHeader();

        int returnCode = 0;

        String svrAddress = myApp.selectedUserInfo.getServiceDomain();
        // The target host is the service domain when one is set, and otherwise the SIP server of
        // the current side. For example an empty domain, server S and port 5060 give the URI
        // "sip:S:5060".
        if(svrAddress.isEmpty()) svrAddress = myApp.selectedUserInfo.getSipServer(isLocalAdd);
        int svrPort = myApp.selectedUserInfo.getSipPort(isLocalAdd);

        // Cleared right before the send so a success from an earlier probe cannot cancel this
        // probe's timeout.
        isSuccessOptions = false;
        String toUri = "sip:" + svrAddress + ":" + svrPort;
        returnCode = myApp.sdk.sendOptions(toUri, "");
        if (returnCode != 0) {
            myApp.debugLog(50, "[REGISTER][OPTIONS] sdk.sendOptions() failed.(" + returnCode + ")");
            return returnCode;
        }else {
            myApp.debugLog(20, "[REGISTER][OPTIONS] Send sdk.sendOptions()");
        }

        // local→remote (remote→local) のリトライ
        if (myApp.selectedUserInfo.getUseLocalAccount()) {
            sendOptions5();
        }else{
            sendOptions35();
        }

        return returnCode;
    }

    /**
     * After 5 s without a reply it flips local/remote once, sets up the SIP user for the new side
     * and resends, and the new side then gets the 35 s window. A reply in time, or a state other
     * than 1, ends the chain of timers here. If the new side cannot be set up or sent to, the
     * registration fails with state 0 and a failure broadcast carrying the SDK error.
     */
    private void sendOptions5(){
        // If the state changed before the timer is armed, nothing is scheduled and the OPTIONS
        // chain stops here.
        if(myApp.getRegisterState() != 1) return;

        myApp.debugLog(20, "[REGISTER][OPTIONS] Start to wait response (5 sec.)");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Both checks are made when the 5 s delay ends: a reply received meanwhile, or a
                // state other than 1, skips the switch entirely.
                if (isSuccessOptions == false && myApp.getRegisterState() == 1) {
                    if (isLocalAdd) {
                        myApp.debugLog(20, "[REGISTER][OPTIONS] Failed to get OPTIONS of Local.");
                    } else {
                        myApp.debugLog(20, "[REGISTER][OPTIONS] Failed to get OPTIONS of Remote.");
                    }

                    // The side is flipped before the inner runnable is posted, so removeUser,
                    // setUserInfo and the new headers and target all use the new side, and myApp
                    // sees the same value.
                    isLocalAdd = !isLocalAdd;
                    myApp.isLocalAdd = isLocalAdd;

                    // Posted to the main looper, so the SDK user swap runs as a separate message
                    // after this timer callback has finished.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // The current SDK user is removed before setUserInfo sets up the user
                            // for the new side.
                            myApp.sdk.removeUser();
                            myApp.debugLog(20, "[REGISTER][OPTIONS] sdk.removeUser() in order to change the user");
                            int returnCode = myApp.setUserInfo(isLocalAdd);
                            // On this failure no OPTIONS is sent and no 35 s timer is armed, so
                            // the registration fails here.
                            if (returnCode != 0) {
                                isSuccessOptions = false;
                                myApp.debugLog(50, "[REGISTER][OPTIONS] sdk.setUserInfo() is failed. (" + returnCode + ")");
                                myApp.setRegisterState(0);
                                AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, MyErrorCode.getErrorMessage(returnCode), false);
                                return;
                            }

                            setPanaSipOptionsMessageHeader();
                            String svrAddress = myApp.selectedUserInfo.getServiceDomain();
                            if (svrAddress.isEmpty())
                                svrAddress = myApp.selectedUserInfo.getSipServer(isLocalAdd);
                            int svrPort = myApp.selectedUserInfo.getSipPort(isLocalAdd);

                            // Cleared again just before the resend so that only a reply to this
                            // new probe counts inside the following 35 s window.
                            isSuccessOptions = false;
                            String toUri = "sip:" + svrAddress + ":" + svrPort;
                            returnCode = myApp.sdk.sendOptions(toUri, "");
                            if (returnCode != 0) {
                                myApp.debugLog(50, "[REGISTER][OPTIONS] sdk.sendOptions() failed.(" + returnCode + ")");
                                myApp.setRegisterState(0);
                                AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, MyErrorCode.getErrorMessage(returnCode), false);
                                return;
                            } else {
                                myApp.debugLog(20, "[REGISTER][OPTIONS] Send sdk.sendOptions()");
                                // Only a successful resend arms the 35 s timer, which then ends
                                // registration with "OPTIONS" if this side also stays silent.
                                sendOptions35();
                            }
                        }
                    });
                }

                // Cleared on every firing, whether or not a reply arrived, so each later check
                // starts from false.
                isSuccessOptions = false;
            }
        }, 5000);
    }

    /**
     * Arms the last OPTIONS window: after 35 s with no reply and state still 1, registration ends
     * with state 0 and an "OPTIONS" failure broadcast. There is no switch of side here.
     */
    private void sendOptions35(){
        if(myApp.getRegisterState() != 1) return;

        myApp.debugLog(20, "[REGISTER][OPTIONS] Start to wait response (35 sec.)");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                myApp.debugLog(20, "[REGISTER][OPTIONS] OPTIONS wait time out (35 sec.)");

                // Once a reply has set the flag, or the state has left 1, the failure runnable is
                // not posted.
                if(isSuccessOptions == false && myApp.getRegisterState() == 1) {
                    if(isLocalAdd) {
                        myApp.debugLog(20, "[REGISTER][OPTIONS] Failed to get OPTIONS of Local.");
                    }else {
                        myApp.debugLog(20, "[REGISTER][OPTIONS] Failed to get OPTIONS of Remote.");
                    }

                    // The state change and broadcast are posted as a separate main-looper message
                    // instead of running inside the timer callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            myApp.setRegisterState(0);
                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "OPTIONS", false);
                        }
                    });
                }

                isSuccessOptions = false;
            }
        }, 35000);
    }

    /**
     * Both the added and the modified SDK headers are cleared first, so headers set up for
     * REGISTER by setPanaSipMessageHeader do not carry over into OPTIONS. Both preferences read
     * here default to true when unset.
     */
    private void setPanaSipOptionsMessageHeader(){
        myApp.sdk.clearAddedSipMessageHeaders();
        myApp.sdk.clearModifiedSipMessageHeaders();

        boolean bUseTimer = prefs.getBoolean("pref_enable_session_timer", true);
        if(bUseTimer){
            // With the session timer on, Supported becomes "replaces, timer", and with it off it
            // becomes "replaces".
            myApp.sdk.modifySipMessageHeader(-1, "OPTIONS", 1, "Supported", "replaces, timer");
        }else{
            myApp.sdk.modifySipMessageHeader(-1, "OPTIONS", 1, "Supported", "replaces");
        }

        boolean bUsePrack = prefs.getBoolean("pref_enable_prack", true);
        // PRACK is added to the end of the Allow list only when the prack preference is on.
        if(bUsePrack)
            myApp.sdk.modifySipMessageHeader(-1, "OPTIONS", 1, "Allow", "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY," +
                    "REGISTER, SUBSCRIBE, INFO, UPDATE, PRACK");
        else
            myApp.sdk.modifySipMessageHeader(-1, "OPTIONS", 1, "Allow", "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY," +
                    "REGISTER, SUBSCRIBE, INFO, UPDATE");

        // X-Supported: Push is sent on every OPTIONS, whatever the push preference says.
        myApp.sdk.addSipMessageHeader(-1, "OPTIONS", 1, "X-Supported", "Push");

        //To部分
        String svrAddress = myApp.selectedUserInfo.getServiceDomain();
        if (svrAddress.isEmpty())
            svrAddress = myApp.selectedUserInfo.getSipServer(isLocalAdd);
        String svrPort = String.valueOf(myApp.selectedUserInfo.getSipPort(isLocalAdd));

        String userName = myApp.selectedUserInfo.getUserName(isLocalAdd);

        // The To header uses the user name and the host of the current side. For example user 100
        // and service domain D give "100"<sip:100@D>.
        myApp.sdk.modifySipMessageHeader(-1, "OPTIONS", 1, "To", "\"" + userName + "\"<sip:" + userName + "@" + svrAddress + ">");
    }

    /**
     * Rebuilds the REGISTER and general headers from preferences after clearing all earlier
     * additions and changes. It is called before each REGISTER so both the hash key and the
     * side-dependent settings are current.
     */
    private void setPanaSipMessageHeader(){
        myApp.sdk.clearAddedSipMessageHeaders();
        myApp.sdk.clearModifiedSipMessageHeaders();

        String hashKey = prefs.getString("PANA_HASHKEY", "");
        // X-Info carries the plain hash key that the session-2 handler stored, or an empty value
        // if that key was never written.
        myApp.sdk.addSipMessageHeader(-1, "REGISTER", 1, "X-Info", hashKey);

        boolean bIncomingPush = prefs.getBoolean("pref_enable_incoming_push", false);
        // X-Push-Info is "on" or "off" according to the push preference, which defaults to off.
        if(bIncomingPush)
            myApp.sdk.addSipMessageHeader(-1, "REGISTER", 1, "X-Push-Info", "on");
        else
            myApp.sdk.addSipMessageHeader(-1, "REGISTER", 1, "X-Push-Info", "off");

        String extOption = "";
        String allowSupported = "";
        String inviteSupported = "";

        boolean bUseTimer = prefs.getBoolean("pref_enable_session_timer", true);
        // With the timer on, ", timer" is added to both the general and the INVITE Supported
        // values.
        if(bUseTimer){
            allowSupported += ", timer";
            inviteSupported += ", timer";
        }

        boolean bUsePrack = prefs.getBoolean("pref_enable_prack", true);
        // With PRACK on, ", PRACK" is added to Allow, and ", 100rel" is added to INVITE Supported
        // only.
        if(bUsePrack){
            extOption += ", PRACK";
            inviteSupported += ", 100rel";
        }

        // Example with both preferences on: Allow ends in "UPDATE, PRACK", Supported for ALL is
        // "replaces, timer", and INVITE Supported is "replaces, timer, 100rel". With both off,
        // each Supported value is just "replaces".
        myApp.sdk.modifySipMessageHeader(-1, "ALL", 1, "Allow", "INVITE, ACK, CANCEL, OPTIONS, BYE, REFER, NOTIFY," +
                "REGISTER, SUBSCRIBE, INFO, UPDATE" + extOption);

        myApp.sdk.modifySipMessageHeader(-1, "ALL", 1, "Supported", "replaces" + allowSupported);

        myApp.sdk.modifySipMessageHeader(-1, "INVITE", 1, "Supported", "replaces" + inviteSupported);
    }

    /**
     * Sends REGISTER with the expiry from pref_register_retry_time, which defaults to 3600. If the
     * state is still 1 after 5 s, it switches to the other side and registers once more, with no
     * second switch; if the other side cannot be set up, the registration fails with state 0. A
     * non-numeric preference throws NumberFormatException out of this method.
     */
    private void registerPbx(){

        // Headers have to be in place before registerServer, because the REGISTER must carry
        // X-Info and X-Push-Info.
        setPanaSipMessageHeader();

        // The expiry passed to registerServer comes from a string preference parsed as an integer,
        // for example "3600" becomes 3600.
        int registerRetryTime = Integer.parseInt(prefs.getString("pref_register_retry_time", "3600"));

        // REGISTER
        myApp.debugLog(20, "[REGISTER] call sdk.registerServer("
                + myApp.selectedUserInfo.getSipServer(isLocalAdd) + ":" + myApp.selectedUserInfo.getSipPort(isLocalAdd)+ ").");
        // The return code is only logged, and this method does not change the state or broadcast
        // anything because of it.
        int returnCode = myApp.sdk.registerServer(registerRetryTime, 0);
        if(returnCode != 0){
            myApp.debugLog(50, "sdk.registerServer() failed. (" + returnCode + ")");
        }

        // local→remote (remote→local) のリトライ
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if(myApp.getRegisterState() == 1) {

                    if (isLocalAdd) {
                        myApp.debugLog(40, "Failed to REGISTER of Local. So change to Remote.");
                    } else {
                        myApp.debugLog(40, "Failed to REGISTER of Remote. So change to Local.");
                    }

                    // The side is flipped before the post so that setUserInfo, the headers and the
                    // log line in the runnable all use the new side.
                    isLocalAdd = !isLocalAdd;
                    myApp.isLocalAdd = isLocalAdd;

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // As in the OPTIONS failover, the old SDK user is removed before the
                            // user for the other side is set.
                            myApp.sdk.removeUser();
                            myApp.debugLog(20, "[REGISTER] sdk.removeUser() because past 5sec.");
                            int returnCode = myApp.setUserInfo(isLocalAdd);
                            if (returnCode != 0) {
                                myApp.debugLog(50, "[REGISTER] sdk.setUserInfo() is failed. (" + returnCode + ")");
                                // Besides ending registration with state 0 and a broadcast
                                // carrying the SDK error text, the failure path clears
                                // isSuccessOptions.
                                isSuccessOptions = false;
                                myApp.setRegisterState(0);
                                AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, MyErrorCode.getErrorMessage(returnCode), false);
                                return;
                            }

                            setPanaSipMessageHeader();

                            // The expiry preference is read again here, so a change made during
                            // the 5 s wait is picked up by the retry.
                            int registerRetryTime = Integer.parseInt(prefs.getString("pref_register_retry_time", "3600"));

                            // REGISTER
                            myApp.debugLog(20, "[REGISTER] call sdk.registerServer("
                                    + myApp.selectedUserInfo.getSipServer(isLocalAdd) + ":" + myApp.selectedUserInfo.getSipPort(isLocalAdd) + ").");
                            // This second REGISTER gets no timer of its own, so it is the last
                            // attempt of this chain.
                            returnCode = myApp.sdk.registerServer(registerRetryTime, 0);
                            if (returnCode != 0) {
                                myApp.debugLog(50, "[REGISTER] sdk.registerServer() failed. (" + returnCode + ")");
                            }
                        }
                    });
                }
            }
        }, 5000);
    }

    /**
     * Posts the device and push details to the device server. Every outcome ends in exactly one
     * session-1 broadcast: result 1 on server result "1", result 0 on any other result value, on a
     * response without "result", on a Volley error or on an exception while setting up the
     * request.
     */
    public void registerDevice(String uuid, String mprid, String os, String token, String sipUserName, String language, String isUsePush){

        // When checkNeedDevice is false, success is broadcast right away for session 1 and no
        // request is made.
        if(!checkNeedDevice()) {
            PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 1, "");
            return;
        }

        myApp.debugLog(20, "[REGISTER][DEVICE] Start Register Device.");
        // The server URL comes from a preference and falls back to the built-in default when
        // unset.
        String strUrl = prefs.getString("pref_device_server", "https://softphone-server.example/mobile/device");

        // The body is nested as {"mobile":{"push_input":{...}}}, and every value inside is a
        // string.
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("device_id", DEVICEID_PREFIX_V3 +  uuid);
            jsonContent.put("mpr_id", mprid);
            jsonContent.put("os_info", os);
            jsonContent.put("token", token);
            jsonContent.put("sip_user_name", sipUserName);
            jsonContent.put("language", language);
            jsonContent.put("push_use", isUsePush);

            JSONObject jsonBody2 = new JSONObject();
            jsonBody2.put("push_input", jsonContent);

            jsonBody.put("mobile", jsonBody2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            // Each call makes a new RequestQueue, stopped once its answer is delivered. Volley
            // delivers responses on the main thread, where the receiver callback continues the chain.
            RequestQueue requestQueue = Volley.newRequestQueue(myApp);

            myApp.debugLog(10, "[REGISTER][DEVICE] registerDevice() Request=" + jsonBody.toString());
            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    strUrl,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            requestQueue.stop();
                            myApp.debugLog(10, "[REGISTER][DEVICE] registerDevice() Response="+jsonObject.toString());
                            try {
                                String strResult = jsonObject.getString("result");
                                if(strResult.equals("1")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    // needRegisterDevice is cleared only on result "1". The other
                                    // outcomes leave it as it was.
                                    editor.putBoolean("needRegisterDevice", false);
                                    editor.commit();

                                    PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 1, "");
                                    myApp.debugLog(20, "[REGISTER][DEVICE][SUCCESS] Register Device. (OK)");
                                }else if(strResult.equals("0")){
                                    PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 0, "");
                                    myApp.debugLog(20, "[REGISTER][DEVICE][FAILED] Register Device. (NG)");
                                }else{
                                    PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 0, "");
                                    myApp.debugLog(20, "[REGISTER][DEVICE][FAILED] Register Device. (Server Error)" + strResult);
                                }
                            } catch (JSONException e) {
                                PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 0, "");
                                myApp.debugLog(50, "[REGISTER][DEVICE][FAILED] Register device. (Response is not correct)\n" + jsonObject);
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            // Volley errors may have no message, so a fixed text is used in the
                            // log instead of printing null.
                            String strErrorMessage = volleyError.getMessage();
                            if(strErrorMessage == null){
                                strErrorMessage = "No message.";
                            }

                            requestQueue.stop();
                            PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 0, "");
                            myApp.debugLog(50, "[REGISTER][DEVICE][FAILED] Register device. (Server Error: "+strErrorMessage+")");
                        }
                    }
            );

            requestQueue.add(jsonRequest);
        } catch(Exception e){
            PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 1, 0, "");
            myApp.debugLog(50, "[REGISTER][DEVICE][FAILED] HTTP Request Exception ("+ e.getMessage() + ")");
        }
    }

    /**
     * Authenticates the device and reports through a session-2 broadcast: 1 or 2 with the plain
     * hash key on success, 0 when the server answers "0", and -1 for anything else. When auth is
     * not needed and an encrypted key is stored, the key is decrypted and reported with result 1
     * and no request is sent.
     */
    public void authDevice(String uuid, String mprid, String os, boolean isUseVideo, String sipUserName, String language, String trialMngId) {

        if(!checkNeedAuth()){
            String encryptedKey = prefs.getString("HASH_KEY", "");
            // With no stored key the shortcut is skipped even when checkNeedAuth is false, and the
            // request below is sent.
            if(!encryptedKey.isEmpty()){
                CryptUtil crypt = new CryptUtil();
                String plain = crypt.decrypt(myApp, "ALIAS_HASH_KEY", encryptedKey);
                PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 2, 1, plain);
                return;
            }
        }

        myApp.debugLog(20, "[REGISTER][AUTH] Start Auth.");
        String strUrl = prefs.getString("pref_auth_server", "https://softphone-server.example/mobile/auth");

        // The body is nested as {"mobile":{"authentication":{...}}}. video_use is "1" or "0", and
        // trial_mng_id gets the same "H-" prefix as device_id.
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("device_id", DEVICEID_PREFIX_V3 + uuid);
            jsonContent.put("mpr_id", mprid);
            jsonContent.put("os_info", os);
            jsonContent.put("video_use", (isUseVideo)?"1":"0");
            jsonContent.put("sip_user_name", sipUserName);
            jsonContent.put("language", language);
            // Trial Part
            jsonContent.put("trial_mng_id", DEVICEID_PREFIX_V3 + trialMngId);

            JSONObject jsonBody2 = new JSONObject();
            jsonBody2.put("authentication", jsonContent);

            jsonBody.put("mobile", jsonBody2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            RequestQueue requestQueue = Volley.newRequestQueue(myApp);
            myApp.debugLog(10, "[REGISTER][AUTH] auth() Request="+jsonBody.toString());


            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    strUrl,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            // Responses are logged through maskHashKey so the hash key never
                            // reaches the log.
                            myApp.debugLog(10, "[REGISTER][AUTH] auth() Response="+maskHashKey(jsonObject));
                            try {
                                String strResult = jsonObject.getString("result");
                                // Result "1" or "2" counts as success only when both hash_key and
                                // auth_limit are non-empty. If either is empty, control falls to
                                // the -1 broadcast, and if either is missing the JSONException
                                // also leads there.
                                if (strResult.equals("1") || strResult.equals("2")) {
                                    String hashKey = jsonObject.getString("hash_key");
                                    String authLimit = jsonObject.getString("auth_limit");

                                    if (!hashKey.isEmpty() && !authLimit.isEmpty()) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        CryptUtil crypt = new CryptUtil();
                                        // Only the encrypted form goes into preferences, while the
                                        // plain key goes out in the broadcast and ends up as
                                        // PANA_HASHKEY.
                                        String encryptedData = crypt.encrypt(myApp, "ALIAS_HASH_KEY", hashKey);
                                        editor.putString("HASH_KEY", encryptedData);
                                        editor.putString("AUTH_LIMIT", authLimit);

                                        int resultType = 1;
                                        if (strResult.equals("2")) {
                                            editor.putBoolean("AUTH_TRIAL", true);
                                            myApp.debugLog(20, "[REGISTER][AUTH][SUCCESS] Auth Device. (TRIAL:=" + authLimit + ")");
                                            resultType = 2;
                                        } else {
                                            editor.putBoolean("AUTH_TRIAL", false);
                                            myApp.debugLog(20, "[REGISTER][AUTH][SUCCESS] Auth Device. (OK:=" + authLimit + ")");
                                        }

                                        // Clearing needAuth, together with the stored key and
                                        // limit, lets checkNeedAuth return false on later runs
                                        // until the limit is less than an hour away.
                                        editor.putBoolean("needAuth", false);
                                        editor.commit();

                                        // sendGdpr runs before the broadcast. It sends its own
                                        // request and handles the reply itself, so its outcome
                                        // never affects this chain.
                                        sendGdpr();

                                        PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 2, resultType, hashKey);

                                        return;
                                    }
                                }

                                // Result "0" is reported as 0, which the session-2 handler turns
                                // into "NO-AK". A missing "result" key throws into the empty catch
                                // and ends in the -1 path.
                                if (strResult.equals("0")) {
                                    PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 2, 0, "");
                                    myApp.debugLog(20, "[REGISTER][AUTH][SUCCESS] Auth Device. (NG: No AK)");
                                    return;
                                }
                            } catch (JSONException e) {/* nothing */}

                            PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 2, -1, "");
                            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] Auth Device. (Response is not correct)\n" + maskHashKey(jsonObject));
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String strErrorMessage = volleyError.getMessage();
                            if (strErrorMessage == null) {
                                strErrorMessage = "No message.";
                            }

                            PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 2, -1, "");
                            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] Auth Device. (Server Error: " + strErrorMessage + ")");
                        }
                    }
            );

            requestQueue.add(jsonRequest);

        } catch (Exception e) {
            PbxServerHelperBroadcastReceiver.sendBroadcast(myApp, 2, -1, "");
            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] HTTP Request Exception (" + e.getMessage() + ")");
        }

    }

    /**
     * Sends the same auth request as authDevice but for use while already online: it never uses
     * the cached-key shortcut, sends no session broadcast and does not call sendGdpr. Success only
     * refreshes the stored key, limit and trial flag, and any failure posts "NO-AK" or "AUTH" and
     * then calls myApp.offline().
     */
    public void authDeviceDuringOnline(String uuid, String mprid, String os, boolean isUseVideo, String sipUserName, String language, String trialMngId) {

        myApp.debugLog(20, "[REGISTER][AUTH] Start Auth during online.");
        String strUrl = prefs.getString("pref_auth_server", "https://softphone-server.example/mobile/auth");

        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("device_id", DEVICEID_PREFIX_V3 + uuid);
            jsonContent.put("mpr_id", mprid);
            jsonContent.put("os_info", os);
            jsonContent.put("video_use", (isUseVideo)?"1":"0");
            jsonContent.put("sip_user_name", sipUserName);
            jsonContent.put("language", language);
            // Trial Part
            jsonContent.put("trial_mng_id", DEVICEID_PREFIX_V3 + trialMngId);

            JSONObject jsonBody2 = new JSONObject();
            jsonBody2.put("authentication", jsonContent);

            jsonBody.put("mobile", jsonBody2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            RequestQueue requestQueue = Volley.newRequestQueue(myApp);
            myApp.debugLog(10, "[REGISTER][AUTH] auth2() Request="+jsonBody.toString());

            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    strUrl,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            myApp.debugLog(10, "[REGISTER][AUTH] auth2() Response="+maskHashKey(jsonObject));
                            try {
                                String strResult = jsonObject.getString("result");
                                if (strResult.equals("1") || strResult.equals("2")) {
                                    String hashKey = jsonObject.getString("hash_key");
                                    String authLimit = jsonObject.getString("auth_limit");

                                    if (!hashKey.isEmpty() && !authLimit.isEmpty()) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        CryptUtil crypt = new CryptUtil();
                                        String encryptedData = crypt.encrypt(myApp, "ALIAS_HASH_KEY", hashKey);
                                        editor.putString("HASH_KEY", encryptedData);
                                        editor.putString("AUTH_LIMIT", authLimit);

                                        // Unlike authDevice, no result type is kept here, because
                                        // success is not reported to anyone.
                                        if (strResult.equals("2")) {
                                            editor.putBoolean("AUTH_TRIAL", true);
                                            myApp.debugLog(20, "[REGISTER][AUTH][SUCCESS] Auth Device. (TRIAL:=" + authLimit + ")");
                                        } else {
                                            editor.putBoolean("AUTH_TRIAL", false);
                                            myApp.debugLog(20, "[REGISTER][AUTH][SUCCESS] Auth Device. (OK:=" + authLimit + ")");
                                        }

                                        editor.putBoolean("needAuth", false);
                                        editor.commit();

                                        return;
                                    }
                                }

                                // Result "0" posts "NO-AK" before going offline. Every other
                                // non-success path posts "AUTH" and goes offline too.
                                if (strResult.equals("0")) {
                                    AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "NO-AK", false);
                                    myApp.debugLog(20, "[REGISTER][AUTH][SUCCESS] Auth Device. (NG: No AK)");
                                    myApp.offline();
                                    return;
                                }
                            } catch (JSONException e) {/* nothing */}

                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "AUTH", false);
                            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] Auth Device. (Response is not correct)\n" + maskHashKey(jsonObject));
                            myApp.offline();
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String strErrorMessage = volleyError.getMessage();
                            if (strErrorMessage == null) {
                                strErrorMessage = "No message.";
                            }

                            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "AUTH", false);
                            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] Auth Device. (Server Error: " + strErrorMessage + ")");
                            myApp.offline();
                        }
                    }
            );

            requestQueue.add(jsonRequest);

        } catch (Exception e) {
            AppStateChangedBroadcastReceiver.sendBroadcast(myApp.getApplicationContext(), -1, 12, "AUTH", false);
            myApp.debugLog(50, "[REGISTER][AUTH][FAILED] HTTP Request Exception (" + e.getMessage() + ")");
            myApp.offline();
        }
    }

    /**
     * Sends the EULA agreement data at most once per install. It is skipped when SENT_GDPR_INFO is
     * already true or no agreement data is stored. Only result "1" sets the flag, so after "0", a
     * malformed reply or an error a later call tries again.
     */
    public void sendGdpr(){

        if(prefs.getBoolean("SENT_GDPR_INFO", false) == true) return;

        myApp.debugLog(20, "[GDPR] Start send GDPR.");
        String acceptedData = prefs.getString("pref_eula_is_agreed", "");
        if(acceptedData.isEmpty()) return;

        String androidId = Settings.Secure.getString(myApp.getContentResolver(), Settings.Secure.ANDROID_ID);
        // The body sends the app version together with the prefixed Android ID, a fixed language
        // and the stored agreement text.
        String version = MyApplication.getVersionName(myApp);
        String strUrl = prefs.getString("pref_eula_server", "https://softphone-server.example/mobile/gdpr");
        JSONObject jsonBody = new JSONObject();
        try {
            JSONObject jsonContent = new JSONObject();
            jsonContent.put("device_id", DEVICEID_PREFIX_V3 + androidId);
            jsonContent.put("app_ver", version);
            jsonContent.put("language", "en_GB");
            jsonContent.put("gdpr_acc_data", acceptedData);

            JSONObject jsonBody2 = new JSONObject();
            jsonBody2.put("gdpr_info", jsonContent);

            jsonBody.put("mobile", jsonBody2);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try{
            RequestQueue requestQueue = Volley.newRequestQueue(myApp);

            myApp.debugLog(10, "[GDPR] sendGdpr() Request=" + jsonBody.toString());
            JsonObjectRequest jsonRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    strUrl,
                    jsonBody,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            requestQueue.stop();
                            myApp.debugLog(10, "[GDPR][SUCCESS] sendGdpr() Response=" + jsonObject.toString());
                            try {
                                String strResult = jsonObject.getString("result");
                                if(strResult.equals("1")) {
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putBoolean("SENT_GDPR_INFO", true);
                                    editor.commit();

                                    myApp.debugLog(20, "[GDPR][SUCCESS] Send Eula Info. (OK)");
                                    return;
                                }else if(strResult.equals("0")){
                                    myApp.debugLog(40, "[GDPR][FAILED] Send Eula Info. (NG)");
                                    return;
                                }
                            } catch (JSONException e) {/* nothing */}

                            myApp.debugLog(50, "[GDPR][FAILED] Send Eula Info. (Response is not correct.)\n" + jsonObject);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            String strErrorMessage = volleyError.getMessage();
                            if(strErrorMessage == null){
                                strErrorMessage = "No message.";
                            }
                            requestQueue.stop();
                            myApp.debugLog(50, "[GDPR][FAILED] Send Eula Info. (Server Error: "+strErrorMessage+")");
                        }
                    }
            );

            requestQueue.add(jsonRequest);
        } catch(Exception e){
            myApp.debugLog(50, "[GDPR][FAILED] HTTP Request Exception ("+ e.getMessage() + ")");
        }
    }

    /**
     * Sets all four flags to true. needOptions is read by checkNeedOptions and needAuth by
     * checkNeedAuth, so the next registerPanaPBX runs OPTIONS and then auth against the server
     * again.
     */
    public void setNeedOptions(){
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("needOptions", true);
        editor.putBoolean("needAuth", true);
        editor.putBoolean("needRegisterDevice", true);
        editor.putBoolean("needRegisterToPBX", true);
        editor.commit();
    }

    /**
     * Returns true when no MPR-ID is stored or when needOptions is true. needOptions defaults to
     * true when never written, so a fresh install always sends OPTIONS.
     */
    public boolean checkNeedOptions(){
        myApp.debugLog(20, "[REGISTER][OPTIONS] Check Need get OPTIONS.");

        String mpr = prefs.getString("pref_mprid", "");
        if(mpr.isEmpty()){
            myApp.debugLog(20, "[REGISTER][OPTIONS] Need get OPTIONS because no MPR-ID.");
            return true;
        }

        if(prefs.getBoolean("needOptions", true)){
            myApp.debugLog(20, "[REGISTER][OPTIONS] Need get OPTIONS because changed settings.");
            return true;
        }

        myApp.debugLog(20, "[REGISTER][OPTIONS] Get OPTIONS is not needed.");
        return false;
    }

    /**
     * The checks run in order and the first match asks for auth: needAuth set (default true), no
     * AUTH_LIMIT, no HASH_KEY, then an expired or unparsable limit.
     */
    public boolean checkNeedAuth(){
        myApp.debugLog(20, "[REGISTER][AUTH] Check Need Auth.");

        if(prefs.getBoolean("needAuth", true)){
            myApp.debugLog(20, "[REGISTER][AUTH] Need auth because changed settings.");
            return true;
        }

        String authLimit = prefs.getString("AUTH_LIMIT", "");
        if(authLimit.isEmpty()){
            myApp.debugLog(20, "[REGISTER][AUTH] Need auth because first time.");
            // First Time
            return true;
        }

        String hashKey = prefs.getString("HASH_KEY", "");
        if(hashKey.isEmpty()){
            myApp.debugLog(20, "[REGISTER][AUTH] Need auth because no hash key.");
            // no hashkey
            return true;
        }

        long now = System.currentTimeMillis();
        // The limit is compared one hour ahead, so a stored key is reused only while the limit is
        // at least an hour away. For example, a limit at 12:00 and now 11:30 gives 12:30, which is
        // after it, so auth runs; now 10:30 gives 11:30, so no auth is needed.
        Date currentDate = new Date(now + 3600000);
        Date authLimitDate = getDateFromString(authLimit);
        // An unparsable limit gives null and falls through to the expired path, so a bad value
        // always asks for auth again.
        if(authLimitDate != null && currentDate.after(authLimitDate) == false){
            myApp.debugLog(20, "[REGISTER][AUTH] Auth is not needed.");
            return false;
        }

        myApp.debugLog(20, "[REGISTER][AUTH] Need auth because expired.");
        return true;
    }

    /**
     * Parses text such as "yyyy-MM-ddTHH:mm:ss" followed by a numeric zone offset like +0900,
     * using a new formatter on each call. Text that does not match returns null instead of
     * throwing.
     */
    Date getDateFromString(String dt) {
        Date date;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        try {
            date = sdf.parse(dt);
        } catch (ParseException e) {
            date = null;
        }
        return date;
    }

    // Response text for logging, with the hash key hidden
    private static String maskHashKey(JSONObject jsonObject) {
        if (jsonObject == null) {
            return "null";
        }
        try {
            // The object is copied through its JSON text, so the hash key is replaced only in the
            // copy and the caller's response keeps the real key. null input gives "null" and a
            // copy failure gives an empty string.
            JSONObject masked = new JSONObject(jsonObject.toString());
            if (masked.has("hash_key")) {
                masked.put("hash_key", "***");
            }
            return masked.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Always returns true as written, so registerDevice always sends its request and never takes
     * its early-success branch.
     */
    public boolean checkNeedDevice(){
        return true;
    }

}
