/*
 * Builds one text and one tap action, then applies both to each widget id it gets. When
 * daycard_enabled is on (default true), the text is text_widget_time_placeholder filled with hours
 * and then minutes, which default to 14 and 0. Otherwise it is text_widget_off.
 */
package com.britemex.app.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import com.britemex.app.R;
import com.britemex.app.activities.DailycardActivity;

/**
 * Home-screen widget: shows when the next daily card comes, or that it is off; a tap opens the
 * daily card.
 */
public class WidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences("alarm", Context.MODE_PRIVATE);
        String text = context.getString(R.string.text_widget_off);
        if (preferences.getBoolean("daycard_enabled", true)) {
            text = String.format(context.getString(R.string.text_widget_time_placeholder),
                    preferences.getInt("fixed_time_hours", 14), preferences.getInt("fixed_time_minutes", 0));
        }
        // Built once and shared by all widgets. A tap on any widget opens the daily card.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, DailycardActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

        // An empty id array updates nothing.
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setTextViewText(R.id.text, text);
            views.setOnClickPendingIntent(R.id.layout, pendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
