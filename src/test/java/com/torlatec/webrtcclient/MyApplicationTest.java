/*
 * Checks that MyApplication builds its server addresses from resource defaults and switches to
 * values saved in its shared preferences.
 */
package com.torlatec.webrtcclient;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyApplicationTest {

    @Test
    public void serverAddressesFollowTheSettings() {
        MyApplication app = MyApplication.getInstance();
        // These defaults come from the app's resources, before any preference is saved.
        assertEquals("https://portal.example/api/meeting/going?token=%1$s", app.getPortalServerUrl(R.string.api_goingmeeting));
        assertEquals("@conference.example", app.getDefaultDomain());

        // commit writes synchronously, so the reads below already see the new values.
        app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("portal_server_url", "http://127.0.0.1:8123/")
                .putString("conference_domain", "meet.test")
                .putString("wx_api_server_url", "http://127.0.0.1:8124")
                .commit();
        // The trailing slash saved above is not doubled before the path, and getDefaultPortalUrl
        // drops it.
        assertEquals("http://127.0.0.1:8123/api/meeting/going?token=%1$s", app.getPortalServerUrl(R.string.api_goingmeeting));
        assertEquals("http://127.0.0.1:8123", app.getDefaultPortalUrl());
        assertEquals("http://127.0.0.1:8123/meeting/join?code=%1$s", app.getNoticeUrl(R.string.api_share));
        // The saved domain gets the leading "@" added.
        assertEquals("@meet.test", app.getDefaultDomain());
        assertEquals("http://127.0.0.1:8124/sns/auth?access_token=%1$s&openid=%2$s", app.getWxApiUrl(R.string.api_wx_verify_token));
    }

    @Test
    public void playbackBaseFollowsTheEnvironmentUntilSet() {
        MyApplication app = MyApplication.getInstance();
        // With environment 1 and no playback_server_url saved, the playback base is the
        // newportalserver_tmp_test string.
        app.environment = 1;
        assertEquals(app.getString(R.string.newportalserver_tmp_test), app.getPlaybackServerUrl());
        app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("playback_server_url", "http://127.0.0.1:8125").commit();
        assertEquals("http://127.0.0.1:8125", app.getPlaybackServerUrl());
    }
}
