/*
 * Shows each chosen contact by name in a RecyclerView row and reports taps to an optional
 * listener. The list passed to the constructor is held as given, so rows reflect that same list
 * each time they bind. A listener set at any time applies to every row, because the click handler
 * reads the field when the tap happens.
 */
package com.torlatec.webrtcclient.contact;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/** Chosen contacts on the picker screens; the listener removes a tapped one. */
public class SelectedMemberAdapter extends RecyclerView.Adapter<SelectedMemberAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick2(View view, int position);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.selected_name_text);
        }
    }

    private ArrayList<Contact> members;
    private OnItemClickListener listener;

    public SelectedMemberAdapter(ArrayList<Contact> members) {
        this.members = members;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself, while parent still
        // supplies the layout params.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_selected_member, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.nameText.setText(members.get(position).getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read at click time rather than bind time, so a row that
                    // moved after binding reports its current index; during a pending layout
                    // change this can be RecyclerView.NO_POSITION (-1).
                    listener.onItemClick2(view, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Follows the held list's current size, so removing a member also needs a notify call on
        // this adapter.
        return members.size();
    }
}
