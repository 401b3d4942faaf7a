package com.torlatec.webrtcclient;

import static com.torlatec.webrtcclient.Screens.answer;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.torlatec.webrtcclient.conference.Conference;
import com.torlatec.webrtcclient.conference.ConferenceJsonParser;
import com.torlatec.webrtcclient.conference.MeetingApi;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Portal;
import standin.StandInServer;

/** Starts the stand-in portal and conference server on 127.0.0.1 and points the app's settings at it. */
public final class StandIns {

    private StandIns() {
    }

    public static StandInServer start(Context context) throws Exception {
        StandInServer server = StandInServer.start();
        String portal = server.portalUrl();
        context.getSharedPreferences(context.getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit()
                .putString("portal_server_url", portal)
                .putString("playback_server_url", portal)
                .putString("wx_api_server_url", portal)
                .putString("app_store_url", portal)
                .commit();
        // The store holds the installed version: no update unless a test publishes one.
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        server.appStore().publish(app.packageName, app.versionCode, app.versionName, "", new byte[0]);
        context.getSharedPreferences("webrtcsdk", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.conference_domain), server.node()).commit();
        // The SDK's event streams trust the stand-in's certificate through the host's default.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        return server;
    }

    /** Makes the portal account and gives the app its session, as a sign-in does. */
    public static Portal.User session(StandInServer server, String user, String password) {
        Portal.User account = server.portal().account(user, password, Long.MAX_VALUE);
        MyApplication.getInstance().getUserInfo().setToken(server.portal().login(user, password));
        return account;
    }

    public static JSONObject meeting() throws Exception {
        return answer(cb -> MeetingApi.createMeeting(new JSONObject().put("name", "周会").put("duration", 30)
                .put("type", "immediate").put("participants", new JSONArray()), cb)).getJSONObject("data");
    }

    /** The first going meeting, as the meeting list has it. */
    public static Conference going() throws Exception {
        return ConferenceJsonParser.parseConferences(answer(MeetingApi::getGoingMeetings).getJSONArray("data")).get(0);
    }
}
