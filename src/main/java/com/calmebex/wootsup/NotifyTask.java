/*
 * Builds and posts a single notification, either from a prepared SiteNotification or, when that is
 * null, from the current offers of the task at taskIndex. The title joins the group or site names
 * with commas, and the text joins the offer titles. The first offer that resolves becomes a
 * DetailState on the tap intent, so WootsUp can open on it. Sound and vibration are set only when
 * given, and the same title and text are appended as one sentence to the shared buffer.
 */
package com.calmebex.wootsup;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import java.util.ArrayList;

import logging.debug.AppLog;

/**
 * Posts one notification: a site's changed offers (taskIndex >= 0) or a base site's product
 * matches (taskIndex -1), and adds a sentence about it to the speech buffer.
 */
class NotifyTask implements Runnable {
    private Context context;
    /**
     * All fetch tasks of the refresh, where an entry or its result may be null; findOffer skips
     * such entries.
     */
    private SiteFetchTask[] tasks;
    /**
     * Index into tasks for a site notification, or -1 for product matches, which widens findOffer
     * to every task.
     */
    private int taskIndex;
    private SiteNotification siteNotification;
    /**
     * Used as the notification id, so posting again with the same id replaces the earlier
     * notification; it also derives the PendingIntent request code.
     */
    private int id;
    private Uri tone;
    private long[] vibratePattern;
    /**
     * StringBuffer's appends are synchronized, so several tasks can add to one buffer.
     */
    private StringBuffer speechBuffer;

    NotifyTask(Context context, SiteFetchTask[] tasks, int taskIndex, SiteNotification siteNotification, int id,
               Uri tone, long[] vibratePattern, StringBuffer speechBuffer) {
        this.context = context;
        this.tasks = tasks;
        this.taskIndex = taskIndex;
        this.siteNotification = siteNotification;
        this.id = id;
        this.tone = tone;
        this.vibratePattern = vibratePattern;
        this.speechBuffer = speechBuffer;
    }

    @Override
    public void run() {
        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> titles = new ArrayList<String>();
        DetailState detailState = null;

        if (siteNotification != null) {
            // Each group's name goes into the title. Each item is looked up by url for its live
            // title, falling back to the item's stored altnames when no fetched offer has that
            // url.
            for (NotificationData.NotificationGroup group : siteNotification.getGroups()) {
                names.add(group.getAltname());
                for (NotificationData.NotificationItem item : group.getItems()) {
                    MonsterValidator offer = findOffer(item.getUrl());
                    if (offer != null) {
                        titles.add(offer.getMonster().getTitle());
                        // For a product match (taskIndex -1) no detail state is set, so the tap
                        // opens the main screen without a target offer.
                        if (detailState == null && taskIndex >= 0)
                            detailState = DetailState.create(offer.getText(), offer.getProduct().id(), offer.getMonster().getId());
                    } else if (item.getAltnames() != null) {
                        titles.addAll(item.getAltnames());
                    }
                }
            }
        } else {
            // No changed offers to list (e.g. a forced notify): the site's current offers.
            Scene scene = tasks[taskIndex].getResult().getScene();
            names.add(tasks[taskIndex].getResult().getAltname());
            // Every offer of every event is listed, and the first one becomes the detail target.
            for (int i = 0; i < scene.getEventsLength(); i++) {
                ProductTable event = scene.getEvents(i);
                for (int j = 0; j < event.offersLength(); j++) {
                    Monster offer = event.offers(j);
                    titles.add(offer.getTitle());
                    if (detailState == null)
                        detailState = DetailState.create(scene.getName(), event.id(), offer.getId());
                }
            }
        }

        // For example, groups "Woot!" and "Woot+!" with offers A and B give the title "Woot!,
        // Woot+!" and the text "A, B". Empty lists give empty strings.
        String title = TextUtils.join(", ", names);
        String text = TextUtils.join(", ", titles);

        Intent intent = new Intent(context, WootsUp.class);
        // NEW_TASK is required when starting an activity from a non-activity context. CLEAR_TOP
        // reuses a WootsUp already in the task instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (detailState != null)
            intent.putExtra(context.getString(R.string.detailStateKey), detailState);
        // Request code 0 is the widget's template (WootWidgetProvider): id + 1 keeps them apart.
        PendingIntent contentIntent = PendingIntent.getActivity(context, id + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        if (tone != null)
            builder.setSound(tone);
        if (vibratePattern != null)
            builder.setVibrate(vibratePattern);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(id, builder.build());
        AppLog.debug("NotifyTask %d %s: %s", id, title, text);

        // This gives, for example, "New deal on Woot!: A, B. ". The trailing space separates it
        // from sentences that later tasks append.
        if (speechBuffer != null)
            speechBuffer.append((taskIndex < 0 ? "Product match on " : "New deal on ") + title + ": " + text + ". ");
    }

    /**
     * The offer whose url is given, in this notification's site (or, for a product match, any
     * fetched site).
     */
    private MonsterValidator findOffer(String url) {
        for (int t = 0; t < tasks.length; t++) {
            // When taskIndex names a site, only that task is searched. Null tasks and tasks with
            // no result are always skipped.
            if ((taskIndex >= 0 && t != taskIndex) || tasks[t] == null || tasks[t].getResult() == null)
                continue;
            Scene scene = tasks[t].getResult().getScene();
            for (int i = 0; i < scene.getEventsLength(); i++) {
                ProductTable event = scene.getEvents(i);
                for (int j = 0; j < event.offersLength(); j++) {
                    Monster offer = event.offers(j);
                    // A null url never matches. The first match in task and event order wins.
                    if (url != null && url.equals(offer.getUrl()))
                        return new MonsterValidator(scene.getName(), event, offer);
                }
            }
        }
        // A null return makes run fall back to the item's altnames.
        return null;
    }
}
