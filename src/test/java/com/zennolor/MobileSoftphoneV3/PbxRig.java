package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;

import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.PbxServer;
import standin.SoftphoneServer;

/**
 * The PBX and softphone-server stand-ins on free loopback ports, with the app's account 101 pointed
 * at them as the settings screen stores it.
 */
final class PbxRig implements AutoCloseable {
    final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final PbxServer pbx;
    final SoftphoneServer server = new SoftphoneServer(0);

    PbxRig(String mprId, String user) throws Exception {
        pbx = new PbxServer(0, mprId, "101", "102", "103");
        pbx.start();
        server.start();
        String http = "http://127.0.0.1:" + server.getPort() + "/mobile/";
        prefs.edit().putString("sip1_user_name", user)
                .putString("sip1_domain", "127.0.0.1")
                .putString("sip1_domain_port", String.valueOf(pbx.getPort()))
                .putBoolean("sip1_enable_subaddress", false)
                .putString("sip_app_local_port", "0")
                .putString("pref_auth_server", http + "auth")
                .putString("pref_device_server", http + "device")
                .putString("pref_eula_server", http + "gdpr")
                .commit();
        // As the app reads the account when its process starts with these settings.
        app.selectUserInfo(0);
    }

    /** The state a successful licence check leaves, stored by the test alone. */
    PbxRig licensed() {
        String limit = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)
                .format(new Date(System.currentTimeMillis() + 86400000L));
        prefs.edit().putString("HASH_KEY", new CryptUtil().encrypt(app, "ALIAS_HASH_KEY", "HK-TEST"))
                .putString("AUTH_LIMIT", limit)
                .putBoolean("needAuth", false)
                .commit();
        return this;
    }

    /** A far end registered as another extension, driven by the test. */
    PortSipSdk farEnd(String extension, PortSipSdk.OnSipEventListener listener) {
        PortSipSdk sdk = new PortSipSdk();
        sdk.setOnSipEventListener(listener);
        sdk.initialize(0, 0);
        sdk.addAudioCodec(0);
        sdk.setUser(extension, extension, extension, "", "127.0.0.1", "127.0.0.1", pbx.getPort());
        sdk.registerServer(3600, 0);
        waitFor(() -> pbx.receivedMessages().stream().anyMatch(m -> m.startsWith("REGISTER") && m.contains("<sip:" + extension + "@")));
        idle();
        return sdk;
    }

    long countReceived(String start, String contains) {
        return pbx.receivedMessages().stream().filter(m -> m.startsWith(start) && m.contains(contains)).count();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        app.sdk.unInitialize();
        pbx.stop();
        server.stop();
    }
}
