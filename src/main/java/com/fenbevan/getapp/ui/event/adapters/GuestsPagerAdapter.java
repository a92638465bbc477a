/*
 * Supplies a three-page pager for friends, groups and selected guests. Its fragments are created
 * once as public fields, so the hosting screen can push data straight into them. getItem hands
 * back those same instances and rebuilds one only if its field has been set to null, while
 * getItemPosition makes the pager rebuild every page whenever the adapter is notified. The update
 * and refresh methods forward friends, groups and invites to whichever fragments exist.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.models.Group;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.event.GuestsActivity;
import com.fenbevan.getapp.ui.event.guests.GroupsFragment;
import com.fenbevan.getapp.ui.event.guests.InviteFriendsFragment;
import com.fenbevan.getapp.ui.event.guests.SelectedGuestsFragment;

import java.util.ArrayList;

public class GuestsPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.GuestsPageIconProvider {
    /**
     * Fixed page count returned by getCount; it must match the three titles and the three branches
     * of getItem.
     */
    protected final int tabCount = 3;

    private Context context;
    private String titles[];
    private ArrayList<Group> groups;
    public InviteFriendsFragment friendsFragment = new InviteFriendsFragment();
    public GroupsFragment groupsFragment = new GroupsFragment();
    public SelectedGuestsFragment selectedFragment = new SelectedGuestsFragment();


    public GuestsPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
        // Titles are resolved once from resources, indexed in the same order as getItem: 0
        // friends, 1 groups, 2 selected.
        titles = new String[]{
                context.getResources().getString(R.string.guest_fragment_title_friends),
                context.getResources().getString(R.string.guest_fragment_title_groups),
                context.getResources().getString(R.string.guest_fragment_title_selected)
        };
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 or 1 falls to the selected-guests page; the null checks only
        // matter if a caller has cleared one of the public fields.
        if (position == 0) {
            if (friendsFragment == null) {
                friendsFragment = new InviteFriendsFragment();
            }
            return friendsFragment;
        } else if (position == 1) {
            if (groupsFragment == null) {
                groupsFragment = new GroupsFragment();
            }
            return groupsFragment;
        } else {
            if (selectedFragment == null) {
                selectedFragment = new SelectedGuestsFragment();
            }
            return selectedFragment;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0 to 2.
        return titles[position];
    }

    @Override
    public int getPageIconResId(int i) {
        // Every page reports resource ID 0, which Android never assigns to a real resource.
        return 0;
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE tells the pager that no existing page keeps its place, so after
        // notifyDataSetChanged it destroys and re-requests every page through getItem.
        return POSITION_NONE;
    }

    /**
     * Passes the same friends and invites lists to both the friends page and the selected page,
     * each through its own method.
     */
    public void updateFriendsAndSelected(ArrayList<Person> friends, GuestsActivity activity, ArrayList<Invite> invites) {
        if (friendsFragment != null) {
            friendsFragment.updateGuests(friends, activity, invites);
        }

        if (selectedFragment != null) {
            selectedFragment.setData(friends, activity, invites);
        }
    }

    /**
     * Stores the list, then hands it to the groups page via updateGroups; refreshGroups below
     * differs only in calling showGroups.
     */
    public void updateGroups(ArrayList<Group> groups, ArrayList<Invite> invites) {
        this.groups = groups;
        if(groupsFragment != null) {
            groupsFragment.updateGroups(groups, invites);
        }

    }

    public void refreshGroups(ArrayList<Group> groups, ArrayList<Invite> invites) {
        this.groups = groups;
        if(groupsFragment != null) {
            groupsFragment.showGroups(groups, invites);
        }

    }
}
