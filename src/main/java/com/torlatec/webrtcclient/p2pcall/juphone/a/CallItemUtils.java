/*
 * Picks call items out of the call module held by the CloudManager singleton and turns an item's
 * numeric state and network quality into display text. The two finders scan the current call item
 * list and return the first match or null. Their results can be passed to the text methods, which
 * read localized resource strings or fixed Chinese labels.
 */
package com.torlatec.webrtcclient.p2pcall.juphone.a;

import com.juphoon.cloud.JCCall;
import com.juphoon.cloud.JCCallItem;
import com.torlatec.webrtcclient.MyApplication;
import com.torlatec.webrtcclient.R;

import java.util.List;
import java.util.Locale;

public class CallItemUtils {

    /**
     * Returns the first matching item in the order of getCallItems, or null for an empty list or
     * no match. It needs CloudManager.init to have run, because the call field is null until then.
     */
    public static JCCallItem getIncomingCallItem() {
        JCCallItem ringing = null;
        JCCall call = CloudManager.getInstance().call;
        List<JCCallItem> callItemList = call.getCallItems();
        for (JCCallItem item : callItemList) {
            // 未激活、方向为 0 且状态为 1 的通话
            if (!item.getActive() && item.getDirection() == 0 &&
                    item.getState() == 1) {
                ringing = item;
                break;
            }
        }
        return ringing;

    }


    /**
     * When several items are active, only the earliest in list order is returned; null means none
     * is active.
     */
    public static JCCallItem getActiveCallItem() {
        JCCallItem actItem = null;
        JCCall call = CloudManager.getInstance().call;
        List<JCCallItem> callItemList = call.getCallItems();
        for (JCCallItem item : callItemList) {
            if (item.getActive()) {
                actItem = item;
                break;
            }
        }
        return actItem;

    }

    /**
     * A null item and states 0, 1 and 2 all give an empty string, and states 4 and 5 share one
     * string. Any value outside 0 to 7 gives the error text.
     */
    public static String getCallStateText(JCCallItem callItem) {
        String status = null;
        if (callItem == null) {
            status = "";
        } else {
            switch (callItem.getState()) {
                case 0:
                    status="";
                    break;
                case 1:
                    status ="";
                    break;
                case 2:
                    status ="";
                    break;
                case 3:
                    // The hold flag is checked before the held flag, so an item with both flags
                    // set shows the str_hang text.
                    if (callItem.getHold()) {
                        status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_hang);
                    } else if (callItem.getHeld()) {
                        status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_suspended);
                    } else {
                        // Epoch milliseconds are cut to seconds before subtracting, so the begin
                        // time is treated as seconds. For example, 125 seconds gives "02:05", and
                        // minutes are not capped, so 6000 seconds gives "100:00".
                        long time = System.currentTimeMillis() / 1000 - callItem.getTalkingBeginTime();
                        status = String.format(Locale.getDefault(), "%02d:%02d", time / 60, time % 60);
                    }
                    break;
                case 4:
                    status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_conversation_end);
                    break;
                case 5:
                    status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_conversation_end);
                    break;
                case 6:
                    status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_hangup);
                    break;
                case 7:
                    status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_call_miss);
                    break;
                default:
                    status = MyApplication.getInstance().getApplicationContext().getResources().getString(R.string.str_error);
                    break;

            }
        }
        return status;
    }

    /**
     * A label is given only in state 3 with a net status from -3 to 2; otherwise the result is
     * empty.
     */
    public static String getNetStatusText(JCCallItem callItem) {
        String status = "";
        if (callItem.getState() == 3) {
            switch (callItem.getNetStatus()) {
                case -3:
                    status ="无网络";
                    break;
                case -2:
                    status ="很差";
                    break;
                case -1:
                    status ="差";
                    break;
                case 0:
                    status ="一般";
                    break;
                case 1:
                    status ="好";
                    break;
                case 2:
                    status = "非常好";
                    break;
                default:
                    break;
            }
        }
        return status;
    }


}
