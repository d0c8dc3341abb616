package com.zennolor.MobileSoftphoneV3;

import static org.junit.Assert.assertEquals;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DialPlanTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void convertDialAppliesTheDialPlan() {
        String table = "[{\"prefix\":\"81\",\"replaceStr\":\"0\"}]";
        // Numbers shorter than the minimum, special numbers and SIP addresses stay as they are.
        assertEquals("102", app.convertDial("102", 7, true, table, "", "9"));
        assertEquals("*67", app.convertDial("*67", 7, true, table, "", "9"));
        assertEquals("bob@pbx.test", app.convertDial("bob@pbx.test", 7, true, table, "", "9"));
        // Long numbers get the trunk access number, after one leading 0 is dropped when asked.
        assertEquals("90312345678", app.convertDial("03-1234-5678", 7, false, "", "", "9"));
        assertEquals("9312345678", app.convertDial("0312345678", 7, true, "", "", "9"));
        // The first matching table entry replaces its prefix; unmatched numbers get the new prefix.
        assertEquals("90312345678", app.convertDial("81312345678", 7, false, table, "5", "9"));
        assertEquals("95312345678", app.convertDial("312345678", 7, false, table, "5", "9"));
        // A "+" number becomes national for the own country, international otherwise.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("dial_countory_number", "81").putString("dial_international_number", "010").commit();
        assertEquals("90312345678", app.convertDial("+81 3 1234 5678", 7, false, "", "", "9"));
        assertEquals("9010441234567890", app.convertDial("+441234567890", 7, false, "", "", "9"));
    }
}
