/*
 * Binds the caller's Contact list to item_contact rows. Each row shows the name, then either the
 * email or the company, an optional letter header and, in multi-select mode, a check image. A
 * letter header appears only on the first row whose sortLetters starts with that letter, found by
 * getPositionForSection's scan from the top. Headers therefore group correctly only when the list
 * is sorted by letter. The four flags are fixed at construction and choose the mode.
 */
package com.torlatec.webrtcclient.contact;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/**
 * Over the caller's own list: the caller changes it in place and notifies. Members already (starred,
 * existed or added) show the grey mark.
 */
public class ContactAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<Contact> contacts;
    private boolean selectMode;
    private boolean singleSelect;
    private boolean showSections;
    private boolean showEmail;

    /** The company contacts' browse list. */
    public ContactAdapter(Activity activity, ArrayList<Contact> contacts) {
        // The defaults are browse mode, with section headers shown and the company in the detail
        // line.
        this(activity, contacts, false, false, true, false);
    }

    public ContactAdapter(Activity activity, ArrayList<Contact> contacts, boolean selectMode, boolean singleSelect,
                          boolean showSections) {
        this(activity, contacts, selectMode, singleSelect, showSections, false);
    }

    public ContactAdapter(Activity activity, ArrayList<Contact> contacts, boolean selectMode, boolean singleSelect,
                          boolean showSections, boolean showEmail) {
        this.activity = activity;
        this.contacts = contacts;
        this.selectMode = selectMode;
        this.singleSelect = singleSelect;
        this.showSections = showSections;
        this.showEmail = showEmail;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes whenever the caller reorders or filters the
        // list.
        return position;
    }

    /** -1 when no contact has it. */
    public int getPositionForSection(char section) {
        // Returns the first match. Example: with letters A, A, B, the character 'B' gives 2, and
        // 'C' gives -1.
        for (int i = 0; i < contacts.size(); i++) {
            String letters = contacts.get(i).getSortLetters();
            if (letters != null && !letters.isEmpty() && letters.charAt(0) == section) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Recycled rows are reused, so every branch below sets both text and visibility; otherwise
        // an old header or check image would stay visible.
        if (view == null) {
            view = activity.getLayoutInflater().inflate(R.layout.item_contact, parent, false);
        }
        Contact contact = contacts.get(position);

        TextView letterText = view.findViewById(R.id.contact_letter_text);
        String letters = contact.getSortLetters();
        // With letters A, A, B, rows 0 and 2 show "A" and "B". Row 1's scan returns 0, which is
        // not 1, so its header is hidden.
        if (showSections && letters != null && !letters.isEmpty() && getPositionForSection(letters.charAt(0)) == position) {
            letterText.setText(letters.substring(0, 1));
            letterText.setVisibility(View.VISIBLE);
        } else {
            letterText.setVisibility(View.GONE);
        }

        ((TextView) view.findViewById(R.id.contact_name_text)).setText(contact.getName());
        ((TextView) view.findViewById(R.id.contact_detail_text)).setText(showEmail ? contact.getEmail() : contact.getCompany());

        ImageView selectImage = view.findViewById(R.id.contact_select_image);
        // Single-select and browse lists never show the check image; a tap picks or opens the
        // contact instead.
        if (selectMode && !singleSelect) {
            // The grey mark takes precedence over the selected mark, so an existing member never
            // looks selectable.
            if (contact.isStarred() || contact.isExisted() || contact.isAdded()) {
                selectImage.setImageResource(R.drawable.icon_butto_pre_grey);
            } else if (contact.isSelected()) {
                selectImage.setImageResource(R.drawable.icon_butto_pre);
            } else {
                selectImage.setImageResource(R.drawable.icon_butto_nor);
            }
            selectImage.setVisibility(View.VISIBLE);
        } else {
            selectImage.setVisibility(View.GONE);
        }
        return view;
    }
}
