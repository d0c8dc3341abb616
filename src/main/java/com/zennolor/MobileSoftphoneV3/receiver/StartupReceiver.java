/*
 * Handles the autostart broadcast. When the pref_enable_boot_startup preference is on, it starts
 * PortSipService unless the service already exists. When the preference is off, it takes the app
 * offline, stops the service, cancels the service notification and kills its own process.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;

import androidx.preference.PreferenceManager;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.zennolor.MobileSoftphoneV3.service.PortSipService;

public class StartupReceiver extends BroadcastReceiver {

    private static final String TAG = "StartupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        MyApplication myApplication = (MyApplication)context.getApplicationContext();
        myApplication.debugLog(20, "[AUTOSTART] Call StartupReceiver.onReceive()");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference counts as on, so a fresh install starts the service.
        boolean on = preferences.getBoolean("pref_enable_boot_startup", true);
        if (!on) {
            myApplication.debugLog(20, "[AUTOSTART] AutoStart setting is OFF.");
            myApplication.offline();

            Intent serviceIntent = new Intent(myApplication, PortSipService.class);
            myApplication.stopPortsipService(serviceIntent);

            ActivityManager manager = (ActivityManager)myApplication.getSystemService(Context.ACTIVITY_SERVICE);
            manager.killBackgroundProcesses("com.zennolor.MobileSoftphoneV3");

            // Cancel the foreground notification before the process is killed
            NotificationManager notificationManager = (NotificationManager) myApplication.getSystemService(Context.NOTIFICATION_SERVICE);
            // 10001 is the id PortSipService passes to startForeground, so this removes that
            // service's notification.
            notificationManager.cancel(10001);

            // Killing the process is the last step, after the offline call, the stop request and
            // the notification cancel have been issued.
            Process.killProcess(Process.myPid());
            return;
        }
        // This static flag is set in PortSipService.onCreate and cleared in onDestroy, so it
        // reflects only the service in this process.
        if (PortSipService.isServiceExists()) {
            myApplication.debugLog(20, "[AUTOSTART] Service is already started.");
        } else {
            myApplication.startPortsipService();
            myApplication.debugLog(20, "[AUTOSTART] Started Service.");
        }
    }
}
