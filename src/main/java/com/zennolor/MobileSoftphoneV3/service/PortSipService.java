/*
 * Runs the PortSip work as a started, unbound service that can be promoted to the foreground.
 * onCreate sets a static existence flag and goes foreground at once if the application asks for
 * that. onStartCommand handles start-foreground and stop requests carried in EXTRA_ACTION.
 * onDestroy broadcasts SERVICE_STATE_DESTROYED through PortSipServiceReceiver and clears the
 * shared flags. The application object holds isServiceRunForeground, which keeps onStartCommand
 * from calling notifyForeground again once the service is marked foreground.
 */
package com.zennolor.MobileSoftphoneV3.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import androidx.preference.PreferenceManager;

import com.zennolor.MobileSoftphoneV3.MainActivity;
import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.receiver.PortSipServiceReceiver;
import com.zennolor.MobileSoftphoneV3.util.MyNotification;

public class PortSipService extends Service {

    /**
     * PortSipService からキックされるときの引数
     */
    public static final String EXTRA_ACTION = "PortSipService:action";
    public static final String ACTION_START_FOREGROUND = "PortSipService:START_FOREGROUND";
    public static final String ACTION_STOP_FOREGROUND  = "PortSipService:STOP_FOREGROUND";

    private MyApplication myApplication;

    /**
     * True from onCreate until the end of onDestroy; StartupReceiver reads it through
     * isServiceExists.
     */
    private static boolean serviceExists;

    static PortSipService instance;

    public static boolean isServiceExists() {
        return serviceExists;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        serviceExists = true;

        myApplication = (MyApplication)getApplicationContext();
        myApplication.debugLog(20, "PortSipService.onCreate()");

        // This path does not set isServiceRunForeground, so a later ACTION_START_FOREGROUND still
        // calls notifyForeground and reposts the notification.
        if (myApplication.isServiceForeground()) {
            notifyForeground();
        }
    }

    private void notifyForeground() {
        myApplication.debugLog(20, "PortSipService.notifyForeground()");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sp.edit();

        // The title defaults to MobileSoftphone and the text to a single space. The text is
        // written back, so the preference holds a value after the first call.
        String title = sp.getString("ForeNotificationTitle", "MobileSoftphone");
        String message = sp.getString("ForeNotificationText", " ");
        editor.putString("ForeNotificationText", message);

        editor.commit();

        MyNotification notification = new MyNotification(this);

        Intent intent = new Intent(myApplication, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // PortSipService 起動用
        startForeground(10001, notification.getForegroundNotification(title, message, intent));
    }

    /**
     * PortSipService 起動用キックがかかるたびに呼ばれる
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        myApplication.debugLog(20, "PortSipService.onStartCommand(): startId:" + startId);

        // A start with no EXTRA_ACTION only logs, and the service keeps running in the background.
        String action = intent.getStringExtra(EXTRA_ACTION);
        if (action != null) {
            myApplication.debugLog(20, "action:" + action + ", startId:" +startId);
            if (action.equals(ACTION_START_FOREGROUND)) {
                // The flag is set only after notifyForeground returns, so a repeated start request
                // does not post the foreground notification again.
                if (! myApplication.isServiceRunForeground) {
                    notifyForeground();
                    myApplication.isServiceRunForeground = true;
                }
            } else if (action.equals(ACTION_STOP_FOREGROUND)) {
                myApplication.debugLog(20, "PortSipService.stopSelf(), startId:" + startId);
                // stopSelf() with no startId stops the service even if later starts are pending;
                // onDestroy follows.
                stopSelf();
            }
        } else {
            myApplication.debugLog(20, "PortSipService: no action (start background), startId:" + startId);
        }
        myApplication.debugLog(20, "Exit PortSipService.onStartCommand(): startId:" + startId);

        // START_NOT_STICKY means the system does not recreate the service after killing the
        // process until something starts it again.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        myApplication.debugLog(20,"PortSipService.onDestroy()");

        // The broadcast goes out before myApplication is cleared, because that field is the
        // context it is sent with.
        PortSipServiceReceiver.sendBroadcast(myApplication, PortSipServiceReceiver.SERVICE_STATE_DESTROYED);

        myApplication.isServiceRunForeground = false;
        myApplication = null;
        // Cleared last, so isServiceExists keeps returning true until teardown is finished.
        serviceExists = false;

        super.onDestroy();
    }


}
