/*
 * Opens the share sheet with a join link and checks what each share row does when neither
 * messaging app is installed: the first row starts nothing, the second shows an error toast, and
 * cancel finishes the sheet.
 */
package com.torlatec.webrtcclient.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.torlatec.webrtcclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    /** WeChat's SDK finds no WeChat and hands nothing on; QQ reports it missing; cancel closes the sheet. */
    @Test
    public void sharesWithoutWeChatOrQqInstalled() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ShareActivity.class)
                .putExtra(ShareActivity.EXTRA_SHARE_URL, "http://127.0.0.1/meeting/join?conference=6000006")
                .putExtra(ShareActivity.EXTRA_IS_LIVE, false);
        // setup() runs create, start and resume, so the rows' click listeners are bound before the
        // taps below.
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();

        sheet.findViewById(R.id.rl_share_weixin_friend).performClick();
        assertFalse(ShareActivity.wxApi.isWXAppInstalled());
        // getNextStartedActivity removes the entry it returns, so null here means this tap started
        // no activity at all.
        assertNull(shadowOf(sheet).getNextStartedActivity());

        sheet.findViewById(R.id.rl_share_qq_friends).performClick();
        // The expected text is str_qq_share_error formatted with the reason string, so changing
        // either the resource or the reason breaks this check.
        assertEquals(app.getString(R.string.str_qq_share_error, "QQ is not installed"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sheet).getNextStartedActivity());

        sheet.findViewById(R.id.tv_cancel_share).performClick();
        assertTrue(sheet.isFinishing());
    }
}
