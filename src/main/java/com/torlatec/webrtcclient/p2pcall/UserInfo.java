package com.torlatec.webrtcclient.p2pcall;

import java.io.Serializable;

/**
 * The account the app registers with the WebRTC SDK for p2p calls, kept in ContactInfo's call
 * settings. userId also serves as the push alias. Fields start as empty strings, like the other
 * user records, and are Serializable because ContactInfo is.
 */
public class UserInfo implements Serializable {

    private String userId = "";
    private String jcId = "";
    private String displayName = "";

    public UserInfo() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getJcId() {
        return jcId;
    }

    public void setJcId(String jcId) {
        this.jcId = jcId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
