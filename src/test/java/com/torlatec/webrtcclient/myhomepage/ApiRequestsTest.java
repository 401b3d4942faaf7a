package com.torlatec.webrtcclient.myhomepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torlatec.webrtcclient.LocalPortal;
import com.torlatec.webrtcclient.MyApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    @Rule
    public final LocalPortal portal = new LocalPortal();

    @Test
    public void currentUserInfoUnwrapsDataOrReportsTheMessage() throws Exception {
        MyApplication.getInstance().getUserInfo().setToken("session-1");

        portal.answer = "{\"success\":true,\"msg\":\"\",\"data\":{\"id\":\"u7\",\"name\":\"Alice\",\"vmr\":null}}";
        ApiRequests.getCurrentUserInfo(portal.callback());
        portal.await();
        assertEquals("GET /api/user/current?token=session-1 ", portal.received);
        assertEquals("u7", ((JSONObject) portal.success).getString("id"));
        assertNull(portal.failure);

        portal.answer = "{\"success\":false,\"code\":507,\"msg\":\"login expired\"}";
        ApiRequests.getCurrentUserInfo(portal.callback());
        portal.await();
        assertNull(portal.success);
        assertEquals("login expired", portal.failure);
    }
}
