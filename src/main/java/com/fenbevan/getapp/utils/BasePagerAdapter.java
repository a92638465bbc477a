package com.fenbevan.getapp.utils;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

/**
 * A pager of plain views: each page is the view createHeaderView builds for its position, added
 * to the pager when the page is needed and removed when it is dropped.
 */
public abstract class BasePagerAdapter extends PagerAdapter {

    public abstract View createHeaderView(int position, ViewPager viewPager);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = createHeaderView(position, (ViewPager) container);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
