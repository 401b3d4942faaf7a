package com.torlatec.webrtcclient.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlatec.webrtcclient.LocalPortal;
import com.torlatec.webrtcclient.MyApplication;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public final LocalPortal portal = new LocalPortal();

    @Test
    public void loginPostsTheCredentialsAndHandsOnTheWholeAnswer() throws Exception {
        portal.answer = "{\"success\":true,\"code\":\"\",\"msg\":\"\",\"data\":{\"JSESSIONID\":\"s-1\",\"accounts\":[]}}";
        ApiClient.login("alice", "secret", portal.callback());
        portal.await();

        assertTrue(portal.received, portal.received.startsWith("POST /api/user/login {"));
        JSONObject sent = new JSONObject(portal.received.substring(portal.received.indexOf('{')));
        assertEquals("alice", sent.getString("username"));
        assertEquals("secret", sent.getString("password"));
        assertEquals("s-1", ((JSONObject) portal.success).getJSONObject("data").getString("JSESSIONID"));
    }

    @Test
    public void sessionRequestCarriesTheTokenAndAFailedAnswerGivesItsMsg() throws Exception {
        MyApplication.getInstance().getUserInfo().setToken("s-2");
        portal.answer = "{\"success\":false,\"msg\":\"old password is wrong\"}";
        ApiClient.changePassword("old", "New-pass1", portal.callback());
        portal.await();

        assertTrue(portal.received, portal.received.startsWith("POST /api/user/password/change?token=s-2 {"));
        assertNull(portal.success);
        assertEquals("old password is wrong", portal.failure);
    }
}
