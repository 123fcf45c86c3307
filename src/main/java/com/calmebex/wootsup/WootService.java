/*
 * Refreshes deal feeds for every configured site in the background, then notifies about changes
 * and saved-search matches. Site and URL lists come from WootSiteData, with a ".plus" entry added
 * where a plus URL exists. A SiteFetchTask per site needing work runs on one thread pool, and the
 * results are flushed once that pool is drained. Search matches are then found in the changed
 * tasks, and NotifyTask jobs run on a second pool, sharing one speech buffer. The busy flag and
 * its broadcasts bracket the whole run, and the wakeful intent is completed last.
 */
package com.calmebex.wootsup;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import logging.debug.AppLog;

public class WootService extends IntentService {
    /**
     * Collects spoken phrases from every NotifyTask in a run; allocated only when speech is
     * enabled, and its text is handed to WootSpeechService after the notify pool finishes.
     */
    private StringBuffer speechBuffer;

    /**
     * Sent in the intent as an ordinal and read back through values(), so the order of the
     * constants is what callers encode; NEVER suppresses all notifications.
     */
    static enum NotifyMode { NORMAL, ALWAYS, NEVER };

    /**
     * Android vibration patterns alternate off and on durations in milliseconds, starting with a
     * zero delay; this one is a single 500 ms buzz.
     */
    public final static long[] vibrate1Pattern =           { 0, 500 };
    /**
     * Two 500 ms buzzes separated by 250 ms.
     */
    public final static long[] vibrate2Pattern =           { 0, 500, 250, 500 };
    public final static long[] vibrate5Pattern =           { 0, 200, 100, 200, 100, 200, 100, 200, 100, 200 };
    public final static long[] vibrateShavePattern =       { 0, 300, 100, 140, 60, 140, 60, 300, 100, 300, 500, 300, 100, 300 };

