package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.portsip.PortSipSdk;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.util.CryptUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import standin.PbxServer;
import standin.SoftphoneServer;

/** What the tests of the contacts, favorites and history screens share: a user's device and taps. */
final class AppUnderTest {
    static PbxServer pbx;
    private static SoftphoneServer server;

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
     * A device with its contacts provider, every permission granted and the EULA agreed. The app's
     * database adapters keep static handles that would still point at an earlier test's files.
     */
    static void newDevice() throws Exception {
        for (Class<?> adapter : new Class<?>[]{CallLogDataDBAdapter.class, AppContactDBAdapter.class,
                AppContactDataDBAdapter.class, FavoritesDBAdapter.class}) {
            Field helper = adapter.getDeclaredField("dbHelper");
            Field db = adapter.getDeclaredField("db");
            helper.setAccessible(true);
            db.setAccessible(true);
            if (helper.get(null) != null) {
                ((net.sqlcipher.database.SQLiteOpenHelper) helper.get(null)).close();
            }
            helper.set(null, null);
            db.set(null, null);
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
     * The PBX (extensions 101 and 102) and softphone-server stand-ins, the account 101, and the
     * state a successful licence check leaves (test code only: nothing in the app passes it).
     */
    static void servers() throws Exception {
        pbx = new PbxServer(0, "MPR1", "101", "102");
        pbx.start();
        server = new SoftphoneServer(0);
        server.start();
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

    static void stopServers() {
        if (pbx != null) {
            pbx.stop();
            server.stop();
            pbx = null;
        }
    }

    /** The dial pad once the app has registered behind the licence check. */
    static ActivityController<MainActivity> registeredMain() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(waitFor(() -> app().getRegisterState() == 2));
        return main;
    }

    static boolean invited(String number) throws Exception {
        return waitFor(() -> pbx.receivedMessages().stream().anyMatch(m -> m.startsWith("INVITE sip:" + number + "@")));
    }

    /** The far end of calls, extension 102: it answers every call and notes its session. */
    static PortSipSdk farEnd(List<Long> answered) throws Exception {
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
                        answered.add((Long) args[0]);
                    }
                    return null;
                }));
        far.registerServer(3600, 0);
        assertTrue(waitFor(() -> registered[0]));
        return far;
    }

    static void tab(Activity main, int item) {
        main.findViewById(R.id.navigation).findViewById(item).performClick();
        idle();
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }

    static View row(RecyclerView list, int position) {
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        tap(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
    }

    /** Picks the entry with this label (its padding aside) in the list dialog on top. */
    static void pickItem(int label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().trim().equals(app().getString(label))) {
                shadowOf(dialog).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + app().getString(label));
    }

    /** Picks an item of the popup menu on top. */
    static void pickPopupItem(int id) {
        ListView menu = find(shadowOf(app()).getLatestPopupWindow().getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /** Taps a favorite slot in a slot list. */
    static void tapSlot(RecyclerView slots, int position) {
        tap(row(slots, position).findViewById(R.id.llFavoritesLine));
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The activity started for a result with this action (the record is kept for the whole app). */
    static Intent startedForResult(Activity activity, String action) {
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }
}
