/*
 * Shows the signed-in user's call history in a list and lets the user clear it after confirming.
 * onCreate sets up the layout and binds the list and the two buttons. onResume then loads the
 * records for the current user id through CallHistoryDao, stores them in callRecords and gives the
 * list a new CallHistoryAdapter over them. The clear button opens a confirmation dialog, and the
 * back button finishes the activity.
 */
package com.torlatec.webrtcclient.p2pcall;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import java.util.ArrayList;

/**  
 *  This  activity is  design for showing  your app's call  log  in p2p video call usecase
 *  
 */

public class P2pCallHistoryActivity extends CCIBaseActivity implements  View.OnClickListener ,AdapterView.OnItemClickListener{

	private ListView listView;
	private ImageView backButton;
	private TextView clearButton;
	
	/**
	 * Set from the database in onResume, so it is null before the first resume; the clear dialog
	 * and onItemClick both read it.
	 */
	private ArrayList<CallRecord> callRecords;
	
	//bind controls
	private void bindViews()
	{
		this.listView = this.findViewById(R.id.meetinghistory_list);
		this.listView.setOnItemClickListener(this);
		this.backButton = this.findViewById(R.id.return_image);
		this.backButton.setOnClickListener(this);
		
		this.clearButton = this.findViewById(R.id.history_clear_btn);
		this.clearButton.setOnClickListener(this);
	}

	//this method can delete your call  log
	private void showClearConfirmDialog(){

		// The adapter wraps the same callRecords list object, so once that list is cleared,
		// notifyDataSetChanged redraws the view as empty.
		final CallHistoryAdapter adapter = new CallHistoryAdapter(this,this.callRecords);

		AlertDialog.Builder localAlertDialog = new AlertDialog.Builder(this);
		localAlertDialog.setMessage(getString(R.string.str_confirm_clear));
		localAlertDialog.setTitle(getString(R.string.app_name));
		localAlertDialog.setPositiveButton(getString(R.string.str_OK),
				new android.content.DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface paramAnonymousDialogInterface,
										int paramAnonymousInt) {
						listView.setAdapter(adapter);
						// clearAll empties CallLogManager's in-memory list, deletes this user's
						// rows through CallHistoryDao and sends the history-changed broadcast.
						// callRecords came from a separate query, so it has to be cleared on the
						// next line as well.
						CallLogManager.clearAll(getApplicationContext());
						callRecords.clear();
						adapter.notifyDataSetChanged();
					}
				});

		localAlertDialog.setNegativeButton(getString(R.string.str_cancel),
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface,
										int paramAnonymousInt) {
						dialogInterface.dismiss();
					}
				});
		AlertDialog localDialog = localAlertDialog.create();
		localDialog.show();

	}
	
	private void closeActivity()
	{
		this.finish();
	}
	@Override
	public void onClick(View arg0) {
		// Both buttons get this activity as their listener in bindViews, so the view id decides
		// the action; any other id does nothing.
		switch(arg0.getId())
		{
		case R.id.history_clear_btn:
			
			showClearConfirmDialog();
			break;
		case R.id.return_image:
			this.closeActivity();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p2p_call_history);
		this.bindViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		CallRecord record = this.callRecords.get(position);
		
	}

	@Override
	protected void onResume() {
		CallHistoryDao callHelper = new CallHistoryDao(this);
		String userId = MyApplication.getInstance().getUserInfo().getUserId(); //get user id for querying call history
		// The records are queried again on every resume, so rows added or removed while the
		// activity was in the background show up when it returns.
		this.callRecords = callHelper.queryRecords(userId);
		CallHistoryAdapter adapter = new CallHistoryAdapter(this,this.callRecords);
		this.listView.setAdapter(adapter);
		
		super.onResume();
	}



}
