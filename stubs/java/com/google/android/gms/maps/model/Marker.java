// Stand-in for a Google Maps Marker: a marker placed on a GoogleMap stand-in.
package com.google.android.gms.maps.model;

public final class Marker {

    private final String title;
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.title = options.getTitle();
        this.position = options.getPosition();
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        return position;
    }
}
