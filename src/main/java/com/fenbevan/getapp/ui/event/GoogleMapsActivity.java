/*
 * Lets the user pick a location in three ways and sends it back over the bus as a Placemark.
 * Typing in the search field starts an AutocompleteTask, which downloads Places autocomplete JSON
 * through downloadUrl and hands it to a PlacesSearchTask; that task parses the predictions into
 * the dropdown adapter. Choosing a prediction looks the place up by id, fills the title and
 * address labels, and geocodes the search text through GeocodeTask. A map tap replaces the single
 * tapped marker and records the latitude and longitude strings that the accept button reads. GPS
 * updates start once the map is ready and again on resume, stop on pause, and each fix moves the
 * camera; map-dependent setup waits for onMapReady, which the map can be requested for from both
 * onCreate and ensureMap.
 */
package com.fenbevan.getapp.ui.event;

import android.content.Context;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.melnykov.fab.FloatingActionButton;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.CallbackEvent;
import com.fenbevan.getapp.models.Placemark;
import com.fenbevan.getapp.utils.PlacePredictionParser;
import com.fenbevan.getapp.utils.PoiAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Lets the user pick a place in three ways: tapping the map, choosing an autocomplete suggestion,
 * or geocoding the search text. The accept button posts the place as a Placemark on the bus and
 * closes the activity. The activity also receives GPS fixes as a LocationListener.
 */
