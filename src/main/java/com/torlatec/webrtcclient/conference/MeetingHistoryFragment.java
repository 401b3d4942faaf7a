/*
 * Shows the user's paged list of past meetings with pull-to-refresh and load-more, and opens a
 * detail screen when a row is tapped. For recorded meetings it also offers a settings popup whose
 * share action fetches live attributes and shows a share sheet with a QR code. Paging state lives
 * in page, total_pages and reset. onRefresh and onLoadMore set them, loadHistory requests one
 * page, and its callback either replaces or extends meetings before finishRefresh closes the
 * matching indicator. A receiver registered in onCreateView and removed in onDestroyView redraws
 * the list after a language change. The share flow runs onLiveClick, then the popup's onShareLive,
 * then loadLiveAttribute, showSharePopup and fillLiveInfo, with onClick acting on the liveInfo and
 * selectedMeeting fields.
 */
package com.torlatec.webrtcclient.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;
import com.squareup.picasso.Picasso;
import com.baozi.Zxing.encoding.QrCodeEncoder;
import com.torlatec.webrtcclient.BaseFragment;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.PermissionActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.conference.api.LiveApi;
import com.torlatec.webrtcclient.conference.view.LiveActivity;
import com.torlatec.webrtcclient.conference.view.LiveSettingPopup;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for list rows, refresh gestures, adapter live taps, the
 * settings popup and the share buttons, so every callback works on the same shared fields.
 */
