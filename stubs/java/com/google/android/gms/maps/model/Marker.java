/* Stand-in for play-services-maps' Marker (the library is not served here). */
package com.google.android.gms.maps.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A marker held by the map: a row in the map's view showing its icon, title and snippet.
 */
public final class Marker {
    private final TextView view;

    public Marker(ViewGroup mapView, MarkerOptions options) {
        view = new TextView(mapView.getContext());
        String text = options.getTitle() == null ? "" : options.getTitle();
        view.setText(options.getSnippet() == null ? text : text + "\n" + options.getSnippet());
        view.setVisibility(options.isVisible() ? View.VISIBLE : View.GONE);
        mapView.addView(view);
        if (options.getIcon() != null) {
            setIcon(options.getIcon());
        }
    }

    /** Takes the marker off the map; a marker already cleared with the map stays off. */
    public void remove() {
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    public void setIcon(BitmapDescriptor icon) {
        view.setCompoundDrawablesWithIntrinsicBounds(icon.toDrawable(view.getResources()), null, null, null);
    }
}
