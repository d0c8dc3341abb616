/*
 * Relays cell phone call state between components inside the process through
 * LocalBroadcastManager. sendBroadcast posts a status code under a private action, and each
 * instance made by register passes that code to its Callback until unregister is called.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class CellPhoneStatusChangedReceiver extends BroadcastReceiver {

	public static final int STATE_IDLE = 0;			//!< phone is idle
	public static final int STATE_RINGING = 1;		//!< phone is ringing	
	public static final int STATE_OUTGOING = 2;		//!< phone is dialing out	
	public static final int STATE_ONCALL = 3;		//!< phone is on call

	private static final String ACTION_INVOKED = "com.zennolor.MobileSoftphoneV3.receiver.cellphonestatus.ACTION_INVOKED";
	private static final String STATUS = "STATUS";

	public  interface Callback {
		/**
		 * 
		 * @param status	STATE_IDLE, STATE_RINGING, STATE_OUTGOING, STATE_ONCALL
		 */
		public void onChangedCellPhoneState(int status);
	}

	private LocalBroadcastManager manager;
	private Callback callback;

	/**
	 * Private, so instances come only from register; a null context leaves the instance
	 * unregistered and without a callback.
	 */
	private CellPhoneStatusChangedReceiver(Context context, Callback callback) {
		if( context == null ){
			return;
		}

		this.callback = callback;
		manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_INVOKED);
		manager.registerReceiver(this, filter);
	}
	
	public static CellPhoneStatusChangedReceiver register(Context context, Callback callback) {
		return new CellPhoneStatusChangedReceiver(context, callback);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if( intent == null ){
			return;
		}
		
		String action = intent.getAction();
		if( action == null ){
			return;
		}
		if( ACTION_INVOKED.equals(action) ) {

			// A missing extra gives 0, which reads as STATE_IDLE.
			int status = intent.getIntExtra(STATUS, 0);
			callback.onChangedCellPhoneState(status);
		}
	}
	
	/**
	 * The status should be one of the STATE_ constants above, but any int is passed through
	 * unchanged; a null context sends nothing.
	 */
	public static void sendBroadcast(Context context, int status) {
		if( context == null ){
			return;
		}
		
		Intent intent = new Intent(ACTION_INVOKED);
		intent.putExtra(STATUS, status);
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	public void unregister(){
		manager.unregisterReceiver(this);
	}
}
