/*
 * Lets the user pick a calendar reminder for a conference and stores it through CalendarHelper.
 * The choices are none, at start, or 15, 30, 60 or 1440 minutes before. onCreate loads the
 * Conference extra, then reads any saved reminder keyed by the conference title to get the
 * existing event id and minutes. remindMinutes tracks the current choice and oldRemindMinutes the
 * loaded one; Save is clickable only while they differ. Saving asks for calendar permission,
 * checks the start is far enough away, replaces any previous event, records the new one and
 * returns the choice through setResult.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;

/**
 * 设置提醒的页面
 *
 */
public class RemindActivity extends CCIBaseActivity implements View.OnClickListener{

	/***********************************************	跳转参数键值  *******************************************/
	static public String EXTRA_REMIND_TIME = "REMINDTIME";
	/**
	 * Result extra key carrying isRemindCleared.
	 */
	static public String EXTRA_IS_ADD_EVENT = "ISADDEVENT";
	/**
	 * Passed to setResult as the result code.
	 */
	static public int REQUEST_CODE = 502;
	
	private ViewGroup nullButton;
	private ViewGroup beginButton;
	private ViewGroup fifteenButton;
	private ViewGroup thirtyButton;
	private ViewGroup sixtyButton;
	private ViewGroup oneDayButton;
	
	private ImageView nullImage;
	private ImageView beginImage;
	private ImageView fifteenImage;
	private ImageView thirtyImage;
	private ImageView sixtyImage;
	private ImageView oneDayImage;
	
	/***********************************************	重要变量	*******************************************/
	private Conference conference;
	/**
	 * True when the loaded reminder was -1. On save it picks saveReminder for a new record or
	 * updateReminder for an existing one.
	 */
	private boolean isRemindCleared = false;
	// 当前编辑的提醒
	private int remindMinutes = -1;
	/**
	 * Minutes as loaded in onCreate, with -1 meaning no reminder; remindMinutes is compared with
	 * it to enable Save.
	 */
	private int oldRemindMinutes = -1;
	private SharedPreferences reminders;
	private CalendarHelper helper;
	private TextView saveText;
	private ViewGroup saveButton;
	/**
	 * Calendar event id from CalendarHelper; 0 means there is no event to delete.
	 */
	private long eventId = 0;
	
	/***********************************************  初始化功能	*******************************************/
	/**
	 * 加载所有参数
	 */
	private void loadConference(){
		Bundle extra = getIntent().getExtras();
		Object obj = extra.get(ConferenceDetailActivity.KEY_CONFERENCE);
		conference = (Conference) obj;
	}
	
	/**
	 * 初始化界面元素
	 */
	private void initViews(){
		saveText = findViewById(R.id.save_text);
		saveText.setTextColor(getResources().getColor(R.color.ccitextgray9));
		saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(this);
		// Save starts grey and unclickable, the same state updateSaveState gives when nothing has
		// changed.
		saveButton.setClickable(false);
		// 返回按钮
		ViewGroup viewGroup = findViewById(R.id.back_button);
		viewGroup.setOnClickListener(this);
		
		nullButton = findViewById(R.id.null_button);
		nullButton.setOnClickListener(this);
		nullImage = findViewById(R.id.null_img);
		
		beginButton = findViewById(R.id.begin_button);
		beginButton.setOnClickListener(this);
		beginImage = findViewById(R.id.begin_img);
		
		fifteenButton = findViewById(R.id.fifteen_button);
		fifteenButton.setOnClickListener(this);
		fifteenImage = findViewById(R.id.fifteen_img);
		
		thirtyButton = findViewById(R.id.thirty_button);
		thirtyButton.setOnClickListener(this);
		thirtyImage = findViewById(R.id.thirty_img);
		
		sixtyButton = findViewById(R.id.sixty_button);
		sixtyButton.setOnClickListener(this);
		sixtyImage = findViewById(R.id.sixty_img);
		
		oneDayButton = findViewById(R.id.one_day_button);
		oneDayButton.setOnClickListener(this);
		oneDayImage = findViewById(R.id.one_day_img);
	}
	
