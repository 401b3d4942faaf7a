/*
 * Plain holder for one call's details: CallApi.saveCall reads its five getters and posts them as
 * the JSON keys callType, callTime, callResult, telphone and name. Fields left unset are sent as
 * their defaults, an empty string or 0.
 */
package com.torlatec.webrtcclient.p2pcall;

import java.io.Serializable;

/**
 * Data for saving p2p call information
 *
 *
 */
public class CallSaveData  implements Serializable {

	private String callType= "";
	private long callTime=0;
	private String callResult= "";
	private String telphone=""; //  telephone  number
	private String name="";

	public String getCallType() {
		return callType;
	}

	public void setCallTime(long callTime) {
		this.callTime = callTime;
	}

	public void setCallType(String callType) {
		this.callType = callType;
	}

	public long getCallTime() {
		return callTime;
	}

	public void setCallResult(String callResult) {
		this.callResult = callResult;
	}

	public String getCallResult() {

		return callResult;
	}

	public void setTelphone(String telphone) {
		this.telphone = telphone;
	}

	public String getTelphone() {
		return telphone;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
