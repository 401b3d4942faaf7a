/*
 * Feeds a list of Contact attenders into an AdapterView, one row per contact built from the
 * item_meeting_attender layout. getView reuses recycled rows through a ViewHolder kept as the view
 * tag, then fills a colored circular avatar, a two-character initials label and the display name.
 * Contacts that are not enabled also get a host role label.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.AvatarColors;
import com.torlatec.webrtcclient.contact.Contact;
import com.torlatec.webrtcclient.ui.CircleImageView;

import java.util.ArrayList;

public class AttenderAdapter extends BaseAdapter {

    private Context context;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up once the
     * adapter is notified.
     */
    private ArrayList<Contact> attenders;

    public AttenderAdapter(Context context, ArrayList<Contact> attenders) {
        super();
        this.context = context;
        this.attenders = attenders;
    }

    @Override
    public int getCount() {
        return attenders.size();
    }

    @Override
    public Object getItem(int position) {
        return attenders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id does not stay with its contact when the list
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated and tagged with a new holder only when no recycled view is offered; a
        // recycled row already carries its holder, so findViewById is not repeated.
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_meeting_attender, null);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final Contact contact = attenders.get(position);
        String name = contact.getName();

        // The avatar background is picked from the contact's getWechat value rather than from the
        // name.
        holder.photoImage.setBackgroundResource(AvatarColors.getAvatarBackground(contact.getWechat()));
        if (contact.isEnabled()) {
            holder.nameText.setText(name);
        } else {
            // A contact whose isEnabled is false is shown as name plus the role text in
            // parentheses, e.g. Alice(role text).
            String desc = context.getResources().getString(R.string.role_meeting_control_host);
            holder.nameText.setText(name + "(" + desc + ")");
        }

        // The label takes the last two characters, so "Alice" gives "ce" and a one-letter name is
        // shown whole; the name must not be null.
        String initials;
        if (name.length() >= 2)
            initials = name.substring(name.length() - 2);
        else
            initials = name;

        holder.nameInitials.setText(initials);

        return v;
    }

    class ViewHolder {
        private final CircleImageView photoImage;
        private final TextView nameInitials;
        private final TextView nameText;

        public ViewHolder(View view) {
            photoImage = view.findViewById(R.id.photo_image);
            nameInitials = view.findViewById(R.id.name_photo_text);
            nameText = view.findViewById(R.id.name_text);
        }
    }
}
