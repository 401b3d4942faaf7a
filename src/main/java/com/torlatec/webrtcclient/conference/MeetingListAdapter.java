/*
 * Binds a list of conferences to rows whose visible sections depend on the conference status, its
 * live and recording flags, the current user and a countdown value. getView reuses rows through a
 * ViewHolder kept in the view tag. Because rows are reused, each branch sets every visibility it
 * depends on, so a row does not keep the previous item's state. Attend and start taps go to the
 * MeetingActionListener and live taps go to the LiveClickListener. The control button opens
 * MeetingControlActivity directly or asks for a PIN first, and the file and calendar sections
 * start their own activities.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.ui.AppTextView;
import com.torlatec.webrtcclient.ui.ClearEditText;

import java.util.ArrayList;

/*
 * 包含会议状态的会议列表item适配器
 */

public class MeetingListAdapter<T> extends BaseAdapter {

    /**
     * The backing list is typed T, but getView casts every element to Conference, so it must hold
     * only Conference objects. The field keeps the caller's own list, so later changes to it
     * appear after notifyDataSetChanged.
     */
    private ArrayList<T> meetings;

    /**
     * 会议操作监听接口回调
     */
    public interface MeetingActionListener {
        void onMeetingAction(Conference conference);
    }

    /**
     * Receives attend and start taps. Those taps call it directly, so it must be set before the
     * rows can be tapped.
     */
    private MeetingActionListener clickListener;

    public void setClickListener(MeetingActionListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * 直播按钮点击监听
     */
    public interface LiveClickListener {
        void onLiveClick(Conference conference, View v);
    }

    /**
     * Receives taps on the live section together with the tapped view. It is called directly from
     * onClick, so it must be set before a tap reaches it.
     */
    private LiveClickListener remindListener;

    public void setRemindListener(LiveClickListener remindListener) {
        this.remindListener = remindListener;
    }

    private Context context;
    /**
     * Taken once at construction and used to read the current user's id for the host badge check.
     */
    private MyApplication application = MyApplication.getInstance();

    public MeetingListAdapter(Context c, ArrayList<T> meetings) {
        this.meetings = meetings;
        context = c;
    }

    @Override
    public int getCount() {
        return meetings.size();
    }

    @Override
    public Object getItem(int position) {
        return meetings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Only a newly inflated row gets a new holder stored in its tag. A reused row reads the
        // holder back from the tag.
        if(convertView==null){
            convertView = LayoutInflater.from(context).inflate(R.layout.meeting_list_item, parent, false);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final Conference conference = (Conference) meetings.get(position);
        // hasLive means recording is on and the live state is not deleted. enterClick narrows this
        // to conferences that are also visible.
        boolean hasLive = conference.isRecording()&&!conference.getLiveState().equals(Conference.LiveState.Live_Deleted);
        boolean enterClick = hasLive&&conference.isVisible()&&(!(conference.getLiveState() == Conference.LiveState.Live_Deleted));
        enterClick = hasLive&&conference.isVisible()&&(!(conference.getLiveState() == Conference.LiveState.Live_Deleted));
        // Sets up the live views for each status. Cancelled hides both. Ended shows the live
        // layout only with notify on, an existing live and an invisible conference, in the
        // settings style. Any other status shows the title icon for a visible live with notify on,
        // shows the layout for invisible conferences with notify on, and uses the create style
        // when there is no live.
        if(conference.getStatus() == Conference.ConferenceStatus.cancel){
            viewHolder.liveTitleImg.setVisibility(View.GONE);
            viewHolder.liveLayout.setVisibility(View.GONE);
        }else if(conference.getStatus() == Conference.ConferenceStatus.end){
            viewHolder.liveTitleImg.setVisibility(View.GONE);
            viewHolder.liveLayout.setVisibility(conference.isNotify()&&hasLive&&(conference.getLiveState()!= Conference.LiveState.Live_Deleted)&&conference.isVisible()==false?View.VISIBLE:View.GONE);
            updateLiveButton(viewHolder,false);
        }else{
            viewHolder.liveTitleImg.setVisibility(enterClick&&conference.isNotify()?View.VISIBLE:View.GONE);
            viewHolder.liveLayout.setVisibility(conference.isNotify()&&!conference.isVisible()?View.VISIBLE:View.GONE);
            updateLiveButton(viewHolder,hasLive==false);
        }

        // The circle marker appears only while the conference is not marked as recorded.
        if(conference.isRecorded()){
            viewHolder.circleImg.setVisibility(View.GONE);
        }else{
            viewHolder.circleImg.setVisibility(View.VISIBLE);
        }

        viewHolder.titleText.setText(conference.getLocation());
        // Joins the file names with ';' and no trailing separator, so files a, b, c give "a;b;c".
        // An empty file list shows the placeholder string instead.
        if(conference.getFiles().size()==0){
            viewHolder.addressText.setText(context.getResources().getString(R.string.str_noaddress_add));
        }else{
            StringBuffer buff = new StringBuffer();
            for(int i=0; i<conference.getFiles().size();i++){
                if(i==(conference.getFiles().size()-1)){
                    buff.append(conference.getFiles().get(i).getName());
                }else{
                    buff.append(conference.getFiles().get(i).getName()+";");
                }
            }
            viewHolder.addressText.setText(buff.toString());
        }
        // Sets a default duration text from getParticipantCount, passed to the same formatter that
        // receives minute counts below. The going, ready, cancel and end branches overwrite it;
        // prepare keeps it.
        viewHolder.durationText.setText(DateUtils2.formatDayHourMinute(context,conference.getParticipantCount()));
        viewHolder.beginTimeText.setText(DateUtils2.formatChineseDateWeekTime(conference.getCreateTime()));
        viewHolder.creatorText.setText(conference.getDialIn());

        // The file section appears only when getMembers is non-empty, and the file button passes
        // that same list to FileListActivity.
        if (conference.getMembers().size() > 0) {
            viewHolder.confileLayout.setVisibility(View.VISIBLE);
        } else {
            viewHolder.confileLayout.setVisibility(View.GONE);
        }
        viewHolder.fileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent(context, FileListActivity.class);
                it.putExtra(FileListActivity.EXTRA_FILE_LIST, conference.getMembers());
                context.startActivity(it);
            }
        });

