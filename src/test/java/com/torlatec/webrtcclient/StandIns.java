package com.torlatec.webrtcclient;

import android.content.Context;
import android.content.pm.PackageInfo;

import javax.net.ssl.HttpsURLConnection;

import standin.StandInServer;

/**
 * Starts the stand-in server (portal and conference) on 127.0.0.1 and points the app's settings at
 * it: the portal URL, the playback base, the app store and, through the SDK's node setting, the
 * conference domain.
 */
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
        // The store has the installed version, so there is no update unless a test publishes one.
        PackageInfo app = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        server.appStore().publish(app.packageName, app.versionCode, app.versionName, "", new byte[0]);
        context.getSharedPreferences("webrtcsdk", Context.MODE_PRIVATE).edit()
                .putString(context.getString(R.string.conference_domain), server.node()).commit();
        // The SDK's event streams trust the stand-in's certificate through the host's default.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().getSocketFactory());
        return server;
    }
}
