/*
 * Supplies a four-page, icon-tabbed pager of invited guests: an overall page, then pages for
 * invites with status 1, 3 and 2, the last using a different fragment type. The constructor
 * creates each fragment and gives it the service, and both getItem and distributeInvites recreate
 * any fragment that has become null in the same way. distributeInvites is the data path: it splits
 * three invite lists by status and pushes to each page its own slice, together with an inviter
 * name and the new-event flag.
 */
package com.fenbevan.getapp.ui.event.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.customui.PagerSlidingTabStrip;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.ui.event.guests.InvitedFragment;
import com.fenbevan.getapp.ui.event.guests.InvitedGuestsFragment;

import java.util.ArrayList;

public class InvitesPagerAdapter extends FragmentPagerAdapter implements PagerSlidingTabStrip.GuestsPageIconProvider {
    /**
     * Must match the four icons and the four branches of getItem.
     */
    protected final int tabCount = 4;

    private Context context;
    private InvitedGuestsFragment allFragment;
    private InvitedGuestsFragment joinFragment;
    private InvitedGuestsFragment maybeFragment;
    private InvitedFragment declineFragment;
    private ServiceMain service;

    /**
     * Tab icons by position, read by getPageIconResId; their order lines up with the pages
     * returned by getItem.
     */
    private int icons[] = {R.drawable.getapp_home_agenda_on_icon,
            R.drawable.getapp_join_icon,
            R.drawable.getapp_maybe_icon,
            R.drawable.getapp_decline_icon
    };


    public InvitesPagerAdapter(FragmentManager fm,Context context,ServiceMain service) {
        super(fm);
        this.service = service;
        this.context = context;

        // Fragments are built up front, so distributeInvites can push data into them before the
        // pager has asked for any page.
        allFragment = new InvitedGuestsFragment();
        allFragment.setServiceMain(service);
        joinFragment = new InvitedGuestsFragment();
        joinFragment.setServiceMain(service);
        maybeFragment = new InvitedGuestsFragment();
        maybeFragment.setServiceMain(service);
        declineFragment = new InvitedFragment();
        declineFragment.setService(service);
    }

    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            if (allFragment == null) {
                allFragment = new InvitedGuestsFragment();
                allFragment.setServiceMain(service);
            }
            return allFragment;
        } else if (position == 1) {
            if (joinFragment == null) {
                joinFragment = new InvitedGuestsFragment();
                joinFragment.setServiceMain(service);
            }
            return joinFragment;
        } else if (position == 2) {
            if (maybeFragment == null) {
                maybeFragment = new InvitedGuestsFragment();
                maybeFragment.setServiceMain(service);
            }
            return maybeFragment;
        } else {
            if (declineFragment == null) {
                declineFragment = new InvitedFragment();
                declineFragment.setService(service);
            }
            return declineFragment;
        }
    }

    @Override
    public int getPageIconResId(int i) {
        // Throws ArrayIndexOutOfBoundsException for a position outside 0 to 3.
        return icons[i];
    }

    @Override
    public int getCount() {
        return tabCount;
    }

    public void distributeInvites(ArrayList<Invite> accepted, ArrayList<Invite> allInvites, ArrayList<Invite> invites, boolean isNewEvent) {
        // Three groups of four buckets: the event ones are filled from allInvites, the accepted
        // ones from accepted, and the unprefixed ones from invites.
        ArrayList<Invite> eventAcceptedMembers = new ArrayList<>();
        ArrayList<Invite> eventJoinedMembers = new ArrayList<>();
        ArrayList<Invite> eventDeclinedMembers = new ArrayList<>();
        ArrayList<Invite> eventMaybeMembers = new ArrayList<>();

        ArrayList<Invite> acceptedMembers = new ArrayList<>();
        ArrayList<Invite> acceptedJoinedMembers = new ArrayList<>();
        ArrayList<Invite> acceptedDeclinedMembers = new ArrayList<>();
        ArrayList<Invite> acceptedMaybeMembers = new ArrayList<>();

        ArrayList<Invite> ALLMembers = new ArrayList<>();
        ArrayList<Invite> joinedMembers = new ArrayList<>();
        ArrayList<Invite> declinedMembers = new ArrayList<>();
        ArrayList<Invite> maybeMembers = new ArrayList<>();

        // Split each list by invite status: 1 joined, 3 maybe, 2 declined
        for (Invite invite : allInvites) {
            if (invite.getStatus() == 1) {
                eventJoinedMembers.add(invite);
            } else if (invite.getStatus() == 3) {
                eventMaybeMembers.add(invite);
            } else if (invite.getStatus() == 2) {
                eventDeclinedMembers.add(invite);
            }
            // Every invite reaches the overall bucket whatever its status. For statuses 1, 2 and
            // 5, the joined and declined buckets get one invite each, the 5 goes into no status
            // bucket, and eventAcceptedMembers holds all three.
            eventAcceptedMembers.add(invite);
        }

        for (Invite invite : accepted) {
            if (invite.getStatus() == 1) {
                acceptedJoinedMembers.add(invite);
            } else if (invite.getStatus() == 3) {
                acceptedMaybeMembers.add(invite);
            } else if (invite.getStatus() == 2) {
                acceptedDeclinedMembers.add(invite);
            }
            acceptedMembers.add(invite);
        }

        // For a new event the invites list is skipped, leaving its four buckets empty.
        if (!isNewEvent) {
            for (Invite acptInvite : invites) {
                if (acptInvite.getStatus() == 1) {
                    joinedMembers.add(acptInvite);
                } else if (acptInvite.getStatus() == 3) {
                    maybeMembers.add(acptInvite);
                } else if (acptInvite.getStatus() == 2) {
                    declinedMembers.add(acptInvite);
                }
                ALLMembers.add(acptInvite);
            }
        }

        String invitedBy;
        // The inviter name is the sender of the first entry from invites; when that list is empty
        // or the event is new, it falls back to the current user's full name. Either way it starts
        // with a space.
        if(ALLMembers.size() > 0) {
            invitedBy = " " + ALLMembers.get(0).getSender_name();
        } else {
            invitedBy = " " + service.getCurrentUser().getFullName();
        }

        // Same recreation as in getItem, so each update below reaches a fragment that has been
        // given the service.
        if (allFragment == null) {
            allFragment = new InvitedGuestsFragment();
            allFragment.setServiceMain(service);
        }
        if (joinFragment == null) {
            joinFragment = new InvitedGuestsFragment();
            joinFragment.setServiceMain(service);
        }
        if (maybeFragment == null) {
            maybeFragment = new InvitedGuestsFragment();
            maybeFragment.setServiceMain(service);
        }
        if (declineFragment == null) {
            declineFragment = new InvitedFragment();
            declineFragment.setService(service);
        }

        if(allFragment != null) {
            // Each page receives its slice from accepted, from allInvites and from invites, in
            // that order, plus the flag, the service and the inviter name.
            allFragment.updateGuests(acceptedMembers, eventAcceptedMembers, ALLMembers, isNewEvent,service,invitedBy);
        }
        if(joinFragment != null) {
            joinFragment.updateGuests(acceptedJoinedMembers, eventJoinedMembers, joinedMembers, isNewEvent,service,invitedBy);
        }
        if(maybeFragment != null) {
            maybeFragment.updateGuests(acceptedMaybeMembers, eventMaybeMembers, maybeMembers, isNewEvent,service,invitedBy);
        }
        if(declineFragment != null) {
            declineFragment.updateGuests(acceptedDeclinedMembers, eventDeclinedMembers, declinedMembers, isNewEvent,service,invitedBy);
        }
    }
}
