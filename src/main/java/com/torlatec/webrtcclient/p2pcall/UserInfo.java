/*
 * Plain data holder for one call account: three string fields with getters and setters and no
 * other logic.
 */
package com.torlatec.webrtcclient.p2pcall;

import java.io.Serializable;

/** The p2p call account; userId is also the push alias. Serializable because ContactInfo is. */
public class UserInfo implements Serializable {

    /**
     * All three fields start as "" rather than null, so getters return non-null unless a setter
     * was passed null.
     */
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
