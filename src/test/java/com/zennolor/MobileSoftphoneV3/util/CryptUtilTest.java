/*
 * Checks that CryptUtil stores a password as something other than its plain text, reads it back
 * under the same alias, and gives an empty string when it is read under another alias.
 */
package com.zennolor.MobileSoftphoneV3.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CryptUtilTest {
    @Test
    public void storedPasswordComesBackOnlyUnderItsAlias() {
        Context context = RuntimeEnvironment.getApplication();
        CryptUtil crypt = new CryptUtil();
        String stored = crypt.encrypt(context, "ALIAS_sip1_password", "secret-101");
        assertNotEquals("secret-101", stored);
        assertEquals("secret-101", crypt.decrypt(context, "ALIAS_sip1_password", stored));
        assertEquals("", crypt.decrypt(context, "ALIAS_sip2_password", stored));
    }
}
