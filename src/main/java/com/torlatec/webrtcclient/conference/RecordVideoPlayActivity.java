/*
 * Plays the recordings of one meeting, taking the record list and the conference from the
 * launching intent and starting the record that matches the intent's record. onCreate builds the
 * views, marks the matching playlist entry, shows the meeting details, starts the five-second
 * timer and then starts playback or shows the size prompt, depending on the network type.
 * startPlayback creates the shared texture view on first use and prepareAsync loads it;
 * switchRecord later resets and reloads that same view. preparedListener starts playback and
 * begins the one-second progress loop through uiHandler. The inverted isPlaying flag and
 * isFirstPlay are shared by every play, pause and record-switch path and must be updated together.
 * onPause, onRestart and onResume save the position, prepare again and seek back to it.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.flyco.tablayout.SlidingTabLayout;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.NetworkChangeReceiver;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.ui.MyListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plays the meeting's recordings in one player view shared through KSYPlayerHolder. It handles
 * portrait and landscape controls, touch gestures for brightness, volume, panning and pinch zoom,
 * the record's transcript files, and the transfer status.
 */
public class RecordVideoPlayActivity extends CCIBaseActivity implements Handler.Callback, View.OnClickListener, IMediaPlayer.OnErrorListener, OnLoadMoreListener {

    /**
     * Set only by onRestart; it tells preparedListener to seek to resumePosition and restore the
     * paused or playing state instead of simply starting.
     */
    private Boolean pendingSeek = false;
    private Boolean wasPlayingOnPause = true; //恢复播放时需要还原到onPause时的播放状态

    /**
     * Full URL handed to the player, rebuilt from currentRecord.getPlayId() in startPlayback and
     * switchRecord.
     */
    private String dataSource;

    // 触摸手势状态
    private float touchDownX;
    private float touchDownY;
    /**
     * Left and right third boundaries of the landscape width, worked out on every ACTION_DOWN;
     * touches outside the middle third drive brightness (left) or volume (right).
     */
    private int leftEdgeX;
    private int rightEdgeX;
    /**
     * True only when the touch began in an outer third and landscapeWidth exceeds the portrait
     * viewWidth; landscapeWidth is zero in portrait, so edge gestures only occur in landscape.
     */
    private Boolean isEdgeTouch;
    private float scaleCenterX;
    private float scaleCenterY;
    /**
     * Content height captured after the first layout; showPortraitControls uses it to restore the
     * video area's height when returning from landscape.
     */
    private int portraitHeight;
    private int viewWidth;
    private float deltaX;
    private float deltaY;
    private DisplayProgressBar brightnessProgress;
    private DisplayProgressBar volumeProgress;
    private RelativeLayout brightnessDialog;
    private RelativeLayout volumeDialog;
    private float originalBrightness;
    /**
     * Volume at the start of a vertical drag; the drag offset is added to it, and ACTION_UP stores
     * the final currentVolume here so the next drag continues from that level. Range is 0 to 2.
     */
    private float volumeBeforeGesture = 1;
    private float currentVolume = 1;
    private Boolean isScrolling;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private int landscapeWidth = 0;
    private int landscapeHeight = 0;
    /**
     * Previous move coordinates, or -1 when no move has been seen since the last ACTION_UP;
     * per-move deltas for panning are measured from them.
     */
    private float lastTouchX = -1.0F;
    private float lastTouchY = -1.0F;
    /**
     * Both visibility flags are flipped together on every toggleControllers call, whichever
     * orientation is showing.
     */
    private Boolean portraitBarVisible = true;
    private Boolean landscapeBarVisible = true;
    /**
     * Inverted meaning: true when playback is stopped or paused, false while playing.
     * updatePlayButtons shows the start icon when it is true and the stop icon when it is false.
     */
    private Boolean isPlaying = true;

    private SeekBar portraitSeekBar;
    /**
     * Last position chosen on a seek bar, in the same units the player reports for
     * getCurrentPosition, since updateProgress sets the bar max to getDuration.
     */
    private int seekPosition = 0;
    private ArrayList<VideoFileItem> fileList = new ArrayList<>();
    /**
     * Paging cursor for transcript requests: 0 for the first page, then the getFileType value of
     * the last item received. switchRecord resets it together with fileList.
     */
    private int nextFileSeq = 0;
    /**
     * Lets updateTransferState run queryTransferResult once per record while it is transfering;
     * the progress timer asks again after that. Only the landscape next button sets it back to true.
     */
    private boolean transferQueryPending = true;
    /**
     * Record being shown; playlist clicks, the next button and loadIntentData replace it, and
     * every transfer and transcript request uses it.
     */
    private RecordVideo currentRecord;
    private ViewGroup meetingDetailLayout;
    private TextView meetingTitleText;
    private ImageView foldImage;
    private TextView meetingDurationText;
    private ViewGroup transferNotOpenGroup;
    private TextView videoSizeText;
    private TextView contactUsText;
    private View transferGroup;
    private View transferringGroup;
    private ImageView transferringImage;
    private AnimationDrawable transferAnimation;
    private ViewGroup replayGroup;
    private View sampleButton;
    private String logTag = "RecordVideoPlayActivity";
    private ArrayList<RecordVideo> sampleRecords = new ArrayList<>();

