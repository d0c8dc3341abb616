/*
 * Drives the app's SIP registration against the rig's servers. The tests cover a licensed account
 * registering with its hash key and push info, refusals for no licence, an unknown extension and a
 * PBX without an MPR id, and toggling offline and online from the status bar. They also cover
 * network loss and return, unregistering in the background with push on, waking by a push message
 * and a new token, and starting the service at boot. Each test builds its own rig and waits on the
 * register state or the PBX's received messages.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zennolor.MobileSoftphoneV3.receiver.StartupReceiver;
import com.zennolor.MobileSoftphoneV3.service.MyFcmListenerService;
import com.zennolor.MobileSoftphoneV3.service.PortSipService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    private PbxRig rig;

    @After
    public void stopServers() {
        // Each test assigns rig first, so close stops that test's servers.
        rig.close();
    }

    private MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int statusIcon(MainActivity main) {
        ImageView icon = main.findViewById(R.id.statusIcon);
        // The drawable's source resource id, compared with ic_online, ic_offline or
        // ic_network_disconnected.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void wholeChainRegistersWithTheHashKeyAndPushInfo() throws Exception {
        rig = new PbxRig("MPR1", "101").licensed();
        MainActivity main = startMain();
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);

        // The MPR1 given to the PBX ends up stored under pref_mprid.
        assertEquals("MPR1", rig.prefs.getString("pref_mprid", ""));
        // Exactly one OPTIONS carries the push header, while REGISTERs are only required to appear
        // at least once.
        assertEquals(1, rig.countReceived("OPTIONS", "X-Supported: Push"));
        assertTrue(rig.countReceived("REGISTER", "X-Info: HK-TEST") >= 1);
        assertTrue(rig.countReceived("REGISTER", "X-Push-Info: off") >= 1);
        // The first HTTP record holds the JSON the app sent, with the MPR id in it.
        assertTrue(rig.server.records().get(0).contains("\"mpr_id\":\"MPR1\""));
        // Idles before reading the icon so the screen has caught up with the register state.
        PbxRig.idle();
        assertEquals(R.drawable.ic_online, statusIcon(main));
        main.findViewById(R.id.button1).performClick();
        assertTrue(main.findViewById(R.id.buttonAudioCall).isEnabled());
    }

    @Test
    public void freshInstallIsRefusedByTheLicenceCheck() throws Exception {
        rig = new PbxRig("MPR1", "101");
        startMain();
        // Without licensed() the not-enough dialog appears, the state stays 0 and the PBX receives
        // no REGISTER at all.
        PbxRig.waitFor(() -> PbxRig.dialog(rig.app.getString(R.string.msg_not_enough_ak)) != null);
        assertEquals(0, rig.app.getRegisterState());
        assertEquals(0, rig.countReceived("REGISTER", ""));
    }

    @Test
    public void unknownExtensionGets404AndItsDialog() throws Exception {
        // Extension 105 is not among those the rig passes to the PBX, so the failed-register
        // dialog appears.
        rig = new PbxRig("MPR1", "105").licensed();
        startMain();
        PbxRig.waitFor(() -> PbxRig.dialog(rig.app.getString(R.string.msg_failed_register)) != null);
        assertEquals(0, rig.app.getRegisterState());
    }

    @Test
    public void pbxWithoutMprIdFailsWithNoMprId() throws Exception {
        rig = new PbxRig(null, "101").licensed();
        MainActivity main = startMain();
        TextView status = main.findViewById(R.id.dialpad_status);
        PbxRig.waitFor(() -> status.getText().toString().endsWith("(NO-MPRID)"));
        assertEquals(0, rig.app.getRegisterState());
        // No HTTP record at all, so with no MPR id the app never contacts the server.
        assertTrue(rig.server.records().isEmpty());
    }

    @Test
    public void statusTapTogglesOfflineWithExpiryZeroAndOnlineAgain() throws Exception {
        rig = new PbxRig("MPR1", "101").licensed();
        MainActivity main = startMain();
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);

        // State 0 is read right after the click without waiting, and the REGISTER with Expires: 0
        // is then awaited at the PBX.
        main.findViewById(R.id.statusIcon).performClick();
        assertEquals(0, rig.app.getRegisterState());
        PbxRig.waitFor(() -> rig.countReceived("REGISTER", "Expires: 0") == 1);
        assertEquals(R.drawable.ic_offline, statusIcon(main));

        // Tapping the title, not the icon, brings the account online again.
        main.findViewById(R.id.statusTitle).performClick();
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);
    }

    @Test
    public void networkLossGoesOfflineAndItsReturnRegistersAgain() throws Exception {
        rig = new PbxRig("MPR1", "101").licensed();
        MainActivity main = startMain();
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);
        ConnectivityManager cm = (ConnectivityManager) rig.app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null active network plus the connectivity broadcast makes a network loss, giving state
        // 0 and the disconnected icon.
        shadowOf(cm).setActiveNetworkInfo(null);
        rig.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PbxRig.idle();
        assertEquals(0, rig.app.getRegisterState());
        assertEquals(R.drawable.ic_network_disconnected, statusIcon(main));

        // A connected Wi-Fi network, announced by the same broadcast, makes the app register
        // again.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        rig.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);
        assertEquals(2, rig.app.connectedNetwork);
    }

    @Test
    public void withPushTheBackgroundUnregistersAndTheReturnRegistersSilently() throws Exception {
        rig = new PbxRig("MPR1", "101").licensed();
        rig.prefs.edit().putBoolean("pref_enable_incoming_push", true).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);

        // A pause followed at once by a resume, then 5 s of looper time, leaves state 2, so a
        // brief background does not unregister.
        controller.pause();
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, rig.app.getRegisterState());

        controller.pause();
        // With push on, 5 s in the background drops the state to 0 and sends one REGISTER with
        // Expires: 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, rig.app.getRegisterState());
        PbxRig.waitFor(() -> rig.countReceived("REGISTER", "Expires: 0") == 1);

        controller.resume();
        // isRegisterFromPause is already true as resume returns, before registration completes.
        assertTrue(rig.app.isRegisterFromPause);
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);
        // At least two REGISTERs say push is on, which fits the first registration and the one
        // after resume.
        assertTrue(rig.countReceived("REGISTER", "X-Push-Info: on") >= 2);
    }

    @Test
    public void pushWakesTheRegistrationAndNewTokenKeepsIt() throws Exception {
        rig = new PbxRig("MPR1", "101").licensed();
        MyFcmListenerService fcm = Robolectric.buildService(MyFcmListenerService.class).create().get();
        // An empty push message is enough to register without any activity, and isOnlineByPush
        // records that cause.
        fcm.onMessageReceived(new RemoteMessage(new Bundle()));
        PbxRig.waitFor(() -> rig.app.getRegisterState() == 2);
        assertTrue(rig.app.isOnlineByPush);

        // The count before the new token, so the wait below needs a later REGISTER.
        long registers = rig.countReceived("REGISTER", "");
        fcm.onNewToken("TOKEN-2");
        // The new token reaches the HTTP server, and a further REGISTER follows.
        PbxRig.waitFor(() -> rig.server.records().stream().anyMatch(r -> r.contains("\"token\":\"TOKEN-2\"")));
        PbxRig.waitFor(() -> rig.countReceived("REGISTER", "") > registers);
        PbxRig.idle();
        assertEquals(2, rig.app.getRegisterState());
    }

    @Test
    public void bootStartsTheServiceInTheForeground() throws Exception {
        rig = new PbxRig("MPR1", "101");
        // The receiver is called directly with a boot intent. The service it starts is only
        // recorded, so it is built from that intent.
        new StartupReceiver().onReceive(rig.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(rig.app).getNextStartedService();
        assertEquals(PortSipService.class.getName(), started.getComponent().getClassName());
        PortSipService service = Robolectric.buildService(PortSipService.class, started).create().startCommand(0, 1).get();
        // After create and a start command with flags 0 and start id 1, the service has posted a
        // foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
    }
}
