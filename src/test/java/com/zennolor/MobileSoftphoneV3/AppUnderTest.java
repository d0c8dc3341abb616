/*
 * Static helpers for Robolectric tests that drive the app as a user would. newDevice() prepares a
 * fresh state: it clears the static contact data, registers the contacts provider, grants
 * permissions and stores an agreement time. The tap helpers click a view and then idle the main
 * looper, so the click's effects are visible when they return. The dialog and popup pickers act on
 * whatever Robolectric reports as the latest dialog or popup, so each one must follow the action
 * that opened it. startedForResult drains the activity's record of started intents as it searches.
 */
package com.zennolor.MobileSoftphoneV3;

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


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

/** What the tests of the contacts, favorites and history screens share: a user's device and taps. */
final class AppUnderTest {

    /**
     * The cast only holds while the test application class is MyApplication.
     */
    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A device with its contacts provider, every permission granted and the EULA agreed.
     */
    static void newDevice() {
        PbxRig.newProcess();
        // The people and photos lists are static and survive from test to test, so they are
        // emptied here.
        DeviceContacts.PEOPLE.clear();
        DeviceContacts.PHOTOS.clear();
        // A latch with count 0 lets any await() on it return at once, so nothing waits for photos
        // unless a test installs a new latch.
        DeviceContacts.photosReady = new CountDownLatch(0);
        // Routes queries on the contacts authority to DeviceContacts for the rest of the test.
        Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CALL_PHONE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA);
        // commit() writes synchronously, so the value is stored before the test builds any
        // activity. Locale.UK keeps the digits ASCII whatever the default locale is.
        prefs().edit().putString("pref_eula_is_agreed",
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date())).commit();
    }

    static void tab(Activity main, int item) {
        // The search is limited to the navigation view, so an item id that also appears elsewhere
        // on screen cannot be clicked instead.
        main.findViewById(R.id.navigation).findViewById(item).performClick();
        idle();
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }

    static View row(RecyclerView list, int position) {
        // Idling first lets the RecyclerView bind its rows; a position that is still not laid out
        // gives a null holder and the call fails with a NullPointerException.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses a button of the dialog on top. */
    static void press(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Framework and AppCompat dialogs are separate classes, each with its own getButton; which
        // is a DialogInterface.BUTTON_* constant.
        tap(dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which));
    }

    /** Picks the entry with this label (its padding aside) in the list dialog on top. */
    static void pickItem(int label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            // Labels are trimmed because the items carry padding; the first item that matches is
            // clicked.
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
            // Every item whose id matches is clicked, because the loop does not stop at the first
            // match; the looper is idled once, after the loop.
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
        // Depth-first and pre-order: the root itself is returned when it matches, the first match
        // in child order wins, and null means no match.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        // The ViewGroup test sits in the loop condition, so a leaf view ends the search at once.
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
        // Each poll removes an entry, so intents for other actions that are passed over here are
        // gone for any later call; the loop ends and throws once the queue is empty.
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            if (action.equals(next.intent.getAction())) {
                return next.intent;
            }
        }
        throw new AssertionError("nothing started for " + action);
    }
}
