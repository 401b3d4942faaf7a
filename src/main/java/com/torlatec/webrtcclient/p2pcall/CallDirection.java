package com.torlatec.webrtcclient.p2pcall;

/** 
 * CallDirection define the callrecord's direction 
 */

public enum CallDirection {
	/**
	 * This is the direction stored in a CallRecord; new records default to outgoing.
	 */
	Incoming,
	outgoing
}
