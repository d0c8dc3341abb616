/*
 * Runs the favorites job against a PbxRig. A favorite saved in slot 3 is dialed by a long press on
 * dial-pad key 3, but only once the microphone permission is granted, and it is no longer dialed
 * after the slot is swiped clear. swipeLeft and swipeRight are shared with other tests. Both feed
 * swipe, which sends a full touch gesture through the RecyclerView and then advances the main
 * looper, so swipe handling and any dialog it opens are done before the caller goes on.
 */
package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.portsip.PortSipSdk;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FavoritesJobTest {

    /**
     * Set once the test starts a rig; stop() closes it after the test.
     */
    private PbxRig rig;

    @After
    public void stop() {
        if (rig != null) {
            rig.close();
        }
    }

    @Test
    public void favoriteEditedInSlot3IsCalledByALongPressOn3AndClearedBySwiping() throws Exception {
        newDevice();
        rig = new PbxRig("MPR1", "101");
        MainActivity main = rig.registeredMain().get();
        tab(main, R.id.navigation_favorites);
        RecyclerView slots = main.findViewById(R.id.vlFavorites);
        // Nine slots; index 2 is slot 3, the one key 3 dials.
        assertEquals(9, slots.getAdapter().getItemCount());
        tapSlot(slots, 2);
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.favoriteEditDlg_name)).setText("Carol");
        ((EditText) edit.findViewById(R.id.favoriteEditDlg_dial_number)).setText("102");
        press(AlertDialog.BUTTON_POSITIVE);

        PbxRig.Events events = new PbxRig.Events();
        // A far-end endpoint for 102 whose events are recorded in events.log.
        PortSipSdk far = rig.farEnd("102", events);
        tab(main, R.id.navigation_dialpad);
        // Without the microphone a long press only warns.
        shadowOf(app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(main.findViewById(R.id.button3).performLongClick());
        idle();
        assertFalse(app().existSession());
        press(AlertDialog.BUTTON_POSITIVE);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(main.findViewById(R.id.button3).performLongClick());
        // Done only when the rig has counted an INVITE for 102 and the far end has logged an
        // incoming call from 101.
        PbxRig.waitFor(() -> rig.countReceived("INVITE sip:102@", "") > 0 && events.log.stream().anyMatch(e -> e.startsWith("incoming") && e.contains(" sip:101@")));
        // Hangs up, so that existSession() below reflects only the last long press.
        app().hangUp(app().getCurrentSession().getSessionId());

        // Swiping slot 3 left and confirming clears it: a long press on 3 then calls no one.
        tab(main, R.id.navigation_favorites);
        swipeLeft(main.findViewById(R.id.vlFavorites), 2);
        press(AlertDialog.BUTTON_POSITIVE);
        tab(main, R.id.navigation_dialpad);
        main.findViewById(R.id.button3).performLongClick();
        idle();
        assertFalse(app().existSession());
        far.unInitialize();
    }

    static void swipeLeft(RecyclerView list, int position) {
        // Starts 10 px inside the right edge and ends at x 0.
        swipe(list, position, list.getWidth() - 10, 0);
    }

    static void swipeRight(RecyclerView list, int position) {
        swipe(list, position, 10, list.getWidth());
    }

    /** A finger drags the row across the list. */
    private static void swipe(RecyclerView list, int position, float from, float to) {
        View row = row(list, position);
        // The row's vertical centre keeps every event of the gesture over that row.
        float y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, from, y, 0));
        // Ten moves 10 ms apart in even steps: on a 1000-px list swipeLeft goes from 990 to 891,
        // 792 and so on down to 0.
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE, from + i * (to - from) / 10, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, to, y, 0));
        // Two seconds of looper time let the swipe animation and its callbacks finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }
}