public class GoogleMapsActivity
        extends ServiceBoundActivity
        implements LocationListener, OnMapReadyCallback {

    /**
     * Read once in initViews from the field's initial text; typing does not update it.
     */
    public String searchQuery;

    private FloatingActionButton gotoMyLocationButton;
    private RelativeLayout bottomInfoLayout;

    /**
     * Screen width in pixels, measured in onCreate and used by onMapReady to size the suggestion
     * dropdown.
     */
    private int screenWidth;

    /**
     * Handles a map tap. It keeps at most one tapped marker, records the tapped coordinate as
     * strings and stores the new marker through setMarker.
     */
    private GoogleMap.OnMapClickListener listener = new GoogleMap.OnMapClickListener() {
        @Override
        public void onMapClick(LatLng point) {
            // Removing the earlier marker first keeps only the latest tap on the map.
            if (marker != null) {
                marker.remove();
            }
            BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.getapp_map_pin_big_icon);
            marker = map.addMarker(new MarkerOptions()
                            .position(new LatLng(point.latitude, point.longitude))
                            .draggable(true)
                            .visible(true)
            );
            marker.setIcon(icon);
            // The coordinate is kept as text and parsed back by the accept button, so a tap at
            // 45.4642 becomes "45.4642" here and 45.4642 again in the placemark.
            latitude = String.valueOf(point.latitude);
            longitude = String.valueOf(point.longitude);
            setMarker(marker);

        }
    };

    /**
     * Set by GeocodeTask from the first geocoding match; it does not feed the accept button's
     * coordinate.
     */
    private LatLng selectedLatLng;
    /**
     * Both task fields hold only the most recently started task; each new run replaces the
     * reference.
     */
    private PlacesSearchTask placesTask;
    private AutocompleteTask autocompleteTask;

    private GoogleMap map;
    private LocationManager locationManager;
    private ImageButton locationImageButton;
    private ImageButton loopSearchButton;
    private AutoCompleteTextView searchEditText;
    public Marker marker;
    private FloatingActionButton acceptLocationButton;
    private TextView placeTitleLabel;
    private TextView placeAddressLabel;

    /**
     * Both stay null until the first map tap and are always assigned together, so the accept
     * button checks only latitude.
     */
    private String latitude;
    private String longitude;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_google_maps);

        // Requests the map early; the rest of the map setup happens in onMapReady once the map
        // arrives.
        ensureMap();

        // The posted placemark takes its names from the labels and its coordinate from the last
        // tap; without a tap it has no coordinate.
        acceptLocationButton = (FloatingActionButton)findViewById(R.id.accept_location_button);
        acceptLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CallbackEvent.RequestTypes rt;

                if (serviceMain.getVerificationCode() == "GETAPP_EVENT") {
                    rt = CallbackEvent.RequestTypes.FRONTEND_MAP_GETAPP_PIN;
                }
                else
                {
                    rt = CallbackEvent.RequestTypes.FRONTEND_MAP_GETAPP_PIN;
                }

                Placemark placemark = new Placemark();
                placemark.setTitle(placeTitleLabel.getText().toString());
                placemark.setSubtitle(placeAddressLabel.getText().toString());
                if (latitude != null) {
                    Placemark.CoordinateEntity coordinate = new Placemark.CoordinateEntity();
                    coordinate.setLatitude(Double.parseDouble(latitude));
                    coordinate.setLongitude(Double.parseDouble(longitude));
                    placemark.setCoordinate(coordinate);
                }
                // The event is marked ok with a PLACEMARK result before it goes on the shared bus,
                // and the activity finishes right after posting.
                CallbackEvent callbackEvent = new CallbackEvent(rt, CallbackEvent.ResultClass.PLACEMARK);
                callbackEvent.setResult(placemark);
                callbackEvent.setOk(true);
                BusProvider.getBus().post(callbackEvent);
                finish();
            }
        });

        // Restarting GPS updates means the next fix animates the camera back to the user.
        gotoMyLocationButton = (FloatingActionButton)findViewById(R.id.goto_my_location_button);
        gotoMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationUpdates();
            }
        });

        bottomInfoLayout = (RelativeLayout)findViewById(R.id.bottom_info_layout);
        // The info panel stays hidden until a suggestion is chosen (showPlaceInfo); tapping it
        // geocodes whatever text is in the search field.
        bottomInfoLayout.setVisibility(View.INVISIBLE);
        bottomInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchLocation();
            }
        });


        // The default display's size in pixels; only its width is kept.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;

        // initViews assigns searchEditText and the labels, which onMapReady, the listeners and the
        // tasks all use.
        initViews();

        SupportMapFragment fm =(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
        fm.getMapAsync(this);

    }

    /**
     * Fetches the LocationManager and registers this activity for GPS fixes with a minimum time
     * and distance of 0, so every fix is delivered. It is called from onMapReady, onResume and the
     * my-location button.
     */
    private void startLocationUpdates() {
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
    }

    /**
     * Every fix animates the camera to zoom level 18 around it, so the view follows the user while
     * updates are on.
     */
    @Override
    public void onLocationChanged(Location location) {

        //Getting the Latitude and Longitude of the Location and creating a LatLng Object using these values.

        LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());

        //Zooming in to the Destination Location on Map.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(latlng, 18);
        map.animateCamera(update);
    }

    /**
     * The three provider callbacks only log.
     */
    @Override
    public void onProviderDisabled(String provider) {

        Log.d("Latitude", "disable");
    }

    @Override
    public void onProviderEnabled(String provider) {

        Log.d("Latitude", "enable");
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

        Log.d("Latitude", "status");
    }

    /**
     * Reads the whole response body into one string. On any exception it logs and returns what it
     * has, usually "" ; PlacesSearchTask then fails to build a JSONObject from "", logs, and
     * passes a null list on.
     */
    private String downloadUrl(String strUrl) throws IOException{
        String data = "";
        InputStream iStream = null;
        HttpURLConnection urlConnection = null;
        try{
            URL url = new URL(strUrl);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.connect();
            iStream = urlConnection.getInputStream();
            BufferedReader br = new BufferedReader(new InputStreamReader(iStream));
            StringBuffer sb  = new StringBuffer();
            String line = "";
            // readLine drops the line breaks, so the body is joined without them; this does not
            // change the meaning of the JSON.
            while( ( line = br.readLine()) != null){
                sb.append(line);
            }
            data = sb.toString();
            br.close();
        }catch(Exception e){
            Log.d("Exc downloading url",e.toString());
        }finally{
            if (iStream != null) {
                iStream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        System.out.println("DEBUG data "+data);
        return data;
    }

    /**
     * Closes the screen without posting any placemark.
     */
    public void backToNewEvent(View view) {
        finish();
    }

    @Override
    public void onMapReady(GoogleMap googleMap){

        // Setup runs only for the first map delivered, so listeners and location updates are
        // registered once even if onMapReady is called again.
        if (this.map != null) {
            return;
        }
        this.map = googleMap;

        map.setMyLocationEnabled(true);

        // A threshold of 1 lets the dropdown appear after a single character.
        searchEditText.setThreshold(1);
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each text change starts a new request, including the change made by the clear
                // button's setText("").
                autocompleteTask = new AutocompleteTask();
                autocompleteTask.execute(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });

        // Dropdown width is the screen width minus a dimension resource: on a 1080 px screen with
        // a 64 px dimension it is 1016 px.
        searchEditText.setDropDownWidth(screenWidth - (int)getResources().getDimension(R.dimen.screen_diff_dropdown));
        searchEditText.setDropDownVerticalOffset((int)getResources().getDimension(R.dimen.activity_vertical_padding));
        searchEditText.setDropDownAnchor(R.id.dropdown_anchor);


        // Tap handling and GPS start only here because both dereference map.
        map.setOnMapClickListener(listener);
        startLocationUpdates();
    }

    /**
     * Shows the info panel and geocodes the current search text.
     */
    public void showPlaceInfo() {
        bottomInfoLayout.setVisibility(View.VISIBLE);
        searchLocation();
    }

    /**
     * Opens the system search through onSearchRequested.
     */
    public void changeImageView(View v){
        onSearchRequested();
    }

    /**
     * Updates restart only when the map exists, because onLocationChanged uses it; onPause removes
     * them again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ensureMap();
        if (map != null) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // locationManager is null until updates were started once, so nothing is removed before
        // that.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * The clear button empties the search field. Its drawable is set here, after the click
     * listener.
     */
    public void initViews(){

        locationImageButton = (ImageButton) findViewById(R.id.location_image);
        locationImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEditText.setText("");
            }
        });
        locationImageButton.setBackgroundResource(R.drawable.getapp_toolbar_close_icon_off);
        searchEditText = (AutoCompleteTextView)findViewById(R.id.search_edit_text);
        searchEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeImageView(v);
            }
        });
        searchQuery = searchEditText.getText().toString();

        loopSearchButton = (ImageButton) findViewById(R.id.loop_search_google_maps);
        placeTitleLabel = (TextView)findViewById(R.id.place_title_label);
        placeAddressLabel = (TextView)findViewById(R.id.place_address_label);
    }

    /**
     * Asks for the map only while none has been received; the map itself arrives later through
     * onMapReady.
     */
    private void ensureMap() {
        if (map == null) {
            SupportMapFragment fm =(SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
            fm.getMapAsync(this);
            if (map != null) {enableMyLocation();}
        }
    }

    private void enableMyLocation() {

        map.getUiSettings().setMyLocationButtonEnabled(true);
    }

    /**
     * Geocodes the search text in the background; empty text starts no lookup.
     */
    public void searchLocation() {

        String location = searchEditText.getText().toString();
        if (location == null || location.equals("")) {
            return;
        }

        new GeocodeTask().execute(location);

    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    /**
     * Parses the autocomplete JSON string off the main thread and, on the main thread, installs
     * the resulting list as the search field's adapter.
     */
    private class PlacesSearchTask extends AsyncTask {

        JSONObject jsonResponse;

        @Override
        protected Object doInBackground(Object[] params) {
            return parsePlaces((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showPlaces((List<HashMap<String, String>>)result);
        }

        /**
         * Returns null when the JSON cannot be parsed; jsonResponse keeps the last parsed
         * response.
         */
        protected List<HashMap<String, String>> parsePlaces(String... jsonData) {
            List<HashMap<String, String>> places = null;
            PlacePredictionParser parser = new PlacePredictionParser();

            try {
                jsonResponse = new JSONObject(jsonData[0]);
                places = parser.parsePredictions(jsonResponse);

            } catch (Exception e) {
                Log.d("Exception", e.toString());
            }
            return places;
        }

        protected void showPlaces(List<HashMap<String, String>> result) {
            PoiAdapter adapter = new PoiAdapter(GoogleMapsActivity.this, R.layout.single_row_poi_map, result);
            searchEditText.setAdapter(adapter);
            // The click listener is set again for every new suggestion list.
            searchEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    showPlaceInfo();

                    // A new client is built and connected for each click and disconnected in the
                    // result callback once the buffer is released.
                    GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(GoogleMapsActivity.this)
                            .addApi(Places.GEO_DATA_API)
                            .build();
                    mGoogleApiClient.connect();

                    // Each suggestion row is a map, and the place id is read from its "place_id"
                    // key.
                    String placeId = ((HashMap<String, String>) parent.getItemAtPosition(position)).get("place_id");
                    Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId).setResultCallback(new ResultCallback<PlaceBuffer>() {
                        @Override
                        public void onResult(PlaceBuffer places) {

                            // places.get(0) is read only when places.getStatus().isSuccess() is true.
                            if (places.getStatus().isSuccess()) {
                                // Get the Place object from the buffer.
                                Place place = places.get(0);

                                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(place.getLatLng());
                                CameraUpdate zoom = CameraUpdateFactory.zoomTo(15);

                                // The camera jumps to the place first and then animates to zoom
                                // level 15.
                                map.moveCamera(cameraUpdate);
                                map.animateCamera(zoom);

                                placeTitleLabel.setText(place.getName());
                                placeAddressLabel.setText(place.getAddress());
                            }
                            // The buffer is released on failure as well as on success.
                            places.release();
                            mGoogleApiClient.disconnect();
                        }
                    });

                }
            });

        }
    }

    /**
     * Runs the Geocoder off the main thread and shows the first match on the map and in the
     * labels.
     */
    private class GeocodeTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return geocodeAddress((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {

            showGeocodeResult((List<Address>)result);

        }

        protected List<Address> geocodeAddress(String... addresses) {
            Geocoder geocoder = new Geocoder(GoogleMapsActivity.this);
            List<Address> result_list = null;
            try{
                // Asks for at most 3 matches. An IOException leaves the result null, which shows
                // the "No Location found" toast.
                result_list = geocoder.getFromLocationName(addresses[0], 3);
                System.out.print(result_list);
            }
            catch(IOException e1){
                e1.printStackTrace();
            }
            return result_list;
        }

        protected void showGeocodeResult(List<Address> result) {

            if (result == null || result.size() == 0) {

                Toast.makeText(
                        GoogleMapsActivity.this, "No Location found", Toast.LENGTH_SHORT)
                        .show();
            }

            // The map is cleared even when nothing was found, removing every marker including the
            // one placed by a map tap; latitude and longitude keep the last tap's values.
            map.clear();

            if (result != null && result.size() > 0) {

                Address address = result.get(0);
                selectedLatLng = new LatLng(address.getLatitude(), address.getLongitude());
                // The first address line is used only when getMaxAddressLineIndex is 0 or above.
                // Otherwise the string starts with ", ", giving for example ", France".
                String locality = String.format(
                        "%s, %s",
                        address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : "",
                        address.getCountryName());

                map.addMarker(new MarkerOptions()
                                .title(locality)
                                .snippet("Description")
                                .position(selectedLatLng)
                );

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(selectedLatLng, 13));
                // The labels feed the accept button's title and subtitle, but geocoding does not
                // change latitude and longitude, so the posted coordinate still comes from the
                // last map tap.
                placeTitleLabel.setText(address.getAddressLine(0));
                placeAddressLabel.setText(address.getLocality());
            }
        }
    }

    /**
     * Builds the Places autocomplete URL for the typed text, downloads the response in the
     * background, then passes the JSON to a new PlacesSearchTask.
     */
    private class AutocompleteTask extends AsyncTask{

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAutocomplete((String[])params);
        }
        @Override
        protected void onPostExecute(Object result) {

            onAutocompleteLoaded((String)result);
        }

        protected String fetchAutocomplete(String... term) {
            String data = "";

            String input="";

            try {
                // URL-encodes the term as UTF-8, so "new york" becomes "input=new+york". If
                // encoding failed, input would stay "" and the query would have no input
                // parameter.
                input = "input=" + URLEncoder.encode(term[0], "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            String types = "types=geocode";
            String sensor = "sensor=true";
            String apiKey = "key=YOUR_PLACES_API_KEY";
            // The parameters are joined with "&" into one query string after "json?".
            String parameters = input+"&"+types+"&"+sensor+"&"+apiKey;
            String output = "json";

            String url = "https://maps.googleapis.com/maps/api/place/autocomplete/"+output+"?"+parameters;
            try{
                data = downloadUrl(url);
            }catch(Exception e){
                Log.d("Background Task",e.toString());
            }
            return data;
        }

        /**
         * Runs on the main thread through onPostExecute and chains the parsing step as a separate
         * task.
         */
        protected void onAutocompleteLoaded(String result) {
            super.onPostExecute(result);

            placesTask = new PlacesSearchTask();
            placesTask.execute(result);
        }
    }
}
