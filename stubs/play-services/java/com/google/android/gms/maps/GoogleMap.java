/*
 * Stand-in for the Google Play services client library (com.google.android.gms),
 * written from the calls this app makes. Here GoogleMap draws nothing: it keeps
 * its markers, camera target/zoom, my-location flag and the app's listeners.
 * Test helpers act as a user would: clickMarker, clickInfoWindow and
 * clickMyLocationButton call the app's listeners and, like the real map, show
 * the marker's info window (through the app's InfoWindowAdapter) when the
 * marker click is not consumed. getMyLocation() reads Android's LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.location.FusedLocationProviderApi;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private int nextMarkerId;

    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2f;
    private boolean myLocationEnabled;

    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnMyLocationButtonClickListener myLocationButtonClickListener;

    private Marker infoWindowMarker;
    private View infoWindowView;

    private final Marker.InfoWindowHost infoWindowHost = new Marker.InfoWindowHost() {
        @Override
        public void showInfoWindow(Marker marker) {
            // like the real map: only for a marker on the map that has a title
            if (!markers.contains(marker) || marker.getTitle() == null) {
                return;
            }
            // like the real map, the window counts as shown once the adapter has drawn it
            View view = null;
            if (infoWindowAdapter != null) {
                view = infoWindowAdapter.getInfoWindow(marker);
                if (view == null) {
                    view = infoWindowAdapter.getInfoContents(marker);
                }
            }
            infoWindowMarker = marker;
            infoWindowView = view;
        }

        @Override
        public void hideInfoWindow(Marker marker) {
            if (infoWindowMarker == marker) {
                infoWindowMarker = null;
                infoWindowView = null;
            }
        }

        @Override
        public boolean isInfoWindowShown(Marker marker) {
            return infoWindowMarker == marker;
        }
    };

    GoogleMap(Context context) {
        this.context = context;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        Marker marker = new Marker("m" + nextMarkerId++, options, infoWindowHost);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        infoWindowMarker = null;
        infoWindowView = null;
        markers.clear();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        this.myLocationButtonClickListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            cameraTarget = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            cameraZoom = update.zoom;
        }
    }

    /** Moves the camera at once (no animation) and then calls callback.onFinish() if there is one. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(cameraTarget, cameraZoom);
    }

    public void setMyLocationEnabled(boolean enabled) {
        this.myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    /** Once my-location is enabled: the LocationManager's last known location (GPS, else network), else null. */
    public Location getMyLocation() {
        if (!myLocationEnabled) {
            return null;
        }
        return FusedLocationProviderApi.lastKnownLocation(
                (LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
    }

    // ---- test helpers (not in the real library) ----

    /** The markers now on the map, in the order they were added. */
    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    /**
     * A user taps the marker: the app's OnMarkerClickListener is called; unless it returns
     * true, the camera centres on the marker and its info window is shown (InfoWindowAdapter).
     */
    public void clickMarker(Marker marker) {
        if (!markers.contains(marker)) {
            throw new IllegalArgumentException(marker + " is not on this map");
        }
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            cameraTarget = marker.getPosition();
            marker.showInfoWindow();
        }
    }

    /** A user taps the shown info window of the marker: the app's OnInfoWindowClickListener is called. */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowMarker == null || infoWindowMarker != marker) {
            throw new IllegalStateException("no info window is shown for " + marker);
        }
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /**
     * A user taps the my-location button (shown only once setMyLocationEnabled(true)): the app's
     * listener is called; unless it returns true, the camera centres on getMyLocation() if known.
     */
    public void clickMyLocationButton() {
        if (!myLocationEnabled) {
            throw new IllegalStateException("the my-location button is not shown: my-location is not enabled");
        }
        boolean consumed = myLocationButtonClickListener != null
                && myLocationButtonClickListener.onMyLocationButtonClick();
        if (!consumed) {
            Location location = getMyLocation();
            if (location != null) {
                cameraTarget = new LatLng(location.getLatitude(), location.getLongitude());
            }
        }
    }

    /** The marker whose info window is shown, or null. */
    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** The view the InfoWindowAdapter gave for the shown info window, or null. */
    public View getInfoWindowView() {
        return infoWindowView;
    }
}
