/* Stand-in for the cloud RTC SDK's JCGroupMember. */
package com.juphoon.cloud;

public class JCGroupMember {

    public String userId;
    public String uid;
    public int changeState;
}
