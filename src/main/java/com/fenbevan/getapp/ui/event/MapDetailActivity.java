/*
 * Shows the selected event's place as a single pin on a Google map, zoomed in around it, with a
 * back button that closes the screen. The map from getMapAsync and the service bind arrive in no
 * fixed order, and the pin is drawn by whichever comes second. onServiceBound draws only when map
 * is already set, and onMapReady runs it again when serviceBound is already true.
 */
package com.fenbevan.getapp.ui.event;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.Placemark;
import com.fenbevan.getapp.utils.BitmapUtils;

public class MapDetailActivity extends ServiceBoundActivity implements OnMapReadyCallback {
    private MapFragment mapFragment;
    private ImageButton backButton;
    /**
     * Null until onMapReady stores it, and every map call in onServiceBound is guarded by a check
     * on it.
     */
    private GoogleMap map;
    /**
     * Starts as an empty Placemark and is replaced only when the selected event carries a
     * placemark object.
     */
    private Placemark placemark = new  Placemark();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_map_detail);
        mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.getapp_map_fragment);
        // The map arrives later through onMapReady, which places the marker if the service
        // bound first.
        mapFragment.getMapAsync(this);

        backButton = (ImageButton) findViewById(R.id.goto_back_button);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing the activity returns to whatever screen started it.
                finish();
            }
        });

    }

    @Override
    protected void onServiceBound() {
        // A missing event, placemark or coordinate ends the method quietly, leaving the map
        // without a pin.
        super.onServiceBound();
        if(serviceMain.getSelectedEvent() != null) {
            if(serviceMain.getSelectedEvent().getPlacemarkObject() != null){
                placemark = serviceMain.getSelectedEvent().getPlacemarkObject();

                if(placemark.getCoordinate()!=null){
                    LatLng markerPosition = new LatLng(placemark.getCoordinate().getLatitude(), placemark.getCoordinate().getLongitude());
                    // Title and subtitle become the text of the info window shown when the pin is
                    // tapped.
                    MarkerOptions markerOptions = new MarkerOptions().position(markerPosition).title(placemark.getTitle()).snippet(placemark.getSubtitle());
                    markerOptions.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.getScaledBitmap(this.getResources(), R.drawable.getapp_map_pin_big_icon, 48)));

                    // Both the marker and the camera move depend on the map already being
                    // delivered to onMapReady. The marker replaces any placed by an earlier call.
                    if(map != null) {
                        map.clear();
                        map.addMarker(markerOptions);

                        // The camera is centred on the pin at zoom level 13 and animated there
                        // rather than jumped.
                        CameraPosition target = new CameraPosition.Builder()
                                .target(markerPosition) // Sets the center of the map to specific point
                                .zoom(13)
                                .build();
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
                        map.animateCamera(CameraUpdateFactory.newCameraPosition(target));
                    }
                }

            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored before onServiceBound is called, because that method skips all drawing while map
        // is null.
        this.map = googleMap;
        if (serviceBound) {
            onServiceBound();
        }

        // map.setMyLocationEnabled(true) is reached only when fine or coarse location is granted. With both denied,
        // the method returns first.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && android.support.v4.app.ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // Turns on the map's own current-location layer.
        map.setMyLocationEnabled(true);
    }
}
