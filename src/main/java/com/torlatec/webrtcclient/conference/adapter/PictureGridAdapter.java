/*
 * Backs the grid of already picked pictures: each picture gets a cell showing its compressed
 * image. While there are one to eight pictures, one extra trailing cell shows the add button
 * instead. getCount and getView agree through the position, because any position at or past
 * pictures.size() is the add cell. Cells are recycled by keeping a GridViewHolder in the view tag.
 */
package com.torlatec.webrtcclient.conference.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.luck.picture.lib.entity.LocalMedia;
import com.squareup.picasso.Picasso;
import com.torlatec.webrtcclient.R;

import java.util.ArrayList;

/**
 * 已选好的图片适配器
 */
public class PictureGridAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<LocalMedia> pictures;

    public PictureGridAdapter(Context context, ArrayList<LocalMedia> pictures) {
        this.context = context;
        this.pictures = pictures;
    }

    /**
     * Worked numbers: 3 pictures give 4 cells, and 9 pictures give 9 cells with no add cell. 0
     * pictures give 0 cells, so an empty list shows no add button either.
     */
    @Override
    public int getCount() {
        //少于9张时多出一格用于添加按钮
        return pictures.size()<9 && pictures.size()>0?pictures.size()+1:pictures.size();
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
        GridViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.grid_item_picture, parent, false);
            holder = new GridViewHolder(convertView);
            convertView.setTag(holder);
        }else {
            holder = (GridViewHolder) convertView.getTag();
        }

        // Both views are set on every call because a recycled cell may last have shown the other
        // kind, picture or add button.
        if(position<pictures.size()) {
            holder.imageView.setVisibility(View.VISIBLE);
            holder.addImage.setVisibility(View.GONE);
            LocalMedia imageBean = pictures.get(position);
            // These logs show whether the picker compressed the image and both paths; only the
            // compressed path is displayed.
            Log.d("LocalMedia", "imageBean.isCompressed()   " + imageBean.isCompressed());
            String url = imageBean.getCompressPath();
            Log.d("LocalMedia", "imageBean.getPath()   " + imageBean.getPath());
            Log.d("LocalMedia", "imageBean.getCompressPath()   " + imageBean.getCompressPath());

            //本地路径补上file://前缀
            String TrueUrl = !url.trim().toString().startsWith("https://") && !url.trim().startsWith("http://") && !url.trim().startsWith("file://") ? "file://" + url.trim().toString() : url.trim().toString();
            Picasso.get().load(TrueUrl).into(holder.imageView);
        }else{
            holder.imageView.setVisibility(View.GONE);
            holder.addImage.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    class GridViewHolder {
        private ImageView imageView;
        private View addImage;
        public GridViewHolder(View view) {
            imageView = view.findViewById(R.id.iv);
            addImage = view.findViewById(R.id.add_img);
        }
    }
}
