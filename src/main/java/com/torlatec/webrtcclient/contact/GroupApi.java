package com.torlatec.webrtcclient.contact;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.login.ApiClient;

import org.json.JSONArray;

/**
 * The list and a group reach onSuccess as data; saveGroup gives the whole answer, the other
 * changes the msg alone. Failures give onFailure(msg).
 */
public class GroupApi {

    private static final String TAG = "GroupApi";

    /** Groups whose names contain name. */
    public static void getGroupContacts(String name, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(0, ApiClient.url(R.string.api_group, ContactApi.encode(name), ApiClient.token()), null,
                ApiClient.checkedListener(callback, "data"), callback, TAG);
    }

    public static void getGroupById(String id, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(0, ApiClient.url(R.string.api_group_detail, ContactApi.encode(id), ApiClient.token()), null,
                ApiClient.checkedListener(callback, "data"), callback, TAG);
    }

    /**
     * groupId "" creates a group. Each member is {userId, source} or {name, email, phone, deptName}.
     */
    public static void saveGroup(String name, JSONArray members, String groupId, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_group_save, ApiClient.token()),
                ApiClient.json("id", groupId, "name", name, "userGroupDetails", members),
                ApiClient.checkedListener(callback, null), callback, TAG);
    }

    public static void renameGroup(String name, String groupId, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_group_rename, ContactApi.encode(groupId), ApiClient.token()),
                ApiClient.json("name", name), ApiClient.checkedListener(callback, "msg"), callback, TAG);
    }

    /** memberId: the member's entry in the group. */
    public static void removeGroupMember(String groupId, String memberId, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_group_member_delete, ContactApi.encode(groupId),
                ContactApi.encode(memberId), ApiClient.token()), null, ApiClient.checkedListener(callback, "msg"), callback, TAG);
    }

    public static void deleteGroup(String id, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_group_delete, ContactApi.encode(id), ApiClient.token()), null,
                ApiClient.checkedListener(callback, "msg"), callback, TAG);
    }
}
