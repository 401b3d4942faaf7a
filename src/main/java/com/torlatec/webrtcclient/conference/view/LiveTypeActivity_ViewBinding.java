/*
 * Binds LiveTypeActivity's title text and recycler view and routes back button clicks through a
 * debouncing listener to target.onClick; unbind clears both fields and detaches that listener.
 */
package com.torlatec.webrtcclient.conference.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.torlatec.webrtcclient.R;

public class LiveTypeActivity_ViewBinding<T extends LiveTypeActivity> implements Unbinder {
  protected T target;

  /**
   * The back button has no activity field, so it is kept here only for unbind to detach its
   * listener.
   */
  private View viewBackButton;

  @UiThread
  public LiveTypeActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.title_text = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'title_text'", TextView.class);
    target.content_recyview = Utils.findRequiredViewAsType(source, R.id.content_recyview, "field 'content_recyview'", RecyclerView.class);
    // Fails at bind time if the layout lacks back_button.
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
    // A repeated unbind throws because target is nulled at the end of the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.title_text = null;
    target.content_recyview = null;

    viewBackButton.setOnClickListener(null);
    viewBackButton = null;

    this.target = null;
  }
}
