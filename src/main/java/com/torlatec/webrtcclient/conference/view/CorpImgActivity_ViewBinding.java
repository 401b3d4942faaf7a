/*
 * Finds each of CorpImgActivity's bound views in a source view and assigns it to the matching
 * field, and unbind clears them again. Construction assigns all five fields, and unbind sets them
 * back to null along with the stored target.
 */
package com.torlatec.webrtcclient.conference.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torlatec.webrtcclient.R;

public class CorpImgActivity_ViewBinding<T extends CorpImgActivity> implements Unbinder {
  protected T target;

  @UiThread
  public CorpImgActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Each lookup fails with an exception naming the field if the id is missing from the layout or
    // the view has the wrong type.
    target.ok_btn = Utils.findRequiredViewAsType(source, R.id.ok_btn, "field 'ok_btn'", TextView.class);
    target.mCorpImg = Utils.findRequiredViewAsType(source, R.id.crop_handler_img, "field 'mCorpImg'", ImageView.class);
    target.back_img = Utils.findRequiredViewAsType(source, R.id.back_img, "field 'back_img'", ImageView.class);
    target.mCropView = Utils.findRequiredView(source, R.id.crop_handler_select, "field 'mCropView'");
    target.mCropLayout = Utils.findRequiredViewAsType(source, R.id.crop_handler_layout, "field 'mCropLayout'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A second unbind throws instead of silently clearing fields that are already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ok_btn = null;
    target.mCorpImg = null;
    target.back_img = null;
    target.mCropView = null;
    target.mCropLayout = null;

    this.target = null;
  }
}
