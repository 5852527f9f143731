/*
 * Walks through the first-start tutorial pager. It checks the page count against the
 * tutorial_messages array, which dot is green, and that the start button appears only on the last
 * page. Pressing start must finish the screen and store skipTutorial, so that a second startApp
 * gives no tutorial intent.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static ua.com.quasano.yoo.AppRunner.*;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ua.com.quasano.yoo.pager.PagerActivity;
import ua.com.quasano.yoo.wellcome.WellcomeActivity;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends WithServer {

    /** Turns to the page; its dot alone is green and the start button shows on the last page only */
    private static void turnTo(WellcomeActivity tutorial, int page, int pages) {
        ((ViewPager) tutorial.findViewById(R.id.msgPager)).setCurrentItem(page);
        // The pause lets the page change and the update of the dots finish before they are read.
        idleFor(600);
        LinearLayout dots = tutorial.findViewById(R.id.dots);
        assertEquals(pages, dots.getChildCount());
        for (int i = 0; i < pages; i++) {
            // getCreatedFromResId tells which drawable resource each dot was given, so exactly one
            // dot, the current one, must be green.
            assertEquals(i == page ? R.drawable.ic_circle_green_18dp : R.drawable.ic_circle_empty_18dp,
                    shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(page == pages - 1 ? View.VISIBLE : View.GONE, tutorial.findViewById(R.id.startYoo).getVisibility());
    }

    @Test
    public void tutorialPagesDotsStartButtonAndNeverAgain() {
        // On a first start startApp()[1] holds the tutorial intent.
        WellcomeActivity tutorial = launch(WellcomeActivity.class, startApp()[1]);
        ViewPager pager = tutorial.findViewById(R.id.msgPager);
        String[] messages = tutorial.getResources().getStringArray(R.array.tutorial_messages);
        assertEquals(messages.length, pager.getAdapter().getCount());
        assertTrue(screenText(pager).contains(messages[0]));
        // With three messages page 2 is the last one, so the order 0, 1, 2, 1, 2 checks that the
        // button shows, hides again on going back, and shows once more.
        for (int page : new int[]{0, 1, 2, 1, 2}) turnTo(tutorial, page, messages.length);

        tutorial.findViewById(R.id.startYoo).performClick();
        idleFor(1000);
        assertTrue(tutorial.isFinishing());
        // The default false means the test passes only if the flag was really stored as true.
        assertTrue(tutorial.getSharedPreferences("myPreferences", 0).getBoolean("skipTutorial", false));
        Intent[] again = startApp();
        assertEquals(PagerActivity.class.getName(), again[0].getComponent().getClassName());
        // The offers screen still opens on a second start, but the tutorial intent is null.
        assertNull("no tutorial on a second start", again[1]);
    }
}
