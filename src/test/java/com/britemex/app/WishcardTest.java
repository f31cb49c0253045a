/*
 * Drives the wishcard list, the card editor and the package purchase screen with cards and
 * packages from the inherited test server and with purchases recorded through the billing client.
 * The list test picks German as the card language and owns only the love package. It checks the
 * texts, the lock icons, the stored purchase JSON and which screen each click opens. The editor
 * test types a long greeting, saves and shares the card, and counts dark pixels in the saved JPEG.
 * The purchase test passes a successful purchase to onPurchasesUpdated and rebuilds the screen
 * from the intent it starts.
 */
package com.britemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.britemex.app.activities.WishcardActivity;
import com.britemex.app.activities.WishcardCreateActivity;
import com.britemex.app.activities.WishcardPurchaseActivity;
import com.britemex.app.helpers.PurchaseHelper;
import com.britemex.app.objects.CardPackage;
import com.britemex.app.objects.WishcardObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class WishcardTest extends AppTest {

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out yet, and reading
     * itemView on it would then throw.
     */
    private static View item(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void listShowsTheCardsInTheSavedLanguageAndLocksThePackagesNotOwned() {
        prefs("pref").edit().putString("card_language", "de").apply();
        // Once the list has loaded, recent_package is cleared to an empty string, as asserted
        // below.
        prefs("initialize").edit().putString("recent_package", "{\"id\":2}").apply();
        // Only the love package is owned, so birthday must stay locked.
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "package_love_de");
        WishcardActivity activity = Robolectric.buildActivity(WishcardActivity.class).setup().get();
        RecyclerView cards = activity.findViewById(R.id.recycler);
        RecyclerView packages = activity.findViewById(R.id.recycler2);
        // Two package rows plus a stored purchase list show that both the network and the billing
        // work have finished. Idling after that lays out the rows.
        waitFor(() -> packages.getChildCount() == 2 && prefs("purchases_pn").contains("packages"));
        shadowOf(Looper.getMainLooper()).idle();

        // The server's German list holds three cards.
        assertEquals(3, cards.getAdapter().getItemCount());
        assertEquals("Schöne Grüße", ((TextView) item(cards, 0).findViewById(R.id.text)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_extra).getVisibility());
        assertEquals("Geburtstag", ((TextView) item(packages, 0).findViewById(R.id.name)).getText().toString());
        // The lock shows on the birthday package, which is not owned, and is gone on the owned
        // love package.
        assertEquals(View.VISIBLE, item(packages, 0).findViewById(R.id.lock).getVisibility());
        assertEquals("Liebe", ((TextView) item(packages, 1).findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, item(packages, 1).findViewById(R.id.lock).getVisibility());
        // Only the SKUs of owned packages are stored, in this JSON shape.
        assertEquals("{\"packages\":[\"package_love_de\"]}", prefs("purchases_pn").getString("packages", ""));
        assertEquals("", prefs("initialize").getString("recent_package", null));

        item(cards, 0).findViewById(R.id.card).performClick();
        Intent create = shadowOf(activity).getNextStartedActivity();
        assertEquals(WishcardCreateActivity.class.getName(), create.getComponent().getClassName());
        // The chosen card goes to the editor as a Serializable extra named "object".
        assertEquals("Schöne Grüße", ((WishcardObject) create.getSerializableExtra("object")).getName());

        item(packages, 0).findViewById(R.id.card).performClick();
        assertEquals(WishcardPurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The German package is chosen because card_language is "de".
        assertEquals("package_birthday_de", PurchaseHelper.get().getCardPackage().getAndroidIdentifier());
    }

    @Test
    public void failedListShowsTheContentError() {
        // With no server the list fails to load, and the content error toast must appear.
        server.stop();
        server = null;
        WishcardActivity activity = Robolectric.buildActivity(WishcardActivity.class).setup().get();
        waitFor(() -> activity.getString(R.string.text_content_error).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }

    /**
     * NATIVE graphics mode draws real pixels, so the saved JPEG holds rendered text that the test
     * can count.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textWrapsAfter17CharactersInTwoLinesAndSendSharesTheCard() throws Exception {
        WishcardObject card = new WishcardObject(get("wishcards?language=de").getJSONArray("cards").getJSONObject(0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WishcardCreateActivity.class).putExtra("object", card);
        WishcardCreateActivity activity = Robolectric.buildActivity(WishcardCreateActivity.class, intent).setup().get();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        // idleFor moves the looper clock on by one second and runs any tasks that fall due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        EditText input = activity.findViewById(R.id.input);
        // The text is typed one character at a time, as a keyboard would enter it, so each
        // keystroke is handled separately.
        for (char c : "Alles Liebe und Gute zum Geburtstag wuenscht".toCharArray()) {
            input.append(String.valueOf(c));
        }
        // Each line holds at most 17 characters and there are at most two lines. The 44 typed
        // characters keep 17 + 17 = 34, with a newline between the lines, and the last 10
        // characters, "g wuenscht", are dropped.
        assertEquals("Alles Liebe und G\nute zum Geburtsta", input.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.send).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the placeholder card is one light colour: the typed text is the only dark part of the image
        byte[] jpeg = Files.readAllBytes(new File(activity.getCacheDir(), "images/SchoeneGruesse.jpg").toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        int dark = 0;
        for (int y = 0; y < saved.getHeight(); y++) {
            for (int x = 0; x < saved.getWidth(); x++) {
                int pixel = saved.getPixel(x, y);
                // A pixel counts as dark when both red and green are below 0x60, which is 96 out
                // of 255.
                dark += Color.red(pixel) < 0x60 && Color.green(pixel) < 0x60 ? 1 : 0;
            }
        }
        // More than 100 dark pixels means the typed text was drawn into the image.
        assertTrue("no text on the saved card", dark > 100);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser wraps the ACTION_SEND intent in its EXTRA_INTENT extra.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
    }

    @Test
    public void createScreenWithoutACardCloses() {
        // Started without an "object" extra, the editor finishes at once.
        assertTrue(Robolectric.buildActivity(WishcardCreateActivity.class).setup().get().isFinishing());
    }

    @Test
    public void packagePurchaseShowsThePriceStoresThePackageAndUnlocksItsCards() throws Exception {
        // The package is set on the PurchaseHelper from get() before the screen is built, and the
        // screen reads it from there.
        PurchaseHelper.get().setCardPackage(new CardPackage(get("card_packages?language=de").getJSONArray("card_packages").getJSONObject(0)));
        // With a price set, querySkuDetailsAsync returns details that carry "2,49 €", and the
        // button and description show that price.
        BillingClient.setSkuPrice("package_birthday_de", "2,49 €");
        WishcardPurchaseActivity activity = Robolectric.buildActivity(WishcardPurchaseActivity.class).setup().get();
        waitFor(() -> ((Button) activity.findViewById(R.id.button)).getText().toString().equals("Für 2,49 € kaufen"));
        assertTrue(((TextView) activity.findViewById(R.id.description)).getText().toString().contains("2,49 €"));
        assertEquals("Geburtstag", ((TextView) activity.findViewById(R.id.title)).getText().toString());

        // locked: its cards open nothing
        RecyclerView cards = activity.findViewById(R.id.recycler);
        item(cards, 0).findViewById(R.id.card).performClick();
        // Before the purchase, a click on one of its cards starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Calling onPurchasesUpdated directly with OK and one purchase acts as a finished
        // purchase, since launchBillingFlow only ever reports USER_CANCELED.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase("package_birthday_de")));
        assertEquals("{\"packages\":[\"package_birthday_de\"]}", prefs("purchases_pn").getString("packages", ""));
        // After the purchase the screen finishes and starts itself again with a "purchased" extra.
        assertTrue(activity.isFinishing());
        Intent reopen = shadowOf(activity).getNextStartedActivity();
        assertTrue(reopen.hasExtra("purchased"));

        WishcardPurchaseActivity owned = Robolectric.buildActivity(WishcardPurchaseActivity.class, reopen).setup().get();
        Dialog success = ShadowDialog.getLatestDialog();
        // The reopened screen shows the success dialog and hides both the buy card and the button.
        assertEquals(owned.getString(R.string.text_purchase_content_3), ((TextView) success.findViewById(R.id.content)).getText().toString());
        assertEquals(View.GONE, owned.findViewById(R.id.card).getVisibility());
        assertEquals(View.GONE, owned.findViewById(R.id.button).getVisibility());
        RecyclerView ownedCards = owned.findViewById(R.id.recycler);
        // Now that the package is owned, row 1 opens the editor with a card whose image is not
        // empty.
        item(ownedCards, 1).findViewById(R.id.card).performClick();
        Intent create = shadowOf(owned).getNextStartedActivity();
        assertEquals(WishcardCreateActivity.class.getName(), create.getComponent().getClassName());
        assertFalse(((WishcardObject) create.getSerializableExtra("object")).getImage().isEmpty());
    }
}
