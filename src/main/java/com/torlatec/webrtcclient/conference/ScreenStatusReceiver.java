/*
 * Logs screen-on and screen-off broadcasts under the tag ScreenStatusReceiver and ignores every
 * other action.
 */
package com.torlatec.webrtcclient.conference;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ScreenStatusReceiver extends BroadcastReceiver {

    String SCREEN_ON = "android.intent.action.SCREEN_ON";
    String SCREEN_OFF = "android.intent.action.SCREEN_OFF";
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant keeps a null action from throwing.
        if (SCREEN_ON.equals(intent.getAction())) {//SCREEN_ON
              Log.i("ScreenStatusReceiver", "SCREEN ON");
        } else if (SCREEN_OFF.equals(intent.getAction())) {//SCREEN_OFF
            Log.i("ScreenStatusReceiver", "SCREEN OFF");

        }
    }
}
