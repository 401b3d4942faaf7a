/*
 * Built through EventSourceBuilder with a URL, headers and a listener. start launches a daemon
 * thread that loops in readStream: open the connection, report onConnected, parse lines in read
 * until the stream ends, report onClosed, then sleep for the retry delay. read turns fields into
 * listener calls and updates lastEventId and retryMillis, which the next connection and sleep use.
 */
package com.pelmenix.webrtcsdk.a;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A server-sent events client on its own thread. It reconnects after the retry delay with
 * Last-Event-ID, but not after a non-200 status or three failed connects in a row.
 */
public class EventSource {
    /**
     * Counts failed connects or reads since the last 200 response.
     */
    private static final int MAX_FAILED_CONNECTS = 3;

    private final String url;
    private final Map<String, String> headers;
    private final EventSourceListener listener;
    /**
     * Default delay in milliseconds; a retry field replaces it for every later sleep.
     */
    private long retryMillis = 3000;
    /**
     * Null until an id field arrives, then kept across events and reconnects.
     */
    private String lastEventId;

    private EventSource(EventSourceBuilder builder) {
        this.url = builder.url;
        this.headers = builder.headers;
        this.listener = builder.listener;
    }

    public static class EventSourceBuilder {
        private final String url;
        /**
         * Empty by default, so a source built without headers sends only Last-Event-ID when one is
         * known.
         */
        private Map<String, String> headers = new HashMap<String, String>();
        private EventSourceListener listener;

        public EventSourceBuilder(String url) {
            this.url = url;
        }

        public EventSourceBuilder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public EventSourceBuilder listener(EventSourceListener listener) {
            this.listener = listener;
            return this;
        }

        public EventSource build() {
            return new EventSource(this);
        }
    }

    /**
     * Each call starts one more reading thread; as a daemon it does not keep the process alive.
     */
    public void start() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readStream();
            }
        }, "EventSource");
        thread.setDaemon(true);
        thread.start();
    }

    private void readStream() {
        int failedConnects = 0;
        while (true) {
            boolean reconnect;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (lastEventId != null) {
                    connection.setRequestProperty("Last-Event-ID", lastEventId);
                }
                connection.setConnectTimeout(10000);
                // getResponseCode sends the request; any status but 200 ends the source for good.
                int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    listener.onFailure(new IOException("The server refused the event stream: HTTP " + status));
                    listener.onClosed(false);
                    // Returns before the shared onClosed, so the listener hears onClosed(false)
                    // once; finally still disconnects.
                    return;
                }
                // A successful connect resets the count, so a read failure right after it counts
                // as the first in a row.
                failedConnects = 0;
                listener.onConnected();
                read(connection.getInputStream());
                // A stream that ends without an exception always reconnects.
                reconnect = true;
            } catch (IOException e) {
                listener.onFailure(e);
                // Pre-increment: failures 1 and 2 reconnect, the third gives 3 < 3, false, and the
                // loop ends.
                reconnect = ++failedConnects < MAX_FAILED_CONNECTS;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            listener.onClosed(reconnect);
            if (!reconnect) {
                return;
            }
            try {
                Thread.sleep(retryMillis);
            } catch (InterruptedException e) {
                // Interrupting the thread during the sleep ends it without another onClosed.
                return;
            }
        }
    }

    /** An event cut off by the end of the stream is dropped. */
    private void read(InputStream in) throws IOException {
        // readLine ends a line at "\n", "\r\n" or "\r", even split across reads.
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        // event and data reset after each blank line, so fields never carry into the next event.
        String event = null;
        StringBuilder data = null;
        String line;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) {
                // An event with no data field, only event or id, dispatches nothing.
                if (data != null) {
                    // The message carries the id current at dispatch, which may have come from an
                    // earlier event.
                    listener.onMessage(event == null ? "message" : event, new Message2(data.toString(), lastEventId));
                }
                event = null;
                data = null;
                continue;
            }
            if (line.startsWith(":")) {
                listener.onComment(line.substring(1).trim());
                continue;
            }
            // Without a colon the whole line is the field name with an empty value, so a bare
            // "data" line adds an empty line.
            int colon = line.indexOf(':');
            String field = colon < 0 ? line : line.substring(0, colon);
            String value = colon < 0 ? "" : line.substring(colon + 1);
            // Only one leading space is removed: "data:  x" gives " x".
            if (value.startsWith(" ")) {
                value = value.substring(1);
            }
            if (field.equals("event")) {
                event = value;
            } else if (field.equals("data")) {
                // Several data lines join with a newline: "data: a" then "data: b" give "a\nb".
                data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
            } else if (field.equals("id")) {
                lastEventId = value;
            } else if (field.equals("retry") && value.matches("\\d+")) {
                retryMillis = Long.parseLong(value);
            }
        }
    }
}
