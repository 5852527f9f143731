/*
 * End-to-end Robolectric tests of buying coupons against the stub server, plus static helpers that
 * other tests reuse. The helpers chain in order: openDetails starts the app, signs in and opens an
 * offer; openCoupons presses buy; buyDialog picks a coupon; send submits it and returns the next
 * started intent. pay replays the checkout POST without a real WebView. Tests then check toasts,
 * dialog texts, and the server's balance and paid coupon counts.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import ua.com.quasano.yoo.pager.PagerActivity;

@RunWith(RobolectricTestRunner.class)
public class BuyCouponsTest extends WithServer {
    /**
     * These names must match the stub server's data: openDetails looks offers up by MASSAGE, and
     * NECK is the coupon at position 1.
     */
    static final String USER = "test@yoo.ua", MASSAGE = "Массаж спины в салоне «Лотос»", NECK = "Массаж спины и шеи, 60 минут";

    /** Helper: starts the app, signs in and opens the offer's details from the offers list */
    public static ActivityController<ActionDetailActivity> openDetails(String offerName) {
        // startApp runs before signIn because signIn needs the request token the app fetches on
        // start.
        Intent[] started = startApp();
        signIn(USER, "secret");
        PagerActivity offers = launch(PagerActivity.class, started[0]);
        int pos = 0;
        while (!PagerActivity.actions.get(pos).getOfferName().equals(offerName)) pos++;
        click(offers.findViewById(R.id.cardList), pos);
        // Built as a controller rather than through launch, so callers can later pause, stop and
        // restart it. The wait covers the coupons loading in the background.
        ActivityController<ActionDetailActivity> details = Robolectric.buildActivity(ActionDetailActivity.class, nextStarted()).setup();
        waitFor(() -> ((ViewGroup) details.get().findViewById(R.id.couponLayout)).getChildCount() > 0);
        return details;
    }

    /** Helper: clicks a list's item, scrolling to it first */
    public static void click(RecyclerView list, int pos) {
        // Scrolling and idling repeat inside waitFor because the view holder exists only once the
        // list has laid out that position.
        waitFor(() -> {
            list.scrollToPosition(pos);
            idleFor(50);
            return list.findViewHolderForAdapterPosition(pos) != null;
        });
        list.findViewHolderForAdapterPosition(pos).itemView.performClick();
    }

    /** Helper: the details' buy button and the coupon list it opens */
    public static CouponsActivity openCoupons(ActivityController<ActionDetailActivity> details) {
        details.get().findViewById(R.id.buyButton).performClick();
        Intent coupons = nextStarted();
        // Stops the details screen as Android would when the coupon screen covers it, so a later
        // restart().resume() replays the return to it.
        details.pause().stop();
        return launch(CouponsActivity.class, coupons);
    }

    /** Helper: chooses a coupon of the list; returns the buy dialog */
    public static Dialog buyDialog(CouponsActivity coupons, int pos) {
        click(coupons.findViewById(R.id.couponList), pos);
        return ShadowDialog.getLatestDialog();
    }

    /** Helper: the buy dialog's send button; returns the screen the app then starts */
    public static Intent send(Dialog buy) {
        buy.findViewById(R.id.sendBtn).performClick();
        return nextStarted();
    }

    /** Helper: plays the browser on the payment page as the WebView would; returns the address it leads to */
    public static String pay(CheckoutActivity checkout) throws Exception {
        // Posts POST_DATA to CHECKOUT_URL directly, without following redirects, so the server's
        // Location header can be read.
        HttpURLConnection post = (HttpURLConnection) new URL(checkout.getIntent().getStringExtra("CHECKOUT_URL")).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.getOutputStream().write(checkout.getIntent().getStringExtra("POST_DATA").getBytes());
        String location = post.getHeaderField("Location");
        // Takes the content view's first child as the WebView. Feeding Location to onPageStarted
        // drives the app's reaction to the return address.
        WebView web = (WebView) ((ViewGroup) checkout.findViewById(android.R.id.content)).getChildAt(0);
        shadowOf(web).getWebViewClient().onPageStarted(web, location, null);
        return location;
    }

    /** Helpers: a dialog's text, typing into it, a string resource, a menu item that opens a dialog */
    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    public static void type(Dialog dialog, int id, String text) {
        ((TextView) dialog.findViewById(id)).setText(text);
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static Dialog menuDialog(Activity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return ShadowDialog.getLatestDialog();
    }

    private static String amountPrice(Dialog buy, int button) {
        // A button id of 0 reads the amount and price without pressing anything.
        if (button != 0) buy.findViewById(button).performClick();
        return text(buy, R.id.amount) + " " + text(buy, R.id.price);
    }

    @Test
    public void buysCouponsFromTheBalance() {
        CouponsActivity coupons = openCoupons(openDetails(MASSAGE));
        // The NECK row shows a full price of 700, a -50% discount and a coupon price of 80.
        assertTrue(screenText(coupons.findViewById(R.id.couponList)).contains(NECK + "\n700 грн\n-50%\n80 грн"));
        Dialog buy = buyDialog(coupons, 1);
        assertEquals(NECK, text(buy, R.id.textView));
        // Minus at 1 stays at 1. Two pluses give 3 × 80 = 240, and one minus gives 2 × 80 = 160.
        assertEquals("1 80 грн", amountPrice(buy, R.id.minusBtn));
        amountPrice(buy, R.id.plusBtn);
        assertEquals("3 240 грн", amountPrice(buy, R.id.plusBtn));
        assertEquals("2 160 грн", amountPrice(buy, R.id.minusBtn));
        assertEquals(UserActivity.class.getName(), send(buy).getComponent().getClassName());
        assertEquals(str(R.string.purchased_using_balance), lastToast());
        // Paying 2 × 80 = 160 leaves 340, so the user starts with 500.
        assertEquals(340, server.balance(USER));
        assertEquals(2, server.paidCouponCount(USER));
    }

    @Test
    public void orderOverTheBalanceGoesToThePaymentPageAndBack() throws Exception {
        // One details screen serves both rounds: openCoupons stops it each time, and the restart
        // at the end of a round brings it back.
        ActivityController<ActionDetailActivity> details = openDetails(MASSAGE);
        for (String status : new String[]{"unpaid", "paid"}) {
            CouponsActivity coupons = openCoupons(details);
            Dialog buy = buyDialog(coupons, 1);
            // 7 × 80 = 560 exceeds the 500 balance, so send leads to CheckoutActivity rather than
            // UserActivity.
            type(buy, R.id.amount, "7");
            assertEquals("560 грн", text(buy, R.id.price));
            CheckoutActivity checkout = launch(CheckoutActivity.class, send(buy));
            assertTrue(coupons.isFinishing());
            // Only the second round marks the order paid before the POST, so only then does the
            // redirect carry status=paid.
            if (status.equals("paid")) server.markPaid(server.lastOrderId());
            assertTrue(pay(checkout).endsWith("status=" + status));
            assertTrue(checkout.isFinishing());
            details.restart().resume();
            // The result toast appears once the details screen resumes after checkout finishes.
            assertEquals(str(status.equals("paid") ? R.string.pay_success : R.string.pay_fail), lastToast());
        }
        // The balance stays at 500 and exactly 7 coupons are paid: the unpaid round adds none.
        assertEquals(500, server.balance(USER));
        assertEquals(7, server.paidCouponCount(USER));
    }

    @Test
    public void giftOrderSendsTheCouponsToTheGiftEmail() {
        CouponsActivity coupons = openCoupons(openDetails(MASSAGE));
        Dialog buy = buyDialog(coupons, 0);
        buy.findViewById(R.id.giftBtn).performClick();
        Dialog gift = ShadowDialog.getLatestDialog();
        // An incomplete address is rejected with the wrong_email toast.
        type(gift, R.id.email, "friend@");
        gift.findViewById(R.id.sendBtn).performClick();
        assertEquals(str(R.string.wrong_email), lastToast());
        type(gift, R.id.email, "friend@yoo.ua");
        gift.findViewById(R.id.sendBtn).performClick();
        assertFalse(gift.isShowing());
        send(buy);
        // The gift coupon goes to the friend but is paid from the buyer's balance: 500 - 50 = 450.
        assertEquals(1, server.paidCouponCount("friend@yoo.ua"));
        assertEquals(0, server.paidCouponCount(USER));
        assertEquals(450, server.balance(USER));
        // the next order is the buyer's own again, also after a gift chosen and the dialog left with Back
        send(buyDialog(coupons, 0));
        buy = buyDialog(coupons, 0);
        buy.findViewById(R.id.giftBtn).performClick();
        // Presses the gift dialog's send without typing an address, then leaves the buy dialog
        // with Back.
        ShadowDialog.getLatestDialog().findViewById(R.id.sendBtn).performClick();
        buy.onBackPressed();
        send(buyDialog(coupons, 0));
        // The friend still has 1 coupon, because both later orders went to the buyer.
        assertEquals(1, server.paidCouponCount("friend@yoo.ua"));
        assertEquals(2, server.paidCouponCount(USER));
    }
}
