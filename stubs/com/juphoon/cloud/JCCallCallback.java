/* Stand-in for the cloud RTC SDK's JCCallCallback. */
package com.juphoon.cloud;

public interface JCCallCallback {

    void onCallItemAdd(JCCallItem item);

    void onCallItemUpdate(JCCallItem item);

    /** reason: one of JCCall.REASON_*. */
    void onCallItemRemove(JCCallItem item, int reason, String description);

    void onMessageReceive(String type, String content, JCCallItem item);
}
