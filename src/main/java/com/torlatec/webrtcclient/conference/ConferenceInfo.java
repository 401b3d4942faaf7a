/*
 * A serializable holder for one meeting's text attributes. It exposes setters only, so values are
 * written in one place and the object is then passed on whole. Every field starts as an empty
 * string, so a key that is never set reads as "" rather than null; a setter called with null still
 * stores null.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;

/** ConferenceUserParser maps the JSON keys to fields. Conference holds one: keep Serializable. */
public class ConferenceInfo implements Serializable {
    private String name = "";
    private String creator = "";
    private String description = "";
    private String location = "";
    private String number = "";
    private String password = "";
    private String avatar = "";
    private String subject = "";
    /**
     * The start and end times are stored as the strings given; nothing here parses them or checks
     * their format or order.
     */
    private String startTime = "";
    private String endTime = "";
    private String host = "";
    private String status = "";
    private String url = "";
    private String extra = "";

    public void setName(String name) {
        this.name = name;
    }

    public void setCreator(String creator) {
        this.creator = creator;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
