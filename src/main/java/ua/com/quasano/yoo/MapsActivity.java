/*
 * Shows a marker for each address in the static ActionDetailActivity.addresses list, titled with
 * its address text, once the map fragment delivers its map asynchronously. The camera centres on
 * the last address in the list at zoom 12. The list must be filled before this activity starts,
 * because it is read only in onMapReady.
 */
package ua.com.quasano.yoo;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ua.com.quasano.yoo.models.AddressModel;

/**
 * Map of the addresses of the offer shown in ActionDetailActivity
 */
public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);
        ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stays null for an empty list, which leaves the camera where the map starts.
        LatLng position = null;
        for (AddressModel address : ActionDetailActivity.addresses) {
            position = new LatLng(address.getLatitude(), address.getLongitude());
            map.addMarker(new MarkerOptions().position(position).title(address.getAddress()));
        }
        if (position != null) {
            // Centres on the last marker added; with several addresses the others may lie outside
            // the view at zoom 12.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12));
        }
    }
}
