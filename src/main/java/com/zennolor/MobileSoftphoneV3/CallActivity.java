/*
 * Shows and drives the screen of one call, found by the sessionId extra. Each button passes its
 * action to MyApplication, and the screen never changes call state itself. It redraws through
 * updateView when an AppStateChangedBroadcastReceiver message names its session, on resume, and
 * after the speaker toggle. updateView reads the Line from the application each time and finishes
 * the activity once no line holds the session. When the engine replaces the call, the activity
 * moves onto the new session id before redrawing. Transfer and add call hand the user over to
 * MainActivity and close this screen.
 */
package com.zennolor.MobileSoftphoneV3;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.portsip.PortSipEnumDefine.AudioDevice;
import com.zennolor.MobileSoftphoneV3.receiver.AppStateChangedBroadcastReceiver;
import com.zennolor.MobileSoftphoneV3.util.Line;
import com.zennolor.MobileSoftphoneV3.util.Ring;

/**
 * The call screen of one session. Its buttons follow the Line's real state, not only the "type"
 * extra: ringing (answer, answer with video, reject), outgoing (cancel) or connected (hang up,
 * hold, mute, speaker, DTMF keypad, transfer, add call). It closes when its call ends.
 */
public class CallActivity extends AppCompatActivity {

    private MyApplication myApp;
    /**
     * The session this screen follows, or -1 when the intent has none; with -1 currentLine finds
     * nothing and the first updateView closes the screen. The receiver callback replaces it when
     * the call is replaced.
     */
    private long sessionId;
    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts stop reaching a
     * destroyed screen.
     */
    private AppStateChangedBroadcastReceiver appStateReceiver;

