package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.neonankiti.android.support.design.widget.FlexibleBottomNavigationView;
import com.zennolor.MobileSoftphoneV3.contacts.AppContactEditActivity;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsSelectActivity;
import com.zennolor.MobileSoftphoneV3.data.AppContactDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.CallLogData;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.FavoritesDBAdapter;
import com.zennolor.MobileSoftphoneV3.data.SearchContactHelper;
import com.zennolor.MobileSoftphoneV3.util.MyNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /** A call's end as MyApplication writes it: the row, then the trim to the type's limit. */
    static void logCall(int type, int status, String number, int minutesAgo) {
        long start = System.currentTimeMillis() - minutesAgo * 60000L;
        CallLogData data = new CallLogData(0, type, status, number, "", new Date(start), new Date(start + 30000), 1);
        CallLogDataDBAdapter db = new CallLogDataDBAdapter(app());
        db.open();
        db.addCallLog(data);
        db.deleteOldestCallLog(data);
        db.close();
    }

    private static List<String> shownNumbers(MainActivity main, int tab) {
        main.findViewById(tab).performClick();
        idle();
        RecyclerView list = main.findViewById(R.id.lvHistory);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            numbers.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.tvNumber)).getText().toString());
        }
        return numbers;
    }

    static MainActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.navigation).findViewById(R.id.navigation_calllog).performClick();
        idle();
        return main;
    }

    @Test
    public void eachTabListsItsOwnCallsWithinItsOwnLimitAndTheMissedTabClearsTheBadge() throws Exception {
        newDevice();
        DeviceContacts.add(7, "Dana", "Device", new String[]{"203:2"});
        prefs().edit().putInt("num_incoming_log_max", 2).putInt("num_outgoing_log_max", 1).commit();
        logCall(1, 2, "201", 50);
        logCall(1, 3, "202", 40);
        logCall(1, 3, "203", 30);
        logCall(2, 1, "204", 20);
        logCall(2, 0, "205", 10);
        prefs().edit().putInt("NumMissedCall", 2).commit();
        new MyNotification(app()).displayNotification(10002, "Missed call", "Dana Device", new Intent(app(), MainActivity.class));

        MainActivity main = openHistory();
        FlexibleBottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(2, navigation.getBadge(R.id.navigation_calllog).getNumber());
        assertEquals(List.of("203", "202"), shownNumbers(main, R.id.incomingButton));
        RecyclerView list = main.findViewById(R.id.lvHistory);
        assertEquals("Dana Device", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvContacts)).getText().toString());
        assertEquals(List.of("205"), shownNumbers(main, R.id.outgoingButton));

        assertEquals(List.of("203", "202"), shownNumbers(main, R.id.missedcallButton));
        assertNull(navigation.getBadge(R.id.navigation_calllog));
        assertEquals(0, prefs().getInt("NumMissedCall", -1));
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(10002));
    }

    @Test
    public void aSwipeDeletesOneCallAndDeletingAllEmptiesEveryTab() throws Exception {
        newDevice();
        logCall(1, 2, "201", 30);
        logCall(1, 3, "202", 20);
        logCall(2, 1, "204", 10);
        MainActivity main = openHistory();
        assertEquals(List.of("202", "201"), shownNumbers(main, R.id.incomingButton));
        FavoritesJobTest.swipeLeft(main.findViewById(R.id.lvHistory), 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("201"), shownNumbers(main, R.id.incomingButton));

        main.findViewById(R.id.moreMenuHistoryButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.history_delete_all));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        for (int tab : new int[]{R.id.incomingButton, R.id.outgoingButton, R.id.missedcallButton}) {
            assertEquals(List.of(), shownNumbers(main, tab));
        }
    }
}
