package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import standin.PbxServer;
import standin.SoftphoneServer;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {

    @Test
    public void favoriteEditedInSlot3IsCalledByALongPressOn3AndClearedBySwiping() throws Exception {
        newDevice();
        PbxServer pbx = new PbxServer(0, "MPR1", "101", "102");
        pbx.start();
        SoftphoneServer server = new SoftphoneServer(0);
        server.start();
        try {
            account(pbx, server);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(waitFor(() -> app().getRegisterState() == 2));

            main.findViewById(R.id.navigation).findViewById(R.id.navigation_favorites).performClick();
            idle();
            RecyclerView slots = main.findViewById(R.id.vlFavorites);
            assertEquals(9, slots.getAdapter().getItemCount());
            slots.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.llFavoritesLine).performClick();
            idle();
            androidx.appcompat.app.AlertDialog edit = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) edit.findViewById(R.id.favoriteEditDlg_name)).setText("Carol");
            ((EditText) edit.findViewById(R.id.favoriteEditDlg_dial_number)).setText("102");
            edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();

            main.findViewById(R.id.navigation).findViewById(R.id.navigation_dialpad).performClick();
            idle();
            assertTrue(main.findViewById(R.id.button3).performLongClick());
            assertTrue(waitFor(() -> pbx.receivedMessages().stream().anyMatch(m -> m.startsWith("INVITE sip:102@"))));
            app().hangUp(app().getCurrentSession().getSessionId());
            idle();

            // Swiping slot 3 left and confirming clears it: a long press on 3 then calls no one.
            main.findViewById(R.id.navigation).findViewById(R.id.navigation_favorites).performClick();
            idle();
            slots = main.findViewById(R.id.vlFavorites);
            idle();
            swipeLeft(slots, 2);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
            main.findViewById(R.id.navigation).findViewById(R.id.navigation_dialpad).performClick();
            idle();
            int invites = (int) pbx.receivedMessages().stream().filter(m -> m.startsWith("INVITE")).count();
            main.findViewById(R.id.button3).performLongClick();
            Thread.sleep(200);
            idle();
            assertEquals(invites, pbx.receivedMessages().stream().filter(m -> m.startsWith("INVITE")).count());
        } finally {
            pbx.stop();
            server.stop();
        }
    }

    static void swipeLeft(RecyclerView list, int position) {
        swipe(list, position, list.getWidth() - 10, 0);
    }

    static void swipeRight(RecyclerView list, int position) {
        swipe(list, position, 10, list.getWidth());
    }

    /** A finger drags the row across the list. */
    private static void swipe(RecyclerView list, int position, float from, float to) {
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + i * (to - from) / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
