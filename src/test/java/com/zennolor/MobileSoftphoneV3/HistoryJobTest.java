/*
 * Checks the call history screen, with calls written straight into the call log database. logCall
 * adds a row and then trims the table to that call type's limit, as the app does when a call ends.
 * Limits set in preferences beforehand therefore decide which rows survive. openHistory opens
 * MainActivity on the history tab, and shownNumbers switches to the incoming, outgoing or missed
 * tab and reads back the numbers in list order. Other test classes reuse logCall and openHistory.
 */
package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.neonankiti.android.support.design.widget.FlexibleBottomNavigationView;
import com.zennolor.MobileSoftphoneV3.data.CallLogData;
import com.zennolor.MobileSoftphoneV3.data.CallLogDataDBAdapter;
import com.zennolor.MobileSoftphoneV3.util.MyNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryJobTest {

    /** The end of a call as MyApplication writes it: the row, then the trim to its type's limit. */
    static void logCall(int type, int status, String number, int minutesAgo) {
        // Long arithmetic: 20 minutes ago is now minus 1,200,000 ms, and the call ends 30 s after
        // it starts.
        long start = System.currentTimeMillis() - minutesAgo * 60000L;
        CallLogData data = new CallLogData(0, type, status, number, "", new Date(start), new Date(start + 30000), 1);
        CallLogDataDBAdapter db = new CallLogDataDBAdapter(app());
        db.open();
        db.addCallLog(data);
        db.deleteOldestCallLog(data);
        db.close();
    }

    static MainActivity openHistory() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tab(main, R.id.navigation_calllog);
        return main;
    }

    private static List<String> shownNumbers(MainActivity main, int historyTab) {
        // Selects the tab first; row() then reads each row, so the numbers come back in display
        // order.
        tap(main.findViewById(historyTab));
        RecyclerView list = main.findViewById(R.id.lvHistory);
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            numbers.add(text(row(list, i), R.id.tvNumber));
        }
        return numbers;
    }

    @Test
    public void eachTabListsItsOwnCallsWithinItsOwnLimitAndTheMissedTabClearsTheBadge() throws Exception {
        newDevice();
        DeviceContacts.add(7, "Dana", "Device", new String[]{"203:2"});
        // Limits of 2 incoming and 1 outgoing; each logCall trims as it goes, so 201 is dropped
        // when 203 is added, and 204 when 205 is added.
        prefs().edit().putInt("num_incoming_log_max", 2).putInt("num_outgoing_log_max", 1).commit();
        logCall(1, 2, "201", 50);
        logCall(1, 3, "202", 40);
        logCall(1, 3, "203", 30);
        logCall(2, 1, "204", 20);
        logCall(2, 0, "205", 10);
        // Two missed calls as MyApplication counts and notifies them.
        prefs().edit().putInt("NumMissedCall", 2).commit();
        // Notification id 10002, which the missed tab must cancel.
        new MyNotification(app()).displayNotification(10002, "Missed call", "Dana Device", new Intent(app(), MainActivity.class));

        MainActivity main = openHistory();
        FlexibleBottomNavigationView navigation = main.findViewById(R.id.navigation);
        // The badge number follows NumMissedCall.
        assertEquals(2, navigation.getBadge(R.id.navigation_calllog).getNumber());
        assertEquals(List.of("203", "202"), shownNumbers(main, R.id.incomingButton));
        // Row 0 is 203, which matches device contact Dana, so her device name is shown.
        assertEquals("Dana Device", text(row(main.findViewById(R.id.lvHistory), 0), R.id.tvContacts));
        assertEquals(List.of("205"), shownNumbers(main, R.id.outgoingButton));

        // Opening the missed tab clears the badge, sets the counter to 0 and cancels notification
        // 10002.
        assertEquals(List.of("203", "202"), shownNumbers(main, R.id.missedcallButton));
        assertNull(navigation.getBadge(R.id.navigation_calllog));
        assertEquals(0, prefs().getInt("NumMissedCall", -1));
        assertNull(shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10002));
    }

    @Test
    public void aSwipeDeletesOneCallAndDeletingAllEmptiesEveryTab() throws Exception {
        newDevice();
        logCall(1, 2, "201", 30);
        logCall(1, 3, "202", 20);
        logCall(2, 1, "204", 10);
        MainActivity main = openHistory();
        // Newest first: 202 was logged 20 minutes ago, 201 30 minutes ago.
        assertEquals(List.of("202", "201"), shownNumbers(main, R.id.incomingButton));
        // The row view is kept so it can be clicked after the swipe has removed its item.
        View swiped = row(main.findViewById(R.id.lvHistory), 0);
        FavoritesJobTest.swipeLeft(main.findViewById(R.id.lvHistory), 0);
        press(AlertDialog.BUTTON_POSITIVE);
        // A tap on the row while it slides out, before it has a position again, does nothing.
        swiped.performClick();
        assertEquals(List.of("201"), shownNumbers(main, R.id.incomingButton));

        main.findViewById(R.id.moreMenuHistoryButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the delete-all item; the dialog that follows is
        // then confirmed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.history_delete_all));
        press(AlertDialog.BUTTON_POSITIVE);
        for (int historyTab : new int[]{R.id.incomingButton, R.id.outgoingButton, R.id.missedcallButton}) {
            assertEquals(List.of(), shownNumbers(main, historyTab));
        }
    }
}
