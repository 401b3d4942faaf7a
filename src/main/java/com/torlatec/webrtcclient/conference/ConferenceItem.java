/*
 * Stores one entry as nine plain fields behind two sets of accessors, one for a person's details
 * and one for a file entry that reuses the person fields. Because both sets write the same
 * storage, an item can only hold one kind of entry at a time.
 */
package com.torlatec.webrtcclient.conference;

import java.io.Serializable;

public class ConferenceItem  implements Serializable {
    private String role = "";
    private String name = "";
    private String address = "";
    private String company = "";
    private String title = "";
    private String email = "";
    private String phone = "";
    private String remark = "";
    /**
     * timestamp is the only numeric field; every other field is a String that starts empty.
     */
    private long timestamp = 0;

    public String getRole() {
        return this.role;
    }

    public void setTimestamp(long value) {
        this.timestamp = value;
    }

    public void setRole(String value) {
        this.role = value;
    }

    public String getName(){
        return this.name;
    }

    public void setName(String value){
        this.name = value;
    }

    public String getEmail(){
        return this.email;
    }

    public void setAddress(String value){
        this.address = value;
    }

    public long getTimestamp() {
        return this.timestamp;
    }
    public void setCompany(String value){
        this.company = value;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public void setEmail(String value){
        this.email = value;
    }

    public void setPhone(String value){
        this.phone = value;
    }

    public void setRemark(String value){
        this.remark = value;
    }

    /*
     * File names of the same values, as ConferenceJsonParser stores a "confFiles" entry: the id
     * in name, "createDatetime" in address, "modifyDatetime" in company, "filePath" in title,
     * "fileName" in email, "uploader" in phone, "confFileType" in remark and "size" in timestamp.
     */

    public String getFileId() {
        return this.name;
    }

    /**
     * Overwrites name: setName("A") then setId("7") makes getName and getFileId both return "7".
     */
    public void setId(String value) {
        this.name = value;
    }

    /**
     * Reads email, so it returns whatever setEmail or setFileName stored last.
     */
    public String getFileName() {
        return this.email;
    }

    public void setFileName(String value) {
        this.email = value;
    }

    /**
     * Reads timestamp, so getTimestamp and getFileSize always give the same number.
     */
    public long getFileSize() {
        return this.timestamp;
    }

    public void setSize(long value) {
        this.timestamp = value;
    }

    /**
     * Dates are stored as the strings given, not parsed into numbers.
     */
    public void setCreateTime(String value) {
        this.address = value;
    }

    public void setModifyTime(String value) {
        this.company = value;
    }

    public void setFilePath(String value) {
        this.title = value;
    }

    public void setUploader(String value) {
        this.phone = value;
    }

    public void setFileType(String value) {
        this.remark = value;
    }
}
