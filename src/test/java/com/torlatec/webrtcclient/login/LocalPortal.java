package com.torlatec.webrtcclient.login;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A portal on 127.0.0.1 for the API tests, set as the app's portal_server_url. It answers every
 * request with answer and keeps "METHOD URI BODY" of the last one in received. onSuccess and
 * onFailure of callback() land in success and failure.
 */
public class LocalPortal {

    public String answer;
    public String received;
    public Object success;
    public String failure;
    private final HttpServer server;

    public LocalPortal() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            received = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.toString("UTF-8");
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

    public ApiCallbacks.ApiCallback callback() {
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

    /**
     * Runs the main looper, where Volley delivers, until the callback has been called; then stops
     * the portal.
     */
    public void await() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (success == null && failure == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        server.stop(0);
    }
}
