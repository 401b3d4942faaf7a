package com.torlatec.webrtcclient.p2pcall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.ui.CircleImageView;

/**
 * This activity is shown for an outgoing p2p call. When the call is connected,
 * the p2p video activity is launched; when the call is refused, this activity is finished.
 *
 */
public class OutcomingCallActivity extends CCIBaseActivity implements  View.OnClickListener {

	private CCIWebRTCSdk webRtcSdk = null;
	private LocalBroadcastManager broadcastManager = null;
	private BroadcastReceiver callReceiver;

	private String conferenceAlias;
	private String token;

	private CircleImageView avatarImage;
	private TextView nameText;
	private TextView addressText;
	private ImageView muteIcon;
	private TextView muteText;
	private ImageView speakerIcon;
	private TextView speakerText;
	private CallHistoryDbHelper callHelper;
	private CallRecord callRecord = new CallRecord();
	/**
	 * isMuted and isHandsFree are screen state only; they are handed to P2pVideoActivity when the
	 * call connects.
	 */
	private boolean isMuted = false;
	private boolean isHandsFree = false;

	private String logTag = "CCIOutcomingCallActivity";


	/**
	 *  Bind controls  in  the activity
	 */
	private void bindViews(){

		this.avatarImage = this.findViewById(R.id.outcoming_img);
		this.nameText = this.findViewById(R.id.outcoming_name_text);
		this.addressText = this.findViewById(R.id.outcoming_address_text);
		ViewGroup mute_linear=findViewById(R.id.mute_linear);
		mute_linear.setOnClickListener(this);
		this.muteIcon = this.findViewById(R.id.mute_img);
		this.muteText = this.findViewById(R.id.mute_text);
		ImageView exit_img=findViewById(R.id.exit_img);
		exit_img.setOnClickListener(this);
		ViewGroup speakeron_linear=findViewById(R.id.speakeron_linear);
		speakeron_linear.setOnClickListener(this);
		this.speakerIcon = this.findViewById(R.id.handsfree_img);
		this.speakerText = this.findViewById(R.id.handsfree_text);


	}

	/**
	 * Add  your optional  code  to  the method
	 */
	private void initOptional(){

	}

	/**
	 * register call  receiver  for  reciving connection  broadcast
	 */
	private void registerCallReceiver(){
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		// This receiver handles refusal and connection. Unlike the incoming screen, it has no
		// rejectCallAction entry.
		this.callReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {

				if (intent != null) {
					String action = intent.getAction();

					if (action.equals(BroadcastActions.incomingCanceledAction)) {
						// The remote side refused, so the screen closes right after the notice.
						AppHelper.showToast(OutcomingCallActivity.this,OutcomingCallActivity.this.getResources().getString(R.string.str_refuse_call));
						closeActivity();
					}

					// This is a separate if, not an else-if. An intent carries one action, so at
					// most one branch runs.
					if (action.equals(BroadcastActions.p2pConnectedAction)) {

						PermissionActivity.requestPermissions(OutcomingCallActivity.this, getResources().getString(R.string.str_permission_camera_audio), PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
							@Override
							public void onGranted(String... permissions) {

								// This is opened only after permissions are granted. This screen
								// is not finished here.
								openP2pVideo();
							}
						});
						}
				}
			}
		};

		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.incomingCanceledAction);
		filter.addAction(BroadcastActions.p2pConnectedAction);


		this.broadcastManager.registerReceiver(this.callReceiver, filter);
	}

	private void openP2pVideo() {
		Intent it=new Intent(this,P2pVideoActivity.class);
		// This carries the toggle state chosen while ringing into the video screen.
		it.putExtra("isMute", isMuted);
		it.putExtra("isHandsFree",isHandsFree);
		startActivity(it);

	}

	private void unregisterCallReceiver(){
		if(this != null){
			this.broadcastManager.unregisterReceiver(this.callReceiver);
		}
	}

	private void declineCall(){

		// This uses the alias and token read from the launching intent, which are empty strings if
		// they were absent.
		this.webRtcSdk.rejectCall(this.conferenceAlias, this.token);
		Log.i(this.logTag,"Decline conferenceAlias:  " + this.conferenceAlias);
	}


	private void toggleMute(){
		// The views are set for the state after the tap. When currently muted, the plain mute icon
		// and mute text return; otherwise the pressed icon and unmute text appear. The flag flips
		// last.
		if(isMuted) {
			muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.mute));
			muteText.setText(getResources().getString(R.string.str_mute));
		}
		else {
			muteIcon.setImageDrawable(getResources().getDrawable(R.drawable.mute_down));
			muteText.setText(getResources().getString(R.string.str_unmute));
		}

		isMuted = !isMuted;



	}

	private void toggleSpeaker(){
		// This follows the same pattern as toggleMute: the views are updated for the new state,
		// then isHandsFree flips.
		if(isHandsFree) {
			speakerIcon.setImageDrawable(getResources().getDrawable(R.drawable.voice));
			speakerText.setText(getResources().getString(R.string.str_speakeron));
		}
		else {
			speakerIcon.setImageDrawable(getResources().getDrawable(R.drawable.voice_down));
			speakerText.setText(getResources().getString(R.string.str_speakeroff));
		}

		isHandsFree = !isHandsFree;

	}

	private void closeActivity(){
		if(this != null){
			this.finish();
		}
	}

	@Override
	public void onClick(View view) {
		
		switch(view.getId())
		{
		case R.id.exit_img:
			// The call is declined through the SDK, stored as Declined, then the screen closes. No
			// uncallingAction broadcast is sent here.
			this.declineCall();
			this.callRecord.setResult(CallResult.Declined);
			CallLogManager.updateRecord(this,callRecord);
			this.closeActivity();
			break;
        case R.id.mute_linear:
			this.toggleMute();
        	break;
        case R.id.speakeron_linear:
			this.toggleSpeaker();
        	break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		//set status bar
		AppHelper.setTranslucentStatusBar(this);

		setContentView(R.layout.activity_outcoming_call);

		this.callHelper = new CallHistoryDbHelper(this);
		// The SDK and intent fields are set before bindViews registers click listeners, so exit
		// can reject with them.
		this.webRtcSdk = MyApplication.getInstance().getSdk();

		//read paramters from intent
		this.readIntentExtras();

		this.bindViews();
		this.registerCallReceiver();
		this.initOptional();
	}


	@Override
	protected void onDestroy()
	{
		// There is no timer on this screen, so only the receiver needs releasing.
		this.unregisterCallReceiver();
		super.onDestroy();
	}

	private void readIntentExtras()
	{
		Intent intent = this.getIntent();
		if(intent != null)
		{
			// getExtras() is dereferenced directly, so the launching intent must carry extras. A
			// missing CallRecord extra leaves callRecord null for the exit handler.
			this.conferenceAlias =
					intent.getExtras().getString(BroadcastActions.extraConferenceAlias, "");
			this.token =
					intent.getExtras().getString(BroadcastActions.extraToken, "");

			this.callRecord = (CallRecord)intent.getExtras().get(BroadcastActions.extraCallLog);
		}
	}


	
	
}
