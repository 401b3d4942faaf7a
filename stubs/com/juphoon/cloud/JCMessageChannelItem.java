/* Stand-in for the cloud RTC SDK's JCMessageChannelItem. */
package com.juphoon.cloud;

public class JCMessageChannelItem {
}
