/*
 * Draws the shared addresses as markers on a Google Map and runs location updates that record each
 * address's distance from the user. The map comes from a MapFragment in the activity's fragment
 * manager. Once onMapReady stores it, setUpMap redraws the markers and connects the
 * GoogleApiClient; onConnected then runs the permission check and enableLocation, so location work
 * follows map setup. Addresses with the same normalized text share one cluster marker titled with
 * their comma-joined action ids, and clicking it opens ClusterActivity. Every other marker is
 * titled with its index in the sorted copy, which the info window adapter uses to find the action
 * it shows and opens.
 */
package ua.com.quasano.yoo.pager.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ua.com.quasano.yoo.ActionDetailActivity;
import ua.com.quasano.yoo.ClusterActivity;
import ua.com.quasano.yoo.R;
import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.NetworkUtil;

public class MapFrag extends Fragment implements
        OnMapReadyCallback, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    OnMyLocationFoundListener mCallback;

    /**
     * Camera target set before the zoom animation in setUpMap.
     */
    static final LatLng KIEV = new LatLng(50.450755, 30.522863);
    private GoogleMap mMap;
    private MapFragment mMapFragment;
    private static final int MY_LOCATION_UPDATE_REQUEST = 987;
    private static final int MY_LOCATION_ENABLE = 321;
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 123;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Sorted copy of PagerActivity.addresses made in setUpMap; single-marker titles are indexes
     * into this list, so it must stay unchanged between drawing and showing an info window.
     */
    private List<AddressModel> addresses;
    private DBHelper dbHelper;
    /**
     * Set by getInfoWindow for the single marker whose window was built last; the info window
     * click handler opens this action.
     */
    private ActionsModel selectedAction;
    /**
     * Marker whose info window was built last; getInfoContents re-shows it once the thumbnail has
     * loaded.
     */
    private Marker currentlyClickedMarker;
    private View toolBarTabsContainer;


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_map, container, false);
        // The map arrives later through onMapReady; mGoogleApiClient, built next, is the client
        // that setUpMap connects.
        setUpMapIfNeeded();
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        toolBarTabsContainer = getActivity().findViewById(R.id.toolBarTabsContainer);

        return v;
    }

    /**
     * The first call only requests the map asynchronously; once mMap is stored, later calls such
     * as refreshMap redraw directly.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null) {
            mMapFragment = ((MapFragment) getActivity().getFragmentManager().findFragmentById(R.id.map));
            mMapFragment.getMapAsync(this);
        }   else {
            setUpMap();


        }
    }

    public void refreshMap() {
        setUpMapIfNeeded();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();

    }

    private void setUpMap() {

        mGoogleApiClient.connect();
        // Removes the markers of an earlier draw so refreshes don't stack them.
        mMap.clear();
        String clusterIds = "";
        addresses = new ArrayList<> (PagerActivity.addresses);
        dbHelper =  PagerActivity.dbHelper;
        final BitmapDescriptor marker = BitmapDescriptorFactory.fromResource(R.drawable.marker_green_border_small);
        final BitmapDescriptor cluster = BitmapDescriptorFactory.fromResource(R.drawable.marker_green_border_cluster_small);
        // Sorting by address puts entries with equal address text next to each other, so the loop
        // below only has to compare neighbours.
        Collections.sort(addresses, AddressModel.COMPARE_BY_ADDRESS);
        //Normalized address texts to find same addresses; the addresses are shared with the activity
        List<String> addressKeys = new ArrayList<>();
        for(AddressModel address : addresses) {
            // Lower-cases the text, removes one fixed pattern, then strips every character that is
            // not a word character, a hyphen or in the listed letter ranges, so spacing and
            // punctuation don't split a group.
            addressKeys.add(address.getAddress().toLowerCase().replaceAll(" \u0434", "")
                    .replaceAll("[^\\w\\u0430-\\u044F\\u0410-\\u042F-]", ""));
        }
        // Each address either extends the current run or closes it. With keys a, a, b and action
        // ids 11, 12, 13, index 0 matches its neighbour and clusterIds becomes "11,". Index 1
        // differs from the next, so one cluster marker titled "11,12" is drawn at index 1's
        // position and clusterIds is cleared. Index 2 is handled apart because it has no
        // neighbour; its run is empty, so it gets a single marker titled "2".
        for (int i = 0; i < addresses.size(); i++) {
            if (i == addresses.size() - 1) {
                if (clusterIds.isEmpty()) {
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()))
                            .icon(marker)
                            .title(i + ""));
                } else {
                    clusterIds = clusterIds.concat(addresses.get(i).getActionId() + "");
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()))
                            .icon(cluster)
                            .title(clusterIds));
                    clusterIds = "";
                }

            } else if (addressKeys.get(i).equals(addressKeys.get(i + 1))) {
                clusterIds = clusterIds.concat(addresses.get(i).getActionId() + ",");
            } else {
                if (clusterIds.isEmpty()) {
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()))
                            .icon(marker)
                            .title(i + ""));
                } else {
                    clusterIds = clusterIds.concat(addresses.get(i).getActionId() + "");
                    mMap.addMarker(new MarkerOptions()
                            .position(new LatLng(addresses.get(i).getLatitude(), addresses.get(i).getLongitude()))
                            .icon(cluster)
                            .title(clusterIds));
                    clusterIds = "";
                }
            }
        }
        mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter(getActivity().getLayoutInflater()));
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {



                // Cluster clicks are consumed, so this runs only for single markers, whose info
                // window build has set selectedAction.
                PagerActivity.t.send(new HitBuilders.EventBuilder()
                        .setCategory("Actions Map")
                        .setAction("Show action")
                        .setLabel("Action: " + selectedAction)
                        .build());
                Intent intent = new Intent(getActivity(), ActionDetailActivity.class);
                intent.putExtra("ACTION_ID", selectedAction.getActionId());
                startActivity(intent);
            }
        });
        mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            // A title containing a comma marks a cluster: the click opens ClusterActivity with the
            // id strings and returns true, so no info window opens. Single markers return false,
            // which keeps the map's default of centering the marker and showing its info window.
            public boolean onMarkerClick(Marker marker) {
                boolean isCluster = false;

                if (marker.getTitle().split(",").length > 1) {
                    isCluster = true;
                    Intent intent = new Intent(getActivity(), ClusterActivity.class);
                    intent.putExtra("ACTION_IDS", marker.getTitle().split(","));
                    startActivity(intent);
                }
                return isCluster;

            }
        });

        // Jumps to KIEV at zoom 8, then animates over one second to zoom 5 when the only selected
        // category index is 6, or to zoom 11 otherwise.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(KIEV, 8));
        if (PagerActivity.seletedCategoryIndex.size() == 1 && PagerActivity.seletedCategoryIndex.get(0) == 6) {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(5), 1000, null);
        }
        else {
            mMap.animateCamera(CameraUpdateFactory.zoomTo(11), 1000, null);

        }
        mMap.setOnMyLocationButtonClickListener(new GoogleMap.OnMyLocationButtonClickListener() {
            @Override
            public boolean onMyLocationButtonClick() {
                // With no fix yet and location services off, opens the system location settings;
                // with a fix, reports it to the host. Returning false keeps the default move to
                // the user's position.
                if (mMap.getMyLocation() == null) {
                    if (!NetworkUtil.isLocationEnabled(getActivity())) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                }
                else {
                    double myLatitude = mMap.getMyLocation().getLatitude();
                    double myLongitude = mMap.getMyLocation().getLongitude();
                    mCallback.onMyLocationFound(myLatitude, myLongitude);
                }
                return false;
            }
        });

        // Reports a fix that is already known when the map is redrawn, without waiting for the
        // button.
        if(mMap.isMyLocationEnabled() && mMap.getMyLocation() != null) {
            double myLatitude = mMap.getMyLocation().getLatitude();
            double myLongitude = mMap.getMyLocation().getLongitude();
            mCallback.onMyLocationFound(myLatitude, myLongitude);
        }
    }

    /**
     * Requests ACCESS_FINE_LOCATION when it is not granted. If
     * shouldShowRequestPermissionRationale is false, an OK/Cancel dialog comes first and OK sends
     * the request; otherwise the request goes out at once. If already granted, location is enabled
     * directly. Requests sent through the fragment's requestPermissions return to
     * onRequestPermissionsResult.
     */
    private void permissionCheck () {
        if (ContextCompat. checkSelfPermission( getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)  !=  PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat. shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION))
                { showMessageOKCancel("You need to allow access to Contacts",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { requestPermissions( new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    MY_PERMISSIONS_REQUEST_LOCATION);
                            }
                        });
                return;
            } requestPermissions( new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        } else {
            enableLocation();
        }
    }

    /**
     * Needs the permission granted and mGoogleApiClient connected; both callers are reached from
     * onConnected. Updates go to onLocationChanged about every 10 seconds, never faster, and only
     * after the device has moved at least 10 meters.
     */
    private void enableLocation () {
        mMap.setMyLocationEnabled(true);
        LocationRequest mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(10000);
        mLocationRequest.setSmallestDisplacement(10);
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only one permission is requested, so the first result decides; on denial location stays
        // off.
        if (requestCode == MY_PERMISSIONS_REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        { // Granted
          enableLocation();
        }
    }

    @Override
    public void onDestroyView() {
        // Updates can only be removed through a connected client, so removal is skipped when the
        // client never connected.
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
        mGoogleApiClient.disconnect();
        super.onDestroyView();
    }

    /**
     * Sets the map's top margin to the tab container's height minus the toolbar offset. With a
     * height of 112 and a distance of 40 the margin is 72; distance 0 keeps 112, and a distance
     * equal to the height gives 0.
     */
    public void setMapSize(int distance) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.topMargin = toolBarTabsContainer.getHeight() - distance;
        mMapFragment.getView().setLayoutParams(lp);
    }

    /**
     * Builds every info window from one view inflated once and refills its fields for each marker.
     */
    private class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        LayoutInflater inflater = null;
        private View view;

        public CustomInfoWindowAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
            view = inflater.inflate(R.layout.map_infowindow, null);
        }
        @Override
        public View getInfoContents(final Marker marker) {
            // Info windows are drawn as a static image, so a thumbnail that loads later only
            // appears after the window is hidden and shown again. Returning null has no effect,
            // because the map asks for contents only when getInfoWindow returns null, and it
            // always returns a view here.
            if (currentlyClickedMarker != null && currentlyClickedMarker.isInfoWindowShown()) {
                currentlyClickedMarker.hideInfoWindow();
                currentlyClickedMarker.showInfoWindow();
            }




            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            currentlyClickedMarker = marker;
            ImageView thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
            TextView offerName = (TextView) view.findViewById(R.id.offerName);
            TextView price = (TextView) view.findViewById(R.id.newPrice);
            // Only single markers fill the view; their title is an index into addresses, and that
            // entry's action id is looked up in dbHelper.
            if (marker.getTitle().split(",").length == 1) {
                int addressId = Integer.parseInt(marker.getTitle());
                selectedAction = dbHelper.getActionbyNID(addresses.get(addressId).getActionId());

                String imageUrl = NetworkUtil.rebuildUrl(getActivity(), selectedAction.getSmallImageURL());
                // Picasso loads asynchronously; onSuccess triggers the re-show in getInfoContents
                // so the image appears in the open window.
                Picasso.with(getActivity())
                        .load(imageUrl)
                        .into(thumbnail, new Callback() {
                            @Override
                            public void onSuccess() {
                                getInfoContents(marker);
                            }

                            @Override
                            public void onError() {
                            }
                        });
                offerName.setText(selectedAction.getOfferName());
                price.setText(selectedAction.getPriceCoupon() + getActivity().getString(R.string.currency));
            }

            return view;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Writes each distance, truncated to int, into the shared PagerActivity.addresses entries;
        // ListFragment sorts by these values.
        for (int i = 0; i < PagerActivity.addresses.size(); i++) {
            double distance = NetworkUtil.distanceBetween(location.getLatitude(), location.getLongitude(), PagerActivity.addresses.get(i).getLatitude(), PagerActivity.addresses.get(i).getLongitude());
            PagerActivity.addresses.get(i).setDistanceToMyLocation((int)distance);
        }
    }

    /**
     * Location work waits for the connection, because enableLocation needs a connected client.
     */
    @Override
    public void onConnected(Bundle bundle) {
        permissionCheck();
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    public interface OnMyLocationFoundListener {
        void onMyLocationFound(double lat, double lon);
    }

    /**
     * Throws at attach time when the host activity does not implement OnMyLocationFoundListener;
     * setUpMap and the location button report through mCallback.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            Activity activity = (Activity) context;
            try {
                mCallback = (OnMyLocationFoundListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnHeadlineSelectedListener");
            }
        }
    }
}
