/*
 * Serializable holder for one saved login, with a username, a password value and a storage id.
 */
package com.torlatec.webrtcclient.login;

import java.io.Serializable;

public class LoginHistoryItem implements Serializable {

    private int historyId;
    private String username;
    private String password;

    public LoginHistoryItem() {

    }

    /**
     * Leaves historyId at 0 until setHistoryId is called, so a freshly built item has no storage
     * row id yet.
     */
    public LoginHistoryItem(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public void setHistoryId(int id) {
        this.historyId = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getHistoryId() {
        return historyId;
    }

}
