/*
 * Opens MainActivity's settings screen before each test and drives it through clicks, a time
 * picker and a spinner. The tests then save and check the toast, the return to StartFragment, the
 * stored preferences, the scheduled alarm and the text of a home screen widget. Purchase restore
 * is checked twice: once with purchases recorded through BillingClient.addPurchase and once with
 * the inherited server stopped. The main looper is idled after each click that swaps fragments,
 * because fragment transactions only run when the looper does.
 */
package com.britemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.britemex.app.activities.DailycardActivity;
import com.britemex.app.activities.MainActivity;
import com.britemex.app.fragments.StartFragment;
import com.britemex.app.widgets.WidgetProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTest {

    /**
     * Built anew in openSettings for each test.
     */
    private MainActivity main;

    @Before
    public void openSettings() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.layout_settings).performClick();
        // Runs the pending fragment transaction, so the settings views exist for findViewById.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives null when no alarm is scheduled.
     */
    private ShadowAlarmManager.ScheduledAlarm alarm() {
        return shadowOf(main.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /**
     * Clicks Save, then runs the work that the click posted to the main looper before the
     * assertions read its results.
     */
    private void save() {
        main.findViewById(R.id.save).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void savedSettingsComeBackAndScheduleTheFixedTime() {
        // This is one hour before the current hour, wrapping at midnight. At 14:10 it gives 13,
        // and 13:30 has already passed. At 00:10, (0 + 23) % 24 = 23, and 23:30 is still ahead
        // today. The expected-time block below covers both cases.
        int hour = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 23) % 24;
        main.findViewById(R.id.text_fixed_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, 30);
        // Confirming the picker fills text_fixed_time, which the reopened screen later shows as
        // HH:30.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // This click turns the sound switch off, which is saved as sound_enabled false.
        main.findViewById(R.id.text_sound).performClick();
        ((Spinner) main.findViewById(R.id.spinner_language)).setSelection(2);
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        // The widget is created before save, so the save can write the next card time into it.
        int widget = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        save();
        // %02d pads the hour, so hour 9 gives "Nächste Tageskarte um 09:30".
        assertEquals(String.format("Nächste Tageskarte um %02d:30", hour), ((TextView) widgets.getViewFor(widget).findViewById(R.id.text)).getText().toString());

        assertEquals(main.getString(R.string.text_saved_changes), ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_layout) instanceof StartFragment);
        assertEquals("de", prefs("pref").getString("card_language", null));
        assertFalse(prefs("alarm").getBoolean("sound_enabled", true));

        // a time already passed today comes tomorrow
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, hour);
        expected.set(Calendar.MINUTE, 30);
        expected.set(Calendar.SECOND, 0);
        if (expected.getTimeInMillis() < System.currentTimeMillis()) {
            expected.add(Calendar.DATE, 1);
        }
        // MILLISECOND is never cleared on expected, so it keeps the current milliseconds. Both
        // sides are therefore cut to whole seconds before comparing.
        assertEquals(expected.getTimeInMillis() / 1000, alarm().getTriggerAtMs() / 1000);

        // Reopening settings loads the saved values back into the views.
        main.findViewById(R.id.layout_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(String.format("%02d:30", hour), ((TextView) main.findViewById(R.id.text_fixed_time)).getText().toString());
        assertFalse(((CompoundButton) main.findViewById(R.id.switch_sound)).isChecked());
        assertEquals(2, ((Spinner) main.findViewById(R.id.spinner_language)).getSelectedItemPosition());
    }

    @Test
    public void randomTimeFallsBetweenNineAndSeven() {
        // In random-time mode the alarm hour must lie between 9 and 18 inclusive and is also
        // stored as fixed_time_hours. The untouched language spinner saves an empty card_language.
        main.findViewById(R.id.random_time).performClick();
        save();
        Calendar trigger = Calendar.getInstance();
        trigger.setTimeInMillis(alarm().getTriggerAtMs());
        assertTrue(trigger.get(Calendar.HOUR_OF_DAY) >= 9 && trigger.get(Calendar.HOUR_OF_DAY) <= 18);
        assertEquals(trigger.get(Calendar.HOUR_OF_DAY), prefs("alarm").getInt("fixed_time_hours", -1));
        assertEquals("", prefs("pref").getString("card_language", null));
    }

    @Test
    public void dailyCardOffCancelsTheAlarmAndTheWidgetSaysSo() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(main));
        int id = widgets.createWidget(WidgetProvider.class, R.layout.widget);
        // Saving with the default settings schedules an alarm.
        save();
        assertTrue(alarm() != null);

        // A click on the widget layout starts DailycardActivity through the application.
        widgets.getViewFor(id).findViewById(R.id.layout).performClick();
        assertEquals(DailycardActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.layout_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Turning the daily card off hides the advanced options at once.
        main.findViewById(R.id.text_daycard).performClick();
        assertEquals(View.GONE, main.findViewById(R.id.layout_advanced).getVisibility());
        save();
        // Saving with the daily card off cancels the alarm and changes the widget text.
        assertNull(alarm());
        assertEquals("Tageskarte ist aus", ((TextView) widgets.getViewFor(id).findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void restoreStoresTheSubscriptionAndTheKnownPackages() {
        // Records one subscription and two in-app SKUs, which queryPurchases then returns by type.
        BillingClient.addPurchase(BillingClient.SkuType.SUBS, "dailycard_send");
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "package_birthday_en");
        BillingClient.addPurchase(BillingClient.SkuType.INAPP, "package_unknown");
        main.findViewById(R.id.restore_in_app_purchases).performClick();
        // Waits until the restore toast appears, because the restore runs asynchronously.
        waitFor(() -> main.getString(R.string.text_restored_purchases).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(prefs("purchases_pn").getBoolean("dailycard", false));
        // Only package_birthday_en is stored, so package_unknown is dropped.
        assertEquals("{\"packages\":[\"package_birthday_en\"]}", prefs("purchases_pn").getString("packages", ""));
    }

    @Test
    public void restoreWithoutServerShowsTheError() {
        // With the inherited server stopped and nulled, the restore request gets no answer and
        // must show the no-response toast.
        server.stop();
        server = null;
        main.findViewById(R.id.restore_in_app_purchases).performClick();
        waitFor(() -> main.getString(R.string.text_error_no_response).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shopLoadsTheShopAddressAndAboutShowsItsText() {
        main.findViewById(R.id.layout_shop).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = main.findViewById(R.id.web);
        // The shadow WebView records the last URL given to loadUrl.
        assertEquals(main.getString(R.string.shop_address), shadowOf(web).getLastLoadedUrl());

        main.findViewById(R.id.layout_about).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The root view of the about fragment is itself the TextView.
        TextView about = (TextView) main.getSupportFragmentManager().findFragmentById(R.id.frame_layout).getView();
        assertEquals(main.getString(R.string.text_about), about.getText().toString());
    }
}
