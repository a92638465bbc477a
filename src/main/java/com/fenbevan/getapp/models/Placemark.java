package com.fenbevan.getapp.models;

/**
 * A place picked on the map: a title, a subtitle (the address) and its coordinate. Event keeps
 * it as JSON: {title, subtitle, coordinate:{latitude, longitude}}.
 */
public class Placemark {

    private String title;
    private String subtitle;
    private CoordinateEntity coordinate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public CoordinateEntity getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(CoordinateEntity coordinate) {
        this.coordinate = coordinate;
    }

    public static class CoordinateEntity {

        private double latitude;
        private double longitude;

        public double getLatitude() {
            return latitude;
        }

        public void setLatitude(double latitude) {
            this.latitude = latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public void setLongitude(double longitude) {
            this.longitude = longitude;
        }
    }
}
