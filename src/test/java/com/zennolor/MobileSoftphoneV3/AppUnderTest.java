package com.zennolor.MobileSoftphoneV3;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.portsip.PortSipSdk;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.PbxServer;
import standin.SoftphoneServer;

/** What the tests of the contacts, favorites and history screens share: the device a user has. */
final class AppUnderTest {
    private AppUnderTest() {
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds (at most about 10 s). */
    static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * A device whose user has granted every permission and agreed to the EULA. The app's database
     * adapters keep static handles, which would still point at an earlier test's files.
     */
    static void newDevice() throws Exception {
        for (Class<?> adapter : new Class<?>[]{CallLogDataDBAdapter.class, AppContactDBAdapter.class,
                AppContactDataDBAdapter.class, FavoritesDBAdapter.class}) {
            for (String name : new String[]{"dbHelper", "db"}) {
                Field field = adapter.getDeclaredField(name);
                field.setAccessible(true);
                field.set(null, null);
            }
        }
        DeviceContacts.PEOPLE.clear();
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        prefs().edit().putString("pref_eula_is_agreed",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date())).commit();
    }

    /**
     * The account 101 on the PBX stand-in, and the state a successful licence check leaves (test
     * code only: nothing in the app passes the check).
     */
    static void account(PbxServer pbx, SoftphoneServer server) {
        String http = "http://127.0.0.1:" + server.getPort() + "/mobile/";
        prefs().edit()
                .putString("sip1_user_name", "101")
                .putString("sip1_domain", "127.0.0.1")
                .putString("sip1_domain_port", String.valueOf(pbx.getPort()))
                .putBoolean("sip1_enable_subaddress", false)
                .putString("sip_app_local_port", "0")
                .putString("pref_auth_server", http + "auth")
                .putString("pref_device_server", http + "device")
                .putString("pref_eula_server", http + "gdpr")
                .putString("HASH_KEY", new CryptUtil().encrypt(app(), "ALIAS_HASH_KEY", "test-key"))
                .putString("AUTH_LIMIT", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.UK)
                        .format(new Date(System.currentTimeMillis() + 86400000L)))
                .putBoolean("needAuth", false)
                .commit();
    }

    /**
     * The far end of calls: extension 102 on the PBX stand-in. It answers every call and notes
     * the caller and its session in the list.
     */
    static PortSipSdk farEnd(PbxServer pbx, List<long[]> answered) throws InterruptedException {
        PortSipSdk far = new PortSipSdk();
        far.initialize(0, 0);
        far.setUser("102", "102", "102", "", "127.0.0.1", "127.0.0.1", pbx.getPort());
        far.addAudioCodec(0);
        boolean[] registered = {false};
        far.setOnSipEventListener((PortSipSdk.OnSipEventListener) Proxy.newProxyInstance(
                AppUnderTest.class.getClassLoader(), new Class<?>[]{PortSipSdk.OnSipEventListener.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("onRegisterResponse")) {
                        registered[0] = (Integer) args[0] == 200;
                    } else if (method.getName().equals("onIncomingCall")) {
                        far.answerCall((Long) args[0], false);
                        answered.add(new long[]{(Long) args[0]});
                    }
                    return null;
                }));
        far.registerServer(3600, 0);
        waitFor(() -> registered[0]);
        return far;
    }

    static View findByText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findByText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Picks the entry with this label (its padding aside) in the list dialog on top. */
    static void pickItem(String label) {
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().trim().equals(label)) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item \"" + label + "\"");
    }

    /** Taps the view showing this text in the dialog on top. */
    static void tapInDialog(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = findByText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in the dialog");
        }
        view.performClick();
        idle();
    }
}
