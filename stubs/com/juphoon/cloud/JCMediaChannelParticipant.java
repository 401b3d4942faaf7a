/* Stand-in for the cloud RTC SDK's JCMediaChannelParticipant; only passed on, so empty. */
package com.juphoon.cloud;

public class JCMediaChannelParticipant {
}
