/*
 * Sets up servers for the app's SIP account: a PBX and an HTTP server are started on ports chosen
 * at bind time, and default preferences are written so the app's auth, device and EULA requests go
 * to the HTTP server and account 101 registers with the PBX. A test builds a rig first, which also
 * clears static state left by an earlier test. It may then mark the rig licensed, start
 * MainActivity, register far-end SDK instances and count what the PBX received. close must run
 * after each test. Static helpers pump the main looper and poll conditions, because server replies
 * are awaited over time rather than in one looper pass.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.receiver.PhoneCallReceiver;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.PbxServer;
import standin.SoftphoneServer;

/**
 * The PBX and softphone-server stand-ins on free loopback ports, with the app's account 101 pointed
 * at them as the settings screen stores it.
 */
final class PbxRig implements AutoCloseable {
    /**
     * The cast requires the application Robolectric creates to be MyApplication.
     */
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final PbxServer pbx;
    /**
     * Port 0 lets the server bind any free port, and getPort returns the one chosen, which the
     * URLs below embed.
     */
    final SoftphoneServer server = new SoftphoneServer(0);

    /** user null: no account is stored, the test enters one. */
    PbxRig(String mprId, String user) throws Exception {
        // Clears static handles from any earlier test before this rig writes preferences or starts
        // servers.
        newProcess();
        // The device's ringtone, as the media player finds it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Extensions 101, 102 and 103 are passed to the PBX. RegistrationTest's 404 case registers
        // 105, which is outside this list, and a null mprId is the NO-MPRID case.
        pbx = new PbxServer(0, mprId, "101", "102", "103");
        pbx.start();
        server.start();
        // The base is the loopback address, the HTTP server's port and the /mobile/ path, and
        // auth, device and gdpr are appended to it, so one server records every request of all
        // three kinds.
        String http = "http://127.0.0.1:" + server.getPort() + "/mobile/";
        // Written with commit, so the values are on disk before any activity or service of the
        // test reads them.
        prefs.edit().putString("sip_app_local_port", "0")
                .putString("pref_auth_server", http + "auth")
                .putString("pref_device_server", http + "device")
                .putString("pref_eula_server", http + "gdpr")
                .commit();
        // With a null user no account field is stored, so the test fills in the settings itself.
        // With a user, the domain and port point at this PBX and subaddress is off.
        if (user != null) {
            prefs.edit().putString("sip1_user_name", user)
                    .putString("sip1_domain", "127.0.0.1")
                    .putString("sip1_domain_port", String.valueOf(pbx.getPort()))
                    .putBoolean("sip1_enable_subaddress", false)
                    .commit();
            // As the app reads the account when its process starts with these settings.
            app.selectUserInfo(0);
        }
    }

    /**
     * Static state a new process starts without: the app's database adapters keep handles, the
     * FileProvider its paths, which would still point at an earlier test's files, and the phone-state
     * receiver its listener on an earlier test's telephony.
     */
    static void newProcess() {
        try {
            // If a library update renames any of these private fields, getDeclaredField throws and
            // every rig construction fails with the AssertionError below.
            Field paths = FileProvider.class.getDeclaredField("sCache");
            paths.setAccessible(true);
            ((Map<?, ?>) paths.get(null)).clear();
            // Each adapter keeps its helper and open database in static fields named dbHelper and
            // db, so an adapter missing from this list would keep what an earlier test left.
            for (Class<?> adapter : new Class<?>[]{CallLogDataDBAdapter.class, AppContactDBAdapter.class,
                    AppContactDataDBAdapter.class, FavoritesDBAdapter.class}) {
                Field helper = adapter.getDeclaredField("dbHelper");
                Field db = adapter.getDeclaredField("db");
                helper.setAccessible(true);
                db.setAccessible(true);
                // A null helper means the adapter was never opened in this process, so there is
                // nothing to close.
                if (helper.get(null) != null) {
                    ((net.sqlcipher.database.SQLiteOpenHelper) helper.get(null)).close();
                }
                // Both fields are nulled, so neither the closed helper nor its database object is
                // carried into the next test.
                helper.set(null, null);
                db.set(null, null);
            }
            Field listener = PhoneCallReceiver.class.getDeclaredField("listener");
            listener.setAccessible(true);
            listener.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field is a setup fault, so it fails the test rather than being ignored.
            throw new AssertionError(e);
        }
    }

    /** The state a successful licence check leaves, stored by the test alone. */
    PbxRig licensed() {
        // The limit is one day (86400000 ms) after now. Locale.UK keeps the digits and separators
        // independent of the machine's default locale, and Z writes a numeric zone offset.
        String limit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        // The hash key is stored encrypted under ALIAS_HASH_KEY. RegistrationTest then expects the
        // plain HK-TEST in the REGISTER's X-Info header.
        prefs.edit().putString("HASH_KEY", new CryptUtil().encrypt(app, "ALIAS_HASH_KEY", "HK-TEST"))
                .putString("AUTH_LIMIT", limit)
                .putBoolean("needAuth", false)
                .commit();
        // Returns this so that a call such as new PbxRig(...).licensed() chains.
        return this;
    }

