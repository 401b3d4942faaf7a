/*
 * Holds the latest counters and media details for one direction of one audio or video stream,
 * filled from legacy WebRTC StatsReport objects. updateFromReceived and updateFromSent read keys
 * specific to their direction, updateBitrate reads the encoder's target bitrate, and all three
 * look values up by name through getStatValue.
 */
package com.pelmenix.webrtcsdk;

import android.text.TextUtils;

import org.webrtc.StatsReport;

public class StreamStat {


    public int packetsTotal = 0;
    public int packetsLost = 0;
    public int bytesTotal = 0;
    public float configuredbitrate = 0;
    public int delay = 0;
    public String resolution = "";
    public int frameRate = 0;
    public String codec = "";
    public double lastTimestamp = 0d;

    /**
     * Returns the value of the last entry named type, or an empty string when there is none.
     */
    public String getStatValue(StatsReport statsReport, String type) {
        String findType = "";
        for (StatsReport.Value v : statsReport.values) {
            if (v.name.equals(type)) {
                findType = v.value;

            }
        }
        return findType;
    }

    /**
     * Parses the value as a long and clamps it to Integer.MAX_VALUE so large cumulative counters
     * fit an int: "3000000000" becomes 2147483647. An empty or non-numeric value throws
     * NumberFormatException.
     */
    private static int parseCounter(String value) {
        return (int) Math.min(Long.parseLong(value), Integer.MAX_VALUE);
    }

    public void updateFromReceived(StatsReport statsReport) {
        // The report must carry packetsReceived, packetsLost and bytesReceived; a missing key
        // gives "" and Long.parseLong throws NumberFormatException.
        this.packetsTotal = parseCounter(getStatValue(statsReport, "packetsReceived"));
        this.packetsLost = parseCounter(getStatValue(statsReport, "packetsLost"));
        this.bytesTotal = parseCounter(getStatValue(statsReport, "bytesReceived"));
        // Resolution is set only when a received height is present, giving for example "640x480";
        // otherwise the previous value stays.
        if (!TextUtils.isEmpty(getStatValue(statsReport, "googFrameHeightReceived"))) {
            this.resolution = getStatValue(statsReport, "googFrameWidthReceived") + "x" + getStatValue(statsReport, "googFrameHeightReceived");
        }

        if (!TextUtils.isEmpty(getStatValue(statsReport, "googCodecName"))) {
            this.codec = getStatValue(statsReport, "googCodecName");
        }
        //decode time
        if (!TextUtils.isEmpty(getStatValue(statsReport, "googDecodeMs"))) {
            this.delay = Integer.valueOf(getStatValue(statsReport, "googDecodeMs"));
        }
        //frame rate
        if (!TextUtils.isEmpty(getStatValue(statsReport, "googFrameRateReceived"))) {
            this.frameRate = Integer.valueOf(getStatValue(statsReport, "googFrameRateReceived"));
        }
        this.lastTimestamp = statsReport.timestamp;
    }

    /**
     * Same shape as updateFromReceived but reads the sent keys, and here the resolution depends on
     * the sent width being present.
     */
    public void updateFromSent(StatsReport statsReport) {
        this.packetsTotal = parseCounter(getStatValue(statsReport, "packetsSent"));
        this.packetsLost = parseCounter(getStatValue(statsReport, "packetsLost"));
        this.bytesTotal = parseCounter(getStatValue(statsReport, "bytesSent"));

        if (!TextUtils.isEmpty(getStatValue(statsReport, "googFrameWidthSent"))) {
            this.resolution = getStatValue(statsReport, "googFrameWidthSent") + "x" + getStatValue(statsReport, "googFrameHeightSent");
        }
        if (!TextUtils.isEmpty(getStatValue(statsReport, "googCodecName"))) {
            this.codec = getStatValue(statsReport, "googCodecName");
        }
        //decode time
        if (!TextUtils.isEmpty(getStatValue(statsReport, "googDecodeMs"))) {
            this.delay = Integer.valueOf(getStatValue(statsReport, "googDecodeMs"));
        }
        //frame rate
        if (!TextUtils.isEmpty(getStatValue(statsReport, "googFrameRateSent"))) {
            this.frameRate = Integer.valueOf(getStatValue(statsReport, "googFrameRateSent"));
        }
        this.lastTimestamp = statsReport.timestamp;
    }

    /**
     * Divides googTargetEncBitrate by 1000, so "850000" gives 850.0. A missing key yields an empty
     * string, and Float.valueOf then throws NumberFormatException.
     */
    public void updateBitrate(StatsReport statsReport) {
        this.configuredbitrate = Float.valueOf(getStatValue(statsReport, "googTargetEncBitrate")) / 1000f;

    }
}
