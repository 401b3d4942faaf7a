/*
 * Adapts the shared chat list to a ListView. Each row is inflated once and then recycled, then
 * filled with the message text. A sent message is aligned right with one bubble background, and
 * any other message is aligned left with another.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/** Holds the list by reference: additions show after notifyDataSetChanged. */
public class ChatMessageAdapter extends BaseAdapter {

    /**
     * The activity is used only to get a LayoutInflater.
     */
    private Activity activity;
    private ArrayList<ChatMessage> messages;

    public ChatMessageAdapter(Activity activity, ArrayList<ChatMessage> messages) {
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
        // The position doubles as the id, so ids shift when messages are inserted before others.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The row is inflated against the parent so its layout params apply, but not attached;
            // the ListView attaches it.
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_message, parent, false);
        }
        ChatMessage message = messages.get(position);
        // The cast depends on the row layout's root being a LinearLayout, whose gravity moves the
        // bubble to one side.
        LinearLayout row = (LinearLayout) convertView;
        TextView contentText = convertView.findViewById(R.id.chat_content_text);
        contentText.setText(message.getContent());
        // Both branches set gravity and background: a recycled row keeps the last look.
        if (message.getType() == ChatMessage.TYPE_SENT) {
            row.setGravity(Gravity.RIGHT);
            contentText.setBackgroundResource(R.drawable.circle_4a90e2_4rad);
        } else {
            row.setGravity(Gravity.LEFT);
            contentText.setBackgroundResource(R.drawable.circle_bd_4rad);
        }
        return convertView;
    }
}
