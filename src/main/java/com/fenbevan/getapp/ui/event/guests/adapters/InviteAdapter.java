/*
 * Shows one row per invite, naming the receiver from a persons list and loading the receiver's
 * avatar. Every bound row ends up checked, and the SMS button appears only for receivers who are
 * not app users. setInvites provides the rows, and getFilter narrows them by matching the query
 * against person full names and keeping the invites whose receiver equals a matching person's
 * phone. The filter rewrites the same list object that was given to setInvites.
 */
package com.fenbevan.getapp.ui.event.guests.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants.ContactType;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InviteAdapter extends RecyclerView.Adapter implements Filterable {

    private final ArrayList<Person> persons;
    private Context context;
    private ArrayList<Invite> invites;

    public InviteAdapter(Context context,ArrayList<Person> persons) {
        this.context = context;
        this.persons = persons;
    }

    /**
     * Stored by reference without notifying the view; the filter later clears and refills this
     * very list.
     */
    public void setInvites(ArrayList<Invite> invites) {
        this.invites = invites;
    }

    @Override
    public int getItemCount() {
        return this.invites == null ? 0 : this.invites.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PersonViewHolder personViewHolder = (PersonViewHolder) holder;
        bindInviteViewHolder(personViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createInviteViewHolder(parent, viewType);
    }

    public PersonViewHolder createInviteViewHolder(ViewGroup parent, int viewType) {
        View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row, null);
        return new PersonViewHolder(postView);
    }

    public void bindInviteViewHolder(final PersonViewHolder holder, int position) {
        final Invite invite = this.invites.get(holder.getAdapterPosition());
        holder.firstName.setText(String.valueOf(invite.visibleReceiverName(persons)));
        ImageLoader.loadImage(context,null, invite.getReceiver_avatarUrl(), holder.avatar, ContactType.USER);

        // Reset first because holders are recycled; the loop below then sets the checked and
        // selected state for this row.
        holder.checkBox.setChecked(false);
        holder.firstName.setSelected(false);

        holder.lastName.setSelected(false);

        holder.invite = invite;
        if (invite.isReceiverGetappUser()) {
            holder.smsButton.setVisibility(View.GONE);
        } else {
            holder.smsButton.setVisibility(View.VISIBLE);
        }
        // The row's own invite comes from this list, so it always matches itself and a bound row
        // ends checked and selected; further invites to the same receiver only set the same state
        // again.
        for (Invite i : this.invites) {
            if (i.getReceiver().equals(invite.getReceiver())) {
                holder.checkBox.setChecked(true);
                holder.firstName.setSelected(true);

                holder.lastName.setSelected(true);
            }
        }

    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter that snapshots the persons and the current invites, so
        // setInvites must run first, because copying a null list throws.
        return new InviteFilter(this, persons);
    }

    private static class InviteFilter extends Filter {
        private final InviteAdapter adapter;
        private final List<Person> sourcePersons;
        private final List<Person> filteredPersons;
        private final List<Invite> sourceInvites;

        private InviteFilter(InviteAdapter adapter, List<Person> sourceLocations) {
            this.adapter = adapter;
            this.sourcePersons = new LinkedList<>(sourceLocations);
            this.sourceInvites = new ArrayList<>(adapter.invites);
            this.filteredPersons = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            // Runs off the UI thread, and the reused list is cleared so that results from an
            // earlier query do not pile up.
            this.filteredPersons.clear();
            final FilterResults results = new FilterResults();

            if (charSequence.length() == 0) {
                filteredPersons.addAll(sourcePersons);
            } else {
                // The query is lowercased and trimmed, then matched as a substring, so ' Ab '
                // becomes 'ab' and matches any full name containing it; a query of only spaces
                // trims to empty and so matches every person.
                final String filterPattern = charSequence.toString().toLowerCase().trim();
                for (final Person person : sourcePersons) {
                    if (person.getFullName().toLowerCase().contains(filterPattern)) {
                        filteredPersons.add(person);
                    }
                }
            }
            results.values = filteredPersons;
            results.count = filteredPersons.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // With no matches the current rows stay as they were. Otherwise the rows are rebuilt
            // from the snapshot in invite order, and an invite is added once per matching person
            // with its phone, so two matching persons sharing a phone list it twice.
            if (results != null && results.count > 0) {
                adapter.invites.clear();
                // The rows stay invites: those sent to a matching person's phone.
                for (Invite invite : sourceInvites) {
                    //noinspection unchecked
                    for (Person person : (List<Person>) results.values) {
                        if (invite.getReceiver().equals(person.getPhone())) {
                            adapter.invites.add(invite);
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }
}
