/*
 * Binds each LiveTypeItem to a layout_live_type row through BaseQuickAdapter: the row shows the
 * item's name and a check image that is visible only while the item is checked.
 */
package com.torlatec.webrtcclient.conference.adapter;

import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.conference.model.LiveTypeItem;

import java.util.List;

public class LiveTypeAdapter extends BaseQuickAdapter<LiveTypeItem, BaseViewHolder> {
    public LiveTypeAdapter(List<LiveTypeItem> data) {
        super(R.layout.layout_live_type, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, LiveTypeItem item) {
        helper.setText(R.id.live_type_text, item.getName());
        // GONE rather than INVISIBLE lets the row give up the check image's space when unchecked.
        helper.getView(R.id.check_img).setVisibility(item.isChecked() ? View.VISIBLE : View.GONE);
    }
}
