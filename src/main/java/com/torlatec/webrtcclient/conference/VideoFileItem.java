/*
 * Holds one recorded video file's name, type, paths, URLs, creation time and bg value as a
 * Serializable bean, which lets it be serialized inside a RecordVideo's files list.
 * VideoFileListAdapter reads name, createTime and bg to fill each row.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;

/**
 * 录制视频文件（录音录像的视频）的实体
 */
public class VideoFileItem  implements Serializable{
    private String name = "";
    /**
     * VideoFileListAdapter adds bg to createTime in display mode 1, and divides it by 1000 before
     * formatHms in mode 2.
     */
    private long bg = 0;// 时间段（视频时长）
    private int fileType = 0;// 格式
    private String filePath = "";//视频文件路径
    private String fileUrl = "";//视频文件url
    private String thumbnailPath = "";
    private String thumbnailUrl = "";
    /**
     * Added to bg before formatting in display mode 1 and in the second log line.
     */
    private long createTime = 0;//创建时间

    public long getCreateTime() {
        return createTime;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setBg(long bg) {
        this.bg = bg;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getBg() {
        return bg;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getFileType() {
        return fileType;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
