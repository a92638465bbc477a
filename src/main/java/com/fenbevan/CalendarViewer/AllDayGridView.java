/*
 * A GridView whose nested adapter turns a list of DrawingEvent into single-line TextView cells,
 * each showing the event's title in white on the event's own colour; setEvents swaps the list and
 * makes the grid rebind its cells.
 */
package com.fenbevan.CalendarViewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.fenbevan.getapp.R;

import java.util.List;

/**
 * The all-day events of a day, above its hours.
 */
public class AllDayGridView extends GridView {

    public AllDayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * One cell per event: its title on its colour.
     */
    public static class EventAdapter extends BaseAdapter {
        private final Context context;
        /**
         * Kept by reference and read directly by getCount and getItem, so it must not be null.
         */
        private List<DrawingEvent> events;

        public EventAdapter(Context context, List<DrawingEvent> events) {
            this.context = context;
            this.events = events;
        }

        public void setEvents(List<DrawingEvent> events) {
            this.events = events;
            // Makes the grid call getCount and getView again, so the new list is shown.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return events.size();
        }

        @Override
        public DrawingEvent getItem(int position) {
            return events.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is only the position, so an event's id can change after setEvents.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Styling is applied only when a cell is created, but text and colour are set on every
            // bind because a recycled cell still shows its previous event.
            TextView view = (TextView) convertView;
            if (view == null) {
                view = new TextView(context);
                view.setSingleLine();
                view.setTextColor(context.getResources().getColor(R.color.white));
                int padding = context.getResources().getDimensionPixelSize(R.dimen.date_cell_padding);
                view.setPadding(padding, padding, padding, padding);
            }
            DrawingEvent event = getItem(position);
            view.setText(event.getDrawingTitle());
            view.setBackgroundColor(event.getDrawingColor());
            return view;
        }
    }
}
