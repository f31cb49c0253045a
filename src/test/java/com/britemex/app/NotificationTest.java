/*
 * Drives NotificationReceiver.onReceive directly with a trigger_time extra and then checks what it
 * left behind: the notification posted with id 0, where a tap on it leads, its group alert
 * behaviour, the show_rating flag and the next alarm. Preferences written before fire() decide
 * which of these appear.
 */
package com.britemex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.britemex.app.activities.DailycardActivity;
import com.britemex.app.objects.NotificationReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Taken once per test instance. The receiver gets it as trigger_time, and the next alarm is
     * expected exactly one day after it.
     */
    private final long triggerTime = System.currentTimeMillis();

    private Notification fire() {
        new NotificationReceiver().onReceive(app, new Intent(app, NotificationReceiver.class).putExtra("trigger_time", triggerTime));
        // This reads the notification posted with id 0. It gives null when nothing was posted, and
        // the daily-card-off test relies on that.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        // Gives null when no alarm is set.
        return shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    @Test
    public void alarmPostsTheDailyCardAsksForRatingAndSchedulesTomorrow() throws Exception {
        Notification notification = fire();
        // Sending the content intent starts its activity, and the shadow application records that
        // as the next started activity.
        notification.contentIntent.send();
        assertEquals(DailycardActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // GROUP_ALERT_SUMMARY is the silent case asserted in soundOffPostsASilentNotification.
        assertNotEquals(Notification.GROUP_ALERT_SUMMARY, notification.getGroupAlertBehavior());
        assertTrue(app.getSharedPreferences("initialize", Context.MODE_PRIVATE).getBoolean("show_rating", false));
        // The next alarm counts from trigger_time, not from now. A fire at T schedules T +
        // 86,400,000 ms.
        assertEquals(triggerTime + AlarmManager.INTERVAL_DAY, alarm().getTriggerAtMs());
        // The rescheduled alarm targets this same receiver, so the cycle repeats each day.
        assertEquals(NotificationReceiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void soundOffPostsASilentNotification() {
        // apply() updates the in-memory preferences at once, so the receiver already sees false.
        app.getSharedPreferences("alarm", Context.MODE_PRIVATE).edit().putBoolean("sound_enabled", false).apply();
        assertEquals(Notification.GROUP_ALERT_SUMMARY, fire().getGroupAlertBehavior());
    }

    @Test
    public void dailyCardOffPostsAndSchedulesNothing() {
        app.getSharedPreferences("alarm", Context.MODE_PRIVATE).edit().putBoolean("daycard_enabled", false).apply();
        // With the daily card off there is no notification with id 0 and no alarm at all.
        assertNull(fire());
        assertNull(alarm());
    }
}
