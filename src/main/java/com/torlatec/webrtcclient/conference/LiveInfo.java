/*
 * Holds the attributes of one live broadcast as a Serializable bean: its ids, cover image,
 * password, introduction text and images, content and pay category, replay flag, RTMP and HLS
 * addresses in standard and high definition, title, share URL, timestamps and live state. Every
 * field starts non-null (empty strings, an empty list, a fixed enum constant, zero times), so a
 * new instance can be read without null checks. LiveInfoParser fills it from JSON through the
 * setters, and MeetingHistoryFragment reads it back to build its share popup.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, so every field type must be serializable as well; String, ArrayList, long, boolean
 * and the enums used here all are.
 */
public class LiveInfo implements Serializable{
    private String id = "";
    private String conferenceId = "";

    private String imgUrl = "";
    private String password = "";
    private String introduce = "";
    /**
     * getIntroduceImgs returns this list itself, and the parser appends to it without clearing, so
     * filling the same instance twice accumulates entries.
     */
    private ArrayList<String> introduceImgs = new ArrayList<>();
    private ContentType contentType = ContentType.Conference;
    private PayType payType = PayType.Free;
    private boolean lookBack = false;

    private String rtmpSdUrl = "";
    private String rtmpHdUrl = "";
    private String hlsSdUrl = "";
    private String hlsHdUrl = "";

    private String title = "";
    private String url = "";

    /**
     * The two datetimes stay as raw strings. startTime and endTime are longs that
     * MeetingHistoryFragment treats as milliseconds when it works out a duration in minutes.
     */
    private String createDatetime = "";
    private String modifyDatetime = "";

    /**
     * Stays Live_UnStart until a parsed liveStatus code from 0 to 4 replaces it.
     */
    private Conference.LiveState liveStatus = Conference.LiveState.Live_UnStart;

    private long startTime = 0;
    private long endTime = 0;

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setLiveStatus(Conference.LiveState liveStatus) {
        this.liveStatus = liveStatus;
    }

    public void setContentType(ContentType contentType) {
        this.contentType = contentType;
    }

    public void setPayType(PayType payType) {
        this.payType = payType;
    }

    public void setCreateDatetime(String createDatetime) {
        this.createDatetime = createDatetime;
    }

    public void setLookBack(boolean lookBack) {
        this.lookBack = lookBack;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setModifyDatetime(String modifyDatetime) {
        this.modifyDatetime = modifyDatetime;
    }

    public Conference.LiveState getLiveStatus() {
        return liveStatus;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setConferenceId(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    public void setIntroduce(String introduce) {
        this.introduce = introduce;
    }

    public String getIntroduce() {
        return introduce;
    }

    public void setRtmpSdUrl(String rtmpSdUrl) {
        this.rtmpSdUrl = rtmpSdUrl;
    }

    /**
     * Raw ArrayList type over the live field: add() on the returned list changes this object's
     * state.
     */
    public ArrayList getIntroduceImgs() {
        return introduceImgs;
    }

    public void setRtmpHdUrl(String rtmpHdUrl) {
        this.rtmpHdUrl = rtmpHdUrl;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public void setHlsSdUrl(String hlsSdUrl) {
        this.hlsSdUrl = hlsSdUrl;
    }

    public PayType getPayType() {
        return payType;
    }

    public void setHlsHdUrl(String hlsHdUrl) {
        this.hlsHdUrl = hlsHdUrl;
    }

    public boolean isLookBack() {
        return lookBack;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * LiveInfoParser maps contentType codes 1 to 6 onto these constants in declaration order.
     * getTypeLabel uses the Other label as its fallback.
     */
    public enum ContentType{
        Conference,
        Training,
        Lecture,
        Release,
        BBS,
        Other
    }
    /**
     * LiveInfoParser maps payType code 0 to Free and code 1 to Pay.
     */
    public enum PayType{
        Free,Pay
    }
}
