/*
 * Welcome screen before sign-in: a self-scrolling carousel of three images with a caption and a
 * row of dots, plus actions to join by phone, scan a QR code, sign in, register, open the website
 * and cycle the server environment. onCreate loads preferences and the application object and
 * builds the views. It then either opens UserLoginActivity when the stored login flag is set or
 * runs an update check, and finally starts the carousel. The pager reports an endless count and
 * starts at a multiple of three; positions map to images by modulo, and onPageSelected keeps the
 * enabled dot, the dot sizes and the caption in step. autoScrollRunnable advances one page every 3
 * s and pauses while a finger is down.
 */
package com.torlatec.webrtcclient.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baozi.Zxing.CaptureActivity;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.myhomepage.WebBrowserActivity;
import com.torlatec.webrtcclient.ui.AppButton;
import com.torlatec.webrtcclient.update.UpdateChecker;

import java.util.ArrayList;

public class MeetingGuideActivity extends CCIBaseActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener, View.OnTouchListener {

	/**
	 * Runs autoScrollRunnable on the main thread; onDestroy removes the pending posts.
	 */
	private Handler handler = new Handler();

	private ViewPager viewPager;

	private ArrayList<ImageView> pageViews;

	private LinearLayout groupPoint;
	/**
	 * Index 0 to 2 of the dot currently enabled; onPageSelected disables it before enabling the
	 * new one.
	 */
	private int currentPoint = 0;
	private AppButton mobileAttendButton;

	private MyApplication app;

	private TextView websiteText;
	private TextView scanText;
	private AppButton loginButton;
	private TextView environmentText;
	private TextView picText;
	private TextView versionText;

	private SharedPreferences preferences;
	private int[] picResIds;
	private String[] pageTexts;

	/**
	 * Sizes one dot from its enabled flag. An enabled dot gets largePointSize (8 dp) and also sets
	 * the caption to that page's text; any other dot shrinks to smallPointSize (5 dp).
	 */
	private void highlightPoint(int position) {
		if (groupPoint.getChildAt(position).isEnabled()) {
			android.view.ViewGroup.LayoutParams lp = groupPoint.getChildAt(
					position).getLayoutParams();
			lp.width = largePointSize;
			lp.height = largePointSize;
			groupPoint.getChildAt(position).setLayoutParams(lp);
			picText.setText(pageTexts[position]);
		} else {
			android.view.ViewGroup.LayoutParams lp = groupPoint.getChildAt(
					position).getLayoutParams();
			lp.width = smallPointSize;
			lp.height = smallPointSize;
			groupPoint.getChildAt(position).setLayoutParams(lp);
		}
	}

	private void openWebsite(String url) {
		Intent it = new Intent(this, WebBrowserActivity.class);
		it.putExtra(WebBrowserActivity.EXTRA_URL, url);
		startActivity(it);
	}

	/**
	 * Only runs an UpdateChecker check with its flag set to true.
	 */
	private void showPrivacyDialog() {

		UpdateChecker updateChecker = new UpdateChecker(this, true);
		updateChecker.checkUpdate();
	}

	/**
	 * Starts at picResIds.length * 1000 = 3000, and 3000 % 3 = 0, so the first image shows with
	 * thousands of pages on either side to swipe through. Dot 0 and caption 0 are set here
	 * directly to match that starting page.
	 */
	private void initPager() {
		PageAdapter adapter = new PageAdapter(pageViews);
		viewPager.setAdapter(adapter);
		groupPoint.getChildAt(0).setEnabled(true);
		picText.setText(pageTexts[0]);
		viewPager.setCurrentItem(picResIds.length * 1000);
	}

