/*
 * Tests the app's manifest receivers for network changes. Each case sets the shadow
 * ConnectivityManager's active network, clears recorded toasts, broadcasts an action and returns
 * the last toast's text. No server is involved, so the class does not extend WithServer.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectionToastTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /** Sets the active network (null: none) and broadcasts the action to the receivers of the manifest */
    private String toastOn(String action, NetworkInfo network) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        // Clearing old toasts makes null mean that this broadcast showed none.
        ShadowToast.reset();
        app.sendBroadcast(new Intent(action));
        idleFor(10);
        return lastToast();
    }

    /**
     * A connected Wi-Fi network built with the shadow factory.
     */
    private static NetworkInfo wifi() {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
    }

    @Test
    public void connectivityChangeToastsDisconnectedThenConnected() {
        // No network gives "disconnected", and Wi-Fi gives "connected".
        assertEquals("disconnected", toastOn(ConnectivityManager.CONNECTIVITY_ACTION, null));
        assertEquals("connected", toastOn(ConnectivityManager.CONNECTIVITY_ACTION, wifi()));
    }

    @Test
    public void bootCompletedShowsNothing() {
        // The boot broadcast shows no toast, with or without a network.
        assertNull(toastOn(Intent.ACTION_BOOT_COMPLETED, null));
        assertNull(toastOn(Intent.ACTION_BOOT_COMPLETED, wifi()));
    }
}
