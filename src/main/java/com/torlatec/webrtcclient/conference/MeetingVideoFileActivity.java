/*
 * Shows one recorded meeting's header details and a growing list of its video file entries from
 * MeetingApi.queryRecordFile. onCreate reads the record and the query type from the intent, builds
 * the views, fills the header from the record and then requests the first batch; each load-more
 * pull on the SmartRefreshLayout requests another batch. lastSeq carries the position between
 * requests: after each successful response it is taken from the last item in videoFiles, the list
 * that backs the adapter and to which parsed items are appended. Pull-down refresh is disabled, so
 * the list only grows while the screen is open.
 */
package com.torlatec.webrtcclient.conference;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.LogUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeetingVideoFileActivity extends CCIBaseActivity implements View.OnClickListener, com.scwang.smartrefresh.layout.listener.OnLoadMoreListener {

    public static String EXTRA_RECORD_VIDEO_BEAN = "RECORDVIDEOBEAN";
    /**
     * Only the value "single" changes the request, by adding the record's file path and play id;
     * any other value sends empty strings for both.
     */
    public static String EXTRA_QUERY_TYPE = "QUERYTYPE";

    private SmartRefreshLayout refreshLayout;
    private TextView titleText;
    private TextView durationText;
    private TextView startTimeText;
    private RecordVideo recordBean;
    private VideoFileListAdapter adapter;
    private ArrayList<VideoFileItem> videoFiles = new ArrayList<>();
    /**
     * Sent as the position for the next query: 0 for the first request, and afterwards the
     * getFileType of the last item in videoFiles.
     */
    private int lastSeq = 0;

    private String queryType = "";

    private void readIntentExtras() {
        Bundle bundle = getIntent().getExtras();
        // The query type defaults to "whole" when the extra is missing, but the extras bundle
        // itself must be present.
        queryType = bundle.getString(EXTRA_QUERY_TYPE, "whole");
        recordBean = (RecordVideo)bundle.get(EXTRA_RECORD_VIDEO_BEAN);
    }

    private void initViews() {
        refreshLayout = findViewById(R.id.mysmartrefreshlayout);
        // With refresh off, the only gesture the layout handles is load-more, which calls back
        // into onLoadMore.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(this);

        findViewById(R.id.back_button).setOnClickListener(this);
        titleText = findViewById(R.id.title_text);
        durationText = findViewById(R.id.duration_text);
        startTimeText = findViewById(R.id.start_time_text);

        ListView listView = findViewById(R.id.video_file_listview);
        adapter = new VideoFileListAdapter(this, videoFiles, 1);
        listView.setAdapter(adapter);
    }

    private void bindHeader() {
        // Every header value comes straight from the record: getThumbUrl as the title, getProgress
        // formatted into the total-time string, and getEndTime formatted as a month-day time.
        titleText.setText(recordBean.getThumbUrl());
        durationText.setText(String.format(getString(R.string.str_meeting_totaltime),
                DateUtils2.formatDuration(recordBean.getProgress())));
        startTimeText.setText(DateUtils2.formatMonthDayTime(recordBean.getEndTime()));
    }

    private void loadVideoFiles() {
        // These stay empty unless queryType is "single".
        String filePath = "";
        String playId = "";
        if("single".equals(queryType)) {
            filePath = recordBean.getFilePath();
            playId = recordBean.getPlayIdUnused();
        }

        MeetingApi.queryRecordFile(recordBean.getConfId(),
                lastSeq, filePath, playId,
                new ApiCallbacks.ApiCallback() {
                    @Override
                    public void onSuccess(Object result) {

                        LogUtils.logDebug("queryRecordFile", result.toString());

                        // Expects the callback to deliver a JSONObject, unlike the other screens,
                        // which parse result.toString().
                        JSONObject jsonObj = (JSONObject)result;

                        try {
                            if(jsonObj.getBoolean("success")) {
                                // The load-more indicator is marked as succeeded before the data
                                // is parsed.
                                refreshLayout.finishLoadMore(true);
                                JSONArray array = jsonObj.getJSONArray("data");
                                videoFiles.addAll(ConferenceJsonParser.parseTranscripts(array));

                                // If the list is still empty, lastSeq keeps its previous value, so
                                // the next pull sends the same position again.
                                if (videoFiles.size() > 0) {
                                    VideoFileItem fileItem = videoFiles.get(videoFiles.size() - 1);
                                    lastSeq = fileItem.getFileType();
                                }
                                Log.d("seq", "" + lastSeq);

                                refreshAdapter();
                            } else {
                                // When success is false, the list and lastSeq stay as they are, so
                                // the next pull repeats the same request.
                                refreshLayout.finishLoadMore(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(String error) {
                        refreshLayout.finishLoadMore(false);
                        // A fixed request-error message is shown here, and the error text from the
                        // callback is not displayed.
                        AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_error_request));
                    }
                });
    }

    private void refreshAdapter() {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    private void finishPage() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppHelper.setTranslucentStatusBar(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meeting_video_file);

        readIntentExtras();
        initViews();
        bindHeader();
        loadVideoFiles();
    }

    /**
     * listener block
     */

    @Override
    public void onLoadMore(com.scwang.smartrefresh.layout.api.RefreshLayout refreshLayout) {
        // Each pull repeats the query with the current lastSeq, and any new items are appended
        // after the existing ones.
        loadVideoFiles();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back_button:
                finishPage();
                break;

        }
    }
}
