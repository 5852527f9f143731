/*
 * Tests topping up the balance from the user screen's menu. A sent amount opens checkout at the
 * server's payment URL, and a paid charge raises the balance. Invalid amounts show the server's
 * message and start no activity.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.BuyCouponsTest.*;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ChargeBalanceTest extends WithServer {

    /**
     * Types the amount into the dialog's R.id.email field, presses send and returns the dialog for
     * checks.
     */
    private static Dialog charge(UserActivity user, String amount) {
        Dialog dialog = menuDialog(user, R.id.charge_balance);
        type(dialog, R.id.email, amount);
        dialog.findViewById(R.id.sendBtn).performClick();
        return dialog;
    }

    @Test
    public void chargesTheBalanceOnThePaymentPage() throws Exception {
        ActivityController<ActionDetailActivity> details = openDetails(MASSAGE);
        shadowOf(details.get()).clickMenuItem(R.id.my_cabinet);
        // Built as a controller so the test can stop and restart the user screen around checkout.
        ActivityController<UserActivity> user = Robolectric.buildActivity(UserActivity.class, nextStarted()).setup();
        details.pause().stop();
        TextView balance = user.get().findViewById(R.id.balance);
        // Waits for the balance to load before charging.
        waitFor(() -> balance.getText().length() > 0);
        assertEquals(str(R.string.charge_balance), text(charge(user.get(), "300"), R.id.txt_dialog_title));
        Intent started = nextStarted();
        assertEquals(server.baseUrl() + "yoo/payment", started.getStringExtra("CHECKOUT_URL"));
        CheckoutActivity checkout = launch(CheckoutActivity.class, started);
        server.markPaid(server.lastOrderId());
        assertTrue(pay(checkout).endsWith("status=paid"));
        assertTrue(checkout.isFinishing());
        // Resuming reloads the balance: 500 + 300 = 800.
        user.pause().stop().restart().resume();
        waitFor(() -> balance.getText().toString().equals("Баланс: 800   Бонус: 20"));
        // the paid charge is no success for the next order, whose payment page is left with Back
        user.pause().stop();
        details.restart().resume();
        Dialog buy = buyDialog(openCoupons(details), 1);
        // 11 × 80 = 880 exceeds the 800 balance, so send leads to checkout.
        type(buy, R.id.amount, "11");
        launch(CheckoutActivity.class, send(buy)).onBackPressed();
        details.restart().resume();
        assertEquals(str(R.string.pay_fail), lastToast());
    }

    @Test
    public void badAmountShowsTheServersError() {
        UserActivity user = MyCouponsTest.openMyCoupons();
        // An empty amount keeps the dialog open.
        assertTrue("nothing to send", charge(user, "").isShowing());
        charge(user, "0");
        // Zero reaches the server, whose error text shows as a toast, and no activity is started.
        waitFor(() -> "Некорректная сумма пополнения".equals(lastToast()));
        assertNull(shadowOf(user).getNextStartedActivity());
    }
}
