/*
 * Supplies the tutorial's four fixed pages to a ViewPager and gives the tab strip each page's
 * title and icon. Positions 0 to 3 map to the four page fragments, the titles "1" to "4" and
 * identical icons. The fragments are built once, when the adapter is created, and handed out again
 * on each request.
 */
package com.fenbevan.getapp.ui.tutorial;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;

public class TutorialPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.GuestsPageIconProvider {
    private String[] pageTitles;

    private Context context;
    /**
     * One drawable per page, indexed by position, and the same drawable for all four.
     */
    private int[] tabIcons = {
            R.drawable.tab_without_icon, R.drawable.tab_without_icon, R.drawable.tab_without_icon,
            R.drawable.tab_without_icon
    };


    private TutorialPage1Fragment page1Fragment = new TutorialPage1Fragment();
    private TutorialPage2Fragment page2Fragment = new TutorialPage2Fragment();
    private TutorialPage3Fragment page3Fragment = new TutorialPage3Fragment();
    private TutorialPage4Fragment page4Fragment = new TutorialPage4Fragment();


    public TutorialPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        pageTitles = new String[]{"1","2", "3", "4"};
    }


    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return pageTitles[position];
    }

    @Override
    public int getPageIconResId(int position) {
        return tabIcons[position];
    }

    /**
     * FragmentPagerAdapter calls this only when the FragmentManager has no fragment stored for the
     * position. Index 2, for example, returns page3Fragment, and any index other than 0 to 3
     * returns null.
     */
    @Override
    public Fragment getItem(int index) {
        if (index == 0) {
            if (page1Fragment == null) {
                page1Fragment = new TutorialPage1Fragment();
            }
            return page1Fragment;
        } else if (index == 1) {
            if (page2Fragment == null) {
                page2Fragment = new TutorialPage2Fragment();
            }
            return page2Fragment;
        } else if (index == 2) {
            if (page3Fragment == null) {
                page3Fragment = new TutorialPage3Fragment();
            }
            return page3Fragment;
        } else if (index == 3) {
            if (page4Fragment == null) {
                page4Fragment = new TutorialPage4Fragment();
            }
            return page4Fragment;
        }
        return null;
    }


    @Override
    public int getCount() {
        // Must match the lengths of pageTitles and tabIcons and the branches in getItem.
        return 4;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the ViewPager that no page keeps its position, so all pages are
        // removed and rebuilt when notifyDataSetChanged is called.
        return POSITION_NONE;
    }


}