    /**
     * The name labels the IntentService worker thread that runs onHandleIntent.
     */
    public WootService() {
        super("WootsUpService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // An intent service is always a background thread

        AppLog.log("onHandleIntent " + intent.toString());
        // Extras are only logged here; each value is read individually below.
        Bundle extras = intent.getExtras();
        if (extras != null)
            AppLog.log("onHandleIntent extras " + extras.toString());

        WootSiteData[] siteData = WootSiteData.getSiteData(this);

        // sites and urls stay index-aligned, and the same index i is used for updateResults,
        // siteFetchTasks and hasUpdated; for example, two sites where only the second has a plus
        // URL give three entries.
        ArrayList<String> sitesList = new ArrayList<String>();
        ArrayList<String> siteURLList = new ArrayList<String>();

        for (WootSiteData sd : siteData) {
            sitesList.add(sd.site);
            siteURLList.add(sd.url);
            if (sd.plusurl != null) {
                sitesList.add(sd.site + ".plus");
                siteURLList.add(sd.plusurl);
            }
        }

        String[] sites = sitesList.toArray(new String[0]);
        String[] urls = siteURLList.toArray(new String[0]);

        // Determine which sites need to be updated

        String cloudMessage = intent.getStringExtra(getString(R.string.cloudMessage));

        SiteUpdateHelper suh = new SiteUpdateHelper();
        // updateResults is indexed like sites, and a non-null entry is one reason to queue a fetch
        // below; cloudMessage may be null when the intent has no such extra.
        SiteUpdateHelper.UpdateResult[] updateResults = suh.getUpdateResults(sites, cloudMessage);

        int notifyModeCode = intent.getIntExtra(getString(R.string.notifyModeKey), NotifyMode.NORMAL.ordinal());
        // An ordinal outside the enum's range throws here, before any work is started.
        NotifyMode notifyMode = NotifyMode.values()[notifyModeCode];

        int serviceFlags = intent.getIntExtra(getString(R.string.serviceFlagsKey), 0);
        // Flag bits: 2 forces notify, 4 forces ETag handling, 8 forces a full download, 0x10 marks
        // every site dirty, 0x20 clears the cache first.
        boolean forceEtag = ((serviceFlags & 4) != 0);
        boolean forceNotify = ((serviceFlags & 2) != 0);
        boolean forceFullDownload = ((serviceFlags & 8) != 0);
        boolean forceDirty = ((serviceFlags & 0x10) != 0);
        boolean hotPrefetch = ((serviceFlags & 0x20) != 0);

        // Cleared again at the end of the run, together with the item broadcast, so listeners see
        // a start and finish pair.
        WootUtils.setBusy(true);

        sendBroadcast(new Intent(getString(R.string.wootRefreshIntent)));

        // Download the site data

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Shared by every fetch task in the loop; once bit 2 is cleared for a dirty site it stays
        // cleared for all later sites in this run.
        int siteFlags = 0;

        if (forceEtag || forceFullDownload)
            siteFlags |= 2;

        if (forceNotify || forceFullDownload)
            siteFlags |= 4;

        // At least four threads, otherwise twice the core count: one core gives 4, four cores give
        // 8.
        int downloadThreadCount = Runtime.getRuntime().availableProcessors() * 2;
        if (downloadThreadCount < 4)
            downloadThreadCount = 4;

        AppLog.log("Download threads " + downloadThreadCount);
        ExecutorService es = Executors.newFixedThreadPool(downloadThreadCount);

        // A null slot means the site was not fetched this run, and every later loop skips it.
        SiteFetchTask[] siteFetchTasks = new SiteFetchTask[sites.length];

        // The cache is cleared before any site is read in the loop below.
        if (hotPrefetch) {
            AppLog.log("WootService clearAll");
            WootUtils.clearCache(this);
        }

        // One collector is shared by all fetch tasks, and it is flushed only after the pool has
        // drained.
        SiteResultTracker.ResultCollector resultCollector = new SiteResultTracker.ResultCollector(this);

        for (int i = 0; i < sites.length; i++) {

            String site = sites[i];

            // Check if this site is enabled

            String baseSiteName = WootSiteData.getBaseName(site);
            // The enable setting is keyed by base name, so a site and its ".plus" variant are
            // enabled together; it defaults to enabled.
            boolean siteEnabled = prefs.getBoolean(baseSiteName + getString(R.string.siteEnableKeySuffix), true);

            if (!siteEnabled) {
                WootUtils.deleteCacheFile(this, site);

                resultCollector.addSkipped(site);
                continue;
            }

            boolean isDirty = false;
            Scene sc = WootUtils.readSite(this, site);

            // Find out if anything has expired

            if (sc != null) {
                AppLog.log("Testing site " + site);
                // A cached site is dirty when any event is null or has a positive end date already
                // in the past; an end date of zero or less never expires.
                for (int cacheSeq = 0; cacheSeq < sc.getEventsLength(); cacheSeq++) {
                    ProductTable ce = sc.getEvents(cacheSeq);
                    if ((ce != null) && (ce.endDate() <= 0 || ce.endDate() >= System.currentTimeMillis()))
                        continue;

                    AppLog.log("DIRTY " + site);
                    if (ce != null)
                        AppLog.log("DIRTY " + ce.id() + " " + ce.endDate());

                    isDirty = true;
                    break;
                }
            }

            if (forceDirty) {
                AppLog.log("FORCE_DIRTY");
                isDirty = true;
            }

            // A dirty site discards its update result, and notifyMode is forced to NORMAL for the
            // rest of the run, overriding NEVER from the intent.
            if (isDirty) {
                updateResults[i] = null;
                siteFlags &= ~2;

                notifyMode = NotifyMode.NORMAL;
            }

            // A fetch is queued when there is an update result, no cached scene, a dirty cache, or
            // a forced full download; otherwise the slot stays null.
            if ((updateResults[i] != null) || (sc == null) || isDirty || forceFullDownload) {
                siteFetchTasks[i] = new SiteFetchTask(this, urls[i], site, updateResults[i], resultCollector, siteFlags);
                es.execute(siteFetchTasks[i]);
            }
        }

        try {
            // No new tasks are accepted after shutdown; if tasks are still running after 60 s,
            // they are interrupted and given 10 s more before the code moves on.
            es.shutdown();
            // Wait for complete, but at most 60 seconds
            if (!es.awaitTermination(60, TimeUnit.SECONDS)) {
                es.shutdownNow();
                es.awaitTermination(10, TimeUnit.SECONDS);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Flushed after the fetch pool is done, so results from all sites are written together.
        resultCollector.flush();

        // Get the list of notable items for the final iteration

        boolean[] hasUpdated = new boolean[sites.length];
        // Every index starts marked as updated.
        Arrays.fill(hasUpdated, true);

        SiteNotification[] sitesForNotifications = null;
        // A null list means no saved searches; the whole block is skipped and
        // sitesForNotifications stays null.
        String[] sitesNeedingSearch = SiteStore.getSearchSites(this);
        ArrayList<String> searchItems = new ArrayList<String>();
        int soundId = 0;

        if (sitesNeedingSearch != null) {
            // Indexed like sitesNeedingSearch; a slot stays null when that site has no matches.
            sitesForNotifications = new SiteNotification[sitesNeedingSearch.length];

            for (int i = 0; i < sitesNeedingSearch.length; i++) {
                String site = sitesNeedingSearch[i];
                // Maps a site's altname to the queries saved for it.
                HashMap<String, ArrayList<String>> searchResults = SiteResultTracker.getSearchResults(this, site);
                if (searchResults == null)
                    continue;

                SiteNotification siteNotification = new SiteNotification();
                siteNotification.setSite(site);

                for (int j = 0; j < siteFetchTasks.length; j++) {
                    // Only tasks that produced a result and reported a change are matched against
                    // queries.
                    if ((siteFetchTasks[j] == null) || (siteFetchTasks[j].getResult() == null) || !siteFetchTasks[j].hasChanged())
                        continue;

                    String altname = siteFetchTasks[j].getResult().getAltname();
                    ArrayList<String> queryList = searchResults.get(altname);
                    if (queryList == null)
                        continue;

                    NotificationData.NotificationGroup ng = new NotificationData.NotificationGroup(altname, false);
                    // Matches are grouped by item key: if queries "a" and "b" both hit item U with
                    // alternate names X and Y, one item U carries [X, Y].
                    HashMap<String, ArrayList<String>> urlAltnames = new HashMap<String, ArrayList<String>>();

                    for (String query : queryList) {
                        ArrayList<String> result = siteFetchTasks[j].findMatch(query);
                        if (result != null) {
                            hasUpdated[j] = true;
                            // soundId bits: 4 means a search matched, 2 a woot-off change, 0x10
                            // any other change; they choose the tone below.
                            soundId |= 4;
                            // Matched queries are only collected on a full download, where they
                            // are used to trim change sets below.
                            if (forceFullDownload)
                                searchItems.add(query);

                            ArrayList<String> matches = urlAltnames.get(result.get(0));
                            if (matches == null) {
                                matches = new ArrayList<String>();
                                urlAltnames.put(result.get(0), matches);
                            }

                            if (result.size() > 1)
                                matches.add(result.get(1));
                        }
                    }

                    for (Map.Entry<String, ArrayList<String>> uas : urlAltnames.entrySet()) {
                        NotificationData.NotificationItem ni = new NotificationData.NotificationItem(uas.getKey());
                        ni.setAltnames(uas.getValue());
                        ng.addItem(ni);
                    }

                    if (!ng.getItems().isEmpty())
                        siteNotification.addGroup(ng);
                }

                if (!siteNotification.getGroups().isEmpty())
                    sitesForNotifications[i] = siteNotification;
            }

            // On a full download, change sets keep only entries matching a found query, and every
            // change set is cleared when no query matched.
            if (forceFullDownload) {
                if (!searchItems.isEmpty()) {
                    for (SiteFetchTask sft : siteFetchTasks) {
                        if ((sft == null) || !sft.hasChanged())
                            continue;

                        ArrayList<SiteFetchTask.ChangeEntry> removeChangeEntries = new ArrayList<SiteFetchTask.ChangeEntry>();
                        for (SiteFetchTask.ChangeEntry ce : sft.getChangeSet()) {
                            // Retaining on the key set view removes the other entries from the
                            // matches map itself.
                            ce.getMatches().keySet().retainAll(searchItems);
                            if (ce.getMatches().size() == 0)
                                removeChangeEntries.add(ce);
                        }

                        // Entries are collected first and removed after the loop, because removing
                        // them while iterating the list would throw
                        // ConcurrentModificationException.
                        sft.getChangeSet().removeAll(removeChangeEntries);
                    }
                } else {
                    for (SiteFetchTask sft : siteFetchTasks) {
                        if (sft != null && sft.getChangeSet() != null)
                            sft.getChangeSet().clear();
                    }
                }
            }
        }

        // Take the site update results from the result we're notifying on
        for (int i = 0; i < sites.length; i++) {
            // Each changed, updated site adds bit 2 if its scene holds a woot-off and bit 0x10
            // otherwise.
            if ((siteFetchTasks[i] != null) && siteFetchTasks[i].hasChanged() && hasUpdated[i]) {
                if (FeedParser.hasWootOff(siteFetchTasks[i].getResult().getScene()))
                    soundId |= 2;
                else
                    soundId |= 0x10;
            }
        }

        // Seeds the system default notification sound into each of the three sound settings that
        // are still absent, so choices the user already made are kept.
        Uri alertSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        if (alertSound != null) {
            SharedPreferences.Editor edit = prefs.edit();

            String alertSoundStr = alertSound.toString();
            for (int soundNumericId : new int[] {
                    R.string.notificationSound,
                    R.string.wootoffSound,
                    R.string.productMatchSound}) {
                String key = getString(soundNumericId);
                if (!prefs.contains(key)) {
                    AppLog.logFormat("Adding default notification %s %s", key, alertSoundStr);
                    edit.putString(key, alertSoundStr);
                }
            }

            // commit writes synchronously, so the tone lookups below see the seeded values.
            edit.commit();
        }

        // Speech
        if (prefs.getBoolean(getString(R.string.enableSpeechKey), false))
            this.speechBuffer = new StringBuffer();

        // Show the notifications
        int notifyThreadCount = Math.max(4, sites.length / 2 + 1);
        // The pool has at least four threads, otherwise half the site count plus one: 10 sites
        // give 6.
        ExecutorService notifyExecService = Executors.newFixedThreadPool(notifyThreadCount);

        // Set when a fetched site has no result and a non-200 response; it triggers the retry
        // alarm below.
        boolean receivedError = false;
        boolean groupAlert = false;
        // Remembers the tone actually used, so the speech delay can be measured from it later.
        Uri notificationTone = null;

        for (int i = 0; i < sites.length; i++) {
            if (siteFetchTasks[i] == null)
                continue;

            if (siteFetchTasks[i].getResult() != null) {
                boolean silentNotify = false;

                String baseSite = WootSiteData.getBaseName(sites[i]);

                // When no set is stored, every site notifies.
                Set<String> hiddenNotifyWidgets = prefs.getStringSet(baseSite + getString(R.string.notifySet), null);

                if (hiddenNotifyWidgets != null) {
                    // With a stored set, a site only notifies when its key is in the set
                    String widgetKey = baseSite +
                            getString(sites[i].endsWith(".plus") ? R.string.plusNotifySuffix : R.string.siteNotifySuffix);
                    silentNotify = !hiddenNotifyWidgets.contains(widgetKey);
                }

                if (!silentNotify && hasUpdated[i]) {
                    // Skipped when notifications are off, when the site is unchanged, or on a full
                    // download with search notifications, which then go out through the search
                    // loop instead.
                    if ((notifyMode != NotifyMode.NEVER) && !((forceFullDownload) && sitesForNotifications != null)
                            && siteFetchTasks[i].hasChanged()) {
                        // Only the first notification carries sound and vibration
                        Uri tone = null;
                        long[] vibratePattern = null;

                        // The first notifying site picks its tone and vibration by priority:
                        // product match (bit 4), then woot-off (bit 2), then the default.
                        if (!groupAlert) {
                            groupAlert = true;

                            int notificationToneId = R.string.notificationSound;
                            // If the setting is missing, vibrate1 is used; a stored value that
                            // vibratePatternFor doesn't recognise gives a null pattern.
                            vibratePattern = vibratePatternFor(prefs.getString(getString(R.string.notificationVibrate), getString(R.string.vibrate1)));

                            if ((soundId & 4) != 0) {
                                notificationToneId = R.string.productMatchSound;
                                vibratePattern = vibratePatternFor(prefs.getString(getString(R.string.productMatchVibrate), getString(R.string.vibrate5)));
                            } else if ((soundId & 2) != 0) {
                                notificationToneId = R.string.wootoffSound;
                                vibratePattern = vibratePatternFor(prefs.getString(getString(R.string.wootoffVibrate), getString(R.string.vibrate2)));
                            }

                            // A null string leaves tone null; the seeding above fills these
                            // settings only when a default system sound exists.
                            String uriStr = prefs.getString(getString(notificationToneId), null);
                            if (uriStr != null) {
                                tone = Uri.parse(uriStr);
                                notificationTone = tone;
                            }
                        }

                        // A non-empty change set becomes one group named after the site's altname,
                        // with one item per changed product listing its matched queries; otherwise
                        // siteNotify stays null.
                        final ArrayList<SiteFetchTask.ChangeEntry> changeSet = siteFetchTasks[i].getChangeSet();
                        SiteNotification siteNotify = null;

                        if ((changeSet != null) && !changeSet.isEmpty()) {
                            siteNotify = new SiteNotification();
                            NotificationData.NotificationGroup ug = new NotificationData.NotificationGroup(siteFetchTasks[i].getResult().getAltname(), false);

                            for (SiteFetchTask.ChangeEntry ce : changeSet) {
                                NotificationData.NotificationItem ui = new NotificationData.NotificationItem(ce.getItem().getUrl());
                                ui.setAltnames(new ArrayList<String>(ce.getMatches().keySet()));
                                ug.addItem(ui);
                            }

                            siteNotify.addGroup(ug);
                        }

                        // The site index doubles as the notification index; speechBuffer is shared
                        // across tasks, and StringBuffer methods are synchronized.
                        notifyExecService.execute(new NotifyTask(this, siteFetchTasks, i, siteNotify, i, tone, vibratePattern, speechBuffer));

                        AppLog.log("NOTIFY " + siteFetchTasks[i].getResult().getAltname());
                    }
                }
            } else if (siteFetchTasks[i].getResponseCode() != 200) {
                // A missing result with a 200 response isn't counted as an error.
                receivedError = true;
            }
        }

        if (sitesForNotifications != null && notifyMode != NotifyMode.NEVER) {
            // Search notifications use indices from sites.length + 1 upward, clear of per-site
            // indices; with 3 sites, two search sites get 4 and 5.
            int index = sites.length + 1;

            Uri tone = null;
            long[] vibratePattern = null;

            // If no site notification took the alert, the first non-null search notification
            // carries the product-match tone and vibration, and later ones get null.
            if (!groupAlert) {
                String uriStr = prefs.getString(getString(R.string.productMatchSound), null);

                if (uriStr != null) {
                    tone = Uri.parse(uriStr);
                    notificationTone = tone;
                }

                vibratePattern = vibratePatternFor(prefs.getString(getString(R.string.productMatchVibrate), getString(R.string.vibrate5)));
            }

            for (SiteNotification sn : sitesForNotifications) {
                if (sn != null) {
                    notifyExecService.execute(new NotifyTask(this, siteFetchTasks, -1, sn, index, tone, vibratePattern, speechBuffer));

                    tone = null;
                    vibratePattern = null;
                }

                // The index advances even for null entries, so each search site keeps a fixed
                // slot.
                index++;
            }
        }

        try {
            notifyExecService.shutdown();
            // Waits at most 30 s; unfinished notify tasks are not interrupted.
            notifyExecService.awaitTermination(30, TimeUnit.SECONDS);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }

        String serviceAlarmIntentAction = intent.getStringExtra(getString(R.string.receiverIntentActionKey));
        // The wake lock is released only when the service was started by the service alarm action.
        if ((serviceAlarmIntentAction != null) && serviceAlarmIntentAction.equals(getString(R.string.wootServiceAlarmIntent))) {
            SiteStore.releaseWakeLock(this);
        }

        // If anything failed, set a retry alarm
        PendingIntent retryAlarmIntent = PendingIntent.getBroadcast(this, 0, new Intent("com.calmebex.wootsup.WOOT_RETRY_ALARM"), 0);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
        // Any pending retry is cancelled on every run, and re-armed 300000 ms (five minutes) ahead
        // only when an error occurred.
        alarmMgr.cancel(retryAlarmIntent);

        if (receivedError) {
            AppLog.log("Setting retry alarm");
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                    + 300000L, retryAlarmIntent);
        }

        // Start a speech engine if we have something to say

        if ((speechBuffer != null) && (speechBuffer.length() > 0)) {

            Intent speechIntent = new Intent(this, WootSpeechService.class);
            speechIntent.putExtra(getString(R.string.speechPhraseKey), speechBuffer.toString());

            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Silent and vibrate ringer modes both count as muted, so no tone delay is added.
            boolean isMuted = audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;

            if ((notificationTone != null) && !isMuted) {
                try {
                    // The tone's duration is passed as the speech delay, so speech starts after
                    // the tone; the player is released right away, and any failure is logged and
                    // speech starts with no delay.
                    MediaPlayer mp = MediaPlayer.create(this, notificationTone);
                    if (mp != null) {
                        int duration = mp.getDuration();
                        mp.release();
                        speechIntent.putExtra(getString(R.string.speechDelayKey), duration);
                    }
                } catch (Exception e) {
                    AppLog.log("mediaplayer " + e);
                }
            }

            startService(speechIntent);
        }

        WootUtils.setBusy(false);
        sendBroadcast(new Intent(getString(R.string.wootItemIntent)));

        // Called last, after all work and broadcasts, to complete the wakeful intent.
        WootAlarmReceiver.completeWakefulIntent(intent);
    }

    /**
     * Maps a stored setting string to its pattern by comparing it with the string resources; an
     * unrecognised value returns null.
     */
    private long[] vibratePatternFor(String vibratePattern) {
        if (vibratePattern.equals(getString(R.string.vibrate1)))
            return vibrate1Pattern;
        else if (vibratePattern.equals(getString(R.string.vibrate2)))
            return vibrate2Pattern;
        else if (vibratePattern.equals(getString(R.string.vibrate5)))
            return vibrate5Pattern;
        else if (vibratePattern.equals(getString(R.string.vibrateShave)))
            return vibrateShavePattern;

        return null;
    }
}
