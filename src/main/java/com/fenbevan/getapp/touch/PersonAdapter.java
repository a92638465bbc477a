/*
 * Shows people in a RecyclerView with name, phone and avatar, hides the SMS button for app users,
 * and highlights rows whose person is in the checked list. setPeople hands over the live list and
 * also appends it to a master copy. getFilter snapshots that master copy, matches names off the
 * main thread, then rewrites the live list in place before notifying the view. Filtering shows
 * nothing until setPeople has run, because publishResults skips a null list.
 */
package com.fenbevan.getapp.touch;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class PersonAdapter extends RecyclerView.Adapter implements Filterable {


    private ArrayList<Person> people;
    private ArrayList<Person> checkedPeople;
    /**
     * Accumulates every list passed to setPeople; it is the source each new filter copies from.
     */
    private final ArrayList<Person> originalPeople = new ArrayList();
    private Context context;



    public PersonAdapter(Context context) {
        this.context = context;
    }

    /**
     * The list is kept by reference, not copied, so publishing filter results clears and refills
     * the caller's list object.
     */
    public void setPeople(ArrayList<Person> people) {
        this.people = people;
        originalPeople.addAll(people);
    }

    @Override
    public int getItemCount() {
        // Zero rows until setPeople has supplied a list.
        if(people == null) {
            return 0;
        } else {
            return people.size();
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = createHolder(parent, viewType);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((PersonHolder) holder, position);
    }

    public PersonHolder createHolder(ViewGroup parent, int viewType) {
        // With a null root the inflater ignores the row layout's own layout_ parameters.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_row_number, null);
        return new PersonHolder(layoutView);
    }

    public void bindHolder(final PersonHolder holder, int position) {
        // bind data to the fields of our holder

        final Person person = people.get(holder.getAdapterPosition());
        holder.firstName.setText(String.valueOf(person.getFullName()));
        holder.phoneText.setText(String.valueOf(person.getPhone()));
        ImageLoader.loadAvatar(context, person.getAvatarImage(), person.getAvatarUrl(), holder.photo, CalendarConstants.ContactType.USER);
        // Visibility is set in both branches because holders are recycled and may still show the
        // previous row's state.
        if(person.isGetappUser()) {
            holder.smsButton.setVisibility(View.GONE);
        } else {
            holder.smsButton.setVisibility(View.VISIBLE);
        }


        Resources res = context.getResources();
        int defaultColor = res.getColor(R.color.black);
        int colorSelected = res.getColor(R.color.black);

        // contains relies on Person equality; each branch resets checkbox, selection, color and
        // typeface so recycled rows carry no stale highlighting.
        if (checkedPeople != null && checkedPeople.contains(person)) {
            holder.checkBox.setChecked(true);

            holder.firstName.setSelected(true);
            holder.firstName.setTextColor(colorSelected);
            holder.firstName.setTypeface(null, Typeface.BOLD);

            holder.lastName.setSelected(true);
            holder.lastName.setTextColor(colorSelected);
            holder.lastName.setTypeface(null, Typeface.BOLD);

        } else {
            holder.checkBox.setChecked(false);

            holder.firstName.setSelected(false);
            holder.firstName.setTextColor(defaultColor);
            holder.firstName.setTypeface(null, Typeface.NORMAL);

            holder.lastName.setSelected(false);
            holder.lastName.setTextColor(defaultColor);
            holder.lastName.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public Filter getFilter() {
        // A new filter is built per call from a copy of originalPeople taken now, so people added
        // by later setPeople calls need a fresh getFilter.
        return new PersonFilter(this, originalPeople);
    }


    public void setCheckedPeople(ArrayList<Person> checkedPeople){
        this.checkedPeople = checkedPeople;

    }


    private static class PersonFilter extends Filter {
        private final PersonAdapter adapter;

        private final List<Person> sourcePeople;
        private final List<Person> filteredPeople;

        private PersonFilter(PersonAdapter adapter, List<Person> peopleList) {
            this.adapter = adapter;
            this.sourcePeople = new LinkedList<>(peopleList);
            this.filteredPeople = new ArrayList<>();
        }

        @Override
        protected Filter.FilterResults performFiltering(CharSequence charSequence) {
            filteredPeople.clear();
            final FilterResults results = new FilterResults();

            // Filter runs this on a worker thread. The length check uses the untrimmed query, so a
            // query of two spaces trims to "" and matches every person with a non-null full name
            // or name, since contains("") is true.
            if (charSequence.length() == 0) {
                filteredPeople.addAll(sourcePeople);
            } else {
                final String filterPattern = charSequence.toString().toLowerCase().trim();

                // The name is checked only when the full name is null; a non-null full name that
                // misses the pattern excludes the person.
                for (final Person person : sourcePeople) {
                    if(person.getFullName() != null) {
                        if (person.getFullName().toLowerCase().contains(filterPattern)) {
                            filteredPeople.add(person);
                        }
                    } else if (person.getName() != null && person.getName().toLowerCase().contains(filterPattern)) {
                        filteredPeople.add(person);
                    }
                }
            }
            // results.values is the reused filteredPeople list itself, which the next
            // performFiltering call clears again.
            results.values = filteredPeople;
            results.count = filteredPeople.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // A query with no matches empties the shown list.
            if (filterResults != null && adapter.people != null) {
                // Runs on the main thread; the unchecked cast holds because values is always the
                // ArrayList filteredPeople.
                adapter.people.clear();
                adapter.people.addAll((ArrayList<Person>) filterResults.values);
                adapter.notifyDataSetChanged();
            }
        }
    }

}
