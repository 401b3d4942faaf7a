package com.pelmenix.webrtcsdk;

/**
 * Receives the statistics of the current call, or why there are none.
 */
public interface ConnectionStatsCallBack {
    void onSuccess(CallStat callStat);

    void onFailure(String reason);
}
