package com.torlatec.webrtcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.torlatec.webrtcclient.login.MeetingLoginActivity;
import com.torlatec.webrtcclient.login.UserLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SystemEntriesJobsTest {

    /** A join link opens the join screen; a notification click opens login with its message. */
    @Test
    public void joinLinkAndNotificationClickReachTheirScreens() {
        Application app = RuntimeEnvironment.getApplication();
        // The query carries conference, pin and name, but only where the link resolves is checked
        // here.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("meeting://join?conference=1001&pin=1234&name=Dana"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // resolveActivity matches the link against the manifest. The filter has to accept the
        // BROWSABLE category as well as the scheme and host.
        assertEquals(MeetingLoginActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Intent click = new Intent(app, UserLoginActivity.class).putExtra("body", "{\"title\":\"Meeting at 10\"}");
        UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, click).setup().get();
        // Delivers what the login screen posted while it started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(login.findViewById(R.id.login_button));
        boolean logged = false;
        // Any log line equal to the exact body passes; |= keeps a match once one is found.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            logged |= "{\"title\":\"Meeting at 10\"}".equals(item.msg);
        }
        assertTrue(logged);
    }
}