	/**
	 * 显示指定View
	 */
	private void showView(View view){
		view.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 隐藏所有勾选标记
	 */
	private void hideAllChecks(){
		// Each option tap hides all six check marks and then shows one.
		setChecksHidden(nullImage,beginImage,fifteenImage,thirtyImage,sixtyImage,oneDayImage);
	}
	
	private void setChecksHidden(View a,View b,View c,View d,View e,View f){
		a.setVisibility(View.GONE);
		b.setVisibility(View.GONE);
		c.setVisibility(View.GONE);
		d.setVisibility(View.GONE);
		e.setVisibility(View.GONE);
		f.setVisibility(View.GONE);	
	}
	
	/**
	 * 点击保存
	 */
	private void checkAndSave(String addressStr,long startTime,long endTime){
		// The error toast shows the minutes left until the start. A start 90 minutes away is
		// 5,400,000 ms, which is cast to int and divided down to 90 before DateUtils2 formats it.
		if(isRemindValid()){
			saveRemind(startTime,endTime,addressStr);
		}else{
			AppHelper.showToast(this, String.format(getResources().getString(R.string.str_error_remindtime), 
					DateUtils2.formatDayHourMinute(this, ((int)(conference.getCreateTime() - System.currentTimeMillis())) / 60 / 1000))
					);
		}
	}
	
	/**
	 * 保存会议提醒
	 */
	private void saveRemind(long startTime,long endTime,String address){
		// With no reminder chosen, an existing event and its stored record are removed and the
		// result is returned. If there was no event, nothing happens and the screen stays open.
		if(remindMinutes == -1){
			if(eventId != 0){
				// 不提醒,而且之前已经添加过,就删除
				helper.deleteEvent(eventId);
				helper.deleteReminder(conference.getTitle());
				returnResult();
			}
		}else{
			// The old event is deleted before the new one is added, so changing from 15 to 30
			// minutes leaves one event rather than two.
			if(eventId != 0){
				helper.deleteEvent(eventId);
			}
	        // Arguments: the conference location, the chosen minutes, the start and end times
	        // computed in onClick, and the joined file names as the address.
	        boolean result = helper.addCalendarEvent(conference.getLocation(),remindMinutes,
	        		startTime,
	        		endTime,
					address
					);
	        if(result){
	        	// The new event id is read back from the helper after a successful add and kept,
	        	// so a later save or clear can delete it.
	        	eventId = helper.getEventId();
	        	// 成功了,保存设置的值
	        	if(isRemindCleared){
	        		helper.saveReminder(eventId,remindMinutes,conference.getTitle());
	        	}else{
	        		helper.updateReminder(eventId, remindMinutes, conference.getTitle());
	        	}
	        	
	        	// The return to the caller happens only on success; after a failure toast the
	        	// screen stays open for another try.
	        	AppHelper.showRemindToast(this,remindMinutes,true);
	        	returnResult();
	        }else{
	        	// 失败了
	        	AppHelper.showRemindToast(this,remindMinutes,false);
	        }
		}
	}
	
	/**
	 * 更新保存按钮状态
	 */
	private void updateSaveState(){
		// Tapping the originally loaded option again disables Save.
		if(remindMinutes == oldRemindMinutes){
			saveText.setTextColor(getResources().getColor(R.color.ccitextgray9));
			saveButton.setClickable(false);
		}else{
			saveText.setTextColor(getResources().getColor(R.color.cciblue));
			saveButton.setClickable(true);
		}
	}
	
	
	/***********************************************	页面控制函数	*******************************************/
	
	/**
	 * 是否可以设置提醒
	 */
	private boolean isRemindValid(){
		long createTime = conference.getCreateTime();
		// The start must be at least remindMinutes from now; for 30 minutes, 1,800,000 ms or more
		// ahead. With -1 the threshold is one minute in the past, so clearing passes unless the
		// conference started more than a minute ago.
		if(createTime >= (System.currentTimeMillis() + remindMinutes * 60 * 1000) ){
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * 返回
	 */
	private void returnResult(){
		Intent intent = new Intent();
		// isRemindCleared is sent as loaded in onCreate; a save does not recompute it.
		intent.putExtra(EXTRA_REMIND_TIME, remindMinutes);
		intent.putExtra(EXTRA_IS_ADD_EVENT, isRemindCleared);
		setResult(REQUEST_CODE, intent);
		finish();
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {
		// The system back key returns a result carrying the current, possibly unsaved,
		// remindMinutes rather than just finishing.
		returnResult();
	}
	
	/**
	 * 选择了一个时间
	 * 如果是Null就取消闹钟
	 */
	@Override
	public void onClick(View v) {
		// get address
		String addressStr = null;
		// Rebuilt on every tap. File names are joined with ";" and no trailing separator, so a.pdf
		// and b.doc give "a.pdf;b.doc". With no files a resource string is used instead.
		if(conference.getFiles().size() == 0){
			addressStr = getResources().getString(R.string.str_noaddress_add);
		}else{
			StringBuffer buffer = new StringBuffer();
			for(int i = 0;i < conference.getFiles().size();i++){
				if(i == conference.getFiles().size() - 1){
					buffer.append(conference.getFiles().get(i).getName());
				}else{
					buffer.append(conference.getFiles().get(i).getName() + ";");
				}
			}
			addressStr = buffer.toString();
		}
		final String addressStr2 = addressStr;
		// The start is the conference create time; the end adds getParticipantCount minutes, so 45
		// gives start + 2,700,000 ms.
		final long startTime = conference.getCreateTime();
		final long endTime = startTime + conference.getParticipantCount() * 60 * 1000;
		switch (v.getId()) {
		// The header back button finishes without setting a result, unlike the system back key.
		case R.id.back_button:
			finish();
			break;
		case R.id.null_button:
			hideAllChecks();
			showView(nullImage);
			remindMinutes = -1;
			updateSaveState();
			break;
		case R.id.begin_button:
			hideAllChecks();
			showView(beginImage);
			remindMinutes = 0;
			updateSaveState();
			break;
		case R.id.fifteen_button:
			hideAllChecks();
			showView(fifteenImage);
			remindMinutes = 15;
			updateSaveState();
			break;
		case R.id.thirty_button:
			hideAllChecks();
			showView(thirtyImage);
			remindMinutes = 30;
			updateSaveState();
			break;
		case R.id.sixty_button:
			hideAllChecks();
			showView(sixtyImage);
			remindMinutes = 60;
			updateSaveState();
			break;
		case R.id.one_day_button:
			hideAllChecks();
			showView(oneDayImage);
			remindMinutes = 24 * 60;
			updateSaveState();
			break;
		case R.id.save_button:
			// Saving runs only after calendar permission is granted; the values captured above are
			// final so the anonymous callback can use them.
			PermissionActivity.requestPermissions(this, getResources().getString(R.string.str_permission_calendar), PermissionConstants.CALENDAR, new PermissionActivity.PermissionCallback2() {
				@Override
				public void onGranted(String... names) {
					checkAndSave(addressStr2, startTime, endTime);
				}
			});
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
		setContentView(R.layout.activity_remind);
		reminders = getSharedPreferences("calendar_event", MODE_PRIVATE);
		helper = new CalendarHelper(this);
		
		loadConference();
		initViews();
		// The reminder must be loaded by title before eventId and both minute fields are read from
		// the helper.
		helper.loadReminder(conference.getTitle());
		eventId = helper.getEventId();
		remindMinutes = helper.getRemindTime();
		oldRemindMinutes = helper.getRemindTime();
		
		// show remind time
		updateRemindChoice();
	}
	
	/**
	 * 更新提醒选择
	 */
	private void updateRemindChoice(){
		// Runs only from onCreate. A stored value outside the six cases matches no branch and
		// leaves the check marks as the layout set them.
		if(remindMinutes == -1)
			isRemindCleared = true;
		else
			isRemindCleared = false;
		switch (remindMinutes) {
		case -1:
			// 不提醒
			hideAllChecks();
			showView(nullImage);
			break;
		case 0:
			// 开始前
			hideAllChecks();
			showView(beginImage);
			break;
		case 15:
			// 开始前15分钟
			hideAllChecks();
			showView(fifteenImage);
			break;
		case 30:
			// 开始前30分钟
			hideAllChecks();
			showView(thirtyImage);
			break;
		case 60:
			// 开始前60分钟
			hideAllChecks();
			showView(sixtyImage);
			break;
		// 1440 is 24 * 60, the value the one-day button stores.
		case 1440:
			// 开始前1天
			hideAllChecks();
			showView(oneDayImage);
			break;
		default:
			break;
		}
		
	}
}
