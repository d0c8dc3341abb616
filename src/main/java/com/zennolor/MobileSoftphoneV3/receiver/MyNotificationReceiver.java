/*
 * Handles a tapped notification action: for "Reject" with a non-negative session id, it rejects
 * that call through MyApplication, then broadcasts APPSTATE_REJECTED so listeners can update.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennolor.MobileSoftphoneV3.MyApplication;

// 通知バーに実装するBroadcastReceiver
public class MyNotificationReceiver extends BroadcastReceiver {
 @Override
 public void onReceive(final Context context, Intent intent) {
    // 通知で設定したアクション名を待ち受ける
    if (intent.getStringExtra("notification_action").equals("Reject")){
       // -1 is the default for a missing extra, and the check below turns it into no action.
       long actionSessionId = intent.getLongExtra("session_id",-1);
       if(actionSessionId >= 0) {
          ((MyApplication) context.getApplicationContext()).rejectCall(actionSessionId);
          AppStateChangedBroadcastReceiver.sendBroadcast(context,actionSessionId, AppStateChangedBroadcastReceiver.APPSTATE_REJECTED, "Rejected", false);

       }
    }
 }
}
