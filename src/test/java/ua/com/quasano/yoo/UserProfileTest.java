/*
 * Follows the drawer's Profile entry at adapter position 4. While signed out it leads to the login
 * screen; after signIn, the same drawer, not relaunched, opens the profile. The test waits for the
 * server's data to fill the profile, then compares the screen text.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ua.com.quasano.yoo.login.LoginPager;
import ua.com.quasano.yoo.pager.PagerActivity;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest extends WithServer {
    @Test
    public void drawerProfileShowsTheUserFromTheServer() {
        PagerActivity offers = launch(PagerActivity.class, startApp()[0]);
        RecyclerView drawer = offers.findViewById(R.id.left_drawer);
        // The title is checked first, so a change in the drawer's order fails here instead of
        // clicking the wrong entry.
        assertEquals("Профиль", ((TextView) drawer.findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.title)).getText().toString());
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        assertEquals("signed out: the login screen", LoginPager.class.getName(), nextStarted().getComponent().getClassName());
        signIn("test@yoo.ua", "secret");
        drawer.findViewHolderForAdapterPosition(4).itemView.performClick();
        UserProfileActivity profile = launch(UserProfileActivity.class, nextStarted());
        TextView mail = profile.findViewById(R.id.mail);
        // The fields are filled once the server answers, so the test waits for the mail text
        // before reading the screen.
        waitFor(() -> mail.length() > 0);
        // The expected birth date is built in the JVM's default zone, the same way a device shows
        // it, so the result does not depend on the machine's zone.
        String birth = Instant.ofEpochSecond(631152000).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The e-mail appears twice on the profile screen; screenText ends each line with a
        // newline.
        assertEquals("test@yoo.ua\ntest@yoo.ua\n" + birth + "\n+380441234567\nfemale\n",
                screenText(profile.getWindow().getDecorView()));
    }
}
