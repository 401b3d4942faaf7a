/*
 * Lists saved login entries in a row layout, and gives each row a delete icon that removes its
 * entry from storage through HistoryDao and from the in-memory list the adapter was built with.
 */
package com.torlatec.webrtcclient.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

public class HistoryAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private ArrayList<LoginHistoryItem> historyItems;

    public HistoryAdapter(Context context, ArrayList<LoginHistoryItem> historyItems) {
        this.context = context;
        this.historyItems = historyItems;
    }

    @Override
    public int getCount() {
        return historyItems.size();
    }

    @Override
    public Object getItem(int i) {
        return historyItems.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so rows can only be told apart by position.
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        LoginHistoryItem item = historyItems.get(i);
        // Recycled rows come back with the previous row's values, so every bind below resets the
        // texts, the click listener and the tag.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.historylog_item, null);
        }
        TextView nameText = view.findViewById(R.id.meeting_name_text);
        nameText.setText(item.getUsername());
        TextView timeText = view.findViewById(R.id.meeting_time_text);
        timeText.setText(item.getPassword());
        ImageView delImage = view.findViewById(R.id.history_del_image);
        delImage.setOnClickListener(this);
        // onClick reads this position back from the tag to find which entry to delete.
        delImage.setTag(i);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Deletes the storage row by historyId first, then removes the list entry at the same
        // position and refreshes the views; each click creates a new HistoryDao.
        int pos = (int) view.getTag();
        LoginHistoryItem item = historyItems.get(pos);
        if (item != null) {
            int id = item.getHistoryId();
            HistoryDao historyDao = new HistoryDao(context);
            historyDao.deleteById(id);
            historyItems.remove(pos);
            notifyDataSetChanged();
        }
    }
}
