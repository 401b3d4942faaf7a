package com.torlatec.webrtcclient.myhomepage;

import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.login.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/** Results come back only through the callback, which may be null. */
public class ApiRequests {

    /** onSuccess gets the user object. */
    public static void getCurrentUserInfo(ApiCallbacks.ApiCallback callback) {
        send(0, R.string.api_curuser_info, null, "data", callback, "apiGetCurrUserInfo");
    }

    /**
     * Under the names getCurrentUserInfo reads: department = id, company = name, title = email,
     * ipAddress = phone, mobile = nickname.
     */
    public static void changeUserInfo(ContactInfo userInfo, ApiCallbacks.ApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", userInfo.getUserId());
            json.put("name", userInfo.getCompany());
            json.put("email", userInfo.getTitle());
            json.put("phone", userInfo.getIpAddress());
            json.put("displayName", userInfo.getMobile());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(1, R.string.api_change_userinfo, json, "msg", callback, "apiChangeUserInfo");
    }

    /** Saves the name (isName) or the host and guest PINs. */
    public static void changePersonalVmrInfo(PersonalVmr vmr, boolean isName, ApiCallbacks.ApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("id", vmr.getId());
            json.put("number", vmr.getNumber());
            if (isName) {
                json.put("name", vmr.getName());
            } else {
                json.put("pin", vmr.getPin());
                json.put("guestPin", vmr.getGuestPin());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(1, R.string.api_change_personalvmr, json, "msg", callback, "apiChangePersonalVMRInfo");
    }

    /** deviceInfo describes the app, system and phone. */
    public static void submitFeedback(ContactInfo user, String deviceInfo, String content, ApiCallbacks.ApiCallback callback) {
        JSONObject json = new JSONObject();
        try {
            json.put("userId", user.getUserId());
            json.put("name", user.getCompany());
            json.put("email", user.getTitle());
            json.put("deviceInfo", deviceInfo);
            json.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        send(1, R.string.api_feedback, json, "msg", callback, "apiFeedback");
    }

    /** method 0 is GET, 1 POST; on success, onSuccess gets the resultKey value. */
    private static void send(int method, int urlId, JSONObject body, String resultKey,
                             ApiCallbacks.ApiCallback callback, String tag) {
        ApiHelper.prepareRequest();
        ApiClient.send(method, ApiClient.url(urlId, ApiClient.token()), body,
                ApiClient.checkedListener(callback, resultKey), callback, tag);
    }
}
