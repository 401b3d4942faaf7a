/*
 * Stand-in for com.juphoon.cloud.JCCallCallback of the cloud RTC SDK: the events of the call items
 * of a JCCall.
 */
package com.juphoon.cloud;

public interface JCCallCallback {

    /** A call item was added: an outgoing call placed or an incoming call arrived. */
    void onCallItemAdd(JCCallItem item);

    /** A call item changed: answered, muted, held or made active. */
    void onCallItemUpdate(JCCallItem item);

    /** A call item ended and left the list, for the reason given (the JCCall.REASON_* numbers). */
    void onCallItemRemove(JCCallItem item, int reason, String description);

    /** A message arrived within the call item. */
    void onMessageReceive(String type, String content, JCCallItem item);
}
