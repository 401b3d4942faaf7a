/*
 * Tests playback and transcription of meeting recordings under Robolectric. Each test creates a
 * meeting, then records it with record(). That helper starts recording, has the given lines spoken
 * into the meeting and ends it, and the test reloads the meeting with going() to get its
 * RecordVideo slides. The first test plays a file from a local playback base and checks size,
 * duration, replay, the sample, a transcript and a landscape change. The second asks for
 * transcription of every record, polls each one until it is done, and compares whole-meeting and
 * per-record transcripts. The third withdraws the user's transcription right.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.Screens.answer;
import static com.torlatec.webrtcclient.Screens.idle;
import static com.torlatec.webrtcclient.Screens.open;
import static com.torlatec.webrtcclient.Screens.started;
import static com.torlatec.webrtcclient.Screens.tap;
import static com.torlatec.webrtcclient.Screens.text;
import static com.torlatec.webrtcclient.Screens.waitFor;
import static com.torlatec.webrtcclient.StandIns.going;
import static com.torlatec.webrtcclient.StandIns.meeting;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.StandIns;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import standin.Portal;
import standin.StandInServer;

/** Job 19: a meeting's recording played and transcribed; transcripts per record or per meeting. */
@RunWith(RobolectricTestRunner.class)
public class RecordVideoPlayActivityTest {
    private StandInServer server;
    private MyApplication app;
    /**
     * Local directory that stands as the playback server; setup points the playback_server_url
     * preference at it.
     */
    private File playback;
    private Portal.User user;

