/* Stand-in for the cloud RTC SDK's JCMediaChannelParticipant. */
package com.juphoon.cloud;

public class JCMediaChannelParticipant {
}
