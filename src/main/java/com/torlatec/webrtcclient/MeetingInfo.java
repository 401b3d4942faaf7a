package com.torlatec.webrtcclient;

/**
 * The EventBus event that a meeting notice has arrived; the main screen shows a banner for it.
 */
public class MeetingInfo {
}
