/* Stand-in for the cloud RTC SDK's JCGroupCallback; each result carries the cookie its call returned. */
package com.juphoon.cloud;

import java.util.List;

public interface JCGroupCallback {

    void onFetchGroups(int cookie, boolean result, int reason, List<JCGroupItem> groups, long version, boolean more);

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
