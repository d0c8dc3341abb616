/*
 * Checks the main screen's bottom navigation: clicking each tab swaps the fragment in the fragment
 * container to that tab's screen, and the call-log tab's badge follows the missed-call count kept
 * in default preferences.
 */
package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.neonankiti.android.support.design.widget.FlexibleBottomNavigationView;
import com.zennolor.MobileSoftphoneV3.Favorites.FavoritesFragment;
import com.zennolor.MobileSoftphoneV3.contacts.ContactsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    @Test
    public void eachTabShowsItsOwnScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tabs and screens are parallel arrays, where index i pairs a navigation item with the
        // fragment class expected after clicking it, so both must keep the same order and length.
        int[] tabs = {R.id.navigation_contacts, R.id.navigation_favorites, R.id.navigation_calllog,
                R.id.navigation_settings, R.id.navigation_dialpad};
        Class<?>[] screens = {ContactsFragment.class, FavoritesFragment.class, HistoryFragment.class,
                SettingsFragment.class, DialpadFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(R.id.navigation).findViewById(tabs[i]).performClick();
            // Fragment transactions run on the main looper, so idling it commits the switch before
            // the container is read.
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // The class's simple name is the failure message, so a failing step names the screen
            // that did not appear.
            assertTrue(screens[i].getSimpleName(), screens[i].isInstance(shown));
        }
    }

    @Test
    public void historyTabBadgeShowsTheMissedCalls() {
        // Stored before the activity is built, so the badge number of 3 comes from setup alone.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("NumMissedCall", 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        FlexibleBottomNavigationView navigation = main.findViewById(R.id.navigation);
        assertEquals(3, navigation.getBadge(R.id.navigation_calllog).getNumber());

        // A count of zero removes the badge instead of showing 0, which is why getBadge then
        // returns null.
        main.updateMissedCallBadge(0);
        assertNull(navigation.getBadge(R.id.navigation_calllog));
    }
}
