/*
 * Robolectric tests of the registration form on the login pager's second page. setUp starts the
 * app for the request token, opens the login screen, switches to page 1 and keeps the
 * RegisterFrag's view, which fill types into. The tests check a sign-up that finishes with
 * RESULT_OK and stores the login, the server's alerts for a taken or malformed address, the toast
 * when the server is down, and that mismatched passwords stop before any request.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.SignInTest.*;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.login.frags.RegisterFrag;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest extends WithServer {
    private LoginPager login;
    /**
     * The register fragment's view; every field and button lookup goes through it.
     */
    private View form;

    @Before
    public void setUp() throws Exception {
        startApp(); // the request token
        login = openLogin();
        ((ViewPager) login.findViewById(R.id.pager)).setCurrentItem(1);
        form = form(login, RegisterFrag.class);
    }

    private void fill(String email, String pass, String pass2) {
        type(form, R.id.email, email);
        type(form, R.id.password, pass);
        type(form, R.id.password2, pass2);
    }

    @Test
    public void registerCreatesUserAndSignsIn() {
        fill("new@yoo.ua", "pw1234", "pw1234");
        form.findViewById(R.id.registerWoman).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        // The new account exists on the server with a balance of 0.
        assertEquals(0, server.balance("new@yoo.ua"));
        assertTrue(SharedPrefUtil.loginCheck(login));
        // Index 6 of the stored user info holds the mail address.
        assertEquals("new@yoo.ua", SharedPrefUtil.getUserInfoFromShared(login)[6]);
    }

    @Test
    public void registeredAndInvalidMailsGetTheirAlerts() {
        View register = form.findViewById(R.id.registerMan);
        fill("test@yoo.ua", "pw1234", "pw1234");
        assertEquals("Адрес test@yoo.ua уже зарегистрирован.", alertAfter(register::performClick));
        fill("not-a-mail", "pw1234", "pw1234");
        assertEquals("Адрес not-a-mail некорректен.", alertAfter(register::performClick));
        assertFalse(login.isFinishing());
        assertFalse(SharedPrefUtil.loginCheck(login));
        // With the server stopped, a valid form gets the connection toast instead of an alert.
        server.stop();
        fill("new@yoo.ua", "pw1234", "pw1234");
        assertEquals("Не удалось подключиться к серверу", toastAfter(register::performClick));
    }

    @Test
    public void differentPasswordsToastWithoutRequest() {
        fill("other@yoo.ua", "pw1234", "pw4321");
        assertEquals("Пароли не совпадают", toastAfter(form.findViewById(R.id.registerWoman)::performClick));
        idleFor(500);
        // No progress dialog was ever shown, so no request started.
        assertNull("no request, no progress", ShadowDialog.getLatestDialog());
        // The server throws for an unknown mail, which shows the account was never created.
        assertThrows(IllegalArgumentException.class, () -> server.balance("other@yoo.ua"));
    }
}
