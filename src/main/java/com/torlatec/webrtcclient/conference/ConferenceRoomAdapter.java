/*
 * Feeds a list of ConferenceRoom items to an Android list view, drawing each as its name plus a
 * mark and text color that show whether it is selected. It keeps the caller's list by reference,
 * so changes to that list appear after notifyDataSetChanged.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.List;

public class ConferenceRoomAdapter extends BaseAdapter {
    private Context context;
    private List<ConferenceRoom> rooms;

    public ConferenceRoomAdapter(Context context, List<ConferenceRoom> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so no rows are asked for.
        return (rooms == null) ? 0 : rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return this.rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RoomViewHolder holder;
        // Inflates a row once and caches its two views in the tag; recycled rows skip the lookups.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_conference_room, parent,
                    false);
            holder = new RoomViewHolder();
            holder.nameView = convertView.findViewById(R.id.conferenceroom_name_text);
            holder.selectedView = convertView.findViewById(R.id.conferenceroom_selected_image);
            convertView.setTag(holder);
        } else {
            holder = (RoomViewHolder) convertView.getTag();
        }
        ConferenceRoom room = (ConferenceRoom) getItem(position);
        holder.nameView.setText(room.getName());
        // Both branches set visibility and color, so a recycled row never keeps the look of the
        // room it showed before.
        if (room.isSelected()) {
            holder.selectedView.setVisibility(View.VISIBLE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.cciblue));
        } else {
            holder.selectedView.setVisibility(View.GONE);
            holder.nameView.setTextColor(context.getResources().getColor(R.color.ccitextblack));
        }
        return convertView;
    }

    private final class RoomViewHolder {
        TextView nameView;
        ImageView selectedView;
    }
}
