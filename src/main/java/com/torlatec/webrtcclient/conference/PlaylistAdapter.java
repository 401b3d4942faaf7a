/*
 * Shows each RecordVideo as a thumbnail in a RecyclerView, outlines the selected ones and reports
 * taps to the listener given at construction. onCreateViewHolder and onBindViewHolder hand off to
 * the typed createPlaylistViewHolder and bindViewHolder. Each holder keeps the item and position
 * from its latest bind so its click handler can pass them on. The item list is kept by reference,
 * so the owner's edits show up after it notifies the adapter.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/**
 * 回放会议列表的adapter
 */
public class PlaylistAdapter extends RecyclerView.Adapter {
    private ArrayList<RecordVideo> items;
    private OnItemClickListener itemClickListener;
    private Context context;
    private LruCache<String, Bitmap> bitmapCache;

    public PlaylistAdapter(Context context, ArrayList<RecordVideo> items,
                           OnItemClickListener itemClickListener) {
        this.items = items;
        this.itemClickListener = itemClickListener;
        this.context = context;
        // The cache limit is a quarter of the heap ceiling, measured in bytes because sizeOf
        // counts each bitmap's byte count; a 256 MB ceiling gives a 64 MB cap.
        int maxMemory = (int) Runtime.getRuntime().maxMemory();
        int maxSize = maxMemory / 4;
        bitmapCache = new LruCache(maxSize) {
            protected int byteCountOf(String path, Bitmap bitmap) {
                return bitmap.getByteCount();
            }

            // With the raw LruCache type sizeOf receives Objects, so it casts them and hands off
            // to byteCountOf.
            @Override
            protected int sizeOf(Object o, Object o2) {
                return byteCountOf((String) o, (Bitmap) o2);
            }
        };
    }

    public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_playlist_layout, parent, false);
        return new PlaylistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindViewHolder((PlaylistViewHolder) viewHolder, position);
    }

    /**
     * The stored item and position are the ones at bind time, and they are what the click listener
     * receives.
     */
    public void bindViewHolder(PlaylistViewHolder holder, int position) {
        holder.playlistItem = items.get(position);
        holder.position = position;

        String url = context.getString(R.string.newportalserver_tmp_test) + holder.playlistItem.getPlayId();

        // Selected items get the rounded highlight background and others have it cleared, because
        // holders are reused across items.
        if (holder.playlistItem.isSelected()) {
            holder.thumbnail.setBackground(context.getResources().getDrawable(R.drawable.circle_10rad_50e3c2));
        } else {
            holder.thumbnail.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        return createPlaylistViewHolder(viewGroup, position);
    }

    public class PlaylistViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ImageView thumbnail;
        private RecordVideo playlistItem;
        private int position;

        public PlaylistViewHolder(View itemView) {
            super(itemView);
            thumbnail = itemView.findViewById(R.id.playlist_img);
            thumbnail.setOnClickListener(this);
        }

        /**
         * Passes on the item and position stored by the latest bind of this holder.
         */
        @Override
        public void onClick(View v) {
            itemClickListener.onItemClick(v, playlistItem, position);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View v, RecordVideo playlistItem, int position);
    }
}
