/*
 * Robolectric tests of the map screen reached from the new-event form and from the event detail.
 * DeviceGeocoder is applied to every test through @Config and stands in for reverse lookup: it
 * knows one address at LAT/LNG and none elsewhere. Each test starts a fresh AppHost with Anna
 * registered and fine location granted. Location fixes are fed by calling onLocationChanged
 * directly, and a click on the map fragment's view stands for a tap on the map. The first test
 * also takes a place from a PlacePicker result and saves the event, then checks the coordinate
 * that was stored.
 */
package com.fenbevan.getapp.ui.event;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fenbevan.getapp.AppHost;
import com.fenbevan.getapp.R;
import com.fenbevan.getapp.models.Event;
import com.fenbevan.getapp.models.Placemark;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A place picked on the map reaches the event form and is saved; the event's place is shown. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlacesJobTest.DeviceGeocoder.class)
public class PlacesJobTest {
    /**
     * LAT/LNG is the only point the geocoder knows; the tests feed it as the device's fix.
     */
    private static final double LAT = 41.9, LNG = 12.48;
    /**
     * This is the marker text the tests expect: the place's name and its address joined by a
     * newline, taken from the picked Place in one test and from the Placemark's title and subtitle
     * in the other.
     */
    private static final String PLACE = "Colosseo\nPiazza del Colosseo, Roma";
    private AppHost host;

    /** The device's geocoder, knowing one address (Robolectric's is fed per instance; the app makes one per tap). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            Address address = new Address(Locale.ITALY);
            address.setLocality("Roma");
            address.setAddressLine(0, "Via del Corso 1, Roma");
            // A fix at LAT/LNG gives a difference sum of 0, below 1e-6, so one address comes back.
            // For 45.0, 9.0 the sum is 3.1 + 3.48 = 6.58, so the list is empty. The max argument
            // is ignored.
            return Math.abs(latitude - LAT) + Math.abs(longitude - LNG) < 1e-6
                    ? Collections.singletonList(address) : Collections.<Address>emptyList();
        }
    }

    @Before
    public void start() throws Exception {
        host = new AppHost();
        host.register("Anna", "3331234567");
        // Location is granted before any screen starts, because every test opens the map.
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stop() {
        host.stop();
    }

    /**
     * The tests click this view as a map tap and read its children as the markers shown.
     */
    private static ViewGroup mapView(Activity screen) {
        return (ViewGroup) screen.getFragmentManager().findFragmentById(R.id.getapp_map_fragment).getView();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Location at(double latitude, double longitude) {
        Location here = new Location("fused");
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        return here;
    }

    /**
     * Tapping the pin row starts the map screen, and host.follow returns the activity that was
     * started.
     */
    private GetAppMapActivity openMap(Activity form) throws Exception {
        form.findViewById(R.id.map_pin_click_layout).performClick();
        return (GetAppMapActivity) host.follow(form);
    }

    @Test
    public void pickedPlaceIsShownAndSavedByTheForm() throws Exception {
        NewEventActivity form = host.launch(NewEventActivity.class);
        GetAppMapActivity map = openMap(form);
        // Google Play services are absent here, so the fused client never connects: its fix is handed on as it would.
        map.onLocationChanged(at(LAT, LNG));
        // The tap comes after the fix, so the lookup uses LAT/LNG and the title shows the
        // address's locality, Roma.
        mapView(map).performClick();
        assertEquals("Roma", text(map, R.id.place_title_label));

        map.findViewById(R.id.search_edit_text).performClick();
        // The search tap starts the place picker for a result. The test hands back a Place at
        // 41.89, 12.49 directly, without running the picker.
        shadowOf(map).receiveResult(shadowOf(map).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(PlacePicker.EXTRA_PLACE, new Place("Colosseo", "Piazza del Colosseo, Roma", new LatLng(41.89, 12.49))));
        assertEquals(1, mapView(map).getChildCount());
        assertEquals(PLACE, ((TextView) mapView(map).getChildAt(0)).getText().toString());
        map.findViewById(R.id.accept_location_button).performClick();
        // Letting the main looper idle delivers the map's result to the form before its address is
        // read.
        AppHost.idle();
        assertEquals("Piazza del Colosseo, Roma", text(form, R.id.event_address));

        // Reopening the map shows the chosen address in the search field, which proves the form
        // kept the place.
        assertEquals("Piazza del Colosseo, Roma", text(openMap(form), R.id.search_edit_text));
        ((TextView) form.findViewById(R.id.event_title)).setText("Cena");
        form.findViewById(R.id.button_salva).performClick();
        // The form's save button leads to another screen, and that screen's save menu item
        // completes the save.
        shadowOf(host.follow(form)).clickMenuItem(R.id.action_save);
        // The save finishes in the background, so the test waits until the home list holds the
        // event.
        AppHost.waitFor(() -> host.service.getHomeList().size() > 0);
        // 12.49 is the picked Place's longitude, not the device fix of 12.48, so the saved
        // coordinate is the one from the picker.
        assertEquals(12.49, host.service.getHomeList().get(0).getPlacemarkObject().getCoordinate().getLongitude(), 1e-9);
    }

    @Test
    public void eventDetailShowsThePlaceAsOneMarker() throws Exception {
        Placemark placemark = new Placemark();
        placemark.setTitle("Colosseo");
        placemark.setSubtitle("Piazza del Colosseo, Roma");
        // The coordinate keeps its default values; only the marker text is checked.
        placemark.setCoordinate(new Placemark.CoordinateEntity());
        Event event = new Event();
        event.setTitle("Cena");
        event.setPlacemarkObject(placemark);
        event.assignCreator(host.service.getCurrentUser());
        host.service.saveEvent(event, true, null, null);
        // The event is saved, the list is reloaded, and the test waits for the event to appear, so
        // that it can be made the selected event the detail screen shows.
        host.service.getHomeList().reLoadAsync();
        AppHost.waitFor(() -> host.service.getHomeList().size() > 0);
        host.service.setSelectedEvent(host.service.getHomeList().get(0));

        Activity detail = host.launch(EventDetailActivity.class);
        detail.findViewById(R.id.getapp_event_map_detail).performClick();
        // The map opened from the detail must show the placemark as a single child reading title,
        // newline, subtitle.
        ViewGroup shown = mapView(host.follow(detail));
        assertEquals(1, shown.getChildCount());
        assertEquals(PLACE, ((TextView) shown.getChildAt(0)).getText().toString());
    }

    @Test
    public void aTapWithNoAddressKeepsNoneOfThePreviousPlace() throws Exception {
        NewEventActivity form = host.launch(NewEventActivity.class);
        GetAppMapActivity map = openMap(form);
        map.onLocationChanged(at(LAT, LNG));
        mapView(map).performClick();
        assertEquals("Roma", text(map, R.id.place_title_label));
        // the device's geocoder knows no address here
        map.onLocationChanged(at(45.0, 9.0));
        // This second tap is looked up at 45.0, 9.0 and gets no address.
        mapView(map).performClick();
        // The title is emptied rather than left showing the earlier Roma.
        assertEquals("", text(map, R.id.place_title_label));
        map.findViewById(R.id.accept_location_button).performClick();
        AppHost.idle();
        // Accepting the map therefore passes no address to the form.
        assertEquals("", text(form, R.id.event_address));
    }
}
