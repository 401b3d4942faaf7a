/*
 * Turns conference JSON from the server into Conference objects and transcript JSON into
 * VideoFileItem lists, and forwards a call record to CallApi. parseConferences creates a fresh
 * Conference for each array element and hands it to fillConference. fillConference copies the
 * top-level fields first, then builds nested lists of attendees, rooms, files and recordings.
 * Several derived values read fields set earlier in the same pass, so the order of steps inside
 * fillConference matters. The signed-in user's id and status, read from the MyApplication
 * singleton, change some results. JSON errors are caught and printed rather than thrown, so
 * callers get partly filled data instead of an exception.
 */
package com.torlatec.webrtcclient.conference;

import static com.torlatec.webrtcclient.commonutils.AppHelper.hasJsonValue;
import static com.torlatec.webrtcclient.commonutils.AppHelper.isInvalidString;

import android.text.TextUtils;
import android.util.Log;

import com.torlatec.webrtcclient.commonutils.LogUtils;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.p2pcall.CallApi;
import com.torlatec.webrtcclient.p2pcall.CallSaveData;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceJsonParser {
    /**
     * Copies each recognised key of conferenceData onto meetingSession, which is changed in place
     * and also returned. Most keys are checked with hasJsonValue first, but some are read without
     * a check. A JSONException from any read ends the copy at that point, so later fields keep
     * whatever values the session already had.
     */
    private static Conference fillConference(JSONObject conferenceData, Conference meetingSession) {
        MyApplication myApp = MyApplication.getInstance();
        try {
            if (hasJsonValue(conferenceData, "live")) {
                meetingSession.setRecording(conferenceData.getBoolean("live"));
            }
            if (hasJsonValue(conferenceData, "liveStatus")) {
                // Maps the numeric live state: 0 unstarted, 1 living, 2 paused, 3 ended, 4
                // deleted. Any other value leaves the previous live state unchanged. Case 4 runs
                // on into default, which only breaks, so it has no extra effect.
                switch (conferenceData.getInt("liveStatus")) {
                    case 0:
                        meetingSession.setLiveState(Conference.LiveState.Live_UnStart);
                        break;
                    case 1:
                        meetingSession.setLiveState(Conference.LiveState.Living);
                        break;
                    case 2:
                        meetingSession.setLiveState(Conference.LiveState.Live_Pause);
                        break;
                    case 3:
                        meetingSession.setLiveState(Conference.LiveState.Live_End);
                        break;
                    case 4:
                        meetingSession.setLiveState(Conference.LiveState.Live_Deleted);
                    default:
                        break;
                }
            }
            if (hasJsonValue(conferenceData, "readed")) {
                meetingSession.setRecorded(conferenceData.getBoolean("readed"));
            }
            if (hasJsonValue(conferenceData, "modifyDatetime")) {
                meetingSession.setDuration(conferenceData.getLong("modifyDatetime"));
            }
            if (hasJsonValue(conferenceData, "id")) {
                meetingSession.setTitle(conferenceData.getString("id"));
            }

            if (hasJsonValue(conferenceData, "video")) {
                meetingSession.setNotify(conferenceData.getBoolean("video"));
            }

            // The same name string is stored as both summary and location.
            if (hasJsonValue(conferenceData, "name")) {
                meetingSession.setSummary(conferenceData.getString("name"));
                meetingSession.setLocation(conferenceData.getString("name"));
            }

            // The nested creator object gives name to dial-in, id to dial-out, deptName to room
            // code and phone to share code.
            if (hasJsonValue(conferenceData, "createuser")) {
                JSONObject createUser = conferenceData.getJSONObject("createuser");
                if (hasJsonValue(createUser, "name")) {
                    meetingSession.setDialIn(createUser.getString("name"));
                }
                if (hasJsonValue(createUser, "id")) {
                    meetingSession.setDialOut(createUser.getString("id"));
                }
                // Compares the signed-in user's id with the creator id just stored as dial-out,
                // and marks the session not visible on a match. A participant entry for the same
                // user later overwrites this with that entry's guest flag.
                if (MyApplication.getInstance().getUserInfo().getUserId().equals(meetingSession.getDialOut())) {
                    meetingSession.setVisible(false);
                }
                if (hasJsonValue(createUser, "deptName")) {
                    meetingSession.setRoomCode(createUser.getString("deptName"));
                }
                if (hasJsonValue(createUser, "phone")) {
                    meetingSession.setShareCode(createUser.getString("phone"));
                }
            }

            if (hasJsonValue(conferenceData, "number")) {
                meetingSession.setOrganizer(conferenceData.getString("number"));
            }
            // startTime goes into create time and createDatetime into start time. The endTime and
            // status calculations below read both, so these assignments have to come first.
            if (hasJsonValue(conferenceData, "startTime")) {
                meetingSession.setCreateTime(conferenceData.getLong("startTime"));
            }
            if (hasJsonValue(conferenceData, "createDatetime")) {
                meetingSession.setStartTime(conferenceData.getLong("createDatetime"));
            }
            if (hasJsonValue(conferenceData, "extractedCode")) {
                meetingSession.setMeetingTopic(conferenceData.getString("extractedCode"));
            }
            if (hasJsonValue(conferenceData, "record")) {
                meetingSession.setStarted(conferenceData.getBoolean("record"));
            }
            if (hasJsonValue(conferenceData, "endTime")) {
                // Stored as a length rather than an instant: endTime minus the value taken from
                // startTime above. For example, startTime 1,000,000 and endTime 4,600,000 give
                // 3,600,000 ms. If startTime is absent, the subtraction uses whatever create time
                // the session already held.
                meetingSession.setEndTime((conferenceData.getLong("endTime") - meetingSession.getCreateTime()));
            }

            if (hasJsonValue(conferenceData, "agenda")) {
                // Windows line endings are turned into "\n".
                meetingSession.setAgenda(conferenceData.getString("agenda").replace("\r\n", "\n"));
            }
            if (hasJsonValue(conferenceData, "duration")) {
                meetingSession.setParticipantCount(conferenceData.getInt("duration"));
            }
            if (hasJsonValue(conferenceData, "status")) {
                // One clock sample is shared by the status branches below; the ready branch still
                // reads the clock again for its own checks.
                long startTime = System.currentTimeMillis();
                switch (conferenceData.getInt("status")) {
                    // Ready: elapsed is create time minus now, which is negative once that time
                    // has passed. For users whose status is "new", capacity is the seconds since
                    // createDatetime if that is under a minute. Otherwise it is the seconds since
                    // modifyDatetime if that is under a minute, and otherwise -1. For example,
                    // createDatetime 45,000 ms ago gives 45.
                    case 1:
                        meetingSession.setStatus(Conference.ConferenceStatus.ready);
                        meetingSession.setElapsed(meetingSession.getCreateTime() - startTime);
                        if (myApp.getUserInfo().getStatus().equals("new")) {
                            if (System.currentTimeMillis() - meetingSession.getStartTime() < 60 * 1000) {
                                meetingSession.setCapacity((int) ((System.currentTimeMillis() - meetingSession.getStartTime()) / 1000));
                            } else if (System.currentTimeMillis() - meetingSession.getDuration() < 60 * 1000) {
                                meetingSession.setCapacity((int) ((System.currentTimeMillis() - meetingSession.getDuration()) / 1000));
                            } else {
                                meetingSession.setCapacity(-1);
                            }
                        }
                        break;
                    // Going: for users not marked "new", when the two creation timestamps differ
                    // by less than a minute, capacity is the seconds left until one minute after
                    // startTime. For example, startTime 20,000 ms ago gives (-20,000 + 60,000) /
                    // 1000 = 40. startTime is read here without a check, so a missing key throws
                    // and ends parsing.
                    case 2:
                        meetingSession.setStatus(Conference.ConferenceStatus.going);
                        if (!myApp.getUserInfo().getStatus().equals("new")) {
                            if (meetingSession.getCreateTime() - meetingSession.getStartTime() < 60 * 1000) {
                                meetingSession
                                        .setCapacity((int) ((conferenceData.getLong("startTime") + 60 * 1000 - startTime) / 1000));
                            }
                        }
                        break;
                    // Status 3 and 4 both map to end; 5 maps to cancel.
                    case 3:
                        meetingSession.setStatus(Conference.ConferenceStatus.end);
                        break;
                    case 4:
                        meetingSession.setStatus(Conference.ConferenceStatus.end);
                        break;
                    case 5:
                        meetingSession.setStatus(Conference.ConferenceStatus.cancel);
                        break;
                    // Prepare: for users not marked "new", capacity is the seconds until ten
                    // minutes before startTime. For example, startTime 900,000 ms ahead gives
                    // (900,000 - 600,000) / 1000 = 300. The value turns negative inside that
                    // ten-minute window.
                    case 6:
                        meetingSession.setStatus(Conference.ConferenceStatus.prepare);
                        if (!myApp.getUserInfo().getStatus().equals("new")) {
                            meetingSession
                                    .setCapacity((int) ((conferenceData.getLong("startTime") - startTime - 600 * 1000) / 1000));
                        }
                        break;
                    default:
                        break;
                }
            }
            // readyStatus is read only for prepare sessions, so it depends on the status switch
            // above having run first. The codes map as 1 accessible, 2 going, 3 waiting, and
            // anything else Unknown.
            if (Conference.ConferenceStatus.prepare.equals(meetingSession.getStatus())) {
                if (hasJsonValue(conferenceData, "readyStatus")) {
                    switch (conferenceData.getInt("readyStatus")) {
                        case 1:
                            meetingSession.setAccess(Conference.AccessLevel.Accessible);
                            break;
                        case 2:
                            meetingSession.setAccess(Conference.AccessLevel.Going);
                            break;
                        case 3:
                            meetingSession.setAccess(Conference.AccessLevel.Waiting);
                            break;
                        default:
                            meetingSession.setAccess(Conference.AccessLevel.Unknown);
                            break;
                    }
                }
            }

            // The type string is stored as the join URL.
            if (hasJsonValue(conferenceData, "type")) {
                meetingSession.setJoinUrl(conferenceData.getString("type"));
            }
            // Both pins default to empty strings, so the trim and comparisons below still have a
            // value when a key is missing.
            String guestPin = "";
            if (hasJsonValue(conferenceData, "guestPin")) {
                guestPin = conferenceData.getString("guestPin");
            }
            String pin = "";
            if (hasJsonValue(conferenceData, "pin")) {
                pin = conferenceData.getString("pin");
            }
            // When guestPin is blank or the literal text "null" and the signed-in user's status is
            // "old", the password is the host pin. Otherwise it is guestPin, even if that is
            // empty. For example, guestPin "" with status "new" leaves the password empty.
            if ((guestPin.trim().isEmpty() || guestPin.trim() == null || guestPin.trim().equals("null"))
                    && myApp.getUserInfo().getStatus().equals("old")) {
                meetingSession.setPassword(pin);
            } else {
                meetingSession.setPassword(guestPin);
            }
            // The meeting id is the pin in every case, or "" if the key is absent.
            meetingSession.setMeetingId(pin);
            if (hasJsonValue(conferenceData, "mcpin")) {
                meetingSession.setPin(conferenceData.getString("mcpin"));
            }
            if (hasJsonValue(conferenceData, "transactionNo")) {
                meetingSession.setVenue(conferenceData.getString("transactionNo"));
            }
            if (hasJsonValue(conferenceData, "mobile")) {
                meetingSession.setEnabled(conferenceData.getBoolean("mobile"));
            }

            // Attendees are rebuilt from scratch on each pass. Once this step is reached, the
            // session holds only the participants in this JSON, or an empty list when the key is
            // absent.
            ArrayList<Contact> attendees = new ArrayList<Contact>();
            if (hasJsonValue(conferenceData, "participants")) {
                JSONArray users = conferenceData.getJSONArray("participants");
                for (int c = 0; c < users.length(); c++) {
                    Contact attendee = new Contact();
                    JSONObject item = (JSONObject) users.get(c);
                    if (hasJsonValue(item, "name")) {
                        attendee.setName(item.getString("name"));
                    }
                    if (hasJsonValue(item, "id")) {
                        attendee.setWechat(item.getString("id"));
                    }

                    // Status "0" marks an attendee whose id passes isInvalidString, and "1" marks
                    // one without a usable id.
                    if (!isInvalidString(attendee.getWechat())) {
                        attendee.setStatus("0");
                    } else {
                        attendee.setStatus("1");
                    }
                    if (hasJsonValue(item, "email")) {
                        attendee.setEmail(item.getString("email"));
                    }
                    if (hasJsonValue(item, "phone")) {
                        attendee.setPhoneNumber(item.getString("phone"));
                    }

                    if (hasJsonValue(item, "imPhone")) {
                        attendee.setNote(item.getString("imPhone"));
                    }

                    if (hasJsonValue(item, "deptName")) {
                        attendee.setCompany(item.getString("deptName"));
                    }
                    if (hasJsonValue(item, "positions")) {
                        attendee.setAvatar(item.getString("positions"));
                    }

                    if (hasJsonValue(item, "guest")) {
                        attendee.setEnabled(item.getBoolean("guest"));
                    }

                    // Every attendee starts selected, and entries whose type is "recorder" are
                    // hidden. type, guest and id are read here without checks, so a participant
                    // missing any of them throws and ends parsing of the whole conference.
                    attendee.setSelected(true);
                    if ("recorder".equals(item.getString("type"))) {

                        attendee.setHidden(true);
                    }

                    attendee.setEnabled(item.getBoolean("guest"));

                    // Only the signed-in user's own entry supplies the conference user id, stored
                    // as subject. That entry also overrides the visibility set by the creator
                    // check, using its guest flag.
                    if (MyApplication.getInstance().getUserInfo().getUserId().equals(item.getString("id"))) {
                        meetingSession.setSubject(item.getString("conferenceUserId"));
                        meetingSession.setVisible(attendee.isEnabled());
                    }

                    // Only the first account is used: its address becomes position and its status
                    // becomes remark. Extra accounts are ignored, and an empty array leaves both
                    // fields unset.
                    if (hasJsonValue(item, "accounts")) {

                        JSONArray accounts = item.getJSONArray("accounts");
                        if (accounts.length() > 0) {
                            JSONObject account = (JSONObject) accounts.get(0);
                            if (hasJsonValue(account, "address")) {
                                attendee.setPosition(account.getString("address"));
                            }
                            if (hasJsonValue(account, "status")) {
                                attendee.setRemark(account.getString("status"));
                            }
                        }
                    }
                    // Compares each attendee with the dial-out id set from the creator object. A
                    // match is flagged deleted and inserted at index 0, so the creator leads the
                    // list; with several matches, the last one processed ends up first. Other
                    // attendees keep their JSON order.
                    if (meetingSession.getDialOut().equals(attendee.getWechat())) {
                        attendee.setDeleted(true);
                        attendees.add(0, attendee);
                    } else {
                        attendees.add(attendee);
                    }
                }
            }
            meetingSession.setInvitees(attendees);
            // Rooms from two sources go into one list: confRooms objects first, marked rtExisted,
            // then names from the comma-separated rooms string, marked rtAdded. The combined list
            // is stored through setFiles.
            ArrayList<ConferenceRoom> rooms = new ArrayList<ConferenceRoom>();
            if (hasJsonValue(conferenceData, "confRooms")) {
                JSONArray roomArray = conferenceData.getJSONArray("confRooms");
                for (int i = 0; i < roomArray.length(); i++) {
                    JSONObject item = (JSONObject) roomArray.get(i);
                    ConferenceRoom newRoom = new ConferenceRoom();
                    if (hasJsonValue(item, "name")) {
                        newRoom.setName(item.getString("name"));
                    }
                    if (hasJsonValue(item, "id")) {
                        newRoom.setRoomId(item.getString("id"));
                    }
                    newRoom.setState(ConferenceRoom.RoomState.rtExisted);
                    rooms.add(newRoom);
                }
            }
            if (hasJsonValue(conferenceData, "rooms")) {
                String newRooms = conferenceData.getString("rooms");
                // A blank rooms string, or the literal text "null", adds nothing. Otherwise each
                // comma-separated piece becomes one room; for example, "A,B" gives rooms A and B.
                // Pieces are not trimmed, so "A, B" gives a second room named " B".
                if (!TextUtils.isEmpty(newRooms) && !newRooms.equals("null") && !newRooms.equals(null)) {
                    String roomNames[] = newRooms.split(",");
                    for (int j = 0; j < roomNames.length; j++) {
                        ConferenceRoom newRoom = new ConferenceRoom();
                        newRoom.setName(roomNames[j]);
                        newRoom.setState(ConferenceRoom.RoomState.rtAdded);
                        rooms.add(newRoom);
                    }
                }
            }

            meetingSession.setFiles(rooms);
            // 获取文件列表
            ArrayList<ConferenceItem> confFileList = new ArrayList<>();
            if (hasJsonValue(conferenceData, "confFiles")) {

                JSONArray confFileArray = conferenceData.getJSONArray("confFiles");
                Log.d("confFileList", " confFileArray.size  " + confFileArray.toString());
                // Each file object becomes a ConferenceItem whose timestamp holds the size read as
                // a long. The list is stored through setMembers and is empty when the key is
                // absent.
                for (int i = 0; i < confFileArray.length(); i++) {
                    JSONObject confFileItem = (JSONObject) confFileArray.get(i);
                    ConferenceItem confFile = new ConferenceItem();
                    if (hasJsonValue(confFileItem, "id")) {
                        confFile.setName(confFileItem.getString("id"));
                    }
                    if (hasJsonValue(confFileItem, "createDatetime")) {
                        confFile.setAddress(confFileItem.getString("createDatetime"));
                    }
                    if (hasJsonValue(confFileItem, "modifyDatetime")) {
                        confFile.setCompany(confFileItem.getString("modifyDatetime"));
                    }
                    if (hasJsonValue(confFileItem, "filePath")) {
                        confFile.setTitle(confFileItem.getString("filePath"));
                    }
                    if (hasJsonValue(confFileItem, "fileName")) {
                        confFile.setEmail(confFileItem.getString("fileName"));
                    }
                    if (hasJsonValue(confFileItem, "uploader")) {
                        confFile.setPhone(confFileItem.getString("uploader"));
                    }
                    if (hasJsonValue(confFileItem, "pidPath")) {
                        confFile.setRole(confFileItem.getString("pidPath"));
                    }
                    if (hasJsonValue(confFileItem, "confFileType")) {
                        confFile.setRemark(confFileItem.getString("confFileType"));
                    }
                    if (hasJsonValue(confFileItem, "size")) {
                        confFileItem.getString("size");
                        confFile.setTimestamp(confFileItem.getLong("size"));
                    }
                    confFileList.add(confFile);
                }
            }

            meetingSession.setMembers(confFileList);
            Log.d("confFileList", " confFileList.size  " + confFileList.size());

            ArrayList<RecordVideo> recordVideoList = new ArrayList<>();
            if (hasJsonValue(conferenceData, "recordFiles")) {
                JSONArray recordFiles = conferenceData.getJSONArray("recordFiles");
                // Each recording first copies the conference-level name, id, startTime and
                // duration, then its own fields. All recordings of one conference therefore share
                // those four values.
                for (int i = 0; i < recordFiles.length(); i++) {
                    RecordVideo recordVideo = new RecordVideo();
                    if (hasJsonValue(conferenceData, "name")) {
                        recordVideo.setThumbUrl(conferenceData.getString("name"));
                    }
                    if (hasJsonValue(conferenceData, "id")) {
                        recordVideo.setConfId(conferenceData.getString("id"));
                    }
                    if (hasJsonValue(conferenceData, "startTime")) {
                        recordVideo.setEndTime(conferenceData.getLong("startTime"));
                    }
                    if (hasJsonValue(conferenceData, "duration")) {
                        recordVideo.setProgress(conferenceData.getInt("duration"));
                    }
                    JSONObject recordItem = (JSONObject) recordFiles.get(i);
                    if (hasJsonValue(recordItem, "fileName")) {
                        recordVideo.setName(recordItem.getString("fileName"));
                    }
                    if (hasJsonValue(recordItem, "downloadUrl")) {
                        recordVideo.setPlayId(recordItem.getString("downloadUrl"));
                    }
                    if (hasJsonValue(recordItem, "recordId")) {
                        recordVideo.setFilePath(recordItem.getString("recordId"));
                    }
                    if (hasJsonValue(recordItem, "size")) {
                        recordVideo.setStartTime(recordItem.getLong("size"));
                    }
                    if (hasJsonValue(recordItem, "duration")) {
                        recordVideo.setDuration(recordItem.getInt("duration"));
                    }
                    if (hasJsonValue(recordItem, "sid")) {
                        recordVideo.setDescription(recordItem.getString("sid"));
                    }
                    if (hasJsonValue(recordItem, "id")) {
                        recordVideo.setUrl(recordItem.getString("id"));
                    }
                    if (hasJsonValue(recordItem, "content")) {
                        recordVideo.setThumbPath(recordItem.getString("content"));
                    }
                    if (hasJsonValue(recordItem, "createDatetime")) {
                        recordVideo.setOwnerId(recordItem.getString("createDatetime"));
                    }
                    // The downloaded flag is derived from the content value read just above, so it
                    // has to stay after that read.
                    recordVideo.setDownloaded(!isInvalidString(recordVideo.getThumbPath().trim()));
                    if (hasJsonValue(recordItem, "fileCreateTime")) {
                        recordVideo.setFileSize(recordItem.getLong("fileCreateTime"));
                    }
                    if (hasJsonValue(recordItem, "transfer")) {
                        recordVideo.setUploaded(recordItem.getBoolean("transfer"));
                    }
                    if (hasJsonValue(recordItem, "downloadable")) {

                        recordVideo.setEncrypted(recordItem.getBoolean("downloadable"));
                    }
                    if (hasJsonValue(recordItem, "watchable")) {

                        recordVideo.setLocal(recordItem.getBoolean("watchable"));
                    }
                    // Only three transferStatus strings are recognised; any other string leaves
                    // the transfer state as the new RecordVideo had it. One "transfered" recording
                    // is enough to lock the whole conference.
                    if (hasJsonValue(recordItem, "transferStatus")) {
                        switch (recordItem.getString("transferStatus")) {
                            case "untransfer":
                                recordVideo.setTransferState(RecordVideo.TransferState.untransfer);
                                break;
                            case "transfering":
                                recordVideo.setTransferState(RecordVideo.TransferState.transfering);
                                break;
                            case "transfered":
                                recordVideo.setTransferState(RecordVideo.TransferState.transfered);
                                meetingSession.setLocked(true);
                                break;
                            default:
                                break;
                        }

                    }

                    recordVideoList.add(recordVideo);
                }
            }
            meetingSession.setSlides(recordVideoList);

            // The host, auto-call and notice booleans are mapped onto the session's allow flags.
            if (hasJsonValue(conferenceData, "hasHost")) {
                meetingSession.setAllowVideo(conferenceData.getBoolean("hasHost"));
            }
            if (hasJsonValue(conferenceData, "needHost")) {
                meetingSession.setAllowJoin(conferenceData.getBoolean("needHost"));
            }
            // "host" in any letter case selects host mode; any other string selects voicing.
            if (hasJsonValue(conferenceData, "communicationMode")) {
                if ("host".equalsIgnoreCase(conferenceData.getString("communicationMode"))) {
                    meetingSession.setMode(Conference.ParticipationMode.host);
                } else {
                    meetingSession.setMode(Conference.ParticipationMode.voicing);
                }
            }
            if (hasJsonValue(conferenceData, "needHost")) {
                meetingSession.setAllowJoin(conferenceData.getBoolean("needHost"));
            }
            if (hasJsonValue(conferenceData, "autoCall")) {
                meetingSession.setAllowChat(conferenceData.getBoolean("autoCall"));
            }
            if (hasJsonValue(conferenceData, "beforeNotice")) {
                meetingSession.setAllowShare(conferenceData.getBoolean("beforeNotice"));
            }

            // Unlike most keys, notices is read without a presence check. A missing key throws and
            // skips the notice, feedback and video steps that follow. Each array element is added
            // as a string, and the list is stored as tags.
            if (!isInvalidString(conferenceData.get("notices").toString())) {

                JSONArray noticesArray = conferenceData.getJSONArray("notices");
                ArrayList<String> notices = new ArrayList<String>();
                for (int j = 0; j < noticesArray.length(); j++) {
                    notices.add(noticesArray.getString(j));
                }
                meetingSession.setTags(notices);
            }

            if (hasJsonValue(conferenceData, "noticeFeedbacked")) {
                meetingSession.setAttendees(conferenceData.getInt("noticeFeedbacked"));
            }
            if (hasJsonValue(conferenceData, "noticeFeedbacks")) {
                meetingSession.setOnline(conferenceData.getInt("noticeFeedbacks"));
            }
            // The nested feedback object is parsed by ConferenceUserParser.fillUserFromJson into a
            // fresh ConferenceInfo, which is stored as the recurrence.
            if (conferenceData.has("noticeFeedback")) {

                if (!isInvalidString(conferenceData.get("noticeFeedback").toString())) {
                    ConferenceInfo ninfo = new ConferenceInfo();
                    ConferenceUserParser.fillUserFromJson(conferenceData.getJSONObject("noticeFeedback"), ninfo);
                    meetingSession.setRecurrence(ninfo);
                }
            }
            if (hasJsonValue(conferenceData, "video")) {
                meetingSession.setNotify(conferenceData.getBoolean("video"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return meetingSession;
    }

    /**
     * Builds one Conference per array element, and an empty array gives an empty list.
     * fillConference handles its own JSONExceptions, so a bad field does not drop an item. A
     * JSONException from reading the array itself ends the loop and returns the items gathered so
     * far. An element that is not an object raises ClassCastException, which this catch does not
     * handle.
     */
    public static ArrayList<Conference> parseConferences(JSONArray response) {
        ArrayList<Conference> sessions = new ArrayList<Conference>();
        try {
            for (int b = 0; b < response.length(); b++) {
                JSONObject item = (JSONObject) response.get(b);
                Conference session = new Conference();
                fillConference(item, session);
                sessions.add(session);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return sessions;
    }

    /**
     * Hands the call record to CallApi.saveCall and only logs the outcome, so the caller gets no
     * result or error signal. On success the response object's toString is logged; on failure only
     * a fixed message is logged.
     */
    public static void saveP2PCall(CallSaveData data) {
        CallApi.saveCall(data, new ApiCallbacks.ApiCallback() {
            @Override
            public void onSuccess(Object obj) {
                LogUtils.logDebug("saveP2PCall", "onSuccess  " + obj.toString());
            }

            @Override
            public void onFailure(String error) {
                LogUtils.logDebug("saveP2PCall", "onFailure  ");
            }
        });
    }

    /**
     * Maps each transcript object to a VideoFileItem: the onebest text becomes the name, bg a
     * long, seq the file type, and the ids and speaker go into the path, url and thumbnail fields.
     * The catch sits outside the loop, so the first JSONException stops processing. Only the
     * entries completed before it are returned, and an empty array returns an empty list.
     */
    public static ArrayList<VideoFileItem> parseTranscripts(JSONArray response) {
        ArrayList<VideoFileItem> transcripts = new ArrayList<VideoFileItem>();
        try {
            for (int b = 0; b < response.length(); b++) {
                JSONObject item = (JSONObject) response.get(b);
                VideoFileItem transcript = new VideoFileItem();
                if (hasJsonValue(item, "onebest")) {
                    transcript.setName(item.getString("onebest"));
                }
                if (hasJsonValue(item, "bg")) {
                    transcript.setBg(item.getLong("bg"));
                }
                if (hasJsonValue(item, "seq")) {
                    transcript.setFileType(item.getInt("seq"));
                }
                if (hasJsonValue(item, "recordId")) {
                    transcript.setFilePath(item.getString("recordId"));
                }
                if (hasJsonValue(item, "sid")) {
                    transcript.setFileUrl(item.getString("sid"));
                }
                if (hasJsonValue(item, "conferenceId")) {
                    transcript.setThumbnailPath(item.getString("conferenceId"));
                }
                if (hasJsonValue(item, "fileCreateTime")) {
                    transcript.setCreateTime(item.getLong("fileCreateTime"));
                }
                if (hasJsonValue(item, "speaker")) {
                    transcript.setThumbnailUrl(item.getString("speaker"));
                }
                transcripts.add(transcript);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return transcripts;
    }

}
