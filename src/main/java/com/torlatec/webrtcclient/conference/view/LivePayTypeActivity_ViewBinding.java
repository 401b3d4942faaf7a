/*
 * Binds LivePayTypeActivity's title text and pay group and routes clicks on the pay group and the
 * back button to target.onClick. The views that received listeners are kept so unbind can detach
 * them.
 */
package com.torlatec.webrtcclient.conference.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.torlatec.webrtcclient.R;

public class LivePayTypeActivity_ViewBinding<T extends LivePayTypeActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the listener; back_button has no field on the activity.
   */
  private View viewBackButton;

  private View viewLivePay;

  @UiThread
  public LivePayTypeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title_text = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'title_text'", TextView.class);
    // The pay group is both a bound field and a click source, so it is looked up once and then
    // cast.
    view = Utils.findRequiredView(source, R.id.live_pay_viewgroup, "field 'live_pay_viewgroup' and method 'onClick'");
    target.live_pay_viewgroup = Utils.castView(view, R.id.live_pay_viewgroup, "field 'live_pay_viewgroup'", ViewGroup.class);
    viewLivePay = view;
    // The debouncing listener ignores further clicks on debounced views until a reset it posts to
    // the clicked view runs, so one tap reaches onClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.back_button, "method 'onClick'");
    viewBackButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title_text = null;
    target.live_pay_viewgroup = null;

    // Listeners are removed so the views no longer hold the anonymous listeners, which reference
    // the activity.
    viewLivePay.setOnClickListener(null);
    viewLivePay = null;
    viewBackButton.setOnClickListener(null);
    viewBackButton = null;

    this.target = null;
  }
}
