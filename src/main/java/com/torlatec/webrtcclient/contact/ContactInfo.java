/*
 * Holds one person's profile and contact details as a serializable value object: a block of string
 * fields, a nested call-settings object, a nested personal VMR object and several display flags.
 * The constructor and reset() put every field into the same starting state, with strings empty
 * rather than null, status set to "new" and both nested objects freshly created, so every getter
 * returns a non-null value until a setter stores null. Getters and setters cover only part of the
 * fields; the rest are package-private and reached directly from within the contact package.
 */
package com.torlatec.webrtcclient.contact;

import com.torlatec.webrtcclient.myhomepage.PersonalVmr;
import com.torlatec.webrtcclient.p2pcall.UserInfo;

import java.io.Serializable;

/**
 * Serializing an instance also writes the objects held in callSettings and personalVmr, so those
 * objects must themselves be Serializable when they are not null.
 */
public class ContactInfo implements Serializable {
    /**
     * Fields carry no access modifier, so classes in the same package read and write them
     * directly, including those with no getter or setter here.
     */
    String contactId;
    String displayName;
    String phoneNumber;
    String email;
    String token;
    String company;
    String userId;
    String title;
    String remark;
    String avatarUrl;
    String sipAccount;
    String ipAddress;
    String mobile;
    String note;
    /**
     * Starts as "new" after construction and after reset(); it is the only string whose default is
     * not empty.
     */
    String status;
    String password;

    UserInfo callSettings;
    PersonalVmr personalVmr;
    String groupName;
    /**
     * Of the six flags, visible, enabled and notify start true, while selected, checked and
     * deleted start false.
     */
    boolean selected;
    boolean checked;
    boolean visible;
    boolean enabled;
    boolean notify;
    boolean deleted;

    public ContactInfo() {
        contactId = "";
        displayName = "";
        phoneNumber = "";
        email = "";
        token = "";
        company = "";
        userId = "";
        title = "";
        remark = "";
        avatarUrl = "";
        sipAccount = "";
        ipAddress = "";
        mobile = "";
        note = "";
        status = "new";
        password = "";
        callSettings = new UserInfo();
        personalVmr = new PersonalVmr();
        groupName = "";
        selected = false;
        checked = false;
        visible = true;
        enabled = true;
        notify = true;
        deleted = false;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * Setters store the argument as given, so passing null here makes later getPersonalVmr() calls
     * return null.
     */
    public void setPersonalVmr(PersonalVmr personalVmr) {
        this.personalVmr = personalVmr;
    }

    public void setCallSettings(UserInfo callSettings) {
        this.callSettings = callSettings;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * The session: data.JSESSIONID of the login answer, which every portal request sends as token.
     */
    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public UserInfo getCallSettings() {
        return callSettings;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public PersonalVmr getPersonalVmr() {
        return personalVmr;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCompany() {
        return company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The user's id from the profile; it is not the session.
     */
    public String getUserId() {
        return userId;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getTitle() {
        return title;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public String getRemark() {
        return remark;
    }

    public void setSipAccount(String sipAccount) {
        this.sipAccount = sipAccount;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSipAccount() {
        return sipAccount;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getMobile() {
        return mobile;
    }

    public String getNote() {
        return note;
    }
    /**
     * Restores exactly the constructor defaults, so a new field must be set in both places to keep
     * them equal. The nested objects are replaced with new instances, not cleared, so a reference
     * taken earlier from getCallSettings() or getPersonalVmr() keeps its old contents.
     */
    public void reset() {
        contactId = "";
        displayName = "";
        phoneNumber = "";
        email = "";
        token = "";
        company = "";
        userId = "";
        title = "";
        remark = "";
        avatarUrl = "";
        sipAccount = "";
        ipAddress = "";
        mobile = "";
        note = "";
        status = "new";
        password = "";
        callSettings = new UserInfo();
        personalVmr = new PersonalVmr();
        groupName = "";
        selected = false;
        checked = false;
        visible = true;
        enabled = true;
        notify = true;
        deleted = false;

    }
}
