/*
 * Lets the user pick a location on a Google map, either by tapping the map, which is
 * reverse-geocoded, or through the Places picker, and hands the result back by posting a
 * CallbackEvent on the shared bus before finishing. onCreate wires the views and requests the map
 * asynchronously. onMapReady stores the map, restores the selected event's placemark if the
 * service is already bound, and, given location permission, builds and connects the
 * GoogleApiClient whose onConnected starts fused location updates that recentre the camera. The
 * placemark field is the shared state: taps and picker results overwrite it, and the accept button
 * posts it. onServiceBound and onMapReady may arrive in either order, and each checks for the
 * other's state.
 */
package com.fenbevan.getapp.ui.event;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnykov.fab.FloatingActionButton;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Placemark;
import com.fenbevan.getapp.utils.BitmapUtils;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class GetAppMapActivity extends ServiceBoundActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {
    public static final String TAG = "GetAppMapActivity";
    /**
     * Null until onMapReady runs; tap, picker and location handlers all draw on it.
     */
    private GoogleMap googleMap;
    private GoogleMap map;
    private MapFragment mapFragment;
    private GoogleApiClient apiClient;
    /**
     * Position for the my-location button; it keeps an earlier value when the map reports no
     * current fix.
     */
    private LatLng lastLatLng;
    private Location lastLocation;
    private FloatingActionButton myLocationButton;
    private RelativeLayout bottomInfoLayout;
    private FloatingActionButton acceptLocationButton;
    private TextView placeTitleLabel;
    private TextView placeSubtitleLabel;
    private ImageButton backButton;

    private TextView searchEditText;

    private int screenWidth;

    /**
     * Result of the latest map-tap reverse geocode, read by showPlacemarkInfo; reset to null on
     * every tap so a failed lookup never shows the previous place.
     */
    private String locality;
    private String addressLine;
    /**
     * The "address" intent extra, or null without extras; onServiceBound restores the saved
     * placemark only when this is non-null and non-empty.
     */
    private String initialAddress;


    /**
     * The single result object posted by the accept button; it starts empty and may be replaced by
     * the selected event's placemark in onServiceBound.
     */
    private Placemark placemark = new Placemark();


    @Override
    public void onMapReady(GoogleMap thisMap) {
        googleMap = thisMap;
        // The service may have bound before the map arrived: the restore needs both.
        if (serviceBound) {
            onServiceBound();
        }
        // With neither fine nor coarse permission the method returns here, so there is no
        // my-location layer, no API client, no tap listener and no zoom controls.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
        // The client exists only from here on, so onResume's reconnect does nothing until the map
        // has been ready once.
        buildApiClient();
        apiClient.connect();

        // Reverse-geocode the tapped point and drop a pin there
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Removes the previous pin so at most one marker is on the map.
                googleMap.clear();

                Geocoder geocoder;
                List<Address> addresses = null;
                geocoder = new Geocoder(getApplicationContext(), Locale.getDefault());
                locality = null;
                addressLine = null;
                try {
                    // Asks for at most one address; an IOException leaves addresses null.
                    addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                // With no result, locality and addressLine stay null, and the marker, the labels
                // and the placemark title and subtitle all get null.
                if (addresses != null && addresses.size() > 0) {
                    locality = addresses.get(0).getLocality();
                    addressLine = addresses.get(0).getAddressLine(0);
                }

                MarkerOptions options = new MarkerOptions().position(latLng).title(locality).snippet(addressLine);
                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.getScaledBitmap(getResources(), R.drawable.getapp_map_pin_big_icon, 48)));

                googleMap.addMarker(options);
                showPlacemarkInfo();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(13)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                // A fresh coordinate object per tap, so the placemark's coordinate is replaced
                // rather than edited.
                Placemark.CoordinateEntity coordinateEntity = new Placemark.CoordinateEntity();
                coordinateEntity.setLatitude(latLng.latitude);
                coordinateEntity.setLongitude(latLng.longitude);

                placemark.setCoordinate(coordinateEntity);
                placemark.setTitle(locality);
                placemark.setSubtitle(addressLine);
            }
        });

        googleMap.getUiSettings().setZoomControlsEnabled(true);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_getapp_map);

        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            initialAddress = null;
        } else {
            initialAddress = extras.getString("address");
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;


        // initViews ends by requesting the map, so onMapReady always finds the views already
        // bound.
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshState();
        // onPause disconnects the client, so it connects again here (it is built in onMapReady).
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void initViews() {
        placeTitleLabel = (TextView) findViewById(R.id.place_title_label);

        searchEditText = (TextView) findViewById(R.id.search_edit_text);
        // Starts empty; onServiceBound or a picker result fills it.
        searchEditText.setText("");
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the search field opens the Places picker instead of accepting typed
                // text.
                openPlacePicker();
            }
        });

        placeSubtitleLabel = (TextView) findViewById(R.id.place_subtitle_label);
        backButton = (ImageButton) findViewById(R.id.goto_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.getapp_map_fragment);

        myLocationButton = (FloatingActionButton) findViewById(R.id.goto_my_location_button);
        myLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getMyLocation can return null; then the earlier lastLatLng is reused, and if
                // none was ever set the button does nothing.
                lastLocation = googleMap.getMyLocation();
                if (lastLocation != null) {
                    lastLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
                }

                if (lastLatLng != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(lastLatLng, 13));
                }
            }
        });

        acceptLocationButton = (FloatingActionButton) findViewById(R.id.accept_location_button);
        acceptLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches below overwrite this initial value.
                CallbackEvent.RequestTypes type = CallbackEvent.RequestTypes.FRONTEND_MAP_GETAPP_PIN;

                // The constant goes first so a null code takes the else branch: "GETAPP_EVENT"
                // gives FRONTEND_MAP_GETAPP_PIN, and anything else, null included, gives
                // FRONTEND_MAP_MYEVENT_PIN.
                if ("GETAPP_EVENT".equals(serviceMain.getVerificationCode())) {
                    type = CallbackEvent.RequestTypes.FRONTEND_MAP_GETAPP_PIN;
                } else {
                    type = CallbackEvent.RequestTypes.FRONTEND_MAP_MYEVENT_PIN;
                }

                CallbackEvent callbackEvent = new CallbackEvent(type, CallbackEvent.ResultClass.PLACEMARK);
                // Posted even if nothing was picked, in which case it is the empty initial
                // placemark or the one restored in onServiceBound.
                callbackEvent.setResult(placemark);
                callbackEvent.setOk(true);

                // The result leaves through the bus rather than setResult, and it is posted before
                // finish so subscribers get it while the activity still exists.
                BusProvider.getBus().post(callbackEvent);

                finish();
            }
        });

        bottomInfoLayout = (RelativeLayout) findViewById(R.id.bottom_info_layout);
        // Stays hidden until showPlacemarkInfo runs after a tap or pick; the restore in
        // onServiceBound fills the labels but does not show the panel.
        bottomInfoLayout.setVisibility(View.GONE);

        mapFragment.getMapAsync(this);
    }

    private void openPlacePicker() {
        try {
            // Request code 1 is the one onActivityResult matches.
            startActivityForResult(new PlacePicker.IntentBuilder(1).build(this), 1);
        } catch (GooglePlayServicesRepairableException e) {
            // A repairable Play Services problem shows the platform's error dialog; one that is
            // not available only logs and shows a toast.
            GoogleApiAvailability.getInstance().getErrorDialog(this, e.getConnectionStatusCode(), 0).show();
        } catch (GooglePlayServicesNotAvailableException e) {
            String message = "Google Play Services is not available: " +
                    GoogleApiAvailability.getInstance().getErrorString(e.errorCode);

            Log.e(TAG, message);
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses the geocode fields, so the picker path overwrites the labels afterwards with the
     * place's own name and address.
     */
    private void showPlacemarkInfo() {
        bottomInfoLayout.setVisibility(View.VISIBLE);
        placeTitleLabel.setText(locality);
        placeSubtitleLabel.setText(addressLine);
    }

    @Override
    protected void onServiceBound() {
        super.onServiceBound();

        if (serviceMain.getSelectedEvent() != null) {
            // The restore needs all three: a selected event, a non-empty initial address and a
            // placemark on that event; for example, an extra of "" restores nothing.
            if (initialAddress != null && !initialAddress.equals("") && serviceMain.getSelectedEvent().getPlacemarkObject() != null) {
                // Later taps and picks call setters on this same returned object, and accepting
                // without changes posts it back as is.
                placemark = serviceMain.getSelectedEvent().getPlacemarkObject();
                placeTitleLabel.setText(placemark.getTitle());
                placeSubtitleLabel.setText(placemark.getSubtitle());
                searchEditText.setText(initialAddress);

                LatLng mLatLng = new LatLng(serviceMain.getSelectedEvent().getPlacemarkObject().getCoordinate().getLatitude(), serviceMain.getSelectedEvent().getPlacemarkObject().getCoordinate().getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(mLatLng)
                        .zoom(13)
                        .build();
                // The camera move is skipped until the map exists; onMapReady calls this method
                // again once it does.
                if (googleMap != null) {
                    googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }
            }
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Disconnects only a live client, since it may not be built yet if the map never became
        // ready.
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        LocationRequest mLocationRequest;
        FusedLocationProviderApi fusedLocationApi = LocationServices.FusedLocationApi;
        mLocationRequest = LocationRequest.create();
        // Asks for updates as often as every 500 ms, but setSmallestDisplacement(1000) suppresses
        // any update until the device has moved at least 1000 metres.
        mLocationRequest.setInterval(500L);
        mLocationRequest.setFastestInterval(500L);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setSmallestDisplacement(1000.0F);

        // If neither permission is held, no last location is read and no updates are requested.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        lastLocation = fusedLocationApi.getLastLocation(apiClient);

        if (lastLocation != null) {
            // Sends the last known fix through the same handler, so the camera centres on the user
            // at once.
            onLocationChanged(lastLocation);
        }

        fusedLocationApi.requestLocationUpdates(apiClient, mLocationRequest, this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "onLocationChanged()");

        // Updates can come before the map is ready or carry no fix; both are ignored.
        if (googleMap == null || location == null) return;

        lastLocation = location;
        double latitude = lastLocation.getLatitude();
        double longitude = lastLocation.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(13)
                .build();
        // Every update recentres at zoom 13, which can move the view away from a pin the user has
        // placed.
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }


    protected synchronized void buildApiClient() {
        // Registers this activity for connection callbacks and enables the fused location and
        // Places geo-data APIs.
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .build();
    }

    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's request code 1 is handled.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                LatLng latLng = place.getLatLng();

                // Clears the old pin the same way a map tap does, so only the picked place stays
                // marked.
                googleMap.clear();
                // Place returns CharSequence values, cast here to String for the marker and
                // placemark.
                MarkerOptions options = new MarkerOptions().position(latLng).title((String) place.getName()).snippet((String) place.getAddress());
                options.icon(BitmapDescriptorFactory.fromBitmap(BitmapUtils.getScaledBitmap(getResources(), R.drawable.getapp_map_pin_big_icon, 48)));
                googleMap.addMarker(options);
                showPlacemarkInfo();

                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(latLng)
                        .zoom(13)
                        .build();
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

                Placemark.CoordinateEntity coordinateEntity = new Placemark.CoordinateEntity();
                coordinateEntity.setLatitude(latLng.latitude);
                coordinateEntity.setLongitude(latLng.longitude);

                placemark.setCoordinate(coordinateEntity);
                placemark.setTitle((String) place.getName());
                placemark.setSubtitle((String) place.getAddress());

                // Overwrites the labels that showPlacemarkInfo set from the stale geocode fields.
                placeTitleLabel.setText(place.getName());
                placeSubtitleLabel.setText(place.getAddress());
                searchEditText.setText(place.getAddress());
            } else if (resultCode == PlacePicker.RESULT_ERROR) {
                Status status = PlacePicker.getStatus(this, data);
                Log.e(TAG, "Error: Status = " + status.toString());
            }
        }
    }

    /**
     * Called from onResume and has no body, so a resume only reconnects the client.
     */
    private void refreshState() {

    }
}
