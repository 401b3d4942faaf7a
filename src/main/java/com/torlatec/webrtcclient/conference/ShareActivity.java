/*
 * Shows a panel of share targets and sends a web-page link either to QQ, through the Tencent SDK,
 * or to one of three WeChat scenes: session, timeline or favourites. onCreate inflates the layout
 * at screen width, creates and registers the WeChat API, creates the Tencent instance, and then
 * reads the share URL and live flag from the Intent. onClick picks the conference or live texts
 * and calls the share method matching the tapped row. Activity results go to the Tencent instance,
 * and the screen closes whenever it restarts.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.QqShareListener;
import com.torlatec.webrtcclient.R;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class ShareActivity extends CCIBaseActivity implements View.OnClickListener {

	/***********************************************  跳转参数	*******************************************/
	/** 分享的链接 */
	static public String EXTRA_SHARE_URL ="shareurl";
	/** 是否是直播 */
	static public String EXTRA_IS_LIVE = "islive";
	
	/***********************************************	 重要变量	********************************************/
	private boolean isLive;
	private String shareUrl = "";
	
	RelativeLayout shareQqFriendsLayout;
	RelativeLayout shareQzoneLayout;
	RelativeLayout shareWeixinFriendLayout;
	RelativeLayout shareWeixinCircleLayout;
	TextView cancelText;
	TextView otherText;
	RelativeLayout collectLayout;
	
	/**
	 * Static and public, so each onCreate replaces the one instance that every reader of
	 * ShareActivity.wxApi sees.
	 */
	public static IWXAPI wxApi;

	// 创建事务
	private String makeTransactionId(String type) {
	    // The type prefix is followed by the current millis, so "webpage" at 1000 ms gives
	    // "webpage1000"; a null type yields only the millis.
	    return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private void initViews(){
		shareQqFriendsLayout = findViewById(R.id.rl_share_qq_friends);
		shareQqFriendsLayout.setOnClickListener(this);
		shareQzoneLayout = findViewById(R.id.rl_share_qq_qzone);
		shareQzoneLayout.setOnClickListener(this);
		shareWeixinFriendLayout = findViewById(R.id.rl_share_weixin_friend);
		shareWeixinFriendLayout.setOnClickListener(this);
		shareWeixinCircleLayout = findViewById(R.id.rl_share_weixin_circle_of_friends);
		shareWeixinCircleLayout.setOnClickListener(this);
		cancelText = findViewById(R.id.tv_cancel_share);
		cancelText.setOnClickListener(this);
		otherText = findViewById(R.id.tv_other);
		otherText.setOnClickListener(this);
		collectLayout = findViewById(R.id.rl_share_weixin_collect);
		collectLayout.setOnClickListener(this);
	}

	private void loadExtras(){
		Bundle extras = getIntent().getExtras();
		// A missing URL key leaves shareUrl null, replacing the "" default; a missing live key
		// reads as false.
		this.shareUrl = (String) extras.get(EXTRA_SHARE_URL);
		this.isLive = extras.getBoolean(EXTRA_IS_LIVE);
	}
    /**
     * 分享网页到微信
     */
    public void shareWebpageToWeixin(String title,String des,String obj,int scence) {
        //初始化一个WXWebpageObject对象
        WXWebpageObject webpage = new WXWebpageObject();
        //填写网页的url
        webpage.webpageUrl = obj;

        //用WXWebpageObject对象初始化一个WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage(webpage);
        //填写网页标题、描述
        msg.title = title;
        msg.description = des;

        //构造一个Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // A time-based transaction id labels each request.
        req.transaction = makeTransactionId("webpage");
        // 分享消息
        req.message = msg;
        // scence must be one of the SendMessageToWX.Req scene constants that onClick passes.
        req.scene = scence;
        // wxApi must already have been created in onCreate; the boolean that sendReq returns is
        // not checked.
        wxApi.sendReq(req);
    }
    
    /**
	 * 分享网页到QQ
	 */
	public void shareWebpageToQq(String title,String summary,String targetUrl,String imageUrl,int scene){
		// 创建一个结构体
		Bundle params = new Bundle();
		// Default share type with title, summary, link, image URL and app name; the scene int from
		// onClick goes into the extra-int field.
		params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        params.putString(QQShare.SHARE_TO_QQ_SUMMARY,  summary);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL,  targetUrl);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imageUrl);
        params.putString(QQShare.SHARE_TO_QQ_APP_NAME,  getString(R.string.app_name));
        params.putInt(QQShare.SHARE_TO_QQ_EXT_INT,scene);
        // QQ分享
        tencent.shareToQQ(this, params , new QqShareListener(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are passed on only when the Tencent instance exists; super.onActivityResult is
		// not called.
		if(tencent != null){
			tencent.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Created in onCreate and used for QQ shares and for result forwarding.
	 */
	private Tencent tencent;
	
	@Override
	public void onClick(View v) {
		// The conference texts are the default; the live flag swaps both the title and the
		// description.
		String shareTitle = getString(R.string.APP_SHARE_CONF_TITLE);
		String shareDescription = getString(R.string.APP_SHARE_CONF_CONTENT);
		if(isLive){
			shareTitle = getString(R.string.APP_SHARE_LIVE_TITLE);
			shareDescription = getString(R.string.APP_SHARE_LIVE_CONTENT);
		}
		switch (v.getId()) {
		case R.id.rl_share_qq_friends:
			// The two QQ rows use the same image URL and differ only in the int passed as scene.
			shareWebpageToQq(shareTitle, shareDescription, shareUrl, "https://meeting.example/images/logo.png", 2);
			break;
		case R.id.rl_share_qq_qzone:
			shareWebpageToQq(shareTitle, shareDescription, shareUrl, "https://meeting.example/images/logo.png", 1);
			break;
		case R.id.rl_share_weixin_circle_of_friends:
			shareWebpageToWeixin(shareTitle, shareDescription, shareUrl, SendMessageToWX.Req.WXSceneTimeline);
			break;
		case R.id.rl_share_weixin_collect:
			shareWebpageToWeixin(shareTitle, shareDescription, shareUrl, SendMessageToWX.Req.WXSceneFavorite);
			break;
		case R.id.rl_share_weixin_friend:
			shareWebpageToWeixin(shareTitle, shareDescription, shareUrl, SendMessageToWX.Req.WXSceneSession);
			break;
		// Cancel and the other row both just close the screen.
		case R.id.tv_cancel_share:
			finish();
			break;
		case R.id.tv_other:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View v = LayoutInflater.from(this).inflate(R.layout.activity_share_layout, null);
		// The root view is forced to the full screen width with wrap-content height before it
		// becomes the content view.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MyApplication.getScreenWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
		v.setLayoutParams(lp);
		setContentView(v);
		

		initViews();

		// The same app id string is used both to create and to register the WeChat API.
		wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WECHAT_APP_ID");
		wxApi.registerApp("YOUR_WECHAT_APP_ID");
		
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
		// Extras are read after setup; shares start only from clicks, which come after onCreate,
		// so shareUrl and isLive are set by then.
		loadExtras();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Finishes whenever the activity restarts after being stopped, for example on return from
		// the app the link was shared to, so the panel does not stay on screen.
		finish();
	}

}
