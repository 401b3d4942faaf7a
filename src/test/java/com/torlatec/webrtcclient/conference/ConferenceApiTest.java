package com.torlatec.webrtcclient.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlatec.webrtcclient.LocalPortal;
import com.torlatec.webrtcclient.MyApplication;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ConferenceApi against a portal stand-in on 127.0.0.1 that answers page 1 with a success
 * envelope and page 2 with an error envelope.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceApiTest {

    @Rule
    public final LocalPortal portal = new LocalPortal();

    @Before
    public void signIn() {
        MyApplication.getInstance().getUserInfo().setToken("tok-1");
    }

    @Test
    public void terminalListPostsThePageAndUnwrapsTheEnvelope() throws Exception {
        portal.answer = "{\"success\":true,\"data\":{\"total\":12,\"rows\":[{\"name\":\"Hall\",\"account\":\"hall@rooms\"}]}}";
        ConferenceApi.fetchTerminalList(1, portal.callback());
        portal.await();
        JSONObject data = new JSONObject(portal.success.toString());
        assertEquals(12, data.getInt("total"));
        assertEquals("hall@rooms", data.getJSONArray("rows").getJSONObject(0).getString("account"));
        assertTrue(portal.received, portal.received.startsWith("POST /api/room/terminals?token=tok-1 {"));
        assertEquals("tok-1", portal.headers.getFirst("token"));
        JSONObject body = new JSONObject(portal.received.substring(portal.received.indexOf('{')));
        assertEquals(1, body.getInt("page"));
        assertEquals(10, body.getInt("rows"));

        portal.answer = "{\"success\":false,\"msg\":\"no rooms\"}";
        ConferenceApi.fetchTerminalList(2, portal.callback());
        portal.await();
        assertEquals(2, new JSONObject(portal.received.substring(portal.received.indexOf('{'))).getInt("page"));
        assertEquals("no rooms", portal.failure);
    }
}
