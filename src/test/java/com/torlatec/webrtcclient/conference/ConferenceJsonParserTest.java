/*
 * Checks how ConferenceJsonParser and LiveInfoParser turn portal JSON into Conference, LiveInfo
 * and VideoFileItem objects, under Robolectric so the Android org.json classes work. Each test
 * builds JSON text, passes it to one static parse method and asserts the getters. The assertions
 * fix which JSON key lands in which getter, and that is often not the key the getter's name
 * suggests, so these mappings are the reference when either side changes.
 */
package com.torlatec.webrtcclient.conference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConferenceJsonParserTest {

    /**
     * A meeting whose lists all have entries: two participants, one confRooms entry plus two
     * comma-separated names in rooms, one conference file and one record file. In the text block
     * \\r\\n becomes the JSON escape for CR LF, so the parsed agenda starts with a CR LF pair.
     */
    private static final String FULL_MEETING = """
            {"id":"m-1","name":"Weekly","number":"8001","startTime":1700000000000,
             "endTime":1700003600000,"createDatetime":1699990000000,"modifyDatetime":1699995000000,
             "duration":60,"status":2,"type":"common","pin":"1111","guestPin":"2222","mcpin":"3333",
             "extractedCode":"X7","agenda":"a\\r\\nb","transactionNo":"T1","mobile":true,"video":true,
             "record":true,"live":true,"liveStatus":1,"readed":true,"communicationMode":"host",
             "createuser":{"name":"Ann","id":"u-ann","deptName":"R&D","phone":"123"},
             "participants":[
              {"name":"Bob","id":"u-bob","email":"b@x","phone":"5","guest":true,"type":"user",
               "accounts":[{"address":"bob@conf","status":"online"}]},
              {"name":"Ann","id":"u-ann","guest":false,"type":"user","accounts":[]}],
             "confRooms":[{"id":"r1","name":"Room 1"}],"rooms":"Hall,Lab",
             "confFiles":[{"id":"f1","fileName":"doc.pdf","pidPath":"pid1","size":2048}],
             "recordFiles":[{"id":"rec1","recordId":"R9","sid":"S9","fileName":"part1.mp4",
              "downloadUrl":"/v/1","duration":90,"transfer":true,"transferStatus":"transfered"}],
             "notices":["email"],"noticeFeedback":{"id":"nf","name":"Bob","status":"1"}}""";

    @Test
    public void fullMeetingFillsTheFieldsTheScreensRead() throws Exception {
        // The object is wrapped in brackets because parseConferences takes a JSONArray and returns
        // one Conference per element.
        ArrayList<Conference> meetings = ConferenceJsonParser.parseConferences(new JSONArray("[" + FULL_MEETING + "]"));
        assertEquals(1, meetings.size());
        Conference meeting = meetings.get(0);

        // The mapping asserted here: id to title, name to location, number to organizer, guestPin
        // to password, pin to meetingId, mcpin to pin, and extractedCode to meetingTopic.
        // InMeetingJobsTest relies on getMeetingId being the host PIN and getPassword the guest
        // PIN.
        assertEquals("m-1", meeting.getTitle());
        assertEquals("Weekly", meeting.getLocation());
        assertEquals("8001", meeting.getOrganizer());
        assertEquals("2222", meeting.getPassword());
        assertEquals("1111", meeting.getMeetingId());
        assertEquals("3333", meeting.getPin());
        assertEquals("X7", meeting.getMeetingTopic());
        // A status of 2 gives going.
        assertEquals(Conference.ConferenceStatus.going, meeting.getStatus());
        // getCreateTime holds startTime, not createDatetime.
        assertEquals(1700000000000L, meeting.getCreateTime());
        // The end time is kept as a length, endTime minus startTime: 1700003600000 - 1700000000000
        // = 3600000, one hour in milliseconds.
        assertEquals(3600000L, meeting.getEndTime());
        // getParticipantCount holds the duration value of 60, not the size of the two-entry
        // participants array.
        assertEquals(60, meeting.getParticipantCount());
        // The CR of the CR LF pair is dropped, which leaves a plain newline.
        assertEquals("a\nb", meeting.getAgenda());
        // getDialOut carries the id of createuser.
        assertEquals("u-ann", meeting.getDialOut());
        assertTrue(meeting.isRecording());
        // A liveStatus of 1 maps to Living. The live test below shows that 2 maps to Live_Pause,
        // and the defaults test shows that a missing key gives Live_UnStart.
        assertEquals(Conference.LiveState.Living, meeting.getLiveState());

        // Invitees come out in the reverse of the participants array order: the array's second
        // entry comes first.
        assertEquals("Ann", meeting.getInvitees().get(0).getName());
        assertEquals("Bob", meeting.getInvitees().get(1).getName());

        // Rooms from confRooms exist on the server; names from "rooms" are added ones.
        assertEquals(3, meeting.getFiles().size());
        // getFiles holds rooms. Index 0 is the confRooms entry with id r1, and indexes 1 and 2
        // come from splitting "Hall,Lab" on the comma, so 1 + 2 = 3 rooms.
        assertEquals("r1", meeting.getFiles().get(0).getRoomId());
        assertEquals(ConferenceRoom.RoomState.rtAdded, meeting.getFiles().get(2).getState());

        // getMembers holds the confFiles entries, and the size is kept as a long.
        assertEquals("doc.pdf", meeting.getMembers().get(0).getFileName());
        assertEquals(2048L, meeting.getMembers().get(0).getFileSize());

        // getSlides holds the record files. Each one takes the meeting's id as its confId and sid
        // as its play id, and the transferStatus text maps onto the TransferState enum.
        RecordVideo record = meeting.getSlides().get(0);
        assertEquals("m-1", record.getConfId());
        assertEquals("S9", record.getPlayIdUnused());
        assertEquals(RecordVideo.TransferState.transfered, record.getTransferState());
        // This meeting ends up locked, while the minimal meeting below is left unlocked.
        assertTrue(meeting.isLocked());
    }

    @Test
    public void meetingWithoutOptionalKeysKeepsTheDefaults() throws Exception {
        // Only id and an empty notices array are given. Every other getter must fall back to its
        // default: status going, empty strings for the PINs, empty lists, unlocked, and
        // Live_UnStart.
        Conference meeting = ConferenceJsonParser.parseConferences(
                new JSONArray("[{\"id\":\"m-2\",\"notices\":[]}]")).get(0);
        assertEquals("m-2", meeting.getTitle());
        assertEquals(Conference.ConferenceStatus.going, meeting.getStatus());
        assertEquals("", meeting.getMeetingId());
        assertEquals("", meeting.getPassword());
        assertTrue(meeting.getInvitees().isEmpty());
        assertTrue(meeting.getFiles().isEmpty());
        assertTrue(meeting.getSlides().isEmpty());
        assertFalse(meeting.isLocked());
        assertEquals(Conference.LiveState.Live_UnStart, meeting.getLiveState());
    }

    @Test
    public void liveWithoutAContentTypeStillTakesTheOtherFields() throws Exception {
        // The JSON has no content type key, yet parse still fills payType, url, title, startTime
        // and liveStatus, so the missing key must not stop the rest. parse takes the object to
        // fill as its second argument, and the object it returns is the one checked.
        LiveInfo live = LiveInfoParser.parse(new JSONObject("{\"payType\":1,\"url\":\"http://h/w\",\"title\":\"Launch\","
                + "\"startTime\":1700000000000,\"liveStatus\":2}"), new LiveInfo());
        // A payType of 1 maps to Pay, and a liveStatus of 2 maps to Live_Pause.
        assertEquals(LiveInfo.PayType.Pay, live.getPayType());
        assertEquals("http://h/w", live.getUrl());
        assertEquals("Launch", live.getTitle());
        assertEquals(1700000000000L, live.getStartTime());
        assertEquals(Conference.LiveState.Live_Pause, live.getLiveStatus());
    }

    @Test
    public void transcriptsKeepTextOffsetAndPagingCursor() throws Exception {
        // Each element becomes one VideoFileItem. onebest is the text and goes to name, bg is the
        // offset and is kept as a long, and seq is the paging cursor and goes to fileType.
        ArrayList<VideoFileItem> items = ConferenceJsonParser.parseTranscripts(
                new JSONArray("[{\"onebest\":\"hello\",\"bg\":1500,\"seq\":7},{\"onebest\":\"bye\"}]"));
        assertEquals(2, items.size());
        assertEquals("hello", items.get(0).getName());
        assertEquals(1500L, items.get(0).getBg());
        assertEquals(7, items.get(0).getFileType());
        // The second element has no seq, so fileType falls back to 0. Its bg is also absent but is
        // not checked.
        assertEquals(0, items.get(1).getFileType());
    }
}
