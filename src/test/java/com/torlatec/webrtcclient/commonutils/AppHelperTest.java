/*
 * Checks AppHelper's input checks and how it classifies an input as phone or email. It also checks
 * that encryptDes and decryptDes round-trip a password.
 */
package com.torlatec.webrtcclient.commonutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppHelperTest {

    @Test
    public void phoneEmailAndPasswordChecks() {
        assertTrue(AppHelper.isPhoneNumber("13812345678"));
        // Rejected because of its second digit. The two cases below fail on length (ten digits)
        // and on a letter.
        assertFalse(AppHelper.isPhoneNumber("12812345678"));
        assertFalse(AppHelper.isPhoneNumber("1381234567"));
        assertFalse(AppHelper.isPhoneNumber("1381234567a"));
        // By these assertions, getInputType gives 1 for a phone number, 2 for an email and 0 for
        // anything else.
        assertEquals(1, AppHelper.getInputType("13812345678"));

        assertTrue(AppHelper.isEmail("ann.lee@mail.example.com"));
        // A domain without a dot is rejected.
        assertFalse(AppHelper.isEmail("ann.lee@mail"));
        assertFalse(AppHelper.isEmail("ann lee@mail.example.com"));
        assertEquals(2, AppHelper.getInputType("ann@mail.example.com"));
        assertEquals(0, AppHelper.getInputType("ann"));

        // Six characters mixing letters and digits pass. Letters only, digits only, 4 characters,
        // 17 characters or a space all fail.
        assertTrue(AppHelper.isStrongPassword("abc123"));
        assertFalse(AppHelper.isStrongPassword("abcdef"));
        assertFalse(AppHelper.isStrongPassword("123456"));
        assertFalse(AppHelper.isStrongPassword("ab12"));
        assertFalse(AppHelper.isStrongPassword("abc123abc123abc12"));
        assertFalse(AppHelper.isStrongPassword("abc 123"));
        // Six spaces count as a valid length, so only the length is checked here, and five
        // characters are too few.
        assertTrue(AppHelper.isPasswordLengthValid("      "));
        assertFalse(AppHelper.isPasswordLengthValid("12345"));
    }

    @Test
    public void storedPasswordIsEncryptedAndComesBack() throws Exception {
        // The non-ASCII input checks that the text's encoding survives the round trip.
        String stored = AppHelper.encryptDes("pässwort-123");
        assertNotEquals("pässwort-123", stored);
        // The plain digits do not show in the stored form.
        assertFalse(stored.contains("123"));
        assertEquals("pässwort-123", AppHelper.decryptDes(stored));
    }
}
