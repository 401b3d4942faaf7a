/*
 * A popup menu for controlling a live session, anchored to a view, with finish, pause-or-resume,
 * modify and share buttons whose taps go to a PopupListener. showAt picks the visible buttons from
 * a ControlState, calls the PopupCallback's onPrepare, and places the popup above or below the
 * anchor. It also dims the activity window while the popup is shown. Dismissing calls onDismissed,
 * restores full window opacity and hides maskView when it is set. Both callback and listener are
 * used without null checks, so setCallback must come before showAt and setListener before any
 * button tap.
 */
package com.torlatec.webrtcclient.conference.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

public class LiveSettingPopup extends PopupWindow implements View.OnClickListener {
    private Activity activity;
    private View rootView;
    ImageView arrowUpView, arrowDownView;
    private PopupListener listener;
    private PopupCallback callback;
    /**
     * Starts as Modify, is replaced on each showAt, and is read by onClick to choose between the
     * pause and resume notifications.
     */
    private ControlState state = ControlState.Modify;

    private View finishButton, operateButton, shareButton, modifyButton;
    private TextView operateText;
    private View maskView;

    /**
     * Reused buffer for the anchor's screen coordinates: index 0 is x, index 1 is y.
     */
    int[] location = new int[2];

    /**
     * Modify hides finish and operate, leaving modify and share; Pause and Recover hide modify and
     * label the operate button with the pause or recover string.
     */
    public enum ControlState {
        Modify, Pause, Recover
    }

    public interface PopupListener {
        void onFinishLive();

        void onResumeLive();
        void onPauseLive();

        void onModifyLive();

        void onShareLive();
    }

    public interface PopupCallback {
        void onPrepare();

        void onDismissed();
    }

    /**
     * Views are inflated at once; listener and callback are still null until their setters run.
     */
    public LiveSettingPopup(Activity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = inflater.inflate(R.layout.popup_live_setting, null);
        setContentView(rootView);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so a tap outside the popup closes it and fires the
        // dismiss listener registered below.
        setFocusable(true);
        setOutsideTouchable(true);
        update();

        arrowUpView = rootView.findViewById(R.id.arrow_up);
        arrowDownView = rootView.findViewById(R.id.arrow_down);

        finishButton = rootView.findViewById(R.id.live_finish_btn);
        finishButton.setOnClickListener(this);

        operateButton = rootView.findViewById(R.id.live_operate_btn);
        operateButton.setOnClickListener(this);

        shareButton = rootView.findViewById(R.id.live_share_btn);
        shareButton.setOnClickListener(this);

        modifyButton = rootView.findViewById(R.id.live_modify_btn);
        operateText = rootView.findViewById(R.id.live_operate_text);

        modifyButton.setOnClickListener(this);

        setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                // Runs on every dismissal, including those from button taps, so the callback must
                // be set by then.
                callback.onDismissed();
                setWindowAlpha(1f);
                if (maskView != null) {
                    maskView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Changes the alpha of the whole activity window: showAt passes 0.8 to dim it, and the dismiss
     * listener passes 1 to restore it.
     */
    public void setWindowAlpha(float alpha) {
        WindowManager.LayoutParams wl = activity.getWindow().getAttributes();
        wl.alpha = alpha;
        activity.getWindow().setAttributes(wl);
    }

    public void showAt(View anchor, ControlState state) {
        // All three state-dependent buttons are reset to visible first, because an earlier showAt
        // may have hidden some; the share button is never hidden here.
        finishButton.setVisibility(View.VISIBLE);
        operateButton.setVisibility(View.VISIBLE);
        modifyButton.setVisibility(View.VISIBLE);

        this.state = state;
        if (state.equals(ControlState.Modify)) {
            finishButton.setVisibility(View.GONE);
            operateButton.setVisibility(View.GONE);
        }else if (state.equals(ControlState.Pause)) {
            operateText.setText(activity.getResources().getString(R.string.str_pause));
            modifyButton.setVisibility(View.GONE);
        }else if (state.equals(ControlState.Recover)) {
            operateText.setText(activity.getResources().getString(R.string.str_recover));
            modifyButton.setVisibility(View.GONE);
        }

        // Called before measuring and showing, so the receiver can prepare its own views before
        // the popup appears.
        callback.onPrepare();

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        final int screenHeight = dm.heightPixels;
        anchor.getLocationOnScreen(location);
        // Unspecified measure specs give the popup's natural height, which is needed for placement
        // before it is on screen.
        rootView.measure(0, 0);
        // 锚点位置靠下时在其上方弹出，否则在下方弹出
        if (location[1] > 1300
                || location[1] + anchor.getHeight() + rootView.getMeasuredHeight() > screenHeight) {
            // Example: on a 1920-pixel-high screen, an anchor at y=1000 that is 100 tall with a
            // 400-tall popup sums to 1500, which fits, so the popup drops below; an anchor at
            // y=1400 goes above on the 1300 test alone.
            arrowUpView.setVisibility(View.GONE);
            arrowDownView.setVisibility(View.VISIBLE);
            // The y offset of the anchor top minus the popup height puts the popup's bottom edge
            // at the anchor's top, with the down arrow pointing at it.
            showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] - rootView.getMeasuredHeight());
        } else {
            arrowUpView.setVisibility(View.VISIBLE);
            arrowDownView.setVisibility(View.GONE);
            // Shown directly under the anchor, with the up arrow pointing at it.
            showAsDropDown(anchor, 0, 0);
        }
        setWindowAlpha(0.8f);
    }

    public void setListener(PopupListener listener) {
        this.listener = listener;
    }

    public void setCallback(PopupCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View view) {
        // Finish notifies the listener before dismissing, while the other buttons dismiss first
        // and then notify.
        switch (view.getId()) {
            case R.id.live_finish_btn:
                listener.onFinishLive();
                dismiss();
                break;
            case R.id.live_operate_btn:
                dismiss();
                // The Pause state (the live is on) sends onPauseLive; any other state sends onResumeLive.
                if (state.equals(ControlState.Pause)) {
                    listener.onPauseLive();
                }else{
                    listener.onResumeLive();
                }
                break;
            case R.id.live_modify_btn:
                dismiss();
                listener.onModifyLive();
                break;
            case R.id.live_share_btn:
                dismiss();
                listener.onShareLive();
                break;
            default:
                break;
        }
    }
}
