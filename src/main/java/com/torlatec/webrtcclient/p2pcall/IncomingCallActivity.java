package com.torlatec.webrtcclient.p2pcall;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.ui.CircleImageView;

/**
 * This activity is shown for an incoming p2p call. Once the call is connected,
 * this activity is finished and the p2p video activity is launched.
 *
 */

public class IncomingCallActivity extends CCIBaseActivity implements  View.OnClickListener {

	/**
	 * Taken from MyApplication in onCreate and used both to accept and to reject the call.
	 */
	private CCIWebRTCSdk webRtcSdk = null;

	private LocalBroadcastManager broadcastManager = null;
	private BroadcastReceiver callReceiver;
	private String conferenceAlias;//conference alias for accept call
	private String token;//token for accept call

	private CircleImageView circleImageView;
	private TextView phoneNumberTextView;
	private TextView locationTextView;

	private RejectCountDownTimer rejectTimer; //count down timer for auto reject call

	private String logTag = "CCIIncomingCallActivity";

	private Dialog loadingDialog;//loading dialog

	private CallHistoryDbHelper callHelper; 
	private CallRecord callRecord = new CallRecord();

	private boolean isAudio = false; // true when the call is answered as voice only


	//Read parameters from intent
	private void readIntentExtras()
	{
		// getExtras() is dereferenced without a null check, so the launching intent must carry
		// extras. A missing alias or token becomes an empty string.
		Intent intent = this.getIntent();
		if(intent != null)
		{
			this.conferenceAlias =
					intent.getExtras().getString(BroadcastActions.extraConferenceAlias, "");

			this.token =
					intent.getExtras().getString(BroadcastActions.extraToken, "");

			// This replaces the default record with the one passed in. The caller must supply it,
			// because every answer and decline path calls setResult on it.
			this.callRecord = (CallRecord)intent.getExtras().get(BroadcastActions.extraCallLog);
		}
	}

	/**
	 * bind controls in activity
	 */
	private void bindViews(){

		this.circleImageView = this.findViewById(R.id.incoming_img);
		this.phoneNumberTextView = this.findViewById(R.id.incoming_name_text);
		this.locationTextView = this.findViewById(R.id.incoming_address_text);
		ViewGroup exchange_linear=findViewById(R.id.exchangetovoice_linear);
		exchange_linear.setOnClickListener(this);
		ViewGroup exit_linear=findViewById(R.id.exit_linear);
		exit_linear.setOnClickListener(this);
		ViewGroup answer_linear=findViewById(R.id.answer_linear);
		answer_linear.setOnClickListener(this);
	}

	/**
	 * Add your own init code here
	 */
	private void initOptional(){



	}