        // The cast requires prepareImg to hold an AnimationDrawable. updateAttendButton starts or
        // stops this one animation according to the row's countdown.
        AnimationDrawable anim = (AnimationDrawable) viewHolder.prepareImg.getDrawable();

        // The going branch adds the black attend text color and an overwritten duration text. The
        // prepare branch below shows the same layout but leaves both of these at their current
        // values.
        if (conference.getStatus() == Conference.ConferenceStatus.going) {
            hideStateViews(viewHolder);
            viewHolder.goingLayout.setVisibility(View.VISIBLE);
            viewHolder.attendButton.setTextColor(context.getResources().getColor(R.color.ccitextblack));
            viewHolder.attendButton.setVisibility(View.VISIBLE);
            viewHolder.meetingStateImg.setImageResource(R.drawable.state_ing);
            viewHolder.durationText.setText(String.format(context.getResources().getString(R.string.str_meetintlist_duration_going), DateUtils2.formatDayHourMinute(context, conference.getParticipantCount())));
            updateAttendButton(viewHolder, conference, anim);
        } else if (conference.getStatus() == Conference.ConferenceStatus.ready) {
            hideStateViews(viewHolder);
            viewHolder.readyLayout.setVisibility(View.VISIBLE);
            viewHolder.meetingStateImg.setImageResource(R.drawable.state_no);
            // Treats getElapsed as milliseconds and truncates it to whole minutes, so 150000 gives
            // 2.
            long time = conference.getElapsed();
            int remindTime = (int) (time/1000/60);
            viewHolder.durationText.setText(String.format(context.getResources().getString(R.string.str_meetintlist_duration_ready), DateUtils2.formatDayHourMinute(context,remindTime)));
            updateCalendarButton(viewHolder,conference);
            // Only the creator, whose id equals getDialOut, sees the ready layout. Even the
            // creator does not see it while the countdown is active (capacity above -1) and the
            // user status is "new".
            if(conference.getDialOut().equals(MyApplication.getInstance().getUserInfo().getUserId())){//当前用户为会议创建者
                if(conference.getCapacity()>-1 && MyApplication.getInstance().getUserInfo().getStatus().equals("new")){
                    viewHolder.readyLayout.setVisibility(View.GONE);
                }else{
                    viewHolder.readyLayout.setVisibility(View.VISIBLE);
                }
            }else{//当前用户不是会议创建者
                viewHolder.readyLayout.setVisibility(View.GONE);
            }
        } else if (conference.getStatus() == Conference.ConferenceStatus.cancel || conference.getStatus() == Conference.ConferenceStatus.end) {
            hideStateViews(viewHolder);
            viewHolder.meetingStateImg.setImageResource(R.drawable.state_stop);
            if (conference.getStatus() == Conference.ConferenceStatus.cancel)
                viewHolder.durationText.setText(context.getResources().getString(R.string.str_meeting_cancle));
            else {
                long time = conference.getEndTime();
                int duration;
                if (conference.getEndTime() > 0) {
                    duration = (int) (time / 1000 / 60);
                } else
                    duration = (int) conference.getParticipantCount();
                viewHolder.durationText.setText(String.format(context.getResources().getString(R.string.str_meetintlist_duration_end), DateUtils2.formatDayHourMinute(context, duration)));
            }
        }
        else if (conference.getStatus() == Conference.ConferenceStatus.prepare) {
            hideStateViews(viewHolder);
            viewHolder.goingLayout.setVisibility(View.VISIBLE);
            viewHolder.attendButton.setVisibility(View.VISIBLE);
            viewHolder.meetingStateImg.setImageResource(R.drawable.state_ing);
            updateAttendButton(viewHolder, conference, anim);
        }