    @Before
    public void startServer() throws Exception {
        app = MyApplication.getInstance();
        server = StandIns.start(app);
        // The session's user is kept so a test can change its rights, such as mayTranscribe,
        // before it records.
        user = StandIns.session(server, "zhangwei", "secret1");
        // The playback server is none of the stand-in's: its recordings are files under this base.
        playback = new File(app.getCacheDir(), "playback");
        // commit writes the preference synchronously, so it is in place before any screen reads
        // it.
        app.getSharedPreferences(app.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("playback_server_url", "file://" + playback.getPath()).commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void recordingPlaysFromThePlaybackBaseAndIsTranscribedIntoItsTranscripts() throws Exception {
        JSONObject created = meeting();
        record(created, "大家好", "开始讨论");
        Conference meeting = going();
        RecordVideo record = meeting.getSlides().get(0);
        // The video is placed at the playback base plus "/play" plus the record's play id and
        // filled with 1024 zero bytes; its length comes only from the metadata registered next.
        File video = new File(playback.getPath() + "/play" + record.getPlayId());
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[1024]);
        // Registers 3000 ms as the file's duration, which the player must show as 00:00:03.
        ShadowMediaMetadataRetriever.addMetadata(video.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        Activity detail = open(new Intent(app, ConferenceDetailActivity.class).putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, meeting));
        // One record was made, so the detail screen counts one.
        assertEquals("1", text(detail, R.id.record_num_text));
        detail.findViewById(R.id.record_relative).performClick();
        Activity list = open(shadowOf(detail).getNextStartedActivity());
        ListView records = list.findViewById(R.id.record_video_listview);
        // ListView.performItemClick calls the item listener directly, which starts the play
        // screen.
        records.performItemClick(records, 0, 0);
        // The controller is kept so a configuration change can be applied to the same activity
        // later.
        ActivityController<RecordVideoPlayActivity> playing = Robolectric.buildActivity(RecordVideoPlayActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        Activity play = playing.get();
        idle();
        // A recording's size is read in KB: 256 KB a second.
        assertEquals(record.getDuration() * 256 + "K", text(play, R.id.video_size_text));

        // Tapping the size group starts playback; idling the main looper lets the player prepare
        // and enable the seek bar.
        tap(play, R.id.video_size_group);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(play.findViewById(R.id.vod_display_seekbar).isEnabled());
        assertEquals("00:00:03", text(play, R.id.vod_display_total_time));
        // Advancing the clock by the recording's three seconds plays it to the end, which brings
        // up the replay group.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, play.findViewById(R.id.replay_group).getVisibility());

        tap(play, R.id.sample_button);
        Intent sample = started(play);
        RecordVideo sampleRecord = (RecordVideo) sample.getSerializableExtra(BroadcastActions.extraSampleRecord);
        assertEquals("示例录制.mp4", sampleRecord.getName());
        // The sample's file is written at the playback base joined directly with its play id,
        // without the "/play" part used for the meeting record.
        Files.write(new File(playback.getPath() + sampleRecord.getPlayId()).toPath(), new byte[1024]);
        Activity sampleScreen = open(sample);
        tap(sampleScreen, R.id.video_size_group);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(sampleScreen.findViewById(R.id.vod_display_seekbar).isEnabled());

        tap(play, R.id.transfer_viewgroup);
        // The in-progress group shows first; the two spoken lines then arrive in the order they
        // were said.
        waitFor(() -> play.findViewById(R.id.transgering_group).getVisibility() == View.VISIBLE);
        ListView lines = play.findViewById(R.id.video_file_listview);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("大家好", ((VideoFileItem) lines.getAdapter().getItem(0)).getName());
        assertEquals(View.VISIBLE, play.findViewById(R.id.video_file_viewgroup).getVisibility());

        // Builds a landscape configuration by swapping the screen's width and height.
        Configuration land = new Configuration(play.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        land.screenWidthDp = land.screenHeightDp;
        land.screenHeightDp = play.getResources().getConfiguration().screenWidthDp;
        playing.configurationChange(land);
        // assertSame holds only if the activity handles the change itself instead of being
        // recreated.
        assertSame(play, playing.get());
        assertEquals(View.VISIBLE, play.findViewById(R.id.landscape_controller).getVisibility());
    }

    @Test
    public void transcriptsOfTheWholeMeetingHoldEveryRecordsLinesAndOfOneRecordOnlyItsOwn() throws Exception {
        JSONObject created = meeting();
        record(created, "第一段");
        record(created, "第二段", "第三段");
        // Asks for transcription of every record before polling any, so the requests can proceed
        // together.
        for (RecordVideo record : going().getSlides()) {
            answer(cb -> RecordApi.requestRecordTransfer(record, cb));
        }
        for (RecordVideo record : going().getSlides()) {
            // Polls each record's transcription status until it reads "transfered".
            waitFor(() -> "transfered".equals(status(record)));
        }
        Conference meeting = going();

        Activity detail = open(new Intent(app, ConferenceDetailActivity.class).putExtra(ConferenceFragment.CONFERENCE_DETAIL_ACTION, meeting));
        assertTrue(detail.findViewById(R.id.conf_file_relative).isEnabled());
        detail.findViewById(R.id.conf_file_relative).performClick();
        Activity whole = open(shadowOf(detail).getNextStartedActivity());
        ListView wholeLines = whole.findViewById(R.id.video_file_listview);
        // The whole meeting's transcript holds every record's lines: one from the first record
        // plus two from the second makes three.
        waitFor(() -> wholeLines.getAdapter().getCount() == 3);

        detail.findViewById(R.id.record_relative).performClick();
        Activity list = open(shadowOf(detail).getNextStartedActivity());
        // Child 1 is the second record, whose own transcript has just its two lines, starting with
        // the first one said.
        View second = ((ListView) list.findViewById(R.id.record_video_listview)).getChildAt(1);
        tap(second, R.id.record_text_img);
        Activity single = open(shadowOf(list).getNextStartedActivity());
        ListView lines = single.findViewById(R.id.video_file_listview);
        waitFor(() -> lines.getAdapter().getCount() == 2);
        assertEquals("第二段", ((VideoFileItem) lines.getAdapter().getItem(0)).getName());
    }

    @Test
    public void withoutTheTranscriptionServiceTheRecordOffersContactInsteadOfTranscription() throws Exception {
        // The right is withdrawn before the meeting is recorded, so the record is made by a user
        // who may not transcribe.
        user.mayTranscribe = false;
        record(meeting(), "大家好");
        Conference meeting = going();
        Activity play = open(new Intent(app, RecordVideoPlayActivity.class).putExtra("RECORDVIDEOBEAN", meeting.getSlides().get(0))
                .putExtra(BroadcastActions.extraConferenceBean, meeting));
        // Without the right, the group shown in place of transcription is visible and the
        // transcription control is gone.
        assertEquals(View.VISIBLE, play.findViewById(R.id.transfer_notopen_group).getVisibility());
        assertEquals(View.GONE, play.findViewById(R.id.transfer_viewgroup).getVisibility());
    }

    /** Records the meeting while its participants say the lines. */
    private void record(JSONObject meeting, String... said) throws Exception {
        answer(cb -> RecordApi.requestRecordStart(meeting.getString("id"), cb));
        for (String words : said) {
            // Each line must be accepted by the meeting, or the transcripts compared later would
            // be short.
            assertTrue(server.meetings().speak(meeting.getString("number"), "张伟", words));
        }
        answer(cb -> RecordApi.requestRecordEnd(meeting.getString("id"), cb));
    }

    private static String status(RecordVideo record) {
        try {
            // Any failure of the request or a missing field becomes an AssertionError, so a poll
            // fails the test at once instead of being retried.
            return answer(cb -> RecordApi.requestTransferResult(record, cb)).getJSONObject("data").getString("transferStatus");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