public class MeetingHistoryFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, OnRefreshLoadMoreListener,
        MeetingListAdapter.LiveClickListener,
        LiveSettingPopup.PopupListener, LiveSettingPopup.PopupCallback {
    private SmartRefreshLayout refreshLayout;
    private ListView listView;
    private LiveSettingPopup menuView;
    /**
     * This is the list handed to the adapter. The fragment only changes it in place (clear,
     * addAll, item setters) and then calls refreshList.
     */
    private ArrayList<Conference> meetings = new ArrayList<>();
    private MeetingListAdapter<Conference> meetingAdapter;
    /**
     * A 1-based page number. Load-more raises it before requesting, and finishRefresh lowers it
     * again when that request fails.
     */
    private int page = 1;
    /**
     * Derived from the server's total with 10 rows per page. For example, a total of 25 gives
     * ceil(2.5) = 3 and a total of 20 gives 2.
     */
    private int total_pages = 0;
    /**
     * True for the initial load and pull-to-refresh, false for load-more. It decides whether the
     * list is cleared and which indicator finishRefresh closes.
     */
    private boolean reset = true;
    /**
     * The number sent as angleNum in the history broadcast. Here it is only reset to 0 on refresh
     * and lowered by one when the detail screen reports a meeting as newly recorded.
     */
    private int angle = 0;
    private BroadcastReceiver meetingReceiver = null;
    private PopupWindow sharePopup;
    /**
     * Reused for every share request. The parser fills this same instance, so fields missing from
     * a later reply keep earlier values and introduceImgs gains entries each time.
     */
    private LiveInfo liveInfo = new LiveInfo();
    private View liveLayout;
    /**
     * Captured from liveLayout on the first save or share tap in each share popup and then reused
     * by both buttons.
     */
    private Bitmap qrBitmap;
    /**
     * Set by onLiveClick. Read by onModifyLive, by the attribute query (its title) and by the
     * WeChat, email and SMS share buttons.
     */
    private Conference selectedMeeting = new Conference();
    /**
     * Sent with the detail screen request and checked again in onActivityResult.
     */
    public static int requestCode = 33;

    public MeetingHistoryFragment() {
        // Required empty public constructor
    }


    /**
     * initViews must run before loadHistory, because the request callback uses refreshLayout and
     * the adapter. The receiver is registered each time a view is created and removed in
     * onDestroyView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_history, container, false);

        initViews(root);
        loadHistory(page);
        registerMeetingReceiver();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Pairs with the registration in onCreateView. It is skipped when the fragment is no
        // longer attached to an activity.
        unregisterMeetingReceiver();
    }

    private void registerMeetingReceiver(){
        meetingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only to the language-change action. It redraws the rows already loaded
                // and does not fetch them again.
                if (intent != null && BroadcastActions.languageChangeAction.equalsIgnoreCase(intent.getAction())){
                    refreshList();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.languageChangeAction);
        getActivity().registerReceiver(meetingReceiver, filter);
    }

    private void unregisterMeetingReceiver(){
        if(getActivity() != null){
            getActivity().unregisterReceiver(meetingReceiver);
        }
    }

    private void initViews(View root){
        menuView = new LiveSettingPopup(getActivity());
        menuView.setCallback((LiveSettingPopup.PopupCallback) this);
        menuView.setListener((LiveSettingPopup.PopupListener) this);

        refreshLayout = root.findViewById(R.id.mysmartrefreshlayout);
        refreshLayout.setOnRefreshLoadMoreListener(this);

        listView = root.findViewById(R.id.mymeeting_list);
        listView.setOnItemClickListener(this);

        meetingAdapter = new MeetingListAdapter<>(getActivity(), meetings);
        meetingAdapter.setRemindListener(this);
        listView.setAdapter(meetingAdapter);

    }

    @Override
    public void onRefresh(RefreshLayout refreshLayout) {
        reset = true;
        page = 1;
        angle = 0;
        MeetingApi.addRequestTags();
        loadHistory(page);
    }

    /**
     * Load-more: the page is advanced first, and the result is appended to the list.
     * finishRefresh steps it back when the load fails.
     */
    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        reset = false;

        page ++;
        loadHistory(page);
    }

    private void refreshList(){
        meetingAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent(getActivity(), ConferenceDetailActivity.class);
        // Passes the tapped row's Conference to the detail screen. Its result comes back through
        // onActivityResult under requestCode.
        it.putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, meetings.get(position));
        startActivityForResult(it, requestCode);
    }

    @Override
    public void onLiveClick(Conference conference, View view) {
        selectedMeeting = conference;

        // The popup opens in Modify mode only for meetings that record and are not started or have
        // ended. Taps in any other state do nothing.
        if (conference.isRecording() && (conference.getLiveState().equals(Conference.LiveState.Live_UnStart) ||
                conference.getLiveState().equals(Conference.LiveState.Live_End))){

            menuView.showAt(view, LiveSettingPopup.ControlState.Modify);

        }
    }

    /**
     * Closes the indicator that matches the request kind. After a failed load-more the page is
     * stepped back, so the next load-more asks for the same page again; for example, a failed page
     * 3 returns page to 2.
     */
    private void finishRefresh(boolean success){
        if (reset){
            refreshLayout.finishRefresh(success);
        }else {
            refreshLayout.finishLoadMore(success);
            if (!success){
                page --;
            }
        }
    }

    /**
     * The parameter shadows the field. The callback reads the field,
     * MeetingHistoryFragment.this.page, to decide whether more pages remain.
     */
    private void loadHistory(int page){
        MeetingApi.getHistoryMeetings(page, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                try {
                    LogUtils.logDebug("getHistoryMeetingData", obj.toString());

                    JSONObject jsonObj = new JSONObject(obj.toString());
                    boolean success = jsonObj.getBoolean("success");

                    if (success){
                        JSONObject data = jsonObj.getJSONObject("data");

                        int total = data.getInt("total");
                        // Dividing by 10f forces float division before the ceiling; with integer
                        // division a total of 25 would give 2 pages instead of 3.
                        total_pages= (int) Math.ceil(total/10f);
                        // When the page just loaded is the last one, load-more is turned off. Any
                        // other page number turns it back on.
                        if(MeetingHistoryFragment.this.page==total_pages){
                            refreshLayout.setEnableLoadMore(false);
                        }else{
                            refreshLayout.setEnableLoadMore(true);
                        }
                        JSONArray jsonArray = data.getJSONArray("rows");

                        // An empty rows array leaves the list as it is, even on a refresh, so the
                        // earlier rows stay on screen.
                        if (jsonArray.length() > 0){
                            if (reset){
                                meetings.clear();
                            }
                            meetings.addAll(ConferenceJsonParser.parseConferences(jsonArray));
                            refreshList();
                        }

                        // Sent after every successful reply, carrying the current angle value.
                        sendHistoryBroadcast();
                    }else{
                        // A missing msg key throws and is handled by the catch below as a failure.
                        // An empty message after trim shows a fixed fallback toast instead.
                        String msg = jsonObj.getString("msg").trim();
                        if (msg.isEmpty() || msg.equals(null)){
                            AppHelper.showToast(getActivity(), "获取历史会议数据失败");
                        } else {
                            AppHelper.showToast(getActivity(), msg);
                        }
                    }

                    // Reached for both server answers. Only onFailure and an unreadable reply pass
                    // false.
                    finishRefresh(true);

                }catch (JSONException e){
                    e.printStackTrace();
                    finishRefresh(false);
                }
            }

            @Override
            public void onFailure(String msg) {
                finishRefresh(false);
            }
        });
    }

    private void sendHistoryBroadcast() {
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.conferenceAngleNumberAction);
        intent.putExtra("type", "historyMeeting");
        intent.putExtra("angleNum", angle);
        getActivity().sendBroadcast(intent);
    }

    /**
     * Of the popup callbacks, only onModifyLive and onShareLive do anything; the rest are empty.
     */
    @Override
    public void onPrepare() {
    }

    @Override
    public void onPauseLive() {
    }

    @Override
    public void onDismissed() {
    }

    @Override
    public void onFinishLive() {
    }

    @Override
    public void onResumeLive() {
    }

    @Override
    public void onModifyLive() {
        startLive(selectedMeeting, 1);
    }

    @Override
    public void onShareLive() {

        loadLiveAttribute();
    }
    /**
     * Started without a result request, so nothing comes back to this fragment from LiveActivity.
     */
    private void startLive(Conference conference, int type){
        Intent it = new Intent(getActivity(), LiveActivity.class);
        it.putExtra(BroadcastActions.extraConferenceBean, conference);
        it.putExtra("type", type);
        getActivity().startActivity(it);
    }

    private void loadLiveAttribute(){
        // Queries by the selected meeting's title, which this fragment also matches against
        // meetingId in onActivityResult. A failure, success=false or a JSON error ends the flow
        // without any message to the user.
        LiveApi.queryLiveAttribute(selectedMeeting.getTitle(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                Log.d("liveactivity", "queryLiveAttribute");
                try {
                    JSONObject jsonObj = new JSONObject(obj.toString());
                    boolean success = jsonObj.getBoolean("success");

                    if (success){
                        JSONObject data = jsonObj.getJSONObject("data");
                        liveInfo = LiveInfoParser.parse(data, liveInfo);

                        showSharePopup();
                    }

                }catch (JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String s) {

            }
        });
    }

    private void dismissPopup(PopupWindow window){
        if(window!=null&&window.isShowing()){
            window.dismiss();
        }
    }

    private void showSharePopup(){
        // A new popup is built on every share. The sharePopup field is overwritten, so only the
        // latest window can be dismissed through it.
        View popView = getLayoutInflater().inflate(R.layout.popup_live_share, null, false);
        sharePopup = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        fillLiveInfo(popView);

        sharePopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        sharePopup.setFocusable(true);
        // With a background drawable set, this focusable full-screen window can be dismissed with
        // the back key and by outside touches.
        sharePopup.setBackgroundDrawable(new BitmapDrawable());
        sharePopup.showAtLocation(popView, Gravity.BOTTOM, 0, 0);

        // Buttons with click listeners consume their own touches. So this runs for touches
        // elsewhere in the popup, closes it, and returns false so the event is not consumed.
        popView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismissPopup(sharePopup);

                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When the detail screen reports a change, each matching row not yet recorded is marked
        // recorded and redrawn. For each such row, angle drops by one and the broadcast is sent
        // again.
        if(data != null){
            if(requestCode == MeetingHistoryFragment.requestCode && resultCode == ConferenceDetailActivity.RESULT_MEETING_CHANGED) {
                String meetingId = data.getExtras().getString("meetingId", "");
                for (Conference item: meetings){
                    // The isRecorded check keeps a row already marked from lowering angle a second
                    // time.
                    if (item.getTitle().equals(meetingId) && !item.isRecorded()){
                        item.setRecorded(true);

                        refreshList();

                        angle --;
                        sendHistoryBroadcast();
                    }
                }
            }
        }
    }

    private void fillLiveInfo(View parentView){
        ImageView liveWarm = parentView.findViewById(R.id.live_warm_img);

        ImageView code_img = parentView.findViewById(R.id.qr_code_img);
        // The QR code encodes the live share URL that the copy-link button also uses.
        code_img.setImageBitmap(QrCodeEncoder.createQrCode(liveInfo.getUrl()));

        TextView title = parentView.findViewById(R.id.live_title_text);
        // For a title "Demo" of type Conference, s is "Demo(" + conference label + ")". Characters
        // 0 to 4 get 16dp dark text, and the rest, from index 4 to the end, gets 12dp gray.
        String s = liveInfo.getTitle() + "(" + LiveInfoParser.getTypeLabel(getContext(), liveInfo.getContentType()) + ")";

        SpannableStringBuilder stplay = new SpannableStringBuilder(s);
        stplay.setSpan(new AbsoluteSizeSpan(16, true), 0, liveInfo.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stplay.setSpan(new AbsoluteSizeSpan(12, true), liveInfo.getTitle().length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stplay.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccitextblack)), 0, liveInfo.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        stplay.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.ccitextgray9)), liveInfo.getTitle().length(), s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if(!AppHelper.isInvalidString(liveInfo.getImgUrl())){
            MyApplication app = MyApplication.getInstance();
            // Fills the download URL resource's placeholders in order with the image id, an empty
            // string and the user's token. The image then loads asynchronously into the warm-up
            // view.
            String downloadUrl = String.format(app.getPortalServerUrl(R.string.api_download_file), liveInfo.getImgUrl(),"", app.getUserInfo().getToken());
            Picasso.get().load(downloadUrl).into(liveWarm);
        }

        title.setText(stplay);

        TextView time = parentView.findViewById(R.id.live_time_text);
        if(liveInfo.getLiveStatus().equals(Conference.LiveState.Live_End)){
            // For an ended live, the duration is the time difference in milliseconds divided down
            // to minutes; for example, 5,400,000 ms gives 90.
            time.setText(DateUtils2.formatChineseDateWeekTime(liveInfo.getStartTime()) + "   " + DateUtils2.formatDuration((int)(liveInfo.getEndTime()- liveInfo.getStartTime())/1000/60));
        }else {
            time.setText(DateUtils2.formatChineseDateWeekTime(liveInfo.getStartTime()));
        }

        liveLayout = parentView.findViewById(R.id.live_linear);
        // Cleared so that the first save or share in this popup captures the new layout, not a
        // bitmap from an earlier popup.
        qrBitmap = null;

        View saveImg = parentView.findViewById(R.id.save_img);
        saveImg.setOnClickListener(this);

        View linkImg = parentView.findViewById(R.id.invite_link_img);
        linkImg.setOnClickListener(this);

        View weixinImg = parentView.findViewById(R.id.invite_weichar_img);
        weixinImg.setOnClickListener(this);

        View emailImg = parentView.findViewById(R.id.invite_ema_img);
        emailImg.setOnClickListener(this);

        View messageImg = parentView.findViewById(R.id.invite_msg_img);
        messageImg.setOnClickListener(this);

        View moreImg = parentView.findViewById(R.id.invite_more_img);
        moreImg.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.save_img:
                if(qrBitmap == null){
                    qrBitmap = AppHelper.captureView(liveLayout);
                }

                // Storage permission is requested first, and the captured bitmap is written to the
                // gallery only in the granted callback.
                PermissionActivity.requestPermissions(this.getContext(), this.getString(R.string.str_permission_storage), "android.permission.WRITE_EXTERNAL_STORAGE", new PermissionActivity.PermissionCallback2() {
                    @Override
                    public void onGranted(String... permissions) {
                        AppHelper.saveImageToGallery(getContext(), qrBitmap, "");
                    }
                });
                break;
            case R.id.invite_link_img:
                ShareUtils.copyToClipboard(getContext(), liveInfo.getUrl());
                break;
            case R.id.invite_weichar_img:
                // WeChat and email also pass the meeting's creation time and participant count.
                // SMS passes only the creation time.
                ShareUtils.shareLiveToWeChat(getContext(), liveInfo, selectedMeeting.getCreateTime(), selectedMeeting.getParticipantCount());
                break;
            case R.id.invite_ema_img:
                ShareUtils.shareLiveByEmail(getContext(), liveInfo, selectedMeeting.getCreateTime(), selectedMeeting.getParticipantCount());
                break;
            case R.id.invite_msg_img:
                ShareUtils.shareLiveBySms(getContext(), liveInfo, selectedMeeting.getCreateTime());
                break;
            case R.id.invite_more_img:
                if(qrBitmap == null){
                    qrBitmap = AppHelper.captureView(liveLayout);
                }
                // Writes a compressed copy of the captured image to a file and hands that file to
                // the system share intent.
                File tpmFile = AppHelper.saveBitmapToFile(AppHelper.compressBitmap(qrBitmap), "");
                ShareUtils.shareImageByIntent(getContext(), tpmFile);
                break;
            default:
                break;
        }
    }
}
