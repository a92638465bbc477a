/*
 * Turns a place-autocomplete JSON response into a list of string maps, one for each readable
 * element of its "predictions" array. A missing array gives an empty list, and elements that fail
 * to parse are skipped. Each map holds description, placeName, location, _id and place_id, where
 * the last two come from the JSON fields "id" and "place_id".
 */
package com.fenbevan.getapp.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacePredictionParser {

    public List<HashMap<String, String>> parsePredictions(JSONObject jObject) {
        JSONArray jPredictions = null;
        try {
            // getJSONArray throws when the key is missing or does not hold an array.
            jPredictions = jObject.getJSONArray("predictions");
        } catch (JSONException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
        return parsePredictionArray(jPredictions);
    }

    private List<HashMap<String, String>> parsePredictionArray(JSONArray jPlaces) {
        int placesCount = jPlaces.length();
        List<HashMap<String, String>> predictionList = new ArrayList<>();
        HashMap<String, String> place;

        /*
         * Taking each place, parses and adds to list object
         */
        for (int i = 0; i < placesCount; i++) {
            try {
                place = parsePrediction((JSONObject) jPlaces.get(i));
                predictionList.add(place);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return predictionList;
    }

    /**
     * Parse the Place JSONObject and extract the description, id and place_id values
     */
    private HashMap<String, String> parsePrediction(JSONObject jPlace) {
        HashMap<String, String> place = new HashMap<>();
        String description = "";
        String id = "";
        String placeReference = "";
        String placeName = "";
        String location = "";

        try {
            description = jPlace.getString("description");
            id = jPlace.getString("id");
            placeReference = jPlace.getString("place_id");
            // Nothing is put into the map until all three reads succeed, so a prediction without
            // "id" or "place_id" still yields an empty map, and that empty map is added to the
            // list.
            place.put("description", description);
            // Splits at the first ", " only. "Main Street 5, Springfield, USA" gives placeName
            // "Main Street 5" and location "Springfield, USA"; text without a comma gives the
            // whole text and "".
            String[] split = description.split(", ", 2);
            placeName = split[0];
            location = split.length > 1 ? split[1] : "";
            place.put("placeName", placeName);
            place.put("location", location);
            place.put("_id", id);
            place.put("place_id", placeReference);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return place;
    }
}
