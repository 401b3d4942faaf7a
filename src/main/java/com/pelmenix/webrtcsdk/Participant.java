/*
 * Holds one conference participant parsed from a JSON object string. The package-private
 * constructor reads every field in one pass, so a missing required key or a value of an unexpected
 * type throws and no Participant is built.
 */
package com.pelmenix.webrtcsdk;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Participant {
    public String localAlias;
    public String displayName;
    public String apiUrl;
    public boolean isStreamingConference;
    public String callDirection;
    public String encryption;
    /**
     * Stays 0 when start_time is JSON null.
     */
    public int startTime = 0;
    public String uri;
    public String vendor;
    public double spotlight;
    public String rxPresentationPolicy;
    public boolean isMuted;
    public String serviceType;
    public String role;
    public boolean isPresenting;
    public boolean hasMedia;
    public String protocol;
    public boolean isPresentationSupported;
    public String overlayText;
    public UUID uuid;
    public boolean isAudioOnlyCall;
    public boolean isVideoCall;

    /**
     * Not set by the constructor, so it stays 0 unless assigned elsewhere.
     */
    public int vad = 0;

    /**
     * JSONObject.get throws JSONException for a missing key, and the String casts throw
     * ClassCastException for non-string values.
     */
    Participant(String jsonString) throws JSONException{
            JSONObject jsonObject = new JSONObject(jsonString);

            localAlias = (String)jsonObject.get("local_alias");
            displayName = (String)jsonObject.get("display_name");
            apiUrl = (String)jsonObject.get("api_url");

            /* The value may be a number instead of a boolean, so a
               ClassCastException falls back to reading it as an integer */
            try {
                isStreamingConference = (boolean)jsonObject.get("is_streaming_conference");
            } catch (ClassCastException e) {
                int temp = (int)jsonObject.get("is_streaming_conference");
                isStreamingConference = (temp == 0)?false:true;
            }

            callDirection = (String)jsonObject.get("call_direction");
            encryption = (String)jsonObject.get("encryption");

    		if (!jsonObject.isNull("start_time")) {
    			// start_time is read as text and truncated to an int, so "12.9" becomes 12.
    			startTime = Double.valueOf(Double.parseDouble(jsonObject.getString("start_time"))).intValue();
    		}

            uri = (String)jsonObject.get("uri");
            vendor = (String)jsonObject.get("vendor");
            // spotlight is read as text and parsed, so a number or a numeric string both work.
            spotlight = Double.valueOf(jsonObject.getString("spotlight"));
            rxPresentationPolicy = (String)jsonObject.get("rx_presentation_policy");
            // Only the exact string "NO" gives false; any other string, such as "YES", gives true.
            // The same rule applies to the other NO-flags below.
            isMuted = !("NO".equals((String)jsonObject.get("is_muted")));
            // A missing or null service_type defaults to "conference".
            serviceType = jsonObject.isNull("service_type") ? null : (String)jsonObject.get("service_type");
            if (serviceType == null)
            	serviceType = "conference";

            role = (String)jsonObject.get("role");
            isPresenting = !("NO".equals((String)jsonObject.get("is_presenting")));
            // has_media must be a real JSON boolean; unlike is_streaming_conference, a number is
            // not accepted.
            hasMedia = (boolean)jsonObject.get("has_media");
            protocol = (String)jsonObject.get("protocol");
            isPresentationSupported = !("NO".equals((String)jsonObject.get("presentation_supported")));
            overlayText = (String)jsonObject.get("overlay_text");
            uuid = UUID.fromString((String)jsonObject.get("uuid"));
            isAudioOnlyCall = !("NO".equals((String)jsonObject.get("is_audio_only_call")));
            isVideoCall = !("NO".equals((String)jsonObject.get("is_video_call")));
    }

    public String toString(){
        // A participant named "Room 1" with uri "room1" prints as "Room 1/room1".
        return String.format("%s/%s", displayName, uri);
    }
}
