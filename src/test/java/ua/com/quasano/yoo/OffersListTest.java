/*
 * Robolectric tests of the offers list, along with helpers that other test classes import
 * statically. The P1xx strings hold each offer card's expected text, cards reads the list's
 * attached cards top to bottom as one line each, and buttonText reads the category button. The
 * tests check the feed order by weight, and that a pull-to-refresh keeps this order, stops its
 * spinner and adds no second scroll listener. They also check that the drawer header switches from
 * signed out to the signed-in user's name, mail and balances once the screen resumes.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import ua.com.quasano.yoo.pager.PagerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class OffersListTest extends WithServer {
    /** The offers' cards: name, discount, coupon price */
    static final String P101 = "Массаж спины в салоне «Лотос» -50% 50 грн", P102 = "Маникюр и педикюр в студии «Ноготок» -40% 30 грн",
            P103 = "Пицца «Маргарита» в пиццерии «Везувий» -50% 20 грн", P104 = "Суши-сет «Самурай» со скидкой -150 грн 25 грн",
            P105 = "Квест-комната «Тайна подземелья» -50% 150 грн";

    /** The cards the offers list shows, top to bottom, each card's texts on one line */
    static List<String> cards(Activity offers) {
        // Idling lets pending layout finish; only attached children are read, so a card outside
        // the laid-out area would not be counted.
        idleFor(100);
        RecyclerView list = offers.findViewById(R.id.cardList);
        List<String> cards = new ArrayList<>();
        // Trimming and replacing newlines joins a card's texts, for example a name, "-50%" and "20
        // грн", into a string like P103.
        for (int i = 0; i < list.getChildCount(); i++) cards.add(screenText(list.getChildAt(i)).trim().replace('\n', ' '));
        return cards;
    }

    /** The text of the offers screen's category button */
    static String buttonText(Activity offers) {
        return ((TextView) offers.findViewById(R.id.categoryBtnText)).getText().toString();
    }

    @Test
    public void listShowsFeedOffersByWeightAndPullRefreshes() throws Exception {
        PagerActivity offers = openOffers();
        assertEquals(Arrays.asList(P105, P104, P103, P102, P101), cards(offers));
        SwipeRefreshLayout swipe = offers.findViewById(R.id.swipe_container);
        // The refresh listener is a private field, read by reflection so a refresh can be
        // triggered without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh must end with the spinner stopped and the same weight order.
        assertFalse(swipe.isRefreshing());
        assertEquals(Arrays.asList(P105, P104, P103, P102, P101), cards(offers));
        Field scrollListeners = RecyclerView.class.getDeclaredField("mScrollListeners");
        scrollListeners.setAccessible(true);
        // Reflection reads the list's private scroll listeners; exactly one means the refresh did
        // not register another.
        assertEquals("the toolbar follows the list once", 1, ((List<?>) scrollListeners.get(offers.findViewById(R.id.cardList))).size());
    }

    @Test
    public void drawerHeaderShowsSignedInUser() {
        ActivityController<PagerActivity> offers = Robolectric.buildActivity(PagerActivity.class, startApp()[0]).setup();
        idleFor(100);
        RecyclerView drawer = offers.get().findViewById(R.id.left_drawer);
        // Signed out, the drawer header hides the balance block.
        assertEquals(View.GONE, drawer.getChildAt(0).findViewById(R.id.balanceContainer).getVisibility());
        // The screen is paused for the sign-in and resumed after it, so the header must update on
        // resume.
        offers.pause();
        signIn("test@yoo.ua", "secret");
        offers.resume();
        idleFor(100);
        assertEquals("Анна Коваленко\ntest@yoo.ua\nБаланс: \n500₴\nБонус: \n20₴\n", screenText(drawer.getChildAt(0)));
    }
}
