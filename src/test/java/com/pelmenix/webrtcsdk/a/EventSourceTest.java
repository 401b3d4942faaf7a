/*
 * Serves a fixed text/event-stream body in small chunks from a JDK HttpServer on loopback and
 * reads it with EventSource, logging each callback as a line; the latch released in onClosed lets
 * the test wait for the end of the stream before comparing the whole log at once.
 */
package com.pelmenix.webrtcsdk.a;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventSourceTest {

    /** Cuts at any point, CRLF, CR or LF line ends, and comment lines. */
    @Test
    public void eventsSplitAcrossReadsAndMultiLineDataArriveWhole() throws Exception {
        // Splits fall inside a field name ("inc" then "oming") and between the CR and LF of one
        // line end; "plain" ends with CR CR, and the last event has no blank line after it.
        String[] chunks = {": hi\n", "event: inc", "oming\r", "\nid: 7\ndata: {\"a\":\r", "data: 1}\n", "\n", "data: plain\r\r", "event: cut\ndata: never ended\n"};
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            // Length 0 sends a chunked body, so the stream stays open until close.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (String chunk : chunks) {
                out.write(chunk.getBytes(StandardCharsets.UTF_8));
                out.flush();
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
            exchange.close();
        });
        server.start();
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch closed = new CountDownLatch(1);
        try {
            new EventSource.EventSourceBuilder("http://127.0.0.1:" + server.getAddress().getPort() + "/events")
                    .listener(new EventSourceListener() {
                        @Override public void onConnected() { received.add("connected"); }
                        @Override public void onMessage(String event, Message2 message) { received.add(event + "|" + message.data + "|" + message.id); }
                        @Override public void onComment(String comment) { received.add("comment " + comment); }
                        @Override public void onFailure(Throwable throwable) { received.add("failure"); }
                        @Override public void onClosed(boolean reconnect) { received.add("closed " + reconnect); closed.countDown(); }
                    })
                    .build()
                    .start();
            // If onClosed never comes within 5 s, the assertion below shows what did arrive.
            closed.await(5, TimeUnit.SECONDS);
        } finally {
            server.stop(0);
        }
        // Data lines join with "\n"; the second event gets the default type "message" and keeps
        // the last id 7; the unterminated last event is dropped; the comment loses its leading
        // space; closing reports reconnect true.
        assertEquals("[connected, comment hi, incoming|{\"a\":\n1}|7, message|plain|7, closed true]", received.toString());
    }
}
