/*
 * Pages a fixed list of prepared views, each with a matching title. The page object is the View
 * itself, so isViewFromObject is a plain identity check and destroyItem removes that same view.
 * instantiateItem wraps positions into the list's range and detaches a view from any earlier
 * parent before adding it to the pager's container.
 */
package com.torlatec.webrtcclient.conference;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;

public class ViewPagerAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<View> views;
    private String[] titles;

    public ViewPagerAdapter(Context context, ArrayList<View> views, String[] titles) {
        this.context = context;
        this.views = views;
        this.titles = titles;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        // titles must hold at least as many entries as views, or a later position throws
        // ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        // 当前view添加到container
        int mpos = position;
        // Wraps the position into the list's range; for example, with 5 views position 7 maps to
        // 2, and a negative remainder is shifted up by the size.
        int realPosition = mpos % views.size();
        if (realPosition < 0)
            realPosition += views.size();
        View view = views.get(realPosition);
        // A View can have only one parent, and addView throws IllegalStateException otherwise. So
        // a view still attached elsewhere is detached first.
        ViewParent vp = view.getParent();
        if (vp != null) {
            ViewGroup parent = (ViewGroup) vp;
            parent.removeView(view);
        }
        collection.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
