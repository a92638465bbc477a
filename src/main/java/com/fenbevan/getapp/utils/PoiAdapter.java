/*
 * An ArrayAdapter that shows each place map as a row with two TextViews: placeName goes in
 * poi_map_street and location in poi_map_city, the same keys PlacePredictionParser creates. A row
 * is inflated from the given layout resource only when no recycled view is passed in.
 */
package com.fenbevan.getapp.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenbevan.getapp.R;

import java.util.HashMap;
import java.util.List;

public class PoiAdapter extends ArrayAdapter {

    private final List<HashMap<String, String>> items;
    private final int resource;
    private final Context context;

    /**
     * Each element must be a HashMap<String, String>. The raw list is stored without a check, so
     * another element type fails with ClassCastException in getView.
     */
    public PoiAdapter(Context context, int resource, List items) {
        super(context, resource, items);
        this.items = items;
        this.context = context;
        this.resource = resource;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if(row == null){
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With attachToRoot set to false, parent only supplies layout parameters, and the list
            // view adds the row itself.
            row = inflater.inflate(resource, parent, false);
        }

        TextView streetText = (TextView) row.findViewById(R.id.poi_map_street);
        TextView cityText = (TextView)row.findViewById(R.id.poi_map_city);
        streetText.setText(items.get(position).get("placeName"));
        cityText.setText(items.get(position).get("location"));

        return row;
    }
}
