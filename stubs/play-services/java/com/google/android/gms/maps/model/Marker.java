/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here a Marker holds its position, title
 * and icon; showInfoWindow/hideInfoWindow go to the GoogleMap that owns it,
 * which renders the window through the app's InfoWindowAdapter.
 */
package com.google.android.gms.maps.model;

public final class Marker {

    /** How a Marker reaches its map's info window (implemented inside GoogleMap). */
    public interface InfoWindowHost {
        void showInfoWindow(Marker marker);

        void hideInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);
    }

    private final String id;
    private final LatLng position;
    private final String title;
    private final BitmapDescriptor icon;
    private final InfoWindowHost host;

    public Marker(String id, MarkerOptions options, InfoWindowHost host) {
        this.id = id;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.icon = options.getIcon();
        this.host = host;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /** Test helper (not in the real library): the icon given in MarkerOptions, or null for the default. */
    public BitmapDescriptor getIcon() {
        return icon;
    }

    public void showInfoWindow() {
        host.showInfoWindow(this);
    }

    public void hideInfoWindow() {
        host.hideInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return host.isInfoWindowShown(this);
    }

    @Override
    public String toString() {
        return "Marker(" + id + ", " + position + ", title=" + title + ")";
    }
}
