/*
 * Robolectric tests of favourites on the offers screen. A star tapped on an offer's details screen
 * adds or removes the offer, and the toolbar's favourites action switches the list between all
 * offers and only the starred ones. tapStar pauses the offers activity, builds a details activity
 * from the intent the card click started, then tears that down and resumes the offers screen so
 * the list and counter can be read again. The card strings and the card and button readers come
 * from OffersListTest. Favourites are also checked directly through the database helper.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.OffersListTest.*;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.*;
import android.view.View;
import android.content.Intent;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.DBHelper;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class FavouritesTest extends WithServer {

    /**
     * Fires the toolbar menu's favourites item as a tap would; a second press leaves the filter,
     * as the last test shows.
     */
    private static void pressFavourites(PagerActivity offers) {
        ((Toolbar) offers.findViewById(R.id.tool_bar)).getMenu().performIdentifierAction(R.id.favourites, 0);
    }

    /** Opens the card's offer, taps its star, and goes back to the offers screen */
    private static void tapStar(ActivityController<PagerActivity> offers, int card, String toast) {
        ((RecyclerView) offers.get().findViewById(R.id.cardList)).getChildAt(card).performClick();
        // The offers screen is paused before the details are built and resumed at the end, so the
        // changed favourites must show up through its resume path.
        offers.pause();
        ActivityController<ActionDetailActivity> details = Robolectric.buildActivity(ActionDetailActivity.class, nextStarted()).setup();
        // The star is tapped only once the image slider has an adapter, the point these tests
        // treat as the details being loaded.
        waitFor(() -> ((ViewPager) details.get().findViewById(R.id.imageSlider)).getAdapter() != null);
        details.get().findViewById(R.id.favorite).performClick();
        assertEquals(toast, lastToast());
        // The details screen is fully destroyed, so the next call builds a fresh one from the next
        // started intent.
        details.pause().stop().destroy();
        offers.resume();
    }

    @Test
    public void starredOfferIsInFavouritesUntilUnstarred() {
        // Built through a controller rather than openOffers so that tapStar can pause and resume
        // this screen.
        ActivityController<PagerActivity> offers = Robolectric.buildActivity(PagerActivity.class, startApp()[0]).setup();
        idleFor(100);
        // Card 2 in the weight order 105, 104, 103, 102, 101 is offer 103, which is why the
        // filtered list below is just P103.
        tapStar(offers, 2, "Добавлено в избранное");
        pressFavourites(offers.get());
        assertEquals("Избранное (1)", buttonText(offers.get()));
        assertEquals(Collections.singletonList(P103), cards(offers.get()));

        // With only 103 listed, card 0 is 103 again, so this tap unstars it; the filter stays on
        // and shows the empty state.
        tapStar(offers, 0, "Удалено из избранного");
        assertEquals("Избранное (0)", buttonText(offers.get()));
        assertEquals(Collections.emptyList(), cards(offers.get()));
        assertEquals(View.VISIBLE, offers.get().findViewById(R.id.noFavourites).getVisibility());
        assertEquals("В избранном пока ничего нет", lastToast());

        // starred, the details left and come back to, then unstarred: no longer a favourite
        ActivityController<ActionDetailActivity> details = Robolectric.buildActivity(ActionDetailActivity.class,
                new Intent(offers.get(), ActionDetailActivity.class).putExtra("ACTION_ID", 103)).setup();
        // Star, leave and come back to the details, then unstar; the second tap, made after the
        // restart, must still undo the first.
        details.get().findViewById(R.id.favorite).performClick();
        details.pause().stop().start().resume();
        details.get().findViewById(R.id.favorite).performClick();
        details.pause();
        assertFalse(new DBHelper(offers.get()).isFavourite(103));
    }

    @Test
    public void favouriteWhoseOfferLeftTheFeedIsNotShown() {
        PagerActivity offers = openOffers();
        DBHelper db = new DBHelper(offers);
        db.addFavourite(999);
        // Id 999 is not in the feed, so the cache lookup gives a model with action id 0, while the
        // favourite row still exists; the counter must not count it.
        assertEquals(0, db.getActionbyNID(999).getActionId());
        pressFavourites(offers);
        assertEquals("Избранное (0)", buttonText(offers));
    }

    @Test
    public void noFavouritesShowsEmptyStateUntilPressedAgain() {
        PagerActivity offers = openOffers();
        pressFavourites(offers);
        assertEquals(View.VISIBLE, offers.findViewById(R.id.noFavourites).getVisibility());
        assertEquals("В избранном пока ничего нет", lastToast());
        assertEquals(Collections.emptyList(), cards(offers));

        // The second press leaves the filter: the empty view hides, the button returns to all
        // categories and all five cards come back in weight order.
        pressFavourites(offers);
        assertEquals(View.GONE, offers.findViewById(R.id.noFavourites).getVisibility());
        assertEquals("Все категории", buttonText(offers));
        assertEquals(Arrays.asList(P105, P104, P103, P102, P101), cards(offers));
    }
}
