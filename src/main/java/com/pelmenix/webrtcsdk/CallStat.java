/*
 * Holds four StreamStat objects, one for each of audio and video in the send and receive
 * directions; each is created with the CallStat, and its getter returns that same instance.
 */
package com.pelmenix.webrtcsdk;

public class CallStat {
    private final StreamStat audioSend = new StreamStat();
    private final StreamStat audioReceive = new StreamStat();
    private final StreamStat videoSend = new StreamStat();
    private final StreamStat videoReceive = new StreamStat();

    public StreamStat getAudioSend() {
        return audioSend;
    }

    public StreamStat getAudioReceive() {
        return audioReceive;
    }

    public StreamStat getVideoSend() {
        return videoSend;
    }

    public StreamStat getVideoReceive() {
        return videoReceive;
    }
}
