/*
 * Feeds a two-page ViewPager with StationsFragment instances that are created up front. Page 0
 * filters "all" and page 1 filters "favorite", both starting with empty filter text. Titles are
 * read from the given array by position, so it needs at least two entries. setStationClickListener
 * writes one listener into both fragments.
 */
package com.cyrara.baseradio.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cyrara.baseradio.activities.StationsFragment;
import com.cyrara.baseradio.listeners.StationClickListener;

public final class StationsPagerAdapter extends FragmentPagerAdapter {
    private final int pageCount = 2;
    private String[] titles;
    /**
     * getItem returns these same instances rather than creating new ones.
     */
    public StationsFragment[] fragments;

    public StationsPagerAdapter(FragmentManager fm, String[] titles_In) {
        super(fm);
        titles = titles_In;
        fragments = new StationsFragment[pageCount];

        for (int i = 0; i < pageCount; i++) {
            Bundle bundle = new Bundle();
            // Index 0 becomes the all-stations page and index 1 the favorites page.
            bundle.putString("filter_type", i == 0 ? "all" : "favorite");
            bundle.putString("filter_text", "");

            fragments[i] = new StationsFragment();
            fragments[i].setArguments(bundle);
        }
    }

    @Override
    public final Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public final int getCount() {
        return pageCount;
    }

    public final void setStationClickListener(StationClickListener listener) {
        for (StationsFragment fragment : fragments) {
            // Both pages share the same listener.
            fragment.listener = listener;
        }
    }

    /**
     * Lets the ViewPager rebind its pages after a filter change.
     */
    public final void refresh(Context context) {
        notifyDataSetChanged();
    }

    @Override
    public final CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
