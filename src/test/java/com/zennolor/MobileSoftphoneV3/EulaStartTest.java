/*
 * Checks the end-user agreement start screen. Agreeing once leads to MainActivity with the dial
 * pad fragment shown. The agreement is then kept, so a later EULAActivity finishes at once and
 * forwards to MainActivity. Disagreeing shows a warning dialog and keeps the screen open.
 * findByText finds a view by its shown text where no id is used.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class EulaStartTest {

    @Test
    public void agreeingOnceOpensTheDialPadAndLaterStartsSkipTheEula() {
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        View agree = eula.findViewById(R.id.btn_agree);
        // The agree button stays disabled until the checkbox is ticked.
        assertFalse(agree.isEnabled());
        eula.findViewById(R.id.cbox_doui).performClick();
        assertTrue(agree.isEnabled());
        agree.performClick();

        Intent next = shadowOf(eula).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Runs the main looper's posted work so the fragment transaction is done before the
        // container is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof DialpadFragment);

        // Within the same test the earlier agreement is still stored, so this start finishes at
        // once.
        EULAActivity again = Robolectric.buildActivity(EULAActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void disagreeingShowsTheWarning() {
        EULAActivity eula = Robolectric.buildActivity(EULAActivity.class).setup().get();
        findByText(eula.getWindow().getDecorView(), eula.getString(R.string.eula_disagree)).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(eula.getString(R.string.msg_eula_license_agreement_message),
                shadowOf(dialog).getMessage().toString());
        assertFalse(eula.isFinishing());
    }

    /**
     * Walks the view tree depth-first, each view before its children and children in index order,
     * and returns the first TextView, buttons included, whose text equals the given string, or
     * null when none does; contentEquals compares against any CharSequence, so styled text matches
     * too.
     */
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
}
