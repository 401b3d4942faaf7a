/*
 * Shows one conference participant's details and lets the user change that participant's
 * presentation-receive policy, mute state and spotlight, or disconnect them. The participant is
 * identified by a uuid string passed in the launching Intent under the key "P". Each refresh and
 * each action looks that id up again in the SDK's current participant array through
 * findParticipant; no Participant object is kept between calls. onCreate fetches the SDK, builds
 * the views (which paints them once), then registers a local broadcast receiver that refreshes or
 * closes the screen; onDestroy unregisters it.
 */
package com.torlatec.webrtcclient.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.pelmenix.webrtcsdk.Participant;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.ui.ToggleButton;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MemberPermissionActivity extends CCIBaseActivity implements View.OnClickListener{

	
	/**
	 * SDK instance taken from the application in onCreate; it must be set before initViews,
	 * because updateView and every toggle handler read it.
	 */
	private CCIWebRTCSdk mSdk;
	/**
	 * Uuid string of the shown participant, compared ignoring case against each Participant.uuid.
	 */
	private String participantId;
	private TextView uriText;
	private ToggleButton rxPresentationToggle;
	private ToggleButton muteToggle;
	private TextView presentingText;
	private ToggleButton spotlightToggle;
	private ImageView returnImage;
	private TextView disconnectText;
	private ViewGroup disconnectLayout;
	private TextView memberNameText;

	/***********************************************	重要变量	*******************************************/
	private BroadcastReceiver receiver = null;
	/**
	 * Both receiver fields are set in registerReceiver during onCreate and released in onDestroy.
	 */
	private LocalBroadcastManager broadcastManager = null;
	
	
	
	/**
	 * Linear scan that returns the first participant whose uuid, as a string, equals the id
	 * ignoring case. It returns null when nothing matches, including for an empty array; callers
	 * treat null as "participant has left".
	 */
	private Participant findParticipant(Participant[] ps,String uuid){
		Participant result = null;
		for(Participant p:ps){
			if(p.uuid.toString().equalsIgnoreCase(uuid)){
				result = p;
				break;
			}
		}
		return result;
	}
		
	private TextView roleText;
	private TextView attendTimeText;
	/**
	 * 初始化界面
	 */
	private void initViews(){
		// The value under "P" may be null; then nothing matches, and the first updateView closes
		// the screen.
		Bundle bundle = getIntent().getExtras();
		participantId = bundle.getString("P"); 
		uriText = findViewById(R.id.particpant_uri_text);
		memberNameText = findViewById(R.id.member_name_text);
		
		disconnectText = findViewById(R.id.participant_disconnbtn_text);
		disconnectText.setOnClickListener(this);
		disconnectLayout = findViewById(R.id.disconnect_layout);
		
		rxPresentationToggle = findViewById(R.id.rxPresentationCheckbox);
		// Each handler fetches the participant list again so it acts on the SDK's current state.
		// If the participant is gone, the toggle change is not sent to the SDK.
		rxPresentationToggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
			
			@Override
			public void onToggle(boolean on) {
				Participant[] ps = mSdk.getParticipants();
				Participant p = findParticipant(ps, participantId);
				if(p != null){
					if(on){
						mSdk.allowRxPresentationParticipant(p);
					}else{
						mSdk.denyRxPresentationParticipant(p);
					}
				}
			}
		});
		
		muteToggle = findViewById(R.id.muteCheckbox);
		muteToggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
			
			@Override
			public void onToggle(boolean on) {
				Participant[] ps = mSdk.getParticipants();
				Participant p = findParticipant(ps, participantId);
				if(p != null){
					if(on){
						mSdk.muteParticipant(p);
					}else{
						mSdk.unmuteParticipant(p);
					}
				}
			}
		});
		spotlightToggle = findViewById(R.id.spotlightCheckbox);
		spotlightToggle.setOnToggleChanged(new ToggleButton.OnToggleChangedListener() {
			
			@Override
			public void onToggle(boolean on) {
				Participant[] ps = mSdk.getParticipants();
				Participant p = findParticipant(ps, participantId);
				if(p != null){
					// The toggle state goes straight through as the spotlight flag, while mute and
					// presentation choose between two separate SDK calls.
					mSdk.setParticipantSpotlight(p, on);
				}
			}
		});
		presentingText = findViewById(R.id.isPresenting_text);
		roleText = findViewById(R.id.meetingrole_text);
		attendTimeText = findViewById(R.id.attendtime_text);
		returnImage = findViewById(R.id.member_return_image);
		returnImage.setOnClickListener(this);
		
		// Fills every widget from the SDK, or closes the screen at once if the participant is
		// already gone.
		updateView();
	}
	
	/**
	 * 如果人员不见了就关闭这个界面
	 */
	private void updateView(){
		// A found participant repaints every field; a missing one finishes the activity. For
		// non-chair users the values are still shown, but the three toggles are disabled and the
		// disconnect row is made invisible. Nothing here re-enables them.
		Participant[] ps = mSdk.getParticipants();
		Participant p = findParticipant(ps, participantId);
		if(p != null){
			if(!MyApplication.getInstance().isChairInConference()){
				rxPresentationToggle.setEnabled(false);
				muteToggle.setEnabled(false);
				spotlightToggle.setEnabled(false);
				disconnectLayout.setVisibility(View.INVISIBLE);
			}
			String uriString = p.uri;
			uriText.setText(uriString);
			
			String memberName = p.displayName;
			// Falls back to the uri when the display name is null or empty, so the heading is
			// never left blank for a participant that has a uri.
			if(AppHelper.isNullOrEmpty(p.displayName)){
				memberName = p.uri;
			}
			memberNameText.setText(memberName);
			
			// The policy is matched ignoring case; any value other than "ALLOW" shows the toggle
			// off.
			if(p.rxPresentationPolicy.equalsIgnoreCase("ALLOW")){
				rxPresentationToggle.setToggleOn();
			}else{
				rxPresentationToggle.setToggleOff();
			}
			
			if(p.isMuted){
				muteToggle.setToggleOn();
			}else{
				muteToggle.setToggleOff();
			}
			
			if(p.isPresenting){
				presentingText.setText(getString(R.string.judge_yes));
			}else{
				presentingText.setText(getString(R.string.judge_no));
			}
			
			// Only exactly 0.0 counts as off; any other value, for example 1.0, shows the toggle
			// on.
			if(p.spotlight == 0.0){
				spotlightToggle.setToggleOff();
			}else{
				spotlightToggle.setToggleOn();
			}
			
			// Only a role equal to "chair" in any case gets the host label; every other role
			// string gets the guest label.
			if(p.role.equalsIgnoreCase("chair")){
				roleText.setText(getString(R.string.role_meeting_control_host));
			}else{
				// guest
				roleText.setText(getString(R.string.role_meeting_control_guest));
			}
			
			// startTime is in seconds and is scaled to milliseconds, so 60 becomes 60000. The
			// formatter then renders that instant in the device's default time zone as yyyy-MM-dd
			// HH:mm:ss.
			long lDateTime = p.startTime * 1000L;
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			String timeStrings = sdf.format(Long.valueOf(lDateTime));
			attendTimeText.setText(timeStrings);
		}else{
			exitActivity();
		}
		
	}
	
	
	private void registerReceiver(){
		broadcastManager = LocalBroadcastManager.getInstance(this);
		receiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Null intents are dropped here and again in handleBroadcast.
				if(intent != null)
					handleBroadcast(intent);
			}
		};

		IntentFilter filter = new IntentFilter();
		// 退出会议,返回主界面
		filter.addAction(BroadcastActions.conferenceDisconnectAction);
		filter.addAction(BroadcastActions.participantChangeAction);
		filter.addAction(BroadcastActions.participantsChangeAction);
		broadcastManager.registerReceiver(receiver, filter);
	}
	
	
	private void unregisterReceiver(){
		broadcastManager.unregisterReceiver(receiver);
	}
	
	
	private void disconnectParticipant(){
		Participant[] ps = mSdk.getParticipants();
		Participant p = findParticipant(ps, participantId);
		if(p != null){
			mSdk.disconnectParticipant(p);
		}
	}
	
	protected void handleBroadcast(Intent intent){
		if(intent == null)
			return;
		// A single-participant change refreshes only when its "P" extra matches this screen's id
		// ignoring case; the local variable shadows the field, hence this.participantId. A list
		// change always refreshes, and updateView closes the screen if the participant left.
		if(intent.getAction().equalsIgnoreCase(BroadcastActions.participantChangeAction)){
			Bundle bundle = intent.getExtras();
			String participantId = bundle.getString("P");
			if(participantId.equalsIgnoreCase(this.participantId)){
				updateView();
			}
		}else if(intent.getAction().equalsIgnoreCase(BroadcastActions.participantsChangeAction)){
			updateView();			
		}else if(intent.getAction().equalsIgnoreCase(BroadcastActions.conferenceDisconnectAction)){
			exitActivity();
		}
	}
	
	/**
	 * 主动退出
	 */
	private void exitActivity(){
		finish();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.participant_disconnbtn_text:
			// The screen is not closed here; it closes only if a later refresh no longer finds the
			// participant.
			disconnectParticipant();
			break;
		case R.id.member_return_image:
			exitActivity();
			break;
		default:
			break;
		}
		
	}
	
	
	

	/**
	 *  base onCreate
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState){
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_permission);
		// Must come before initViews, which calls updateView and so reads mSdk.
		mSdk = MyApplication.getInstance().getSdk();
		initViews();
		registerReceiver();
	}
	
	
	@Override
	protected void onDestroy(){
		// Unregisters before super.onDestroy so that broadcasts stop reaching this activity.
		unregisterReceiver();
		super.onDestroy();
	}
	

}
