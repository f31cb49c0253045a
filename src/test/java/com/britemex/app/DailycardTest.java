/*
 * Drives DailycardActivity under Robolectric against the local card server that AppTest starts.
 * The tests check what the screen writes to the "initialize", "alarm" and "purchases_pn"
 * preferences, the next alarm it schedules, the lock bar's slide, the purchase dialog, the share
 * intent and the error path with no server. openLoaded waits for the card image's drawable, since
 * the request and image loading finish on other threads. BillingClient.setSkuPrice and
 * BillingClient.reset, called here and in AppTest, set the shown price and the unpaid state.
 */
package com.britemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.britemex.app.activities.DailycardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DailycardTest extends AppTest {

    /**
     * Setup runs create, start, resume and visible, and waitFor then runs the main looper until
     * the image has a drawable.
     */
    private static DailycardActivity openLoaded() {
        DailycardActivity activity = Robolectric.buildActivity(DailycardActivity.class).setup().get();
        waitFor(() -> ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        return activity;
    }

    @Test
    public void showsTheCardOfTheDayAndStoresItsPackage() throws Exception {
        // a device whose card of the day comes from a package
        JSONObject answer = null;
        // Tries device0, device1 and so on until the server's answer lists at least one package.
        // Each id is also stored as ANDROID_ID, so the activity's own request asks for the same
        // device. The query asks in English, which RequestHelper sends when no card_language is
        // stored and the default locale is English.
        for (int device = 0; answer == null || answer.getJSONArray("packages").length() == 0; device++) {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "device" + device);
            answer = get("card_by_day_and_device?language=en&device=device" + device);
        }

        DailycardActivity activity = openLoaded();
        assertEquals(View.GONE, activity.findViewById(R.id.loading).getVisibility());
        // The screen must store the first package's JSON exactly as the server sent it, since
        // StartFragment parses that string back into a CardPackage.
        assertEquals(answer.getJSONArray("packages").getJSONObject(0).toString(), prefs("initialize").getString("recent_package", ""));
        // The default 0 makes this fail unless a positive last_check time was written.
        assertTrue(prefs("alarm").getLong("last_check", 0) > 0);

        // the next alarm is tomorrow at 14:00
        Calendar tomorrow = Calendar.getInstance();
        // Builds 14:00:00 tomorrow, which is the default hour and minute that WidgetProvider also
        // shows.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        tomorrow.set(Calendar.HOUR_OF_DAY, 14);
        tomorrow.set(Calendar.MINUTE, 0);
        tomorrow.set(Calendar.SECOND, 0);
        AlarmManager alarmManager = activity.getSystemService(AlarmManager.class);
        // Milliseconds are not cleared from the Calendar, so both sides are cut to whole seconds;
        // for example, 14:00:00.537 and 14:00:00.000 both give the same second.
        assertEquals(tomorrow.getTimeInMillis() / 1000, shadowOf(alarmManager).peekNextScheduledAlarm().getTriggerAtMs() / 1000);
    }

    @Test
    public void lockedBarSlidesAwayAndComesBackOnTap() {
        DailycardActivity activity = openLoaded();
        View bar = activity.findViewById(R.id.layout_unlock);
        // The bar's shown position is taken before any idling lets the slide animation run.
        float shown = bar.getY();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_lock).getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        // After 4 s the bar must have moved down by its own measured height, within 1 px.
        assertEquals(shown + bar.getMeasuredHeight(), bar.getY(), 1);

        // A tap on the card layout brings the bar back to its starting position within 1 s.
        activity.findViewById(R.id.layout).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(shown, bar.getY(), 1);
    }

    @Test
    public void purchaseDialogShowsPriceAndAFlowWithoutPurchaseRestartsTheScreen() {
        // The price must be set before the activity is built, because the screen reads it while it
        // sets up.
        BillingClient.setSkuPrice("dailycard_send", "1,99 €");
        DailycardActivity activity = Robolectric.buildActivity(DailycardActivity.class).setup().get();
        // Idling delivers whatever the screen posted during setup before the bar is tapped.
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.layout_unlock).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.text)).getText().toString().contains("1,99 €"));
        // Both the dialog text and the button text must contain the price exactly as setSkuPrice
        // gave it.
        assertEquals("Für 1,99 € abonnieren", ((Button) dialog.findViewById(R.id.button)).getText().toString());

        // The flow ends without a purchase. The screen then finishes and restarts itself, and it
        // writes dailycard as false, which the default true in getBoolean would hide if nothing
        // were written.
        dialog.findViewById(R.id.button).performClick();
        waitFor(activity::isFinishing);
        assertEquals(DailycardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs("purchases_pn").getBoolean("dailycard", true));
    }

    @Test
    public void purchaseUnlocksAndIsStored() {
        DailycardActivity activity = Robolectric.buildActivity(DailycardActivity.class).setup().get();
        // Calls the purchase listener directly with OK and one purchase of the dailycard_send SKU,
        // so no billing flow runs.
        activity.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), Collections.singletonList(new Purchase("dailycard_send")));

        assertTrue(prefs("purchases_pn").getBoolean("dailycard", false));
        assertEquals(View.GONE, activity.findViewById(R.id.image_lock).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void subscribedBarSharesTheCardOnceLoaded() {
        // The subscription flag is set before create, so the bar acts as a share button.
        prefs("purchases_pn").edit().putBoolean("dailycard", true).apply();
        ActivityController<DailycardActivity> controller = Robolectric.buildActivity(DailycardActivity.class).create();
        DailycardActivity activity = controller.get();
        // At this point only create has run and the card is not loaded yet, so a tap only shows
        // the content error toast.
        activity.findViewById(R.id.layout_unlock).performClick();
        assertEquals(activity.getString(R.string.text_content_error), ShadowToast.getTextOfLatestToast());
        controller.start().resume().visible();

        // After the image arrives, a second tap writes the image into the cache and starts a
        // chooser around ACTION_SEND.
        waitFor(() -> ((ImageView) activity.findViewById(R.id.image)).getDrawable() != null);
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.layout_unlock).performClick();

        assertTrue(new File(activity.getCacheDir(), "images/Tageskarte.jpg").length() > 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The content URI uses the fileprovider authority with the images root. AppTest clears
        // FileProvider's static root cache because each test gets a new cache folder.
        assertEquals("content://com.britemex.app.fileprovider/images/Tageskarte.jpg", uri.toString());
    }

    @Test
    public void ratingIsAskedOnceWhenTheNotificationSetIt() {
        // The flag stands in for the one NotificationReceiver sets.
        prefs("initialize").edit().putBoolean("show_rating", true).apply();
        Robolectric.buildActivity(DailycardActivity.class).setup();
        // The first open consumes show_rating and records rating_dialog_displayed.
        assertFalse(prefs("initialize").getBoolean("show_rating", true));
        assertTrue(prefs("initialize").getBoolean("rating_dialog_displayed", false));

        // once displayed, a new flag asks nothing
        prefs("initialize").edit().putBoolean("show_rating", true).apply();
        Robolectric.buildActivity(DailycardActivity.class).setup();
        // With the dialog already shown, the new flag stays untouched; the default false proves it
        // is still stored as true.
        assertTrue(prefs("initialize").getBoolean("show_rating", false));
    }

    @Test
    public void failedRequestShowsTheContentError() {
        // Setting server to null makes AppTest's next @Before start a new server and lets
        // @AfterClass skip stopping it. The activity's request then fails to connect, and its
        // runnable gets null data.
        server.stop();
        server = null;
        DailycardActivity activity = Robolectric.buildActivity(DailycardActivity.class).setup().get();
        // The loading view hides on the failure path as well.
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(activity.getString(R.string.text_content_error), ShadowToast.getTextOfLatestToast());
        // last_check is written even when the request fails.
        assertNotEquals(null, prefs("alarm").getAll().get("last_check"));
    }
}
