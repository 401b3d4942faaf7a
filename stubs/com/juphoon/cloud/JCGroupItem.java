/* Stand-in for the cloud RTC SDK's JCGroupItem. */
package com.juphoon.cloud;

public class JCGroupItem {

    public String groupId;
    /** 1 added, 2 updated, 3 removed since the version fetched from; 0 unchanged. */
    public int changeState;

    JCGroupItem(String groupId) {
        this.groupId = groupId;
    }
}
