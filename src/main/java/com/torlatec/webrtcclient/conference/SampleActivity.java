/*
 * Runs a full-screen video player for one recorded item passed in the launch intent, with a seek
 * bar, a playlist that jumps to positions, and touch gestures for brightness, volume, panning and
 * pinch zoom. onCreate reads the intent, binds views, starts timers and then, depending on network
 * type, either starts loading or waits for a tap; startPlayback builds the texture view, and
 * onPrepared starts playback and the one-second progress loop through the main-thread Handler. The
 * isPlaying, firstPlay, restartPending and wasPlaying flags are shared by clicks, player callbacks
 * and lifecycle methods. Orientation changes swap the portrait and landscape panels and record the
 * landscape size that the touch zones depend on.
 */
package com.torlatec.webrtcclient.conference;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.ksyun.media.player.IMediaPlayer;
import com.ksyun.media.player.KSYTextureView;
import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.DateUtils2;
import com.torlatec.webrtcclient.commonutils.NetworkChangeReceiver;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 播放器Demo页面
 */

public class SampleActivity extends CCIBaseActivity implements Handler.Callback, View.OnClickListener,
        IMediaPlayer.OnErrorListener {
    /**
     * Message id that drives the one-second progress loop between updateProgress and
     * handleMessage; releaseResources removes pending messages with this id.
     */
    private static final int MESSAGE_WHAT_UPDATE_PROGRESS = 101;
    /**
     * Sent by the TimerTask every five seconds; handleMessage acts only on the progress id, so
     * these messages are returned as unhandled.
     */
    private static final int MESSAGE_WHAT_UPDATE_RECORD = 103;
    /**
     * Delay in milliseconds before the first record message is sent; the period after that is 5000
     * ms.
     */
    private static final int RECORD_TIMER_DELAY = 2000;

    private KSYPlayerHolder playerHolder;

    private String tag = "SampleActivity";

    /*播放器参数*/
    //播放数据源
    private String dataSource;
    /**
     * Player position in milliseconds captured in onPause; onPrepared seeks back to it after a
     * restart.
     */
    private long savedPosition;
    /**
     * Set by onRestart so the next onPrepared restores savedPosition instead of plainly starting;
     * onPrepared clears it again.
     */
    private Boolean restartPending = false;
    /**
     * Whether the player was running when onPause ran; after a restart, false makes onPrepared
     * pause right after seeking.
     */
    private Boolean wasPlaying = true;
    /**
     * True until the source has been loaded once; the pause button calls startPlayback instead of
     * start() while it is set.
     */
    private boolean firstPlay = true;
    /**
     * True means the next pause-button tap should start the player and the buttons show the start
     * drawable; false means the player was started and the stop drawable is shown.
     */
    private Boolean isPlaying = true;

    //进度更新
    private MemoryMonitorThread progressTimer;
    private Handler handler;
    private Timer timer;
    private TimerTask timerTask;

    //视频放大缩小参数，根据手指距离计算
    private float touchStartX;
    private float touchStartY;
    /**
     * Right edge of the left third of the landscape width, set on each ACTION_DOWN; with a width
     * of 1920 it is 640.
     */
    private int leftZoneEnd;
    /**
     * Twice leftZoneEnd, so the right third starts there; 1280 for a width of 1920.
     */
    private int rightZoneStart;
    /**
     * True when the gesture began in the left or right third while in landscape; vertical moves
     * then adjust brightness or volume instead of panning.
     */
    private Boolean seekGesture;
    /**
     * Finger spacing at the previous pinch step, so each zoom step scales by the ratio to the last
     * one and not to the start.
     */
    private double lastPinchDistance;
    private float scaleStep;
    private float videoScale;
    private float pivotX;
    private float pivotY;
    /**
     * -1 marks that no move has been seen since the last ACTION_UP; the first ACTION_MOVE seeds it
     * with the current point.
     */
    private float downX = -1;
    private float downY = -1;

    //面板显示隐藏
    private Boolean controllersVisible = true;
    /**
     * Tracks whether the landscape controller is shown; toggleControls flips it on every call and
     * hideControlsTask clears it.
     */
    private Boolean landscapeVisible = true;

    //当前屏幕方向，1为横屏，0为竖屏
    private int orientation;

    //播放列表
    private RecordVideo playlist;
    private ListView fileListView;
    private VideoFileListAdapter fileAdapter;


    //记录拖动后的播放进度
    private int seekProgress = 0;
    /**
     * Brightness read at creation; it is applied again when the screen returns to portrait.
     */
    private float brightness;

    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Measured after each switch to landscape and reset to 0 in portrait, which makes the side
     * zones empty and keeps seekGesture false there.
     */
    private int landscapeWidth = 0;
    private int landscapeHeight = 0;
    /**
     * Size of the video area measured once at the first layout; contentHeight restores the
     * portrait height in enterPortrait.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Offset of the current move from the previous move event, not from ACTION_DOWN, so moveVideo
     * receives small per-event steps.
     */
    private float deltaX;
    private float deltaY;

    /*显示模块*/
    //视频显示区域
    private RelativeLayout contentLayout;
    private RelativeLayout videoContainer;
    //加载图片
    private ImageView loadingImage;
    //重播按钮
    private ViewGroup replayGroup;
    //非WiFi网络时显示，点击后开始播放
    private ViewGroup videoSizeGroup;
    private TextView videoSizeText;

    //横竖屏面板，全屏显示
    private RelativeLayout portraitController;
    private RelativeLayout landscapeController;
    private TextView videoNamePortrait;
    private TextView videoNameLandscape;

    /*触摸是否发生移动*/
    private Boolean moved;

    /*亮度*/
    private DisplayProgressBar brightnessBar;
    private RelativeLayout brightnessPanel;

    /*音量*/
    private float volume = 1;
    private float volumeBase = 1;
    private DisplayProgressBar volumeBar;
    private RelativeLayout volumePanel;
    private TextView volumeText;
    private ImageView volumeImage;

    //底部控制条
    private RelativeLayout controllerBar;

    /*seekBar*/
    private SeekBar progressSeekBar;
    private SeekBar seekBarLandscape;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView totalTimeLandscape;
    private TextView currentTimeLandscape;

    private ImageView backPortraitButton;
    private ImageView backLandscapeButton;
    private ImageView pauseButton;
    private ImageView pauseLandscapeButton;
    private ImageView fullScreenButton;
    private ImageView nextLandscapeButton;

    private RelativeLayout landscapeTopPanel;
    private RelativeLayout landscapeBottomPanel;
    private TextView playlistLandscapeText;

    /**
     * Straight-line distance between pointers 0 and 1; the caller must ensure at least two
     * pointers are down, e.g. (0,0) and (30,40) give 50.
     */
    private double pinchDistance(MotionEvent event) {
        float dx = Math.abs(event.getX(0) - event.getX(1));
        float dy = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(dx * dx + dy * dy);
    }

    private void readIntent() {
        // The extras must hold a RecordVideo under this key; setupPlaylist and startPlayback both
        // read playlist, so this must run before them.
        playlist = (RecordVideo) getIntent().getExtras().get(BroadcastActions.extraSampleRecord);
    }

    private void setupViews() {
        // Views must be bound before setupPlaylist, and both must run before applyOrientation
        // updates icons or shows the video-size prompt.
        bindViews();
        setupPlaylist();
    }

    private void bindViews() {
        replayGroup = findViewById(R.id.replay_group);
        // Every clickable view registered here is dispatched by id in onClick; ids without a case
        // there do nothing.
        replayGroup.setOnClickListener(this);

        videoSizeGroup = findViewById(R.id.video_size_group);
        videoSizeGroup.setOnClickListener(this);
        videoSizeText = findViewById(R.id.video_size_text);
        videoNamePortrait = findViewById(R.id.video_name_portrait);

        playlistLandscapeText = findViewById(R.id.video_playlist_landscape_text);
        playlistLandscapeText.setVisibility(View.GONE);
        playlistLandscapeText.setOnClickListener(this);

        progressSeekBar = findViewById(R.id.vod_display_seekbar);
        backPortraitButton = findViewById(R.id.vod_display_back_portrait);
        backPortraitButton.setOnClickListener(this);
        pauseButton = findViewById(R.id.vod_display_pause);
        pauseButton.setOnClickListener(this);
        fullScreenButton = findViewById(R.id.vod_display_full_screen);
        fullScreenButton.setOnClickListener(this);

        currentTimeText = findViewById(R.id.vod_display_current_time);
        totalTimeText = findViewById(R.id.vod_display_total_time);
        controllerBar = findViewById(R.id.vod_controller_bar);
        controllerBar.setOnClickListener(this);
        videoContainer = findViewById(R.id.vod_main_video);
        progressSeekBar.setOnSeekBarChangeListener(seekBarListener);
        // Kept disabled until onPrepared, so the bar cannot seek before the player has a duration.
        progressSeekBar.setEnabled(false);

        contentLayout = findViewById(R.id.vod_content);
        // A tap that lifts on the content area toggles the controls; returning true consumes all
        // events so the down and move events of the same touch are taken as well.
        contentLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        toggleControls();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        // Width and height are only valid after the first layout pass; the listener removes itself
        // so later layouts, such as the landscape one, do not overwrite the portrait size.
        contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                contentHeight = contentLayout.getHeight();
                contentWidth = contentLayout.getWidth();
            }
        });

        landscapeController = findViewById(R.id.landscape_controller);
        portraitController = findViewById(R.id.portrait_controller);

        landscapeTopPanel = findViewById(R.id.landscape_top_panel);
        landscapeTopPanel.setOnClickListener(this);
        landscapeBottomPanel = findViewById(R.id.landscape_bottom_panel);
        landscapeBottomPanel.setOnClickListener(this);

        backLandscapeButton = findViewById(R.id.vod_display_back_landscape);
        backLandscapeButton.setOnClickListener(this);
        pauseLandscapeButton = findViewById(R.id.pause_landscape);
        pauseLandscapeButton.setOnClickListener(this);
        nextLandscapeButton = findViewById(R.id.next_landscape);
        nextLandscapeButton.setOnClickListener(this);

        seekBarLandscape = findViewById(R.id.seekbar_landscape);
        seekBarLandscape.setOnSeekBarChangeListener(seekBarListener);
        totalTimeLandscape = findViewById(R.id.total_time_landscape);
        currentTimeLandscape = findViewById(R.id.current_time_landscape);
        videoNameLandscape = findViewById(R.id.video_name_landscape);
        brightnessBar = findViewById(R.id.diaplay_progress_brightness);
        brightnessPanel = findViewById(R.id.display_dialog_brightness);

        volumeBar = findViewById(R.id.diaplay_progress_volumn);
        volumePanel = findViewById(R.id.display_dialog_volumn);
        volumeText = findViewById(R.id.volumn_text);
        volumeImage = findViewById(R.id.volumn_image);

        loadingImage = findViewById(R.id.iv_loading);
        // The loading image must be bound to the animator before startPlayback calls
        // LoadingAnimator.show.
        LoadingAnimator.bind(loadingImage);
    }

    private void setupPlaylist() {
        fileListView = findViewById(R.id.video_file_listview);
        // The adapter shows the recorded files of this playlist.
        fileAdapter = new VideoFileListAdapter(this, playlist.getFiles(), 2);
        fileListView.setAdapter(fileAdapter);
        fileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (playerHolder.getTextureView() != null) {
                    // Jumps the current stream to the position given by the clicked file's getBg;
                    // if the player is paused at the time it is also started and the flags are set
                    // as a play tap would set them.
                    playerHolder.getTextureView().seekTo(playlist.getFiles().get(position).getBg());
                    if (isPlaying) {
                        playerHolder.getTextureView().start();
                        //隐藏播放提示
                        hidePanels();
                        isPlaying = false;
                        updatePlayIcons();
                    }
                }
            }
        });
    }


    private void startTimers() {
        // The task and timer are created once and reused if startTimers runs again.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // The TimerTask runs on the Timer's own thread, so it only posts a message
                        // to the main-looper handler and touches no views.
                        Message msg = new Message();
                        msg.what = MESSAGE_WHAT_UPDATE_RECORD;
                        // handler is set to null in releaseResources, so a tick that races with
                        // destruction sends nothing.
                        if (handler != null && msg != null) {
                            handler.sendMessage(msg);
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
            };
        }
        if (timer == null) {
            // A daemon timer, so it cannot keep the process alive on its own; first tick after
            // RECORD_TIMER_DELAY, then every 5000 ms.
            timer = new Timer(true);
        }
        timer.schedule(timerTask, RECORD_TIMER_DELAY, 5000);

        // Created with the same handler; onPause, onResume and releaseResources pause, resume and
        // stop it.
        progressTimer = new MemoryMonitorThread(this, handler);
    }

    private void startPlayback() {
        // The loading animation stays up until onPrepared hides it, or until updatePlayIcons hides
        // it when the start icon is shown.
        LoadingAnimator.show();
        playerHolder.createTextureView(this);
        // A new texture view is created and attached on every call, including from onRestart and
        // onError.
        videoContainer.addView(playerHolder.getTextureView());
        //参数初始化
        switch (MyApplication.getInstance().environment) {
            // All three environment cases build the same URL from the playback server and the play
            // id; any other value leaves dataSource as it was.
            case 0:
                dataSource = MyApplication.getInstance().getPlaybackServerUrl() + playlist.getPlayId();
                break;
            case 1:
                dataSource = MyApplication.getInstance().getPlaybackServerUrl() + playlist.getPlayId();
                break;
            case 2:
                dataSource = MyApplication.getInstance().getPlaybackServerUrl() + playlist.getPlayId();
                break;
            default:
                break;
        }
        LogUtils.logDebug(tag, "  mDataSource   " + dataSource);
        // Touches on the video go to touchListener for gestures; touches outside it reach the
        // content-area listener.
        playerHolder.getTextureView().setOnTouchListener(touchListener);
        //注册监听器
        playerHolder.getTextureView().setOnPreparedListener(preparedListener);
        playerHolder.getTextureView().setOnErrorListener(this);
        playerHolder.getTextureView().setOnCompletionListener(completionListener);
        playerHolder.getTextureView().setVolume(1.0f, 1.0f);
        try {
            playerHolder.getTextureView().setDataSource(dataSource);
            // Auto-play is off, so playback begins only when onPrepared calls start() or seeks and
            // starts for a restart.
            playerHolder.getTextureView().shouldAutoPlay(false);
            playerHolder.getTextureView().prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            // Posted so that it runs after the caller has set its own play state; the next tap
            // then loads the source again.
            videoContainer.post(new Runnable() {
                @Override
                public void run() {
                    firstPlay = true;
                    isPlaying = true;
                    updatePlayIcons();
                }
            });
        }
    }

    private void applyOrientation() {
        // Type 1 loads and starts at once; type 2 shows the video-size prompt and waits for a tap
        // in onClick; any other type does nothing, so firstPlay stays true and the first
        // pause-button tap loads the source.
        switch (NetworkChangeReceiver.getNetworkType(this)) {
            case 1:
                startPlayback();
                firstPlay = false;
                // isPlaying is true from its initializer, so this sets it to false and
                // updatePlayIcons shows the stop drawable.
                isPlaying = !isPlaying;
                updatePlayIcons();
                break;
            case 2:
                videoSizeGroup.setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Hides the replay and video-size overlays once playback is started by a tap.
     */
    private void hidePanels() {
        replayGroup.setVisibility(View.GONE);
        videoSizeGroup.setVisibility(View.GONE);
    }

    private void exitActivity() {
        finish();
    }

    /*切换控制面板的显示与隐藏*/
    private void toggleControls() {
        // The portrait controller being visible is used as the test for portrait mode throughout
        // this class.
        if (portraitController.getVisibility() == View.VISIBLE) {
            if (controllersVisible) {
                controllerBar.setVisibility(View.GONE);
            } else {
                controllerBar.setVisibility(View.VISIBLE);
            }
        } else {
            // Called on every landscape tap, so it also clears the fullscreen flag through
            // showSystemUi before the branch below sets it again when hiding.
            enterLandscape();
            if (landscapeVisible) {
                landscapeController.setVisibility(View.GONE);
                hideSystemUi();
            } else {
                landscapeController.setVisibility(View.VISIBLE);
                showSystemUi();
                // Each time the landscape panel is shown, it hides again after five seconds unless
                // another tap intervenes.
                scheduleHideControls();
            }
        }

        // Both flags flip on every call whichever branch ran, so taps in one mode also flip the
        // flag used by the other.
        landscapeVisible = !landscapeVisible;
        controllersVisible = !controllersVisible;
    }

    private void enterLandscape() {
        showSystemUi();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // MATCH_PARENT in both directions lets the video area fill the screen in landscape.
        contentLayout.setLayoutParams(params);
        portraitController.setVisibility(View.GONE);
        landscapeController.setVisibility(View.VISIBLE);
    }

    private void enterPortrait() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                contentHeight);
        contentLayout.setLayoutParams(params);
        landscapeController.setVisibility(View.GONE);
        portraitController.setVisibility(View.VISIBLE);
    }

    private void showSystemUi() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Clears FLAG_FULLSCREEN through the window attributes and drops FLAG_LAYOUT_NO_LIMITS, so
        // the status bar and normal window bounds come back.
        attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(attrs);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void hideSystemUi() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // The reverse of showSystemUi: sets FLAG_FULLSCREEN and lets the layout extend past the
        // window bounds.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
    }

    private void scheduleHideControls() {
        // Removing the pending task first makes repeated calls restart the five-second countdown
        // instead of stacking several hides.
        handler.removeCallbacks(hideControlsTask);
        handler.postDelayed(hideControlsTask, 5000);
    }

    private Runnable hideControlsTask = new Runnable() {
        @Override
        public void run() {
            // Only acts if the panel is still shown, and clears landscapeVisible so the next tap
            // shows it again.
            if (landscapeController.getVisibility() == View.VISIBLE) {
                landscapeController.setVisibility(View.GONE);
                hideSystemUi();
                landscapeVisible = false;
            }
        }
    };

    private void releaseResources() {
        if (playerHolder.getTextureView() != null) {
            // The texture view is released before the handler is cleared, so an onPrepared that
            // has not fired yet cannot start the progress loop again.
            playerHolder.releaseTextureView();
        }
        if (handler != null) {
            handler.removeMessages(MESSAGE_WHAT_UPDATE_PROGRESS);
            // A null handler also stops updateProgress from posting its next tick, so the
            // one-second loop ends.
            handler = null;
        }
        if (progressTimer != null) {
            progressTimer.stop();
            progressTimer = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void updatePlayIcons() {
        // The stop drawable is shown while the player runs, and the start drawable while it waits
        // for a tap.
        if (!isPlaying) {
            pauseButton.setImageResource(R.drawable.stop);
            pauseLandscapeButton.setImageResource(R.drawable.stop);
        } else {
            pauseButton.setImageResource(R.drawable.video_start);
            pauseLandscapeButton.setImageResource(R.drawable.video_start);
            if (loadingImage.getVisibility() == View.VISIBLE) {
                LoadingAnimator.hide();
            }
        }
        // Both overlays are hidden after every icon update; onCompletion shows the replay group
        // again after calling this.
        replayGroup.setVisibility(View.GONE);
        videoSizeGroup.setVisibility(View.GONE);
    }

    //进度条更新，每秒刷新一次
    public int updateProgress(int forceProgress) {
        // forceProgress above 0 replaces the player position; 0 or less reads the player, which is
        // how handleMessage calls it.
        final long duration;
        final long current;
        if (playerHolder.getTextureView() == null) {
            // Returns -1 without posting the next tick, which ends the loop while no texture view
            // exists.
            return -1;
        } else {
            if (forceProgress > 0) {
                current = forceProgress;
            } else {
                current = playerHolder.getTextureView().getCurrentPosition();
            }
            duration = playerHolder.getTextureView().getDuration();
            //竖屏播放
            if (portraitController.getVisibility() == View.VISIBLE) {
                // Both the bar and the player position are in milliseconds, cast to int; the bar
                // of the visible orientation is updated and the other is left as it was.
                progressSeekBar.setMax((int) duration);
                progressSeekBar.setProgress((int) current);
            } else {
                seekBarLandscape.setMax((int) duration);
                seekBarLandscape.setProgress((int) current);
            }

            if (current >= 0) {
                if (portraitController.getVisibility() == View.VISIBLE) {
                    // Milliseconds are divided down to whole seconds before formatting, e.g. a
                    // position of 75000 ms becomes 75 seconds.
                    currentTimeText.setText(DateUtils2.formatHms((int) current / 1000));
                    totalTimeText.setText(DateUtils2.formatHms((int) duration / 1000));
                } else {
                    currentTimeLandscape.setText(DateUtils2.formatHms((int) current / 1000));
                    totalTimeLandscape.setText(DateUtils2.formatHms((int) duration / 1000));
                }
            }

            Message msg = new Message();
            msg.what = MESSAGE_WHAT_UPDATE_PROGRESS;
            if (handler != null) {
                // Re-posts itself every second through handleMessage; onPrepared starts the loop
                // with its first call.
                handler.sendMessageDelayed(msg, 1000);
            }
            return (int) current;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_WHAT_UPDATE_PROGRESS: {
                // Only the progress id is acted on; returning false reports every message as
                // unhandled.
                updateProgress(0);
                break;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back returns to portrait instead of closing; onConfigurationChanged then
        // sets orientation back to 0.
        if (orientation == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            exitActivity();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.vod_display_full_screen: {
                // The activity does not switch panels here; onConfigurationChanged does that when
                // the new orientation arrives.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            }

            case R.id.vod_display_back_portrait: {
                exitActivity();
                break;
            }
            case R.id.vod_display_back_landscape: {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            }
            case R.id.pause_landscape:
            case R.id.vod_display_pause: {
                // The first tap loads the source, and later taps toggle between start() and
                // pause() based on isPlaying.
                if (firstPlay) {
                    startPlayback();
                    firstPlay = false;
                } else {
                    if (isPlaying) {
                        playerHolder.getTextureView().start();
                        hidePanels();
                    } else {
                        playerHolder.getTextureView().pause();
                    }
                }
                // One tap flips the flag in both branches, e.g. from true to false after a load or
                // a start, so updatePlayIcons shows the stop drawable.
                isPlaying = !isPlaying;
                updatePlayIcons();
                break;
            }

            case R.id.replay_group: {
                // After completion isPlaying is true, so this flips it to false to match the
                // restarted player.
                playerHolder.getTextureView().start();
                hidePanels();
                isPlaying = !isPlaying;
                updatePlayIcons();
                break;
            }

            case R.id.video_size_group: {
                startPlayback();
                firstPlay = false;
                // Set directly rather than flipped, because the prompt is shown only after
                // applyOrientation left isPlaying at true.
                isPlaying = false;
                updatePlayIcons();
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        WindowManager.LayoutParams attrs = getWindow().getAttributes();

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // The landscape panel hides itself five seconds after the rotation.
            scheduleHideControls();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Runs after the fullscreen flags are set, and its showSystemUi call clears them again
            // until the panel is hidden.
            enterLandscape();
            // The landscape size is only known after layout; it sets the side zones and the volume
            // step scale used in touchListener.
            contentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    landscapeHeight = contentLayout.getHeight();
                    landscapeWidth = contentLayout.getWidth();
                }
            });
            orientation = 1;

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait drops fullscreen, restores the measured height and reapplies the brightness
            // read at start, so brightness changed by gestures does not carry over.
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            enterPortrait();
            BrightnessHelper.setBrightness(this, brightness, getWindow().getAttributes());

            // Zero width keeps the side zones empty in portrait, so every vertical drag pans the
            // video.
            landscapeHeight = 0;
            landscapeWidth = 0;
            orientation = 0;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sample);
        //设置屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The translucent status flag is only added on KitKat and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // 播放器参数设置
        playerHolder = new KSYPlayerHolder();
        brightness = BrightnessHelper.readSystemBrightness(this);
        // A main-looper handler with this activity as callback, so player and timer updates reach
        // the views on the UI thread.
        handler = new Handler(getMainLooper(), this);
        orientation = 0;

        readIntent();
        setupViews();
        startTimers();
        applyOrientation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the texture view, stops the progress loop and cancels both timers.
        releaseResources();
    }

    @Override
    public boolean onError(IMediaPlayer iMediaPlayer, int what, int extra) {
        LogUtils.logDebug(tag, "  player error  i " + what);
        //错误码为-10011时重新开始播放
        if (what == -10011) {
            startPlayback();
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (playerHolder.getTextureView() != null) {
            // The running state and position are kept so onRestart can resume where playback
            // stopped.
            if (playerHolder.getTextureView().isPlaying()) {
                wasPlaying = true;
            } else {
                wasPlaying = false;
            }
            savedPosition = playerHolder.getTextureView().getCurrentPosition();
            // Paused here whatever the state was; wasPlaying decides whether it runs again after
            // the restart.
            playerHolder.getTextureView().pause();

            if (progressTimer != null) {
                progressTimer.pause();
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The flag must be set before startPlayback, since the new onPrepared reads it to choose
        // between restoring and starting fresh.
        restartPending = true;
        startPlayback();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (progressTimer != null) {
            progressTimer.resume();
        }
    }

    /**
     * 视频播放控制监听
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final KSYTextureView player = playerHolder.getTextureView();
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                    // Zones are recomputed on every touch from the latest landscape width; in
                    // portrait both are 0.
                    leftZoneEnd = landscapeWidth / 3;
                    rightZoneStart = leftZoneEnd * 2;
                    //屏幕左右各1/3处理亮度和音量调节，中间1/3处理视频拖动
                    seekGesture = ((touchStartX < leftZoneEnd) || (touchStartX > rightZoneStart)) && landscapeWidth > contentWidth;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerCount() == 2) {
                        // The pinch pivot is fixed at the midpoint of the two fingers when the
                        // second one lands and does not follow them afterwards.
                        lastPinchDistance = pinchDistance(event);
                        pivotX = (event.getX(0) + event.getX(1)) / 2;
                        pivotY = (event.getY(0) + event.getY(1)) / 2;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Resetting to -1 makes the next gesture seed a fresh reference point instead
                    // of jumping from the old one.
                    downX = -1;
                    downY = -1;
                    BrightnessHelper.getTargetBrightness();

                    if (brightnessPanel.getVisibility() == View.VISIBLE) {
                        brightnessPanel.setVisibility(View.GONE);
                    }
                    if (volumePanel.getVisibility() == View.VISIBLE) {
                        volumePanel.setVisibility(View.GONE);
                    }
                    // The volume reached becomes the base for the next gesture, so repeated swipes
                    // add up.
                    volumeBase = volume;
                    // A touch that never passed the 5 px move threshold counts as a tap and
                    // toggles the controls.
                    if (!moved) {
                        toggleControls();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) {
                        float x = event.getX();
                        float y = event.getY();
                        if (downX == -1 && downX == -1) {
                            downX = x;
                            downY = y;
                        }
                        deltaX = x - downX;
                        deltaY = y - downY;
                        // Moves of 5 px or less in both directions are ignored and do not mark the
                        // touch as moved.
                        if (Math.abs(deltaX) > 5 || Math.abs(deltaY) > 5) {
                            // A side-zone move counts as vertical only when |dy| is more than
                            // twice |dx|, e.g. dx 3 and dy 10; otherwise it pans the video.
                            if (seekGesture && (Math.abs(deltaY) > Math.abs(deltaX) * 2)) {
                                // scroll vertically on left side to change brightness
                                if (touchStartX < leftZoneEnd) {
                                    // touchStartY - y is measured from ACTION_DOWN, so the whole
                                    // swipe sets the brightness, and swiping up gives a positive
                                    // value.
                                    float newBrightness = BrightnessHelper.adjustBrightness(SampleActivity.this, landscapeHeight,
                                            touchStartY - y, getWindow().getAttributes());
                                    brightnessBar.setMax(16);
                                    // The bar has 16 steps and its progress is 16 times the
                                    // returned brightness, e.g. 0.5 gives 8.
                                    brightnessBar.setProgress((int) (16 * newBrightness));
                                    brightnessPanel.setVisibility(View.VISIBLE);
                                } else if (touchStartX > rightZoneStart) {
                                    // One eighth of the landscape height changes volume by 1, e.g.
                                    // at 1080 px a 135 px swipe up from base 1 gives 2.
                                    volume = volumeBase + (touchStartY - y) / (landscapeHeight / 8);
                                    // Values at or below 0 are clamped to 0 and shown as mute
                                    // before the upper cap is applied.
                                    if (volume <= 0) {
                                        volume = 0;
                                        volumeText.setText(getString(R.string.str_mute));
                                        volumeImage.setImageResource(R.drawable.novolumn);
                                    } else {
                                        volumeText.setText(getString(R.string.str_volume));
                                        volumeImage.setImageResource(R.drawable.volumn1);
                                    }
                                    if (volume >= 2) {
                                        // Capped at 2, so 8 * volume fills the 16-step bar exactly
                                        // at the top.
                                        volume = 2;
                                    }
                                    volumeBar.setMax(16);
                                    volumeBar.setProgress((int) (8 * volume));
                                    volumePanel.setVisibility(View.VISIBLE);
                                    player.setVolume(volume, volume);

                                }
                            } else {
                                // drag the video
                                if (player != null) {
                                    player.moveVideo(deltaX, deltaY);
                                }
                            }
                            moved = true;
                        }
                        // The reference point moves with each event, so deltaX and deltaY stay
                        // per-event steps.
                        downX = x;
                        downY = y;
                    }
                    //双指缩放视频
                    else if (event.getPointerCount() == 2) {
                        double distance = pinchDistance(event);
                        if (distance > 5) {
                            // The ratio to the previous step is multiplied into the player's
                            // current scale, e.g. 200 px to 220 px gives 1.1.
                            scaleStep = (float) (distance / lastPinchDistance);
                            videoScale = player.getVideoScaleRatio() * scaleStep;
                            if (player != null) {
                                player.setVideoScaleRatio(videoScale, pivotX, pivotY);
                            }
                            // Saved so the next move event scales relative to this one.
                            lastPinchDistance = distance;
                        }
                    }
                    break;
                default:
                    break;
            }
            // All events are consumed so the move and up events of the gesture keep arriving here.
            return true;
        }
    };

    //拖动进度条监听
    private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Reads the bar of the visible orientation; both bars use milliseconds since
            // updateProgress sets their max to the duration.
            if (portraitController.getVisibility() == View.VISIBLE) {
                seekProgress = seekBar.getProgress();
            } else {
                seekProgress = seekBarLandscape.getProgress();
            }
            if (playerHolder.getTextureView() != null) {
                playerHolder.getTextureView().seekTo(seekProgress);
                // Seeking while paused also starts playback, setting the flags as a play tap
                // would.
                if (isPlaying) {
                    playerHolder.getTextureView().start();
                    //隐藏播放提示
                    hidePanels();
                    isPlaying = false;
                    updatePlayIcons();
                }
            }
        }
    };

    private IMediaPlayer.OnPreparedListener preparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            // The video size is read here because it is only known after preparation.
            videoWidth = playerHolder.getTextureView().getVideoWidth();
            videoHeight = playerHolder.getTextureView().getVideoHeight();
            playerHolder.getTextureView().setVideoScalingMode(2);
            LogUtils.logInfo(tag, "mOnPreparedListener  " + "视频加载结束");
            // The first updateProgress call starts the one-second refresh loop.
            updateProgress(0);
            progressSeekBar.setEnabled(true);
            if (restartPending) {
                // After a restart the saved position is restored; start() is needed before pause()
                // so the seeked frame is shown even if it stays paused.
                playerHolder.getTextureView().seekTo(savedPosition);
                playerHolder.getTextureView().start();

                if (!wasPlaying) {
                    playerHolder.getTextureView().pause();
                }
                // Both flags return to defaults, so a later prepare starts normally unless onPause
                // and onRestart run again.
                wasPlaying = true;
                restartPending = false;
            } else {
                playerHolder.getTextureView().start();
            }
            // Hides the loading animation started by startPlayback.
            LoadingAnimator.hide();
        }
    };

    private IMediaPlayer.OnCompletionListener completionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            // Completion returns the state to waiting for a play, so the next pause-button tap
            // calls start().
            isPlaying = true;
            updatePlayIcons();
            // Shown after updatePlayIcons, which hides this group, so the replay prompt stays
            // visible.
            replayGroup.setVisibility(View.VISIBLE);
            LogUtils.logDebug(tag, "  IMediaPlayer.onCompletion ");
        }
    };
}
