/*
 * Robolectric tests of toolbar search on the offers and details screens. search expands the
 * SearchView and submits the query; results replace the offer cards, and the category button shows
 * the query. The tests cover queries that still match a shortened form such as "массажи" and a
 * misspelt "суши-сит", as well as a too-short query and a query with no hits, which keeps the
 * earlier results. suggestions polls the app's recent-suggestions provider and returns its query
 * column. The tests check that recent queries come before matching offer names, that the provider
 * closes its cursor, and that a search submitted on the details screen finishes it and shows the
 * results on the offers screen.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.OffersListTest.*;

import android.app.*;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCloseGuard;
import ua.com.quasano.yoo.pager.*;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class SearchTest extends WithServer {

    /** Opens the screen's SearchView, types the query and submits it */
    private static void search(Activity screen, String query) {
        Toolbar toolbar = screen.findViewById(R.id.tool_bar);
        SearchView view = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // Expanding the view first lets the query be set; passing true submits it.
        view.setIconified(false);
        view.setQuery(query, true);
        idleFor(100);
    }

    @Test
    public void searchShortensQueryElseToasts() {
        PagerActivity offers = openOffers();
        search(offers, "пицца");
        assertEquals("Результаты для: пицца", buttonText(offers));
        assertEquals(Collections.singletonList(P103), cards(offers));
        search(offers, "массажи");
        assertEquals("Результаты для: массажи", buttonText(offers));
        assertEquals(Collections.singletonList(P101), cards(offers));
        search(offers, "суши-сит");
        assertEquals("Результаты для: суши-сит", buttonText(offers));
        assertEquals(Collections.singletonList(P104), cards(offers));

        search(offers, "пи");
        assertEquals("Введите не менее 3 символов", lastToast());
        search(offers, "зоопарк");
        assertEquals("Ничего не найдено: зоопарк", lastToast());
        // A query with no hits only toasts; the previous sushi result stays listed.
        assertEquals(Collections.singletonList(P104), cards(offers));
    }

    @Test
    public void suggestionsGiveRecentQueriesAndMatchingOffers() {
        PagerActivity offers = openOffers();
        search(offers, "маникюр");
        assertEquals(Arrays.asList("маникюр", "Маникюр и педикюр в студии «Ноготок»"), suggestions(offers, "мани", 1));
        // ShadowCloseGuard collects errors for resources left unclosed; an unchanged count over a
        // second query means the provider closed its cursor.
        int open = ShadowCloseGuard.getErrors().size();
        suggestions(offers, "мани", 1);
        assertEquals("the recent queries' cursor is closed", open, ShadowCloseGuard.getErrors().size());
    }

    /** Waits until the suggestions for the query are more than the given count; returns them */
    private static List<String> suggestions(Activity screen, String query, int more) {
        Uri uri = Uri.parse("content://" + MySearchRecentSuggestionsProvider.AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> rows = new ArrayList<>();
        waitFor(() -> {
            rows.clear();
            // Selection " ?" with the query as its argument; try-with-resources closes this test's
            // cursor, so only the provider's own cursor could add an error.
            try (Cursor c = screen.getContentResolver().query(uri, null, " ?", new String[]{query}, null)) {
                while (c.moveToNext()) rows.add(c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
            }
            // The wait ends once rows exceed the given count; with 1, at least two rows are
            // needed.
            return rows.size() > more;
        });
        return rows;
    }

    @Test
    public void searchFromOfferDetailsShowsResultsOnOffersScreen() {
        ActivityController<PagerActivity> offers = Robolectric.buildActivity(PagerActivity.class, startApp()[0]).setup();
        idleFor(100);
        ((RecyclerView) offers.get().findViewById(R.id.cardList)).getChildAt(0).performClick();
        offers.pause();
        ActionDetailActivity details = launch(ActionDetailActivity.class, nextStarted());
        waitFor(() -> ((ViewPager) details.findViewById(R.id.imageSlider)).getAdapter() != null);
        // A one-letter query keeps the details screen open.
        search(details, "п");
        assertFalse(details.isFinishing());
        search(details, "пиццаx");
        assertTrue(details.isFinishing());
        // Only the submitted "пиццаx" is stored as a recent query; the one-letter "п" is not, so a
        // single row is expected.
        assertEquals("a short query is no suggestion", Collections.singletonList("пиццаx"), suggestions(details, "п", 0));
        offers.resume();
        // Back on the offers screen, the query submitted on the details screen is shown, and it
        // still finds the pizza offer.
        assertEquals("Результаты для: пиццаx", buttonText(offers.get()));
        assertEquals(Collections.singletonList(P103), cards(offers.get()));
    }
}
