/*
 * Builds the home-screen widget: each placed widget gets a list filled by WootWidgetService and a
 * click template that opens WootsUp with its parent stack. Two app broadcasts mark every widget's
 * list data as changed so the list reloads.
 */
package com.calmebex.wootsup;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.TaskStackBuilder;
import android.widget.RemoteViews;

import logging.debug.AppLog;

public class WootWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.wootwidgetlayout);

            Intent serviceIntent = new Intent(context, WootWidgetService.class);

            widget.setRemoteAdapter(R.id.widgetListView, serviceIntent);

            Intent activityIntent = new Intent(context, WootsUp.class);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntentWithParentStack(activityIntent);

            // Request code 0 with FLAG_UPDATE_CURRENT gives all widgets one shared PendingIntent;
            // list items' fill-in intents are merged into it on click.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

            widget.setPendingIntentTemplate(R.id.widgetListView, pendingIntent);

            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        AppLog.log("WootWidgetProvider onReceive " + intent.getAction());

        // Either action refreshes the list data of every placed widget of this provider.
        if (intent.getAction().equals(context.getString(R.string.wootItemIntent)) ||
            intent.getAction().equals(context.getString(R.string.wootWidgetUpdateIntent)))
        {
            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(context);
            widgetMgr.notifyAppWidgetViewDataChanged(widgetMgr.getAppWidgetIds(new ComponentName(context, WootWidgetProvider.class)), R.id.widgetListView);
        }
        // Passing the intent on lets the standard widget broadcasts still reach onUpdate.
        super.onReceive(context, intent);
    }


}
