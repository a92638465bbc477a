/*
 * Caches the first name, second name, profile picture and delete layout of one person row when the
 * holder is built, so binding code can reuse these views without looking them up again.
 */
package com.fenbevan.getapp.ui.settings.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Person;

public class PersonViewHolder extends RecyclerView.ViewHolder {

    public TextView firstName;
    public TextView secondName;
    public LinearLayout deleteLayout;
    public ImageView profilePicture;
    /**
     * The constructor never sets this field, so it stays null until code outside this class
     * assigns it.
     */
    public Person person;

    public PersonViewHolder(View itemView) {
        super(itemView);
        this.firstName = (TextView) itemView.findViewById(R.id.first_name);
        this.secondName = (TextView) itemView.findViewById(R.id.second_name);
        this.profilePicture = (ImageView) itemView.findViewById(R.id.profile_picture);
        this.deleteLayout = (LinearLayout) itemView.findViewById(R.id.delete_layout);

    }
}
