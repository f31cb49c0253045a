/*
 * Checks the start screen of MainActivity. The daily card and wishcard entries start their
 * activities, and a recent package saved in the initialize preferences appears and opens its
 * purchase screen. A click only records the started intent, so the daily card is built separately
 * from that intent to test its back button.
 */
package com.britemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.britemex.app.activities.DailycardActivity;
import com.britemex.app.activities.MainActivity;
import com.britemex.app.activities.WishcardActivity;
import com.britemex.app.activities.WishcardPurchaseActivity;
import com.britemex.app.helpers.PurchaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTest {

    @Test
    public void startOpensTheDailyCardAboveMainAndTheWishcards() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no recent_package saved, the row stays hidden.
        assertEquals(View.GONE, main.findViewById(R.id.recent_package).getVisibility());

        main.findViewById(R.id.dailycard).performClick();
        Intent dailycard = shadowOf(main).getNextStartedActivity();
        assertEquals(DailycardActivity.class.getName(), dailycard.getComponent().getClassName());
        // The from_backstack extra goes with the card opened from MainActivity. Back on that card
        // then only finishes it.
        assertTrue(dailycard.hasExtra("from_backstack"));

        // Back on that card only closes it
        DailycardActivity card = Robolectric.buildActivity(DailycardActivity.class, dailycard).setup().get();
        // Back finishes the card and starts nothing, which leaves MainActivity underneath it.
        card.findViewById(R.id.back).performClick();
        assertTrue(card.isFinishing());
        assertEquals(null, shadowOf(card).getNextStartedActivity());

        main.findViewById(R.id.wishcards).performClick();
        assertEquals(WishcardActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentPackageShowsAndOpensItsPurchaseScreen() throws Exception {
        // Takes the first package of the server's English list and saves it as its JSON text under
        // recent_package.
        String cardPackage = get("card_packages?language=en").getJSONArray("card_packages").getJSONObject(0).toString();
        prefs("initialize").edit().putString("recent_package", cardPackage).apply();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.recent_package).getVisibility());
        // The shown name comes from that JSON: Birthday for package_birthday_en.
        assertEquals("Birthday", ((TextView) main.findViewById(R.id.recent_package_name)).getText().toString());
        main.findViewById(R.id.recent_package).performClick();
        assertEquals(WishcardPurchaseActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The click stores the package in the PurchaseHelper returned by get(), where the purchase
        // screen can read it.
        assertEquals("package_birthday_en", PurchaseHelper.get().getCardPackage().getAndroidIdentifier());
    }
}
