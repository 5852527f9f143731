/*
 * Robolectric tests of the rate-the-app prompt that follows purchases paid from the balance. Each
 * test opens the MASSAGE coupon list through BuyCouponsTest helpers against the stub server. It
 * then keeps buying the first coupon and checks whether the latest dialog is the prompt. Answers
 * go through the latest AlertDialog's buttons, and the next started intent shows which store
 * address the positive answer opens.
 */
package ua.com.quasano.yoo;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.BuyCouponsTest.*;

import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest extends WithServer {
    private static final String STORE = "play.google.com/store/apps/details?id=ua.com.quasano.yoo";
    private CouponsActivity coupons;

    @Before
    public void setUp() throws Exception {
        coupons = openCoupons(openDetails(MASSAGE));
    }

    /** Buys a coupon from the balance; tells whether the rate-the-app prompt came up after it */
    private boolean buy() {
        send(buyDialog(coupons, 0));
        return lastDialog().startsWith("Оцените Yoo");
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    @Test
    public void laterAsksAgainAndNeverStopsItForGood() {
        // Expected pattern: the prompt comes on every second purchase. Neutral defers it by two
        // more purchases, and negative suppresses it for the rest of the test.
        assertFalse(buy());
        assertTrue(buy());
        answer(BUTTON_NEUTRAL);
        assertFalse(buy());
        assertTrue(buy());
        answer(BUTTON_NEGATIVE);
        assertFalse(buy());
        assertFalse(buy());
    }

    @Test
    public void rateOpensTheMarketApp() {
        // The first purchase only advances the count; the prompt comes on the second.
        buy();
        assertTrue(buy());
        answer(BUTTON_POSITIVE);
        assertEquals("market://details?id=ua.com.quasano.yoo", nextStarted().getDataString());
        // After rating, the prompt does not come back.
        assertFalse(buy());
    }

    @Test
    public void rateOpensTheStorePageWithoutAMarketApp() {
        // Registers a fake browser only for the https store intent and turns on activity checks,
        // so starting an intent that nothing resolves fails here, and the https address is what
        // gets started.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + STORE)), browser);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        buy();
        assertTrue(buy());
        answer(BUTTON_POSITIVE);
        assertEquals("https://" + STORE, nextStarted().getDataString());
    }
}
