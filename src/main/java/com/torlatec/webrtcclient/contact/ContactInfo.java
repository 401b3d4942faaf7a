package com.torlatec.webrtcclient.contact;

import com.torlatec.webrtcclient.myhomepage.PersonalVmr;
import com.torlatec.webrtcclient.p2pcall.UserInfo;

import java.io.Serializable;

/**
 * Serializable contact record. All String fields start as "" rather than null and status starts as
 * "new". Serializing an instance also serializes the UserInfo and PersonalVmr it holds, so both of
 * those types must be Serializable too.
 */
public class ContactInfo implements Serializable {
    String contactId;
    String displayName;
    String phoneNumber;
    String email;
    String address;
    String company;
    String department;
    String title;
    String remark;
    String avatarUrl;
    String sipAccount;
    String ipAddress;
    String mobile;
    String note;
    String status;

    UserInfo callSettings;
    PersonalVmr userInfo;
    String groupName;
    boolean selected;
    boolean checked;
    boolean visible;
    boolean enabled;
    boolean notify;
    boolean deleted;

    /**
     * These defaults must stay identical to the ones in reset(), which repeats them field by
     * field.
     */
    public ContactInfo() {
        contactId = "";
        displayName = "";
        phoneNumber = "";
        email = "";
        address = "";
        company = "";
        department = "";
        title = "";
        remark = "";
        avatarUrl = "";
        sipAccount = "";
        ipAddress = "";
        mobile = "";
        note = "";
        status = "new";
        callSettings = new UserInfo();
        userInfo = new PersonalVmr();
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
     * Setters store the argument exactly as given, including null. The non-null defaults set by
     * the constructor therefore hold only until a setter is called.
     */
    public void setUserInfo(PersonalVmr userInfo) {
        this.userInfo = userInfo;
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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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

    public PersonalVmr getUserInfo() {
        return userInfo;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public String getCompany() {
        return company;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDepartment() {
        return department;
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
     * Restores every field to the constructor defaults. The nested UserInfo and PersonalVmr are
     * replaced with new objects rather than cleared, so any other holder of the old objects keeps
     * its data.
     */
    public void reset() {
        contactId = "";
        displayName = "";
        phoneNumber = "";
        email = "";
        address = "";
        company = "";
        department = "";
        title = "";
        remark = "";
        avatarUrl = "";
        sipAccount = "";
        ipAddress = "";
        mobile = "";
        note = "";
        status = "new";
        callSettings = new UserInfo();
        userInfo = new PersonalVmr();
        groupName = "";
        selected = false;
        checked = false;
        visible = true;
        enabled = true;
        notify = true;
        deleted = false;

    }
}
