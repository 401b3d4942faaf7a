package com.torlatec.webrtcclient.p2pcall;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.util.ArrayList;
import java.util.List;

/**
 * This  class is  for managing call  log in application 
 *
 */
public class CallLogManager {
	
	
	private static int maxRecords = 2000; // max number of records kept in memory
	/**
	 * This list is static, so it is shared by the whole process. The newest entry is kept at index
	 * 0.
	 */
	private static List<CallRecord> records = new ArrayList<CallRecord>();  //records kept in memory
	public static  String tableName = "TPMCcalllog";
	private static LocalBroadcastManager broadcastManager = null;
	
	//clear the current user's call log
	public static  void clearAll(Context context)
	{

		// The whole in-memory list is cleared, but only the current user's database rows are
		// deleted.
		CallLogManager.records.clear();

		String userId =((MyApplication)context.getApplicationContext()).getUserInfo().getUserId();
		CallHistoryDao callHelper = new CallHistoryDao(context);

		callHelper.deleteRecordsByUser(userId);

		CallLogManager.notifyChanged(context);
	}
	
	public static void addRecord(Context context, CallRecord record){

		// Records with an empty phone are dropped entirely: they are not kept, not stored, and no
		// broadcast is sent.
		if(record.getPhone().length()>0){

			// Trimming starts once the list already holds maxRecords entries, and removes the
			// oldest entry per add.
			if(CallLogManager.records.size() >= maxRecords)
			{
				CallLogManager.records.remove(CallLogManager.records.size()-1);
			}

			CallLogManager.records.add(0, record);

			String userId =((MyApplication)context.getApplicationContext()).getUserInfo().getUserId();
			CallHistoryDao callHelper = new CallHistoryDao(context);
			callHelper.insertRecord(userId, record);
			CallLogManager.notifyChanged(context);
		}
	}
	
	//send history log changed broadcast
	private static void notifyChanged(Context context)
	{
		// Every change, including updateRecord, ends with historyLogChangedAction.
		broadcastManager = LocalBroadcastManager.getInstance(context);
		Intent intent = new Intent(BroadcastActions.historyLogChangedAction);
		broadcastManager.sendBroadcast(intent);
	}
	
	public static void removeRecord(Context context,CallRecord record)
	{
		CallLogManager.records.remove(record);
		CallHistoryDao callHelper = new CallHistoryDao(context);
		int rowId = record.getRowId();
		// Deletion is by rowId, so the record must carry the row id from the database.
		callHelper.deleteRecord(rowId);
		CallLogManager.notifyChanged(context);
	}
	
	public static void updateRecord(Context context,CallRecord record)
	{
		String userId =((MyApplication)context.getApplicationContext()).getUserInfo().getUserId();
		CallHistoryDao callHelper = new CallHistoryDao(context);
		callHelper.updateRecord(record);
		CallLogManager.notifyChanged(context);
	}
}
