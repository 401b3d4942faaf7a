/*
 * Holds a personal meeting room's id, number, PIN, name and guest PIN as strings, each of which
 * reads as "" until set. The class implements Serializable so that it can travel as an Intent
 * extra, as it does when MyHomePageFragment opens CloudRoomActivity.
 */
package com.torlatec.webrtcclient.myhomepage;

import java.io.Serializable;

/**
 * 个人云会议室对象
 */

public class PersonalVmr implements Serializable {

    String id = "";
    String number = "";
    String pin = "";
    String name = "";
    String guestPin = "";

    public String getGuestPin() {
        return this.guestPin;
    }

    public void setGuestPin(String guestPin) {
        this.guestPin = guestPin;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return this.number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getPin() {
        return this.pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
