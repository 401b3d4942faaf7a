/*
 * Pages through picked pictures for a full-screen preview, one page per picture. Each page is a
 * fresh ImageView filled by AppHelper.loadHeadImage from the compressed path. instantiateItem adds
 * the view to the container and returns that same view as the page key. That is why
 * isViewFromObject compares by identity and destroyItem can cast the key back to a View to remove
 * it.
 */
package com.torlatec.webrtcclient.conference.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.luck.picture.lib.entity.LocalMedia;
import com.torlatec.webrtcclient.commonutils.AppHelper;
import com.torlatec.webrtcclient.commonutils.BroadcastActions;

import java.util.ArrayList;

/**
 * 点击预览图片时的适配器
 */

public class PreviewPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<LocalMedia> pictures;

    public PreviewPagerAdapter(Context context, ArrayList<LocalMedia> pictures) {
        this.context = context;
        this.pictures = pictures;
    }
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // 删除页卡
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        //获得页卡的数量
        return pictures.size();
    }

    /**
     * Returning POSITION_NONE makes the pager rebuild every page on notifyDataSetChanged, so
     * changes to the shared list show up in the preview.
     */
    @Override
    public int getItemPosition(Object object) {
        return PagerAdapter.POSITION_NONE;
    }
    @Override
    @NonNull
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // 添加页卡
        String url = pictures.get(position).getCompressPath();
        String TrueUrl = !url.trim().toString().startsWith("https://") && !url.trim().startsWith("http://") && !url.trim().startsWith("file://") ? "file://" + url.trim().toString() : url.trim().toString();
        ImageView imageView = new ImageView(context);
        AppHelper.loadHeadImage(TrueUrl, BroadcastActions.extraTagHead, imageView, null);
        // 添加页卡
        ViewParent vp = imageView.getParent();
        // Detaching the view from any parent first avoids the exception addView throws for a view
        // that already has a parent.
        if (vp != null) {
            ViewGroup parent = (ViewGroup)vp;
            parent.removeView(imageView);
        }
        container.addView(imageView);//这个页卡就是当前的ImageView
        return imageView;
    }
    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return (view == object);
    }
}
