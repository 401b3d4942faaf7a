package com.torlatec.webrtcclient.p2pcall;

import java.io.Serializable;

/**
 * The  model class for  call history's item
 *  
 */
public class CallRecord implements Serializable{
	
	/**
	 * The class is Serializable so it can travel as an intent extra under extraCallLog.
	 */
	private CallResult result = CallResult.Missed; // call result, default is missed
	private CallDirection direction = CallDirection.outgoing; //direction of the call
	private long time = 0; //call time
	private int duration = 0;//for store call duration
	private String phone = ""; //for store phone number
	private String name = ""; //contact name
	/**
	 * removeRecord deletes by this id, so it must match the stored database row.
	 */
	private int rowId = 0; //the row id in sqlite database
	private String extra = ""; // extra data
	
	public int getRowId()
	{
		return this.rowId;
	}
	
	public void setRowId(int rowId)
	{
		this.rowId = rowId;
	}
	
	public void setDirection(CallDirection direction)
	{
		this.direction = direction;
	}
	
	public void setResult(CallResult result)
	{
		this.result = result;
	}
	
	/**
	 * This takes a boxed Long; passing null throws when it is unboxed into the long field.
	 */
	public void setTime(Long time)
	{
		this.time = time;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}
	
	public String getPhone()
	{
		return this.phone;
	}
	
	public void setDuration(int duration)
	{
		this.duration = duration;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public CallResult getResult()
	{
		return this.result;
	}
	
	public void setExtra(String extra)
	{
		this.extra = extra;
	}
	
	public CallDirection getDirection()
	{
		return this.direction;
	}
	
	public long getTime()
	{
		return this.time;
	}
	
	public int getDuration()
	{
		return this.duration;
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public String getExtra()
	{
		return this.extra;
	}
	
	
}
