/*
 * Robolectric tests of the offer details screen: its texts, the phone and site choice dialogs, the
 * address map, the gallery, and how the screen behaves when the server has no coupons, is stopped,
 * or pictures fail to load. openDetails launches the screen and waits until it either finishes or
 * has both a name and a slider adapter, so callers can also assert on a screen that closes.
 * Details and picture flags cached in the database let a second open work with the server stopped.
 * Clearing the picture flag forces a reload, which then closes the screen with the error toast.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ua.com.quasano.yoo.models.ActionsModel;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.DBHelper;

@RunWith(RobolectricTestRunner.class)
public class OfferDetailsTest extends WithServer {

    /** Opens the offer's details and waits until details and pictures are shown */
    static ActionDetailActivity openDetails(Intent intent) {
        ActionDetailActivity details = launch(ActionDetailActivity.class, intent);
        ViewPager slider = details.findViewById(R.id.imageSlider);
        // && binds tighter than ||, so the wait ends when the screen finishes, or when the name
        // and the slider's adapter are both set.
        waitFor(() -> details.isFinishing() || ((TextView) details.findViewById(R.id.offerName)).length() > 0
                && slider.getAdapter() != null);
        return details;
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void offerFromListShowsDetailsDialogsMapAndGallery() {
        PagerActivity offers = openOffers();
        RecyclerView list = offers.findViewById(R.id.cardList);
        // Scrolling and idling first make sure a holder exists for position 2; without a laid-out
        // holder the lookup below would give null.
        list.scrollToPosition(2);
        idleFor(100);
        list.findViewHolderForAdapterPosition(2).itemView.performClick(); // by weight: 105, 104, 103
        Intent intent = nextStarted();
        assertEquals(103, intent.getIntExtra("ACTION_ID", 0));
        ActionDetailActivity details = openDetails(intent);

        ActionsModel cached = new DBHelper(RuntimeEnvironment.getApplication()).getActionbyNID(103);
        // Both flags are ints that read 1 once loaded; joining them checks both in one assertion.
        assertEquals("details and pictures cached", "1 1", cached.isDetailsLoaded() + " " + cached.isImagesLoaded());
        assertEquals("Пицца «Маргарита» в пиццерии «Везувий»", text(details, R.id.offerName));
        assertEquals("160 грн", text(details, R.id.oldPrice));
        assertEquals("20 грн", text(details, R.id.priceWithDiscount));
        assertEquals("-50%", text(details, R.id.discount));
        assertEquals("Время работы: Ежедневно: 11:00-23:00", text(details, R.id.workTime));
        assertEquals("ТЦ «Глобус», майдан Независимости, 1\nул. Саксаганского, 45", text(details, R.id.addresses));
        assertEquals("Пицца «Маргарита», 40 см\nДве пиццы «Маргарита» и лимонад\n",
                screenText(details.findViewById(R.id.couponLayout)));

        details.findViewById(R.id.phoneBtn).performClick();
        idleFor(100);
        // The list shows each phone on its own, then each phone with its address, and ends with
        // the close row; the title is part of the dialog text.
        assertEquals("Позвонить\n+38 (044) 333-03-03\n+38 (044) 333-03-04\n"
                + "+38 (044) 333-03-03\nТЦ «Глобус», майдан Независимости, 1\n"
                + "+38 (044) 333-03-04\nул. Саксаганского, 45\nЗакрыть\n", lastDialog());
        // Row 3 of the dialog's list must dial the 333-03-04 number.
        choose(3);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+38 (044) 333-03-04", dial.getData().toString());

        details.findViewById(R.id.siteBtn).performClick();
        idleFor(100);
        assertEquals("Перейти на сайт\nvezuviy.kiev.ua\nfacebook.com/vezuviy.kiev\nЗакрыть\n", lastDialog());
        choose(1);
        Intent site = nextStarted();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://facebook.com/vezuviy.kiev", site.getData().toString());

        details.findViewById(R.id.staticMap).performClick();
        MapsActivity map = launch(MapsActivity.class, nextStarted());
        // The map shows one marker per address of the offer, titled with the address, in the order
        // the details list them.
        List<Marker> markers = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.map)).getMap().getMarkers();
        assertEquals(List.of("ТЦ «Глобус», майдан Независимости, 1", "ул. Саксаганского, 45"),
                markers.stream().map(Marker::getTitle).collect(Collectors.toList()));

        ((ViewPager) details.findViewById(R.id.imageSlider)).getChildAt(0).performClick();
        // The slider's first page starts the gallery with all the offer's image urls from the test
        // server.
        Intent galleryIntent = nextStarted();
        ImageGalleryActivity gallery = launch(ImageGalleryActivity.class, galleryIntent);
        assertEquals(List.of(server.baseUrl() + "images/103-1.png", server.baseUrl() + "images/103-2.png"),
                galleryIntent.getStringArrayListExtra("IMAGE_URLS"));
        assertEquals(2, ((ViewPager) gallery.findViewById(R.id.imageSlider)).getAdapter().getCount());
    }

    @Test
    public void offerWithoutCouponsOnTheServerClosesWithTheError() throws Exception {
        startApp();
        // Restarting with the sushi coupon element removed leaves offer 104 with no coupons on the
        // server.
        restartWith("offers.xml", s -> s.replaceAll("<coupon .*>Суши.*</coupon>", ""));
        startApp(); // the restarted server's request token
        assertTrue(openDetails(new Intent(RuntimeEnvironment.getApplication(), ActionDetailActivity.class)
                .putExtra("ACTION_ID", 104)).isFinishing());
        // A missing coupon list closes the details and shows the action error toast.
        assertEquals(BuyCouponsTest.str(R.string.error_in_action), lastToast());
    }

    /** Taps a row of the list dialog shown last */
    private static void choose(int row) {
        ListView rows = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The clicked row's view, position and id are all taken from the same row index.
        rows.performItemClick(rows.getChildAt(row), row, row);
    }

    @Test
    public void secondOpenComesFromSqliteWithoutServerAndShowsUahDiscount() {
        startApp();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionDetailActivity.class)
                .putExtra("ACTION_ID", 104);
        ActionDetailActivity first = openDetails(intent);
        // Offer 104's discount is shown as an amount in hryvnias rather than a percent.
        assertEquals("-150 грн", text(first, R.id.discount));
        first.finish();
        // With the server stopped, the second open can only get its texts and pictures from the
        // cache.
        server.stop();
        ActionDetailActivity second = openDetails(intent);
        assertFalse(second.isFinishing());
        assertEquals("Суши-сет «Самурай» со скидкой", text(second, R.id.offerName));
        assertEquals("-150 грн", text(second, R.id.discount));
        assertEquals("Суши-сет «Самурай», 32 ролла\n", screenText(second.findViewById(R.id.couponLayout)));
        assertEquals(2, ((ViewPager) second.findViewById(R.id.imageSlider)).getAdapter().getCount());
        // pictures that fail to load close the details with the error and are not marked as loaded
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // Clearing imagesLoaded for every action makes the next open fetch the pictures again, and
        // with the server stopped that fetch fails.
        db.getWritableDatabase().execSQL("UPDATE actions SET imagesLoaded = 0");
        // The chained lifecycle calls build the screen and run a full leave and return before
        // anything has loaded.
        ActionDetailActivity third = Robolectric.buildActivity(ActionDetailActivity.class, intent)
                .setup().pause().stop().start().resume().get();
        idleFor(6000); // left and come back to before the pictures came: no slide without them
        waitFor(third::isFinishing);
        assertEquals(BuyCouponsTest.str(R.string.error_in_action), lastToast());
        // The failed load must leave the picture flag at 0.
        assertEquals(0, db.getActionbyNID(104).isImagesLoaded());
    }
}
