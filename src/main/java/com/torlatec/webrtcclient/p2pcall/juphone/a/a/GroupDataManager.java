package com.torlatec.webrtcclient.p2pcall.juphone.a.a;

import java.util.HashMap;
import java.util.Map;

/** Per cloud group id; dropped with the group or on logout. */
public class GroupDataManager {

    private static Map<String, Object> groupData = new HashMap<>();

    public static void clearGroupData(String groupId) {
        groupData.remove(groupId);
    }

    public static void clearAll() {
        groupData.clear();
    }
}