    /** A far end registered as another extension, driven by the test. */
    PortSipSdk farEnd(String extension, PortSipSdk.OnSipEventListener listener) {
        // A second SDK instance in the same process acts as the extension. The extension string
        // fills the first three account fields, and both domain and server are the loopback
        // address with the PBX's port.
        PortSipSdk sdk = new PortSipSdk();
        sdk.setOnSipEventListener(listener);
        sdk.initialize(0, 0);
        sdk.addAudioCodec(0);
        sdk.setUser(extension, extension, extension, "", "127.0.0.1", "127.0.0.1", pbx.getPort());
        sdk.registerServer(3600, 0);
        // Registration is confirmed by the PBX having received a REGISTER containing
        // <sip:extension@, not by the listener, so the rig does not rely on the far end's register
        // callback.
        waitFor(() -> pbx.receivedMessages().stream().anyMatch(m -> m.startsWith("REGISTER") && m.contains("<sip:" + extension + "@")));
        // Pumps the main looper five times with short sleeps before handing back the registered
        // instance.
        idle();
        return sdk;
    }

    /** Records a far end's events, e.g. "incoming 3 sip:101@127.0.0.1", "remoteHold 3 true". */
    static final class Events implements PortSipSdk.OnSipEventListener {
        final List<String> log = new ArrayList<>();
        /**
         * -1 until a call comes in.
         */
        long session = -1;
        /**
         * -1 until a refer is received.
         */
        long referId = -1;

        boolean has(String prefix) {
            // count matches by startsWith, so "incoming" matches every incoming entry whatever its
            // session and caller, while "failed 404" matches only that status.
            return count(prefix) > 0;
        }

        long count(String prefix) {
            return log.stream().filter(e -> e.startsWith(prefix)).count();
        }

        public void onRegisterResponse(int statusCode, String reason) { log.add("register " + statusCode); }
        public void onOptionsResponse(int statusCode, String message) { log.add("options " + statusCode); }
        public void onIncomingCall(long sessionId, String caller, String callerDisplayName, boolean videoOffered) {
            session = sessionId;
            log.add("incoming " + sessionId + " " + caller);
        }
        public void onCallTrying(long sessionId) { log.add("trying " + sessionId); }
        public void onCallRinging(long sessionId) { log.add("ringing " + sessionId); }
        public void onCallAnswered(long sessionId, boolean video) { log.add("answered " + sessionId); }
        /**
         * Failures log the status code, not the session id.
         */
        public void onCallFailed(long sessionId, int statusCode, String reason) { log.add("failed " + statusCode); }
        public void onCallConnected(long sessionId) { log.add("connected " + sessionId); }
        public void onCallEnded(long sessionId) { log.add("ended " + sessionId); }
        /**
         * Logs only the held flag, as "remoteHold true" or "remoteHold false".
         */
        public void onRemoteHold(long sessionId, boolean held) { log.add("remoteHold " + held); }
        public void onReferReceived(long sessionId, long referId, String referTo) {
            // Kept so a test can answer the refer by its id.
            this.referId = referId;
            log.add("refer " + referTo);
        }
        public void onReferResponse(long sessionId, int statusCode) { log.add("referResponse " + statusCode); }
        public void onReferNotify(long sessionId, int statusCode) { log.add("referNotify " + statusCode); }
        public void onCallReplaced(long oldSessionId, long newSessionId, String caller) { log.add("replaced " + caller); }
    }

    /**
     * An empty contains string counts every message of that method, for example
     * countReceived("REGISTER", "") counts all REGISTERs.
     */
    long countReceived(String start, String contains) {
        return pbx.receivedMessages().stream().filter(m -> m.startsWith(start) && m.contains(contains)).count();
    }

    /** The app registered behind the licence check, on its main screen. */
    ActivityController<MainActivity> registeredMain() {
        // The licence goes first: without it the app shows the licence dialog and sends no
        // REGISTER, as freshInstallIsRefusedByTheLicenceCheck shows.
        licensed();
        // Microphone permission is granted before setup, so the activity does not find it missing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Waits for register state 2, the value RegistrationTest pairs with the online status
        // icon.
        waitFor(() -> app.getRegisterState() == 2);
        return controller;
    }

    /** The next activity of that class the app started, skipping others (permission screens). */
    static Intent started(Class<?> type) {
        // getNextStartedActivity removes each intent it returns, so skipped intents are gone for
        // later calls too. The method returns null once the queue runs out without a match.
        for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); intent != null;
             intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) {
            // Intents without a component, such as implicit share or camera actions, are skipped.
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /** The shown alert dialog with that message, or null. */
    static AlertDialog dialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // String.valueOf turns a null message into "null", so a dialog without a message is
            // compared instead of throwing.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    /**
     * Five rounds of looper idle and a 20 ms sleep, about 100 ms in all, let work finished outside
     * the looper post back to it.
     */
    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    /**
     * Checks once before pumping, then runs up to 250 rounds of idle and a 20 ms sleep, about 5 s
     * of sleeping. The test fails on a plain assertion if the condition is still false.
     */
    static void waitFor(BooleanSupplier condition) {
        boolean met = condition.getAsBoolean();
        for (int i = 0; i < 250 && !met; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
            met = condition.getAsBoolean();
        }
        assertTrue(met);
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag instead of swallowing it, and the wait loop goes on
            // regardless.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Called from each test's @After. Besides stopping both servers it releases the app's SIP
        // SDK, so the next test's rig starts with its own.
        app.sdk.unInitialize();
        pbx.stop();
        server.stop();
    }
}
