/*
 * Attaches LiveActivity's view fields to the inflated layout and detaches them again. The
 * constructor looks up each id in source and assigns the view to the matching public field on
 * target; the typed lookups also check the view's class. A missing view or a wrong type throws an
 * error that names the field. unbind nulls every field and then the target, and a second call
 * throws. LiveActivity.onCreate obtains this through ButterKnife.bind, and onDestroy calls unbind.
 */
package com.torlatec.webrtcclient.conference.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.ui.ToggleButton;

public class LiveActivity_ViewBinding<T extends LiveActivity> implements Unbinder {
  /**
   * Set to null by unbind, which is how a second unbind is detected.
   */
  protected T target;

  @UiThread
  public LiveActivity_ViewBinding(T target, View source) {
    this.target = target;

    // Untyped lookups fill the fields declared as plain View.
    target.ready_view = Utils.findRequiredView(source, R.id.ready_view, "field 'ready_view'");
    target.end_view = Utils.findRequiredView(source, R.id.end_view, "field 'end_view'");
    target.back_button = Utils.findRequiredView(source, R.id.back_button, "field 'back_button'");
    target.title_text = Utils.findRequiredViewAsType(source, R.id.title_text, "field 'title_text'", TextView.class);
    // Field names need not match ids: ok_btn comes from ok_text, live_delete_btn from
    // live_delete_text and listView from listview.
    target.ok_btn = Utils.findRequiredViewAsType(source, R.id.ok_text, "field 'ok_btn'", TextView.class);
    target.warm_up_img = Utils.findRequiredViewAsType(source, R.id.warm_up_img, "field 'warm_up_img'", ImageView.class);
    target.live_title_text1 = Utils.findRequiredViewAsType(source, R.id.live_title_text1, "field 'live_title_text1'", EditText.class);
    target.content_type_relative = Utils.findRequiredView(source, R.id.content_type_relative, "field 'content_type_relative'");
    target.live_content_edit = Utils.findRequiredViewAsType(source, R.id.live_content_edit, "field 'live_content_edit'", EditText.class);
    target.content_type_text = Utils.findRequiredViewAsType(source, R.id.content_type_text, "field 'content_type_text'", TextView.class);
    target.pay_type_viewgroup = Utils.findRequiredView(source, R.id.pay_type_viewgroup, "field 'pay_type_viewgroup'");
    target.pay_type_text = Utils.findRequiredViewAsType(source, R.id.pay_type_text, "field 'pay_type_text'", TextView.class);
    target.pay_type_img = Utils.findRequiredViewAsType(source, R.id.pay_type_img, "field 'pay_type_img'", ImageView.class);
    target.live_password = Utils.findRequiredViewAsType(source, R.id.live_password, "field 'live_password'", EditText.class);
    // ToggleButton is the app's own widget class, checked the same way as the platform widgets.
    target.playback_togbtn = Utils.findRequiredViewAsType(source, R.id.playback_togbtn, "field 'playback_togbtn'", ToggleButton.class);
    target.live_delete_btn = Utils.findRequiredViewAsType(source, R.id.live_delete_text, "field 'live_delete_btn'", TextView.class);
    target.live_title_text = Utils.findRequiredViewAsType(source, R.id.live_title_text, "field 'live_title_text'", TextView.class);
    target.live_status_text = Utils.findRequiredViewAsType(source, R.id.live_status_text, "field 'live_status_text'", TextView.class);
    target.time_text = Utils.findRequiredViewAsType(source, R.id.time_text, "field 'time_text'", TextView.class);
    target.time2_text = Utils.findRequiredViewAsType(source, R.id.time2_text, "field 'time2_text'", TextView.class);
    target.type_text = Utils.findRequiredViewAsType(source, R.id.type_text, "field 'type_text'", TextView.class);
    target.live_content = Utils.findRequiredViewAsType(source, R.id.live_content, "field 'live_content'", TextView.class);
    target.delete_live_btn = Utils.findRequiredViewAsType(source, R.id.delete_live_btn, "field 'delete_live_btn'", TextView.class);
    target.playback_btn = Utils.findRequiredViewAsType(source, R.id.playback_btn, "field 'playback_btn'", TextView.class);
    target.add_img = Utils.findRequiredView(source, R.id.add_img, "field 'add_img'");
    target.gridview = Utils.findRequiredViewAsType(source, R.id.gridview, "field 'gridview'", GridView.class);
    target.listView = Utils.findRequiredViewAsType(source, R.id.listview, "field 'listView'", ListView.class);
    // Typed as ViewGroup so LiveActivity can show or hide the whole end-button group at once.
    target.live_endbtn_group = Utils.findRequiredViewAsType(source, R.id.live_endbtn_group, "field 'live_endbtn_group'", ViewGroup.class);
  }

  /**
   * CallSuper requires any subclass that overrides this to call it, so the fields are still
   * cleared.
   */
  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.ready_view = null;
    target.end_view = null;
    target.back_button = null;
    target.title_text = null;
    target.ok_btn = null;
    target.warm_up_img = null;
    target.live_title_text1 = null;
    target.content_type_relative = null;
    target.live_content_edit = null;
    target.content_type_text = null;
    target.pay_type_viewgroup = null;
    target.pay_type_text = null;
    target.pay_type_img = null;
    target.live_password = null;
    target.playback_togbtn = null;
    target.live_delete_btn = null;
    target.live_title_text = null;
    target.live_status_text = null;
    target.time_text = null;
    target.time2_text = null;
    target.type_text = null;
    target.live_content = null;
    target.delete_live_btn = null;
    target.playback_btn = null;
    target.add_img = null;
    target.gridview = null;
    target.listView = null;
    target.live_endbtn_group = null;

    // Clearing the target last marks the binding as spent.
    this.target = null;
  }
}
