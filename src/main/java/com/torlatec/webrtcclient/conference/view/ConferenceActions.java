/*
 * Declares the operations a conference screen offers its views: camera and microphone control,
 * leaving, participant-list display, video layout, chat, recording, screen sharing, and access to
 * the picked media and file paths.
 */
package com.torlatec.webrtcclient.conference.view;

import com.luck.picture.lib.entity.LocalMedia;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ConferenceActions {
    void toggleCamera();

    void switchCamera();

    void muteMicrophone();

    void unmuteMicrophone();

    void leaveConference();

    JSONObject getConferenceInfo();

    void inviteParticipant(String name, String email);

    void showParticipants();

    void hideParticipants();

    void setVideoLayout(int orientation);

    boolean isSpeakerOn();

    void sendChatMessage(String text);

    void startRecording();

    void stopShare();

    void startShare();

    ArrayList<LocalMedia> getSelectedMedia();

    ArrayList<String> getSelectedPaths();

    boolean isRecording();
}
