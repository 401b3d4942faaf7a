/*
 * Stand-in for com.juphoon.cloud.JCMessageChannelItem of the cloud RTC SDK: a message of a
 * JCMessageChannel. This project only passes it on from a callback, so no member of it is needed.
 */
package com.juphoon.cloud;

public class JCMessageChannelItem {
}
