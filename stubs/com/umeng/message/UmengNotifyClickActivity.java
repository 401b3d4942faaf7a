// Stand-in for Umeng push's UmengNotifyClickActivity: extra "body" goes to onMessage after creation.
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class UmengNotifyClickActivity extends Activity {

    private static final String EXTRA_BODY = "body";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        deliver(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        deliver(intent);
    }

    private void deliver(final Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_BODY)) {
            return;
        }
        // onMessage runs on the main thread in this stub; the Umeng SDK calls it on a background
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onMessage(intent);
            }
        });
    }

    public void onMessage(Intent intent) {
        Log.i("UmengNotifyClick", "message " + intent.getStringExtra(EXTRA_BODY));
    }
}
