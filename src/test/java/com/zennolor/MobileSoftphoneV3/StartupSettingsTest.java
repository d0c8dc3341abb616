/*
 * Two start-up checks under Robolectric, using AppUnderTest's app() and prefs(). An account stored
 * under the unnumbered sip_user_name and sip_password keys, with the password in plain text, is
 * the one MainActivity selects. The foreground notification of PortSipService takes its title and
 * text from two preferences.
 */
package com.zennolor.MobileSoftphoneV3;

import static com.zennolor.MobileSoftphoneV3.AppUnderTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.zennolor.MobileSoftphoneV3.service.PortSipService;
import com.zennolor.MobileSoftphoneV3.util.SettingConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupSettingsTest {

    @Test
    public void anAccountKeptByTheOldVersionKeepsItsPassword() {
        prefs().edit().putString("sip_user_name", "101").putString("sip_password", "old-secret").commit();
        // What MyApplication.onCreate does at start-up, before the dial pad reads the account.
        SettingConfig.setTestAccount(app(), false);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("101", app().selectedUserInfo.getUserName());
        assertEquals("old-secret", app().selectedUserInfo.getUserPwd());
    }

    @Test
    public void theForegroundNotificationShowsItsTitleAndText() {
        prefs().edit().putString("ForeNotificationTitle", "Softphone").putString("ForeNotificationText", "Ready for calls").commit();
        // EXTRA_ACTION asks the service to go to the foreground. startCommand(0, 1) passes no
        // flags and start id 1, and the shadow keeps the last notification given to
        // startForeground.
        Intent start = new Intent(app(), PortSipService.class).putExtra(PortSipService.EXTRA_ACTION, PortSipService.ACTION_START_FOREGROUND);
        PortSipService service = Robolectric.buildService(PortSipService.class, start).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Softphone", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Ready for calls", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
