/*
 * Feeds chat text to the list shown over the video: one recycled row per message, showing only its
 * content, with no sent or received styling. The list is shared by reference, so the owner changes
 * it and then calls notifyDataSetChanged.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/** Chat lines over the video; VideoActivity keeps at most two and clears them. */
public class ChatToastAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<ChatMessage> messages;

    public ChatToastAdapter(Activity activity, ArrayList<ChatMessage> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    @Override
    public Object getItem(int position) {
        return messages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list attaches the row itself.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_toast, parent, false);
        }
        TextView contentText = convertView.findViewById(R.id.chat_toast_text);
        // The text is set on every bind, so a recycled row never shows an earlier message.
        contentText.setText(messages.get(position).getContent());
        return convertView;
    }
}
