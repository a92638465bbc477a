/*
 * Shows each person in a RecyclerView row with a name and avatar, inside a swipe layout whose
 * revealed delete area unblocks that person through the service. createContactViewHolder builds
 * the row and its swipe settings once per holder. bindContact then fills the row and wires the
 * delete click for the row's current adapter position.
 */
package com.fenbevan.getapp.ui.settings.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.models.Person;
import com.fenbevan.getapp.ui.settings.holders.PersonViewHolder;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;

public class ContactsAdapter extends RecyclerView.Adapter {

    protected ArrayList<Person> persons;
    protected Context context;
    private final ServiceMain service;

    public ContactsAdapter(Context context, ArrayList<Person> persons, ServiceMain service) {
        this.context = context;
        this.persons = persons;
        this.service = service;
    }

    @Override
    public int getItemCount() {
        return (persons == null) ? 0 : persons.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createContactViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindContact((PersonViewHolder) holder, position);
    }

    public PersonViewHolder createContactViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_view_contacts, null);

        final PersonViewHolder personViewHolder = new PersonViewHolder(view);

        SwipeLayout contactSwipeLayout = (SwipeLayout) view.findViewById(R.id.contact_swipe_layout);
        contactSwipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
        /*Swipe listener.*/

        contactSwipeLayout.addSwipeListener(new SimpleSwipeListener() {

            @Override
            public void onOpen(SwipeLayout swipeLayout) {

            }
        });
        return personViewHolder;
    }


    public void bindContact(final PersonViewHolder holder, int position) {

        final Person person = persons.get(holder.getAdapterPosition());

        // Both text views get the same text: the full name when it is non-null, otherwise the
        // plain name. String.valueOf turns a null name into the text "null".
        if (person.getFullName() != null) {
            holder.firstName.setText(String.valueOf(person.getFullName()));
            holder.secondName.setText(String.valueOf(person.getFullName()));

        } else {
            holder.firstName.setText(String.valueOf(person.getName()));
            holder.secondName.setText(String.valueOf(person.getName()));

        }

        // The avatar comes from the person's stored image or URL and is loaded as a user contact
        // type.
        ImageLoader.loadAvatar(context, person.getAvatarImage(), person.getAvatarUrl(), holder.profilePicture, CalendarConstants.ContactType.USER);

        // The holder keeps a reference to the person it is currently bound to.
        holder.person = person;


        holder.deleteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The position is read at click time, so a shifted row acts on its current person
                // and a detached row does nothing.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION)
                    return;
                Person person = persons.get(adapterPosition);
                // Passing false unblocks the person. The local list is not edited here;
                // notifyDataSetChanged only redraws the rows from persons.
                service.setUserBlocked(person, false);
                notifyDataSetChanged();

            }
        });
    }
}
