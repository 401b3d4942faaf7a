package com.torlatec.webrtcclient.p2pcall.juphone.a.a;

import com.juphoon.cloud.JCGroupItem;
import com.juphoon.cloud.JCGroupMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's cloud groups as CloudManager has fetched them. Fetches are incremental: each asks
 * for the changes since the version stored here, so a cleared cache starts again from version 0.
 */
public class GroupCache {

    /**
     * Version of the last successful group list fetch.
     */
    public static long lastGroupVersion = 0;
    public static List<JCGroupItem> groupItems = new ArrayList<>();
    /**
     * Members by group id.
     */
    public static Map<String, List<JCGroupMember>> groupMembers = new HashMap<>();
    /**
     * Extra properties by group id.
     */
    public static Map<String, String> groupExtras = new HashMap<>();
    private static Map<String, Long> groupVersions = new HashMap<>();

    /**
     * Version of the group's last successful info fetch, 0 if it was never fetched.
     */
    public static long getGroupVersion(String groupId) {
        Long version = groupVersions.get(groupId);
        return version == null ? 0 : version;
    }

    public static void setGroupVersion(String groupId, long version) {
        groupVersions.put(groupId, version);
    }

    public static void clear() {
        lastGroupVersion = 0;
        groupItems.clear();
        groupMembers.clear();
        groupExtras.clear();
        groupVersions.clear();
    }
}
