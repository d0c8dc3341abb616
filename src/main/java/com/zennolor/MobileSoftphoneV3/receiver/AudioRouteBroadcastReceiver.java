/*
 * Tracks the active call audio output by listening to system broadcasts for headset plugging,
 * Bluetooth SCO state, Bluetooth connection state and audio becoming noisy. Each event updates the
 * shared mAudioDevice on MyApplication. When the result is the earpiece, a fallback probe may then
 * pick another active output. The callback gets the new route, the route before the event and
 * whether the change was forced. Only a headset unplug applies the new route through MyApplication
 * and the PortSIP SDK here. Instances register with the given context on creation and are released
 * with unregister.
 */
package com.zennolor.MobileSoftphoneV3.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.zennolor.MobileSoftphoneV3.MyApplication;
import com.portsip.PortSipEnumDefine.AudioDevice;

public class  AudioRouteBroadcastReceiver extends BroadcastReceiver {
	private AudioDevice mAudioDevice = AudioDevice.EARPIECE;
	/**
	 * Set only by plug events this instance has seen, so an unplug is acted on only after a plug
	 * was received.
	 */
	private boolean isHeadsetPlugged = false;
	private static final String ACTION_INVOKED = "com.zennolor.MobileSoftphoneV3.receiver.audioroute.ACTION_INVOKED";
	private static final String OLD_ROUTE = "OLD_ROUTE";
	private static final String NEW_ROUTE = "NEW_ROUTE";
	private MyApplication myApp;
	private Context context;
	private Callback callback;

	// call back interface
	public interface Callback {
		public void onChangedAudioRoute(AudioDevice newRoute, AudioDevice oldRoute,boolean hasChanged);
	}
	
	/**
	 * Private, so creation goes through register; with a null context nothing is stored or
	 * registered.
	 */
	private AudioRouteBroadcastReceiver(Context context, Callback callback){
		if( context == null ){
			return;
		}

		this.callback = callback;
		this.context = context;
		this.myApp = (MyApplication)context.getApplicationContext();
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
		filter.addAction(Intent.ACTION_HEADSET_PLUG);
		filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		// Registered on the passed context, which unregister later uses to remove it.
		context.registerReceiver(this, filter);
	}
	
