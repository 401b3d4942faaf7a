/*
 * Lets the user switch the app language between English and Simplified Chinese. A click applies
 * the locale to the current resources and stores its string form in shared preferences. It then
 * announces the change twice: as a system broadcast and as a MessageEvent on the default EventBus.
 * The activity subscribes to that event itself, so its own post leads to a main-thread refresh of
 * its content view. Registration in onCreate is paired with unregistration in onDestroy.
 */
package com.torlatec.webrtcclient.myhomepage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.torlatec.webrtcclient.CCIBaseActivity;
import com.torlatec.webrtcclient.MessageEvent;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;
import com.torlatec.webrtcclient.commonutils.ViewRefresher;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LanguageActivity extends CCIBaseActivity implements View.OnClickListener {

    private void sendLanguageChangedBroadcast() {
        Intent changeintent = new Intent();
        changeintent.setAction(BroadcastActions.languageChangeAction);
        sendBroadcast(changeintent);
    }

    /**
     * Stores Locale.toString() under the PREF_LANGUAGE key, for example "en" for ENGLISH or
     * "zh_CN" for SIMPLIFIED_CHINESE. commit writes synchronously, before any broadcast goes out.
     */
    private void saveLanguagePreference(Locale locale) {
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.PREF_NAME), Context.MODE_PRIVATE).edit();
        String language = locale.toString();
        editor.putString(getString(R.string.PREF_LANGUAGE), language);
        editor.commit();
    }

    /**
     * Mutates the live Configuration of this activity's Resources and pushes it back with
     * updateConfiguration. Views already inflated keep their old text until something refreshes
     * them.
     */
    public void setAppLocale(Locale locale) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        DisplayMetrics dm = res.getDisplayMetrics();
        conf.locale = locale;
        res.updateConfiguration(conf, dm);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_english: {
                setAppLocale(Locale.ENGLISH);
                saveLanguagePreference(Locale.ENGLISH);
            }
            break;
            case R.id.btn_chinese: {
                setAppLocale(Locale.SIMPLIFIED_CHINESE);
                saveLanguagePreference(Locale.SIMPLIFIED_CHINESE);
            }
            break;
            // Any other id falls back to English, so every click ends with a saved locale and the
            // notifications below.
            default: {
                setAppLocale(Locale.ENGLISH);
                saveLanguagePreference(Locale.ENGLISH);
            }
            break;
        }
        // Notifications go out only after the preference is committed, so a receiver that reads it
        // sees the new value.
        sendLanguageChangedBroadcast();
        MessageEvent messageEvent = new MessageEvent();
        messageEvent.message = "language changed";
        EventBus.getDefault().post(messageEvent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change);
        findViewById(R.id.btn_english).setOnClickListener(this);
        findViewById(R.id.btn_chinese).setOnClickListener(this);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops the bus from delivering events to a destroyed
        // activity.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onStringEvent(MessageEvent messageEvent) {
        Log.d("test", "LanguageActivity got message:" + messageEvent);
        // ThreadMode.MAIN makes this run on the UI thread, so the view tree under
        // android.R.id.content is refreshed there.
        ViewRefresher.refresh(findViewById(android.R.id.content));
    }
}
