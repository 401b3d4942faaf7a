/*
 * Runs a chat screen over a message list held by MyApplication, shared with whatever else adds to
 * it. The adapter wraps that list directly, so a refresh shows every message added there. Outgoing
 * text is appended to the list and passed to the SDK. Local broadcasts either refresh the list for
 * incoming messages or disconnect the SDK and close the screen. The live screen is published
 * through a static instance for the length of its life.
 */
package com.torlatec.webrtcclient.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.ui.ClearEditText;

import java.util.ArrayList;

public class ChatroomActivity extends CCIBaseActivity implements
	View.OnClickListener {

	/**
	 * Set in onCreate and cleared in onDestroy, so getInstance returns null whenever no chat
	 * screen is alive.
	 */
	private static ChatroomActivity instance = null;
	
	private ImageView returnImage;
	private ListView chatListView;
	private Button sendButton;
	private ClearEditText sendEditText;
	private ChatMessageAdapter chatAdapter;
	private LocalBroadcastManager broadcastManager = null;
	private BroadcastReceiver receiver = null;
	private CCIWebRTCSdk sdk = null;
	private Conference chatRoom = new Conference();
	
	public static ChatroomActivity getInstance(){
		return instance;
	}
	
	/**
	 * Without extras the room stays the freshly built Conference, and that object is still what
	 * openVideoActivity forwards.
	 */
	private void loadChatRoom(){
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			chatRoom = (Conference) bundle.get(VideoActivity.EXTRA_CONFERENCE_BEAN);
	}
	
	/**
	 * Only the message-received and conference-disconnect actions reach handleBroadcast. The
	 * receiver must be removed in onDestroy through the same manager.
	 */
	private void registerLocalReceiver(){
		broadcastManager = LocalBroadcastManager.getInstance(this);
		receiver = new BroadcastReceiver() {
         
             @Override
             public void onReceive(Context context, Intent intent) {
                 if(null != intent){
                	 handleBroadcast(intent);
                 }				
             }
     };
     IntentFilter filter = new IntentFilter();
     filter.addAction(BroadcastActions.conferenceDisconnectAction);
     filter.addAction(BroadcastActions.msgReceivedAction);
    
     broadcastManager.registerReceiver(receiver, filter);

	}
	
	private void exitRoom(){
		finish();
	}
	
	private void disconnectSdk(){
		sdk.disconnect();
	}
	
	private void unregisterLocalReceiver(){
		 broadcastManager.unregisterReceiver(receiver);
	}
	
	/**
	 * The adapter keeps a reference to the application's list rather than a copy of it. Messages
	 * appended by sendMessage or elsewhere appear after refreshChat.
	 */
	private void setupChatList(){
		ArrayList<ChatMessage> msgs = MyApplication.getInstance().getMessages();
		chatAdapter = new ChatMessageAdapter(this, msgs);
		chatListView.setAdapter(chatAdapter);
		refreshChat();
	}
	
	private void bindViews(){
		returnImage = findViewById(R.id.return_image);
		returnImage.setOnClickListener(this);
		
		chatListView = findViewById(R.id.chat_list);
		sendButton = findViewById(R.id.send_btn);
		sendButton.setOnClickListener(this);
		sendEditText = findViewById(R.id.send_edit);
		
		TextView videoTextView = findViewById(R.id.videoattend_text);
		videoTextView.setOnClickListener(this);
	}
	
	/**
	 * Jumps the list to its last row, so the newest message shows after each refresh.
	 */
	private void refreshChat(){
		chatAdapter.notifyDataSetChanged();
		chatListView.setSelection(chatListView.getCount()-1);
	}
	
	private void openVideoActivity(){
		Intent intent = new Intent(this, VideoActivity.class);
		intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, chatRoom);
		startActivity(intent);
	}
	
	/**
	 * Empty input is ignored. Type 1 marks the message as outgoing, and it goes into the shared
	 * list before the SDK send. onClick then refreshes the list and clears the input in that
	 * order, so the sent text is read before it is erased.
	 */
	private void sendMessage(){
		String content = sendEditText.getText().toString();
		if(content.length() > 0){
			ChatMessage chatMessage = new ChatMessage();
			// 1 marks a message sent by this user
			chatMessage.setType(1);
			chatMessage.setContent(content);
			MyApplication.getInstance().getMessages().add(chatMessage);
			
			sdk.sendMessage(content);
		}
	}
	
	private void clearInput(){
		sendEditText.setText("");
	}
	
	/**
	 * Actions are matched case-insensitively. On disconnect the SDK is closed before the screen
	 * finishes.
	 */
	protected void handleBroadcast(Intent intent){
		if(intent != null){
			String action = intent.getAction();
			if(action.equalsIgnoreCase(BroadcastActions.msgReceivedAction)){
				refreshChat();
			}else if(action.equalsIgnoreCase(BroadcastActions.conferenceDisconnectAction)){
				disconnectSdk();
				exitRoom();
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.return_image:
			exitRoom();
			break;
			
		case R.id.send_btn:
			sendMessage();
			refreshChat();
			clearInput();
			break;
			
		case R.id.videoattend_text:
			openVideoActivity();
			break;
			
		}
	}

	/**
	 * The SDK and views must be ready before setupChatList and the receiver. The receiver is
	 * registered last, so no broadcast arrives before the adapter exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		AppHelper.setTranslucentStatusBar(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chatroom);
		sdk = MyApplication.getInstance().getSdk();
		instance = this;
		loadChatRoom();
		bindViews();
		setupChatList();
		registerLocalReceiver();
	}
	
	/**
	 * Unregistering here pairs with registerLocalReceiver, so a finished screen gets no more
	 * broadcasts.
	 */
	@Override
	protected void onDestroy() {
		instance = null;
		unregisterLocalReceiver();
		super.onDestroy();
	}
	
}
