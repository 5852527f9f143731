/*
 * Robolectric tests of push handling. push builds a start intent for the push service with
 * GCM-style extras, runs it once and returns the notification posted, or null. The message extra
 * holds a kind and fields separated by '|'. The tests check the title and text produced for each
 * kind, for a missing or empty message, for an empty trailing field and for a kind given without
 * fields. They also check that the notification opens MainActivity.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.quasano.yoo.push.GcmIntentService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Delivers a push as GCM does (a started service whose intent extras are the data); the notification shown, or null */
    private static Notification push(String message) {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, GcmIntentService.class).putExtra("from", "1234");
        // A null message leaves the extra out, modelling a push without one.
        if (message != null) intent.putExtra("message", message);
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Several pushes in one test must still leave at most one notification, so each later push
        // replaces the earlier one.
        assertTrue(all.size() <= 1);
        return all.isEmpty() ? null : all.get(0);
    }

    private static String text(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE) + " | " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void pushShowsNotificationThatOpensTheApp() {
        Notification n = push("Новые скидки недели!");
        assertEquals("Yoo | Новые скидки недели!", text(n));
        // The shadow of the content PendingIntent exposes the intent it will start.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
    }

    @Test
    public void eachKindHasItsTitleAndText() {
        assertNull("no message, no notification", push(null));
        assertNull(push(""));
        assertEquals("Оплата прошла успешно | Баланс пополнен на 300 грн", text(push("charge_complete|300")));
        // The fields are the kind, o1, 103, 0, the coupon name and 2; the text takes the name and
        // the last field.
        assertEquals("Оплата прошла успешно | Купон оплачен: Пицца «Маргарита», 40 см, 2",
                text(push("payment_complete|o1|103|0|Пицца «Маргарита», 40 см|2")));
        assertEquals("Вам подарок! | Вам подарили купон! Он в разделе «Мои купоны».",
                text(push("gift_received|o2|test@yoo.ua")));
        assertEquals("Подарок оплачен | Подарок оплачен: Пицца «Маргарита», 40 см, 1",
                text(push("gift_payment_complete|o2|103|0|Пицца «Маргарита», 40 см|1")));
        // An empty last field leaves the text ending in ", ".
        assertEquals("Оплата прошла успешно | Купон оплачен: Пицца, ", text(push("payment_complete|o1|103|0|Пицца|")));
        // A kind sent without fields gets the payment title, and the raw message becomes the text.
        assertEquals("Оплата прошла успешно | charge_complete", text(push("charge_complete")));
    }
}
