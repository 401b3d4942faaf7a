/*
 * Lets the user create, re-create or edit a video meeting. onCreate reads the mode from the launch
 * intent (0 edit, 1 initiate again, 2 immediate, 3 scheduled), binds the views, then fills the
 * form through setupEditMode or setupNewMode. Sub-screens for contacts, agenda and offline rooms
 * report back through onActivityResult into the shared attenders, agenda and offlineRooms fields.
 * The OK button validates the form, serialises it with buildMeetingJson and posts it through
 * updateMeeting or createMeeting. A created immediate meeting can be joined through
 * connectMeeting; the SDK's login result then arrives as a local broadcast, and handleBroadcast
 * uses it to open the video screen or report the error before closing.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelmenix.webrtcsdk.CCIWebRTCSdk;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.DialogUtils;
import com.torlatec.webrtcclient.commonutils.PermissionConstants;
import com.torlatec.webrtcclient.contact.ChooseFromContactActivity;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.myhomepage.ApiRequests;
import com.torlatec.webrtcclient.myhomepage.CloudRoomPinActivity;
import com.torlatec.webrtcclient.myhomepage.FeedbackActivity;
import com.torlatec.webrtcclient.ui.ClearEditText;
import com.torlatec.webrtcclient.ui.DateTimeDialog;
import com.torlatec.webrtcclient.ui.DurationTimeDialog;
import com.torlatec.webrtcclient.ui.DurationTimePicker;
import com.torlatec.webrtcclient.ui.MySlideAndDragListView;
import com.torlatec.webrtcclient.ui.ToggleButton;
import com.yydcdut.sdlv.Menu;
import com.yydcdut.sdlv.MenuItem;
import com.yydcdut.sdlv.SlideAndDragListView;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for every tappable row, and as the title field's focus listener
 * so an emptied title can fall back to its default.
 */
public class NewMeetingActivity extends CCIBaseActivity implements View.OnClickListener, View.OnFocusChangeListener {

    /**
     * Extra keys and request/result codes shared with the screens that start this one or are
     * started by it; the mode number read under MEETING_MODEL_EXTRA selects the setup path in
     * onCreate.
     */
    public static String MEETING_MODEL_EXTRA = "MEETING_MODEL";
    public static String PERSON_LIST_EXTRA = "PERSONLIST";
    /**
     * Read in onCreate to label the back button, and forwarded to the detail screen by
     * openDetailIfNeeded.
     */
    public static String BACK_TEXT_EXTRA = "BACKTEXT";
    /**
     * Key under which a successful edit hands the updated meeting back to the caller, together
     * with EDIT_MEETING_RESULT_CODE.
     */
    public static String EDIT_MEETING_DATA_EXTRA = "EDITMEETDATA";
    public static int EDIT_MEETING_RESULT_CODE = 49;
    /**
     * Request code for the agenda editor; onActivityResult accepts the reply only when it also
     * carries FeedbackActivity.agendaResultCode.
     */
    public static int AGENDA_REQUEST_CODE = 47;
    /**
     * Request code for the offline room picker; paired in onActivityResult with
     * BroadcastActions.requestCodeSettings as the result code.
     */
    public static int ROOM_REQUEST_CODE = 121;
    /**
     * Key of the agenda text in the agenda editor's reply.
     */
    public static String AGENDA_EXTRA = "MEETINGAGENDA";

    /**
     * Mode 0 to 3 from the intent, or -1 when absent, in which case no setup method runs. It
     * decides update versus create on OK, whether buildMeetingJson copies the form into meeting,
     * the back label sent to the agenda editor, and whether togglePersonalVmr shows the PIN rows
     * again.
     */
    private int meetingType;
    private TextView okText;
    private TextView typeText;
    private RelativeLayout startTimeItem;
    private MySlideAndDragListView attenderListView;
    private MySlideAndDragListView offlineRoomListView;
    private ChosenRoomAdapter offlineRoomAdapter;
    private AttenderAdapter attenderAdapter;
    /**
     * Attendee list handed to AttenderAdapter in initAttenderLists; code here only clears, fills
     * or removes from it and then calls refreshLists, so the list object the adapter got is never
     * replaced.
     */
    private ArrayList<Contact> attenders = new ArrayList<>();
    private TextView startTimeText;
    private TextView durationText;
    /**
     * Meeting length in minutes; the default of 90 is shown for new meetings, edit modes take it
     * from getParticipantCount, and the picker only accepts values above zero.
     */
    private int durationMinutes = 90;
    /**
     * Proposed start in epoch milliseconds; validateInput rejects a past value unless the meeting
     * is immediate.
     */
    private long startTime;
    /**
     * Set only by setupNewMode for mode 2; it hides the start time row, skips the start time check
     * and makes buildMeetingJson send type "immediate" with an empty start time.
     */
    private boolean immediate = false;
    private ToggleButton personalVmrToggle;
    private ToggleButton recordingToggle;
    private ClearEditText guestPinEdit;
    private ClearEditText mcPinEdit;
    private EditText titleEdit;
    private ViewGroup pinRelative;
    private ViewGroup pinViewGroup;
    private ViewGroup personalVmrRelative;
    /**
     * The meeting being worked on: replaced by the intent extra in edit modes and by the parsed
     * server reply after a successful create, then passed to the detail and video screens.
     */
    private Conference meeting = new Conference();
    /**
     * Stays empty unless the personal VMR toggle is on; buildMeetingJson sends it as "number".
     */
    private String vmrNumber = "";
    /**
     * Scratch values recomputed on every buildMeetingJson call, from the personal VMR when it is
     * in use and from the PIN fields otherwise.
     */
    private String mcPin = "";
    private String guestPin = "";
    private boolean usePersonalVmr = false;
    private String backText = "";
    /**
     * Title put in the field for new meetings and restored by onFocusChange when the field is left
     * blank; the edit modes leave it empty.
     */
    private String defaultTitle = "";
    private MyApplication application;
    private BroadcastReceiver receiver;
    private LocalBroadcastManager localBroadcastManager;
    private Dialog loadingDialog;
    private TextView agendaText;
    private String agenda = "";
    /**
     * Chosen offline rooms, mixed between rooms with the rtExisted state and rooms known only by
     * name; buildMeetingJson sends the two kinds under separate keys.
     */
    private ArrayList<ConferenceRoom> offlineRooms = new ArrayList<>();
    /**
     * Turns on only after the server grants recording in enableRecording; in edit modes it starts
     * from meeting.isStarted(), the field buildMeetingJson stores it in.
     */
    private boolean recordEnabled = false;
    /**
     * Taken from the extraIsGroup intent flag; when set, the detail screen is reopened before this
     * screen closes.
     */
    private boolean returnToDetail = false;
    private AlertDialog durationDialog;
    private AlertDialog dateTimeDialog;

