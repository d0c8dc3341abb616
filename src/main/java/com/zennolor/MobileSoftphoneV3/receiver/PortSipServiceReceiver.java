/*
 * Carries the PortSip service state within the process. PortSipService calls sendBroadcast from
 * onDestroy, and the single receiver created by register forwards the state code to its callback.
 * register keeps one static instance, so the callback given on the first call is used until
 * unregister clears the instance. A later register call then builds and registers a new receiver.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PortSipServiceReceiver extends BroadcastReceiver {
    private static PortSipServiceReceiver instance;

    LocalBroadcastManager manager;

    public static final String ACTION_STATE_CHANGED =
            "com.zennolor.MobileSoftphoneV3.PortSipServiceReceiver.ACTION__STATE_CHANDED";

    public static final String EXTRA_SERVICE_STATE = "ServiceState";

    public static final int SERVICE_STATE_DESTROYED = 0;

    public interface Callback {
        void onChangedPortSipService(int state);
    }

    Callback callback;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) return;

        // A missing extra yields -1, which is distinct from SERVICE_STATE_DESTROYED (0).
        int state = intent.getIntExtra(EXTRA_SERVICE_STATE, -1);

        callback.onChangedPortSipService(state);
    }

    public static synchronized PortSipServiceReceiver register(Context context, Callback callback) {

        // While an instance exists, later calls return it and ignore their callback argument.
        // synchronized keeps two threads from both creating one.
        if (instance == null) {
            instance = new PortSipServiceReceiver(context, callback);
        }

        return instance;
    }

    private PortSipServiceReceiver(Context context, Callback cb) {

        callback = cb;

        // The callback is stored before this check, but with a null context the receiver is never
        // registered and gets no broadcasts.
        if (context == null) return;

        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STATE_CHANGED);
        manager.registerReceiver(this, filter);

    }

    public static void sendBroadcast(Context context, int state) {

        if (context == null) return;

        Intent intent = new Intent(ACTION_STATE_CHANGED);
        intent.putExtra(EXTRA_SERVICE_STATE, state);

        LocalBroadcastManager manager =
                LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);

    }

    public static void unregister(Context context) {

        // This uses the same application-context manager that the constructor registered with. It
        // then clears instance so the next register creates a fresh receiver.
        if (instance != null) {
            LocalBroadcastManager manager =
                    LocalBroadcastManager.getInstance(context.getApplicationContext());
            manager.unregisterReceiver(instance);
            instance = null;
        }

    }

}
