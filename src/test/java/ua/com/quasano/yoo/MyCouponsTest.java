/*
 * Robolectric tests of the signed-in user's coupons screen: the balance line, a bought coupon with
 * a live countdown, its QR code, secret code, mailed PDF and the link back to its offer, and the
 * empty state. The purchase itself is driven by BuyCouponsTest helpers, and the intent they yield
 * starts the user screen directly. The QR bitmap is decoded with ZXing, and both it and the PDF
 * are checked against the coupon code shown on screen. The test ends by cancelling a download and
 * destroying the screen, which must release the wake lock and stop the countdowns.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.BuyCouponsTest.*;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.*;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import ua.com.quasano.yoo.pager.PagerActivity;

@RunWith(RobolectricTestRunner.class)
public class MyCouponsTest extends WithServer {

    /** Helper: starts the app, signs in, opens My coupons from the offers screen's drawer and waits for the user's data */
    public static UserActivity openMyCoupons() {
        // Only the first started intent, the offers screen, is used; drawer row 3 starts the user
        // screen, and a filled balance text marks the user data as arrived.
        Intent[] started = startApp();
        signIn(USER, "secret");
        click(launch(PagerActivity.class, started[0]).findViewById(R.id.left_drawer), 3);
        UserActivity user = launch(UserActivity.class, nextStarted());
        waitFor(() -> shown(user.getWindow().getDecorView(), R.id.balance).length() > 0);
        return user;
    }

    /** Helper: clicks an item of the popup menu shown last (android.support.v7.widget.PopupMenu) */
    public static void clickPopupItem(int id) {
        // Robolectric keeps the latest popup window; its content is the menu's list, searched by
        // item id rather than by position.
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == id) list.performItemClick(null, i, 0);
        }
    }

    private static String shown(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPaidCouponsWithQrCodeSecretCodeMailAndOffer() throws Exception {
        ActivityController<UserActivity> screen = Robolectric.buildActivity(UserActivity.class,
                send(buyDialog(openCoupons(openDetails(MASSAGE)), 1))).setup();
        UserActivity user = screen.get();
        RecyclerView list = user.findViewById(R.id.couponList);
        // Waits for both the single coupon row and the balance text.
        waitFor(() -> list.getChildCount() == 1 && shown(user.getWindow().getDecorView(), R.id.balance).length() > 0);
        // The balance is 80 below the 500 shown without any coupons, while the bonus stays at 20.
        assertEquals("Баланс: 420   Бонус: 20", shown(user.getWindow().getDecorView(), R.id.balance));
        View item = list.getChildAt(0);
        assertEquals(NECK, shown(item, R.id.couponName));
        String countdown = shown(item, R.id.couponEndTime);
        // The coupon ends about 30 days after purchase, so the countdown reads 29 days, 23 hours
        // and 50 to 59 minutes, allowing for time already passed.
        assertTrue(countdown, countdown.matches("29d, 23:5\\d:\\d\\d"));
        // Two seconds of idling must change the text, showing that the countdown ticks.
        idleFor(2000);
        assertNotEquals(countdown, shown(item, R.id.couponEndTime));

        item.findViewById(R.id.showQR).performClick();
        View qr = launch(QRCodeActivity.class, nextStarted()).getWindow().getDecorView();
        assertEquals(MASSAGE + "|" + NECK, shown(qr, R.id.actionName) + "|" + shown(qr, R.id.couponName));
        String code = shown(qr, R.id.couponCode);
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.qrCode)).getDrawable()).getBitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight(), pixels[] = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // ARGB pixels go through ZXing's luminance, binarizer and QR reader, and the decoded text
        // must equal the code shown on screen.
        assertEquals(code, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels)))).getText());

        item.findViewById(R.id.showSecret).performClick();
        // The dialog text is the title and a four-digit code; (?s) lets the rest match across
        // lines.
        assertTrue(lastDialog(), lastDialog().matches("Секретный код\n\\d{4}\n(?s).*"));

        item.findViewById(R.id.button_popup).performClick();
        clickPopupItem(R.id.sendMail);
        // The started intent wraps the mail intent in EXTRA_INTENT, as a chooser does; the toast
        // confirms the PDF was downloaded first.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.downloaded), lastToast());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{USER}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        // The attached PDF is read by its uri's file path; it must have the PDF header and contain
        // the coupon code.
        String pdf = new String(Files.readAllBytes(Paths.get(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath())));
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("Code: " + code));

        item.findViewById(R.id.button_popup).performClick();
        clickPopupItem(R.id.showAction);
        Intent details = nextStarted();
        assertEquals(ActionDetailActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(101, details.getIntExtra("ACTION_ID", 0));

        item.findViewById(R.id.button_popup).performClick();
        clickPopupItem(R.id.sendMail);
        ShadowDialog.getLatestDialog().cancel(); // the download cancelled: the CPU may sleep again
        // Cancelling the download must release the wake lock.
        waitFor(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
        screen.pause().stop().destroy(); // the screen left: its countdowns stop
        countdown = shown(item, R.id.couponEndTime);
        idleFor(2000);
        // After the screen is destroyed, two seconds of idling must leave the countdown text
        // unchanged.
        assertEquals(countdown, shown(item, R.id.couponEndTime));
    }

    @Test
    public void withoutCouponsShowsTheEmptyView() {
        // A user with no purchases gets the empty view and the starting balance of 500 with a
        // bonus of 20.
        UserActivity user = openMyCoupons();
        waitFor(() -> user.findViewById(R.id.noCoupons).getVisibility() == View.VISIBLE);
        assertEquals("Баланс: 500   Бонус: 20", shown(user.getWindow().getDecorView(), R.id.balance));
    }
}
