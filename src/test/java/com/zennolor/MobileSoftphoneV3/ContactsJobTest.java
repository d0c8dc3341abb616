/*
 * Drives the contacts screens of MainActivity end to end under Robolectric. Device contacts come
 * from the DeviceContacts provider, while app contacts, their numbers and favorites are written
 * straight through the app's database adapters. Each test starts from newDevice(), seeds data and
 * opens the activity, then acts through taps, searches, menus and dialogs. It checks list counts,
 * stored rows and, where a PbxRig runs, the INVITE the rig counts. Activities started by the
 * screen under test are built by hand from the intent it leaves behind, so each step reads the
 * next started activity before building it.
 */
package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.contacts.AppContactActivity;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactEditActivity;
import com.zennolor.MobileSoftphoneV3.contacts.ContactActivity;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsSelectActivity;
import com.zennolor.MobileSoftphoneV3.data.AppContactDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.SearchContactHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    /**
     * Only the first test starts a rig; the others leave this null, so stop() closes it only when
     * it was set.
     */
    private PbxRig rig;

    @After
    public void stop() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void deviceContactsAreListedSearchedCalledAndFollowTheDevice() throws Exception {
        newDevice();
        // Dana has two numbers and one address, which later gives her detail list its three rows;
        // Erik has one number and no address.
        DeviceContacts.add(7, "Dana", "Device", new String[]{"0333334444:2", "203:1"}, "dana@example.org");
        DeviceContacts.add(8, "Erik", "Other", new String[]{"0344445555:2"});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        DeviceContacts.PHOTOS.put(7L, png.toByteArray());
        // A latch of one holds every photo read until it is counted down, so Dana's photo stays
        // pending while the list is filtered.
        DeviceContacts.photosReady = new CountDownLatch(1);
        // Denied before MainActivity starts, so the first start has to ask; the grant and the
        // result callback below play the user's answer.
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        rig = new PbxRig("MPR1", "101");
        ActivityController<MainActivity> controller = rig.registeredMain();
        MainActivity main = controller.get();
        // The first start asks for the contacts; the user allows it.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        main.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_READ_CONTACTS,
                new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

        tab(main, R.id.navigation_contacts);
        tap(main.findViewById(R.id.osContactsButton));
        ListView list = main.findViewById(R.id.vlContacts);
        assertEquals(2, list.getAdapter().getCount());
        // Child 1 is taken as Erik's row, so person is the picture his row shows before any photo
        // has arrived.
        Bitmap person = photo(list.getChildAt(1));
        ((EditText) main.findViewById(R.id.searchWord)).setText("er");
        // "er" matches only "Erik Other", so one row is left and the list reuses a row view for
        // it.
        assertEquals(1, list.getAdapter().getCount());
        // Dana's photo comes after her row has been reused for Erik: the row keeps his picture.
        idle();
        DeviceContacts.photosReady.countDown();
        // Polls up to 250 times at 20 ms, about 5 s, while the main looper has nothing queued,
        // giving the released photo read time to post its result before idle() runs it.
        for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        idle();
        // Erik's row, now child 0, must still show the bitmap captured from it earlier, not Dana's
        // late photo.
        assertSame(person, photo(list.getChildAt(0)));
        ((EditText) main.findViewById(R.id.searchWord)).setText("");

        list.performItemClick(null, 0, 0);
        ContactActivity contact = Robolectric.buildActivity(ContactActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView info = contact.findViewById(R.id.lvContactInfo);
        // Dana's two numbers plus one address give three rows; item 1 is her second number, 203,
        // which the audio call must dial.
        assertEquals(3, info.getAdapter().getCount());
        info.performItemClick(null, 1, 1);
        idle();
        pickItem(R.string.audiocall);
        // Blocks until the rig's count of received INVITEs for 203 is above zero.
        PbxRig.waitFor(() -> rig.countReceived("INVITE sip:203@", "") > 0);

        // A contact added on the device is listed once the user is back in the app.
        controller.pause();
        // Fay is added while MainActivity is paused; notifyChange signals the contacts URI, and
        // after resume the list holds Dana, Erik and Fay.
        DeviceContacts.add(9, "Fay", "Added", new String[]{"0355556666:2"});
        app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        idle();
        controller.resume();
        idle();
        assertEquals(3, list.getAdapter().getCount());
    }

    /**
     * Reads the bitmap shown in a row's ivContacts view; the casts throw ClassCastException if the
     * view or its drawable is of another type.
     */
    private static Bitmap photo(View row) {
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.ivContacts)).getDrawable()).getBitmap();
    }

    @Test
    public void appContactsAreSearchedDeletedOneOrAllAndStopAtTheirLimit() throws Exception {
        newDevice();
        // Caps app contacts at three, exactly the number seeded below, so the add button later
        // refuses.
        prefs().edit().putInt("num_appcontacts_max", 3).commit();
        AppContactDBAdapter contacts = new AppContactDBAdapter(app()).open();
        AppContactDataDBAdapter numbers = new AppContactDataDBAdapter(app()).open();
        for (String name : new String[]{"Anna", "Ben", "Cleo"}) {
            // Each contact gets one number row, so the number table's count follows the contact
            // count: 3, then 2 after one delete, then 0.
            numbers.addContactData(contacts.addContact(name, "Doe", "", "", "", ""), 1, "0301" + name.length(), "");
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        tab(main, R.id.navigation_contacts);
        RecyclerView list = main.findViewById(R.id.vlAppContacts);
        assertEquals(3, list.getAdapter().getItemCount());
        // Anna's row view is kept from the unfiltered list so it can be clicked after the search
        // has changed the adapter.
        View annasRow = row(list, 0);
        ((EditText) main.findViewById(R.id.searchWord)).setText("b");
        // "b" matches only "Ben Doe".
        assertEquals(1, list.getAdapter().getItemCount());
        // Anna's row, tapped before the filtered list is laid out again, opens nothing.
        Intent lastStarted = shadowOf(main).peekNextStartedActivity();
        annasRow.performClick();
        // The peeked intent is unchanged, so the stale row started no activity.
        assertSame(lastStarted, shadowOf(main).peekNextStartedActivity());
        // The limit counts every contact, not only those the search word shows.
        tap(main.findViewById(R.id.addAppContactButton));
        assertEquals(app().getString(R.string.contacts_message_unable_add_new_contact),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        ((EditText) main.findViewById(R.id.searchWord)).setText("");

        // With the search cleared, row 0 is Anna; MainActivity is paused while her activity runs,
        // and its resume then shows the list after the delete.
        tap(row(list, 0));
        controller.pause();
        AppContactActivity anna = Robolectric.buildActivity(AppContactActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertTrue(shadowOf(anna).clickMenuItem(R.id.action_delete));
        // Confirms the delete dialog; the contact activity then finishes.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(anna.isFinishing());
        controller.resume();
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, numbers.getCount());

        tap(main.findViewById(R.id.moreMenuAppContactButton));
        // Delete all, once confirmed, empties both the contact list and the number table.
        pickPopupItem(R.id.app_contact_delete_all);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, numbers.getCount());
    }

    @Test
    public void aCallersNumberGoesToANewContactThenToAnExistingOneAndToFavorites() throws Exception {
        newDevice();
        // 0355556666 was called twenty minutes ago and 0366667777 ten minutes ago; history shows
        // the newer one as row 0.
        HistoryJobTest.logCall(1, 3, "0355556666", 20);
        HistoryJobTest.logCall(1, 2, "0366667777", 10);
        MainActivity main = HistoryJobTest.openHistory();
        RecyclerView history = main.findViewById(R.id.lvHistory);

        // With no app contacts the swipe opens a new one holding the number.
        FavoritesJobTest.swipeRight(history, 0);
        // The right swipe on row 0 left an intent for AppContactEditActivity with that number in
        // the first phone field.
        AppContactEditActivity edit = Robolectric.buildActivity(AppContactEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("0366667777", text(edit.getWindow().getDecorView(), R.id.etPhoneNo1));
        ((EditText) edit.findViewById(R.id.etFirstName)).setText("Gina");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        idle();
        // Saved with an empty family name, the contact's name reads "Gina " in history row 0.
        assertEquals("Gina ", text(row(history, 0), R.id.tvContacts));

        // The other number joins her: "add to existing", then her row.
        FavoritesJobTest.swipeRight(history, 1);
        // The negative button of the dialog this swipe opens leads to the contact picker.
        press(AlertDialog.BUTTON_NEGATIVE);
        ContactsSelectActivity select = Robolectric.buildActivity(ContactsSelectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Gina is the only app contact, so row 0 is hers; her edit screen opens with the new
        // number in the second phone field.
        tap(row(select.findViewById(R.id.vlAppContacts), 0));
        edit = Robolectric.buildActivity(AppContactEditActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        assertEquals("0355556666", text(edit.getWindow().getDecorView(), R.id.etPhoneNo2));
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        SearchContactHelper search = new SearchContactHelper(app());
        // An exact-match lookup of the number returns Gina's id, and her name is read from that
        // id.
        assertEquals("Gina ", search.getAppContactName(search.searchAppContactIdEqualTo("0355556666")));

        // A tap on a call offers its number for a favorite slot.
        tap(row(history, 1));
        pickItem(R.string.favorites_add_to_favorites);
        // Slot index 1 in the picker, once confirmed, is read back as favorite 2.
        tapSlot(ShadowDialog.getLatestDialog().findViewById(R.id.vlSelectFavoriteDlg_Favorites), 1);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("0355556666", new FavoritesDBAdapter(app()).open().getData(2).getDialNumber());
    }
}
