/*
 * Binds the caller's Group list to item_group rows showing each group's name and member count. The
 * list is held by reference, so the caller changes it in place and then calls
 * notifyDataSetChanged.
 */
package com.torlatec.webrtcclient.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

public class GroupAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Group> groups;

    public GroupAdapter(Activity activity, ArrayList<Group> groups) {
        this.activity = activity;
        this.groups = groups;
    }

    @Override
    public int getCount() {
        return groups.size();
    }

    @Override
    public Object getItem(int position) {
        return groups.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            // A recycled row is reused; both text views are set again below, so no old value
            // stays.
            view = activity.getLayoutInflater().inflate(R.layout.item_group, parent, false);
        }
        // The count is turned into a String first, because setText(int) would treat the number as
        // a string resource id.
        Group group = groups.get(position);
        ((TextView) view.findViewById(R.id.group_name_text)).setText(group.getName());
        ((TextView) view.findViewById(R.id.group_count_text)).setText(String.valueOf(group.getMemberCount()));
        return view;
    }
}
