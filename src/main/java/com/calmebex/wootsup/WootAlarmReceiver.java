package com.calmebex.wootsup;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import logging.debug.AppLog;

/**
 * Receives the daily alarm and WootService's retry alarm and starts a refresh with the alarm's
 * action. The daily alarm also holds the shared wake lock for the run (released by
 * SiteStore.releaseWakeLock) and arms the next day's alarm.
 */
public class WootAlarmReceiver extends WakefulBroadcastReceiver {
    static final String RETRY_ALARM = "com.calmebex.wootsup.WOOT_RETRY_ALARM";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String dailyAction = context.getString(R.string.wootServiceAlarmIntent);
        AppLog.log("WootAlarmReceiver " + action);

        if (dailyAction.equals(action)) {
            // Taken before rearming and starting the service, so the run stays awake until
            // SiteStore.releaseWakeLock.
            WootSpeechService.holdWakeLock(context, true);

            // scheduleDailyAlarm only arms an alarm when no PendingIntent exists, and the one that
            // just fired still does.
            PendingIntent fired = PendingIntent.getBroadcast(context, 0, new Intent(dailyAction), PendingIntent.FLAG_NO_CREATE);
            if (fired != null) {
                ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(fired);
                fired.cancel();
            }
            WootUtils.scheduleDailyAlarm(context);
        } else if (!RETRY_ALARM.equals(action)) {
            return;
        }

        Intent serviceIntent = new Intent(context, WootService.class);
        // Sent as an ordinal, so reordering NotifyMode changes the mode the service reads.
        serviceIntent.putExtra(context.getString(R.string.notifyModeKey), WootService.NotifyMode.NORMAL.ordinal());
        serviceIntent.putExtra(context.getString(R.string.serviceFlagsKey), 0);
        // Passes the action on, so the service can tell a daily run from a retry.
        serviceIntent.putExtra(context.getString(R.string.receiverIntentActionKey), action);
        // startWakefulService keeps its own wake lock until the service completes the wakeful
        // intent.
        startWakefulService(context, serviceIntent);
    }
}
