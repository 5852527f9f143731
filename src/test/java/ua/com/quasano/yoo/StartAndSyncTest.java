package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.*;
import android.support.v7.app.AlertDialog;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowDialog;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.*;

@RunWith(RobolectricTestRunner.class)
public class StartAndSyncTest extends WithServer {

    @Test
    public void startRegistersDeviceDownloadsFeedAndOpensOffers() {
        // Index 1 is the tutorial intent. It is non-null only on a first start.
        assertNotNull("the tutorial on a first start", startApp()[1]);
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // These counts are what the server's data gives: five offers and four categories.
        assertEquals(5, db.getAllActions().size());
        assertEquals("Все категории", "" + db.getCategoryNames().size(), "4");
        assertFalse(SharedPrefUtil.getDeviceIdFromShared(RuntimeEnvironment.getApplication()).isEmpty());
        assertFalse(SharedPrefUtil.getRequestTokenFromShared(RuntimeEnvironment.getApplication()).isEmpty());
    }

    /** Launches MainActivity and waits for a new alert */
    private static MainActivity startUntilAlert() {
        Dialog before = ShadowDialog.getLatestDialog();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Any new dialog ends the wait, not only an alert.
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        return main;
    }

    private static void pressPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void refusedVersionShowsUpdateAlert() throws Exception {
        // A min_version above the app's makes the server refuse this app.
        restartWith("settings.properties", s -> "secret=yoo-local-secret\nmin_version=2.0\n");

        MainActivity main = startUntilAlert();
        assertTrue(lastDialog(), lastDialog().contains(main.getString(R.string.update_app)));
        // A refused app gets no request token and stores no offers.
        assertTrue(SharedPrefUtil.getRequestTokenFromShared(main).isEmpty());
        pressPositive();
        // The positive button opens the store page for the app's own package.
        assertEquals("market://details?id=ua.com.quasano.yoo", nextStarted().getDataString());
        assertTrue(main.isFinishing());
        assertTrue(new DBHelper(main).isDBEmpty());
    }

    @Test
    public void failedFeedKeepsStoredOffersAndStaysDue() throws Exception {
        startApp();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("myPreferences", 0);
        // A dbUpdateTime of 0 makes the feed due on the next start.
        prefs.edit().putLong("dbUpdateTime", 0).commit();
        restartWith("offers.xml", s -> s.replace("coupon", "x")); // the feed answers 500
        assertEquals(PagerActivity.class.getName(), startApp()[0].getComponent().getClassName());
        assertEquals(BuyCouponsTest.str(R.string.cannot_connect_server), lastToast());
        assertEquals(5, new DBHelper(RuntimeEnvironment.getApplication()).getAllActions().size());
        // The failed download does not move dbUpdateTime, so the next start tries again.
        assertEquals(0, prefs.getLong("dbUpdateTime", -1));
    }

    @Test
    public void noConnectionAlertsOnEmptyDatabaseOrWithoutServerElseToasts() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network means no connection. The old value is kept so it can be restored
        // below.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = startUntilAlert();
        // With no network and an empty database, the app can only alert and close. It starts no
        // next screen.
        assertEquals(app.getString(R.string.dbEmpty_noInternet) + "\n" + app.getString(R.string.app_close) + "\nOK\n", lastDialog());
        pressPositive();
        waitFor(main::isFinishing);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        startApp();
        // The feed is made due before the network is cut, so this start tries the download, toasts
        // and keeps the five stored offers.
        app.getSharedPreferences("myPreferences", 0).edit().putLong("dbUpdateTime", 0).commit();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(PagerActivity.class.getName(), startApp()[0].getComponent().getClassName());
        assertEquals(app.getString(R.string.check_connection), lastToast());
        assertEquals(5, new DBHelper(app).getAllActions().size());

        // Now the network is up but the server is gone. The alert must be the same with a stored
        // request token and without one.
        server.stop();
        server = null;
        String alert = app.getString(R.string.no_internet) + "\n" + app.getString(R.string.connection_error) + "\nOK\n";
        startUntilAlert();
        assertEquals(alert, lastDialog());
        // An empty request token makes the next start ask for a new one.
        app.getSharedPreferences("myPreferences", 0).edit().putString("request_token", "").commit();
        startUntilAlert(); // asks for a new request token
        assertEquals(alert, lastDialog());
    }
}
