/*
 * Mutable holder for one sign-in's account, server address, session id, token, device id and login
 * type. The string fields start as "" rather than null, so a getter returns null only after its
 * setter was given null. Token, device id and login type have setters only, so this class offers
 * no way to read them back.
 */
package com.torlatec.webrtcclient.login;

/** Filled by WXEntryActivity from the WeChat token answer; WxAuthRequests reads the same names. */
public class LoginInfo {

    private String account = "";
    private String serverAddress = "";
    private String sessionId = "";
    private String token = "";
    private String deviceId = "";
    /**
     * Stays 0 until setLoginType is called.
     */
    private int loginType;

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLoginType(int loginType) {
        this.loginType = loginType;
    }
}
