/*
 * A mutable, serializable record for one contact. The same objects move between the list screens,
 * ContactAdapter and the API bodies, and between screens as intent extras, which is why it is
 * Serializable. equals is not overridden, so code matches contacts by comparing id strings, as
 * PhoneContactActivity does with wechat and phoneNumber. remark, note, deleted and hidden have
 * setters but no getters in this class. The boolean flags hold per-screen UI state and travel
 * along when the object is serialized.
 */
package com.torlatec.webrtcclient.contact;

import java.io.Serializable;

/**
 * Strings start as "" (personalId as "0": no personal entry), flags as false. Fields hold other
 * JSON keys: wechat = contact id, company = department name, department = VMR number, avatar =
 * position name, address = head image URL (account address on search and group screens),
 * position = first account's address, sortLetters = index letter (A-Z or "#").
 */
public class Contact implements Serializable {

    public enum ContactType {
        ptCompany
    }

    private String name = "";
    private String wechat = "";
    private String userId = "";
    private String personalId = "0";
    private String email = "";
    private String phoneNumber = "";
    private String phoneAccount = "";
    private String company = "";
    private String department = "";
    private String avatar = "";
    private String position = "";
    private String address = "";
    private String headImageUrl = "";
    private String remark = "";
    private String note = "";
    private String status = "";
    private String level = "";
    private String source = "";
    private String contactType = "";
    private String sortLetters = "";

    private boolean selected;
    private boolean starred;
    private boolean added;
    private boolean existed;
    private boolean enabled;
    private boolean verified;
    private boolean deleted;
    private boolean hidden;

    /**
     * Phone contacts fall back to the number here when the address book has no display name.
     */
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * For a phone contact this holds the cleaned number, and editPersonalContact puts this value
     * into the edit URL as the record id.
     */
    public String getWechat() {
        return wechat;
    }

    public void setWechat(String wechat) {
        this.wechat = wechat;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPersonalId() {
        return personalId;
    }

    public void setPersonalId(String personalId) {
        this.personalId = personalId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * PhoneContactActivity fills this with the same cleaned number as phoneNumber.
     */
    public String getPhoneAccount() {
        return phoneAccount;
    }

    public void setPhoneAccount(String phoneAccount) {
        this.phoneAccount = phoneAccount;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * ContactApi.personalContact sends this value under the key "number".
     */
    public String getDepartment() {
        return department;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    /**
     * ContactApi.personalContact sends this value under the key "positionName".
     */
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    /**
     * ContactApi.personalContact sends this value under the key "address".
     */
    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getHeadImageUrl() {
        return headImageUrl;
    }

    public void setHeadImageUrl(String headImageUrl) {
        this.headImageUrl = headImageUrl;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /**
     * PhoneContactActivity stores the string "2" here for every phone contact.
     */
    public String getContactType() {
        return contactType;
    }

    public void setContactType(String contactType) {
        this.contactType = contactType;
    }

    /**
     * ContactAdapter reads only the first character; PhoneContactActivity always stores a single
     * letter A-Z or "#".
     */
    public String getSortLetters() {
        return sortLetters;
    }

    public void setSortLetters(String sortLetters) {
        this.sortLetters = sortLetters;
    }

    /**
     * The selection mark in multi-select lists; PhoneContactActivity recomputes it from its
     * selected list instead of trusting the value carried in.
     */
    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * In PhoneContactActivity a starred row is an existing member: its tap is ignored and
     * ContactAdapter draws it grey.
     */
    public boolean isStarred() {
        return starred;
    }

    public void setStarred(boolean starred) {
        this.starred = starred;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }

    public boolean isExisted() {
        return existed;
    }

    public void setExisted(boolean existed) {
        this.existed = existed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }
}
