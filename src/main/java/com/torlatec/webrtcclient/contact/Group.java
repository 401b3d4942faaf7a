/*
 * An immutable value for one contact group: its name, member count and id are set once in the
 * constructor and only read afterwards, for example by GroupAdapter.
 */
package com.torlatec.webrtcclient.contact;

public class Group {

    private String name;
    private int memberCount;
    private String id;

    public Group(String name, int memberCount, String id) {
        this.name = name;
        this.memberCount = memberCount;
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public String getId() {
        return id;
    }
}
