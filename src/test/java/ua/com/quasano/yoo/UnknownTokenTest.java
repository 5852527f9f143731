package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.quasano.yoo.pager.PagerActivity;

/** The rule: a signed call with a token the server does not know is refused */
@RunWith(RobolectricTestRunner.class)
public class UnknownTokenTest extends WithServer {
    @Test
    public void unknownAccessTokenFallsBackAtStartAndDetailsAreRefused() {
        Context app = RuntimeEnvironment.getApplication();
        startApp();
        signIn("test@yoo.ua", "secret");
        // The stored access token is replaced with one the server never issued.
        app.getSharedPreferences("myPreferences", Context.MODE_PRIVATE).edit().putString("accessToken", "0badc0de").commit();

        Intent offers = startApp()[0]; // check_token refused: the request token path still reaches the offers
        assertEquals(PagerActivity.class.getName(), offers.getComponent().getClassName());

        ActionDetailActivity details = launch(ActionDetailActivity.class,
                new Intent(app, ActionDetailActivity.class).putExtra("ACTION_ID", 101));
        // The details screen closes itself when its signed request is refused.
        waitFor(details::isFinishing);
        assertEquals(app.getString(R.string.error_in_action), lastToast());
    }
}
