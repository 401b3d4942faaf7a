/* Stand-in for the cloud RTC SDK's JCMediaChannelQueryInfo. */
package com.juphoon.cloud;

public class JCMediaChannelQueryInfo {
}
