package com.zennolor.MobileSoftphoneV3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Listens for the system phone-state broadcast and forwards cellular call states as EVENT_ codes
 * through CellPhoneStatusChangedReceiver.
 */
public class PhoneCallReceiver extends BroadcastReceiver {

    private Context context;
    private final String TAG = getClass().getSimpleName();
    // The one listener of the process; it stays registered and reports every later change itself.
    private static MyPhoneStateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent.getAction().equals("android.intent.action.PHONE_STATE")) {
            try {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(
                        Context.TELEPHONY_SERVICE);
                // The listener is attached on the first PHONE_STATE broadcast only. listen() also
                // reports the current call state to it at registration.
                if (listener == null) {
                    listener = new MyPhoneStateListener(context);
                    telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                }
            }
            catch (Exception e) {
            }
        }
    }

    private class MyPhoneStateListener extends PhoneStateListener {
        private final String TAG = getClass().getSimpleName();
        private Context context;

        PhoneCallReceiver phoneCallReceiver;
        public MyPhoneStateListener() {
        }
        public MyPhoneStateListener(Context context) {
            this.context = context;
        }
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            // Only IDLE, RINGING and OFFHOOK are mapped. Any other state sends nothing.
            switch (state) {
                // No call, telephone is in standby
                case TelephonyManager.CALL_STATE_IDLE:
                    CellPhoneStatusChangedReceiver.sendBroadcast(context, EVENT_IDLE);
                    break;
                // Incoming call is ringing
                case TelephonyManager.CALL_STATE_RINGING:
                    CellPhoneStatusChangedReceiver.sendBroadcast(context, EVENT_RINGING);
                    break;
                // A call is active or being dialed
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    CellPhoneStatusChangedReceiver.sendBroadcast(context, EVENT_OFFHOOK);
                    break;
            }
        }
    }

    /**
     * Event codes passed to CellPhoneStatusChangedReceiver.sendBroadcast.
     */
    public static final int EVENT_IDLE     = 0;
    public static final int EVENT_RINGING  = 1;
    public static final int EVENT_OUTGOING = 2;
    public static final int EVENT_OFFHOOK  = 3;
    public static final int EVENT_UNKNOWN  = -1;
}
