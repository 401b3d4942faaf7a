/*
 * Drives WXEntryActivity under Robolectric against a StandInServer that is started before each
 * test and stopped after it, feeding it WeChat answers built by authorized() through answer(). The
 * first test checks that the login screen toasts when WeChat is absent, and that an authorized
 * code leads to a session id that the fetched profile reports as its openid. The second test
 * checks that a repeated code leaves the stored LoginInfo object in place, and that a cancelled
 * answer finishes with a toast. Both tests read login state from the shared MyApplication
 * instance.
 */
package com.torlatec.webrtcclient.wxapi;

import static com.torlatec.webrtcclient.Screens.reply;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.android.volley.RequestQueue;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.login.LoginInfo;
import com.torlatec.webrtcclient.login.UserLoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** WeChat sign-in: WXEntryActivity trades WeChat's code for tokens at the stand-in's /sns paths. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {
    private Application app;
    private StandInServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // A new server instance is started before every test, so each test talks to its own
        // server.
        server = StandIns.start(app);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void authCodeBecomesTokensThatOpenTheWechatProfile() throws Exception {
        // the login screen hands sign-in to WeChat, which this device lacks
        Activity login = Robolectric.buildActivity(UserLoginActivity.class).setup().get();
        login.findViewById(R.id.wx_login_image).performClick();
        // The toast text is compared exactly, so it must match what the login screen shows when no
        // WeChat client is installed.
        assertEquals("您还未安装微信客户端", ShadowToast.getTextOfLatestToast());

        WXEntryActivity entry = answer(authorized("code-1"));
        assertTrue(entry.isFinishing());
        // The session id is polled with waitFor rather than read at once, since it may not be set
        // yet when answer returns.
        waitFor(() -> !MyApplication.getInstance().getLoginInfo().getSessionId().isEmpty());

        JSONObject profile = (JSONObject) reply(WxAuthRequests::getUserInfo);
        // Tying openid to the stored session id checks that the profile request used the tokens
        // from this sign-in.
        assertEquals(MyApplication.getInstance().getLoginInfo().getSessionId(), profile.optString("openid"));
        assertTrue(profile.optString("nickname").startsWith("微信用户"));
    }

    @Test
    public void usedCodeKeepsTheSignInAndCancelIsReported() throws Exception {
        answer(authorized("code-2"));
        waitFor(() -> !MyApplication.getInstance().getLoginInfo().getSessionId().isEmpty());
        // The object itself is kept so that assertSame can later show the repeated code did not
        // replace it, even with an equal copy.
        LoginInfo kept = MyApplication.getInstance().getLoginInfo();
        // This is a one-element array so the listener lambda can increment a count that a plain
        // local int would not allow it to change.
        int[] finished = {0};
        MyApplication.getInstance().getStatisticsAgent().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished[0]++;
            }
        });
        answer(authorized("code-2"));
        // The assertion below runs only after a request has finished following the repeated
        // answer.
        waitFor(() -> finished[0] == 1);
        assertSame(kept, MyApplication.getInstance().getLoginInfo());

        SendAuth.Resp cancelled = authorized("code-3");
        // It differs from an authorized answer only in errCode, which here must lead to the cancel
        // toast.
        cancelled.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        assertTrue(answer(cancelled).isFinishing());
        assertEquals("取消登录", ShadowToast.getTextOfLatestToast());
    }

    private static SendAuth.Resp authorized(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // ERR_OK and the given code make this a successful answer, and state is always the same
        // fixed string.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "diandi_wx_login";
        return resp;
    }

    /** Opens the entry screen as WeChat does, with its answer. */
    private WXEntryActivity answer(SendAuth.Resp resp) {
        // The intent names WXEntryActivity directly, as WeChat would open it, and setup() runs
        // create through resume before onResp is called.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(app, WXEntryActivity.class)).setup().get();
        entry.onResp(resp);
        // Idling the main looper runs the work that onResp posted, so toasts and login state are
        // in place before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return entry;
    }
}
