/*
 * Immutable result of a media channel query: the request cookie, a success flag, a reason code and
 * the returned info, all set once in the constructor.
 */
package com.torlatec.webrtcclient.p2pcall.juphone.a.b;

import com.juphoon.cloud.JCMediaChannelQueryInfo;

/** Matched to its request by cookie. */
public class QueryEvent {

    public final int cookie;
    public final boolean result;
    public final int reason;
    public final JCMediaChannelQueryInfo queryInfo;

    public QueryEvent(int cookie, boolean result, int reason, JCMediaChannelQueryInfo queryInfo) {
        this.cookie = cookie;
        this.result = result;
        this.reason = reason;
        this.queryInfo = queryInfo;
    }
}
