/*
 * Caches the views of one person or invite row, found once from the inflated layout; any id absent
 * from that layout leaves its field null.
 */
package com.fenbevan.getapp.ui.event.guests.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Invite;
import com.fenbevan.getapp.models.Person;

public class PersonViewHolder  extends RecyclerView.ViewHolder {
    public ImageView avatar;
    public TextView numberText;
    public TextView firstName;
    public TextView lastName;
    /**
     * PersonAdapter sets person and InviteAdapter sets invite when binding, so each holder carries
     * the model its row shows.
     */
    public Person person;
    public Invite invite;
    public CheckBox checkBox;
    public ImageButton smsButton;
    public ImageButton infoButton;
    public PersonViewHolder(View v) {
        super(v);
        this.avatar = v.findViewById(R.id.profile_picture);
        this.lastName = v.findViewById(R.id.last_name);
        this.firstName = v.findViewById(R.id.first_name);
        this.checkBox = v.findViewById(R.id.itemCheckBox);
        this.smsButton = v.findViewById(R.id.sms_button);
        this.infoButton = v.findViewById(R.id.info_button);
        this.numberText = v.findViewById(R.id.number_text);

    }
}
