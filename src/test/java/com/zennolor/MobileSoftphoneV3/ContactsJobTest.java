package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.MobileSoftphoneV3.contacts.AppContactEditActivity;
import com.zennolor.MobileSoftphoneV3.contacts.ContactActivity;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsSelectActivity;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.SearchContactHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.PbxServer;
import standin.SoftphoneServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsJobTest {

    private static int listed(ListView list) {
        return list.getAdapter().getCount();
    }

    @Test
    public void deviceContactsAreListedSearchedCalledAndFollowTheDevice() throws Exception {
        newDevice();
        DeviceContacts.add(7, "Dana", "Device", new String[]{"0333334444:2", "203:1"}, "dana@example.org");
        DeviceContacts.add(8, "Erik", "Other", new String[]{"0344445555:2"});
        shadowOf(app()).denyPermissions(Manifest.permission.READ_CONTACTS);
        PbxServer pbx = new PbxServer(0, "MPR1", "101", "102");
        pbx.start();
        SoftphoneServer server = new SoftphoneServer(0);
        server.start();
        try {
            account(pbx, server);
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            assertTrue(waitFor(() -> app().getRegisterState() == 2));
            // The first start asks for the contacts; the user allows it.
            shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
            main.onRequestPermissionsResult(MainActivity.REQUEST_PERMISSION_READ_CONTACTS,
                    new String[]{Manifest.permission.READ_CONTACTS}, new int[]{PackageManager.PERMISSION_GRANTED});

            main.findViewById(R.id.navigation).findViewById(R.id.navigation_contacts).performClick();
            idle();
            main.findViewById(R.id.osContactsButton).performClick();
            ListView list = main.findViewById(R.id.vlContacts);
            assertEquals(2, listed(list));
            ((EditText) main.findViewById(R.id.searchWord)).setText("er");
            assertEquals(1, listed(list));
            ((EditText) main.findViewById(R.id.searchWord)).setText("");

            list.performItemClick(null, 0, 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            ContactActivity contact = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
            ListView info = contact.findViewById(R.id.lvContactInfo);
            assertEquals(3, info.getAdapter().getCount());
            info.performItemClick(null, 1, 1);
            idle();
            assertEquals("203", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
            pickItem(app().getString(R.string.audiocall));
            assertTrue(waitFor(() -> pbx.receivedMessages().stream().anyMatch(m -> m.startsWith("INVITE sip:203@"))));

            // A contact added on the device shows once the user is back in the app.
            controller.pause();
            DeviceContacts.add(9, "Fay", "Added", new String[]{"0355556666:2"});
            app().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
            idle();
            controller.resume();
            idle();
            assertEquals(3, listed(list));
        } finally {
            pbx.stop();
            server.stop();
        }
    }

    @Test
    public void aCallersNumberGoesToANewContactThenToAnExistingOneAndToFavorites() throws Exception {
        newDevice();
        HistoryJobTest.logCall(1, 3, "0355556666", 20);
        HistoryJobTest.logCall(1, 2, "0366667777", 10);
        MainActivity main = HistoryJobTest.openHistory();
        RecyclerView history = main.findViewById(R.id.lvHistory);

        // With no app contacts the swipe opens a new one holding the number.
        FavoritesJobTest.swipeRight(history, 0);
        AppContactEditActivity edit = Robolectric.buildActivity(AppContactEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("0366667777", ((TextView) edit.findViewById(R.id.etPhoneNo1)).getText().toString());
        ((EditText) edit.findViewById(R.id.etFirstName)).setText("Gina");
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        idle();
        assertEquals("Gina ", ((TextView) history.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvContacts)).getText().toString());

        // The other number joins her: "add to existing", then her row.
        FavoritesJobTest.swipeRight(history, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ContactsSelectActivity select = Robolectric.buildActivity(ContactsSelectActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView contacts = select.findViewById(R.id.vlAppContacts);
        idle();
        contacts.findViewHolderForAdapterPosition(0).itemView.performClick();
        edit = Robolectric.buildActivity(AppContactEditActivity.class, shadowOf(select).getNextStartedActivity()).setup().get();
        assertEquals("0355556666", ((TextView) edit.findViewById(R.id.etPhoneNo2)).getText().toString());
        assertTrue(shadowOf(edit).clickMenuItem(R.id.action_done));
        SearchContactHelper search = new SearchContactHelper(app());
        assertEquals("Gina ", search.getAppContactName(search.searchAppContactIdEqualTo("0355556666")));

        // A tap on a call offers it for a favorite slot.
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        pickItem(app().getString(R.string.favorites_add_to_favorites));
        RecyclerView slots = ShadowDialog.getLatestDialog().findViewById(R.id.vlSelectFavoriteDlg_Favorites);
        idle();
        slots.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llFavoritesLine).performClick();
        idle();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0355556666", new FavoritesDBAdapter(app()).open().getData(2).getDialNumber());
    }
}
