/* Stand-in for the cloud RTC SDK's JCMediaChannel; never joined here. */
package com.juphoon.cloud;

import java.util.HashMap;
import java.util.Map;

public class JCMediaChannel {

    static final int REASON_NONE = 0;

    private final JCClient client;
    private final JCMediaChannelCallback callback;
    private final Map<String, String> config = new HashMap<>();
    private String channelId;
    private int lastCookie;

    private JCMediaChannel(JCClient client, JCMediaChannelCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static JCMediaChannel create(JCClient client, JCMediaDevice mediaDevice, JCMediaChannelCallback callback) {
        return new JCMediaChannel(client, callback);
    }

    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public String getConfig(String key) {
        return config.get(key);
    }

    public boolean leave() {
        if (channelId == null) {
            return false;
        }
        String id = channelId;
        channelId = null;
        client.handler.post(() -> callback.onLeave(REASON_NONE, id));
        return true;
    }

    /** Only users logged in here are reached (no SIP gateway); returns -1 when not in a channel. */
    public int inviteSipUser(String userId) {
        if (channelId == null) {
            return -1;
        }
        int cookie = ++lastCookie;
        boolean reached = client.find(userId) != null;
        client.handler.post(() -> callback.onInviteSipUserResult(cookie, reached, REASON_NONE));
        return cookie;
    }

    /**
     * Empty in this stub, so audio output never changes; in the SDK this turns playback of the
     * channel's incoming audio on or off.
     */
    public void enableAudioOutput(boolean enable) {
    }
}
