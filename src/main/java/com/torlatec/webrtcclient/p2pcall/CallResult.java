package com.torlatec.webrtcclient.p2pcall;

/**
 * Define p2p call result type
 */
public enum CallResult {
	/**
	 * This is the outcome stored in a CallRecord; new records default to Missed.
	 */
	Success,
	Aborted,
	Missed,
	Declined
}