	public static AudioRouteBroadcastReceiver register(Context context, Callback callback) {
			return new AudioRouteBroadcastReceiver(context, callback);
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
		AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		// Captured before the switch so the callback can compare it with the route chosen below.
		AudioDevice oldAudioDevice = myApp.mAudioDevice;
		boolean hasChanged=false;

		
		// Unknown actions only go through the fallback check further down.
		switch ( action ) {

			case Intent.ACTION_HEADSET_PLUG:
				// The extra is 1 when plugged and 0 when unplugged. A missing extra gives -1,
				// which matches neither branch and changes nothing.
				int state = intent.getIntExtra("state", -1);
				if (state != 0) {
					if (state > 0) { //Plugged = 1
						isHeadsetPlugged = true;
						// An active Bluetooth SCO link keeps priority over a newly plugged wired
						// headset.
						if (!am.isBluetoothScoOn()) {
							myApp.mAudioDevice =  AudioDevice.WIRED_HEADSET;
							myApp.debugLog(20,"AudioRouteBrdReceiver: ACTION_HEADSET_PLUG ON --> WIRED_HEADSET");
						}else {
							myApp.debugLog(20,"AudioRouteBrdReceiver: ACTION_HEADSET_PLUG ON --> not changed because Bluetooth ScO ON");
						}
					}
				}
				else
				{
					if (isHeadsetPlugged) {
						isHeadsetPlugged = false;
						if (!am.isBluetoothScoOn()) {
							myApp.debugLog(20,"AudioRouteBrdReceiver: ACTION_HEADSET_PLUG OFF --> EARPIECE");
							myApp.mAudioDevice = AudioDevice.EARPIECE;
							// The route is applied right away and marked as changed, so the
							// fallback probe below doesn't move it back off the earpiece.
							myApp.changeAudioDevice(myApp.mAudioDevice, 0, true);

							myApp.getPortSIPSDK().setAudioDevice(myApp.mAudioDevice);
							hasChanged=true;
						}
					}
				}
				break;



			case AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED:
				// Only the connected and disconnected states change the route; connecting and any
				// other value keep the current one.
				int SCO_typeExtraValue = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
				if( SCO_typeExtraValue == AudioManager.SCO_AUDIO_STATE_CONNECTED ) {
					myApp.debugLog(20, "AudioRouteBrdReceiver: Bluetooth SCO state: connected --> BLUETOOTH");
					myApp.mAudioDevice = AudioDevice.BLUETOOTH;
				} else if( SCO_typeExtraValue == AudioManager.SCO_AUDIO_STATE_DISCONNECTED ) {
					myApp.debugLog(20, "AudioRouteBrdReceiver: Bluetooth SCO state: disconnected --> EARPIECE");
					myApp.mAudioDevice = AudioDevice.EARPIECE;
				} else if( SCO_typeExtraValue == AudioManager.SCO_AUDIO_STATE_CONNECTING  ){
					myApp.debugLog(20,"AudioRouteBrdReceiver: Bluetooth SCO state: connecting --> not change");
				}
				else{
					myApp.debugLog(20,"AudioRouteBrdReceiver: Bluetooth SCO state: " + SCO_typeExtraValue + " --> not change");
				}
				break;


			case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
				// Besides the route, this also updates isBluetoothConnected on the application.
				int A2DPConnectedStateExtraValue = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
				if( A2DPConnectedStateExtraValue == BluetoothAdapter.STATE_DISCONNECTED ) {
					myApp.debugLog(20,"AudioRouteBrdReceiver: Bluetooth state: disconnected --> EARPIECE");
					myApp.mAudioDevice = AudioDevice.EARPIECE;
					myApp.isBluetoothConnected = false;
				} else if( A2DPConnectedStateExtraValue == BluetoothAdapter.STATE_CONNECTED  ){
					myApp.debugLog(20,"AudioRouteBrdReceiver: Bluetooth state: connected --> BLUETOOTH");
					myApp.mAudioDevice = AudioDevice.BLUETOOTH;
					myApp.isBluetoothConnected = true;
				} else{
					myApp.debugLog(20,"AudioRouteBrdReceiver: Bluetooth state: " + A2DPConnectedStateExtraValue + " --> not change");
				}
				break;


			case AudioManager.ACTION_AUDIO_BECOMING_NOISY:
				myApp.debugLog(20,"AudioRouteBrdReceiver: ACTION_AUDIO_BECOMING_NOISY --> EARPIECE");
				myApp.mAudioDevice = AudioDevice.EARPIECE;
				// Marked as changed so the fallback probe leaves the route on the earpiece.
				hasChanged=true;
				break;
		}

		// Fallback when the event did not force a route. Starting from the earpiece, it checks
		// Bluetooth SCO, then a wired headset, then the speakerphone, and takes the first that is
		// on. Example: an SCO disconnect sets EARPIECE, and if a wired headset is still on, the
		// route ends as WIRED_HEADSET.
		if(!hasChanged){

			if (myApp.mAudioDevice==  AudioDevice.EARPIECE) {

				if (am.isBluetoothScoOn()) {
					myApp.mAudioDevice = AudioDevice.BLUETOOTH;
					myApp.debugLog(20, "AudioRouteBrdReceiver: EARPIECE --> BLUETOOTH");
				}else if (myApp.hasWiredHeadsetOn()) {
					myApp.mAudioDevice = AudioDevice.WIRED_HEADSET;
					myApp.debugLog(20, "AudioRouteBrdReceiver: EARPIECE --> WIRED_HEADSET");
				}else if (am.isSpeakerphoneOn()) {
					myApp.mAudioDevice = AudioDevice.SPEAKER_PHONE;
					myApp.debugLog(20, "AudioRouteBrdReceiver: EARPIECE --> SPEAKER_PHONE");
				}
			}

		}

		// Called for every received action, including ones that changed nothing, so a callback can
		// compare newRoute with oldRoute.
		callback.onChangedAudioRoute(myApp.mAudioDevice, oldAudioDevice,hasChanged);
	}
	
	/**
	 * Sends a system-wide broadcast, not a local one, with both routes as serializable enum extras
	 * under NEW_ROUTE and OLD_ROUTE; a null context sends nothing.
	 */
	public static void sendBroadcast(Context context,AudioDevice newRoute, AudioDevice oldRoute){
		if (context==null){
			return;
		}
		Intent intent = new Intent(ACTION_INVOKED);
		intent.putExtra(NEW_ROUTE, newRoute);
		intent.putExtra(OLD_ROUTE, oldRoute);
		context.sendBroadcast(intent);
		}
	
	public void unregister()
	{
		this.context.unregisterReceiver(this);


	}
}