	/**
	 * Builds one ImageView and one dot per image in the same order, so page view i, dot i and
	 * pageTexts[i] line up. Dots start disabled at largePointSize, and every dot after the first
	 * gets an 8 dp left margin. This needs groupPoint and largePointSize from initViews.
	 */
	private void initPoints() {
		picResIds = new int[] { R.drawable.picbg1, R.drawable.picbg2,
				R.drawable.picbg3 };
		pageViews = new ArrayList<ImageView>();
		ImageView imageView;
		pageTexts = new String[] {
				getResources().getString(R.string.str_effortless_org),
				getResources().getString(R.string.str_instant_participation),
				getResources().getString(R.string.str_multiple_notification) };
		for (int pic : picResIds) {
			imageView = new ImageView(this);
			imageView.setImageResource(pic);
			pageViews.add(imageView);
			View point = new View(this);
			point.setBackgroundResource(R.drawable.shape_point);
			point.setEnabled(false);
			int marginPix = AppHelper.dipToPx(this, 8.0f);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					largePointSize, largePointSize);
			if (pic != picResIds[0]) {
				params.leftMargin = marginPix;
			}
			groupPoint.addView(point, params);
		}
	}

	/**
	 * Dot diameters in pixels, set in initViews from 5 dp and 8 dp before initPoints reads them.
	 */
	private int smallPointSize;
	private int largePointSize;

	/**
	 * Calls updateEnvironmentText, which reads app.environment, so app must be assigned first, as
	 * onCreate does.
	 */
	private void initViews() {
		smallPointSize = AppHelper.dipToPx(this, 5.0f);
		largePointSize = AppHelper.dipToPx(this, 8.0f);
		viewPager = findViewById(R.id.viewpager);
		viewPager.addOnPageChangeListener(this);
		viewPager.setOnTouchListener(this);
		groupPoint = findViewById(R.id.group_point);
		mobileAttendButton = findViewById(R.id.mobile_attend_btn);
		mobileAttendButton.setOnClickListener(this);
		scanText = findViewById(R.id.scan_text);
		scanText.setOnClickListener(this);
		loginButton = findViewById(R.id.login_button);
		loginButton.setOnClickListener(this);
		versionText = findViewById(R.id.version_text);
		// getVersionName can return null, and a TextView shows null as empty text.
		versionText.setText(getVersionName());
		websiteText = findViewById(R.id.website_text);
		websiteText.setOnClickListener(this);
		picText = findViewById(R.id.pic_text);
		environmentText = findViewById(R.id.environment);
		environmentText.setOnClickListener(this);
		updateEnvironmentText();
		TextView registerNowText = findViewById(R.id.register_now_text);
		registerNowText.setOnClickListener(this);
	}

	/**
	 * Values 0, 1 and 2 each get their own label; any other value leaves the text unchanged.
	 */
	private void updateEnvironmentText() {
		switch (app.environment) {
		case 0:
			environmentText.setText("当前为正式环境");
			break;
		case 1:
			environmentText.setText("当前为测试环境");
			break;
		case 2:
			environmentText.setText("当前为开发环境");
			break;

		default:
			break;
		}
	}

	private void openRegister() {
		startActivity(new Intent(this, RegisterActivity.class));
	}

	/**
	 * Cycles 0 to 1 to 2 and back to 0 (from 2, 2 + 1 < 3 fails, so it wraps to 0), stores the
	 * value as EnvironmentModel with a synchronous commit, then refreshes the label.
	 */
	private void switchEnvironment() {
		if (app.environment + 1 < 3) {
			app.environment++;
		} else {
			app.environment = 0;
		}
		SharedPreferences.Editor eid = preferences.edit();
		eid.putInt("EnvironmentModel",
				app.environment);
		eid.commit();
		updateEnvironmentText();
	}

	/**
	 * Opens whatever URL text the website label currently shows.
	 */
	private void openWebsiteFromText() {
		openWebsite(websiteText.getText().toString());
	}

	private void openUserLogin() {
		startActivity(new Intent(this, UserLoginActivity.class));
	}

	/**
	 * Request code 3 matches the check in onActivityResult.
	 */
	private void openScanner() {
		Intent it = new Intent(this, CaptureActivity.class);
		it.putExtra("ScanIsShowHistory", false);
		startActivityForResult(it, 3);
	}

	private void openMeetingLogin() {
		startActivity(new Intent(this, MeetingLoginActivity.class));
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
	 * Looks up this package's versionName and returns null if the lookup throws.
	 */
	public String getVersionName() {
		String versionName = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pi.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionName;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mobile_attend_btn:
			openMeetingLogin();
			break;
		case R.id.website_text:
			openWebsiteFromText();
			break;
		case R.id.scan_text:
			openScanner();
			break;
		case R.id.login_button:
			openUserLogin();
			break;
		case R.id.register_now_text:
			openRegister();
			break;
		case R.id.environment:
			switchEnvironment();
			break;
		default:
			break;
		}
	}

	/**
	 * preferences and app are set before initViews, which reads app.environment. With
	 * PREF_WEBRTC_LOGIN true it opens UserLoginActivity on top; otherwise it runs the update
	 * check. In both cases the carousel is built and the first auto-scroll is posted 3 s later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meeting_guide);
		preferences = getSharedPreferences(this
				.getString(R.string.PREF_NAME), 0);
		app = MyApplication.getInstance();
		initViews();
		boolean isLogin = preferences.getBoolean(this.getString(R.string.PREF_WEBRTC_LOGIN),
				false);
		updateEnvironmentText();
		if (isLogin) {
			openUserLogin();
		} else {
			showPrivacyDialog();
		}
		initPoints();
		initPager();
		// 自动滚动
		autoScrollRunnable = new Runnable() {
			// Moves one page forward and reposts itself, so scrolling repeats every 3000 ms until
			// the callbacks are removed.
			public void run() {
				viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
				handler.postDelayed(autoScrollRunnable, 3000);
			}
		};
		handler.postDelayed(autoScrollRunnable, 3000);
	}

	@Override
	protected void onDestroy() {
		// Stops the self-reposting runnable, which would otherwise keep firing after the activity
		// is gone.
		handler.removeCallbacks(autoScrollRunnable);
		super.onDestroy();
	}

	private Runnable autoScrollRunnable;

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	/**
	 * Maps the pager position to an image index by modulo; for example, 3004 % 3 = 1 selects the
	 * second dot and caption. It then resizes every dot from its enabled flag and records the new
	 * index.
	 */
	@Override
	public void onPageSelected(int position) {
		groupPoint.getChildAt(currentPoint).setEnabled(false);
		int count = position % picResIds.length;
		groupPoint.getChildAt(count).setEnabled(true);
		AppHelper.dipToPx(this, 8.0f);
		for (int i = 0; i < picResIds.length; i++) {
			highlightPoint(i);
		}
		currentPoint = count;
	}

	/**
	 * Serves the same three ImageViews for an endless range of positions.
	 */
	private class PageAdapter extends PagerAdapter {

		private ArrayList<ImageView> pageViews;

		public PageAdapter(ArrayList<ImageView> pages) {
			pageViews = pages;
		}

		/**
		 * Leaves the view in the container; instantiateItem detaches it from its current parent
		 * before reusing it.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
		}

		@Override
		public int getCount() {
			// Integer.MAX_VALUE pages make the carousel look endless; positions wrap onto the
			// three views in instantiateItem.
			return Integer.MAX_VALUE;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The negative check keeps the index within 0 to size-1 should the remainder ever be
			// negative.
			int itemPosition = position % pageViews.size();
			if (itemPosition < 0) {
				itemPosition += pageViews.size();
			}
			ImageView view = pageViews.get(itemPosition);
			// A view can have only one parent, so a view still attached from an earlier position
			// is removed before it is added again.
			ViewParent vp = view.getParent();
			if (vp != null) {
				ViewGroup parent = (ViewGroup) vp;
				parent.removeView(view);
			}
			container.addView(view);
			return view;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key, so an identity compare is
			// enough.
			return view == object;
		}
	}

	/**
	 * A down touch cancels the pending auto-scroll, and an up touch posts it again 3 s later;
	 * returning false lets the pager still handle the swipe.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// 用户滑动
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			handler.removeCallbacks(autoScrollRunnable);
			break;
		case MotionEvent.ACTION_UP:
			handler.postDelayed(autoScrollRunnable, 3000);
			break;

		default:
			break;
		}
		return false;
	}

}