	/**
	 * register call receiver for incoming call
	 */
	private void registerCallReceiver(){
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// This receiver is registered in onCreate and unregistered in onDestroy, so it acts only
		// while the activity exists.
		this.callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent != null) {
					String action = intent.getAction();
					if (action.equals(BroadcastActions.incomingCanceledAction)) {

						//When call incoming canceled (app not rejected), show custom toast, then close current activity.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// This runs on its own thread so the 2-second wait does not block
								// the main thread. The screen closes about 2 seconds after the
								// notice.
								AppHelper.showToast(IncomingCallActivity.this, "对方已取消通话");
								SystemClock.sleep(2000);
								closeActivity();
							}
						}).start();

					} else if (action.equals(BroadcastActions.p2pConnectedAction)) {
						/* When p2p call is connected with remote user, request permissions for the video,
							close loading dialog, after that close current activity.
                         */
						PermissionActivity.requestPermissions(IncomingCallActivity.this, getResources().getString(R.string.str_permission_camera_audio), PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
							@Override
							public void onGranted(String... permissions) {

								// This runs only after permissions are granted. isAudio carries
								// the button choice into the video screen: true for voice only.
								openP2pVideo();
							}
						});

						// The activity finishes right after the permission request is issued. The
						// video screen is opened from the grant callback, not here.
						DialogUtils.dismissDialog(loadingDialog);
						closeActivity();
					}else if(BroadcastActions.rejectCallAction.equals(action)){

						intent.getExtras();
					}
				}
			}
		};

		// Every action handled in onReceive must be added here; an action left out of the filter
		// never reaches the receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.incomingCanceledAction);
		filter.addAction(BroadcastActions.p2pConnectedAction);
		filter.addAction(BroadcastActions.rejectCallAction);
		this.broadcastManager.registerReceiver(this.callReceiver, filter);
	}


	private void openP2pVideo() {
		Intent it=new Intent(this,P2pVideoActivity.class);
		it.putExtra("ACTIVITYMODE", "P2PVIDEOMODE");
		// The answer buttons assign isAudio before answerCall, so this reflects the chosen mode.
		it.putExtra("ISAUDIO", isAudio);
		startActivity(it);
	}

	//Broadcast for incoming call
	private void sendCallConnectedBroadcast(){
		// This is sent once, from onCreate. The matching uncallingAction is sent only from the
		// exit button.
		Intent intent = new Intent(BroadcastActions.incallingAction);
		this.broadcastManager.sendBroadcast(intent);
	}

	//Broadcast for ignoring other notifications of incoming call
	private void sendCallEndedBroadcast(){
		Intent intent = new Intent(BroadcastActions.uncallingAction);
		this.broadcastManager.sendBroadcast(intent);
	}

	//unregister call receiver when call finished
	private void unregisterCallReceiver(){
		if(this != null){
			this.broadcastManager.unregisterReceiver(this.callReceiver);
		}
	}

	//Accept incoming call
	private void answerCall(){
		// isAudio must be assigned before this call; both answer buttons set it first.
		this.webRtcSdk.acceptCall(this.conferenceAlias, this.token,isAudio);
		Log.i(this.logTag, "Answer conferenceAlias:  " + this.conferenceAlias);
	}

	//Reject incoming call
	private void declineCall(){
		this.webRtcSdk.rejectCall(this.conferenceAlias, this.token);
		Log.i(this.logTag,"Decline conferenceAlias:  " + this.conferenceAlias);
	}

	private void closeActivity(){
		if(this != null){
			this.finish();
		}
	}

	@Override
	public void onClick(View arg0) {

		switch (arg0.getId()) {
			case R.id.exit_linear:
				// Other listeners are told the call ended before the SDK rejects it. The record is
				// then marked Declined and stored before the screen closes.
				sendCallEndedBroadcast();
				// decline call
				declineCall();
				// save call record to local database
				callRecord.setResult(CallResult.Declined);
				CallLogManager.updateRecord(this, callRecord);
				closeActivity();
				break;
			case R.id.exchangetovoice_linear://exchange call to voice

				// This must be set before answerCall, which passes it to acceptCall, and before
				// the connected broadcast opens the video screen.
				isAudio=true;
				// answer call
				answerCall();
				// update call log to local database
				this.callRecord.setResult(CallResult.Success);
				// The answer time is stored as epoch milliseconds.
				this.callRecord.setTime(System.currentTimeMillis());
				CallLogManager.updateRecord(this, callRecord);
				//show loading dialog
				this.loadingDialog = DialogUtils.showLoadingDialog(this);

				break;
			case R.id.answer_linear://answer call

				// The screen stays open after answering. It closes when p2pConnectedAction
				// arrives, and that handler also dismisses this dialog.
				loadingDialog = DialogUtils.showLoadingDialog(this);
				isAudio=false;

				answerCall();

				callRecord.setResult(CallResult.Success);
				callRecord.setTime(System.currentTimeMillis());

				CallLogManager.updateRecord(this, callRecord);

				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// The window flags are added before super.onCreate and setContentView so the screen turns
		// on and shows above the lock screen while ringing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// render status bar
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		// The timer is created once per instance: 60 * 1000 ms in total with 1000 ms ticks.
		// onFinish runs 60 s after onCreate unless onDestroy cancels it.
		if(this.rejectTimer == null){
			//  create count   down  timer for  incoming call  , 1 minute,  this  timer  is used  for  reject call if your app did't do
			//  any action  during 1  minute after receive a incoming call
			this.rejectTimer = new RejectCountDownTimer(60 * 1000, 1000);
			this.rejectTimer.start();
		}
		// init sqlite helper
		this.callHelper = new CallHistoryDbHelper(this);
		// get voip sdk
		this.webRtcSdk = MyApplication.getInstance().getSdk();
		// parse intent parameters
		this.readIntentExtras();
		
		setContentView(R.layout.activity_incoming_call);

		// binding controls
		this.bindViews();
		// registering call receiver
		this.registerCallReceiver();
		// broadcast that a call is in progress
		this.sendCallConnectedBroadcast();
		// optional data
		this.initOptional();
	}


	@Override
	protected void onDestroy()
	{
		this.unregisterCallReceiver();
		// rejectTimer is always created in onCreate, so it is non-null here. Cancelling it stops a
		// decline from firing after the screen is gone.
		this.rejectTimer.cancel();
		super.onDestroy();
	}
	
	//close call after 1 minute
	class RejectCountDownTimer extends CountDownTimer{

		public RejectCountDownTimer(long millisInFuture,long countDownInterval){
			super(millisInFuture,countDownInterval);
		}

		@Override
		public void onFinish() {
			// This is reached only if nothing closed the screen within 60 seconds. Unlike the exit
			// button, it makes no call record update.
			Log.i("CCI", "CountDown finished ,app will rejectCall");
			declineCall();
			closeActivity();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}
}
