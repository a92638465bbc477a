/*
 * A pager adapter with exactly one page, an EventCreationFragment. The fragment is created on the
 * first getItem call, given the service, and then reused. Titles and icons come from arrays that
 * default to null, giving a null title and icon 0 until they are set.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.ui.event.guests.EventCreationFragment;

/**
 * Pager adapter with a single page holding an {@link EventCreationFragment}.
 */
public class EventTabFragment extends FragmentPagerAdapter implements PagerSlidingTabStrip.GuestsPageIconProvider  {
    /**
     * Public so other classes can reach the created fragment. It stays null until getItem runs.
     */
    public EventCreationFragment contentFragment;
    private ServiceMain service;
    private String[] pageTitles;
    private int[] pageIcons;

    /**
     * Protected, so only classes in this package and subclasses can create it.
     */
    protected EventTabFragment(FragmentManager fragmentManager, ServiceMain service){
        super(fragmentManager);
        this.service = service;
    }


    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles != null ? pageTitles[position] : null;
    }

    @Override
    public int getPageIconResId(int position) {
        // 0 means no icon resource.
        return pageIcons != null ? pageIcons[position] : 0;
    }




    @Override
    public int getCount() {
        // There is only one page, so getPageTitle and getPageIconResId are asked only for position 0.
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        // The service is passed before the fragment is first returned, so the fragment has it from
        // the start.
        if (contentFragment==null){
            contentFragment= new EventCreationFragment();
            contentFragment.setServiceMain(service);

        }
        return contentFragment;
    }
}
