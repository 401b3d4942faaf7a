/* Stand-in for the cloud RTC SDK's JCMediaChannelQueryInfo; only passed on, so empty. */
package com.juphoon.cloud;

public class JCMediaChannelQueryInfo {
}
