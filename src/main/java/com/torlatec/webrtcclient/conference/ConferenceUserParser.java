/*
 * Copies fields from one user JSON object onto a ConferenceInfo, each only when
 * AppHelper.hasJsonValue reports the key present, through setters whose names differ from the keys
 * (for example "id" goes to setName and "phone" to setStartTime).
 */
package com.torlatec.webrtcclient.conference;

import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ConferenceUserParser {
    
    public static void fillUserFromJson(JSONObject oneUser, ConferenceInfo videoInfo) {
        try {
            if (AppHelper.hasJsonValue(oneUser, "id")) {
                videoInfo.setName(oneUser.getString("id"));
            }

            if (AppHelper.hasJsonValue(oneUser, "createDatetime")) {
                String createTime = oneUser.getString("createDatetime");
                // Keeps the text after the first "-": "A-B-C" becomes "B-C"; with no "-" indexOf
                // gives -1, so the whole string is kept.
                String createDatetime = createTime.substring(createTime.indexOf("-") + 1, createTime.length());
                videoInfo.setCreator(createDatetime);
            }

            if (AppHelper.hasJsonValue(oneUser, "modifyDatetime")) {
                String modifyTime = oneUser.getString("modifyDatetime");
                String modifyDatetime = modifyTime.substring(modifyTime.indexOf("-") + 1, modifyTime.length());
                videoInfo.setDescription(modifyDatetime);
            }

            if (AppHelper.hasJsonValue(oneUser, "conferenceId")) {
                videoInfo.setLocation(oneUser.getString("conferenceId"));
            }

            if (AppHelper.hasJsonValue(oneUser, "userId")) {
                videoInfo.setNumber(oneUser.getString("userId"));
            }

            if (AppHelper.hasJsonValue(oneUser, "conferenceUserId")) {
                videoInfo.setPassword(oneUser.getString("conferenceUserId"));
            }

            if (AppHelper.hasJsonValue(oneUser, "headImageUrl")) {
                String headPath = oneUser.getString("headImageUrl");
                // The stored avatar is the head_url template from the portal server with the raw
                // headImageUrl value formatted into it.
                videoInfo.setAvatar(String.format(MyApplication.getInstance().getPortalServerUrl(R.string.head_url), headPath));
            }

            if (AppHelper.hasJsonValue(oneUser, "email")) {
                videoInfo.setSubject(oneUser.getString("email"));
            }

            if (AppHelper.hasJsonValue(oneUser, "phone")) {
                videoInfo.setStartTime(oneUser.getString("phone"));
            }

            if (AppHelper.hasJsonValue(oneUser, "wechatId")) {
                videoInfo.setEndTime(oneUser.getString("wechatId"));
            }

            if (AppHelper.hasJsonValue(oneUser, "name")) {
                videoInfo.setHost(oneUser.getString("name"));
            }

            if (AppHelper.hasJsonValue(oneUser, "status")) {
                videoInfo.setStatus(oneUser.getString("status"));
            }

            if (AppHelper.hasJsonValue(oneUser, "detail")) {
                videoInfo.setUrl(oneUser.getString("detail"));
            }

            if (AppHelper.hasJsonValue(oneUser, "note")) {
                videoInfo.setExtra(oneUser.getString("note"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
