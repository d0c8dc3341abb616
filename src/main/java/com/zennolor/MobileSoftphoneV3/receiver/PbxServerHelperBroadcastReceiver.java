/*
 * Relays PBX server results inside the process through LocalBroadcastManager. A sender calls the
 * static sendBroadcast with a request type, a result code and an optional string. Each live
 * instance created through register receives the broadcast in onReceive and passes the three
 * values to its callback. An instance registers itself in its constructor and stays registered
 * until unregister is called, so each register call should be paired with one unregister.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class PbxServerHelperBroadcastReceiver extends BroadcastReceiver {

    /**
     * sendBroadcast and the constructor's filter use this same private string, which is how a
     * broadcast reaches these receivers.
     */
    private static final String ACTION_INVOKED =
            "com.zennolor.MobileSoftphoneV3.receiver.pbxserver.ACTION_INVOKED";
    private static final String TYPE = "TYPE";
    private static final String RESULT = "RESULT";
    private static final String PARAM1 = "PARAM";

    public static final int TYPE_REGISTER_DEVICE = 1;
    public static final int TYPE_AUTH_DEVICE = 2;
    public static final int TYPE_GET_OPTIONS = 3;
    public static final int TYPE_REGISTER_PBX = 4;

    public static final int RESULT_AUTH_OK = 1;
    public static final int RESULT_AUTH_NG = 0;
    public static final int RESULT_AUTH_OK_TRIAL = 2;

    public static final int RESULT_REGISTER_OK = 1;
    public static final int RESULT_REGISTER_NG = 0;

    public static final int RESULT_OPTIONS_OK = 1;

    public static final int RESULT_ERROR = -1;

    public interface Callback  {
        void onServerResponded(long type, int result, String param);
    }

    private LocalBroadcastManager manager;
    private Callback callback;
    private PbxServerHelperBroadcastReceiver(Context context, Callback cb) {

        // With a null context the instance is returned with no manager, no registration and no
        // callback.
        if (context == null) return;

        callback = cb;

        // The application context makes every caller get the same process-wide manager, whichever
        // context it passes in.
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_INVOKED);
        manager.registerReceiver(this, filter);

    }

    public static PbxServerHelperBroadcastReceiver register(Context context, Callback cb) {
        return new PbxServerHelperBroadcastReceiver(context, cb);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) return;

        String action = intent.getAction();
        if (ACTION_INVOKED.equals(action)) {
            // A missing extra reads as 0, so an absent result arrives as 0, the same value as
            // RESULT_AUTH_NG and RESULT_REGISTER_NG.
            int type = intent.getIntExtra(TYPE, 0);
            int ret = intent.getIntExtra(RESULT, 0);
            String param1 = intent.getStringExtra(PARAM1);
            // The int type is widened to the long parameter of onServerResponded.
            callback.onServerResponded(type, ret, param1);
        }
    }

    public static void sendBroadcast(Context context, int type, int ret, String param1) {

        if (context == null) return;

        // インテント作成
        Intent intent = new Intent(ACTION_INVOKED);
        intent.putExtra(TYPE, type);
        intent.putExtra(RESULT, ret);
        intent.putExtra(PARAM1, param1);

        // ブロードキャストします。
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        manager.sendBroadcast(intent);
    }

    public void unregister() {
        manager.unregisterReceiver(this);
    }
}