    private TextView tvName;
    private TextView tvNumber;
    private TextView tvState;
    private View layoutIncoming;
    private View layoutTalking;
    private View layoutKeypad;
    private Button buttonAnswerVideo;
    private Button buttonCancel;
    private Button buttonHold;
    private Button buttonMute;
    private Button buttonSpeaker;
    private Button buttonTransfer;
    private Button buttonAddCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call);
        myApp = (MyApplication) getApplicationContext();
        Intent intent = getIntent();
        sessionId = intent.getLongExtra("sessionId", -1);
        myApp.debugLog(20, "CallActivity.onCreate(" + intent.getStringExtra("type") + ", " + sessionId + ")");

        tvName = findViewById(R.id.tvCallName);
        tvNumber = findViewById(R.id.tvCallNumber);
        tvState = findViewById(R.id.tvCallState);
        layoutIncoming = findViewById(R.id.layoutIncoming);
        layoutTalking = findViewById(R.id.layoutTalking);
        layoutKeypad = findViewById(R.id.layoutKeypad);
        buttonAnswerVideo = findViewById(R.id.buttonAnswerVideo);
        buttonCancel = findViewById(R.id.buttonCancelCall);
        buttonHold = findViewById(R.id.buttonHold);
        buttonMute = findViewById(R.id.buttonMute);
        buttonSpeaker = findViewById(R.id.buttonSpeaker);
        buttonTransfer = findViewById(R.id.buttonTransfer);
        buttonAddCall = findViewById(R.id.buttonAddCall);
        // The extras fill the labels at once; updateView then overwrites them with the Line's own
        // caller and name.
        tvName.setText(intent.getStringExtra("contactName"));
        tvNumber.setText(intent.getStringExtra("sip_address"));

        // The line is looked up at click time, so a replaced session is still answered, and
        // answerSessionCall ignores a null or no-longer-ringing line.
        findViewById(R.id.buttonAnswer).setOnClickListener(v -> myApp.answerSessionCall(currentLine(), false));
        buttonAnswerVideo.setOnClickListener(v -> myApp.answerSessionCall(currentLine(), true));
        findViewById(R.id.buttonReject).setOnClickListener(v -> myApp.rejectCall(sessionId));
        buttonCancel.setOnClickListener(v -> myApp.hangUp(sessionId));
        findViewById(R.id.buttonHangUp).setOnClickListener(v -> myApp.hangUp(sessionId));
        // Hold and mute toggle against the Line's current state rather than a value kept here; the
        // new label appears when the matching broadcast triggers updateView.
        buttonHold.setOnClickListener(v -> myApp.holdCall(sessionId, !currentLine().getHoldState()));
        buttonMute.setOnClickListener(v -> myApp.muteCall(sessionId, !currentLine().getMuteState()));
        // The toggle only switches between speaker and earpiece, so any other route goes to the
        // speaker. updateView is called directly because changeAudioDevice sends no broadcast.
        buttonSpeaker.setOnClickListener(v -> {
            myApp.changeAudioDevice(myApp.mAudioDevice == AudioDevice.SPEAKER_PHONE
                    ? AudioDevice.EARPIECE : AudioDevice.SPEAKER_PHONE, 0, true);
            updateView();
        });
        findViewById(R.id.buttonKeypad).setOnClickListener(v ->
                layoutKeypad.setVisibility(layoutKeypad.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        // The key listeners are attached once; updateView only shows or hides the keypad, so they
        // stay valid across redraws.
        setKeypadListener((ViewGroup) layoutKeypad);
        buttonTransfer.setOnClickListener(v -> {
            // While this is the consultation call of a pending transfer, the same button completes
            // it. Otherwise it holds this call, marks the transfer pending and leaves for the dial
            // pad to choose the target.
            if (myApp.isConsultationCall(sessionId)) {
                myApp.completeAttendedTransfer();
            } else {
                myApp.beginTransfer(sessionId);
                showDialpad();
            }
        });
        buttonAddCall.setOnClickListener(v -> {
            myApp.beginAddCall(sessionId);
            showDialpad();
        });

        appStateReceiver = AppStateChangedBroadcastReceiver.register(this, new AppStateChangedBroadcastReceiver.Callback() {
            @Override
            public void onChangedAppState(long callbackId, int state, String message, boolean isVideo) {
                // A replaced call arrives under the new id, with the old id as text. Adopting the
                // new id must come before the check below; otherwise updateView would look up the
                // old id, find no line and close the screen.
                if (state == AppStateChangedBroadcastReceiver.APPSTATE_INVITE_CHANGED_CALLER
                        && String.valueOf(sessionId).equals(message)) {
                    sessionId = callbackId;
                }
                if (callbackId == sessionId) {
                    updateView();
                }
            }
        });
        updateView();
    }

    /** Each key carries its DTMF code (0-9, 10 for *, 11 for #) as its tag. */
    private void setKeypadListener(ViewGroup group) {
        // Walks the keypad depth-first. A view without a tag gets no listener, and the code is
        // parsed once here, when the screen is built.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                setKeypadListener((ViewGroup) child);
            } else if (child.getTag() != null) {
                int code = Integer.parseInt(child.getTag().toString());
                child.setOnClickListener(v -> {
                    // The tone is played locally, then sendDtmf sends the code using the method
                    // chosen in settings.
                    Ring.getInstance(this).startDTMF(code);
                    myApp.sendDtmf(sessionId, code);
                });
            }
        }
    }

    private Line currentLine() {
        // Looked up anew on each call, so it returns null once the line is freed and follows a
        // replaced session.
        return myApp.findLineBySessionId(sessionId);
    }

    /** Holding or adding a call goes on at the dial pad, where the transfer and conference buttons are. */
    private void showDialpad() {
        // REORDER_TO_FRONT brings an existing MainActivity forward rather than starting another.
        // finish removes this screen while its call stays on hold.
        startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        finish();
    }

    private void updateView() {
        Line line = currentLine();
        // A freed or unknown session closes the screen; this is how the screen goes away after its
        // call ends.
        if (line == null) {
            finish();
            return;
        }
        tvNumber.setText(line.getCaller());
        tvName.setText(line.getCallerDisplayName());
        boolean ringing = line.getRecvCallState();
        boolean talking = line.getTalkState();
        layoutIncoming.setVisibility(ringing ? View.VISIBLE : View.GONE);
        buttonAnswerVideo.setVisibility(line.getVideoState() && myApp.getVideoCallAvailable() ? View.VISIBLE : View.GONE);
        buttonCancel.setVisibility(line.getOutgoingCallState() ? View.VISIBLE : View.GONE);
        layoutTalking.setVisibility(talking ? View.VISIBLE : View.GONE);
        // The keypad is only shown while talking, so it is collapsed while the call rings or is
        // being placed.
        if (!talking) {
            layoutKeypad.setVisibility(View.GONE);
        }
        // The first matching state wins: ringing, outgoing, local hold, remote hold, otherwise
        // talking. For example, a call held at both ends shows the local hold text.
        int state = ringing ? R.string.call_state_incoming
                : line.getOutgoingCallState() ? R.string.call_state_calling
                : line.getHoldState() ? R.string.call_state_hold
                : line.getRemoteHoldState() ? R.string.call_state_remote_hold : R.string.call_state_talking;
        tvState.setText(state);
        buttonHold.setText(line.getHoldState() ? R.string.call_resume : R.string.call_hold);
        buttonMute.setText(line.getMuteState() ? R.string.call_unmute : R.string.call_mute);
        buttonSpeaker.setText(myApp.mAudioDevice == AudioDevice.SPEAKER_PHONE ? R.string.call_speaker_off : R.string.call_speaker_on);
        boolean consultation = myApp.isConsultationCall(sessionId);
        buttonTransfer.setText(consultation ? R.string.call_complete_transfer : R.string.call_transfer);
        // Transfer stays enabled for the consultation call so it can be completed. Otherwise it,
        // like add call, is disabled while a transfer or a conference build is pending.
        buttonTransfer.setEnabled(consultation || !myApp.mTransferState && !myApp.isConferenceOperating);
        buttonAddCall.setEnabled(!myApp.mTransferState && !myApp.isConferenceOperating);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the screen on and shown over the lock screen while this call screen is in front.
        myApp.setScreenLock(this, true);
        updateView();
    }

    /**
     * Called on a call screen being closed while another remains: the video of the call that
     * remains is sent again.
     */
    public void reSettingVideo() {
        // getCurrentSession prefers the connected call that is not on hold, so its video is
        // resent.
        Line line = myApp.getCurrentSession();
        if (line != null) {
            myApp.getPortSIPSDK().sendVideo(line.getSessionId(), line.getVideoState());
        }
    }

    @Override
    protected void onDestroy() {
        appStateReceiver.unregister();
        super.onDestroy();
    }
}
