/*
 * Main tab screen after sign-in: a bottom menu switches among four fragments (ConferenceFragment,
 * CallHistoryFragment, ContactFragment, MyHomePageFragment) held in one frame, and a begin panel
 * offers new-meeting, mobile-join and QR-scan shortcuts. A tab switch runs select*Menu, then
 * resetMenuColors plus a highlight, then show*Fragment. show*Fragment hides currentFragment, shows
 * or adds the target under its tag, and records it in currentFragment and currentTag. Closing the
 * begin panel fades it out, then hideRunnable sends handler message 123 to set it GONE. onCreate
 * must bind views before any select call, and the activity stays registered with EventBus until
 * onDestroy.
 */
package com.torlatec.webrtcclient.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.JavascriptInterface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baozi.Zxing.CaptureActivity;
import com.torlatec.webrtcclient.MeetingInfo;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.MeetingNoticeHelper;
import com.torlatec.webrtcclient.conference.ConferenceFragment;
import com.torlatec.webrtcclient.conference.NewMeetingActivity;
import com.torlatec.webrtcclient.myhomepage.CloudRoomActivity;
import com.torlatec.webrtcclient.p2pcall.CallHistoryFragment;
import com.torlatec.webrtcclient.p2pcall.juphone.a.b.CallEvent;
import com.torlatec.webrtcclient.ui.AppTextView;
import com.torlatec.webrtcclient.update.UpdateChecker;
import com.umeng.analytics.MobclickAgent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IndexActivity extends FragmentActivity implements
		View.OnClickListener {

	// 正在运行会议label
	public static String MEETING_TAG = "MEETING";
	/**
	 * Fragment manager tags; initPlaceholder uses them to find fragments restored after
	 * recreation, and each show method compares them with currentTag to skip a tab that is already
	 * showing.
	 */
	public static String P2PCALL_TAG = "P2PCALL";
	public static String CONTACT_TAG = "CONTACT";
	public static String SETTING_TAG = "SETTING";

	private RelativeLayout beginRelative;
	private RelativeLayout beginRelative2;
	private LinearLayout beginLinear;
	private LinearLayout menuLinear;
	private RelativeLayout menuMeetingRelative;
	private ImageView menuMeetingImage;
	private AppTextView menuMeetingText;
	private RelativeLayout menuCallRelative;
	private ImageView menuCallImage;
	private AppTextView menuCallText;
	private RelativeLayout menuDirectoriesRelative;
	private ImageView menuDirectoriesImage;
	private AppTextView menuDirectoriesText;
	private RelativeLayout menuSetupRelative;
	private ImageView menuSetupImage;
	private AppTextView menuSetupText;
	// 跳转页面 是否为 我的会议
	private boolean meetingMenuSelected = true;
	private ConferenceFragment meetingFragment = null;
	private CallHistoryFragment p2pFragment = null;
	private com.torlatec.webrtcclient.contact.ContactFragment contactFragment = null;
	private com.torlatec.webrtcclient.myhomepage.MyHomePageFragment settingFragment = null;
	/**
	 * Empty at start so the first show call never matches it and always runs its transaction.
	 */
	private String currentTag = "";

	/**
	 * Starts as a fresh ConferenceFragment separate from meetingFragment; the first show call
	 * hides it and then points this field at the fragment it shows.
	 */
	private Fragment currentFragment = new ConferenceFragment();
	private RelativeLayout beginNewRelative;
	private RelativeLayout beginMobileRelative;
	private RelativeLayout beginScanRelative;

	private Runnable hideRunnable;
	/**
	 * Message 123, sent by hideRunnable, collapses the begin panel and its overlay and resets
	 * meetingMenuSelected; any other message code is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 123) {
				IndexActivity.this.beginLinear.setVisibility(View.GONE);
				IndexActivity.this.beginRelative.setVisibility(View.GONE);
				IndexActivity.this.meetingMenuSelected = true;
			}
		}
	};

	private ImageView p2pWarningImage;

	/**
	 * Reads launch extras: isGoToCloudRoom switches to the setup tab and then opens
	 * CloudRoomActivity over it, and isAutoLogin runs an update check; both can apply on one
	 * launch.
	 */
	private void handleIntent() {
		Intent it = getIntent();
		boolean isAutoLogin = it.getBooleanExtra("isAutoLogin", false);
		boolean isGoToCloudRoom = it.getBooleanExtra("isGoToCloudRoom", false);
		if (isGoToCloudRoom) {
			selectSetupMenu();
			openCloudRoom();
		}
		if (isAutoLogin) {
			autoLogin();
		}
	}

	private void openCloudRoom() {
		Intent it = new Intent(this, CloudRoomActivity.class);
		startActivity(it);
	}

	/**
	 * Only starts an UpdateChecker check with its boolean flag set to true.
	 */
	private void autoLogin() {
		UpdateChecker checker = new UpdateChecker(this, true);
		checker.checkUpdate();
	}

	/**
	 * After a recreation the manager may already hold fragments under the four tags; this loads
	 * them into the fields and hides them all in one transaction, so only the tab chosen next is
	 * visible and the show methods reuse them instead of adding duplicates. On a first start all
	 * four are null and the transaction is empty.
	 */
	private void initPlaceholder() {
		FragmentManager fm = getSupportFragmentManager();
		meetingFragment = (ConferenceFragment) fm.findFragmentByTag(MEETING_TAG);
		p2pFragment = (CallHistoryFragment) fm.findFragmentByTag(P2PCALL_TAG);
		contactFragment = (com.torlatec.webrtcclient.contact.ContactFragment) fm.findFragmentByTag(CONTACT_TAG);
		settingFragment = (com.torlatec.webrtcclient.myhomepage.MyHomePageFragment) fm.findFragmentByTag(SETTING_TAG);
		FragmentTransaction ft = fm.beginTransaction();
		for (Fragment f : new Fragment[] { meetingFragment, p2pFragment, contactFragment, settingFragment }) {
			if (f != null)
				ft.hide(f);
		}
		ft.commit();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initViews() {
		p2pWarningImage = findViewById(R.id.p2p_warning_img);
		beginRelative = findViewById(R.id.begin_relative);
		beginRelative2 = findViewById(R.id.begin_relative2);
		beginRelative2.setOnClickListener(this);
		beginLinear = findViewById(R.id.begin_linear);
		menuLinear = findViewById(R.id.menu_linear);
		menuMeetingRelative = findViewById(R.id.menu_meeting_relative);
		menuMeetingRelative.setOnClickListener(this);
		menuMeetingImage = findViewById(R.id.menu_meeting_image);
		menuMeetingText = findViewById(R.id.menu_meeting_text);
		menuCallRelative = findViewById(R.id.menu_call_relative);
		menuCallRelative.setOnClickListener(this);
		menuCallImage = findViewById(R.id.menu_call_image);
		menuCallText = findViewById(R.id.menu_call_text);

		menuDirectoriesRelative = findViewById(R.id.menu_directories_relative);
		menuDirectoriesRelative.setOnClickListener(this);
		menuDirectoriesImage = findViewById(R.id.menu_directories_image);
		menuDirectoriesText = findViewById(R.id.menu_directories_text);
		menuSetupRelative = findViewById(R.id.menu_setup_relative);
		menuSetupRelative.setOnClickListener(this);
		menuSetupImage = findViewById(R.id.menu_setup_image);
		menuSetupText = findViewById(R.id.menu_setup_text);
		beginNewRelative = findViewById(R.id.begin_new_relative);
		beginNewRelative.setOnClickListener(this);
		beginMobileRelative = findViewById(R.id.begin_mobile_relative);
		beginMobileRelative.setOnClickListener(this);
		beginScanRelative = findViewById(R.id.begin_scan_relative);
		beginScanRelative.setOnClickListener(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Puts every tab icon and label back to the unselected look and makes the menu bar visible;
	 * each select method calls this first and then highlights only its own tab.
	 */
	private void resetMenuColors() {
		menuMeetingImage.setImageResource(R.drawable.tabble_hy_nor);
		menuMeetingText.setTextColor(getResources().getColor(R.color.ccigray6));
		menuCallImage.setImageResource(R.drawable.sip_call_grey);
		menuCallText.setTextColor(getResources().getColor(R.color.ccigray6));
		menuDirectoriesImage.setImageResource(R.drawable.tabble_lxr_nor);
		menuDirectoriesText.setTextColor(getResources().getColor(R.color.ccigray6));
		menuSetupImage.setImageResource(R.drawable.tabble_wd_nor);
		menuSetupText.setTextColor(getResources().getColor(R.color.ccigray6));
		menuLinear.setVisibility(View.VISIBLE);
	}
	
	private void selectCallMenu() {
		resetMenuColors();
		menuCallImage.setImageResource(R.drawable.sip_call_blue);
		highlightText(menuCallText);
		showP2pFragment();
	}
	
	/**
	 * One 400 ms alpha animation shared by both views; it does not change their visibility, so the
	 * handler sets them GONE separately.
	 */
	private void fadeOutBeginViews() {
		AlphaAnimation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setDuration(400);
		beginLinear.startAnimation(fadeOut);
		beginRelative2.startAnimation(fadeOut);
	}

	private void selectMeetingMenu() {
		resetMenuColors();
		menuMeetingImage.setImageResource(R.drawable.tabble_hy_sel);
		highlightText(menuMeetingText);
		showMeetingFragment();
	}

	private void selectDirectoriesMenu() {
		resetMenuColors();
		menuDirectoriesImage.setImageResource(R.drawable.tabble_lxr_sel);
		highlightText(menuDirectoriesText);
		showContactFragment();
	}

	private void selectSetupMenu() {
		resetMenuColors();
		menuSetupImage.setImageResource(R.drawable.tabble_wd_sel);
		highlightText(menuSetupText);
		showSettingFragment();
	}

	/**
	 * Same pattern as the other three show methods: return if already current, create the fragment
	 * lazily, then in one transaction hide the current fragment and either show the target if
	 * already added or add it into main_frame under its tag, so each tab keeps its state instead
	 * of being rebuilt.
	 */
	private void showMeetingFragment() {
		if (currentTag.equalsIgnoreCase(MEETING_TAG))
			return;

		if (meetingFragment == null)
			meetingFragment = new ConferenceFragment();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (meetingFragment.isAdded())
			ft.hide(currentFragment).show(meetingFragment).commit();
		else
			ft.hide(currentFragment)
					.add(R.id.main_frame, meetingFragment, MEETING_TAG)
					.commit();

		currentFragment = meetingFragment;
		currentTag = MEETING_TAG;
	}

	private void showP2pFragment() {
		if (currentTag.equalsIgnoreCase(P2PCALL_TAG))
			return;

		if (p2pFragment == null)
			p2pFragment = new CallHistoryFragment();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (p2pFragment.isAdded())
			ft.hide(currentFragment).show(p2pFragment).commit();
		else
			ft.hide(currentFragment).add(R.id.main_frame, p2pFragment, P2PCALL_TAG).commit();

		currentFragment = p2pFragment;
		currentTag = P2PCALL_TAG;
	}

	private void showContactFragment() {
		if (currentTag.equalsIgnoreCase(CONTACT_TAG))
			return;

		if (contactFragment == null)
			contactFragment = new com.torlatec.webrtcclient.contact.ContactFragment();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (contactFragment.isAdded())
			ft.hide(currentFragment).show(contactFragment).commit();
		else
			ft.hide(currentFragment)
					.add(R.id.main_frame, contactFragment, CONTACT_TAG).commit();

		currentFragment = contactFragment;
		currentTag = CONTACT_TAG;
	}

	private void showSettingFragment() {
		if (currentTag.equalsIgnoreCase(SETTING_TAG))
			return;

		if (settingFragment == null)
			settingFragment = new com.torlatec.webrtcclient.myhomepage.MyHomePageFragment();

		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		if (settingFragment.isAdded()) {
			ft.hide(currentFragment).show(settingFragment).commit();
		} else {
			ft.hide(currentFragment).add(R.id.main_frame, settingFragment, SETTING_TAG).commit();
		}

		currentFragment = settingFragment;
		currentTag = SETTING_TAG;
	}

	private void openMobileLogin() {
		startActivity(new Intent(this, MeetingLoginActivity.class));
	}

	/**
	 * Request code 3 is the one onActivityResult checks; ScanIsShowHistory is passed as false.
	 */
	private void openScanner2() {
		Intent it = new Intent(this, CaptureActivity.class);
		it.putExtra("ScanIsShowHistory", false);
		startActivityForResult(it, 3);
	}

	/**
	 * The scanner's text goes on to the join screen, which takes it as its own scan.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 3 && resultCode == 3) {
			startActivity(new Intent(this, MeetingLoginActivity.class).putExtras(data));
		}
	}
	
	/**
	 * Starts the 400 ms fade, and 350 ms later hideRunnable sends message 123, so the views go
	 * GONE just before the fade would end. hideRunnable is assigned in onCreate, so this relies on
	 * being called after that.
	 */
	private void hideBeginMenuAndGoBack() {
		fadeOutBeginViews();
		handler.postDelayed(hideRunnable, 350);
	}

	/**
	 * Shared by all four select methods to colour the chosen tab label.
	 */
	public void highlightText(TextView view) {
		view.setTextColor(getResources().getColor(R.color.cciblue));
	}
	
	/**
	 * Each tab item sets meetingMenuSelected, switches the tab and closes the begin panel. Each
	 * begin shortcut starts its target first and then closes the panel. begin_relative2 only
	 * closes the panel.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.menu_meeting_relative:
			meetingMenuSelected = true;
			selectMeetingMenu();
			hideBeginMenuAndGoBack();
			break;

		case R.id.menu_call_relative:
			meetingMenuSelected = true;
			selectCallMenu();
			hideBeginMenuAndGoBack();
			break;
			
		case R.id.menu_directories_relative:
			meetingMenuSelected = true;
			selectDirectoriesMenu();
			hideBeginMenuAndGoBack();
			break;

		case R.id.menu_setup_relative:
			meetingMenuSelected = true;
			selectSetupMenu();
			hideBeginMenuAndGoBack();
			break;

		case R.id.begin_relative2:
			hideBeginMenuAndGoBack();
			break;
			
		case R.id.begin_mobile_relative:
			openMobileLogin();
			hideBeginMenuAndGoBack();
			break;

		case R.id.begin_new_relative:
			// Opens NewMeetingActivity with model 2, an empty person list and the meetings-tab
			// label as its back text.
			Intent intent = new Intent(this, NewMeetingActivity.class);
			intent.putExtra(NewMeetingActivity.MEETING_MODEL_EXTRA, 2);
			intent.putExtra(NewMeetingActivity.PERSON_LIST_EXTRA, new java.util.ArrayList<>());
			intent.putExtra(NewMeetingActivity.BACK_TEXT_EXTRA, getResources().getString(R.string.str_menu_meeting));
			startActivity(intent);
			hideBeginMenuAndGoBack();
			break;

		case R.id.begin_scan_relative:
			openScanner2();
			hideBeginMenuAndGoBack();
			break;

		default:
			break;
		}
	}

	/**
	 * Status bar styling goes before super.onCreate. With an empty token it starts
	 * UserLoginActivity and calls finish(), which only schedules closing, so the rest of setup
	 * still runs on this instance. initViews must come before initPlaceholder and
	 * selectMeetingMenu because they touch the menu views. selectMeetingMenu runs before
	 * handleIntent so that a cloud-room launch can then switch to the setup tab.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_index);
		initViews();
		EventBus.getDefault().register(this);
		if (TextUtils.isEmpty(MyApplication.getInstance().getUserInfo().getToken())) {
			startActivity(new Intent(this, UserLoginActivity.class));
			finish();
		}
		initPlaceholder();
		selectMeetingMenu();
		handleIntent();
		
		// Only posts message 123 to the handler, which does the actual hiding.
		hideRunnable = new Runnable() {
			public void run() {
				Message msg = new Message();
				msg.what = 123;
				handler.sendMessage(msg);
			}
		};
	}

	@Override
	protected void onDestroy() {
		// Drops any pending hide so the handler does not touch views after destruction, and
		// unregisters from EventBus to match the register in onCreate.
		handler.removeCallbacks(hideRunnable);
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	/**
	 * LOGINSUCCESS hides the call warning icon and LOGINFAIL shows it; any other event type leaves
	 * it as it is.
	 */
	@Subscribe
	public void onEvent(CallEvent event) {
		if (event.getEventType() == CallEvent.CallEventType.LOGINSUCCESS) {
			p2pWarningImage.setVisibility(View.GONE);
		} else if(event.getEventType() == CallEvent.CallEventType.LOGINFAIL) {
			p2pWarningImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Back sends the user to the home screen instead of finishing, so this activity stays in its
	 * task; returning true consumes the key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The onPause and onResume calls are paired so the Umeng analytics agent can time this page's
	 * sessions.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Delivered on the main thread, so it can safely touch views; it shows the meeting notice over
	 * the content root.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onStringEvent(MeetingInfo meetingInfo) {
		Log.d("test", "IndexActivity got message:" + meetingInfo);
		MeetingNoticeHelper.show(findViewById(android.R.id.content));
	}

	/**
	 * Callable from script in a WebView that is given this object as a JavaScript interface; it
	 * uses request code 3 like openScanner2, so the result also flows through onActivityResult.
	 */
	@JavascriptInterface
	public void openScanner() {
		Intent it = new Intent(this, CaptureActivity.class);
		it.putExtra("ScanIsShowHistory", false);
		startActivityForResult(it, 3);
	}
	
	/**
	 * Script hook that opens MeetingLoginActivity.
	 */
	@JavascriptInterface
	public void openWebRtc() {
		Intent it = new Intent(this, MeetingLoginActivity.class);
		startActivity(it);
	}

}
