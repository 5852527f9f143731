/*
 * Checks that both ways of signing out, the My Coupons menu and the popup on the drawer's user
 * header, wipe the user's state. userState must run after sign-in and before signing out. It
 * stores a favourite and the categories2 flag and records the current request token.
 * assertSignedOut then expects empty user info, no login, no favourites, categories2 false, and a
 * request token that is new and not empty.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;

import android.content.*;
import android.support.v7.widget.RecyclerView;

import java.util.Arrays;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.utilities.DBHelper;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SignOutTest extends WithServer {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE);
    private String requestToken;

    /** Leaves a favourite and a chosen category, as a signed-in user does */
    private void userState() {
        new DBHelper(app).addFavourite(101);
        prefs.edit().putBoolean("categories2", true).commit();
        requestToken = SharedPrefUtil.getRequestTokenFromShared(app);
    }

    private void assertSignedOut() {
        // These are seven empty strings joined by Arrays.toString, so every user field must be
        // cleared.
        assertEquals("[, , , , , , ]", Arrays.toString(SharedPrefUtil.getUserInfoFromShared(app)));
        assertFalse(SharedPrefUtil.loginCheck(app));
        assertTrue(new DBHelper(app).getFavouriteActions().isEmpty());
        // The default is true, so this passes only if sign-out writes categories2 as false; a key
        // that was just removed would read as true.
        assertFalse(prefs.getBoolean("categories2", true));
        String fresh = SharedPrefUtil.getRequestTokenFromShared(app);
        // A token that is empty or the same as before both fail, so sign-out must fetch a fresh
        // one.
        assertFalse(fresh.isEmpty() || fresh.equals(requestToken));
    }

    @Test
    public void signOutFromMyCouponsMenuClosesIt() {
        UserActivity user = MyCouponsTest.openMyCoupons();
        userState();
        shadowOf(user).clickMenuItem(R.id.sign_out);
        waitFor(user::isFinishing);
        assertSignedOut();
    }

    @Test
    public void signOutFromTheDrawerRestartsTheApp() {
        Intent[] started = startApp();
        signIn(BuyCouponsTest.USER, "secret");
        PagerActivity offers = launch(PagerActivity.class, started[0]);
        userState();
        RecyclerView drawer = offers.findViewById(R.id.left_drawer);
        // The test waits until the drawer has laid out at least its first row, the one holding the
        // user header, before clicking.
        waitFor(() -> drawer.getChildCount() > 0);
        drawer.getChildAt(0).findViewById(R.id.userInfoContainer).performClick();
        MyCouponsTest.clickPopupItem(R.id.signOut);
        // The drawer path starts MainActivity and finishes the offers screen; the menu path above
        // only finishes its own screen.
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(offers.isFinishing());
        assertSignedOut();
    }
}
