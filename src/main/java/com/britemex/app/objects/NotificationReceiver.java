/*
 * Every run first reads the "alarm" preferences. With daycard_enabled false it returns before
 * scheduling anything, so the daily chain stops until some other code schedules the alarm again.
 * Otherwise it posts the notification, sets the rating flag and schedules the next broadcast.
 */
package com.britemex.app.objects;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.AlarmManagerCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.britemex.app.R;
import com.britemex.app.activities.DailycardActivity;

/**
 * The daily alarm: posts the daily-card notification, asks for a rating at the next open and
 * schedules the alarm one day after this one.
 */
public class NotificationReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "dailycard";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences preferences = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        // The default true means the alarm counts as enabled until the setting has been stored.
        if (!preferences.getBoolean("daycard_enabled", true)) {
            return;
        }

        // Notification channels exist only from API 26. Creating a channel with an existing id
        // again does not add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, context.getString(R.string.text_notification_channel), NotificationManager.IMPORTANCE_DEFAULT);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, DailycardActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.heart_animated)
                .setContentTitle(context.getString(R.string.text_notification_title))
                .setContentText(context.getString(R.string.text_notification_content))
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .setSilent(!preferences.getBoolean("sound_enabled", true));
        // Notification id 0 is fixed, so a new day's notification replaces one still unread.
        NotificationManagerCompat.from(context).notify(0, builder.build());

        // DailycardTest shows the daily card screen consuming this flag on its next open.
        context.getSharedPreferences("initialize", Context.MODE_PRIVATE).edit().putBoolean("show_rating", true).apply();

        // Same intent and request code as SettingsFragment and DailycardActivity use.
        long nextTime = intent.getLongExtra("trigger_time", System.currentTimeMillis()) + AlarmManager.INTERVAL_DAY;
        Intent nextIntent = new Intent(context, NotificationReceiver.class);
        // The new trigger time is the old one plus INTERVAL_DAY (86,400,000 ms), so 14:00 today
        // becomes 14:00 tomorrow however late this broadcast arrived. Without the extra, the
        // current time is the base instead.
        nextIntent.putExtra("trigger_time", nextTime);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching PendingIntent takes
        // the new extra, so one alarm stays pending rather than a second one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP with the exact, allow-while-idle variant fires at the wall-clock time even
        // while the device dozes.
        AlarmManagerCompat.setExactAndAllowWhileIdle((AlarmManager) context.getSystemService(Context.ALARM_SERVICE), AlarmManager.RTC_WAKEUP, nextTime, alarmIntent);
    }
}
