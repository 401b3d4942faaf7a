/* Stand-in for the cloud RTC SDK's JCGroup; no groups, so fetches report no changes. */
package com.juphoon.cloud;

import java.util.ArrayList;

public class JCGroup {

    static final int REASON_NONE = 0;
    static final int REASON_NOT_LOGIN = 1;
    static final int REASON_NOT_FOUND = 2;

    private final JCClient client;
    private final JCGroupCallback callback;
    private int lastCookie;

    private JCGroup(JCClient client, JCGroupCallback callback) {
        this.client = client;
        this.callback = callback;
    }

    public static JCGroup create(JCClient client, JCGroupCallback callback) {
        return new JCGroup(client, callback);
    }

    public int fetchGroups(long version) {
        int cookie = ++lastCookie;
        boolean loggedIn = client.state == JCClient.STATE_LOGINED;
        client.handler.post(() -> callback.onFetchGroups(cookie, loggedIn, loggedIn ? REASON_NONE : REASON_NOT_LOGIN,
                new ArrayList<JCGroupItem>(), version, false));
        return cookie;
    }

    public int fetchGroupInfo(String groupId, long version) {
        int cookie = ++lastCookie;
        // Fails with not found even when logged in, where the SDK returns the group's details from
        // its server.
        int reason = client.state == JCClient.STATE_LOGINED ? REASON_NOT_FOUND : REASON_NOT_LOGIN;
        client.handler.post(() -> callback.onFetchGroupInfo(cookie, false, reason, new JCGroupItem(groupId),
                new ArrayList<JCGroupMember>(), version, false));
        return cookie;
    }
}
