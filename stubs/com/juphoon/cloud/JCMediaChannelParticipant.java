/*
 * Stand-in for com.juphoon.cloud.JCMediaChannelParticipant of the cloud RTC SDK: a participant of
 * a media channel. This project only passes it on from a callback, so no member of it is needed.
 */
package com.juphoon.cloud;

public class JCMediaChannelParticipant {
}
