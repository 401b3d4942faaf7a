/*
 * Serves one shared room list in two modes. In compact mode getCount gives one row at most,
 * getItem returns the whole list, and getView joins every name into that row. In detail mode each
 * room has its own row, and a tap on its delete icon passes that room to the listener, which must
 * change the list and refresh the adapter itself.
 */
package com.torlatec.webrtcclient.conference;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/** Compact mode: all names in one row. Detail mode: a row per room, deletable while a listener is set. */
public class ChosenRoomAdapter extends BaseAdapter {

    /** The adapter does not change the list itself. */
    public interface OnRoomDeleteListener {
        /**
         * Receives the room whose delete icon was tapped.
         */
        void onRoomDelete(ConferenceRoom room);
    }

    private Activity activity;
    private ArrayList<ConferenceRoom> rooms;
    private boolean detailMode;
    private OnRoomDeleteListener listener;

    public ChosenRoomAdapter(Activity activity, ArrayList<ConferenceRoom> rooms) {
        this(activity, rooms, false);
    }

    public ChosenRoomAdapter(Activity activity, ArrayList<ConferenceRoom> rooms, boolean detailMode) {
        this.activity = activity;
        this.rooms = rooms;
        this.detailMode = detailMode;
    }

    /** Shows with the next refresh. */
    public void setDetailMode(boolean detailMode) {
        this.detailMode = detailMode;
    }

    public void setListener(OnRoomDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        if (rooms == null) {
            return 0;
        }
        if (!detailMode) {
            // With no rooms there are no rows, so an empty compact list shows nothing rather than
            // a blank row.
            return rooms.isEmpty() ? 0 : 1;
        }
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        // In compact mode the single item is the list itself, whatever the position.
        return detailMode ? rooms.get(position) : rooms;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chosen_room, parent, false);
        }
        TextView nameText = convertView.findViewById(R.id.chosen_room_name_text);
        ImageView deleteImage = convertView.findViewById(R.id.chosen_room_delete_image);
        // Compact rows ignore position, since getCount gives at most one row.
        if (!detailMode) {
            // e.g. "A;B".
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < rooms.size(); i++) {
                if (i > 0) {
                    names.append(";");
                }
                names.append(rooms.get(i).getName());
            }
            nameText.setText(names.toString());
            deleteImage.setVisibility(View.GONE);
            // The click handler is cleared so a row recycled from detail mode cannot delete its
            // old room.
            deleteImage.setOnClickListener(null);
            return convertView;
        }
        // room is final so the click handler deletes the room this row was bound to, even after
        // scrolling.
        final ConferenceRoom room = rooms.get(position);
        nameText.setText(room.getName());
        // Both branches set visibility and the click handler, because a recycled row keeps its
        // last state.
        if (listener == null) {
            deleteImage.setVisibility(View.GONE);
            deleteImage.setOnClickListener(null);
        } else {
            deleteImage.setVisibility(View.VISIBLE);
            deleteImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is checked again at click time, since setListener may have
                    // cleared it after the row was bound.
                    if (listener != null) {
                        listener.onRoomDelete(room);
                    }
                }
            });
        }
        return convertView;
    }
}
