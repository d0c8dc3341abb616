/*
 * Asks PowerManager whether the device is in idle (Doze) mode each time a broadcast arrives.
 */
package com.zennolor.MobileSoftphoneV3.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class DozeStateReceiver extends BroadcastReceiver {

    private static final String TAG = DozeStateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager powerManager = context.getSystemService(PowerManager.class);
        boolean deviceIdleMode = powerManager.isDeviceIdleMode();
    }

}
