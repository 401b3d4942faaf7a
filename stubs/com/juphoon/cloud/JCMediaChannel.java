/*
 * Stand-in for com.juphoon.cloud.JCMediaChannel of the cloud RTC SDK: a multi-party conference
 * channel of a JCClient, with its configuration. Joining is not part of what this project calls,
 * so a channel here is never entered: leave and inviteSipUser find no channel to act on.
 */
package com.juphoon.cloud;

import java.util.HashMap;
import java.util.Map;

public class JCMediaChannel {

    static final int REASON_NONE = 0;

    private final JCClient client;
    private final JCMediaChannelCallback callback;
    private final Map<String, String> config = new HashMap<>();
    /** The channel this client is in, or null. */
    private String channelId;
    private int lastCookie;

    private JCMediaChannel(JCClient client, JCMediaChannelCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    /** @param mediaDevice the device that would carry the media; none runs here */
    public static JCMediaChannel create(JCClient client, JCMediaDevice mediaDevice, JCMediaChannelCallback callback) {
        return new JCMediaChannel(client, callback);
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    /** Returns the value last set for key, or null. */
    public String getConfig(String key) {
        return config.get(key);
    }

    /**
     * Leaves the channel; onLeave follows.
     *
     * @return false when not in a channel
     */
    public boolean leave() {
        if (channelId == null) {
            return false;
        }
        String id = channelId;
        channelId = null;
        client.handler.post(() -> callback.onLeave(REASON_NONE, id));
        return true;
    }

    /**
     * Invites userId into the channel as a SIP user; onInviteSipUserResult tells the outcome. There is
     * no SIP gateway in this process, so only a user logged in here can be reached.
     *
     * @return the cookie of the result, or -1 when not in a channel
     */
    public int inviteSipUser(String userId) {
        if (channelId == null) {
            return -1;
        }
        int cookie = ++lastCookie;
        boolean reached = client.find(userId) != null;
        client.handler.post(() -> callback.onInviteSipUserResult(cookie, reached, REASON_NONE));
        return cookie;
    }

    /** Whether the channel's audio is played here; no media runs here. */
    public void enableAudioOutput(boolean enable) {
    }
}
