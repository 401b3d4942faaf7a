/*
 * Looks up the thirteen views LiveSuccessActivity declares with BindView, stores them in its
 * fields and clears them on unbind. It attaches no listeners; the activity sets its own in
 * bindListeners.
 */
package com.torlatec.webrtcclient.conference.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torlatec.webrtcclient.R;

public class LiveSuccessActivity_ViewBinding<T extends LiveSuccessActivity> implements Unbinder {
  /**
   * Holds the bound activity until unbind; null afterwards marks the bindings as cleared.
   */
  protected T target;

  @UiThread
  public LiveSuccessActivity_ViewBinding(T target, View source) {
    this.target = target;

    target.close_btn = Utils.findRequiredViewAsType(source, R.id.close_img, "field 'close_btn'", ImageView.class);
    target.success_text = Utils.findRequiredViewAsType(source, R.id.success_text, "field 'success_text'", TextView.class);
    target.live_warm_img = Utils.findRequiredViewAsType(source, R.id.live_warm_img, "field 'live_warm_img'", ImageView.class);
    target.live_title_text = Utils.findRequiredViewAsType(source, R.id.live_title_text, "field 'live_title_text'", TextView.class);
    target.live_time_text = Utils.findRequiredViewAsType(source, R.id.live_time_text, "field 'live_time_text'", TextView.class);
    target.qr_code_img = Utils.findRequiredViewAsType(source, R.id.qr_code_img, "field 'qr_code_img'", ImageView.class);
    target.save_img = Utils.findRequiredViewAsType(source, R.id.save_img, "field 'save_img'", ImageView.class);
    target.invite_link_img = Utils.findRequiredViewAsType(source, R.id.invite_link_img, "field 'invite_link_img'", ImageView.class);
    target.invite_weichar_img = Utils.findRequiredViewAsType(source, R.id.invite_weichar_img, "field 'invite_weichar_img'", ImageView.class);
    target.invite_ema_img = Utils.findRequiredViewAsType(source, R.id.invite_ema_img, "field 'invite_ema_img'", ImageView.class);
    target.invite_msg_img = Utils.findRequiredViewAsType(source, R.id.invite_msg_img, "field 'invite_msg_img'", ImageView.class);
    target.invite_more_img = Utils.findRequiredViewAsType(source, R.id.invite_more_img, "field 'invite_more_img'", ImageView.class);
    // live_linear is the container the activity screenshots for saving and sharing.
    target.live_linear = Utils.findRequiredViewAsType(source, R.id.live_linear, "field 'live_linear'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // Guards against a second unbind, which would otherwise run on a null target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Every bound field is reset so the activity no longer references the views after it is
    // destroyed.
    target.close_btn = null;
    target.success_text = null;
    target.live_warm_img = null;
    target.live_title_text = null;
    target.live_time_text = null;
    target.qr_code_img = null;
    target.save_img = null;
    target.invite_link_img = null;
    target.invite_weichar_img = null;
    target.invite_ema_img = null;
    target.invite_msg_img = null;
    target.invite_more_img = null;
    target.live_linear = null;

    // Cleared last so that a repeated unbind hits the check above.
    this.target = null;
  }
}
