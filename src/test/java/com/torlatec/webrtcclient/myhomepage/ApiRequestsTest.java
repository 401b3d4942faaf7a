package com.torlatec.webrtcclient.myhomepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestsTest {

    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private String reply;

    private Object[] requestUserInfo() throws InterruptedException {
        final Object[] result = new Object[2];
        ApiRequests.getCurrentUserInfo(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                result[0] = response;
            }

            @Override
            public void onFailure(String error) {
                result[1] = error;
            }
        });
        for (int i = 0; i < 500 && result[0] == null && result[1] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void currentUserInfoUnwrapsDataOrReportsTheMessage() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/user/current", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        MyApplication app = MyApplication.getInstance();
        app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("portal_server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        app.getUserInfo().setToken("session-1");

        reply = "{\"success\":true,\"msg\":\"\",\"data\":{\"id\":\"u7\",\"name\":\"Alice\",\"vmr\":null}}";
        Object[] result = requestUserInfo();
        assertEquals("token=session-1", queries.get(0));
        assertEquals("u7", ((JSONObject) result[0]).getString("id"));
        assertNull(result[1]);

        reply = "{\"success\":false,\"code\":507,\"msg\":\"login expired\"}";
        result = requestUserInfo();
        assertNull(result[0]);
        assertEquals("login expired", result[1]);
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }
}
