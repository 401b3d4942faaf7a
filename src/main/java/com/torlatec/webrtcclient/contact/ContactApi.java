/*
 * Static wrappers for the contact requests, all sent through ApiClient.send with the shared tag
 * "ContactApi", so cancelRequests drops every pending one at once. Reads go through get with
 * method 0 and answer key "data". Changes use method 1, JSON bodies built by ApiClient.json from
 * alternating keys and values, and answer key null or "msg". Values placed in a URL pass through
 * encode before ApiClient.url fills the template, with the user token as the last argument.
 */
package com.torlatec.webrtcclient.contact;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.login.ApiClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lists and records reach onSuccess as data; changes give the whole answer, deleteMyFavorites
 * the msg alone. Failures give onFailure(msg).
 */
public class ContactApi {

    /**
     * Each request here carries this tag, and cancelRequests cancels by it; GroupApi and
     * ConferenceApi use their own tags and are not affected.
     */
    private static final String TAG = "ContactApi";

    /** data is {users, depts}; "" asks for the top level. */
    public static void getCompanyContacts(String deptId, ApiCallbacks.ApiCallback callback) {
        get(ApiClient.url(R.string.api_contact_dept, encode(deptId), ApiClient.token()), callback);
    }

    public static void getContactCompany(String key, ApiCallbacks.ApiCallback callback) {
        get(ApiClient.url(R.string.api_contact_company_search, encode(key), ApiClient.token()), callback);
    }

    /**
     * This search takes no key, so "" fills the key slot of the template.
     */
    public static void getCompanyCommonContacts(ApiCallbacks.ApiCallback callback) {
        get(ApiClient.url(R.string.api_company_usually_search, "", ApiClient.token()), callback);
    }

    public static void getPersonalContacts(String key, ApiCallbacks.ApiCallback callback) {
        get(ApiClient.url(R.string.api_curuser_getpersonalcontacts, encode(key), ApiClient.token()), callback);
    }

    public static void getMyFavoritesContacts(String key, ApiCallbacks.ApiCallback callback) {
        get(ApiClient.url(R.string.api_myfavorites, encode(key), ApiClient.token()), callback);
    }

    /** url: a complete search URL built by SearchActivity. */
    public static void search(String url, ApiCallbacks.ApiCallback callback) {
        get(url, callback);
    }

    public static void getContactInfoById(String id, ApiCallbacks.ApiCallback callback) {
        get(ApiClient.url(R.string.api_contact_info, encode(id), ApiClient.token()), callback);
    }

    public static void addPersonalContact(Contact contact, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_personal_contact_add, ApiClient.token()), personalContact(contact),
                ApiClient.checkedListener(callback, null), callback, TAG);
    }

    public static void editPersonalContact(Contact contact, ApiCallbacks.ApiCallback callback) {
        // The record id in the URL comes from getWechat, because the personal lists store a
        // contact's id in wechat.
        ApiClient.send(1, ApiClient.url(R.string.api_personal_contact_edit, encode(contact.getWechat()), ApiClient.token()),
                personalContact(contact), ApiClient.checkedListener(callback, null), callback, TAG);
    }

    public static void deletePersonalContact(String id, ApiCallbacks.ApiCallback callback) {
        // No body; the id travels only in the URL.
        ApiClient.send(1, ApiClient.url(R.string.api_personal_contact_delete, encode(id), ApiClient.token()), null,
                ApiClient.checkedListener(callback, null), callback, TAG);
    }

    public static void addMyFavorites(JSONArray ids, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_favorites_add, ApiClient.token()), ApiClient.json("ids", ids),
                ApiClient.checkedListener(callback, null), callback, TAG);
    }

    public static void deleteMyFavorites(JSONArray ids, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(1, ApiClient.url(R.string.api_favorites_delete, ApiClient.token()), ApiClient.json("ids", ids),
                ApiClient.checkedListener(callback, "msg"), callback, TAG);
    }

    public static void cancelRequests() {
        // Only requests tagged "ContactApi" on the application's queue are cancelled; a response
        // already delivered is not undone.
        MyApplication.getInstance().getStatisticsAgent().cancelAll(TAG);
    }

    private static void get(String url, ApiCallbacks.ApiCallback callback) {
        ApiClient.send(0, url, null, ApiClient.checkedListener(callback, "data"), callback, TAG);
    }

    /** The keys the personal lists read back (field mapping: see Contact). */
    private static JSONObject personalContact(Contact contact) {
        // The same field-to-key mapping serves both add and edit, so the two always send identical
        // key sets.
        return ApiClient.json("name", contact.getName(), "email", contact.getEmail(),
                "phone", contact.getPhoneNumber(), "number", contact.getDepartment(),
                "deptName", contact.getCompany(), "positionName", contact.getAvatar(),
                "address", contact.getPosition());
    }

    /**
     * Package-private so GroupApi can reuse it. URLEncoder turns a space into "+" and encodes
     * non-ASCII as UTF-8 bytes: "Li Wei" becomes "Li+Wei", "张" becomes "%E5%BC%A0".
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this branch only satisfies the checked exception and
            // would pass the raw value through.
            return value;
        }
    }
}
