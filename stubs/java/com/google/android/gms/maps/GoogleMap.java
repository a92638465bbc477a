/* Stand-in for play-services-maps' GoogleMap (the library is not served here). */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The map that MapFragment and SupportMapFragment hand to OnMapReadyCallback. It draws no tiles:
 * its view lists the markers added, it keeps the camera, and a click on its view reaches the click
 * listener with the point under the touch (the camera target when the view was never touched),
 * projected around the camera as map tiles are (Web Mercator).
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    private static final float MIN_ZOOM = 2;
    private static final float MAX_ZOOM = 21;

    private final LinearLayout view;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private OnMapClickListener clickListener;
    private boolean myLocationEnabled;
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    GoogleMap(Context context) {
        view = new LinearLayout(context);
        view.setOrientation(LinearLayout.VERTICAL);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = event.getX();
                touchY = event.getY();
                return false;
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onMapClick(pointAt(touchX, touchY));
                }
            }
        });
    }

    View getView() {
        return view;
    }

    private LatLng pointAt(float x, float y) {
        // The world is 256 dp wide at zoom 0 and doubles with each zoom level.
        double size = 256 * Math.pow(2, camera.zoom) * view.getResources().getDisplayMetrics().density;
        double sin = Math.sin(Math.toRadians(camera.target.latitude));
        double px = (camera.target.longitude / 360 + 0.5) * size + (Float.isNaN(x) ? 0 : x - view.getWidth() / 2f);
        double py = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size
                + (Float.isNaN(y) ? 0 : y - view.getHeight() / 2f);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * py / size)))), px / size * 360 - 180);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        clickListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(view, options);
    }

    /** Removes every marker. */
    public void clear() {
        view.removeAllViews();
    }

    /** Moves the camera; the zoom is held between the map's minimum and maximum levels. */
    public void moveCamera(CameraUpdate update) {
        CameraPosition moved = update.applyTo(camera);
        camera = new CameraPosition(moved.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, moved.zoom)));
    }

    /** As moveCamera: there is no drawing to animate. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** With the my-location layer on, the platform's last known fix (GPS, else network); else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        LocationManager manager = (LocationManager) view.getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        return location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /** Nothing is drawn, so every map type looks the same. */
    public void setMapType(int type) {
    }
}
