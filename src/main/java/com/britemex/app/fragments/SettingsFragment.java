/*
 * Lets the user configure the daily card notification, its sound, a fixed or random time and the
 * card language, and restore purchases. onViewCreated loads the "alarm" and "pref" preference
 * files into the controls. saveSettings writes them back, schedules or cancels the exact alarm for
 * NotificationReceiver, returns MainActivity to its start screen and asks every WidgetProvider
 * instance to update. The restore button chains a server request for card packages into a Play
 * Billing connection, and the query results are stored in "purchases_pn". The progress dialog and
 * the cancelled flag are shared between restorePurchases and these asynchronous callbacks.
 */
package com.britemex.app.fragments;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.britemex.app.R;
import com.britemex.app.activities.MainActivity;
import com.britemex.app.helpers.RequestHelper;
import com.britemex.app.objects.CardPackage;
import com.britemex.app.objects.NotificationReceiver;
import com.britemex.app.superclasses.AMActivity;
import com.britemex.app.superclasses.ResponseRunnable;
import com.britemex.app.widgets.WidgetProvider;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment implements PurchasesUpdatedListener {

    private Switch switchDaycard;
    private Switch switchSound;
    private RadioButton randomTime;
    private RadioButton fixedTime;
    private TextView textFixedTime;
    private LinearLayout layoutAdvanced;
    /**
     * Hour and minute shown in the fixed-time label. They are loaded from preferences, changed by
     * the time picker and stored only by saveSettings.
     */
    private int fixedTimeHours = 0;
    private int fixedTimeMinutes = 0;
    private Spinner spinnerLanguage;
    /**
     * Set when the back key closes the progress dialog, so that a late server response is ignored.
     */
    private boolean cancelled = false;
    /**
     * Opened by restorePurchases and dismissed by whichever callback ends the restore.
     */
    private ProgressDialog dialog;
    private SharedPreferences sharedPreferences;
    private BillingClient billingClient;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_settings, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        // Without a context the preferences cannot be opened, so the controls are left unbound.
        if (getContext() == null) {
            return;
        }

        sharedPreferences = getContext().getSharedPreferences("alarm", Context.MODE_PRIVATE);

        switchDaycard = view.findViewById(R.id.switch_daycard);
        switchSound = view.findViewById(R.id.switch_sound);
        fixedTime = view.findViewById(R.id.fixed_time);
        randomTime = view.findViewById(R.id.random_time);
        textFixedTime = view.findViewById(R.id.text_fixed_time);
        layoutAdvanced = view.findViewById(R.id.layout_advanced);
        // Registered before the saved state is applied. Restoring a state that differs from the
        // layout's initial one therefore also updates the advanced section's visibility.
        switchDaycard.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                layoutAdvanced.setVisibility(View.VISIBLE);
            } else {
                layoutAdvanced.setVisibility(View.GONE);
            }
        });
        // Defaults when nothing is saved: daycard and sound on, fixed-time mode at 14:00.
        switchDaycard.setChecked(sharedPreferences.getBoolean("daycard_enabled", true));
        switchSound.setChecked(sharedPreferences.getBoolean("sound_enabled", true));
        fixedTimeHours = sharedPreferences.getInt("fixed_time_hours", 14);
        fixedTimeMinutes = sharedPreferences.getInt("fixed_time_minutes", 0);
        // Zero-padded 24-hour text, for example 9 and 5 give "09:05".
        textFixedTime.setText(String.format("%02d:%02d", fixedTimeHours, fixedTimeMinutes));
        if (sharedPreferences.getBoolean("random_time", false)) {
            randomTime.setChecked(true);
        } else {
            fixedTime.setChecked(true);
        }

        SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
        spinnerLanguage = view.findViewById(R.id.spinner_language);
        String lang = sp.getString("card_language", "");
        // Maps the stored language to spinner positions: no value gives 0, "de" gives 2 and any
        // other value gives 1. saveSettings uses the reverse mapping 0 to empty, 1 to "en" and 2
        // to "de".
        if (lang.length() > 0) {
            if (lang.equals("de")) {
                spinnerLanguage.setSelection(2);
            } else {
                spinnerLanguage.setSelection(1);
            }
        } else {
            spinnerLanguage.setSelection(0);
        }
        // Selection changes are not acted on here; the chosen position is read only when saving.
        spinnerLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        textFixedTime.setOnClickListener(view1 -> {
            // Opens in 24-hour mode at the current values. A choice only updates the fields and
            // the label; nothing is stored until save.
            TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), (timePicker, hourOfDay, minute) -> {
                fixedTimeHours = hourOfDay;
                fixedTimeMinutes = minute;
                textFixedTime.setText(String.format("%02d:%02d", fixedTimeHours, fixedTimeMinutes));
            }, fixedTimeHours, fixedTimeMinutes, true);
            mTimePicker.setTitle("Zeit auswählen");
            mTimePicker.show();
        });

        view.findViewById(R.id.restore_in_app_purchases).setOnClickListener(view1 -> {
            restorePurchases();
        });

        // Tapping the label toggles the switch, so the whole row responds.
        view.findViewById(R.id.text_daycard).setOnClickListener(view1 -> {
            this.switchDaycard.toggle();
        });

        view.findViewById(R.id.text_sound).setOnClickListener(view1 -> {
            this.switchSound.toggle();
        });

        view.findViewById(R.id.save).setOnClickListener(view1 -> {
            saveSettings();
        });

        if (getActivity() != null) {
            ((AMActivity) getActivity()).adjustFontScale();
        }
    }

    private void saveSettings() {
        if (getActivity() != null) {

            // Written before the alarm is scheduled. In random mode, initializeAlarmManager then
            // overwrites the stored fixed time with the time it draws.
            sharedPreferences.edit()
                    .putBoolean("daycard_enabled", switchDaycard.isChecked())
                    .putBoolean("sound_enabled", switchSound.isChecked())
                    .putBoolean("random_time", randomTime.isChecked())
                    .putInt("fixed_time_hours", fixedTimeHours)
                    .putInt("fixed_time_minutes", fixedTimeMinutes)
                    .apply();

            SharedPreferences sp = getContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
            // This position-to-code mapping must stay in step with the one in onViewCreated.
            int item = spinnerLanguage.getSelectedItemPosition();
            if (item == 0) {
                sp.edit().putString("card_language", "").apply();
            } else if (item == 1) {
                sp.edit().putString("card_language", "en").apply();
            } else if (item == 2) {
                sp.edit().putString("card_language", "de").apply();
            }

            // With daily cards on, the pending alarm is replaced by one for the next trigger time;
            // with them off, it is only cancelled.
            if (switchDaycard.isChecked()) {
                initializeAlarmManager(randomTime.isChecked());
            } else {
                cancelAlarmManager();
            }

            // Confirms the save and sends the host, which must be a MainActivity, back to its
            // start screen.
            Toast.makeText(getContext(), getResources().getString(R.string.text_saved_changes), Toast.LENGTH_SHORT).show();
            ((MainActivity) getActivity()).returnToStart();

            Context applicationContext = getContext().getApplicationContext();
            // Broadcasts an update listing every placed WidgetProvider instance, found by
            // component name, so those widgets redraw with the new settings.
            Intent intent = new Intent(getContext(), WidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(applicationContext).getAppWidgetIds(new ComponentName(applicationContext, WidgetProvider.class)));
            getContext().sendBroadcast(intent);
        }
    }

    private void restorePurchases() {
        if (getContext() == null) {
            return;
        }
        // Reset so that an earlier cancelled attempt does not suppress this one.
        cancelled = false;
        // Indeterminate dialog that stays open across both the server request and the billing
        // query.
        dialog = ProgressDialog.show(getContext(), getResources().getString(R.string.text_fetch_data), getResources().getString(R.string.text_please_wait), true);
        // the back key cancels the pending request
        dialog.setOnKeyListener((dialogInterface, keyCode, keyEvent) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                cancelled = true;
                try {
                    dialogInterface.cancel();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Returning true consumes the back key event.
                return true;
            }
            return false;
        });
        RequestHelper.get().getCardPackages(new ResponseRunnable() {
            @Override
            public void run() {
                // A response that arrives after the back key is dropped entirely, without touching
                // the dialog.
                if (!cancelled) {
                    if (isValid()) {
                        // On success the dialog stays open; validatePlayServices closes it once
                        // billing answers.
                        ArrayList<CardPackage> cardPackageObjects = new ArrayList<>();
                        JSONArray packages = getData().optJSONArray("card_packages");
                        for (int i = 0; i < packages.length(); i++) {
                            cardPackageObjects.add(new CardPackage(packages.optJSONObject(i)));
                        }
                        validatePlayServices(cardPackageObjects);
                    } else if (dialog.isShowing()) {
                        dialog.dismiss();
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getResources().getString(R.string.text_error_no_response), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    private void validatePlayServices(ArrayList<CardPackage> cardPackageObjects) {
        if (getContext() == null) {
            return;
        }
        Context context = getContext();
        // The builder takes a purchase listener, and this fragment serves as it; this flow only
        // queries existing purchases.
        this.billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        // The connection is asynchronous, and all further work happens in onBillingSetupFinished.
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {

            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    ArrayList<String> purchased = new ArrayList<>();
                    Purchase.PurchasesResult subResults = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                    if (subResults.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The flag is cleared first and set again only if a subscription has the
                        // "dailycard_send" SKU. If the subscription query fails, the earlier flag
                        // is kept.
                        context.getSharedPreferences("purchases_pn", Context.MODE_PRIVATE).edit().putBoolean("dailycard", false).apply();
                        for (Purchase purchase : subResults.getPurchasesList()) {
                            if (purchase.getSku().equals("dailycard_send")) {
                                context.getSharedPreferences("purchases_pn", Context.MODE_PRIVATE).edit().putBoolean("dailycard", true).apply();
                            }
                        }
                    }
                    // In-app purchases are matched against the server's packages, so only SKUs
                    // equal to a package's Android identifier are kept. For example, purchases "a"
                    // and "x" with packages "a" and "b" store just "a".
                    Purchase.PurchasesResult results = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                    if (results.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        List<Purchase> purchases = results.getPurchasesList();
                        for (Purchase purchase : purchases) {
                            for (CardPackage p : cardPackageObjects) {
                                if (p.getAndroidIdentifier().equals(purchase.getSku())) {
                                    purchased.add(p.getAndroidIdentifier());
                                }
                            }
                        }
                    }
                    // Written even when the list is empty, replacing earlier stored packages. This
                    // happens whether or not the user cancelled the dialog; only the dismissal and
                    // the toast depend on it still showing.
                    setDefaultsStringArray("packages", purchased);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                        if (getContext() != null) {
                            Toast.makeText(getContext(), getResources().getString(R.string.text_restored_purchases), Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getResources().getString(R.string.text_play_service_connect_error), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Left empty because no purchase flow is started from this screen.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {

    }

    /**
     * Stores values as a JSON object under key in "purchases_pn". For example, key "packages" with
     * ["a","b"] becomes the string {"packages":["a","b"]}, saved under that same key.
     */
    private void setDefaultsStringArray(String key, ArrayList<String> values) {

        if (getContext() == null) {
            return;
        }

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("purchases_pn", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        // Stays at this initial value if building the JSON fails, and is then stored as it is.
        String output = "";
        try {
            JSONArray array = new JSONArray();
            for (String item : values) {
                array.put(item);
            }
            JSONObject object = new JSONObject();
            object.put(key, array);
            output = object.toString();
        } catch (JSONException ignore) {

        }

        editor.putString(key, output);
        editor.apply();
    }

    private void initializeAlarmManager(boolean random) {

        // Starts from the current moment, so only the fields set below change and the date stays
        // today until adjusted.
        Calendar calendar = Calendar.getInstance();
        if (!random) {
            calendar.set(Calendar.HOUR_OF_DAY, fixedTimeHours);
            calendar.set(Calendar.MINUTE, fixedTimeMinutes);
            calendar.set(Calendar.SECOND, 0);
        } else {
            Random r = new Random();
            // nextInt(10) yields 0 to 9, so the random hour falls between 9 and 18 and the minute
            // between 0 and 59.
            calendar.set(Calendar.HOUR_OF_DAY, 9 + r.nextInt(10));
            calendar.set(Calendar.MINUTE, r.nextInt(60));
            calendar.set(Calendar.SECOND, 0);
            // Stored so the settings screen later shows the drawn time.
            sharedPreferences.edit()
                    .putInt("fixed_time_hours", calendar.get(Calendar.HOUR_OF_DAY))
                    .putInt("fixed_time_minutes", calendar.get(Calendar.MINUTE))
                    .apply();
        }

        // A time already past today moves to tomorrow; at 15:00, a 14:00 setting fires tomorrow at
        // 14:00.
        if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
            calendar.add(Calendar.DATE, 1);
        } else {
            // A time still ahead today is also pushed a day when the stored last_check falls on
            // the same day of the year. With last_check at 08:00 today and a 14:00 target, the
            // alarm is set for tomorrow at 14:00. A zero value skips this check.
            long lastCheck = sharedPreferences.getLong("last_check", 0);
            if (lastCheck > 0) {
                Calendar calendarLast = Calendar.getInstance();
                calendarLast.setTimeInMillis(lastCheck);
                if (calendarLast.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
                    calendar.add(Calendar.DATE, 1);
                }
            }
        }

        // The chosen trigger time travels with the broadcast as the "trigger_time" extra.
        Intent intent = new Intent(getContext(), NotificationReceiver.class);
        intent.putExtra("trigger_time", calendar.getTimeInMillis());
        // Request code 0 and the NotificationReceiver target make this the same PendingIntent that
        // cancelAlarmManager builds. FLAG_UPDATE_CURRENT replaces the extra on it in place.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // Cancelling first leaves only the new alarm pending.
            alarmManager.cancel(pendingIntent);
            // From API 23 on, the exact alarm also fires while the device is idle in Doze; older
            // versions use plain setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            } else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
            }
        }
    }

    private void cancelAlarmManager() {
        try {
            // Extras are ignored when PendingIntents are matched, so this intent without
            // trigger_time still finds the alarm set by initializeAlarmManager.
            Intent intent = new Intent(getContext(), NotificationReceiver.class);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
                alarmManager.cancel(pendingIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
