/*
 * Carries app and call state changes between components of the same process through
 * LocalBroadcastManager. sendBroadcast packs a session id, a state code, a message and a video
 * flag into an intent with a private action. Each instance created by register listens for that
 * action, unpacks the values and hands them to its Callback. A receiver stays registered until
 * unregister is called on it.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class AppStateChangedBroadcastReceiver extends BroadcastReceiver {

	/**
	 * State codes are grouped by range: single digits for general state, 10s for registration, 20s
	 * and 30s for call signalling, 50s for forwarding, 100s for hold and mute, and 200s for
	 * recording and conferencing, with higher values for other app events.
	 */
	public static final int APPSTATE_UNKNOWN = -1;
	public static final int APPSTATE_OFFLINE = 0;
	public static final int APPSTATE_IDLE = 1;
	public static final int APPSTATE_NETWORK_DISCONNECTED = 2;
	public static final int APPSTATE_DND = 3;

	public static final int APPSTATE_REGISTER_START = 10;
	public static final int APPSTATE_REGISTER_SUCCESS = 11;
	public static final int APPSTATE_REGISTER_FAILED = 12;
	public static final int APPSTATE_UNREGISTER = 13;

	public static final int APPSTATE_INCOMING = 20;
	public static final int APPSTATE_OUTGOING = 21;
	public static final int APPSTATE_TRYING = 22;
	public static final int APPSTATE_RINGING = 23;
	public static final int APPSTATE_ANSWERED = 24;
	public static final int APPSTATE_CONNECTED = 25;
	public static final int APPSTATE_DISCONNECTED = 26;
	public static final int APPSTATE_INVITE_FAILURE = 27;
	public static final int APPSTATE_INVITE_UPDATE = 28;
	public static final int APPSTATE_INVITEPUSH_ACCEPTED = 29;

	public static final int APPSTATE_REFER_ACCEPTED = 30;
	public static final int APPSTATE_REFER_REJECTED = 31;
	public static final int APPSTATE_REFER_CANCEL = 32;
	public static final int APPSTATE_REJECTED = 33;
	public static final int APPSTATE_INVITE_CHANGED_CALLER = 34;

	public static final int APPSTATE_BEGIN_FORWARDING = 50;
	public static final int APPSTATE_CANCEL_FORWARDING = 51;
	public static final int APPSTATE_SWAP = 52;

	public static final int APPSTATE_HOLD = 100;
	public static final int APPSTATE_UNHOLD = 101;
	public static final int APPSTATE_REMOTE_HOLD = 102;
	public static final int APPSTATE_REMOTE_UNHOLD = 103;
	public static final int APPSTATE_MUTE = 104;
	public static final int APPSTATE_UNMUTE = 105;

	public static final int APPSTATE_START_RECORDING = 200;
	public static final int APPSTATE_END_RECORDING = 201;

	public static final int APPSTATE_START_CONFERENCE = 210;
	public static final int APPSTATE_END_CONFERENCE = 211;
	public static final int APPSTATE_CANCEL_CONFERENCE = 212;

	public static final int APPSTATE_CHANGED_SIPSETTINGS = 500;

	public static final int APPSTATE_CELLPHONE_CHANGED_STATE = 600;

	public static final int APPSTATE_UPDATED_CONTACTS = 700;
	public static final int APPSTATE_UPDATED_APP_CONTACTS = 701;
	public static final int APPSTATE_UPDATED_OS_CONTACTS = 702;

	public static final int APPSTATE_TIMEOUT_EMERGENCY_SELECT_LINE = 800;
	
	public static final int APPSTATE_WVM_RECEIVE = 300;
	public static final int APPSTATE_WFM_RECEIVED = 301;

	/**
	 * Action shared by sender and receiver; only intents carrying it reach the callback.
	 */
	private static final String ACTION_INVOKED = "com.zennolor.MobileSoftphoneV3.receiver.appstatechanged.ACTION_INVOKED";

	private static final String SESSIONID = "SESSIONID";
	private static final String STATE = "STATE";
	private static final String MESSAGE = "MESSAGE";
	private static final String VIDEO = "VIDEO";

	public  interface Callback {
		public void onChangedAppState(long sessionId, int state, String message, boolean isVideo);
	}

	private LocalBroadcastManager manager;
	private Callback callback;

	/**
	 * Private, so instances come only from register. The callback is stored, but registration with
	 * the manager happens only when context is non-null.
	 */
	private AppStateChangedBroadcastReceiver(Context context, Callback callback) {
		this.callback = callback;

		if (context == null) {
			return;
		}

		// The application context yields the one process-wide manager, so a broadcast sent from
		// any component reaches receivers registered from any other.
		manager = LocalBroadcastManager.getInstance(context.getApplicationContext());

		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_INVOKED);
		manager.registerReceiver(this, filter);
	}
	
	public static AppStateChangedBroadcastReceiver register(Context context, Callback callback) {
		return new AppStateChangedBroadcastReceiver(context, callback);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null) {
			return;
		}

		String action = intent.getAction();
		if (action == null) {
			return;
		}

		if (ACTION_INVOKED.equals(action)) {

			// Missing extras fall back to defaults: session id 0, state 0 (APPSTATE_OFFLINE),
			// message null and video false.
			long sessionId = intent.getLongExtra(SESSIONID, 0);
			int state = intent.getIntExtra(STATE, 0);
			String message = intent.getStringExtra(MESSAGE);
			boolean isVideo = intent.getBooleanExtra(VIDEO, false);
			callback.onChangedAppState(sessionId, state, message, isVideo);
	
		}
	}
	
	/**
	 * Returns without sending when context is null; delivery goes only to receivers registered
	 * with the local manager.
	 */
	public static void sendBroadcast(Context context, long sessionId, int state, String message, boolean isVideo) {
		if (context == null) {
			return;
		}
	
		Intent intent = new Intent(ACTION_INVOKED);
		intent.putExtra(SESSIONID, sessionId);
		intent.putExtra(STATE, state);
		intent.putExtra(MESSAGE, message);
		intent.putExtra(VIDEO, isVideo);

		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	/**
	 * Must be called on the instance returned by register to stop its callbacks.
	 */
	public void unregister(){
		manager.unregisterReceiver(this);
	}
}
