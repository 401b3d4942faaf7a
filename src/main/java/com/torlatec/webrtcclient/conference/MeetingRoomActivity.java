/*
 * Lets the user pick a meeting room and a contact, calls the room through ConferenceApi and shows
 * an elapsed-time counter until hang-up. The room picker and the contact chooser both answer
 * through onActivityResult, which replaces selectedRoom or selectedContact and fills the matching
 * text field. A successful call hides the enter panel, shows the hang-up panel and starts a Timer
 * whose background task posts a message every second to MeetingHandler, which formats
 * elapsedSeconds on the main thread. A successful hang-up swaps the panels back and cancels the
 * timer, and onDestroy cancels it and drops any queued ticks.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.contact.ChooseFromContactActivity;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.login.HistoryActivity;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class MeetingRoomActivity extends CCIBaseActivity implements View.OnClickListener{

    private EditText roomEdit;
    private EditText nameEdit;
    /**
     * Starts as an empty ConferenceTexts created in onCreate; startCall and hangUp send whatever
     * its getText3 holds, including before any room has been picked.
     */
    private ConferenceTexts selectedRoom;
    private Contact selectedContact;
    private RelativeLayout enterLayout;
    private RelativeLayout hangupLayout;
    private TextView durationText;
    /**
     * Count of ticks shown so far. MeetingHandler increments it after each display and a
     * successful hang-up resets it to 0.
     */
    private int elapsedSeconds = 0;
    /**
     * Null until the first successful call. Once set, it stays non-null after cancel.
     */
    private Timer durationTimer = null;

    /**
     * The handler is created together with the activity, so its no-argument constructor binds it
     * to the main looper. Timer ticks arrive here so the view updates happen off the Timer thread.
     */
    private Handler handler = new MeetingHandler();

    private void initViews() {
        findViewById(R.id.back_image).setOnClickListener(this);
        findViewById(R.id.back_text).setOnClickListener(this);
        findViewById(R.id.history_text).setOnClickListener(this);
        findViewById(R.id.room_image).setOnClickListener(this);

        roomEdit = findViewById(R.id.meeting_room_edit);
        // The room field cannot be typed into; it is filled only from the room picker's result.
        roomEdit.setEnabled(false);
        nameEdit = findViewById(R.id.meeting_name_edit);

        findViewById(R.id.contact_image).setOnClickListener(this);
        findViewById(R.id.call_button).setOnClickListener(this);
        findViewById(R.id.hangup_button).setOnClickListener(this);
        enterLayout = findViewById(R.id.enter_relative);
        hangupLayout = findViewById(R.id.hangup_relative);
        durationText = findViewById(R.id.duration_text);
    }

    private void openContacts() {
        Intent initent = new Intent(this, ChooseFromContactActivity.class);
        // These extras ask the chooser for a single contact in meeting mode. The answer comes back
        // under requestCodeContactSearch.
        initent.putExtra(BroadcastActions.extraIsChoosed, true);
        initent.putExtra(BroadcastActions.extraIsSingleChoosed, true);
        initent.putExtra(BroadcastActions.extraIsMeeting, true);
        startActivityForResult(initent, BroadcastActions.requestCodeContactSearch);
    }

    private void startCall() {
        // getText3 holds the room's account value as filled in by MeetingRoomNumberActivity. The
        // name field holds either typed text or the chosen contact's email.
        ConferenceApi.callPeer(selectedRoom.getText3(), nameEdit.getText().toString(),
                new ApiCallbacks.ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i("callApiCallP2p","callApiCallP2p Success");
                        Log.i("callApiCallP2p",result.toString());

                        AppHelper.showToast(MeetingRoomActivity.this, result.toString());

                        // The panels are swapped only after the server accepts the call, so a
                        // failed call leaves the enter panel in place.
                        enterLayout.setVisibility(View.GONE);
                        hangupLayout.setVisibility(View.VISIBLE);

                        startDurationTimer();
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.i("callApiCallP2p","callApiCallP2p Fail" + error);

                        // A toast appears only when the error text passes AppHelper's validity
                        // check.
                        if(!AppHelper.isInvalidString(error)) {
                            AppHelper.showToast(getApplicationContext(), error);
                        }
                    }
                });
    }

    private void hangUp() {
        ConferenceApi.hangUp(selectedRoom.getText3(),
                new ApiCallbacks.ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {
                        Log.i("apiP2PHangup","apiP2PHangup Success");
                        Log.i("apiP2PHangup",result.toString());

                        enterLayout.setVisibility(View.VISIBLE);
                        hangupLayout.setVisibility(View.GONE);

                        // If no call has ever succeeded there is no timer to stop. durationText
                        // keeps its last value until the next call's first tick shows 00:00:00.
                        if (durationTimer != null) {
                            elapsedSeconds = 0;
                            durationTimer.cancel();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        Log.i("apiP2PHangup","apiP2PHangup Fail" + error);

                        if(!AppHelper.isInvalidString(error)) {
                            AppHelper.showToast(getApplicationContext(), error);
                        }
                    }
                });
    }

    private void openRoomNumberPicker() {
        Intent intent = new Intent(MeetingRoomActivity.this, MeetingRoomNumberActivity.class);
        startActivityForResult(intent, BroadcastActions.requestCodeContactList);
    }

    private void openHistory() {
        Intent intent = new Intent(this, HistoryActivity.class);
        startActivity(intent);
    }

    public void startDurationTimer(){

        // Cancels any earlier timer first, so two timers never tick at once and double the
        // counting speed.
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        durationTimer = new Timer();
        // The first run comes immediately (delay 0) and then every 1000 ms, so the display starts
        // at 00:00:00 as soon as the call connects.
        durationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message = new Message();
                // Message code 1 is the only case MeetingHandler acts on.
                message.what = 1;
                handler.sendMessage(message);
            }
        },0, 1000);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppHelper.setTranslucentStatusBar(this);

        setContentView(R.layout.activity_meeting_room);

        selectedRoom = new ConferenceTexts();
        selectedContact = new Contact();

        initViews();
    }

    @Override
    protected void onDestroy() {
        if (durationTimer != null) {
            durationTimer.cancel();
        }
        // The timer is cancelled first so no new ticks arrive; removing pending messages then
        // keeps a queued tick from touching views after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // MeetingRoomNumberActivity finishes with result code requestCodeContactEdit, so the
        // request and result codes must both match for a room to be taken.
        if(requestCode ==BroadcastActions.requestCodeContactList && resultCode == BroadcastActions.requestCodeContactEdit){
            if(data != null) {
                selectedRoom = (ConferenceTexts) data.getExtras().get(BroadcastActions.extraMeetingRoom);
                // The room's name (text1) is shown, while the whole object is kept so the call can
                // use its text3 account.
                roomEdit.setText(selectedRoom.getText1());
            }
        }

        if(requestCode == BroadcastActions.requestCodeContactSearch && resultCode == BroadcastActions.requestCodeContactDetail){
            if(data != null) {
                selectedContact = (Contact) data.getExtras().get(BroadcastActions.extraSingleChooseFromContact);
                nameEdit.setText(selectedContact.getEmail());
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_image:
            case R.id.back_text:
                finish();
                break;
            case R.id.room_image:
                openRoomNumberPicker();
                break;
            case R.id.history_text:
                openHistory();
                break;
            case R.id.contact_image:
                openContacts();
                break;
            case R.id.call_button:
                // The network check guards only the call; hang-up is sent without it.
                if(AppHelper.isNetworkAvailable(this)) {
                    startCall();
                }
                else{
                    AppHelper.showToast(this, getResources().getString(R.string.str_network_error));
                }
                break;
            case R.id.hangup_button:
                hangUp();
                break;
        }
    }

    /**
     * internal class
     */
    private class MeetingHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 1:
                    if(durationText != null){

                        // The seconds are turned into milliseconds since the epoch and formatted
                        // as a time of day, e.g. 3725 seconds gives 3725000 ms and "01:02:05".
                        // Because HH is an hour of the day, 86400 seconds shows 00:00:00 again.
                        long milliseconds = elapsedSeconds * 1000L;
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                        // With GMT, an offset of 0 ms formats as 00:00:00 whatever the device's
                        // time zone is.
                        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
                        String value = sdf.format(milliseconds);

                        durationText.setText(value);
                    }

                    // The count advances after it is displayed, so the first tick shows 0 and the
                    // display shows one less than the number of ticks received.
                    elapsedSeconds = elapsedSeconds + 1;
                    break;
            }
        }
    }

}
