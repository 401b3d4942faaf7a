package com.pelmenix.webrtcsdk;

public class EnumUtils {
    /**
     * Conference layouts, named after the server's view names: LAYOUT_MODE_1_7 is view "1:7"
     * (one large speaker and up to seven small ones).
     */
    public enum LAYOUT_MODE {
        LAYOUT_MODE_1_0,
        LAYOUT_MODE_4_0,
        LAYOUT_MODE_1_7,
        LAYOUT_MODE_1_21
    }
}
