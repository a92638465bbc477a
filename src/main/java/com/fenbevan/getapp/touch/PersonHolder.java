/*
 * Holds the views of one person row, looked up once from the single_row_number layout so
 * PersonAdapter.bindHolder can set text, avatar, checkbox and SMS button visibility directly on
 * each rebind.
 */
package com.fenbevan.getapp.touch;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbevan.getapp.R;

public class PersonHolder extends RecyclerView.ViewHolder {
    public ImageView photo;
    public TextView lastName;
    public TextView firstName;
    public TextView phoneText;
    public CheckBox checkBox;
    public ImageButton smsButton;

    /**
     * A missing id leaves its field null, which fails only when bindHolder touches that field.
     */
    public PersonHolder(View itemView) {
        super(itemView);
        this.photo = (ImageView) itemView.findViewById(R.id.profile_picture);
        this.lastName = (TextView) itemView.findViewById(R.id.last_name);
        this.firstName = (TextView) itemView.findViewById(R.id.first_name);
        this.phoneText = (TextView) itemView.findViewById(R.id.number_text);
        this.checkBox = (CheckBox) itemView.findViewById(R.id.itemCheckBox);
        this.smsButton = (ImageButton) itemView.findViewById(R.id.sms_button);
    }
}
