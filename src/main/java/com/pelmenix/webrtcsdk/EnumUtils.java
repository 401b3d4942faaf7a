package com.pelmenix.webrtcsdk;

public class EnumUtils {
    /** Named after the server's views: LAYOUT_MODE_1_7 is view "1:7". */
    public enum LAYOUT_MODE {
        LAYOUT_MODE_1_0,
        LAYOUT_MODE_4_0,
        LAYOUT_MODE_1_7,
        LAYOUT_MODE_1_21
    }
}
