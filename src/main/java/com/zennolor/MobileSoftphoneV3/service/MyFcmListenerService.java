/*
 * Receives Firebase Cloud Messaging callbacks. A new token is saved to default preferences with a
 * needRegisterDevice flag, and then updateDeviceInfo is called. An incoming push message drives
 * SIP registration: it refreshes the registration when the app is registered, and goes online when
 * the app is available or registration failed. It can also post a local notification showing the
 * message data. myApplication is set in onCreate, which the service lifecycle runs before either
 * callback.
 */
package com.zennolor.MobileSoftphoneV3.service;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zennolor.MobileSoftphoneV3.MainActivity;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.util.MyNotification;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = MyFcmListenerService.class.getSimpleName();

    private MyApplication myApplication;

    @Override
    public void onCreate() {
        super.onCreate();

        myApplication = (MyApplication)getApplicationContext();

    }

    @Override
    public void onNewToken(String token) {
        myApplication.debugLog(20, "onNewToken()");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("FCM_TOKEN", token);
        editor.putBoolean("needRegisterDevice", true);
        // commit writes synchronously, so the token and flag are stored before updateDeviceInfo
        // runs.
        editor.commit();

        myApplication.updateDeviceInfo();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        myApplication.debugLog(20 , "onMessageReceived() from:"+from + ", data:" + data.toString());

        // Going by the inline labels, 2 is registered, 0 is available and 3 is registration
        // failed. Any other value skips the SIP step, and the notification check below still runs.
        int state = myApplication.getRegisterState();

        if (state == 2) { // 登録済
            myApplication.sdk.refreshRegistration(0);

        } else if (state == 0) { // 利用可能
            // The flag is set before online() is called, so it is already true while going online.
            myApplication.isOnlineByPush = true;
            myApplication.online();

        } else if (state == 3) { // 登録失敗
            myApplication.isOnlineByPush = true;
            myApplication.online();
        }

        // Off by default; when on, the payload map's toString text becomes the notification body.
        boolean on = PreferenceManager.getDefaultSharedPreferences(myApplication).getBoolean("pref_enable_local_notification_when_incomingpush", false);
        if (on) {
            String title = "Received Push Notification";
            String body = data.toString();
            sendNotification(title, body, "");
        }
    }
    private void sendNotification(String title, String message, String sound) {

        MyNotification notification = new MyNotification(myApplication);

        Intent intent = new Intent(myApplication, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Id 10002 differs from the foreground id 10001, so this notification sits beside the
        // service notification instead of replacing it.
        notification.displayNotification(10002, title, message, intent);
    }
}
