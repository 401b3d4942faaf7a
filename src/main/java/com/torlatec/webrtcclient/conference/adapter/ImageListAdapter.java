/*
 * Feeds a list view with one row per picked picture, each row showing the picture's compressed
 * file through Picasso. getView recycles rows by keeping an ImageViewHolder in the row's tag, so
 * findViewById runs once per inflated row. The list is stored as the caller's own reference, so
 * changes the caller makes to it show up the next time the view asks the adapter.
 */
package com.torlatec.webrtcclient.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.luck.picture.lib.entity.LocalMedia;
import com.squareup.picasso.Picasso;
import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

public class ImageListAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LocalMedia> pictures;

    public ImageListAdapter(Context context, ArrayList<LocalMedia> pictures) {
        this.context = context;
        this.pictures = pictures;
    }

    @Override
    public int getCount() {
        return pictures.size();
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageViewHolder holder;
        // A null convertView means no row is being recycled, so a new one is inflated and its
        // holder stored in the tag; otherwise the holder saved at inflation is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_recycler_img, parent, false);
            holder = new ImageViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (ImageViewHolder) convertView.getTag();
        }
        String url = pictures.get(position).getCompressPath();
        String TrueUrl = !url.trim().toString().startsWith("https://") && !url.trim().startsWith("http://") && !url.trim().startsWith("file://") ? "file://" + url.trim().toString() : url.trim().toString();
        Picasso.get().load(TrueUrl).into(holder.imageView);
        return convertView;
    }
    class ImageViewHolder {
     private ImageView imageView;
        public ImageViewHolder(View view) {
            imageView =  view.findViewById(R.id.img);
        }
    }
}
