/*
 * Stand-in for com.juphoon.cloud.JCGroupCallback of the cloud RTC SDK: the events of a JCGroup.
 * Each request's result comes with the cookie its call returned.
 */
package com.juphoon.cloud;

import java.util.List;

public interface JCGroupCallback {

    /** The groups that changed since the version asked for, and the list's new version. */
    void onFetchGroups(int cookie, boolean result, int reason, List<JCGroupItem> groups, long version, boolean more);

    /** A group and its members that changed since the version asked for, and its new version. */
    void onFetchGroupInfo(int cookie, boolean result, int reason, JCGroupItem group, List<JCGroupMember> members,
                          long version, boolean more);

    void onGroupListChange();

    void onGroupInfoChange(String groupId);

    void onCreateGroup(int cookie, boolean result, int reason, JCGroupItem group);

    void onUpdateGroup(int cookie, boolean result, int reason, String groupId);

    void onDissolve(int cookie, boolean result, int reason, String groupId);

    void onLeave(int cookie, boolean result, int reason, String groupId);

    void onDealMembers(int cookie, boolean result, int reason);
}
