/*
 * Supplies a ViewPager with a fixed list of fragments owned by the caller. The tab titles are kept
 * in a separate array and indexed by the same position.
 */
package com.torlatec.webrtcclient.conference;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/** Titles are set apart so a language change can replace them. */
public class ConferencePagerAdapter extends FragmentPagerAdapter {

    private ArrayList<Fragment> fragments;
    /**
     * Starts empty: until setTitles supplies at least getCount() titles, getPageTitle for a
     * missing position throws ArrayIndexOutOfBoundsException.
     */
    private String[] titles = new String[0];

    public ConferencePagerAdapter(FragmentManager fragmentManager, ArrayList<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    /** One title per fragment; call notifyDataSetChanged afterwards. */
    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
