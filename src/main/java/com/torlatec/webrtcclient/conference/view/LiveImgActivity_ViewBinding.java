/*
 * Assigns LiveImgActivity's four bound view fields from an inflated view tree and clears them
 * again on unbind.
 */
package com.torlatec.webrtcclient.conference.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torlatec.webrtcclient.R;

public class LiveImgActivity_ViewBinding<T extends LiveImgActivity> implements Unbinder {
  protected T target;

  @UiThread
  public LiveImgActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails with an error naming the field when the id is missing from the layout or
    // the view has another type.
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.img_viewpager, "field 'viewPager'", ViewPager.class);
    target.back_btn = Utils.findRequiredViewAsType(source, R.id.back_img, "field 'back_btn'", ImageView.class);
    target.delete_btn = Utils.findRequiredViewAsType(source, R.id.delete_img, "field 'delete_btn'", ImageView.class);
    target.page_text = Utils.findRequiredViewAsType(source, R.id.page_text, "field 'page_text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of doing nothing, because target is cleared at the end of the
    // first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.viewPager = null;
    target.back_btn = null;
    target.delete_btn = null;
    target.page_text = null;

    this.target = null;
  }
}
