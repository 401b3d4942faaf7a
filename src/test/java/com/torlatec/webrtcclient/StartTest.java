package com.torlatec.webrtcclient;

import static com.torlatec.webrtcclient.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.torlatec.webrtcclient.login.MeetingGuideActivity;
import com.torlatec.webrtcclient.login.MeetingLoginActivity;
import com.torlatec.webrtcclient.login.UserLoginActivity;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsTheStartScreenWhoseButtonsOpenLoginAndJoin() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandInServer server = StandIns.start(app);
        Activity screen = Launch.open(app);
        assertEquals(MeetingGuideActivity.class, screen.getClass());
        ShadowActivity shadow = shadowOf(screen);

        Button login = screen.findViewById(R.id.login_button);
        assertEquals("Log in", login.getText().toString());
        login.performClick();
        // getNextStartedActivity removes the intent from the queue, so the next check sees only
        // what the join button starts.
        Activity loginScreen = open(shadow.getNextStartedActivity());
        assertEquals(UserLoginActivity.class, loginScreen.getClass());
        assertNotNull(loginScreen.findViewById(R.id.username_edit));

        Button join = screen.findViewById(R.id.mobile_attend_btn);
        assertEquals("Join meeting", join.getText().toString());
        join.performClick();
        Activity joinScreen = open(shadow.getNextStartedActivity());
        assertEquals(MeetingLoginActivity.class, joinScreen.getClass());
        assertNotNull(joinScreen.findViewById(R.id.meeting_number_edit));

        // A scanned code goes to the join screen, as its own scan does.
        screen.findViewById(R.id.scan_text).performClick();
        String code = server.portalUrl() + "/h5/help/quick-attend";
        // Answers the scan screen's pending request with result code 3 and the scanned link in the
        // "ScanResult" extra.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, 3, new Intent().putExtra("ScanResult", code));
        Activity scanned = open(shadow.getNextStartedActivity());
        assertEquals(MeetingLoginActivity.class, scanned.getClass());
        // The join screen opened from a scan starts WebBrowserActivity with the same link as
        // EXTRA_URL.
        assertEquals(code, shadowOf(scanned).getNextStartedActivity().getStringExtra(WebBrowserActivity.EXTRA_URL));
        server.stop();
    }
}