        // Listeners are set again on every bind. Each anonymous class captures the current final
        // conference, so a reused row never acts on its previous item.
        viewHolder.attendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onMeetingAction(conference);
            }
        });
        viewHolder.controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchAttend(conference);
            }
        });
        viewHolder.startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickListener.onMeetingAction(conference);
            }
        });
        viewHolder.playbackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(context, "回放按钮", Toast.LENGTH_SHORT).show();
            }
        });
        // The cast requires the adapter's context to be an Activity. The reminder result comes
        // back to that Activity's onActivityResult with REQUEST_REMIND.
        viewHolder.calendarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity ac = (Activity)context;
                Intent it = new Intent(context,RemindActivity.class);
                it.putExtra(ConferenceDetailActivity.KEY_CONFERENCE,conference);
                ac.startActivityForResult(it,ConferenceDetailActivity.REQUEST_REMIND);
            }
        });
        viewHolder.liveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                remindListener.onLiveClick(conference, v);
            }
        });
        // Only the first row shows the top spacer, and only the last row hides the bottom divider.
        if(position == 0){
            viewHolder.marginTopView.setVisibility(View.VISIBLE);
        }else{
            viewHolder.marginTopView.setVisibility(View.GONE);
        }
        if(position + 1 == meetings.size()){
            viewHolder.bottomLine.setVisibility(View.GONE);
        }else{
            viewHolder.bottomLine.setVisibility(View.VISIBLE);
        }
        // The host badge shows when the conference is invisible, when the user is the creator, or
        // when it is not editable. This is exactly the opposite of the PIN condition in
        // dispatchAttend. The badge is gray for cancelled or ended conferences and blue otherwise.
        if(!conference.isVisible()||conference.getDialOut().equals(application.getUserInfo().getUserId())||(!conference.isEditable())){
            viewHolder.hostText.setVisibility(View.VISIBLE);
            if (conference.getStatus() == Conference.ConferenceStatus.cancel ||
                    conference.getStatus() == Conference.ConferenceStatus.end) {
                viewHolder.hostText.setBackgroundColor(context.getResources().getColor(R.color.ccigray_a1));
            } else {
                viewHolder.hostText.setBackgroundColor(context.getResources().getColor(R.color.cciblue));
            }
        }else{
            viewHolder.hostText.setVisibility(View.GONE);

        }

        return convertView;
    }

    /**
     * Hides all three state layouts so each status branch starts from a blank state before showing
     * its own. No branch in this adapter shows historyLayout.
     */
    private void hideStateViews(ViewHolder viewHolder) {
        viewHolder.goingLayout.setVisibility(View.GONE);
        viewHolder.historyLayout.setVisibility(View.GONE);
        viewHolder.readyLayout.setVisibility(View.GONE);
    }

    /**
     * Loads the calendar reminder keyed by the conference title. A remind time of -1 means there
     * is no reminder, which shows the add label; any other value shows the modify label.
     */
    private void updateCalendarButton(ViewHolder viewHolder, Conference conference) {
        CalendarHelper mCreateHelper = new CalendarHelper(context);
        mCreateHelper.loadReminder(conference.getTitle());
        if (mCreateHelper.getRemindTime() == -1) {
            viewHolder.calendarImg.setImageResource(R.drawable.add);
            viewHolder.calendarText.setText(context.getResources().getString(R.string.str_calendar_add));
        } else {
            viewHolder.calendarImg.setImageResource(R.drawable.cancle);
            viewHolder.calendarText.setText(context.getResources().getString(R.string.str_calendar_modify));
        }
    }

    /**
     * A true flag shows the create-live style and a false flag shows the live-settings style.
     */
    private void updateLiveButton(ViewHolder viewHolder, boolean flag){
        if(flag){
            viewHolder.liveImg.setImageDrawable(context.getResources().getDrawable(R.drawable.live_create));
            viewHolder.liveText.setText(context.getResources().getString(R.string.str_live_create));
            viewHolder.liveText.setTextColor(context.getResources().getColor(R.color.cci_4A90E2));
        }else{
            viewHolder.liveImg.setImageDrawable(context.getResources().getDrawable(R.drawable.live_setting));
            viewHolder.liveText.setText(context.getResources().getString(R.string.str_live_setting));
            viewHolder.liveText.setTextColor(context.getResources().getColor(R.color.ccicolor_666));
        }
    }
    /**
     * For users whose status is not "new", a capacity above -1 acts as a countdown. For example, 5
     * shows "5s", runs the animation, disables attend and hides the control button. A value of -1
     * or less stops the animation and enables attend. Users with status "new" get the enabled
     * state without the animation being touched.
     */
    private void updateAttendButton(ViewHolder viewHolder, Conference conference, AnimationDrawable anim) {
        if (!MyApplication.getInstance().getUserInfo().getStatus().equals("new")) {
            if (conference.getCapacity() > -1) {
                if (!anim.isRunning())
                    anim.start();
                viewHolder.prepareText.setVisibility(View.VISIBLE);
                viewHolder.prepareImg.setVisibility(View.VISIBLE);
                viewHolder.controlButton.setVisibility(View.GONE);
                viewHolder.attendButton.setText(conference.getCapacity() + "s");
                viewHolder.attendButton.setEnabled(false);
            } else {
                if (anim.isRunning())
                    anim.stop();
                viewHolder.prepareText.setVisibility(View.GONE);
                viewHolder.prepareImg.setVisibility(View.GONE);
                viewHolder.controlButton.setVisibility(View.VISIBLE);
                viewHolder.attendButton.setText(R.string.str_attend_meeting);
                viewHolder.attendButton.setEnabled(true);
            }
        }else{
            viewHolder.prepareImg.setVisibility(View.GONE);
            viewHolder.prepareText.setVisibility(View.GONE);
            viewHolder.controlButton.setVisibility(View.VISIBLE);
            viewHolder.attendButton.setText(R.string.str_attend_meeting);
            viewHolder.attendButton.setEnabled(true);
        }
    }

    /**
     * A PIN is required only when the user is not the creator and the conference is both visible
     * and editable. Otherwise the control screen opens directly.
     */
    private void dispatchAttend(Conference meeting) {
        if (!meeting.getDialOut().equals(MyApplication.getInstance().getUserInfo().getUserId())&&meeting.isVisible()&&meeting.isEditable())
            showPasswordDialog(meeting);
        else
            openMeetingControl(meeting);
    }

    private void showPasswordDialog(final Conference conference) {
        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_edit, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setMessage(context.getString(R.string.str_input_mcpin));
        // Compares the trimmed input with getPin. A match opens the control screen; a mismatch
        // clears the field and shows an error toast.
        builder.setPositiveButton(context.getString(R.string.str_OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClearEditText editText = view.findViewById(R.id.dialog_edit);
                String password = editText.getText().toString().trim();
                if (conference.getPin().equals(password))
                    openMeetingControl(conference);
                else {
                    editText.setText("");
                    AppHelper.showToast(context, context.getResources().getString(R.string.str_input_mcpin_error));
                }
            }
        });
        builder.setNegativeButton(context.getString(R.string.str_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void openMeetingControl(Conference meeting) {
        Intent intent = new Intent(context, MeetingControlActivity.class);
        intent.putExtra(MeetingControlActivity.EXTRA_CONFERENCE_BEAN, meeting);
        context.startActivity(intent);
    }


    /**
     * Holds the row's child views, looked up once per inflated row, so binding does no view
     * lookups.
     */
    class ViewHolder {
        ImageView meetingStateImg;
        AppTextView beginTimeText;
        AppTextView durationText;
        ImageView circleImg;
        AppTextView titleText,addressText;
        AppTextView creatorText;//会议创建者
        RelativeLayout goingLayout;
        AppTextView attendButton, controlButton,prepareText;
        ImageView prepareImg;
        RelativeLayout historyLayout;
        AppTextView playbackButton;//回放按钮
        RelativeLayout readyLayout;
        LinearLayout startButton;
        View bottomLine;
        RelativeLayout confileLayout, fileButton;//confile文件
        LinearLayout calendarLayout;
        ImageView calendarImg;
        AppTextView calendarText;
        View marginTopView;
        AppTextView hostText;
        private final ImageView liveTitleImg;
        LinearLayout liveLayout;
        private final ImageView liveImg;
        private final AppTextView liveText;


        /**
         * Every id must exist in the meeting_list_item layout. A missing id leaves a field null,
         * and getView then fails when it binds that field.
         */
        public ViewHolder(View v) {
            liveTitleImg = v.findViewById(R.id.live_title_img);
            meetingStateImg = v.findViewById(R.id.meeting_state_img);
            meetingStateImg = v.findViewById(R.id.meeting_state_img);
            beginTimeText = v.findViewById(R.id.meeting_begintime_text);
            durationText = v.findViewById(R.id.duration_text);
            circleImg = v.findViewById(R.id.circle_img);
            titleText = v.findViewById(R.id.condetail_title_text);
            addressText = v.findViewById(R.id.underline_meetingaddress_text);
            creatorText = v.findViewById(R.id.meeting_creater_nametext);
            goingLayout = v.findViewById(R.id.going_relative);
            attendButton = v.findViewById(R.id.attend_meeting_btn);
            controlButton = v.findViewById(R.id.meeting_control_btn);
            prepareText = v.findViewById(R.id.prepare_text);
            prepareImg = v.findViewById(R.id.prepare_img);

            historyLayout = v.findViewById(R.id.history_relative);
            playbackButton = v.findViewById(R.id.playback_btn);
            readyLayout = v.findViewById(R.id.ready_relative);
            startButton = v.findViewById(R.id.start_button);
            bottomLine = v.findViewById(R.id.bottom_line);
            confileLayout = v.findViewById(R.id.confile_relative);
            fileButton = v.findViewById(R.id.file_button);
            calendarLayout = v.findViewById(R.id.calendar_linear);
            calendarImg = v.findViewById(R.id.calendar_img);
            calendarText = v.findViewById(R.id.calendar_text);
            marginTopView = v.findViewById(R.id.view_margintop);
            hostText = v.findViewById(R.id.host_text);
            liveLayout = v.findViewById(R.id.live_linear);
            liveImg = v.findViewById(R.id.live_img);
            liveText = v.findViewById(R.id.live_text);
        }

    }
}
