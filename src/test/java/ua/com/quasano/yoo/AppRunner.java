package ua.com.quasano.yoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Toast;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.YooServer;
import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.login.frags.LoginFrag;
import ua.com.quasano.yoo.pager.PagerActivity;

/** Runs the app in Robolectric as Android would: the server stand-in, the looper, background tasks and started activities */
public final class AppRunner {
    /** The port of domain_url, where the app finds the server */
    public static int port() {
        // domain_url needs an explicit port; Uri.getPort gives -1 without one.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.domain_url)).getPort();
    }

    private AppRunner() {
    }

    /** Starts a fresh server stand-in on domain_url's port */
    public static YooServer startServer() throws IOException {
        // The data path is relative to the working directory of the test run.
        return YooServer.start(port(), Paths.get("stubs/server/data"));
    }

    /**
     * True when anything accepts connections on the port, such as a server left running.
     */
    public static boolean serverListening() {
        try (Socket ignored = new Socket("localhost", port())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs the main looper and lets background tasks work until the condition holds */
    public static void waitFor(BooleanSupplier condition) {
        // A 20 s wall-clock limit: background tasks run on real threads, so idling the looper
        // alone cannot finish them.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Queued main-thread work runs first, so results posted by background tasks are
            // visible to the condition.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("the app did not get there in time");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the looper's delayed work (animations, timers) run for the given time */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits until the app starts an activity and returns its intent */
    public static Intent nextStarted() {
        final Intent[] next = new Intent[1];
        // Taking the next started activity removes it, so it is kept in an array the lambda may
        // write to.
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Creates, starts and shows the activity of a started intent */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // Fails at once when the app started another screen than the test expects.
        if (!type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName() + ", not " + type.getName());
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Lets work posted during creation run before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Starts the app from its launcher activity and lets it sync; returns the intents it then
     * started: the offers screen and, on a first start, the welcome tutorial (else null)
     */
    public static Intent[] startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent last = nextStarted();
        // With two started screens, the one taken second becomes element 0; with one, that one is.
        Intent first = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return first == null ? new Intent[]{last, null} : new Intent[]{first, last};
    }

    /** Starts the app and opens its offers screen */
    public static PagerActivity openOffers() {
        return launch(PagerActivity.class, startApp()[0]);
    }

    /** The login screen; form(login, LoginFrag.class) / form(login, RegisterFrag.class): its tabs */
    public static LoginPager openLogin() {
        LoginPager login = Robolectric.buildActivity(LoginPager.class).setup().get();
        // A short idle so the pager's tab fragments have their views before form() looks for them.
        idleFor(10);
        return login;
    }

    public static View form(LoginPager login, Class<? extends Fragment> tab) {
        for (Fragment fragment : login.getSupportFragmentManager().getFragments()) {
            // The first fragment of the class wins; its view is null until it is created.
            if (tab.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + tab.getSimpleName());
    }

    /** Signs in on the login screen as a user does; the app must have its request token (startApp) */
    public static void signIn(String email, String password) {
        LoginPager login = openLogin();
        View form = form(login, LoginFrag.class);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.signInBtn).performClick();
        // Sign-in ends either with the login screen finishing or with an alert dialog such as an
        // invalid-login message.
        waitFor(() -> login.isFinishing() || ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    /** The text of the last toast (MyToaster's view) */
    public static String lastToast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast was shown; trim drops the trailing newline collect adds.
        return toast == null ? null : screenText(toast.getView()).trim();
    }

    /** The texts of the last dialog shown */
    public static String lastDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : screenText(dialog.getWindow().getDecorView());
    }

    /** The texts a user sees on the screen, in order */
    public static String screenText(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Hidden and gone views are skipped with all their children, as a user cannot see them.
        if (view.getVisibility() != View.VISIBLE) return;
        // Each non-empty text ends with a newline, so tests can match texts as lines.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
