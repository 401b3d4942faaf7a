/*
 * Drives screen brightness from a drag gesture through static state: readSystemBrightness seeds a
 * base level, adjustBrightness offsets it and applies the result to the window, and
 * getTargetBrightness makes the last applied level the new base.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;

public class BrightnessHelper {
    private static float currentBrightness=0.0f;
    private static float targetBrightness=0.0f;

    public static float getTargetBrightness(){
        currentBrightness=targetBrightness;
        return targetBrightness;
    }
    public static float readSystemBrightness(Activity activity) {
        int sysBrightness = 0;
        try {
            sysBrightness = Settings.System.getInt(activity
                            .getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        // Scales the 0 to 255 setting to 0 to 1, e.g. 128 gives about 0.502; a missing setting
        // leaves sysBrightness at 0, so the base becomes 0.
        currentBrightness = (float) sysBrightness / 255;

        Log.i("start",""+currentBrightness+","+sysBrightness);
        return sysBrightness;
    }

    public static float adjustBrightness(Activity activity,float height,float dY,WindowManager.LayoutParams lp) {

        // Half the height maps to a full step: height 1000 and dY 250 add 0.5, turning base 0.3
        // into 0.8 before clamping to 0..1.
        targetBrightness= currentBrightness + (dY /( height / 2));
        if (targetBrightness < 0) {
            targetBrightness = 0;
        }

        if (targetBrightness > 1.0) {
            targetBrightness = 1;
        }
        Log.i("light", "" + targetBrightness);
        lp.screenBrightness = targetBrightness;
        activity.getWindow().setAttributes(lp);
        return  targetBrightness;
    }
    public static void setBrightness(Activity activity,float vl, WindowManager.LayoutParams lp) {
        lp.screenBrightness = vl;
        activity.getWindow().setAttributes(lp);
    }
}
