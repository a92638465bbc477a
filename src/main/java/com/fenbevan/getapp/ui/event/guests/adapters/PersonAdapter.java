/*
 * Shows one row per person with name, phone, avatar, and an SMS button for people who are not app
 * users. A row is checked and accent-coloured when some invite's receiver equals that person's
 * phone. setData supplies the displayed list and the invites, and it copies the persons into
 * allPersons, which serves as the source for filtering. The filter clears and refills the
 * displayed list object in place, so the list passed to setData changes with each query.
 */
package com.fenbevan.getapp.ui.event.guests.adapters;

import android.content.Context;
import android.content.res.Resources;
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

public class PersonAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * A full copy made in setData; filtering always starts from it, so narrowing the query again
     * does not lose people hidden by an earlier query.
     */
    private final ArrayList<Person> allPersons = new ArrayList<>();
    private Context context;
    private ArrayList<Person> persons;
    private ArrayList<Invite> invites;

    public PersonAdapter(Context context) {
        this.context = context;
    }

    public void setData(ArrayList<Person> persons, ArrayList<Invite> invites) {
        this.persons = persons;
        allPersons.clear();
        // addAll on a null list throws, so persons must be non-null here.
        allPersons.addAll(persons);
        this.invites = invites;
    }

    @Override
    public int getItemCount() {
        return this.persons == null ? 0 : this.persons.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PersonViewHolder personViewHolder = (PersonViewHolder) holder;
        bindPersonViewHolder(personViewHolder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createPersonViewHolder(parent, viewType);
    }

    public PersonViewHolder createPersonViewHolder(ViewGroup parent, int viewType) {
        View postView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_number, null);
        return new PersonViewHolder(postView);
    }

    public void bindPersonViewHolder(final PersonViewHolder holder, int position) {
        final Person person = persons.get(holder.getAdapterPosition());
        // The name falls back from full name to name to empty text, and empty strings count as
        // missing, so a person with an empty full name shows the plain name.
        if (person.getFullName() != null && !person.getFullName().isEmpty()) {
            holder.firstName.setText(String.valueOf(person.getFullName()));
        } else if (person.getName() != null && !person.getName().isEmpty()) {
            holder.firstName.setText(String.valueOf(person.getName()));
        } else {
            holder.firstName.setText("");
        }

        ImageLoader.loadImage(context, person.getAvatarImage(), person.getAvatarUrl(), holder.avatar, ContactType.USER);

        holder.person = person;

        // String concatenation turns the phone into text, so a null phone prints as null.
        holder.numberText.setText("" + person.getPhone());
        if (person.isGetappUser()) {
            holder.smsButton.setVisibility(View.GONE);
        } else {

            holder.smsButton.setVisibility(View.VISIBLE);
        }
        Resources res = context.getResources();
        int colorAccent = res.getColor(R.color.primaryColor);
        int textUnselect = res.getColor(R.color.textunselect);

        // Reset before the loop because holders are recycled; without it a row could keep the
        // checked state and accent colour of a person bound to it earlier.
        holder.checkBox.setChecked(false);
        holder.firstName.setSelected(false);
        holder.firstName.setTextColor(textUnselect);
        holder.lastName.setSelected(false);
        holder.lastName.setTextColor(textUnselect);
        // Phone and receiver must be exactly equal strings, and no number normalisation happens
        // here, so differently formatted numbers do not match.
        for (Invite i : invites) {
            if (i.getReceiver().equals(person.getPhone())) {
                holder.checkBox.setChecked(true);
                holder.firstName.setSelected(true);
                holder.firstName.setTextColor(colorAccent);
                holder.lastName.setSelected(true);
                holder.lastName.setTextColor(colorAccent);
            }
        }
    }

    @Override
    public Filter getFilter() {
        // The filter receives allPersons and its constructor copies it, so a filter obtained
        // before a later setData still searches the older list.
        return new PersonFilter(this, allPersons);
    }

    private static class PersonFilter extends Filter {

        private final PersonAdapter adapter;
        private final List<Person> sourcePersons;
        private final List<Person> filteredPersons;

        private PersonFilter(PersonAdapter adapter, List<Person> sourceLocations) {
            this.adapter = adapter;
            this.sourcePersons = new LinkedList<>(sourceLocations);
            this.filteredPersons = new ArrayList<>();
        }

        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            filteredPersons.clear();
            final FilterResults results = new FilterResults();

            if (charSequence.length() == 0) {
                filteredPersons.addAll(sourcePersons);
            } else {
                final String filterPattern = charSequence.toString().toLowerCase().trim();
                filteredPersons.clear();
                for (final Person person : sourcePersons) {
                    // When the full name is non-null it is the only field tested, even if it is
                    // empty; the plain name is tried only when the full name is null, and a person
                    // with neither never matches a non-empty query.
                    if (person.getFullName() != null) {
                        if (person.getFullName().toLowerCase().contains(filterPattern)) {
                            filteredPersons.add(person);

                        }
                    } else if (person.getName() != null) {
                        if (person.getName().toLowerCase().contains(filterPattern)) {
                            filteredPersons.add(person);
                        }
                    }
                }
            }
            results.values = filteredPersons;
            results.count = filteredPersons.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults results) {
            // Zero matches empty the displayed list, so the view shows no rows rather than the
            // last results.
            if (results != null && results.count > 0) {
                adapter.persons.clear();
                //noinspection unchecked
                adapter.persons.addAll((ArrayList<Person>) results.values);
                adapter.notifyDataSetChanged();
            } else {
                adapter.persons.clear();
                adapter.notifyDataSetChanged();
            }
        }
    }
}
