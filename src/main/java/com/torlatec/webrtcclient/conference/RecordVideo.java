/*
 * Holds one conference recording's metadata, file list and upload state as a Serializable bean, so
 * it can travel in an Intent extra, as RecordVideoListAdapter passes it. Every field has an
 * initial value (empty string, zero, false, an empty list or TransferState.untransfer), so a fresh
 * object's getters return no null unless a setter was given null. The files list and transferState
 * are serialized with the record, which requires VideoFileItem to be Serializable as well.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 会议录像的实体（bean）
 */
public class RecordVideo implements Serializable {
    //录像和文件信息
    private String name = "";
    /**
     * RecordVideoListAdapter appends this after "/play" to build the path it tags on the
     * thumbnail.
     */
    private String playId= "";
    private long startTime = 0L;//开始时间
    private int duration = 0;//持续时间，秒
    private String thumbPath = "";
    private String thumbUrl = "";
    private long endTime=0L;//录音结束时间
    private long fileSize=0;//文件大小
    private String filePath= "";//文件路径
    private String url= "";//地址
    private String confId="";
    private int progress = 0;
    private String description ="";
    private boolean selected=false;//是否选中
    private boolean uploaded=false;
    private boolean local =false;//是否是本地视频录像
    private boolean encrypted=false;//是否加密
    private boolean downloaded=false;//视频是否以下载

    public ArrayList<VideoFileItem> getFiles() {
        // Returns the held list itself, so changes made through it change this record.
        return files;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setTransferState(TransferState transferState) {
        // RecordVideoListAdapter shows the record icon only when this is transfered.
        this.transferState = transferState;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public void setFiles(ArrayList<VideoFileItem> files) {
        // Keeps the given list reference as it is.
        this.files = files;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isUploaded() {
        return uploaded;
    }

    public TransferState getTransferState() {
        return transferState;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public void setUploaded(boolean uploaded) {
        this.uploaded = uploaded;
    }

    public boolean isSelected() {
        return selected;
    }

    public String getDescription() {
        return description;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setThumbPath(String thumbPath) {
        this.thumbPath = thumbPath;
    }

    public String getConfId() {
        return confId;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public int getProgress() {
        return progress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setPlayId(String playId) {
        this.playId = playId;
    }

    public String getThumbPath() {
        return thumbPath;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getName() {
        return name;
    }

    public String getPlayId() {
        return playId;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    //传输信息
    private String ownerId = "";
    private ArrayList<VideoFileItem> files = new ArrayList<>();
    /**
     * Starts as untransfer, which hides the record icon in RecordVideoListAdapter.
     */
    private TransferState transferState = TransferState.untransfer;

    /**
     * 录音录像的状态枚举类
     */
    public enum TransferState{
        /**
         * Java serializes enum values by name, so a renamed constant cannot be read back from a
         * record serialized earlier.
         */
        untransfer,transfering,transfered
    }

    /**
     * The record's "sid", which ConferenceJsonParser keeps in description. The transcript query
     * sends it to pick the recording.
     */
    public String getPlayIdUnused() {
        // Returns the description field, the same value as getDescription, not playId.
        return description;
    }
}
