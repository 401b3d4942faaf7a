/*
 * Opens a server-sent event stream for whatever ConnectionInfo it is given and hands each message
 * back to that same object as an IncomingEvent through onEvent. The stream URL is the base API
 * path built from the info's scheme, domain and port, followed by the resource type, the encoded
 * address and /events. connect sends the token and optional basic auth as headers, while
 * connectWithToken puts the token in the query string and sends no auth header. Both read the
 * token when they are called, so the info must already hold it, and each call overwrites
 * eventSource with a newly built stream.
 */
package com.pelmenix.webrtcsdk;

import com.pelmenix.webrtcsdk.a.EventSource;
import com.pelmenix.webrtcsdk.a.EventSourceListener;
import com.pelmenix.webrtcsdk.a.Message2;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EventSourceConnector {
    private EventSource eventSource;
    private SseListener listener = new SseListener();

    /**
     * Supplies the URL parts and credentials, and receives every parsed message through onEvent.
     */
    ConnectionInfo info;

    EventSourceConnector(ConnectionInfo info) {
        this.info = info;
    }

    private class SseListener implements EventSourceListener {
        public SseListener() {}

        @Override
        public void onConnected() {
            Logger.verbose("SSE Connected", "True");
        }

        @Override
        public void onComment(String comment) {
            Logger.verbose("SSE Comment", comment);
        }

        /**
         * s is the event name. data and id may be null, so they are logged only when present, but
         * they go into the IncomingEvent as they are.
         */
        @Override
        public void onMessage(String s, Message2 message) {
            Logger.verbose("SSE Message", s);
            if (message.data != null) {
                Logger.verbose("SSE Message: ", message.data);
            }

            if (message.id != null) {
                Logger.verbose("SSE Message: ", message.id);
            }
            IncomingEvent ie = new IncomingEvent(s, message.data, message.id);
            // Runs on whatever thread the stream delivers on; the receiver decides whether to move
            // the work to another thread.
            info.onEvent(ie);
        }

        @Override
        public void onFailure(Throwable throwable) {

        }

        @Override
        public void onClosed(boolean b) {
            Logger.verbose("SSE Closed", "reconnect? " + b);
        }
    }

    private String buildBaseUrl() {
        return info.getPort() == 0 || info.getPort()==80 ? String.format("%s://%s/api/client/v2", info.getScheme(), info.getDomain()) : String.format("%s://%s:%d/api/client/v2", info.getScheme(), info.getDomain(), info.getPort());
    }

    public void connect() {
        URL u = null;
        try {
            // Uri.encode escapes the address, including its @, so it forms a single path segment.
            // A malformed URL makes connect return with no stream and no callback.
            u=new URL(String.format("%s/%s/%s/events", buildBaseUrl(), info.getResourceType(), android.net.Uri.encode(info.getAddress())));
        } catch (Exception e) {
            return;
        }

        Logger.info("pexkit.events", String.format("Starting EventSource %s", u.toString()));
        Map<String, String> headers = new HashMap<String, String>();

        // Basic auth is added only when both the username and the password are non-empty.
        if (!(info.getUsername().isEmpty() || info.getPassword().isEmpty())) {
            String auth="";
            try {
                // NO_WRAP keeps the Base64 text on one line, so the header value has no line
                // break. If encoding fails, auth stays empty and the header is sent as "Basic "
                // alone.
                auth = new String(android.util.Base64.encode(String.format("%s:%s", info.getUsername(), info.getPassword()).getBytes("UTF-8"), android.util.Base64.NO_WRAP));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            headers.put("Authorization", "Basic " + auth);
        }
        headers.put("token", info.getToken());
        headers.put("Accept", "*/*");
        headers.put("User-Agent", "Mozilla/5.0 ( compatible ) ");

        // Builds a new stream on each call; any earlier stream reference held in eventSource is
        // overwritten.
        eventSource = new EventSource.EventSourceBuilder(u.toString())
                .listener(listener)
                .headers(headers)
                .build();
        eventSource.start();
    }

    public void connectWithToken() {
        URL u = null;
        try {
            // The token is form-URL-encoded because it becomes a query value, while the address is
            // escaped with Uri.encode as a path segment.
            u=new URL(String.format("%s/%s/%s/events?token=%s", buildBaseUrl(), info.getResourceType(), android.net.Uri.encode(info.getAddress()), java.net.URLEncoder.encode(info.getToken(), "UTF-8")));
        } catch (Exception e) {
            return;
        }

        // the token query parameter is left out of the log
        Logger.info("pexkit.events", String.format("Starting EventSource %s/%s/%s/events", buildBaseUrl(), info.getResourceType(), info.getAddress()));
        Map<String, String> headers = new HashMap<String, String>();

        // No Authorization or token header is set here, so the query parameter is the only
        // credential sent.
        headers.put("Accept", "*/*");
        headers.put("User-Agent", "Mozilla/5.0 ( compatible ) ");

        eventSource = new EventSource.EventSourceBuilder(u.toString())
                .listener(listener)
                .headers(headers)
                .build();
        eventSource.start();
    }
}
