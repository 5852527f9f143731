/*
 * Tests of the offers screen's category filter. A helper clicks rows of the dialog's multi-choice
 * list and confirms or cancels. Each test then reads the category button's label and the card
 * order through OffersListTest helpers.
 */
package ua.com.quasano.yoo;

import static org.junit.Assert.*;
import static ua.com.quasano.yoo.AppRunner.*;
import static ua.com.quasano.yoo.OffersListTest.*;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import java.util.Arrays;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import ua.com.quasano.yoo.pager.PagerActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h2000dp")
public class CategoryFilterTest extends WithServer {

    /** Opens the category dialog, clicks the rows and presses the button; returns the dialog's list */
    private static ListView choose(PagerActivity offers, int button, int... rows) {
        offers.findViewById(R.id.categoryButton).performClick();
        // Lets the dialog show before its list rows are read; getChildAt needs each clicked row to
        // be laid out.
        idleFor(100);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // With no rows given, the dialog is only opened and confirmed, which reads the current
        // checks.
        for (int row : rows) list.performItemClick(list.getChildAt(row), row, row);
        dialog.getButton(button).performClick();
        idleFor(100);
        return list;
    }

    @Test
    public void chosenCategoryFiltersListAndIsKept() {
        PagerActivity offers = openOffers();
        // With row 2 alone, the label becomes that category and only P104 and P103 remain.
        choose(offers, AlertDialog.BUTTON_POSITIVE, 2);
        assertEquals("Еда и рестораны", buttonText(offers));
        assertEquals(Arrays.asList(P104, P103), cards(offers));

        // A fresh PagerActivity shows the same label and cards, so the choice outlives the
        // activity that made it.
        PagerActivity again = launch(PagerActivity.class, new Intent(offers, PagerActivity.class));
        assertEquals("Еда и рестораны", buttonText(again));
        assertEquals(Arrays.asList(P104, P103), cards(again));
    }

    @Test
    public void allCategoriesChecksAllAndUncheckingOneUnchecksAll() {
        PagerActivity offers = openOffers();
        // Row 0 checks all four rows and brings back all five offers.
        ListView list = choose(offers, AlertDialog.BUTTON_POSITIVE, 0);
        for (int i = 0; i < 4; i++) assertTrue("row " + i, list.isItemChecked(i));
        assertEquals("Все категории", buttonText(offers));
        assertEquals(Arrays.asList(P105, P104, P103, P102, P101), cards(offers));

        // Unchecking row 3 also unchecks row 0. The label counts 2 categories, and P105 drops out.
        list = choose(offers, AlertDialog.BUTTON_POSITIVE, 3);
        assertTrue(!list.isItemChecked(0) && list.isItemChecked(1) && list.isItemChecked(2) && !list.isItemChecked(3));
        assertEquals("Категории (2)", buttonText(offers));
        assertEquals(Arrays.asList(P104, P103, P102, P101), cards(offers));
    }

    @Test
    public void cancelledChoiceIsNotApplied() {
        PagerActivity offers = openOffers();
        // Cancelling discards the check on row 2: reopening shows it unchecked and the label
        // unchanged.
        choose(offers, AlertDialog.BUTTON_NEGATIVE, 2);
        assertFalse(choose(offers, AlertDialog.BUTTON_POSITIVE).isItemChecked(2));
        assertEquals("Все категории", buttonText(offers));
    }
}
