package com.torlatec.webrtcclient.myhomepage;

import com.torlatec.webrtcclient.ApiHelper;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.ApiCallbacks;
import com.torlatec.webrtcclient.contact.ContactInfo;
import com.torlatec.webrtcclient.login.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Portal requests of the "mine" pages: the signed-in user's profile, the personal cloud room and
 * feedback. The session token that login stored goes into each URL. Results
 * come back only through the callback, which may be null.
 */
public class ApiRequests {

    /**
     * onSuccess receives the user object from the response's data.
     */
    public static void getCurrentUserInfo(ApiCallbacks.ApiCallback callback) {
        send(0, R.string.api_curuser_info, null, "data", callback, "apiGetCurrUserInfo");
    }

    /**
     * Sends the editable fields under the names getCurrentUserInfo reads them from: department
     * holds the id, company the name, title the email, ipAddress the phone and mobile the
     * nickname. onSuccess receives the server's message.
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

    /**
     * Saves the room's name (isName) or its host and guest PINs. onSuccess receives the server's
     * message.
     */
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

    /**
     * deviceInfo describes the app, system and phone. onSuccess receives the server's message.
     */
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

    /**
     * method 0 is GET, 1 POST. A response with success true hands its resultKey value to
     * onSuccess, one with success false its msg to onFailure; an HTTP error gives onFailure the
     * error body, or "".
     */
    private static void send(int method, int urlId, JSONObject body, String resultKey,
                             ApiCallbacks.ApiCallback callback, String tag) {
        ApiHelper.prepareRequest();
        ApiClient.send(method, ApiClient.url(urlId, ApiClient.token()), body,
                ApiClient.checkedListener(callback, resultKey), callback, tag);
    }
}