    /**
     * The null check covers a destroy that comes before registerBroadcast has created the manager.
     */
    private void unregisterBroadcast() {
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
        }

    }

    /**
     * Writes the meeting to the device calendar after a successful edit. Room names form the event
     * description, joined with ";" (rooms A and B give "A;B"), or a fixed placeholder string when
     * there are none. CalendarHelper looks up an existing reminder by meeting.getTitle(), which
     * parseMeeting fills from the server id. The old event is replaced only when a reminder time
     * was found.
     */
    private void saveToCalendar() {

        String calendarDescription;
        String address;
        if (meeting.getFiles().size() == 0) {
            address = getResources().getString(R.string.str_noaddress_add);

        } else {
            StringBuffer addressBuffer = new StringBuffer();
            for (int i = 0; i < meeting.getFiles().size(); i++) {
                // The last name gets no trailing separator, so three rooms give "A;B;C" rather
                // than "A;B;C;".
                if (i == meeting.getFiles().size() - 1) {

                    addressBuffer.append(meeting.getFiles().get(i).getName());
                } else {
                    addressBuffer.append(meeting.getFiles().get(i).getName() + ";");
                }
            }
            address = addressBuffer.toString();
        }

        calendarDescription = address;
        CalendarHelper calHelper = new CalendarHelper(this);
        calHelper.loadReminder(meeting.getTitle());
        long id = calHelper.getEventId();
        int minutes = calHelper.getRemindTime();

        // getCreateTime holds the start time here: buildMeetingJson stores startTime there in edit
        // mode, as parseMeeting does with the server's "startTime".
        long calTime = meeting.getCreateTime();

        // getParticipantCount holds the duration in minutes; a 90-minute meeting starting at 10:00
        // ends 90 * 60 * 1000 = 5,400,000 ms later, at 11:30.
        long endTime = calTime + meeting.getParticipantCount() * 60 * 1000;
        // A reminder time of -1 means no stored reminder for this title, so the calendar is left
        // untouched.
        if (minutes != -1) {
            // An event id of 0 is treated as no earlier event; otherwise the old one is deleted
            // first so an edited meeting leaves one calendar entry, not two.
            if (id != 0) {
                calHelper.deleteEvent(id);
            }

            calHelper.addCalendarEvent(meeting.getLocation(), minutes, calTime, endTime, calendarDescription);
            // The reminder is stored again under the id of the newly added event, read back from
            // the helper after addCalendarEvent.
            calHelper.updateReminder(calHelper.getEventId(), minutes, meeting.getTitle());
        }

    }

    /**
     * Turns a server meeting object into a Conference, filing values under setters whose names
     * differ from the JSON keys: "id" goes to title, "name" to summary and location, "startTime"
     * to createTime, "createDatetime" to startTime, "extractedCode" to meetingTopic, "duration" to
     * participantCount, "type" to joinUrl, "pin" to meetingId, "mcpin" to pin. The rest of the
     * class reads those same fields under those names. A JSONException stops parsing and returns
     * the partly filled object.
     */
    private Conference parseMeeting(JSONObject data) {
        Conference meeting = new Conference();

        try {
            meeting.setRecorded(data.getBoolean("readed"));
            meeting.setTitle(data.getString("id"));
            meeting.setSummary(data.getString("name"));
            meeting.setLocation(data.getString("name"));

            // The creator's name, id, department and phone go into the dialIn, dialOut, roomCode
            // and shareCode fields.
            JSONObject createUser = data.getJSONObject("createuser");

            meeting.setDialIn(createUser.getString("name"));
            meeting.setDialOut(createUser.getString("id"));
            meeting.setRoomCode(createUser.getString("deptName"));
            meeting.setShareCode(createUser.getString("phone"));

            meeting.setOrganizer(data.getString("number"));
            meeting.setCreateTime(data.getLong("startTime"));
            meeting.setStartTime(data.getLong("createDatetime"));
            meeting.setMeetingTopic(data.getString("extractedCode"));
            // Line breaks are turned from CRLF to LF; buildMeetingJson turns them back into CRLF
            // before sending.
            String str = data.getString("agenda").replace("\r\n", "\n");
            // getString renders a JSON null as the text "null", so that text and an empty agenda
            // both leave the agenda unset.
            if (!str.isEmpty() && !str.equalsIgnoreCase("null") && !str.equalsIgnoreCase(null))
                meeting.setAgenda(str);
            meeting.setParticipantCount(data.getInt("duration"));
            long nowTime = System.currentTimeMillis();

            // Status codes map as 1 ready, 2 going, 3 and 4 end, 5 cancel, 6 prepare; any other
            // code leaves the status as the new Conference had it.
            switch (data.getInt("status")) {
                case 1:
                    meeting.setStatus(Conference.ConferenceStatus.ready);
                    break;
                case 2:
                    meeting.setStatus(Conference.ConferenceStatus.going);
                    break;
                case 3:
                case 4:
                    meeting.setStatus(Conference.ConferenceStatus.end);
                    break;
                case 5:
                    meeting.setStatus(Conference.ConferenceStatus.cancel);
                    break;
                case 6:
                    meeting.setStatus(Conference.ConferenceStatus.prepare);
                    break;

            }

            meeting.setJoinUrl(data.getString("type"));
                String guestPinString = data.getString("guestPin");
                String pinString = data.getString("pin");
                // A blank guest PIN or one reading "null" is replaced by the main "pin" only for
                // users whose status is "old"; for example guestPin "null", pin "1234" and status
                // "old" give password "1234", while status "new" keeps "null".
                if ((guestPinString.trim().isEmpty() || guestPinString.trim()==null ||  guestPinString.trim().equals("null"))
                        && application.getUserInfo().getStatus().equals("old")) {
                    meeting.setPassword(pinString);
                } else {
                    meeting.setPassword(guestPinString);
                }


            meeting.setMeetingId(data.getString("pin"));
            meeting.setPin(data.getString("mcpin"));
            meeting.setVenue(data.getString("transactionNo"));

            meeting.setEnabled(data.getBoolean("mobile"));

            // Each participant becomes a Contact; its server id goes into the wechat field, which
            // markGuests and buildMeetingJson later compare with the user id.
            JSONArray participants = data.getJSONArray("participants");
            ArrayList<Contact> participantList = new ArrayList<Contact>();
            for (int i = 0; i < participants.length(); i++) {
                Contact p = new Contact();
                JSONObject participant = (JSONObject) participants.get(i);
                p.setName(participant.getString("name"));
                p.setWechat(participant.getString("id"));
                p.setEmail(participant.getString("email"));
                p.setPhoneNumber(participant.getString("phone"));
                p.setNote(participant.getString("imPhone"));
                p.setCompany(participant.getString("deptName"));
                p.setAvatar(participant.getString("positions"));

                JSONArray accounts = participant.getJSONArray("accounts");
                // Only the first account is read, and only when one exists; otherwise position and
                // remark stay unset.
                if (accounts.length() > 0) {
                    JSONObject account = (JSONObject) accounts.get(0);
                    p.setPosition(account.getString("address"));
                    p.setRemark(account.getString("status"));
                }
                participantList.add(p);
            }
            meeting.setInvitees(participantList);

            // Rooms listed under "confRooms" carry an id and are marked rtExisted, which makes
            // buildMeetingJson send them back as objects.
            JSONArray roomlists = data.getJSONArray("confRooms");
            ArrayList<ConferenceRoom> rooms = new ArrayList<>();
            for (int i = 0; i < roomlists.length(); i++) {
                JSONObject roomjson = (JSONObject) roomlists.get(i);
                ConferenceRoom room = new ConferenceRoom();
                room.setName(roomjson.getString("name"));
                room.setRoomId(roomjson.getString("id"));
                room.setState(ConferenceRoom.RoomState.rtExisted);
                rooms.add(room);
            }
            // "rooms" is a comma-separated list of names only, such as "A,B", which adds two rooms
            // without ids or explicit state.
            String rooms2 = data.getString("rooms");
            if(!TextUtils.isEmpty(rooms2)&&!rooms2.equals("null")&&!rooms2.equals(null)) {
                String[] array = rooms2.split(",");
                for (int i = 0; i < array.length; i++) {
                    ConferenceRoom room = new ConferenceRoom();
                    room.setName(array[i]);
                    rooms.add(room);
                }
            }
            meeting.setFiles(rooms);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meeting;
    }

    /**
     * Prefixes the login failure text to the message for the code from errorCodeToText.
     */
    private void showErrorMessage(int errorCode) {
        String errorMessage = getString(R.string.err_LoginFailure) + errorCodeToText(errorCode);
        AppHelper.showToast(NewMeetingActivity.this, errorMessage);
    }

    /**
     * Shown when a call window is already open for a different meeting. Continue ends that call
     * and asks for camera and audio permission before joining; Cancel dismisses, reopens the
     * detail screen if requested and closes this screen.
     */
    private void showMeetingAlreadyDialog(final Conference conference, final String userName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(NewMeetingActivity.this);
        builder.setTitle(getString(R.string.app_name));
        String positiveButtonText = getString(R.string.str_continue);
        String message = getString(R.string.str_meeting_already);
        builder.setMessage(message);
        builder.setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // End current call
                FloatWindowHelper.getInstance().endCall();
                // The join runs only from onGranted, so it happens after both permissions are
                // held.
                PermissionActivity.requestPermissions(NewMeetingActivity.this,
                        getResources().getString(R.string.str_permission_camera_audio),
                        PermissionConstants.CAMERA_AUDIO_PERMISSIONS, new PermissionActivity.PermissionCallback2() {
                            @Override
                            public void onGranted(String... permissions) {
                                joinConference(conference, userName);
                            }
                        });

            }
        });
        builder.setNegativeButton(getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                openDetailIfNeeded();
                closeActivity();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * The session key is set to the meeting's organizer value; createMeeting compares it with the
     * organizer to decide whether an open call window belongs to the same meeting.
     */
    private void setAppState(String sessionKey) {
        MyApplication.getInstance().setSessionKey(sessionKey);
    }

    /**
     * Fills the form from the meeting passed under ConferenceDetailActivity.KEY_MEETING, for modes
     * 0 and 1. The title argument tells them apart: only the modify title keeps the original start
     * time and PINs and hides the personal VMR row, while mode 1 takes a new start from
     * DateUtils2.getTimeIn30Minutes. Attendees and rooms are copied into the shared lists so the
     * adapters show them.
     */
    private void setupEditMode(String title, Intent intent) {
        meeting = (Conference) intent.getExtras().get(ConferenceDetailActivity.KEY_MEETING);
        typeText.setText(title);
        if (title.equalsIgnoreCase(getString(R.string.str_modify_meeting))) {
            // For a meeting held in the user's own personal VMR, the PIN inputs are hidden.
            if (meeting.getOrganizer().equals(application.getUserInfo().getPersonalVmr().getNumber())) {
                pinViewGroup.setVisibility(View.GONE);
            }
            startTime = meeting.getCreateTime();
            personalVmrRelative.setVisibility(View.GONE);

            // The MC PIN field shows getMeetingId, which parseMeeting fills from the server's
            // "pin"; the guest field shows the password chosen there.
            mcPinEdit.setText(meeting.getMeetingId());
            guestPinEdit.setText(meeting.getPassword());
        } else {
            startTime = DateUtils2.getTimeIn30Minutes();
        }

        // isStarted carries the recording flag, as buildMeetingJson stores recordEnabled through
        // setStarted.
        recordEnabled = meeting.isStarted();
        if (recordEnabled) {
            recordingToggle.setToggleOn();
        } else {
            recordingToggle.setToggleOff();
        }

        agenda = meeting.getAgenda();
        refreshAgenda();

        startTimeText.setText(DateUtils2.formatDateMinute(startTime));

        titleEdit.setText(meeting.getLocation());
        // Puts the cursor at the end of the prefilled title.
        titleEdit.setSelection(meeting.getLocation().length());
        // The duration is kept in the participantCount field.
        durationMinutes = meeting.getParticipantCount();
        durationText.setText(DateUtils2.formatDuration(durationMinutes));

        // clear and addAll rather than assignment, so the lists the adapters were built with stay
        // the ones shown.
        attenders.clear();
        attenders.addAll(meeting.getInvitees());

        offlineRooms.clear();
        offlineRooms.addAll(meeting.getFiles());
        refreshLists();

    }

    // Error code to string conversion
    private String errorCodeToText(int code) {
        String errorText = "";
        switch (code) {
            case 0:
                errorText = getString(R.string.err_NoError);
                break;
            case 63001:
                errorText = getString(R.string.err_InvalidConference);
                break;
            case 63002:
                errorText = getString(R.string.err_PinInvalid);
                break;
            case 63003:
                errorText = getString(R.string.err_PinRequired);
                break;
            case 63004:
                errorText = getString(R.string.err_GuestOnly);
                break;
            case 63005:
                errorText = getString(R.string.err_ExtRequired);
                break;
            case 63006:
                errorText = getString(R.string.err_NotReady);
                break;
            case 63007:
                errorText = getString(R.string.err_Unknown);
                break;
            default:
                errorText = String.valueOf(code);

        }
        return errorText;
    }

    /**
     * Used after the user agrees to end the running call. The login result opens the meeting.
     */
    private void joinConference(Conference conference, String userName) {
        connectMeeting(userName, conference.getOrganizer(), conference.getMeetingId());
    }

    /**
     * Fills the form for modes 2 and 3 from the contacts passed under PERSON_LIST_EXTRA, marked
     * with markGuests, and sets a default title made of the user's company and a fixed suffix.
     * "immediate" hides the start time and PIN rows and relabels OK; "common" shows them and
     * proposes a start from DateUtils2.getTimeIn30Minutes. Any other text leaves the rows as the
     * layout has them.
     */
    private void setupNewMode(String str, Intent intent) {
        ArrayList<Contact> attenderList = (ArrayList<Contact>) intent.getExtras().get(PERSON_LIST_EXTRA);
        markGuests(attenderList);
        attenders.addAll(attenderList);
        refreshLists();

        // 默认显示标题
        defaultTitle = String.format(application.getUserInfo().getCompany() + getString(R.string.str_someone_meeting));
        // The default is also stored in defaultTitle so onFocusChange can bring it back.
        titleEdit.setText(defaultTitle);

        titleEdit.setSelection(defaultTitle.length());
        if ("immediate".equals(str)) {
            typeText.setText(getString(R.string.str_meeting_immediate));
            okText.setText(getResources().getString(R.string.str_initiate));
            immediate = true;
            startTimeItem.setVisibility(View.GONE);
            pinRelative.setVisibility(View.GONE);
            pinViewGroup.setVisibility(View.GONE);
        } else if ("common".equals(str)) {
            okText.setText(getResources().getString(R.string.str_order));
            typeText.setText(getString(R.string.str_create_common_meet));
            immediate = false;
            startTimeItem.setVisibility(View.VISIBLE);
            startTime = DateUtils2.getTimeIn30Minutes();
            startTimeText.setText(DateUtils2.formatDateMinute(startTime));
            pinRelative.setVisibility(View.VISIBLE);
            pinViewGroup.setVisibility(View.VISIBLE);

        }
        // Shows the default duration of 90 minutes, since nothing in this path changes
        // durationMinutes.
        durationText.setText(DateUtils2.formatDuration(durationMinutes));
    }

    /**
     * Looks up every view, wires this activity as click listener and sets phone-style input for
     * both PIN fields. It has to run before setupEditMode or setupNewMode, which write into these
     * views.
     */
    private void bindViews() {
        recordingToggle = findViewById(R.id.automatic_recording_btn);
        recordingToggle.setOnClickListener(this);

        ViewGroup offlineRoomButton = findViewById(R.id.offline_room_button);
        offlineRoomButton.setOnClickListener(this);

        // Creates the adapters before any setup method calls refreshLists on them.
        initAttenderLists();

        ViewGroup agenda = findViewById(R.id.agenda_button);
        agenda.setOnClickListener(this);
        agendaText = findViewById(R.id.agenda);
        // With the agenda still empty, this hides the agenda text until one is entered.
        refreshAgenda();

        pinViewGroup = findViewById(R.id.mcpin_viewgroup);
        pinRelative = findViewById(R.id.pin_relative);


        ViewGroup chooseAttenderButton = findViewById(R.id.add_attenders_viewgroup);
        chooseAttenderButton.setOnClickListener(this);

        typeText = findViewById(R.id.type_text);

        ViewGroup cancelButton = findViewById(R.id.back_button);
        cancelButton.setOnClickListener(this);
        TextView backTextView = findViewById(R.id.new_meeting_back_text);
        backTextView.setText(backText);

        okText = findViewById(R.id.new_meeting_ok_text);
        okText.setOnClickListener(this);

        titleEdit = findViewById(R.id.meeting_title_edit);
        titleEdit.setOnFocusChangeListener(this);
        // Personal Vmr Button

        personalVmrToggle = findViewById(R.id.personal_vmr_room_btn);
        personalVmrToggle.setOnClickListener(this);

        personalVmrRelative = findViewById(R.id.personal_vmr_room_relative);
        startTimeItem = findViewById(R.id.starttime_item_relative);
        RelativeLayout startTimeRelative = findViewById(R.id.starttime_relative);
        startTimeRelative.setOnClickListener(this);
        startTimeText = findViewById(R.id.meeting_start_text);

        RelativeLayout durationRelative = findViewById(R.id.duration_relative);
        durationRelative.setOnClickListener(this);
        durationText = findViewById(R.id.meeting_duration_text);

        guestPinEdit = findViewById(R.id.guestPin_edit);
        guestPinEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mcPinEdit = findViewById(R.id.dialog_edit);
        mcPinEdit.setInputType(InputType.TYPE_CLASS_PHONE);

    }

    /**
     * Builds both lists with swipe-to-delete. A menu tap removes the row at the tapped position
     * from the backing list and refreshes both adapters; an invalid position is ignored.
     */
    private void initAttenderLists() {
        attenderListView = findViewById(R.id.attender_listview);
        attenderAdapter = new AttenderAdapter(NewMeetingActivity.this, attenders);

        attenderListView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                if (itemPosition != ListView.INVALID_POSITION) {
                    attenders.remove(itemPosition);
                    refreshLists();
                }

                return Menu.ITEM_NOTHING;
            }
        });

        offlineRoomListView = findViewById(R.id.offline_room_listview);

        offlineRoomAdapter = new ChosenRoomAdapter(NewMeetingActivity.this, offlineRooms, true);
        offlineRoomAdapter.setDetailMode(true);
        offlineRoomListView.setOnMenuItemClickListener(new SlideAndDragListView.OnMenuItemClickListener() {
            @Override
            public int onMenuItemClick(View v, int itemPosition, int buttonPosition, int direction) {
                if (itemPosition != ListView.INVALID_POSITION) {
                    offlineRooms.remove(itemPosition);
                    refreshLists();
                }
                return Menu.ITEM_NOTHING;
            }
        });

        setupMenu();

        offlineRoomListView.setAdapter(offlineRoomAdapter);
        attenderListView.setAdapter(attenderAdapter);

    }

    /**
     * One Menu instance, with a single red delete item sliding in from the right, is shared by
     * both lists. Its width comes from BroadcastActions.slideMenuHeight converted from dp to
     * pixels, while the item itself is given a fixed width of 206.
     */
    private void setupMenu() {
        final int menuWidth = AppHelper.dipToPx(NewMeetingActivity.this, BroadcastActions.slideMenuHeight);
        Menu menu = new Menu(true, 0, menuWidth);
        menu.addItem(new MenuItem.Builder().setWidth(206)
                .setBackground(new ColorDrawable(ContextCompat.getColor(NewMeetingActivity.this, R.color.ccired)))
                .setText(getString(R.string.str_delete)).setDirection(MenuItem.DIRECTION_RIGHT).setTextColor(Color.parseColor("#ffffff"))
                .build());
        offlineRoomListView.setMenu(menu);
        attenderListView.setMenu(menu);
    }

    /**
     * An agenda of only whitespace counts as empty and hides the text; otherwise the trimmed text
     * is shown.
     */
    private void refreshAgenda() {
        if (agenda.trim().length() > 0) {
            agendaText.setVisibility(View.VISIBLE);
            agendaText.setText(agenda.trim());
        } else {
            agendaText.setVisibility(View.GONE);
        }
    }

    private void closeActivity() {
        finish();

    }

    /**
     * Passes the current selection so the room picker can show it; the reply replaces offlineRooms
     * in onActivityResult.
     */
    private void openOfflineRoomPage() {
        Intent intent = new Intent(NewMeetingActivity.this, ConferenceRoomActivity.class);
        intent.putExtra(BroadcastActions.extraChoosedConferenceRoomBack, offlineRooms);
        startActivityForResult(intent, ROOM_REQUEST_CODE);
    }

    /**
     * Opens the agenda editor with the current agenda and a back label chosen by meetingType; -1
     * sends no label. An empty ContactInfo goes along under "CURRENTUSER".
     */
    private void openAgendaFeedback() {
        Intent i = new Intent(NewMeetingActivity.this, FeedbackActivity.class);
        if (meetingType == 0) {
            i.putExtra(FeedbackActivity.BACK_TEXT_EXTRA,
                    this.getResources().getString(R.string.str_modify_meeting));

        } else if (meetingType == 1) {
            i.putExtra(FeedbackActivity.BACK_TEXT_EXTRA,
                    this.getResources().getString(R.string.str_initiate_meeting_again));

        } else if (meetingType == 2) {
            i.putExtra(FeedbackActivity.BACK_TEXT_EXTRA,
                    this.getResources().getString(R.string.str_meeting_immediate));

        } else if (meetingType == 3) {
            i.putExtra(FeedbackActivity.BACK_TEXT_EXTRA,
                    this.getResources().getString(R.string.str_create_common_meet));

        }
        i.putExtra(FeedbackActivity.AGENDA_TEXT_EXTRA, agenda);
        ContactInfo mCurrentUser = new ContactInfo();
        i.putExtra("CURRENTUSER", mCurrentUser);

        startActivityForResult(i, AGENDA_REQUEST_CODE);
    }

    /**
     * Switches the meeting between the user's personal VMR and a fresh room. Without a personal
     * VMR number only a toast appears. Turning on requires a chair PIN of exactly 4 characters,
     * otherwise a dialog leads to the PIN settings and nothing changes. A guest PIN of any other
     * length is first reset to "0000". Turning off clears vmrNumber and shows the PIN rows again
     * only in modes 1 and 3.
     */
    private void togglePersonalVmr() {
        if (application.getUserInfo().getPersonalVmr().getNumber().isEmpty()) {
            AppHelper.showToast(NewMeetingActivity.this,getResources().getString(R.string.str_nopersonalvmr));
        } else {
            // str is the personal chair PIN and pin the personal guest PIN.
            String str = application.getUserInfo().getPersonalVmr().getPin();
            String pin = application.getUserInfo().getPersonalVmr().getGuestPin();
            if (usePersonalVmr) {
                personalVmrToggle.setToggleOff();
                vmrNumber = "";
                if (meetingType == 3 || meetingType == 1) {
                    pinViewGroup.setVisibility(View.VISIBLE);
                    pinRelative.setVisibility(View.VISIBLE);
                }

                // The flag flips only in the branches that changed the toggle, so the PIN-length
                // dialog leaves it as it was.
                usePersonalVmr = !usePersonalVmr;
            } else if (str.length() != 4) {
                showPinLengthDialog();

            } else {

                if (pin.length() != 4) {
                    resetPersonalPin();
                }
                personalVmrToggle.setToggleOn();
                vmrNumber = application.getUserInfo().getPersonalVmr().getNumber();
                // The personal room's own PINs are used, so the PIN inputs are hidden.
                pinRelative.setVisibility(View.GONE);
                pinViewGroup.setVisibility(View.GONE);
                usePersonalVmr = !usePersonalVmr;

            }

        }
    }

    /**
     * Turning recording off is local; turning it on waits for the server in enableRecording.
     */
    private void toggleRecording() {
        if (recordEnabled) {
            recordingToggle.setToggleOff();
            recordEnabled = !recordEnabled;
        } else {
            enableRecording();
        }
    }

    /**
     * Asks the server whether recording is allowed and turns the toggle on only on success.
     * Earlier pending requests are cancelled first; because success flips recordEnabled instead of
     * setting it, two successful replies would flip it back off. Code 509 opens the storage
     * dialog, 510 shows the permission message and other codes show the server's "msg". A
     * transport failure leaves the toggle off.
     */
    private void enableRecording() {
        RecordApi.cancelRecordRequests();
        RecordApi.requestRecordPermission(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object method) {
                Log.d("apiRecordPermision  success", "payload   " + method.toString());
                JSONObject jsonObject = (JSONObject) method;
                try {
                    if (jsonObject.getBoolean("success")) {
                        recordingToggle.setToggleOn();
                        recordEnabled = !recordEnabled;

                    } else {
                        switch (jsonObject.getInt("code")) {
                            case 509:
                                showRecordMemoryError();
                                break;

                            case 510:
                                AppHelper.showToast(NewMeetingActivity.this.getApplicationContext(),
                                        NewMeetingActivity.this.getResources()
                                                .getString(R.string.str_record_permission_error));
                                break;

                            default:
                                AppHelper.showToast(NewMeetingActivity.this.getApplicationContext(),
                                        jsonObject.getString("msg"));
                                break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error) {

            }
        });
    }

    /**
     * Storage error dialog: the positive button just dismisses, the negative one dials the hotline
     * number from the string resources.
     */
    private void showRecordMemoryError() {
        new AlertDialog.Builder(this)
                .setMessage(NewMeetingActivity.this.getResources().getString(R.string.str_record_memory_error))
                // 设置内容
                .setPositiveButton(this.getResources().getString(R.string.str_forget_it),
                        new DialogInterface.OnClickListener() {
                            // 设置确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // 关闭dialog

                                dialog.dismiss();
                            }
                        })
                .setNegativeButton(NewMeetingActivity.this.getResources().getString(R.string.str_dial),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AppHelper.callPhone(NewMeetingActivity.this
                                        .getResources()
                                        .getString(R.string.str_customer_hotline_number), getApplicationContext());
                            }
                        })
                .create() // 创建dialog

                .show(); // 显示对话框

    }

    /**
     * Writes "0000" into the cached personal VMR before asking the server to save it; the reply is
     * ignored, so the cached value stays "0000" even if saving fails.
     */
    private void resetPersonalPin() {
        application.getUserInfo().getPersonalVmr().setGuestPin("0000");
        ApiRequests.changePersonalVmrInfo(application.getUserInfo().getPersonalVmr(), false, new ApiCallbacks.ApiCallback() {

            @Override
            public void onSuccess(Object method) {

            }

            @Override
            public void onFailure(String error) {

            }
        });

    }

    /**
     * Checks in order and stops at the first failure with a toast: a scheduled start already in
     * the past, then each PIN field that is not blank must be exactly 4 characters long. The
     * length is counted before trimming, so "123" is rejected, "" passes and " 12 " passes with
     * length 4.
     */
    private boolean validateInput() {
        if (!immediate && startTime < System.currentTimeMillis()) {
            AppHelper.showToast(NewMeetingActivity.this,
                    NewMeetingActivity.this.getResources().getString(R.string.str_starttimr_error));
        } else if (!TextUtils.isEmpty(guestPinEdit.getText().toString().trim())
                && guestPinEdit.getText().toString().length() != 4) {
            AppHelper.showToast(NewMeetingActivity.this,
                    NewMeetingActivity.this.getResources().getString(R.string.str_pin_length));
        } else if (!TextUtils.isEmpty(mcPinEdit.getText().toString().trim()) && mcPinEdit.getText().toString().length() != 4) {
            AppHelper.showToast(NewMeetingActivity.this,
                    NewMeetingActivity.this.getResources().getString(R.string.str_mcpin_length));
        } else {
            return true;
        }

        return false;

    }

    /**
     * Sends the edited meeting. Both callbacks re-enable OK and close the loading dialog that
     * onClick opened. On success the calendar entry is refreshed, the meeting, already updated by
     * buildMeetingJson, is returned under EDIT_MEETING_RESULT_CODE and the screen closes;
     * otherwise the server message, or a default text when it is blank, is shown and the form
     * stays open.
     */
    private void updateMeeting() {
        JSONObject meetingJson = buildMeetingJson();
        MeetingApi.editMeeting(meetingJson, new ApiCallbacks.ApiCallback() {

            @Override
            public void onSuccess(Object method) {
                okText.setClickable(true);
                DialogUtils.dismissDialog((Dialog) loadingDialog);
                Log.d("apiEditMeeting response", method.toString());
                JSONObject jsonObject = (JSONObject) method;
                try {
                    if (jsonObject.getBoolean("success")) {
                        AppHelper.showToast(NewMeetingActivity.this, "修改会议成功");
                        saveToCalendar();
                        Intent intent = new Intent();
                        intent.putExtra(EDIT_MEETING_DATA_EXTRA, meeting);
                        setResult(EDIT_MEETING_RESULT_CODE, intent);
                        closeActivity();

                    } else {
                        String error = jsonObject.getString("msg").trim();
                        if (error.equals(null) || error.equals("")) {
                            AppHelper.showToast(NewMeetingActivity.this, "修改会议失败");
                        } else {
                            AppHelper.showToast(NewMeetingActivity.this, error);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String error) {

                okText.setClickable(true);
                DialogUtils.dismissDialog((Dialog) loadingDialog);
                AppHelper.showToast(NewMeetingActivity.this, "修改会议失败");
            }
        });

    }

    /**
     * Sends a new meeting. The new-meeting broadcast goes out on every reply before success is
     * checked. On success the reply replaces meeting; a user with status "new" creating an
     * immediate meeting is asked to join right away, and anyone else gets the server message
     * before the screen closes. A refused or failed request shows the server text or a default
     * error.
     */
    private void createMeeting() {
        JSONObject meetingJson = buildMeetingJson();
        MeetingApi.createMeeting(meetingJson, new ApiCallbacks.ApiCallback() {

            @Override
            public void onSuccess(Object method) {
                sendMeetingBroadcast();
                DialogUtils.dismissDialog((Dialog) loadingDialog);
                okText.setClickable(true);

                // createConference
                Log.d("createConference", method.toString());
                JSONObject jsonObject = (JSONObject) method;
                try {
                    String msg = jsonObject.getString("msg").trim();
                    if (jsonObject.getBoolean("success")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        meeting = parseMeeting(data);
                        String type = meeting.getJoinUrl();
                       final String displayName;
                        // A mobile number that is empty or reads "null" is replaced by the company
                        // field as the display name.
                        if (application.getUserInfo().getMobile().isEmpty() || application.getUserInfo().getMobile()==null||application.getUserInfo().getMobile().equals("null")){
                            displayName = MyApplication.getInstance().getUserInfo().getCompany();
                        } else {
                            displayName = MyApplication.getInstance().getUserInfo().getMobile();
                        }

                        if ("new".equals(application.getUserInfo().getStatus()) && "immediate".equals(type)) {
                            new AlertDialog.Builder(NewMeetingActivity.this)
                                    .setMessage(getString(R.string.str_conference_join_remind))// 设置内容
                                    .setPositiveButton(R.string.str_OK,
                                            // 设置确定按钮
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {

                                                    // During a phone call only a warning is shown and
                                                    // the screen stays open.
                                                    if (application.inCall) {
                                                        AppHelper.showToast(NewMeetingActivity.this,
                                                                getResources().getString(R.string.str_call_warning));
                                                    } else {


                                                    // With a call window open, the same meeting, whose
                                                    // organizer matches the session key, is simply
                                                    // resumed; a different one goes through
                                                    // showMeetingAlreadyDialog.
                                                    if (FloatWindowHelper.getInstance().isShowing()) {
                                                        if (MyApplication.getInstance().getSessionKey().equals(meeting.getOrganizer())) {
                                                            FloatWindowHelper.getInstance().returnToCall();
                                                        } else {
                                                            showMeetingAlreadyDialog(meeting, displayName);
                                                        }
                                                    } else {
                                                        // The screen stays open here; handleBroadcast closes
                                                        // it once the login result arrives.
                                                        connectMeeting(displayName, meeting.getOrganizer(), meeting.getMeetingId());
                                                    }
                                                    }

                                                }

                                            })
                                    .setNegativeButton(R.string.str_cancel,
                                            // 设置取消按钮
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    openDetailIfNeeded();
                                                    closeActivity();
                                                }
                                            })

                                    .show();
                        } else {

                            AppHelper.showToast(NewMeetingActivity.this, msg);
                            openDetailIfNeeded();
                            closeActivity();

                        }

                    } else {
                        if (msg.isEmpty() || msg.equals(null)) {
                            AppHelper.showToast(NewMeetingActivity.this,
                                    getResources().getString(R.string.str_newmeeting_error));
                        } else {
                            AppHelper.showToast(NewMeetingActivity.this, msg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onFailure(String error) {
                DialogUtils.dismissDialog((Dialog) loadingDialog);
                okText.setClickable(true);
                Log.d("createConference error", error);
                if (error.isEmpty() || error.equals(null)) {
                    AppHelper.showToast(NewMeetingActivity.this,
                            getResources().getString(R.string.str_newmeeting_error));
                } else {
                    AppHelper.showToast(NewMeetingActivity.this, error);
                }

            }
        });

    }

    /**
     * Reopens the detail screen with the current meeting and back label, only when the caller
     * asked for it through extraIsGroup.
     */
    private void openDetailIfNeeded() {
        if (returnToDetail) {
            Intent intent = new Intent(NewMeetingActivity.this, ConferenceDetailActivity.class);
            intent.putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, meeting);
            intent.putExtra(NewMeetingActivity.BACK_TEXT_EXTRA, backText);
            startActivity(intent);
        }
    }

    /**
     * Sent through the context's sendBroadcast, not through the LocalBroadcastManager used for the
     * login events.
     */
    private void sendMeetingBroadcast() {
        Intent i = new Intent(BroadcastActions.extraNewMeetingAdd);
        sendBroadcast(i);
    }

    /**
     * Serialises the form for the server. In mode 0 it first copies the form into meeting, which
     * updateMeeting later returns and saveToCalendar reads. The current user is always among the
     * participants. A JSONException stops filling and returns the object built so far.
     */
    private JSONObject buildMeetingJson() {
        if (meetingType == 0) {
            meeting.setLocation(titleEdit.getText().toString());
            meeting.setCreateTime(startTime);
            meeting.setParticipantCount(durationMinutes);
            if (usePersonalVmr) {
                // With the personal VMR, its chair PIN is used, and its guest PIN too when 4
                // characters or fewer; a longer guest PIN becomes "0000".
                mcPin = application.getUserInfo().getPersonalVmr().getPin();

                if (application.getUserInfo().getPersonalVmr().getGuestPin().length() <= 4) {
                    guestPin = application.getUserInfo().getPersonalVmr().getGuestPin();

                } else {
                    guestPin = "0000";
                }
            } else {
                mcPin = mcPinEdit.getText().toString();
                guestPin = guestPinEdit.getText().toString();
            }
            // PINs that AppHelper.isInvalidString rejects leave the meeting's stored PINs
            // unchanged; a valid MC PIN goes into both pin and meetingId.
            if (!AppHelper.isInvalidString(mcPin)) {
                meeting.setPin(mcPin);
                meeting.setMeetingId(mcPin);
            }
            if (!AppHelper.isInvalidString(guestPin)) {
                meeting.setPassword(guestPin);

            }
            if (immediate) {
                meeting.setStatus(Conference.ConferenceStatus.going);

            }
            meeting.setAgenda(agenda);
            meeting.setInvitees(attenders);
            meeting.setFiles(offlineRooms);
            meeting.setStarted(recordEnabled);

        }

        JSONObject json = new JSONObject();

        try {
            // Every meeting is announced through all four notification channels.
            JSONArray notifiedModes = new JSONArray();
            notifiedModes.put("email");
            notifiedModes.put("message");
            notifiedModes.put("IM");
            notifiedModes.put("wechat");
            JSONArray participants = new JSONArray();
            if (attenders.size() > 0) {
                boolean flag1 = false;
                for (int i = 0; i < attenders.size(); i++) {
                    Contact p = attenders.get(i);
                    JSONObject person = new JSONObject();
                    person.put("name", p.getName());
                    // A contact's id is sent only when its status is "0"; others go with an empty
                    // id.
                    if ("0".equalsIgnoreCase(p.getStatus())) {
                        person.put("id", p.getWechat());
                    } else {
                        person.put("id", "");
                    }
                    person.put("phone", p.getPhoneNumber());
                    person.put("email", p.getEmail());
                    person.put("address", p.getPosition());
                    // The user's own entry, matched by the wechat field equal to the user id, is
                    // the only one sent as a non-guest; flag1 records that it was found.
                    if (p.getWechat().equals(MyApplication.getInstance().getUserInfo().getUserId())) {
                        person.put("guest", false);
                        flag1 = true;
                    } else {

                        person.put("guest", true);
                    }

                    participants.put(person);
                }
                // When the user is not in the list, a self entry built from the user info is
                // appended, so the organizer is always included.
                if (!flag1) {

                    JSONObject person = new JSONObject();

                    person.put("name", application.getUserInfo().getCompany());
                    person.put("id", application.getUserInfo().getUserId());
                    person.put("phone", application.getUserInfo().getIpAddress());
                    person.put("email", application.getUserInfo().getEmail());
                    person.put("address", application.getUserInfo().getToken());
                    person.put("guest", false);
                    participants.put(person);
                }
            } else {
                JSONObject person = new JSONObject();

                person.put("name", application.getUserInfo().getCompany());
                person.put("id", application.getUserInfo().getUserId());
                person.put("phone", application.getUserInfo().getIpAddress());
                person.put("email", application.getUserInfo().getEmail());
                person.put("address", application.getUserInfo().getToken());
                person.put("guest", false);
                participants.put(person);
            }

            json.put("name", titleEdit.getText().toString());


            if (agenda != null) {
                // LF is changed to CRLF for the server, and the agenda field itself keeps the
                // converted text.
                agenda = agenda.replace("\n", "\r\n");
            }
            json.put("agenda", agenda);
            json.put("title", titleEdit.getText().toString());
            json.put("duration", durationMinutes);
            json.put("number", vmrNumber);
            // The MC PIN is chosen again here because modes other than 0 skip the earlier block;
            // the same value is sent as both "mcpin" and "pin".
            if (usePersonalVmr) {
                mcPin = application.getUserInfo().getPersonalVmr().getPin();
            } else {
                mcPin = mcPinEdit.getText().toString();
            }
            json.put("mcpin", mcPin);
            json.put("pin", mcPin);
            // The guest PIN is read from the edit field in every mode.
            json.put("guestPin", guestPinEdit.getText().toString());
            json.put("guestEnabled", true);
            json.put("notifiedMode", notifiedModes);
            if (immediate) {
                json.put("type", "immediate");
                json.put("startTime", "");
            } else {
                json.put("type", "common");
                json.put("startTime", DateUtils2.formatDateTimeSeconds(startTime));
            }

            // In edit mode the server id, which parseMeeting keeps in the title field, identifies
            // the meeting; new meetings send an empty id.
            if (meetingType == 0) {
                json.put("id", meeting.getTitle());

            } else {
                json.put("id", "");

            }
            json.put("participants", participants);

            // 录制标签
            json.put("record", recordEnabled);

            JSONArray rooms = new JSONArray();
            StringBuffer roomNames = new StringBuffer();

            // Rooms with the rtExisted state go out as id/name objects under "confRooms"; the
            // others become a comma-list of names. For example existing A plus named B and C give
            // confRooms [A] and rooms "B,C,".
            for (int i = 0; i < offlineRooms.size(); i++) {
                ConferenceRoom room = offlineRooms.get(i);
                if (room.getState().equals(ConferenceRoom.RoomState.rtExisted)) {
                    JSONObject j = new JSONObject();
                    j.put("id", room.getRoomId());
                    j.put("name", room.getName());
                    rooms.put(j);
                } else {
                    roomNames.append(room.getName() + ",");
                }

            }
            json.put("confRooms", rooms);
            json.put("rooms", roomNames);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;

    }

    /**
     * Both adapters are notified whichever list changed.
     */
    private void refreshLists() {
        attenderAdapter.notifyDataSetChanged();
        offlineRoomAdapter.notifyDataSetChanged();

    }

    /**
     * Opens the multi-select contact picker with the current attendees preselected and an empty
     * list of already existing contacts; the reply, matched by requestCodeMeetingRoom and
     * requestCodeSelectMember, replaces the attendee list.
     */
    private void chooseContacts() {

        Intent i = new Intent(NewMeetingActivity.this, ChooseFromContactActivity.class);
        i.putExtra(BroadcastActions.extraIsChoosed, true);
        i.putExtra(BroadcastActions.extraIsSingleChoosed, false);
        i.putExtra(BroadcastActions.extraIsMeeting, true);
        i.putExtra(BroadcastActions.extraAddMemberContact, attenders);
        ArrayList<Contact> mlist = new ArrayList<Contact>();
        i.putExtra(BroadcastActions.extraExistedContact, mlist);
        startActivityForResult(i, BroadcastActions.requestCodeMeetingRoom);

    }

    /**
     * Told when the personal chair PIN is not 4 characters long; OK opens the PIN settings, and
     * the personal VMR toggle stays off until the user taps it again.
     */
    private void showPinLengthDialog() {
        AlertDialog alertDialog3;
        alertDialog3 = new AlertDialog.Builder(this).setTitle("会控密码长度错误")
                .setMessage("会控密码长度必须为四位，请点击确定去修改您的个人云会议室密码！")
                .setPositiveButton(
                        getResources().getString(R.string.str_OK), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                openPinSettings();

                            }
                        })
                .setNegativeButton(
                        getResources().getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                            }
                        })

                .create();
        alertDialog3.show();


    }

    /**
     * Started without waiting for a result, so a changed PIN is picked up from the cached personal
     * VMR on the next toggle.
     */
    private void openPinSettings() {
        Intent mainIntent = new Intent(NewMeetingActivity.this,
                CloudRoomPinActivity.class);
        mainIntent.putExtra("mPersonalVMR", application.getUserInfo().getPersonalVmr());
        startActivity(mainIntent);
    }

    /**
     * Listens for the login failure, success and add-number actions of the SDK connection.
     * Add-number only closes the loading dialog, as handleBroadcast acts on nothing else for it.
     */
    private void registerBroadcast() {
        localBroadcastManager = LocalBroadcastManager.getInstance(NewMeetingActivity.this);
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {
                    handleBroadcast(intent);
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.loginFailureAction);
        filter.addAction(BroadcastActions.loginSuccessAction);
        filter.addAction(BroadcastActions.loginAddNumberAction);
        localBroadcastManager.registerReceiver(receiver, filter);

    }

    /**
     * Passes meetingTopic, which parseMeeting fills from "extractedCode", under the extracted-code
     * key, together with the whole meeting.
     */
    private void openVideoActivity() {
        Intent intent = new Intent(NewMeetingActivity.this, VideoActivity.class);
        intent.putExtra(MyMeetingFragment.EXTRA_EXTRACTED_CODE, meeting.getMeetingTopic());
        intent.putExtra(VideoActivity.EXTRA_CONFERENCE_BEAN, meeting);
        startActivity(intent);
    }

    /**
     * Starts the picker at the current duration; a result of zero or less shows a hint and keeps
     * the old value. The window is sized to 560 by 500 pixels after create() has produced it.
     */
    protected void showDurationPicker() {

        DurationTimeDialog d = new DurationTimeDialog(this, durationMinutes, DurationTimePicker.DURATION_TIME);
        d.setOnDurationSetListener(new DurationTimeDialog.OnDurationSetListener() {

            @Override
            public void onDurationSet(DurationTimeDialog dialog, int minutes) {
                if (minutes > 0) {
                    durationMinutes = minutes;
                    durationText.setText(DateUtils2.formatDuration(durationMinutes));
                } else {
                    AppHelper.showToast(NewMeetingActivity.this,
                            getResources().getString(R.string.str_duration_hint));

                }
            }
        });
        durationDialog = d.create();
        Window window = durationDialog.getWindow();
        window.setLayout(560, 500);
        durationDialog.show();
    }

    /**
     * Every broadcast first closes the loading dialog. Success stores the organizer as session
     * key, reopens the detail screen if requested, opens the video screen and closes this one.
     * Failure stays silent for 63003 and 63004, shows the error for other codes, then reopens the
     * detail screen if requested and closes.
     */
    protected void handleBroadcast(Intent intent) {
        DialogUtils.dismissDialog((Dialog) loadingDialog);
        if (intent != null) {
            if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginSuccessAction)) {
                setAppState(meeting.getOrganizer());
                openDetailIfNeeded();
                openVideoActivity();
                closeActivity();
            } else if (intent.getAction().equalsIgnoreCase(BroadcastActions.loginFailureAction)) {
                int errorCode = intent.getExtras().getInt("ERRORCODE");
                switch (errorCode) {
                    case 63004:
                    case 63003:
                        break;

                    default:
                        showErrorMessage(errorCode);
                }
                openDetailIfNeeded();
                closeActivity();
            }

        }
    }

    /**
     * Starts the SDK connection unless a video screen already exists, in which case only a wait
     * message is shown and the loading dialog closed. The display name must not be empty; a VMR
     * containing "@" must pass the email check, and any other one must not be empty, then gets the
     * application's default domain appended. Each failed check shows a toast and returns without
     * connecting.
     */
    public void connectMeeting(String displayName, String vmr, String pin) {
        if (VideoActivity.getInstance() != null) {
            AppHelper.showToast(getApplicationContext(),
                    getResources().getString(R.string.str_wait));
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }

        } else {
            if (AppHelper.isNullOrEmpty(displayName)) {
                AppHelper.showToast(NewMeetingActivity.this,
                        getResources().getString(R.string.err_emptydisplayname));
                return;
            }
            if (vmr.contains("@")) {
                if (!AppHelper.isEmail(vmr)) {
                    AppHelper.showToast(NewMeetingActivity.this,
                            getResources().getString(R.string.err_badvmrformat));
                    return;
                }
            } else {
                if (AppHelper.isNullOrEmpty(vmr)) {
                    AppHelper.showToast(NewMeetingActivity.this,
                            getResources().getString(R.string.err_emptyvmr));
                    return;
                }
            }

            CCIWebRTCSdk sdk = MyApplication.getInstance().getSdk();
            if (!vmr.contains("@")) {
                vmr =vmr.concat(application.getDefaultDomain());
            }
            Log.d("meetinginfo", "vmrnewmeeting" + vmr + "displaynamenewmeeting"
                    + displayName);
            sdk.connect(vmr, pin, displayName);
        }
    }

    /**
     * Any chosen time is accepted here; a past time is caught only by validateInput when OK is
     * pressed. The window gets the same fixed 560 by 500 pixel size as the duration picker.
     */
    protected void showStartTimePicker() {

        Date d = new Date(startTime);
        DateTimeDialog dt = new DateTimeDialog(this, d.getTime());
        dt.setOnDateTimeSetListener(new DateTimeDialog.OnDateTimeSetListener() {

            @Override
            public void onDateTimeSet(DateTimeDialog dialog, long time) {
                startTime = time;
                startTimeText.setText(DateUtils2.formatDateMinute(startTime));
            }
        });
        dateTimeDialog = dt.create();
        Window window = dateTimeDialog.getWindow();
        window.setLayout(560, 500);
        dateTimeDialog.show();

    }

    /** As the portal stores them: every attendee but the user is a guest. */
    private void markGuests(ArrayList<Contact> list) {
        // The contact's enabled flag carries the guest mark: false for the user whose id equals
        // the contact's wechat value, true for everyone else. buildMeetingJson works out guest
        // status again on its own.
        for (Contact contact : list) {
            contact.setEnabled(!application.getUserInfo().getUserId().equals(contact.getWechat()));
        }
    }

    /**
     * Handles the three sub-screens by request and result code pair; each accepted reply replaces
     * its state entirely, and a null data intent is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BroadcastActions.requestCodeMeetingRoom
                && resultCode == BroadcastActions.requestCodeSelectMember) {

            if (data != null) {
                Bundle bundle = data.getExtras();
                ArrayList<Contact> list = (ArrayList<Contact>) bundle.get(BroadcastActions.extraMemberChoosed);
                // Picked contacts are marked before replacing the attendee list, as in
                // setupNewMode.
                markGuests(list);

                attenders.clear();
                attenders.addAll(list);

                refreshLists();

            }

        } else if (requestCode == AGENDA_REQUEST_CODE && resultCode == FeedbackActivity.agendaResultCode) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                agenda = bundle.getString(AGENDA_EXTRA);
                refreshAgenda();
            }
        } else if (requestCode == ROOM_REQUEST_CODE && resultCode == BroadcastActions.requestCodeSettings) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                // The empty list is discarded at once and the picker's list is used.
                ArrayList<ConferenceRoom> list = new ArrayList<>();
                list = (ArrayList<ConferenceRoom>) bundle.get(BroadcastActions.extraChoosedConferenceRoomBack);
                offlineRooms.clear();
                offlineRooms.addAll(list);
                refreshLists();

            }

        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.automatic_recording_btn:
                toggleRecording();
                break;
            case R.id.offline_room_button:
                openOfflineRoomPage();
                break;

            case R.id.agenda_button:
                openAgendaFeedback();
                break;

            case R.id.new_meeting_ok_text:

                // While a request is pending, OK is made unclickable and a loading dialog shown,
                // so a second tap cannot send a second request; each reply path of updateMeeting
                // and createMeeting undoes both.
                if (validateInput()) {
                    loadingDialog = DialogUtils
                            .showLoadingDialog(this);
                    okText.setClickable(false);

                    if (meetingType == 0) {
                        updateMeeting();
                    } else {
                        createMeeting();
                    }
                }

                break;
            case R.id.add_attenders_viewgroup:
                chooseContacts();
                break;

            case R.id.personal_vmr_room_btn:
                togglePersonalVmr();
                break;
            case R.id.back_button:
                closeActivity();
                break;

            case R.id.duration_relative:
                showDurationPicker();
                break;

            case R.id.starttime_relative:
                showStartTimePicker();
                break;
            default:
                break;


        }

    }

    /**
     * <b>功能 :</b> 创建界面<br>
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_meeting);

        application = MyApplication.getInstance();
        registerBroadcast();
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        Intent intent = getIntent();

        meetingType = intent.getIntExtra(MEETING_MODEL_EXTRA, -1);
        returnToDetail = intent.getBooleanExtra(BroadcastActions.extraIsGroup, false);
        String tmpBackText = intent.getStringExtra(BACK_TEXT_EXTRA);
        // A back label of five characters or fewer is shown as given; a longer one, say seven
        // characters, is replaced by the generic back string.
        if (tmpBackText.length() <= 5) {
            backText = tmpBackText;
        } else {
            backText = getResources().getString(R.string.str_back);
        }

        bindViews();

        switch (meetingType) {
            case 0:
                setupEditMode(getResources().getString(R.string.str_modify_meeting), intent);
                break;
            case 1:
                setupEditMode(getResources().getString(R.string.str_initiate_meeting_again), intent);
                break;
            case 2:
                setupNewMode("immediate", intent);
                break;
            case 3:
                setupNewMode("common", intent);
                break;
            // Mode -1 or any other unknown value leaves the form with the layout's and fields'
            // defaults.
            default:
                break;
        }

    }

    @Override
    protected void onDestroy() {
        // Unregisters the receiver and closes any loading dialog still showing.
        unregisterBroadcast();
        if (loadingDialog != null) {
            DialogUtils.dismissDialog((Dialog) loadingDialog);
        }
        super.onDestroy();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        // In edit modes defaultTitle is empty, so a cleared title stays empty.
        if (!hasFocus) {
            //若编辑框内容为空,则恢复默认标题
            if ("".equals(titleEdit.getText().toString().trim())) {
                titleEdit.setText(defaultTitle);
            }
        }
    }

}
