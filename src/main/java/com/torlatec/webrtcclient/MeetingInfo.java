package com.torlatec.webrtcclient;

/** EventBus event: a meeting notice arrived; the main screen shows a banner. */
public class MeetingInfo {
}
