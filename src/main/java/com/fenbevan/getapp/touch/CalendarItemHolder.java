/*
 * Caches the views of one calendar list row: item text, a first-time placeholder, an export
 * switch, a section title, an import checkbox and a color button. An adapter can then fill them
 * without repeated lookups.
 */
package com.fenbevan.getapp.touch;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenbevan.getapp.R;

public class CalendarItemHolder extends RecyclerView.ViewHolder {
    public TextView calendarItemText;
    public TextView placeholderText;
    public SwitchCompat exportSwitch;
    public TextView sectionTitleText;
    public RelativeLayout sectionTitleLayout;
    public CheckBox importCheckBox;
    public Button colorButton;

    /**
     * Click listener with no action, attached to the export switch; the switch's own toggling
     * through CompoundButton.performClick is unaffected.
     */
    public final View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Intentionally does nothing
        }
    };

    public CalendarItemHolder(View itemView) {
        super(itemView);
        calendarItemText = (TextView) itemView.findViewById(R.id.calendar_item);
        placeholderText = (TextView) itemView.findViewById(R.id.placeholder_first_time);
        // The layout must contain calendar_item_export, since the result is dereferenced on the
        // next line.
        exportSwitch = (SwitchCompat) itemView.findViewById(R.id.calendar_item_export);
        exportSwitch.setOnClickListener(noOpClickListener);
        sectionTitleLayout = (RelativeLayout) itemView.findViewById(R.id.calendar_section_title);
        sectionTitleText = (TextView) itemView.findViewById(R.id.calendar_section_title_text);
        importCheckBox = (CheckBox) itemView.findViewById(R.id.calendar_item_import);
        colorButton = (Button) itemView.findViewById(R.id.calendar_item_color);
    }
}
