/*
 * Shows a single placeholder row whose image passes taps to a NoMeetingClickListener.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.torlatec.webrtcclient.R;

/*
 * 无会议列表item适配器
 */

public class NoMeetingAdapter<T> extends BaseAdapter {

    private Context context;
    private NoMeetingClickListener listener;

    public NoMeetingAdapter(Context c, NoMeetingClickListener listener) {
        this.context = c;
        this.listener = listener;
    }

    /*
     * 无会议图片点击监听回调
     */
    interface NoMeetingClickListener {
        void onNoMeetingClick();
    }

    @Override
    public int getCount() {
        // Always reports one row whatever the data, and getItem returns null for it.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates a new view on each call without using convertView. The listener given to the
        // constructor is called directly on tap.
        View view = LayoutInflater.from(context).inflate(R.layout.item_no_meeting, parent, false);
        ImageView recordImg = view.findViewById(R.id.nomeetimg2);
        recordImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onNoMeetingClick();
            }
        });
        return view;
    }
}
