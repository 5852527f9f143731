/*
 * Robolectric tests of the map tab and of distance ordering on the offers list. mapTab switches
 * the pager to its second page and returns the map fragment's GoogleMap; the tests find markers by
 * their exact coordinates. Offers that share an address appear as one marker whose title lists
 * their ids. Clicking such a marker starts the cluster screen, while a single-offer marker shows
 * an info window that opens the offer's details. A faked GPS fix makes the list show distances and
 * sort by them, and the location listeners must be gone once the screen is destroyed.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.OffersListTest.*;

import android.Manifest;
import android.content.*;
import android.location.*;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.*;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import ua.com.quasano.yoo.models.AddressModel;
import ua.com.quasano.yoo.pager.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class MapTest extends WithServer {

    /**
     * Idling after the page switch lets the map page settle before the fragment is looked up by
     * id.
     */
    private static GoogleMap mapTab(PagerActivity offers) {
        ((ViewPager) offers.findViewById(R.id.pager)).setCurrentItem(1);
        idleFor(100);
        return ((MapFragment) offers.getFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    private static Marker markerAt(GoogleMap map, double lat, double lng) {
        // Coordinates are compared with ==, so callers must pass the feed's values exactly; a miss
        // fails with every marker's position listed.
        for (Marker m : map.getMarkers()) if (m.getPosition().latitude == lat && m.getPosition().longitude == lng) return m;
        throw new AssertionError("no marker at " + lat + "," + lng + " in " + map.getMarkers());
    }

    @Test
    public void markersClusterSharedAddressAndOpenOffers() {
        GoogleMap map = mapTab(openOffers());
        assertEquals(5, map.getMarkers().size());
        assertTrue("the list's addresses as in the feed", PagerActivity.addresses.stream().anyMatch(a -> a.getAddress().equals("ул. Крещатик, 22")));
        Marker globus = markerAt(map, 50.4504, 30.5245);
        // Offers 102 and 103 both list the Globus address, so one marker stands for both and its
        // title joins their ids with a comma.
        assertEquals("102,103", globus.getTitle());
        map.clickMarker(globus);
        // A marker with several offers starts the cluster screen instead of an info window; its
        // rows give each offer's name and coupon price.
        RecyclerView cluster = launch(ClusterActivity.class, nextStarted()).findViewById(R.id.actionList);
        idleFor(100);
        assertEquals("Маникюр и педикюр в студии «Ноготок»\n30 грн\nПицца «Маргарита» в пиццерии «Везувий»\n20 грн\n", screenText(cluster));
        // Row 1 is the second offer of the cluster, 103, so the started details carry that id.
        cluster.getChildAt(1).performClick();
        assertEquals(103, nextStarted().getIntExtra("ACTION_ID", 0));

        Marker lotos = markerAt(map, 50.4477, 30.5233);
        map.clickMarker(lotos);
        // The Lotos address has only offer 101, so its marker shows an info window with that
        // offer's name and price, and a click on the window opens its details.
        assertEquals("Массаж спины в салоне «Лотос»\n50 грн\n", screenText(map.getInfoWindowView()));
        map.clickInfoWindow(lotos);
        Intent details = nextStarted();
        assertEquals(ActionDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, details.getIntExtra("ACTION_ID", 0));
    }

    @Test
    public void deviceLocationSortsListByDistance() {
        Context app = RuntimeEnvironment.getApplication();
        // Permission, an enabled provider and a last known fix are all set before the screen is
        // built, so the list can use the fix at startup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.4390);
        here.setLongitude(30.5080);
        here.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        ActivityController<PagerActivity> screen = Robolectric.buildActivity(PagerActivity.class, startApp()[0]).setup();
        PagerActivity offers = screen.get();
        mapTab(offers);
        ((ViewPager) offers.findViewById(R.id.pager)).setCurrentItem(0);
        // each offer once, at its nearest address: 103 at ul. Saksaganskogo 45, not at the Globus with 102
        assertEquals(Arrays.asList(P103 + " 0.2 км", P105 + " 1.2 км", P104 + " 1.3 км", P101 + " 1.5 км", P102 + " 1.7 км"),
                cards(offers));
        // Destroying the screen must unregister every location listener, leaving the shadow's
        // listener list empty.
        screen.pause().stop().destroy();
        assertEquals(Collections.emptyList(), shadowOf(locations).getLocationUpdateListeners());
    }

    @Test
    public void cardOfAddressAtNoDistanceShowsNone() {
        PagerActivity offers = openOffers();
        // subList is a view over the shared static addresses, and get returns the same model
        // objects, so the distance set below changes those shared models.
        List<AddressModel> two = PagerActivity.addresses.subList(0, 2);
        two.get(0).setDistanceToMyLocation(1500);
        RecyclerView.Adapter cards = new AddressCardAdapter(offers, two);
        // One holder is bound to the address with a 1500 distance and then rebound to the second
        // address; its distance field must end empty rather than keep the first card's text.
        RecyclerView.ViewHolder card = cards.createViewHolder(new FrameLayout(offers), 0);
        cards.bindViewHolder(card, 0);
        cards.bindViewHolder(card, 1);
        assertEquals("", ((TextView) card.itemView.findViewById(R.id.distance)).getText().toString());
    }
}
