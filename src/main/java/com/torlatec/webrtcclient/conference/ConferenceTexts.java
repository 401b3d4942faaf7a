/*
 * Serializable holder of three strings, each starting as an empty string rather than null, so a
 * getter returns null only if a setter stored it.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;

class ConferenceTexts implements Serializable {
    private String text1 = "";
    private String text2 = "";
    private String text3 = "";

    public ConferenceTexts() {
        super();
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText3(String text3) {
        this.text3 = text3;
    }

    public String getText3() {
        return text3;
    }
}
