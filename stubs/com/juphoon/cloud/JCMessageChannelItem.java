/* Stand-in for the cloud RTC SDK's JCMessageChannelItem; only passed on, so empty. */
package com.juphoon.cloud;

public class JCMessageChannelItem {
}
