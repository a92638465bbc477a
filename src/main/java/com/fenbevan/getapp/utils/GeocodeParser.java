/*
 * Reads lat, lng and formatted_address from the "result" object of a geocoding JSON response and
 * stores them as strings in one map, returned inside a one-element list. If a field is missing or
 * has another type, the exception is printed and any field not yet read keeps its default of 0.0
 * or "", so a map is always returned.
 */
package com.fenbevan.getapp.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GeocodeParser {

    public List<HashMap<String, String>> parseGeocode(JSONObject jObject) {

        Double lat = 0.0;
        Double lng = 0.0;
        String formattedAddress = "";
        HashMap<String, String> geocode = new HashMap<>();
        List<HashMap<String, String>> map = new ArrayList<>();

        try {
            lat = (Double) jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").get("lat");
            lng = (Double) jObject.getJSONObject("result").getJSONObject("geometry").getJSONObject("location").get("lng");
            formattedAddress = (String) jObject.getJSONObject("result").get("formatted_address");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        geocode.put("lat", Double.toString(lat));
        geocode.put("lng", Double.toString(lng));
        geocode.put("formatted_address", formattedAddress);
        map.add(geocode);

        return map;
    }
}
