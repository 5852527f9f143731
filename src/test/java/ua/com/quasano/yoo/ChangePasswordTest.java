/*
 * Tests changing the password from the user screen's menu. Incomplete input gets local toasts, and
 * the server rejects a wrong current password. After a successful change, signing in with the new
 * password stores a different token, and the old password is refused with an error dialog.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.BuyCouponsTest.*;

import android.app.Dialog;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.quasano.yoo.utilities.SharedPrefUtil;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordTest extends WithServer {

    /** Types the current, the new and the repeated password and sends them */
    private static void fill(Dialog dialog, String... passwords) {
        // Expects three values, in order: current, new, repeated.
        type(dialog, R.id.currentPass, passwords[0]);
        type(dialog, R.id.newPass, passwords[1]);
        type(dialog, R.id.newPass2, passwords[2]);
        dialog.findViewById(R.id.sendBtn).performClick();
    }

    @Test
    public void changesThePasswordAndSignsInWithTheNewOne() {
        UserActivity user = MyCouponsTest.openMyCoupons();
        Dialog dialog = menuDialog(user, R.id.reset_pass);
        // Each row breaks one rule and pairs by index with the toast it should cause; the dialog
        // must stay open after each.
        String[][] incomplete = {{"", "a", "a"}, {"secret", "", "a"}, {"secret", "a", ""}, {"secret", "a", "b"}};
        int[] toasts = {R.string.enter_current_password, R.string.enter_new_password, R.string.enter_confirm_password, R.string.pass_no_match};
        for (int i = 0; i < incomplete.length; i++) {
            fill(dialog, incomplete[i]);
            assertEquals(str(toasts[i]), lastToast());
            assertTrue(dialog.isShowing());
        }
        fill(dialog, "wrong", "newpass", "newpass");
        // The server's answer arrives in the background, so the toast is awaited.
        waitFor(() -> str(R.string.invalid_current_pass).equals(lastToast()));
        // A fresh dialog is opened for the valid change.
        fill(menuDialog(user, R.id.reset_pass), "secret", "newpass", "newpass");
        waitFor(() -> str(R.string.password_changed).equals(lastToast()));
        String token = SharedPrefUtil.getAccessTokenFromShared(user);
        signIn(USER, "newpass");
        // Signing in with the new password replaces the stored token.
        assertNotEquals(token, SharedPrefUtil.getAccessTokenFromShared(user));
        signIn(USER, "secret");
        // The old password now ends in the login error dialog.
        assertTrue(lastDialog().contains(str(R.string.invalid_login)));
    }
}
