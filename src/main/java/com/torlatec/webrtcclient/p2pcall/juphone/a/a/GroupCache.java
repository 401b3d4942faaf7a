package com.torlatec.webrtcclient.p2pcall.juphone.a.a;

import com.juphoon.cloud.JCGroupItem;
import com.juphoon.cloud.JCGroupMember;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Fetches ask for changes since the stored version, so a cleared cache starts from 0. */
public class GroupCache {

    /** Of the last successful group list fetch. */
    public static long lastGroupVersion = 0;
    public static List<JCGroupItem> groupItems = new ArrayList<>();
    public static Map<String, List<JCGroupMember>> groupMembers = new HashMap<>();
    public static Map<String, String> groupExtras = new HashMap<>();
    private static Map<String, Long> groupVersions = new HashMap<>();

    /** 0 if the group's info was never fetched. */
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
