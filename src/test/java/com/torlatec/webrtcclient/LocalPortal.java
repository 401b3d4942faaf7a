package com.torlatec.webrtcclient;

import android.content.Context;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.rules.ExternalResource;

/**
 * A portal on 127.0.0.1 for the API tests, set as the app's portal_server_url for the time of a
 * test (a rule). It answers every request with answer and keeps "METHOD URI BODY" of the last one
 * in received, its headers in headers. onSuccess and onFailure of callback() land in success and
 * failure.
 */
public class LocalPortal extends ExternalResource {

    public String answer;
    public String received;
    public Headers headers;
    public Object success;
    public String failure;
    private HttpServer server;

    @Override
    protected void before() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8");
            headers = exchange.getRequestHeaders();
            byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        MyApplication.getInstance().getSharedPreferences("webrtc_prefs", Context.MODE_PRIVATE).edit()
                .putString("portal_server_url", "http://127.0.0.1:" + server.getAddress().getPort()).commit();
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** A callback for the next request; what an earlier one got is cleared. */
    public ApiCallbacks.ApiCallback callback() {
        success = null;
        failure = null;
        return new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object response) {
                success = response;
            }

            @Override
            public void onFailure(String error) {
                failure = error;
            }
        };
    }

    /** Runs the main looper, where Volley delivers, until the callback has been called. */
    public void await() throws Exception {
        Screens.waitFor(() -> success != null || failure != null);
    }
}
