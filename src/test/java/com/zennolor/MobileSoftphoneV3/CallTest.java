/*
 * End-to-end call tests with the app registered as 101 and PortSipSdk instances registered as far
 * ends 102 and, in some tests, 103. Every test registers both ends in @Before and shuts them down
 * in @After. The app is driven by clicking its views, with dial pad digits found by resource name.
 * The far ends act through SDK calls, and their reactions are read from PbxRig.Events strings.
 * Each step waits on one of those strings or on app state through PbxRig.waitFor. A call screen is
 * not taken from the running app: callScreen waits for the CallActivity intent, checks its type
 * extra and builds the activity from it.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.neonankiti.android.support.design.widget.FlexibleBottomNavigationView;
import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.receiver.CellPhoneStatusChangedReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private PbxRig rig;
    /**
     * Events seen by far end 102; tests check them with has() and count() and read session and
     * referId from them.
     */
    private final PbxRig.Events far = new PbxRig.Events();
    private PortSipSdk farSdk;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;

    @Before
    public void registerBothEnds() throws Exception {
        rig = new PbxRig("MPR1", "101");
        // The controller is kept so tests can pause and resume MainActivity later.
        mainController = rig.registeredMain();
        main = mainController.get();
        farSdk = rig.farEnd("102", far);
    }

    @After
    public void stopServers() {
        // The far end is shut down first, then the rig is closed.
        farSdk.unInitialize();
        rig.close();
    }

    private void dial(String number) {
        for (char digit : number.toCharArray()) {
            // Each character is turned into an id name, so "102" clicks button1, button0 and
            // button2. A character without such an id gives 0, findViewById returns null and the
            // click throws.
            int id = main.getResources().getIdentifier("button" + digit, "id", main.getPackageName());
            main.findViewById(id).performClick();
        }
    }

    private CallActivity callScreen(String type) {
        // A one-element array lets the waitFor lambda store the intent it finds, since a lambda
        // cannot assign a local variable.
        Intent[] intent = new Intent[1];
        PbxRig.waitFor(() -> (intent[0] = PbxRig.started(CallActivity.class)) != null);
        // The type extra tells the call screens apart: MakeCall for a dialled call, IncomingCall
        // for a ringing one, Talking when returning to a connected call.
        assertEquals(type, intent[0].getStringExtra("type"));
        return Robolectric.buildActivity(CallActivity.class, intent[0]).setup().get();
    }

    private static String state(CallActivity call) {
        return ((TextView) call.findViewById(R.id.tvCallState)).getText().toString();
    }

    /** 101 dials 102 on the dial pad and 102 answers. */
    private CallActivity talkTo102() {
        dial("102");
        main.findViewById(R.id.buttonAudioCall).performClick();
        CallActivity call = callScreen("MakeCall");
        assertEquals(call.getString(R.string.call_state_calling), state(call));
        PbxRig.waitFor(() -> far.has("incoming"));
        farSdk.answerCall(far.session, false);
        PbxRig.waitFor(() -> state(call).equals(call.getString(R.string.call_state_talking)));
        return call;
    }

    @Test
    public void dialledCallIsAnsweredHungUpAndLoggedAsOutgoingConnected() {
        CallActivity call = talkTo102();
        call.findViewById(R.id.buttonHangUp).performClick();
        // Both conditions must hold: the far end has seen the call end and the call screen is
        // finishing.
        PbxRig.waitFor(() -> far.has("ended") && call.isFinishing());

        main.findViewById(R.id.navigation).findViewById(R.id.navigation_calllog).performClick();
        PbxRig.idle();
        // The outgoing filter leaves one row; its ic_call_made icon marks a dialled call that
        // connected.
        main.findViewById(R.id.outgoingButton).performClick();
        PbxRig.idle();
        RecyclerView history = main.findViewById(R.id.lvHistory);
        assertEquals(1, history.getAdapter().getItemCount());
        View row = history.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("102", ((TextView) row.findViewById(R.id.tvNumber)).getText().toString());
        ImageView status = row.findViewById(R.id.ivStatus);
        assertEquals(R.drawable.ic_call_made, shadowOf(status.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void incomingCallsAreAnsweredRejectedOrMissed() {
        // The far end calls the app's account directly at the loopback address.
        long first = farSdk.call("sip:101@127.0.0.1", false);
        CallActivity call = callScreen("IncomingCall");
        call.findViewById(R.id.buttonAnswer).performClick();
        // The session id in the awaited string ties the answer to this call and not a later one.
        PbxRig.waitFor(() -> far.has("answered " + first));
        assertEquals(call.getString(R.string.call_state_talking), state(call));
        farSdk.hangUp(first);
        PbxRig.waitFor(call::isFinishing);

        farSdk.call("sip:101@127.0.0.1", false);
        callScreen("IncomingCall").findViewById(R.id.buttonReject).performClick();
        // Rejecting makes the far end see the call fail with status 486.
        PbxRig.waitFor(() -> far.has("failed 486"));

        // This third call is never answered: the far end hangs up once the app has a session,
        // which must count as one missed call, post notification 10002 and set a badge of 1 on the
        // history tab.
        long missed = farSdk.call("sip:101@127.0.0.1", false);
        PbxRig.waitFor(() -> rig.app.existSession());
        farSdk.hangUp(missed);
        PbxRig.waitFor(() -> !rig.app.existSession());
        assertEquals(1, rig.prefs.getInt("NumMissedCall", 0));
        NotificationManager notifications = (NotificationManager) rig.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(10002));
        FlexibleBottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(1, navigation.getBadge(R.id.navigation_calllog).getNumber());
    }

    @Test
    public void talkingControlsHoldAndSendDtmfByInfo() {
        // The value "1" is the method this test pairs with INFO requests that carry the digit.
        rig.prefs.edit().putString("pref_select_dtmf_method", "1").commit();
        CallActivity call = talkTo102();
        // A cellular call going off hook must put 102 on hold, and the idle state must take it off
        // hold again.
        CellPhoneStatusChangedReceiver.sendBroadcast(rig.app, CellPhoneStatusChangedReceiver.STATE_ONCALL);
        PbxRig.waitFor(() -> far.has("remoteHold true"));
        CellPhoneStatusChangedReceiver.sendBroadcast(rig.app, CellPhoneStatusChangedReceiver.STATE_IDLE);
        PbxRig.waitFor(() -> far.has("remoteHold false"));

        call.findViewById(R.id.buttonHold).performClick();
        // The cellular hold already produced one "remoteHold true" and one sendonly INVITE, so the
        // hold button brings each count to 2.
        PbxRig.waitFor(() -> far.count("remoteHold true") == 2);
        assertEquals(call.getString(R.string.call_state_hold), state(call));
        assertEquals(2, rig.countReceived("INVITE", "mode=sendonly"));

        call.findViewById(R.id.buttonKeypad).performClick();
        // Keypad keys are found by tag, so "5" is the key sending digit 5.
        call.findViewById(R.id.layoutKeypad).findViewWithTag("5").performClick();
        PbxRig.waitFor(() -> rig.countReceived("INFO", "Signal=5") == 1);
    }

    @Test
    public void blindTransferSendsReferToTheHeldParty() {
        CallActivity call = talkTo102();
        call.findViewById(R.id.buttonTransfer).performClick();
        // The transfer button closes the call screen at once and puts 102 on hold.
        assertTrue(call.isFinishing());
        PbxRig.waitFor(() -> far.has("remoteHold true"));
        // Pausing and resuming runs MainActivity's resume again with the transfer under way,
        // before its transfer buttons are checked.
        mainController.pause().resume();
        View blind = main.findViewById(R.id.buttonTransferCall);
        assertEquals(View.VISIBLE, blind.getVisibility());

        dial("103");
        blind.performClick();
        // A blind transfer sends 102 a REFER to 103 at loopback, after which both transfer flags
        // must be cleared.
        PbxRig.waitFor(() -> far.has("refer sip:103@127.0.0.1"));
        assertTrue(!rig.app.mTransferState && !rig.app.isTransferOperating);
    }

    @Test
    public void attendedTransferCompletesFromTheConsultationCall() {
        PbxRig.Events far103 = new PbxRig.Events();
        PortSipSdk sdk103 = rig.farEnd("103", far103);
        CallActivity call = talkTo102();
        call.findViewById(R.id.buttonTransfer).performClick();
        mainController.pause().resume();
        dial("103");
        main.findViewById(R.id.buttonAttendedTransferCall).performClick();
        CallActivity consultation = callScreen("MakeCall");
        PbxRig.waitFor(() -> far103.has("incoming"));
        sdk103.answerCall(far103.session, false);
        // Once the consultation call with 103 is talking, its transfer button reads "complete
        // transfer".
        PbxRig.waitFor(() -> state(consultation).equals(call.getString(R.string.call_state_talking)));
        Button complete = consultation.findViewById(R.id.buttonTransfer);
        assertEquals(call.getString(R.string.call_complete_transfer), complete.getText().toString());

        complete.performClick();
        PbxRig.waitFor(() -> far.has("refer sip:103@127.0.0.1"));
        // 102 accepts the REFER; the test ends when 103 sees its call replaced and the app holds
        // no session.
        farSdk.acceptRefer(far.referId);
        PbxRig.waitFor(() -> far103.has("replaced") && !rig.app.existSession());
        sdk103.unInitialize();
    }

    @Test
    public void addedCallJoinsTheHeldOneInAConference() {
        PbxRig.Events far103 = new PbxRig.Events();
        PortSipSdk sdk103 = rig.farEnd("103", far103);
        CallActivity call = talkTo102();
        call.findViewById(R.id.buttonAddCall).performClick();
        // Adding a call puts 102 on hold; once 103 answers, 102 must come off hold, with the
        // conference flag cleared and the app still talking.
        PbxRig.waitFor(() -> far.has("remoteHold true"));
        mainController.pause().resume();
        dial("103");
        main.findViewById(R.id.buttonAudioCall).performClick();
        PbxRig.waitFor(() -> far103.has("incoming"));
        sdk103.answerCall(far103.session, false);
        PbxRig.waitFor(() -> far.has("remoteHold false"));
        assertTrue(!rig.app.isConferenceOperating && rig.app.isTalking());
        sdk103.unInitialize();
    }

    @Test
    public void emergencyNumberGoesThroughThePbxOrFallsBackToCellular() {
        shadowOf(rig.app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Typing 110 brings up the emergency choice without pressing call; picking the PBX must
        // send exactly one INVITE for 110.
        dial("110");
        PbxRig.idle();
        DialpadFragment.EmergencyCallDialogFragment choice = (DialpadFragment.EmergencyCallDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("EmergencyCallDialogFragment");
        choice.getDialog().findViewById(R.id.selectPbx).performClick();
        PbxRig.waitFor(() -> rig.countReceived("INVITE sip:110@", "") == 1);

        // A long press on backspace is expected to clear the dial string before 119 is typed.
        main.findViewById(R.id.buttonBackspace).performLongClick();
        dial("119");
        PbxRig.idle();
        // No option is picked for 119; moving the main looper's clock on by 11 seconds must make
        // the app place a cellular call to tel:119.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        TelecomManager telecom = (TelecomManager) rig.app.getSystemService(Context.TELECOM_SERVICE);
        assertEquals("tel:119", shadowOf(telecom).getLastOutgoingCall().address.toString());
    }

    @Test
    public void cancellingTransferOrAddedCallReturnsToTalking() {
        CallActivity call = talkTo102();
        call.findViewById(R.id.buttonTransfer).performClick();
        mainController.pause().resume();
        main.findViewById(R.id.buttonCancelTransferCall).performClick();
        PbxRig.waitFor(() -> far.has("remoteHold false"));
        // Cancelling must bring back a call screen of type Talking with 102 off hold.
        call = callScreen("Talking");
        assertEquals(call.getString(R.string.call_state_talking), state(call));

        call.findViewById(R.id.buttonAddCall).performClick();
        mainController.pause().resume();
        // While a call is being added, the video call button must be gone.
        assertEquals(View.GONE, main.findViewById(R.id.buttonVideoCall).getVisibility());
        main.findViewById(R.id.buttonCancelTransferCall).performClick();
        assertEquals(call.getString(R.string.call_state_talking), state(callScreen("Talking")));
    }

    @Test
    public void withoutTheMicrophoneTheCallButtonsOnlyWarn() {
        // Without RECORD_AUDIO, both call buttons must only show the permission dialog; no session
        // starts and the dialled digits stay.
        shadowOf(rig.app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        dial("102");
        main.findViewById(R.id.buttonAudioCall).performClick();
        main.findViewById(R.id.buttonVideoCall).performClick();
        PbxRig.idle();
        assertNotNull(PbxRig.dialog(main.getString(R.string.permission_cannot_use_function_dialog_message_start_call)));
        assertFalse(rig.app.existSession());
        assertEquals("102", ((TextView) main.findViewById(R.id.dialString)).getText().toString());
    }

    @Test
    public void eachCellularCallStateReachesTheAppOnce() {
        List<Integer> states = new ArrayList<>();
        CellPhoneStatusChangedReceiver.register(rig.app, states::add);
        // The two broadcasts and whatever states they produce are discarded, so only the later
        // change is counted.
        rig.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        rig.app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        PbxRig.idle();
        states.clear();
        shadowOf((TelephonyManager) rig.app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        PbxRig.idle();
        // One change to off hook must reach the listener exactly once, as STATE_ONCALL.
        assertEquals(List.of(CellPhoneStatusChangedReceiver.STATE_ONCALL), states);
    }

    @Test
    public void telLinkAsksThenDialsOnceRegistered() {
        // A dial request without a number leaves the dial pad as it is.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_DIAL)).setup();
        // The app is taken offline before the tel: link arrives; accepting the dialog that names
        // 102 must still make 102 ring, so the call goes out once the app has registered again.
        rig.app.offline();
        main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("tel:102"))).setup().get();
        PbxRig.dialog("102").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PbxRig.waitFor(() -> far.has("incoming"));
        assertEquals("MakeCall", PbxRig.started(CallActivity.class).getStringExtra("type"));
    }
}