    /**
     * Shared by the portrait and landscape seek bars. Only the end of a drag matters, so the
     * player is not made to seek on every progress change.
     */
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reads whichever bar is on screen; the portrait controller being visible means
            // portrait mode.
            if (portraitController.getVisibility() == View.VISIBLE) {
                seekPosition = seekBar.getProgress();
            } else {
                seekPosition = landscapeSeekBar.getProgress();
            }
            if (KSYPlayerHolder.getInstance().getTextureView() != null) {
                KSYPlayerHolder.getInstance().getTextureView().seekTo(seekPosition);
                // Seeking while stopped (isPlaying true) also resumes playback and flips the flag
                // to the playing state, so the buttons show the stop icon.
                if (isPlaying) {
                    KSYPlayerHolder.getInstance().getTextureView().start();
                    hideReplayOverlay();
                    isPlaying = false;
                    updatePlayButtons();
                }
            }
        }
    };
    private RelativeLayout portraitControllerBar;
    private ImageView portraitBackButton, portraitPauseButton, portraitFullScreenButton;
    private TextView portraitCurrentTime, portraitTotalTime;
    private RelativeLayout contentLayout, landscapeController, portraitController;
    private RelativeLayout landscapeTopPanel, landscapeBottomPanel;
    private ImageView landscapeBackButton, landscapePauseButton, landscapeNextButton;
    private SeekBar landscapeSeekBar;
    private RelativeLayout videoContainer;
    private TextView meetingStartTimeText, attenderCountText;
    private SmartRefreshLayout refreshLayout;
    private ListView fileListView;
    private VideoFileListAdapter fileAdapter;
    private RecyclerView playlistRecycler;
    private PlaylistAdapter playlistRecyclerAdapter;
    private ViewGroup landscapePlaylistGroup;
    private TextView landscapePlaylistText, portraitVideoName;
    private RecordVideoListAdapter landscapeListAdapter;
    private ListView landscapeListView;
    private ViewGroup agendaGroup;
    private TextView agendaText;
    private MyListView attenderListView;
    private AttenderAdapter attenderAdapter;
    private ViewGroup videoFileGroup;
    private SlidingTabLayout tabLayout;
    private ViewPager viewPager;
    private String[] tabTitles;
    private ViewGroup videoSizeGroup;
    /**
     * Runs once the player has prepared a source from startPlayback or switchRecord; until then
     * the portrait seek bar is disabled.
     */
    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer iMediaPlayer) {
            videoWidth = KSYPlayerHolder.getInstance().getTextureView().getVideoWidth();
            videoHeight = KSYPlayerHolder.getInstance().getTextureView().getVideoHeight();
            KSYPlayerHolder.getInstance().getTextureView().setVideoScalingMode(2);
            LogUtils.logDebug(logTag, "视频加载结束");
            // Passing 0 makes updateProgress read the player's own position, and the call
            // schedules the next UPDATE_PROGRESS one second later, which keeps the progress loop
            // going.
            updateProgress(0);
            portraitSeekBar.setEnabled(true);
            // After onRestart the whole view was recreated, so the saved position is restored
            // here. start followed by pause leaves the frame at resumePosition when the user had
            // paused before leaving; both flags are then reset for the next prepare.
            if (pendingSeek) {
                KSYPlayerHolder.getInstance().getTextureView().seekTo(resumePosition);
                KSYPlayerHolder.getInstance().getTextureView().start();
                if (!wasPlayingOnPause) {
                    KSYPlayerHolder.getInstance().getTextureView().pause();
                }
                wasPlayingOnPause = true; //重置状态
                pendingSeek = false;
            } else {
                KSYPlayerHolder.getInstance().getTextureView().start();
            }
            LoadingAnimator.hide();
        }
    };

    private TextView landscapeTotalTime, landscapeCurrentTime, landscapeVideoName;
    private TextView volumeText;
    private ImageView volumeImage, loadingImage;
    private float videoScaleRatio, scaleFactor;
    private double lastPinchDistance;


    /**
     * Daemon timer that posts UPDATE_PROGRESS2 every five seconds; handleMessage uses it to poll
     * the transfer result.
     */
    private Timer progressTimer;
    private TimerTask progressTask;
    private Handler uiHandler;
    /**
     * Paused and resumed with the activity lifecycle and stopped in releasePlayer.
     */
    private MemoryMonitorThread positionTimer;
    /**
     * Player position saved in onPause and used by preparedListener after onRestart.
     */
    private long resumePosition;
    /**
     * 1 while in landscape, 0 in portrait; onBackPressed uses it to rotate back instead of
     * finishing.
     */
    private int orientationState;
    private ArrayList<RecordVideo> recordList = new ArrayList<>();
    /**
     * Index in recordList of the selected entry. Every selection path clears the old entry's
     * selected flag before setting the new one, so only one entry is marked.
     */
    private int currentIndex = 0;
    private Conference meetingInfo;
    private ArrayList<Contact> attenders = new ArrayList<>();
    /**
     * True until the texture view has been created. Selection paths call startPlayback while it is
     * true and switchRecord after, because switchRecord reuses an existing view.
     */
    private boolean isFirstPlay = true;

    /**
     * Marks playback as stopped and offers replay at the end of the recording.
     */
    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer iMediaPlayer) {
            isPlaying = true;
            updatePlayButtons();
            // Must follow updatePlayButtons, which hides replayGroup; in the other order the
            // replay overlay would never appear.
            replayGroup.setVisibility(View.VISIBLE);
            LogUtils.logDebug(logTag, "  IMediaPlayer.onCompletion ");
        }
    };
    /**
     * Whether the horizontal portrait playlist is open; the playlist_relative click toggles it
     * along with the fold icon.
     */
    private boolean playlistExpanded = false;
    private PopupWindow playlistPopup = null;

    /**
     * Releases the shared view, then removes queued progress messages and nulls uiHandler;
     * updateProgress and the timer task check for null, so the self-scheduling progress loop and
     * the transfer polling both stop.
     */
    private void releasePlayer() {
        if (KSYPlayerHolder.getInstance().getTextureView() != null) {
            KSYPlayerHolder.getInstance().releaseTextureView();
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(UPDATE_PROGRESS);
            uiHandler = null;
        }
        if (positionTimer != null) {
            positionTimer.stop();
            positionTimer = null;
        }
    }

    /**
     * Refreshes the transcript list, the landscape popup list and the attender list; the portrait
     * recycler has its own method.
     */
    private void refreshAdapters() {
        if (fileAdapter != null) {
            fileAdapter.notifyDataSetChanged();
        }
        if (landscapeListAdapter != null) {
            landscapeListAdapter.notifyDataSetChanged();
        }
        if (attenderAdapter != null) {
            attenderAdapter.notifyDataSetChanged();
        }
    }

    private void refreshPlaylistAdapter() {
        if (playlistRecyclerAdapter != null) {
            playlistRecyclerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With two or more records, portrait shows the expandable playlist group and landscape shows
     * the text that opens the popup; with zero or one record both stay hidden.
     */
    private void updatePlaylistVisibility() {
        if (recordList.size() > 1) {
            if (portraitController.getVisibility() == View.VISIBLE) {
                landscapePlaylistGroup.setVisibility(View.VISIBLE);
                refreshPlaylistAdapter();
            } else {
                landscapePlaylistText.setVisibility(View.VISIBLE);
                refreshAdapters();
            }
        } else {
            landscapePlaylistGroup.setVisibility(View.GONE);
            landscapePlaylistText.setVisibility(View.GONE);
        }
    }

    /**
     * Also hides the replay and video-size overlays, so any call after a play or pause clears
     * them. When switching to the stopped state it hides the loading animation if it is still
     * showing.
     */
    private void updatePlayButtons() {
        if (!isPlaying) {
            portraitPauseButton.setImageResource(R.drawable.stop);
            landscapePauseButton.setImageResource(R.drawable.stop);
        } else {
            portraitPauseButton.setImageResource(R.drawable.video_start);
            landscapePauseButton.setImageResource(R.drawable.video_start);
            if (loadingImage.getVisibility() == View.VISIBLE) {
                LoadingAnimator.hide();
            }
        }
        replayGroup.setVisibility(View.GONE);
        videoSizeGroup.setVisibility(View.GONE);
    }

    /**
     * Asks the server to start transcribing currentRecord. Only a true success flag changes the
     * state; failures only show the server's message.
     */
    private void transferRecord() {
        RecordApi.requestRecordTransfer(currentRecord, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object payload) {
                LogUtils.logDebug(logTag, "recordTransfer  success  payload   " + payload.toString());
                JSONObject data = (JSONObject) payload;
                try {
                    // Setting transfering and redrawing shows the progress group and makes
                    // updateTransferState fire the first result query if transferQueryPending
                    // allows.
                    if (data.getBoolean("success")) {
                        currentRecord.setTransferState(RecordVideo.TransferState.transfering);
                        updateTransferState();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                AppHelper.showToast(RecordVideoPlayActivity.this, errMsg);
            }
        });
    }

    /**
     * Only a success reply whose data.transferStatus is exactly "transfered" changes the state;
     * any other status leaves it transfering, and the five-second timer asks again. Failures are
     * ignored.
     */
    private void queryTransferResult() {
        RecordApi.requestTransferResult(currentRecord, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object payload) {
                LogUtils.logDebug(logTag, "transferResult  successpayload   " + payload.toString());
                JSONObject data = (JSONObject) payload;
                try {
                    if (data.getBoolean("success")
                            && "transfered".equals(data.getJSONObject("data").getString("transferStatus"))) {
                        // Switching to transfered makes updateTransferState show the file list and
                        // load the first transcript page.
                        currentRecord.setTransferState(RecordVideo.TransferState.transfered);
                        updateTransferState();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
            }
        });
    }

    /**
     * Straight-line distance between the first two pointers; for example, points at (0,0) and
     * (30,40) give sqrt(900+1600) = 50.
     */
    private double pinchDistance(MotionEvent motionEvent) {
        float deltaX = Math.abs(motionEvent.getX(0) - motionEvent.getX(1));
        float deltaY = Math.abs(motionEvent.getY(0) - motionEvent.getY(1));
        return Math.sqrt(deltaX * deltaX + deltaY * deltaY);
    }

    /**
     * Must run before initViews, because the playlist adapters are built on the recordList set
     * here from the conference's getSlides.
     */
    private void loadIntentData() {
        Bundle bundle = getIntent().getExtras();
        currentRecord = (RecordVideo) bundle.get("RECORDVIDEOBEAN");
        meetingInfo = (Conference) bundle.get(BroadcastActions.extraConferenceBean);
        recordList = meetingInfo.getSlides();
    }

    /**
     * Builds a new list adapter each time the landscape popup opens, bound to the same recordList
     * the portrait recycler uses.
     */
    private void initLandscapePlaylist(View view) {
        landscapeListView = view.findViewById(R.id.meetingcontrol_participants_list);
        landscapeListAdapter = new RecordVideoListAdapter(this, recordList, landscapeListView,
                getResources().getColor(R.color.cciwhite),
                getResources().getColor(R.color.cciwhite));
        landscapeListView.setAdapter(landscapeListAdapter);

        landscapeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clears the old selection before marking the new one, then plays it, creating the
                // player if nothing has played yet.
                recordList.get(currentIndex).setSelected(false);
                recordList.get(i).setSelected(true);
                currentIndex = i;
                currentRecord = recordList.get(currentIndex);
                if (isFirstPlay) {
                    startPlayback();
                    isFirstPlay = false;
                } else {
                    switchRecord();
                }
                // Selecting a record always leaves the flag in the playing state, since either
                // path prepares the new source and preparedListener starts it.
                isPlaying = false;
                updatePlayButtons();
            }
        });
    }

    /**
     * Wires the two pager pages: detailView holds the agenda and attender list, fileView holds the
     * transfer status groups and the transcript list.
     */
    private void initPortraitViews(View detailView, View fileView) {
        meetingDurationText = findViewById(R.id.meeting_duration_text);
        meetingStartTimeText = findViewById(R.id.meeting_starttime_text);
        agendaGroup = detailView.findViewById(R.id.agenda_group);
        agendaText = detailView.findViewById(R.id.agenda_text);
        attenderCountText = detailView.findViewById(R.id.attender_number);
        attenderListView = detailView.findViewById(R.id.attender_list);
        attenderAdapter = new AttenderAdapter(this, attenders);
        attenderListView.setAdapter(attenderAdapter);


        videoFileGroup = fileView.findViewById(R.id.video_file_viewgroup);
        transferGroup = fileView.findViewById(R.id.transfer_viewgroup);
        transferGroup.setOnClickListener(this);
        transferringGroup = fileView.findViewById(R.id.transgering_group);
        transferringImage = fileView.findViewById(R.id.transfering_img);
        transferNotOpenGroup = fileView.findViewById(R.id.transfer_notopen_group);
        contactUsText = fileView.findViewById(R.id.contact_us_text);
        contactUsText.setOnClickListener(this);
        // The cast requires the transferring image's drawable in the layout to be an
        // AnimationDrawable; updateTransferState starts it and onDestroy stops it.
        transferAnimation = (AnimationDrawable) transferringImage.getDrawable();
        refreshLayout = fileView.findViewById(R.id.mysmartrefreshlayout);
        // Only pull-up loading is enabled; each load-more calls onLoadMore, which fetches the next
        // transcript page.
        refreshLayout.setEnableRefresh(false);
        refreshLayout.setOnLoadMoreListener(this);//加载监听
        fileListView = fileView.findViewById(R.id.video_file_listview);
        fileAdapter = new VideoFileListAdapter(this, fileList, 2);
        fileListView.setAdapter(fileAdapter);

        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (KSYPlayerHolder.getInstance().getTextureView() != null) {
                    // Each transcript item carries its start position (getBg), so tapping one
                    // jumps the video there; if playback was stopped it also resumes.
                    KSYPlayerHolder.getInstance().getTextureView().seekTo(fileList.get(i).getBg());
                    if (isPlaying) {
                        KSYPlayerHolder.getInstance().getTextureView().start();
                        hideReplayOverlay();
                        isPlaying = false;
                        updatePlayButtons();
                    }

                }
            }
        });
        sampleButton = fileView.findViewById(R.id.sample_button);
        sampleButton.setOnClickListener(this);
    }

    /**
     * Dismisses only when the window exists and is showing, so calling it twice or with null does
     * nothing.
     */
    private void hidePopup(PopupWindow popupWindow) {
        LogUtils.logDebug(logTag, "hidePopWindow");
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * Finds the first slide whose getPlayIdUnused value is a suffix of the current record's; if
     * none matches, currentIndex stays 0 and no entry is marked selected.
     */
    private void matchCurrentRecord() {
        recordList = meetingInfo.getSlides();
        for (int i = 0; i < recordList.size(); i++) {
            if (currentRecord.getPlayIdUnused().endsWith(recordList.get(i).getPlayIdUnused())) {
                recordList.get(i).setSelected(true);
                currentIndex = i;
                break;
            }
        }
        updatePlaylistVisibility();
    }

    /**
     * Handles all touches on the video: vertical drags in the outer thirds set brightness or
     * volume, other one-finger drags pan the video, two fingers pinch-zoom, and a touch with no
     * movement toggles the controls.
     */
    private View.OnTouchListener playerTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            KSYTextureView textureView = KSYPlayerHolder.getInstance().getTextureView();
            switch (motionEvent.getActionMasked()) {
                // isScrolling starts false on each new touch, so only a touch with no move past
                // the 5-pixel threshold counts as a tap at ACTION_UP.
                case MotionEvent.ACTION_DOWN:
                    isScrolling = false;
                    touchDownX = motionEvent.getX();
                    touchDownY = motionEvent.getY();
                    // Example with a landscape width of 1920: leftEdgeX is 640 and rightEdgeX
                    // 1280, so a touch at x=100 controls brightness and one at x=1500 controls
                    // volume.
                    leftEdgeX = landscapeWidth / 3;
                    rightEdgeX = 2 * leftEdgeX;
                    isEdgeTouch = (touchDownX < leftEdgeX || touchDownX > rightEdgeX) && landscapeWidth > viewWidth;
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (motionEvent.getPointerCount() == 1) {
                        float x = motionEvent.getX();
                        float y = motionEvent.getY();
                        // The -1 sentinel means this is the first move after a release, so the
                        // delta starts at zero rather than jumping from the previous touch.
                        if (lastTouchX == -1 && lastTouchX == -1) {
                            lastTouchX = x;
                            lastTouchY = y;
                        }
                        deltaX = x - lastTouchX;
                        deltaY = y - lastTouchY;
                        // Moves of 5 pixels or less on both axes are ignored and do not count as
                        // scrolling.
                        if (Math.abs(deltaX) > 5.0F || Math.abs(deltaY) > 5.0F) {
                            // A move counts as vertical when its vertical delta is more than twice
                            // the horizontal one; other moves on the edges fall through to
                            // panning.
                            if (isEdgeTouch && Math.abs(deltaY) > 2 * Math.abs(deltaX)) {
                                if (touchDownX < leftEdgeX) {
                                    // Brightness follows the total distance from the touch-down
                                    // point (touchDownY - y, upwards positive), not the per-move
                                    // delta; the returned fraction is scaled onto the 16-step bar.
                                    float brightnessPercent = BrightnessHelper.adjustBrightness(
                                            RecordVideoPlayActivity.this, landscapeHeight, (touchDownY - y), getWindow().getAttributes());
                                    brightnessProgress.setMax(16);
                                    brightnessProgress.setProgress((int) (16 * brightnessPercent));
                                    brightnessDialog.setVisibility(View.VISIBLE);
                                } else if (touchDownX > rightEdgeX) {
                                    // Every eighth of the landscape height moves the volume by 1.
                                    // Example: height 1080 gives steps of 135 px, so dragging up
                                    // 135 px from volume 1 gives 2.0, shown as 16 of 16 on the
                                    // bar.
                                    currentVolume = volumeBeforeGesture + (touchDownY - y) / (landscapeHeight / 8);
                                    // At or below 0 the volume is clamped to 0 and the mute label
                                    // and icon are shown.
                                    if (currentVolume <= 0) {
                                        currentVolume = 0;
                                        volumeText.setText(getString(R.string.str_mute));
                                        volumeImage.setImageResource(R.drawable.novolumn);
                                    } else {
                                        volumeText.setText(getString(R.string.str_volume));
                                        volumeImage.setImageResource(R.drawable.volumn1);
                                    }
                                    // Upper limit is 2; the label was already set above, so a
                                    // clamped value keeps the normal volume label.
                                    if (currentVolume >= 2) {
                                        currentVolume = 2;
                                    }

                                    volumeProgress.setMax(16);
                                    volumeProgress.setProgress((int) (8 * currentVolume));
                                    volumeDialog.setVisibility(View.VISIBLE);

                                    // Both channels get the same level on every move, so the
                                    // player tracks the finger live.
                                    textureView.setVolume(currentVolume, currentVolume);
                                }
                            } else {
                                // Horizontal or non-edge drags pan the video by the per-move
                                // delta, which only shows an effect once the video has been zoomed
                                // in.
                                if (textureView != null) {
                                    textureView.moveVideo(deltaX, deltaY);

                                }
                            }
                            isScrolling = true;
                        }
                        lastTouchX = x;
                        lastTouchY = y;
                    } else if (motionEvent.getPointerCount() == 2) {
                        double dis = pinchDistance(motionEvent);
                        if (dis > 5.0) {
                            scaleFactor = (float) (dis / lastPinchDistance);
                            videoScaleRatio = textureView.getVideoScaleRatio() * scaleFactor;
                            if (textureView != null) {
                                textureView.setVideoScaleRatio(videoScaleRatio, scaleCenterX, scaleCenterY);
                            }
                            lastPinchDistance = dis;
                        }
                    }
                    break;
                // When the second finger lands, the starting distance and the midpoint are stored;
                // the midpoint stays the zoom center for the whole pinch.
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (motionEvent.getPointerCount() == 2) {
                        lastPinchDistance = pinchDistance(motionEvent);
                        scaleCenterX = (motionEvent.getX(0) + motionEvent.getX(1)) / 2;
                        scaleCenterY = (motionEvent.getY(0) + motionEvent.getY(1)) / 2;
                    }
                    break;
                // Resets the move sentinel and hides both gesture dialogs, then keeps the final
                // volume as the base for the next drag.
                case MotionEvent.ACTION_UP:
                    lastTouchX = -1;
                    lastTouchY = -1;
                    BrightnessHelper.getTargetBrightness();
                    if (brightnessDialog.getVisibility() == View.VISIBLE) {
                        brightnessDialog.setVisibility(View.GONE);
                    }
                    if (volumeDialog.getVisibility() == View.VISIBLE) {
                        volumeDialog.setVisibility(View.GONE);
                    }
                    // Without this, the next drag would start again from the old base level and
                    // the volume would jump.
                    volumeBeforeGesture = currentVolume;
                    // A touch that never scrolled is a tap, which shows or hides the controls.
                    if (!isScrolling) {
                        toggleControllers();
                    }
                    break;
            }
            // Returning true keeps the whole gesture stream for this listener so moves and
            // releases arrive here.
            return true;
        }
    };
    /**
     * The landscape group also sets up the shared player controls; the portrait meeting views then
     * build the pager, and the recycler comes last.
     */
    private void initViews() {
        initLandscapeViews();
        initPortraitMeetingViews();
        initPlaylistRecycler();
    }

    /**
     * Binds the controls for both orientations, the gesture dialogs and the loading image used by
     * LoadingAnimator.
     */
    private void initLandscapeViews() {
        replayGroup = findViewById(R.id.replay_group);
        replayGroup.setOnClickListener(this);
        videoSizeGroup = findViewById(R.id.video_size_group);
        videoSizeGroup.setOnClickListener(this);
        videoSizeText = findViewById(R.id.video_size_text);
        portraitVideoName = findViewById(R.id.video_name_portrait);
        landscapePlaylistText = findViewById(R.id.video_playlist_landscape_text);
        landscapePlaylistText.setVisibility(View.GONE);
        landscapePlaylistText.setOnClickListener(this);
        portraitSeekBar = findViewById(R.id.vod_display_seekbar);
        portraitBackButton = findViewById(R.id.vod_display_back_portrait);
        portraitBackButton.setOnClickListener(this);
        portraitPauseButton = findViewById(R.id.vod_display_pause);
        portraitPauseButton.setOnClickListener(this);
        portraitFullScreenButton = findViewById(R.id.vod_display_full_screen);
        portraitFullScreenButton.setOnClickListener(this);
        portraitCurrentTime = findViewById(R.id.vod_display_current_time);
        portraitTotalTime = findViewById(R.id.vod_display_total_time);
        portraitControllerBar = findViewById(R.id.vod_controller_bar);
        portraitControllerBar.setOnClickListener(this);
        videoContainer = findViewById(R.id.vod_main_video);
        portraitSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Disabled until preparedListener enables it, so no seek can happen before a source is
        // prepared.
        portraitSeekBar.setEnabled(false);
        contentLayout = findViewById(R.id.vod_content);
        // Releases on the content area outside the video toggle the controls too.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        toggleControllers();
                        break;
                }
                return true;
            }
        });

        // Removes itself on first call, so the sizes are taken once, from the first portrait
        // layout.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                portraitHeight = contentLayout.getHeight();
                viewWidth = contentLayout.getWidth();
            }
        });
        landscapeController = findViewById(R.id.landscape_controller);
        portraitController = findViewById(R.id.portrait_controller);
        landscapeTopPanel = findViewById(R.id.landscape_top_panel);
        landscapeTopPanel.setOnClickListener(this);
        landscapeBottomPanel = findViewById(R.id.landscape_bottom_panel);
        landscapeBottomPanel.setOnClickListener(this);
        landscapeBackButton = findViewById(R.id.vod_display_back_landscape);
        landscapeBackButton.setOnClickListener(this);
        landscapePauseButton = findViewById(R.id.pause_landscape);
        landscapePauseButton.setOnClickListener(this);
        landscapeNextButton = findViewById(R.id.next_landscape);
        landscapeNextButton.setOnClickListener(this);
        landscapeSeekBar = findViewById(R.id.seekbar_landscape);
        landscapeSeekBar.setOnSeekBarChangeListener(seekBarListener);
        landscapeTotalTime = findViewById(R.id.total_time_landscape);
        landscapeCurrentTime = findViewById(R.id.current_time_landscape);
        landscapeVideoName = findViewById(R.id.video_name_landscape);
        brightnessProgress = findViewById(R.id.diaplay_progress_brightness);
        brightnessDialog = findViewById(R.id.display_dialog_brightness);
        volumeProgress = findViewById(R.id.diaplay_progress_volumn);
        volumeDialog = findViewById(R.id.display_dialog_volumn);
        volumeText = findViewById(R.id.volumn_text);
        volumeImage = findViewById(R.id.volumn_image);
        loadingImage = findViewById(R.id.iv_loading);
        LoadingAnimator.bind( loadingImage);
    }

    private void initPortraitMeetingViews() {
        meetingDetailLayout = findViewById(R.id.meeting_detail_linear);
        meetingTitleText = findViewById(R.id.meeting_title_text);
        landscapePlaylistGroup = findViewById(R.id.playlist_relative);
        landscapePlaylistGroup.setOnClickListener(this);
        foldImage = findViewById(R.id.fold_img);

        // Titles must stay in the same order as pageViews: the agenda detail page first, the
        // transcription page second.
        tabTitles = new String[]{getResources().getString(R.string.str_agenda_detail),
                getResources().getString(R.string.str_audio_to_text)};
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tablayout);

        View detailView = getLayoutInflater().inflate(R.layout.layout_record_confdetail, null);
        View fileView = getLayoutInflater().inflate(R.layout.layout_record_file_text, null);
        pageViews.add(detailView);
        pageViews.add(fileView);
        ViewPagerAdapter pagerAdapter = new ViewPagerAdapter(this, pageViews, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setViewPager(viewPager);

        initPortraitViews(detailView, fileView);
    }

    private ArrayList<View> pageViews = new ArrayList<>();

    /**
     * Horizontal recycler of recordList, hidden until playlist_relative is tapped.
     */
    private void initPlaylistRecycler() {
        playlistRecycler = findViewById(R.id.playlisyt_recyclerview);
        playlistRecycler.setVisibility(View.GONE);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        playlistRecycler.setLayoutManager(layoutManager);
        playlistRecycler.setHasFixedSize(true);
        // Same selection steps as the landscape popup, plus an immediate refresh so the recycler
        // redraws the highlight.
        playlistRecyclerAdapter = new PlaylistAdapter(this, recordList, new PlaylistAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecordVideo item, int position) {
                currentRecord = item;
                recordList.get(currentIndex).setSelected(false);
                recordList.get(position).setSelected(true);
                refreshPlaylistAdapter();
                currentIndex = position;
                if (isFirstPlay) {
                    startPlayback();
                    isFirstPlay = false;
                } else {
                    switchRecord();
                }
                isPlaying = false;
                updatePlayButtons();
            }
        });
        playlistRecycler.setAdapter(playlistRecyclerAdapter);
    }

    /**
     * Posted by scheduleHideController; five seconds after the controls appear in landscape it
     * hides them and goes fullscreen, unless they are already hidden.
     */
    private Runnable hideControllerTask = new Runnable() {
        @Override
        public void run() {
            if (landscapeController.getVisibility() == View.VISIBLE) {
                landscapeController.setVisibility(View.GONE);
                enterFullscreenFlags();
                landscapeBarVisible = false;
            }
        }
    };

    /**
     * Fills the labels for currentRecord and meetingInfo, copies the invitees into the attender
     * list, and ends by drawing the transfer state, which may start a transcript or result
     * request.
     */
    private void updateMeetingInfo() {
        updateTimeLabels();
        // The title text comes from getThumbUrl and is rendered as HTML.
        meetingTitleText.setText(Html.fromHtml(currentRecord.getThumbUrl()));// 视频的标题
        // For a meeting that is going, ready or prepare, the duration comes from the record's
        // getProgress; otherwise from the conference end time.
        if (meetingInfo.getStatus() == Conference.ConferenceStatus.going || meetingInfo.getStatus() == Conference.ConferenceStatus.ready || meetingInfo.getStatus() == Conference.ConferenceStatus.prepare) {
            meetingDurationText.setText(String.format(getString(R.string.str_meeting_totaltime), DateUtils2.formatDuration(currentRecord.getProgress())));
        } else {
            // Converts milliseconds to whole minutes, rounding down; for example 5,400,000 gives
            // 90.
            int durationMinutes = (int) (meetingInfo.getEndTime() / 1000 / 60);
            meetingDurationText.setText(String.format(getString(R.string.str_meeting_totaltime), DateUtils2.formatDuration(durationMinutes)));
        }
        meetingStartTimeText.setText(DateUtils2.formatMonthDayTime(currentRecord.getEndTime()));
        landscapeVideoName.setText(currentRecord.getName());
        portraitVideoName.setText(currentRecord.getName());
        // getStartTime holds the size in kilobytes here: 2048 gives "2M", while 900 divides to 0
        // and is shown as "900K".
        if (currentRecord.getStartTime() / 1024 > 0) {
            videoSizeText.setText(currentRecord.getStartTime() / 1024 + "M");
        } else {
            videoSizeText.setText(currentRecord.getStartTime() + "K");
        }

        // An invalid agenda hides the whole agenda group; otherwise only the text is set.
        if (AppHelper.isInvalidString(meetingInfo.getAgenda())) {
            agendaGroup.setVisibility(View.GONE);
        } else {
            agendaText.setText(meetingInfo.getAgenda());
        }
        // Cleared first so that calling this again after switchRecord does not duplicate
        // attenders.
        attenders.clear();
        attenders.addAll(meetingInfo.getInvitees());
        attenderCountText.setText("(" + attenders.size() + ")");
        refreshAdapters();
        updateTransferState();
    }

    /**
     * Shows a zero current time and the record's duration before the player reports anything;
     * updateProgress overwrites both once prepared.
     */
    private void updateTimeLabels() {
        portraitCurrentTime.setText("00:00:00");
        portraitTotalTime.setText(DateUtils2.formatHms(currentRecord.getDuration()));

        landscapeCurrentTime.setText("00:00:00");
        landscapeTotalTime.setText(DateUtils2.formatHms(currentRecord.getDuration()));
    }

    /**
     * Hides all four groups first so exactly one state is shown, then chooses by transfer state
     * and upload flag.
     */
    private void updateTransferState() {
        hideTransferViews();
        // A finished transcript shows the file list and hides the sample button; the first page
        // loads from the current nextFileSeq.
        if (currentRecord.getTransferState() == RecordVideo.TransferState.transfered) {
            videoFileGroup.setVisibility(View.VISIBLE);
            sampleButton.setVisibility(View.GONE);
            queryRecordFiles();
        } else {
            // Records that are not uploaded show the not-open group whatever their transfer state.
            if (!currentRecord.isUploaded()) {
                transferNotOpenGroup.setVisibility(View.VISIBLE);
            } else {
                switch (currentRecord.getTransferState()) {
                    case untransfer:
                        transferGroup.setVisibility(View.VISIBLE);
                        sampleButton.setVisibility(View.VISIBLE);
                        break;
                    case transfering:
                        // The animation is started only if it is not already running, since this
                        // method runs again on every state change.
                        if (!transferAnimation.isRunning()) {
                            transferAnimation.start();
                        }
                        transferringGroup.setVisibility(View.VISIBLE);
                        if (transferQueryPending) {
                            queryTransferResult();
                            transferQueryPending = false;
                        }
                        sampleButton.setVisibility(View.VISIBLE);
                        break;
                }
            }
        }

    }

    /**
     * Resets the transfer area so updateTransferState can show one group at a time.
     */
    private void hideTransferViews() {
        transferGroup.setVisibility(View.GONE);
        transferringGroup.setVisibility(View.GONE);
        transferNotOpenGroup.setVisibility(View.GONE);
        videoFileGroup.setVisibility(View.GONE);
    }

    /**
     * Fetches one transcript page for currentRecord starting after nextFileSeq and appends it to
     * fileList.
     */
    private void queryRecordFiles() {
        MeetingApi.queryRecordFile(currentRecord.getConfId(), nextFileSeq, currentRecord.getFilePath(), currentRecord.getPlayIdUnused(), new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object payload) {
                LogUtils.logDebug(logTag, "queryRecordFile " + payload.toString());
                JSONObject data = (JSONObject) payload;
                try {
                    if (data.getBoolean("success")) {
                        // The refresh layout's load-more spinner is ended on every path, success
                        // or failure, so pull-up can be used again.
                        refreshLayout.finishLoadMore(true);

                        JSONArray newData = data.getJSONArray("data");
                        ArrayList<VideoFileItem> tempFiles = ConferenceJsonParser.parseTranscripts(newData);
                        fileList.addAll(tempFiles);
                        // An empty reply on an empty list leaves the cursor unchanged; otherwise
                        // it moves to the last item's getFileType, for example from 0 to 3 after
                        // three items ending at 3.
                        if (fileList.size() > 0) {
                            nextFileSeq = fileList.get(fileList.size() - 1).getFileType();
                        }
                        LogUtils.logDebug(logTag, "seq  " + nextFileSeq);
                        refreshAdapters();

                    } else {//服务返回false
                        refreshLayout.finishLoadMore(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                // Network failure only ends the spinner and shows a generic error; the cursor and
                // list stay unchanged.
                refreshLayout.finishLoadMore(false);
                AppHelper.showToast(getApplicationContext(), getResources().getString(R.string.str_error_request));
            }
        });
    }

    /**
     * The handler must exist before this is called, because MemoryMonitorThread is given
     * uiHandler. The TimerTask and Timer are created only once.
     */
    private void startProgressTimer() {
        // First run after 2 seconds, then every 5 seconds. A TimerTask can be scheduled only once,
        // so a second schedule of this task would throw IllegalStateException.
        if (progressTask == null) {
            progressTask = new TimerTask() {
                public void run() {
                    try {
                        Message msg = new Message();
                        msg.what = UPDATE_PROGRESS2;
                        // uiHandler becomes null in releasePlayer, and the timer thread may still
                        // fire after that, so messages are dropped then.
                        if (uiHandler != null && msg != null) {
                            uiHandler.sendMessage(msg);
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        if (progressTimer == null) {
            progressTimer = new Timer(true);
        }
        progressTimer.schedule(progressTask, 2 * 1000, 5 * 1000);

        // Built on uiHandler, which onCreate creates before calling this method.
        positionTimer = new MemoryMonitorThread(this, uiHandler);
    }


/**
 * Creates the shared texture view, adds it to the video area, builds the URL and starts async
 * preparation. onRestart and onError also call it, so each call makes a fresh view.
 */
private void startPlayback(){

    LoadingAnimator.show();
    KSYPlayerHolder.getInstance().createTextureView(this);
    videoContainer.addView(KSYPlayerHolder.getInstance().getTextureView());
    // substring(0, 4) needs a play id of at least four characters. Example: a play id of
    // "/a/b.mp4" becomes the playback server URL followed by "/play/a/b.mp4"; an id starting with
    // http is used unchanged.
    String s = currentRecord.getPlayId().substring(0, 4);
    LogUtils.logDebug(logTag, "  urlHead   " + s);
    if ("http".equals(s)) { // 如果不是http开头就要 在前补全域名
        dataSource = currentRecord.getPlayId();
    } else {
        // An environment value other than 0, 1 or 2 leaves dataSource as it was.
        switch (MyApplication.getInstance().environment) {
            case 0:
              dataSource = MyApplication.getInstance().getPlaybackServerUrl() + "/play" + currentRecord.getPlayId();
                break;
            case 1:
                dataSource = MyApplication.getInstance().getPlaybackServerUrl() + "/play" + currentRecord.getPlayId();
                break;
            case 2:
               dataSource = MyApplication.getInstance().getPlaybackServerUrl() + "/play" + currentRecord.getPlayId();
                break;
            default:
                break;

        }
    }

    LogUtils.logDebug(logTag, "  mDataSource   " + dataSource);
    /**
     * 设置Listener
     */

    KSYPlayerHolder.getInstance().getTextureView().setOnTouchListener(playerTouchListener);
    // Prepared, error and completion callbacks drive the rest of playback; setting them before
    // prepareAsync makes sure the prepared callback is not missed.
    KSYPlayerHolder.getInstance().getTextureView().setOnPreparedListener(preparedListener);
    KSYPlayerHolder.getInstance().getTextureView().setOnErrorListener(this);
    KSYPlayerHolder.getInstance().getTextureView().setOnCompletionListener(completionListener);

    // Starts at normal volume, matching the initial volumeBeforeGesture of 1.
    KSYPlayerHolder.getInstance().getTextureView().setVolume(1, 1);
        try {
        KSYPlayerHolder.getInstance().getTextureView().setDataSource(dataSource);
        KSYPlayerHolder.getInstance().getTextureView().shouldAutoPlay(false);//准备完成后默认不自动播放，自己使用调用start()
        // Loading continues in the background and preparedListener finishes it; if setting the
        // source throws, the loading animation is hidden and a toast reports the failure.
        KSYPlayerHolder.getInstance().getTextureView().prepareAsync();
    } catch (IOException e) {
        e.printStackTrace();
        LoadingAnimator.hide();
        AppHelper.showToast(this, getString(R.string.str_error_request));
    }
}

    /**
     * The button stays disabled until the reply arrives so further taps cannot send more requests;
     * both callbacks enable it again.
     */
    private void loadSampleData() {
        sampleButton.setEnabled(false);
        RecordApi.requestRecordSample(new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object payload) {
                sampleButton.setEnabled(true);
                LogUtils.logDebug(logTag, " getSampleData  " + payload.toString());
                try {
                    JSONObject jsonObject = new JSONObject(payload.toString());
                    if (jsonObject.getBoolean("success")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        RecordVideo recordInfo = null;
                        // Each sample is mapped into a RecordVideo through the setters as named,
                        // with its transcript list parsed into files. sampleRecords is never
                        // cleared, so later taps append and the first parsed entry is still the
                        // one opened.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            recordInfo = new RecordVideo();
                            ArrayList<VideoFileItem> files = new ArrayList<>();
                            JSONObject o = ((JSONObject) jsonArray.get(i));
                            recordInfo.setUrl(o.getString("id"));          //录像ID
                            recordInfo.setOwnerId(o.getString("createDatetime"));
                            recordInfo.setFilePath(o.getString("recordId"));
                            recordInfo.setStartTime(o.getLong("size"));
                            recordInfo.setDuration(o.getInt("duration"));
                            recordInfo.setName(o.getString("fileName"));
                            recordInfo.setFileSize(o.getLong("fileCreateTime"));
                            recordInfo.setDescription(o.getString("sid"));
                            recordInfo.setPlayId(o.getString("downloadUrl"));
                            recordInfo.setThumbPath(o.getString("content"));
                            recordInfo.setLocal(o.getBoolean("watchable"));
                            recordInfo.setEncrypted(o.getBoolean("downloadable"));
                            ArrayList<VideoFileItem> tempFiles = ConferenceJsonParser.parseTranscripts(o.getJSONArray("conferenceTextList"));
                            files.addAll(tempFiles);
                            recordInfo.setFiles(files);
                            sampleRecords.add(recordInfo);
                        }
                    }
                    // Called even when success is false, but only once at least one sample has
                    // been parsed, because openSampleActivity always passes the first entry.
                    if (!sampleRecords.isEmpty()) {
                        openSampleActivity();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String errMsg) {
                sampleButton.setEnabled(true);
                LogUtils.logDebug(logTag, " getSampleData  error " + errMsg);
            }
        });
    }

    /**
     * Requires at least one parsed sample; only its first entry is passed on.
     */
    private void openSampleActivity() {
        Intent intent = new Intent(this, SampleActivity.class);
        intent.putExtra(BroadcastActions.extraSampleRecord, sampleRecords.get(0));
        startActivity(intent);
    }

    /**
     * Network type 1 starts playback at once; type 2 shows the video size group, whose tap starts
     * playback; any other value does nothing, and the pause button will start the first play.
     */
    private void startByNetworkState() {
        switch (NetworkChangeReceiver.getNetworkType(this)) {
            case 1:
                startPlayback();
                isFirstPlay = false;
                // Flips isPlaying from its initial true to false, the playing state, so the stop
                // icon shows.
                isPlaying = !isPlaying ? true : false;
                updatePlayButtons();
                break;
            case 2:
                videoSizeGroup.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }
    /**
     * Loads currentRecord into the existing view: resets the overlays and labels, reprepares the
     * new URL, then clears the transcript state and redraws the meeting info.
     */
    private void switchRecord() {
        hideReplayOverlay();
        updateTimeLabels();
        // Disabled again until preparedListener runs for the new source.
        portraitSeekBar.setEnabled(false);
        landscapeVideoName.setText(currentRecord.getName());
        portraitVideoName.setText(currentRecord.getName());
        String s = currentRecord.getPlayId().substring(0, 4);
        LogUtils.logDebug(logTag, "  urlHead   " + s);
        if ("http".equals(s)) { // 如果不是http开头就要 在前补全域名
            dataSource = currentRecord.getPlayId();
        } else {
            switch (MyApplication.getInstance().environment) {
                case 0:
                    dataSource = MyApplication.getInstance().getPlaybackServerUrl() + "/play" + currentRecord.getPlayId();
                    break;
                case 1:
                    dataSource = MyApplication.getInstance().getPlaybackServerUrl() + "/play" + currentRecord.getPlayId();
                    break;
                case 2:
                    dataSource = MyApplication.getInstance().getPlaybackServerUrl() + "/play" + currentRecord.getPlayId();
                    break;
                default:
                    break;

            }

        }

        LogUtils.logDebug(logTag, "  mDataSource   " + dataSource);
        LogUtils.logDebug(logTag, "   KSYTextureView()     " + KSYPlayerHolder.getInstance().getTextureView());
        // reset clears the previous source so setDataSource can be called on the same view.
        if (KSYPlayerHolder.getInstance().getTextureView() != null){
            KSYPlayerHolder.getInstance().getTextureView().reset();
        }

        LoadingAnimator.show();
        try {
            KSYPlayerHolder.getInstance().getTextureView().setDataSource(dataSource);
            KSYPlayerHolder.getInstance().getTextureView().shouldAutoPlay(false);//准备完成后默认不自动播放，自己使用调用start()
            KSYPlayerHolder.getInstance().getTextureView().prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            LoadingAnimator.hide();
            AppHelper.showToast(this, getString(R.string.str_error_request));
        }
        // Cleared before updateMeetingInfo, because that call may request the first transcript
        // page of the new record, which must start at cursor 0.
        fileList.clear();
        nextFileSeq = 0;
        updateMeetingInfo();
    }

    /**
     * Hides only the two overlays, without touching the play icons.
     */
    private void hideReplayOverlay() {
        replayGroup.setVisibility(View.GONE);
        videoSizeGroup.setVisibility(View.GONE);
    }

    /**
     * Shows recordList in a full-screen focusable popup anchored to the right; touches that reach
     * the popup's root view dismiss it.
     */
    private void showPlaylistPopup() {
        int screenWidthInPixels = getWindowManager().getDefaultDisplay().getWidth();
        View view = getLayoutInflater().inflate(R.layout.popup_videolist, null, false);
        playlistPopup = new PopupWindow(view, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, true);
        initLandscapePlaylist(view);
        // Returning false from the root touch listener leaves the event for other handlers once
        // the popup is dismissed.
        playlistPopup.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        playlistPopup.showAtLocation(view, Gravity.RIGHT, 0, 0);
        // 触摸弹窗时关闭弹窗
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                hidePopup(playlistPopup);
                return false;
            }
        });
    }

    private void finishActivity() {
        finish();
    }

    /**
     * In landscape, back rotates to portrait, and onConfigurationChanged restores the portrait
     * layout; only in portrait does back close the screen.
     */
    @Override
    public void onBackPressed() {
        if (orientationState == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            finishActivity();
        }
    }

    /**
     * Handles taps on every control registered in the init methods. The pause, replay and seek
     * paths keep isPlaying in step with the player.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Toggles the horizontal playlist and its fold icon in portrait.
            case R.id.playlist_relative:
                if (playlistExpanded) {
                    foldImage.setImageResource(R.drawable.unfold);
                    playlistRecycler.setVisibility(View.GONE);
                } else {
                    foldImage.setImageResource(R.drawable.fold);
                    playlistRecycler.setVisibility(View.VISIBLE);
                }
                playlistExpanded = !playlistExpanded;
                break;
            // Moves to the next record if there is one, otherwise shows a last-video toast.
            // Example: with 3 records and currentIndex 2, 2 < 2 is false, so the toast is shown.
            case R.id.next_landscape:
                if (currentIndex < recordList.size() - 1) {
                    int newIndex = currentIndex + 1;
                    recordList.get(currentIndex).setSelected(false);
                    recordList.get(newIndex).setSelected(true);
                    refreshPlaylistAdapter();
                    currentIndex = newIndex;
                    currentRecord = recordList.get(currentIndex);
                    // Allows one immediate result query for the new record when
                    // updateTransferState finds it transfering.
                    transferQueryPending = true;
                    if (isFirstPlay) {
                        startPlayback();
                        isFirstPlay = false;
                    } else {
                        switchRecord();
                    }
                    isPlaying = false;
                    updatePlayButtons();
                } else {
                    AppHelper.showToast(this, getString(R.string.str_last_video));
                }
                break;
            case R.id.contact_us_text:
                AppHelper.callPhone(getString(R.string.str_customer_hotline_number), this);
                break;
            case R.id.sample_button:
                loadSampleData();
                break;
            case R.id.transfer_viewgroup:
                transferRecord();
                break;
            // Starts from wherever the player stopped; after completion that is the end position.
            // Flipping true to false marks playing.
            case R.id.replay_group:
                KSYPlayerHolder.getInstance().getTextureView().start();
                hideReplayOverlay();
                isPlaying = isPlaying ? false : true;
                updatePlayButtons();
                break;
            case R.id.video_playlist_landscape_text:
                showPlaylistPopup();
                break;
            // Starts playback from the video size prompt and marks the playing state.
            case R.id.video_size_group:
                startPlayback();
                isFirstPlay = false;
                isPlaying = false;
                updatePlayButtons();
                break;
            case R.id.pause_landscape:
            case R.id.vod_display_pause:
                // The first tap creates and prepares the player; later taps start when stopped
                // (isPlaying true) or pause when playing. Either way the flag flips afterwards,
                // for example true then start then false, which shows the stop icon.
                if (isFirstPlay) {
                    startPlayback();
                    isFirstPlay = false;
                } else {
                    if (isPlaying) {
                        KSYPlayerHolder.getInstance().getTextureView().start();
                        hideReplayOverlay();
                    } else {
                        KSYPlayerHolder.getInstance().getTextureView().pause();
                    }
                }
                isPlaying = !isPlaying;
                updatePlayButtons();
                break;
            case R.id.vod_display_back_portrait:
                finishActivity();
                break;
            // Rotates back to portrait without finishing; onConfigurationChanged does the layout
            // work.
            case R.id.vod_display_back_landscape:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case R.id.vod_display_full_screen:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:

        }
    }

    /**
     * Applies the layout for the new orientation: landscape goes fullscreen, measures its size and
     * starts the auto-hide timer; portrait restores flags, height and brightness.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Starts the five-second auto-hide for the landscape controls.
            scheduleHideController();
            localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(localLayoutParams);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showLandscapeControls();

            // Landscape sizes are only known after the next layout, so they are read once there;
            // until then landscapeWidth is 0 and edge gestures stay off.
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    landscapeHeight = contentLayout.getHeight();
                    landscapeWidth = contentLayout.getWidth();
                }
            });
            orientationState = 1;
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Leaving fullscreen and restoring the brightness read in onCreate undoes the
            // landscape gesture changes.
            localLayoutParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(localLayoutParams);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            showPortraitControls();
            // 返回portrait时恢复原亮度
            BrightnessHelper.setBrightness(this, originalBrightness, getWindow().getAttributes());
            // Zeroing the landscape size turns off edge gestures in portrait.
            landscapeHeight = 0;
            landscapeWidth = 0;
            orientationState = 0;

        }
        // Switches the playlist entry point between the portrait group and the landscape text.
        updatePlaylistVisibility();
    }

    /**
     * In portrait it hides or shows only the control bar; in landscape it shows or hides the whole
     * controller, changes the fullscreen flags and restarts the auto-hide when showing.
     */
    private void toggleControllers() {
        if (portraitController.getVisibility() == View.VISIBLE) {
            if (portraitBarVisible) {
                portraitControllerBar.setVisibility(View.GONE);
            } else {
                portraitControllerBar.setVisibility(View.VISIBLE);
            }
        } else {
            showLandscapeControls();
            if (landscapeBarVisible) {
                landscapeController.setVisibility(View.GONE);
                enterFullscreenFlags();
            } else {
                landscapeController.setVisibility(View.VISIBLE);
                exitFullscreenFlags();
                scheduleHideController();
            }
        }
        // Both flags flip on every call, so each keeps alternating even while the other
        // orientation is active.
        landscapeBarVisible = !landscapeBarVisible;
        portraitBarVisible = !portraitBarVisible;
    }

    /**
     * Clears fullscreen and makes the content fill the screen before showing the landscape
     * controller; toggleControllers may hide it again right after.
     */
    private void showLandscapeControls() {
        exitFullscreenFlags();
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        contentLayout.setLayoutParams(layoutParameters);
        portraitController.setVisibility(View.GONE);
        landscapeController.setVisibility(View.VISIBLE);
    }

    private void showPortraitControls() {
        // Uses the height captured after the first layout; if that layout has not happened yet,
        // portraitHeight is still 0.
        LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, portraitHeight);
        contentLayout.setLayoutParams(layoutParameters);
        landscapeController.setVisibility(View.GONE);
        portraitController.setVisibility(View.VISIBLE);
    }

    /**
     * Clears FLAG_FULLSCREEN from the window attributes and removes FLAG_LAYOUT_NO_LIMITS,
     * bringing back the system bars.
     */
    private void exitFullscreenFlags() {
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(localLayoutParams);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Sets the same two window flags that exitFullscreenFlags removes.
     */
    private void enterFullscreenFlags() {
        WindowManager.LayoutParams localLayoutParams = getWindow().getAttributes();
        localLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(localLayoutParams);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    /**
     * Removing the pending task first restarts the five-second delay, so repeated taps do not
     * stack several hide callbacks. uiHandler must still exist.
     */
    private void scheduleHideController() {
        uiHandler.removeCallbacks(hideControllerTask);
        uiHandler.postDelayed(hideControllerTask, 5000);
    }

    /**
     * Message codes for uiHandler: UPDATE_PROGRESS drives the one-second progress loop and
     * UPDATE_PROGRESS2 comes from the five-second timer.
     */
    private static final int UPDATE_PROGRESS = 101;
    private static final int UPDATE_PROGRESS2 = 103;
    /**
     * Returns -1 without a player. A positive customPosition overrides the player's position; 0
     * reads it. Each call schedules another UPDATE_PROGRESS a second later, so the loop runs until
     * releasePlayer nulls uiHandler.
     */
    public int updateProgress(int customPosition) {
        if (KSYPlayerHolder.getInstance().getTextureView() == null) {
            return -1;
        }
        long position;
        if (customPosition > 0) {
            position = customPosition;
        } else {
            position = KSYPlayerHolder.getInstance().getTextureView().getCurrentPosition();
        }
        long duration = KSYPlayerHolder.getInstance().getTextureView().getDuration();
        // Seek bars move only while playing (isPlaying false), so a stopped video keeps its bar
        // where the user left it.
        if (!isPlaying) {
            if (portraitController.getVisibility() == View.VISIBLE) {
                portraitSeekBar.setMax((int) duration);
                portraitSeekBar.setProgress((int) position);
            } else {
                landscapeSeekBar.setMax((int) duration);
                landscapeSeekBar.setProgress((int) position);
            }
        }

        // Positions are in milliseconds; for example 83,000 gives formatHms(83), and the total
        // comes from the player's duration.
        if (position >= 0) {
            int mms = (int) position;
            int time = (int) duration;
            if (portraitController.getVisibility() == View.VISIBLE) {
                portraitCurrentTime.setText(DateUtils2.formatHms(mms / 1000));
                portraitTotalTime.setText(DateUtils2.formatHms(time / 1000));
            } else {
                landscapeCurrentTime.setText(DateUtils2.formatHms(mms / 1000));
                landscapeTotalTime.setText(DateUtils2.formatHms(time / 1000));
            }
        }
        Message msg = new Message();
        msg.what = UPDATE_PROGRESS;

        if (uiHandler != null) {
            uiHandler.sendMessageDelayed(msg, 1000);
        }
        return (int) position;
    }

    /**
     * Order matters: uiHandler exists before any timer or auto-hide uses it, extras load before
     * the adapters are built, and the current record is matched and drawn before playback starts.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_video_play);


        // Keeps the screen on for the whole activity while it is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        }
        // Saved so that returning to portrait can undo any brightness gesture.
        originalBrightness = BrightnessHelper.readSystemBrightness(this);
        uiHandler = new Handler(getMainLooper(), this);
        orientationState = 0;
        loadIntentData();
        initViews();
        matchCurrentRecord();
        updateMeetingInfo();
        startProgressTimer();
       // Runs last so every view and label is ready before playback or the size prompt appears.
       startByNetworkState();
    }

    /**
     * Called by the refresh layout on pull-up; loads the next transcript page from nextFileSeq.
     */
    @Override
    public void onLoadMore(RefreshLayout refreshLayout) {
        queryRecordFiles();
    }

    /**
     * UPDATE_PROGRESS moves the progress; the timer's UPDATE_PROGRESS2 asks for the transcription
     * again while the record is transfering. All other messages are ignored.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Both progress and transfer polling run on the main looper, so they can touch views
        // directly.
        switch (msg.what) {
            case UPDATE_PROGRESS:
                updateProgress(0);
                break;
            case UPDATE_PROGRESS2:
                if (currentRecord.getTransferState() == RecordVideo.TransferState.transfering) {
                    queryTransferResult();
                }
                break;
        }
        // Returning false reports the message as not fully handled by this callback.
        return false;
    }

    /**
     * Stops the animation and timer first, then releases the player and the handler-based loops in
     * releasePlayer.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (transferAnimation.isRunning()) {
            transferAnimation.stop();
        }
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        releasePlayer();
    }

    /**
     * Logs the error code; only code -10011 makes it call startPlayback again, and other errors
     * are left to the player.
     */
    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        LogUtils.logDebug(logTag, "  player error  i "+what);
        if (what==-10011){
            startPlayback();


        }
        return false;
    }

    /**
     * Saves whether the video was playing and its position, then pauses the player and the
     * position timer; preparedListener uses both after onRestart.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (KSYPlayerHolder.getInstance().getTextureView() != null) {

            if (KSYPlayerHolder.getInstance().getTextureView().isPlaying()){
                wasPlayingOnPause = true;
            } else {
                wasPlayingOnPause = false;
            }
            resumePosition = KSYPlayerHolder.getInstance().getTextureView().getCurrentPosition();
            KSYPlayerHolder.getInstance().getTextureView().pause();
            if (positionTimer != null) {
                positionTimer.pause();
            }


        }


    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Set before startPlayback, so the seek back to resumePosition happens when the new view
        // is prepared.
        pendingSeek = true;
        startPlayback();

    }

    /**
     * Only the position timer resumes here; the player resumes through onRestart and
     * preparedListener.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (positionTimer != null) {
            positionTimer.resume();
        }


    }
}
