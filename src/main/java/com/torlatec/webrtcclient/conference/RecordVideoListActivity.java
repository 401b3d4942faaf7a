/*
 * Lists recorded videos handed in through the launching Intent and opens a player screen for the
 * tapped one. loadData copies the ArrayList stored under RECORD_LIST_EXTRA into records and keeps
 * the Conference extra. setupList then binds records to a RecordVideoListAdapter, so loadData must
 * run first. A tap forwards the chosen RecordVideo, plus the same Conference, to
 * RecordVideoPlayActivity under "RECORDVIDEOBEAN".
 */
package com.torlatec.webrtcclient.conference;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.util.ArrayList;
import java.util.Collection;

public class RecordVideoListActivity extends CCIBaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	/***********************************************	跳转参数键值  *******************************************/
	static public String RECORD_LIST_EXTRA = "RECORDVIEWLIST";
	
	
	/***********************************************	重要变量	*******************************************/
	private ArrayList<RecordVideo> records = new ArrayList<RecordVideo>();
	private ListView listView;
	private RecordVideoListAdapter adapter;
	private Conference conference;
	
	/***********************************************  初始化功能	*******************************************/
	/**
	 * 加载所有参数
	 */
	private void loadData(){
		Bundle extra = getIntent().getExtras();
		Object obj = extra.get(RECORD_LIST_EXTRA);
		// The extra must be an ArrayList; this cast does not check the element type.
		ArrayList<?> tempList = (ArrayList<?>) obj;

		conference = (Conference) extra.get(BroadcastActions.extraConferenceBean);
		// Items are copied into the activity's own list, which both the adapter and onItemClick
		// index.
		records.addAll((Collection<? extends RecordVideo>) tempList);
	}
	
	/**
	 * 初始化界面元素
	 */
	private void setupList(){
		// 返回按钮
		ViewGroup backBtn = findViewById(R.id.back_button);
		backBtn.setOnClickListener(this);
		
		listView = findViewById(R.id.record_video_listview);
		// The adapter receives the same records list, the ListView and two text colours read from
		// resources.
		adapter = new RecordVideoListAdapter(this, records, listView,
				getResources().getColor(R.color.ccitextblack),
				getResources().getColor(R.color.ccitextgray6));
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}
	
	/**
	 * 关闭当前页面
	 */
	private void closeActivity(){
		finish();
	}
	
	/***********************************************	页面控制函数	*******************************************/
	
	
	
	/*
	 * (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			closeActivity();
			break;

		default:
			break;
		}
	}
	
 
	/***********************************************  生命周期	*******************************************/
	
	/*
	 * (non-Javadoc)
	 * @see com.torlatec.webrtcclient.CCIBaseActivity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_video_list);
		
		loadData();
		setupList();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Intent intent = new Intent(this, RecordVideoPlayActivity.class);
		// position is used directly as an index into records. This matches because the adapter
		// shows this same list and no header views are added to the ListView.
		intent.putExtra("RECORDVIDEOBEAN", records.get(position));
		// The conference is passed on as received, including when the incoming extra was null.
		intent.putExtra(BroadcastActions.extraConferenceBean, conference);
		startActivity(intent);
	}
	
	
}
