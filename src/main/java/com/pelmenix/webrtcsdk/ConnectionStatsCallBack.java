/*
 * Reports a stats request's outcome: a CallStat, or a failure reason.
 */
package com.pelmenix.webrtcsdk;

public interface ConnectionStatsCallBack {
    void onSuccess(CallStat callStat);

    void onFailure(String reason);
}
