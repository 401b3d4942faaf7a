/* Stand-in for the cloud RTC SDK's JCGroupMember. */
package com.juphoon.cloud;

public class JCGroupMember {

    public String userId;
    /** The id inside the service. */
    public String uid;
    /** 1 added, 2 updated, 3 removed since the version fetched from; 0 unchanged. */
    public int changeState;
}
