/*
 * Stand-in for com.juphoon.cloud.JCMediaChannelQueryInfo of the cloud RTC SDK: the result of a
 * media channel query. This project only passes it on from a callback, so no member of it is
 * needed.
 */
package com.juphoon.cloud;

public class JCMediaChannelQueryInfo {
}
