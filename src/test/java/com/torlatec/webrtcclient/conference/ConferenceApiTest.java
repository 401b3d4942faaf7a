package com.torlatec.webrtcclient.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ConferenceApi against a portal stand-in on 127.0.0.1 that answers page 1 with a success
 * envelope and any other page with an error envelope.
 */
@RunWith(RobolectricTestRunner.class)
public class ConferenceApiTest {

    private HttpServer server;
    private final String[] request = new String[4];

    @Before
    public void startPortal() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/room/terminals", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            request[0] = exchange.getRequestMethod();
            request[1] = exchange.getRequestURI().getQuery();
            request[2] = exchange.getRequestHeaders().getFirst("token");
            request[3] = body.toString("UTF-8");
            String reply = request[3].contains("\"page\":1")
                    ? "{\"success\":true,\"data\":{\"total\":12,\"rows\":[{\"name\":\"Hall\",\"account\":\"hall@rooms\"}]}}"
                    : "{\"success\":false,\"msg\":\"no rooms\"}";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        MyApplication app = MyApplication.getInstance();
        app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("portal_server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
        app.getUserInfo().setToken("tok-1");
    }

    @After
    public void stopPortal() {
        server.stop(0);
    }

    @Test
    public void terminalListPostsThePageAndUnwrapsTheEnvelope() throws Exception {
        Object[] result = fetch(1);
        assertEquals("success", result[0]);
        JSONObject data = new JSONObject(result[1].toString());
        assertEquals(12, data.getInt("total"));
        assertEquals("hall@rooms", data.getJSONArray("rows").getJSONObject(0).getString("account"));
        assertEquals("POST", request[0]);
        assertEquals("token=tok-1", request[1]);
        assertEquals("tok-1", request[2]);
        JSONObject body = new JSONObject(request[3]);
        assertEquals(1, body.getInt("page"));
        assertEquals(10, body.getInt("rows"));

        result = fetch(2);
        assertEquals("failure", result[0]);
        assertEquals("no rooms", result[1]);
    }

    /**
     * Runs the main looper until the callback has been called, for at most 10 s.
     */
    private Object[] fetch(int page) throws InterruptedException {
        final Object[] result = new Object[2];
        ConferenceApi.fetchTerminalList(page, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                result[0] = "success";
                result[1] = response;
            }

            @Override
            public void onFailure(String error) {
                result[0] = "failure";
                result[1] = error;
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        while (result[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull(result[0]);
        return result;
    }
}
