/*
 * Stand-in for com.juphoon.cloud.JCGroup of the cloud RTC SDK: the user groups of a JCClient, kept
 * by the service and fetched by version. The service in this process holds no groups (this project
 * creates none), so the fetches report no changes.
 */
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

    /**
     * Fetches the groups changed since version; onFetchGroups answers with none and the same version.
     *
     * @return the cookie of the answer
     */
    public int fetchGroups(long version) {
        int cookie = ++lastCookie;
        boolean loggedIn = client.state == JCClient.STATE_LOGINED;
        client.handler.post(() -> callback.onFetchGroups(cookie, loggedIn, loggedIn ? REASON_NONE : REASON_NOT_LOGIN,
                new ArrayList<JCGroupItem>(), version, false));
        return cookie;
    }

    /**
     * Fetches a group and its members changed since version; onFetchGroupInfo answers that the group
     * is not found.
     *
     * @return the cookie of the answer
     */
    public int fetchGroupInfo(String groupId, long version) {
        int cookie = ++lastCookie;
        int reason = client.state == JCClient.STATE_LOGINED ? REASON_NOT_FOUND : REASON_NOT_LOGIN;
        client.handler.post(() -> callback.onFetchGroupInfo(cookie, false, reason, new JCGroupItem(groupId),
                new ArrayList<JCGroupMember>(), version, false));
        return cookie;
    }
}
