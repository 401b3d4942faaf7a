/*
 * Binds each CallRecord of a caller-supplied list to a recycled item_p2p_call row showing name,
 * address, time, a direction icon and, in edit mode, a delete icon. The list is not copied: the
 * caller changes it in place and then calls notifyDataSetChanged, so rows index the caller's
 * current contents. Tapping a row's delete icon reports that row's position to the registered
 * OnDeleteClickListener, and setShowDelete takes effect only on the next redraw.
 */
package com.torlatec.webrtcclient.p2pcall;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torlatec.webrtcclient.R;
import com.torlatec.webrtcclient.commonutils.DateUtils2;

import java.util.ArrayList;

public class CallHistoryAdapter extends BaseAdapter implements View.OnClickListener{
    private ArrayList<CallRecord> records;
	private Context context;
	/**
	 * When true, getView shows each row's delete icon; it is read on every bind, so a change
	 * appears after the next refresh.
	 */
	private boolean showDelete = false;
	/**
	 * Called from each row's delete icon with no null check, so it must be set before the list can
	 * be tapped.
	 */
	private OnDeleteClickListener deleteListener;
	private boolean missedOnly = false;

	public CallHistoryAdapter(Context nContext, ArrayList<CallRecord> nRecords) {
		this.context = nContext;
		records = nRecords;
	}

	public void setDeleteListener(OnDeleteClickListener deleteListener) {
		this.deleteListener = deleteListener;
	}
	
    public void setMissedOnly(boolean nMissedOnly) {
        missedOnly = nMissedOnly;
    }
    
    public boolean isShowDelete() {
        return showDelete;
    }

    public void setShowDelete(boolean nShowDelete) {
        showDelete = nShowDelete;
    }
    
	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
        // position indexes the shared list directly, so it must lie within 0..getCount()-1 when
        // the row is bound.
        CallRecord record = records.get(position);
        ViewHolder holder = null;

		// A null view means a fresh row: inflate it and keep its ViewHolder in the tag so recycled
		// rows skip the findViewById lookups.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.item_p2p_call, viewGroup, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
        
        // The row's main layout is stretched to the full screen width in pixels on every bind,
        // recycled rows included.
        int width =  context.getResources().getDisplayMetrics().widthPixels;
        holder.mainLayout.getLayoutParams().width = width;

        // Missed calls show the name in red
        Log.d("getStatus","getStatus         "+(record.getResult()));
        // getResult must not be null here, since equals is called on it.
        if(record.getResult().equals(CallResult.Missed)) {
            holder.nameText.setTextColor(context.getResources().getColor(R.color.ccired));
        }else{
            holder.nameText.setTextColor(context.getResources().getColor(R.color.ccitextblack));
        }
        holder.nameText.setText(record.getName());
        holder.addressText.setText(record.getPhone());

		// Incoming rows still set their icon but hide it with INVISIBLE, which keeps its space so
		// names line up with outgoing rows.
		if (CallDirection.Incoming.equals(record.getDirection())) {
			holder.directionImage.setImageResource(R.drawable.call_in);
			holder.directionImage.setVisibility(View.INVISIBLE);
		} else {
            holder.directionImage.setVisibility(View.VISIBLE);
			holder.directionImage.setImageResource(R.drawable.call_up);
		}

		holder.timestampText.setText(DateUtils2.formatSmartDate(record.getTime()));

		if (isShowDelete()) {
            holder.deleteImage.setVisibility(View.VISIBLE);
        } else {
            holder.deleteImage.setVisibility(View.GONE);
        }
        holder.deleteImage.setOnClickListener(this);
        // A view holds one click listener, so this one replaces the adapter's; it captures the
        // position of this bind, so a recycled row reports its new position.
        holder.deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteListener.onDeleteClick(position);
			}
		});
        holder.deleteImage.setTag(position);

		return view;
	}

	@Override
	public void onClick(View v) {
		int position = (Integer) v.getTag();
	}

	/**
	 * Caches the child views of one inflated row so a recycled row can be rebound without
	 * searching its view tree again.
	 */
	class ViewHolder {
		private TextView nameText, addressText, timestampText;
        private ImageView deleteImage, directionImage, nullImage;
        private RelativeLayout mainLayout;

		public ViewHolder(View view) {
			nameText = view.findViewById(R.id.name_text);
            addressText = view.findViewById(R.id.address_text);
			timestampText = view.findViewById(R.id.timestamp_text);
            directionImage = view.findViewById(R.id.call_direction_image);
            deleteImage = view.findViewById(R.id.del_image);
            mainLayout = view.findViewById(R.id.main_relative);
            nullImage = view.findViewById(R.id.null_image);
		}
	}

	public interface OnDeleteClickListener {
		public void onDeleteClick(int position);
	}
}
