/*
 * Drives the login screen under Robolectric against the server that WithServer starts for each
 * test. The tests cover a successful sign-in, the checks on empty fields, a wrong password, an
 * error page in place of an answer, and password reset. toastAfter and alertAfter record the
 * current toast count or latest dialog, run the action, poll with waitFor until something newer
 * appears, and then read its text. That way each assertion reads the message its own action
 * caused, not one left over from an earlier step.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.login.frags.LoginFrag;
import ua.com.quasano.yoo.utilities.SharedPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends WithServer {
    @Before
    public void setUp() throws Exception {
        startApp(); // the request token
    }

    /**
     * The view with that id must be an EditText inside form; any other view type throws
     * ClassCastException, and a missing id gives a NullPointerException.
     */
    static void type(View form, int field, String text) {
        ((EditText) form.findViewById(field)).setText(text);
    }

    /** Does the action and returns the text of the toast it then shows */
    static String toastAfter(Runnable action) {
        // The count is taken before the action, so the wait only ends on a toast shown after it,
        // even when the same text was shown before.
        int shown = ShadowToast.shownToastCount();
        action.run();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        return lastToast();
    }

    /** Does the action and returns the message of the alert it then shows */
    static String alertAfter(Runnable action) {
        // Comparing by reference with the dialog open before the action keeps an earlier alert
        // from counting as the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        // The instanceof check lets any other kind of dialog that opens first be passed over until
        // an AlertDialog is the latest.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // android.R.id.message is the AlertDialog's standard message view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signInStoresTokenAndUserAndFinishesOk() {
        LoginPager login = openLogin();
        View form = form(login, LoginFrag.class);
        type(form, R.id.email, "test@yoo.ua");
        type(form, R.id.password, "secret");
        form.findViewById(R.id.signInBtn).performClick();
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(SharedPrefUtil.getAccessTokenFromShared(login).isEmpty());
        // The seven values come in the order getUserInfoFromShared returns them; the avatar URL is
        // built from server.baseUrl(), so it follows the port the server runs on.
        assertArrayEquals(new String[]{"1", server.baseUrl() + "images/avatar-1.png", "500", "20", "Анна", "Коваленко",
                "test@yoo.ua"}, SharedPrefUtil.getUserInfoFromShared(login));
    }

    @Test
    public void emptyFieldsToastAndWrongPasswordAlerts() {
        LoginPager login = openLogin();
        View form = form(login, LoginFrag.class);
        View signIn = form.findViewById(R.id.signInBtn);
        // With both fields empty the email check fails first; the password toast appears only once
        // the email is filled in.
        assertEquals("Неверный email", toastAfter(signIn::performClick));
        type(form, R.id.email, "test@yoo.ua");
        assertEquals("Введите пароль", toastAfter(signIn::performClick));
        // No dialog at all means neither failed check opened an alert, which would show a request
        // going out.
        assertNull("no request without both fields", ShadowDialog.getLatestDialog());
        type(form, R.id.password, "wrong");
        // A wrong password gives an alert, not a toast, and leaves the screen open with no login
        // stored.
        assertEquals(login.getString(R.string.invalid_login), alertAfter(signIn::performClick));
        assertFalse(login.isFinishing());
        assertFalse(SharedPrefUtil.loginCheck(login));
    }

    @Test
    public void errorPageInsteadOfAnswerEndsLoginWithAlert() throws Exception {
        // The server is set to null so that WithServer's @After does not stop it a second time.
        server.stop();
        server = null;
        // The replacement binds the same loopback port from port(), so the app's requests reach it
        // unchanged.
        HttpServer proxy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port()), 0);
        proxy.createContext("/", ex -> {
            // Every path answers 502 with an HTML page instead of the server's usual answer.
            byte[] page = "<html>502 Bad Gateway</html>".getBytes();
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        proxy.start();
        try {
            assertEquals(BuyCouponsTest.str(R.string.unable_to_login), alertAfter(() -> signIn("test@yoo.ua", "secret")));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            proxy.stop(0);
        }
    }

    @Test
    public void forgotPasswordSendsResetForKnownAndRefusesUnknownMail() {
        LoginPager login = openLogin();
        View form = form(login, LoginFrag.class);
        type(form, R.id.email, "test@yoo.ua");
        // Passing null keeps the e-mail the dialog copied from the form, which sendReset checks.
        assertEquals("Новый пароль отправлен на вашу почту", toastAfter(() -> sendReset(form, null)));
        // An address the server does not know gives a failure toast that names that address.
        assertEquals("Не удалось восстановить пароль для nobody@yoo.ua",
                toastAfter(() -> sendReset(form, "nobody@yoo.ua")));
    }

    /** Taps "forgot password", changes the dialog's e-mail (unless null; it starts with the form's) and sends */
    private static void sendReset(View form, String email) {
        form.findViewById(R.id.forgotPassword).performClick();
        // This assumes the click opened the reset dialog at once, so it is the latest dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(R.id.email);
        if (email == null) assertEquals("test@yoo.ua", field.getText().toString());
        else field.setText(email);
        dialog.findViewById(R.id.sendBtn).performClick();
    }
}
