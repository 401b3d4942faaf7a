/*
 * Lists saved login history entries from HistoryDao and lets the user pick one or clear them all.
 * onResume reloads the list and builds a fresh adapter each time the screen comes back. Picking an
 * entry sends its values in a local broadcast with loginAddNumberAction and closes the screen. The
 * clear button asks for confirmation before wiping both the stored history and the in-memory list.
 */
package com.torlatec.webrtcclient.login;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.util.ArrayList;

public class HistoryActivity extends CCIBaseActivity implements View.OnClickListener,AdapterView.OnItemClickListener {
	
	private ListView historyListView;
	private ImageView returnImage;
	/**
	 * Filled in onResume; onItemClick and the clear dialog both read this same list, so click
	 * positions match the adapter built from it.
	 */
	private ArrayList<LoginHistoryItem> historyList;
	private TextView clearButton;
	
	private void initViews() {
		historyListView = findViewById(R.id.meetinghistory_list);
		historyListView.setOnItemClickListener(this);
		returnImage = findViewById(R.id.return_image);
		returnImage.setOnClickListener(this);
		clearButton = findViewById(R.id.history_clear_btn);
		clearButton.setOnClickListener(this);
	}

	/**
	 * On OK it sets a new adapter over historyList, clears the stored history, empties the list
	 * and notifies the adapter so the view shows no rows; cancel only dismisses the dialog.
	 */
	private void showClearConfirmDialog() {
		final HistoryAdapter historyAdapter = new HistoryAdapter(HistoryActivity.this, historyList);
		final HistoryDao historyDao = new HistoryDao(HistoryActivity.this);
		AlertDialog.Builder dialog = new AlertDialog.Builder(HistoryActivity.this);
		dialog.setMessage(getString(R.string.str_confirm_clear));
		dialog.setTitle(getString(R.string.app_name));
		
		dialog.setPositiveButton(getString(R.string.str_OK),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						historyListView.setAdapter(historyAdapter);
						historyDao.clearAll();
						historyList.clear();
						historyAdapter.notifyDataSetChanged();
					}
				});

		dialog.setNegativeButton(getString(R.string.str_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.create().show();
	}
	
	private void closeActivity() {
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.history_clear_btn:
			showClearConfirmDialog();
			break;
			
		case R.id.return_image:
			closeActivity();
			break;
			
		default:
			break;
		}
	}

	/**
	 * Status bar styling is applied before super.onCreate; views are bound here, while loading the
	 * data waits for onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		initViews();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The username goes out under DISPLAYNAME and the password under VMR in the broadcast
		// intent.
		LoginHistoryItem historyItem = historyList.get(position);
		// 发送广播 更新登录页面是的数据
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		Intent refreshIntent = new Intent(BroadcastActions.loginAddNumberAction);
		refreshIntent.putExtra("DISPLAYNAME",historyItem.getUsername());
		refreshIntent.putExtra("VMR",historyItem.getPassword());
		localBroadcastManager.sendBroadcast(refreshIntent);
		// 加完数据 关闭界面
		closeActivity();
	}
	/**
	 * Queries the DAO on every resume so the list reflects the current stored history, replacing
	 * the adapter rather than updating the old one.
	 */
	@Override
	protected void onResume() {
		HistoryDao historyDao = new HistoryDao(this);
		historyList = historyDao.queryAll();
		HistoryAdapter historyAdapter = new HistoryAdapter(this, historyList);
		historyListView.setAdapter(historyAdapter);
		super.onResume();
	}
}
