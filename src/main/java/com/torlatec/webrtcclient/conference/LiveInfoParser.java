/*
 * Copies a server JSON object into a LiveInfo and maps content types to localized labels. parse
 * delegates to fillFromJson, which writes into the caller's LiveInfo and returns that same
 * instance. Keys missing from the JSON therefore keep whatever the object already held: defaults
 * on a new object, earlier values on a reused one. Each key is checked with AppHelper.hasJsonValue
 * before it is read, and numeric codes are turned into enums by switches that leave the field
 * unchanged for unknown codes. A JSONException stops the fill part-way: fields set before it stay
 * set, and the partly filled object is still returned.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AppHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveInfoParser {
    /**
     * Returns the object passed in, not a copy, so callers may ignore the return value or assign
     * it back, as MeetingHistoryFragment does.
     */
    public static LiveInfo parse(JSONObject json, LiveInfo liveInfo){
        return fillFromJson(json, liveInfo);
    }

    /**
     * Starts from the "other" label, so Other, null and any constant without a branch all end with
     * that text. Comparing a null contentType with == is harmless.
     */
    public static String getTypeLabel(Context context, LiveInfo.ContentType contentType){
        String label = context.getString(R.string.str_live_type_other);
        if(contentType == LiveInfo.ContentType.Conference){
            label = context.getString(R.string.str_live_type_conf);
        }else if(contentType == LiveInfo.ContentType.Training){
            label = context.getString(R.string.str_live_type_training);
        }else if(contentType == LiveInfo.ContentType.Lecture){
            label = context.getString(R.string.str_live_type_lecture);
        }else if(contentType == LiveInfo.ContentType.Release){
            label = context.getString(R.string.str_live_type_release);
        }else if(contentType == LiveInfo.ContentType.BBS){
            label = context.getString(R.string.str_live_type_bbs);
        }

        return label;
    }

    /**
     * Keys are read one after another. Only their order relative to a failing key matters: a
     * JSONException skips every key after it.
     */
    private static LiveInfo fillFromJson(JSONObject json, LiveInfo liveInfo){
        try {
            if (AppHelper.hasJsonValue(json, "id")){
                liveInfo.setId(json.getString("id"));
            }
            if (AppHelper.hasJsonValue(json, "createDatetime")){
                liveInfo.setCreateDatetime(json.getString("createDatetime"));
            }
            if (AppHelper.hasJsonValue(json, "modifyDatetime")){
                liveInfo.setModifyDatetime(json.getString("modifyDatetime"));
            }

            if (AppHelper.hasJsonValue(json, "conferenceId")){
                liveInfo.setConferenceId(json.getString("conferenceId"));
            }

            if (AppHelper.hasJsonValue(json, "imgUrl")){
                liveInfo.setImgUrl(json.getString("imgUrl"));
            }

            if (AppHelper.hasJsonValue(json, "password")){
                liveInfo.setPassword(json.getString("password"));
            }
            // The JSON keys spell SD and HD in capitals (rtmpSDUrl, hlsHDUrl), unlike the setter
            // names. They must match the server's spelling exactly.
            if (AppHelper.hasJsonValue(json, "rtmpSDUrl")){
                liveInfo.setRtmpSdUrl(json.getString("rtmpSDUrl"));
            }
            if (AppHelper.hasJsonValue(json, "hlsSDUrl")){
                liveInfo.setHlsSdUrl(json.getString("hlsSDUrl"));
            }

            if (AppHelper.hasJsonValue(json, "rtmpHDUrl")){
                liveInfo.setRtmpHdUrl(json.getString("rtmpHDUrl"));
            }

            if (AppHelper.hasJsonValue(json, "hlsHDUrl")){
                liveInfo.setHlsHdUrl(json.getString("hlsHDUrl"));
            }

            if (AppHelper.hasJsonValue(json, "introduce")){
                liveInfo.setIntroduce(json.getString("introduce"));
            }

            // Splits a semicolon-separated string and appends the pieces. For example,
            // "a.jpg;b.jpg" adds two entries, "a;;b" adds "a", "" and "b", and "a;" adds only "a"
            // because split drops trailing empty strings.
            if (AppHelper.hasJsonValue(json, "introduceImgs")){
                String[] s_array = json.getString("introduceImgs").split(";");
                for (int i = 0; i < s_array.length; i++){
                    liveInfo.getIntroduceImgs().add(s_array[i]);
                }
            }

            // Codes 1 to 6 select a type in enum order. Any other number leaves the previous type.
            // A value that is not numeric makes getInt throw, which ends the fill here.
            if (AppHelper.hasJsonValue(json, "contentType")){
                int type = json.getInt("contentType");
                switch (type){
                    case 1:
                        liveInfo.setContentType(LiveInfo.ContentType.Conference);
                        break;
                    case 2:
                        liveInfo.setContentType(LiveInfo.ContentType.Training);
                        break;
                    case 3:
                        liveInfo.setContentType(LiveInfo.ContentType.Lecture);
                        break;
                    case 4:
                        liveInfo.setContentType(LiveInfo.ContentType.Release);
                        break;
                    case 5:
                        liveInfo.setContentType(LiveInfo.ContentType.BBS);
                        break;
                    case 6:
                        liveInfo.setContentType(LiveInfo.ContentType.Other);
                        break;
                    default:
                        break;
                }
            }

            // Code 0 selects Free and code 1 selects Pay. Any other number keeps the previous pay
            // type.
            if (AppHelper.hasJsonValue(json, "payType")){
                int pay = json.getInt("payType");

                switch (pay){
                    case 0:
                        liveInfo.setPayType(LiveInfo.PayType.Free);
                        break;
                    case 1:
                        liveInfo.setPayType(LiveInfo.PayType.Pay);
                        break;
                    default:
                        break;
                }
            }

            // org.json's getBoolean accepts a JSON boolean or the strings "true" and "false".
            // Anything else throws and ends the fill.
            if (AppHelper.hasJsonValue(json, "lookBack")){
                liveInfo.setLookBack(json.getBoolean("lookBack"));
            }

            if (AppHelper.hasJsonValue(json, "url")){
                liveInfo.setUrl(json.getString("url"));
            }

            if (AppHelper.hasJsonValue(json, "title")){
                liveInfo.setTitle(json.getString("title"));
            }

            // Read as longs. The fragment subtracts endTime from startTime and divides by 60000 to
            // get minutes.
            if (AppHelper.hasJsonValue(json, "startTime")){
                liveInfo.setStartTime(json.getLong("startTime"));
            }

            if (AppHelper.hasJsonValue(json, "endTime")){
                liveInfo.setEndTime(json.getLong("endTime"));
            }

            // liveStatus is the last key, so a failure on any earlier key leaves the previous
            // state. Codes 0 to 4 map to Live_UnStart, Living, Live_Pause, Live_End and
            // Live_Deleted. Other codes keep the current state.
            if (AppHelper.hasJsonValue(json, "liveStatus")){
                int state = json.getInt("liveStatus");

                switch (state){
                    case 0:
                        liveInfo.setLiveStatus(Conference.LiveState.Live_UnStart);
                        break;
                    case 1:
                        liveInfo.setLiveStatus(Conference.LiveState.Living);
                        break;
                    case 2:
                        liveInfo.setLiveStatus(Conference.LiveState.Live_Pause);
                        break;
                    case 3:
                        liveInfo.setLiveStatus(Conference.LiveState.Live_End);
                        break;
                    case 4:
                        liveInfo.setLiveStatus(Conference.LiveState.Live_Deleted);
                        break;
                    default:
                        break;
                }
            }
        }catch (JSONException e){
            // The exception is only printed. The caller gets the partly filled object and no sign
            // that parsing stopped.
            e.printStackTrace();
        }

        return liveInfo;
    }
}
