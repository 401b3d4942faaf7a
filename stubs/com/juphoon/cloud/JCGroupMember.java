/*
 * Stand-in for com.juphoon.cloud.JCGroupMember of the cloud RTC SDK: a group member as a fetch
 * reports it.
 */
package com.juphoon.cloud;

public class JCGroupMember {

    public String userId;
    /** The member's id inside the service. */
    public String uid;
    /** 1 added, 2 updated, 3 removed since the version fetched from; 0 unchanged. */
    public int changeState;
}
