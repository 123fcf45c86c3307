/*
 * Runs WootService end to end under Robolectric against a local MockWebServer. The server's
 * dispatcher serves bodies from feeds, answers forced status codes from codes, and honours ETags
 * with 304 replies, logging every request in requests. setUp reads the sample feeds from disk,
 * starts the server, points the feed host preference at it and disables four sites. Each test
 * drives the service through refresh (the app's start path, then the started intent run in place)
 * or push (a cloud-message intent). It then checks posted notifications, stored sites, the search
 * index, broadcasts and alarms. tearDown shuts the server down after every test.
 */
package com.calmebex.wootsup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.SparseArray;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ConnectionPool;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * WootService as the app starts it, against a MockWebServer on 127.0.0.1 serving the sample feeds
 * of stubs/feeds (the feed host setting points the fetches at it). Sites without a sample feed are
 * disabled; the plus feeds of electronics and home are empty.
 */
@RunWith(RobolectricTestRunner.class)
public class WootServiceTest {
    /**
     * Action of the retry alarm; findAlarm looks it up by this string, and the receiver passes it
     * on as the action extra of the service it starts.
     */
    private static final String RETRY = "com.calmebex.wootsup.WOOT_RETRY_ALARM";
    /**
     * Product-match notifications are posted from id SITE_COUNT + 1 (14 here) upward, so they stay
     * clear of the per-site ids such as 0, 1, 2 and 6 seen below.
     */
    private static final int SITE_COUNT = 13; // 7 sites of wootsites.json, 6 with a plus feed

    /**
     * Concurrent collections because the dispatcher runs on MockWebServer threads while the test
     * thread edits and reads them; removing a feed key makes that site answer 404.
     */
    private final Map<String, String> feeds = new ConcurrentHashMap<>();
    private final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /**
     * Each entry is the site name, plus " etag" when If-None-Match was sent; most checks compare
     * it as a set, so order and repeats do not matter.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Starts true and is cleared from a server thread if any request arrives while
     * WootUtils.isBusy() is false, so one unguarded fetch is enough to fail the check.
     */
    private volatile boolean busyOnEveryRequest = true;
    private MockWebServer server;
    private Application app;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppStart.acceptEula();
        // Drops services started before this test so the next getNextStartedService returns an
        // intent from this test.
        shadowOf(app).clearStartedServices();
        for (String site : new String[] {"woot", "woot.plus", "electronics", "home"})
            feeds.put(site, new String(Files.readAllBytes(new File("stubs/feeds/" + site + ".json").toPath()), "UTF-8"));
        // The two plus feeds are an empty JSON array: they parse but carry no offers.
        feeds.put("electronics.plus", "[]");
        feeds.put("home.plus", "[]");

        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                String path = request.getPath();
                // "/woot.plus.json" loses its leading slash and ".json" suffix and becomes
                // "woot.plus".
                String site = path.substring(1, path.length() - ".json".length());
                String ifNoneMatch = request.getHeader("If-None-Match");
                requests.add(site + (ifNoneMatch != null ? " etag" : ""));
                if (!WootUtils.isBusy())
                    busyOnEveryRequest = false;
                // Forced codes are checked before the ETag, so a forced 500 wins even when
                // If-None-Match matches.
                if (codes.containsKey(site))
                    return new MockResponse().setResponseCode(codes.get(site)).setBody("error");
                String body = feeds.get(site);
                if (body == null)
                    return new MockResponse().setResponseCode(404);
                // The ETag is the quoted hex hashCode of the body, so an unchanged body always
                // yields the same tag and a 304, while any edit to a feed gives a new tag and a
                // full 200.
                String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
                if (etag.equals(ifNoneMatch))
                    return new MockResponse().setResponseCode(304).setHeader("ETag", etag);
                return new MockResponse().setHeader("ETag", etag).setBody(body);
            }
        });
        // Port 0 lets the system choose a free port; getPort is read only after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0);

        SharedPreferences.Editor edit = prefs.edit();
        // Requests then go to this server, where the dispatcher maps each path back to a site
        // name.
        edit.putString(app.getString(R.string.feedHostKey), "http://127.0.0.1:" + server.getPort());
        // These four sites have no sample feed and would only get 404s.
        for (String site : new String[] {"computers", "sport", "tools", "shirt"})
            edit.putBoolean(site + app.getString(R.string.siteEnableKeySuffix), false);
        // commit writes synchronously, so the service sees the settings when it reads them.
        edit.commit();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the service intent the app started last, as the system would. */
    private void runStartedService() {
        // Pops the oldest started intent and runs onHandleIntent on the test thread, so every
        // effect of the run is visible once this returns.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(WootService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(WootService.class, intent).create().get().onHandleIntent(intent);
    }

    private void refresh(WootService.NotifyMode mode, int flags) {
        // Clearing first guarantees the popped intent is the one startWootService just sent.
        shadowOf(app).clearStartedServices();
        WootUtils.startWootService(app, mode, flags);
        runStartedService();
    }

    private void push(String cloudMessage, int flags) {
        // Bypasses WootUtils and hands the service a cloud message (site names separated by commas
        // in these tests) plus the service flags.
        Intent intent = new Intent(app, WootService.class)
                .putExtra(app.getString(R.string.cloudMessage), cloudMessage)
                .putExtra(app.getString(R.string.serviceFlagsKey), flags);
        Robolectric.buildService(WootService.class, intent).create().get().onHandleIntent(intent);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String text(int id) {
        // getNotification returns null for an id never posted, so calling this on such an id
        // throws rather than returning empty text.
        return shadowOf(notifications()).getNotification(id).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Matches on the action saved in each alarm's PendingIntent and returns the first match, or
     * null.
     */
    private ShadowAlarmManager.ScheduledAlarm findAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (action.equals(shadowOf(alarm.operation).getSavedIntent().getAction()))
                return alarm;
        }
        return null;
    }

    /**
     * Sorted so the comparison does not depend on feed order; the site must be stored, since a
     * null Scene would throw.
     */
    private ArrayList<String> eventIds(String site) {
        Scene scene = WootUtils.readSite(app, site);
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < scene.getEventsLength(); i++)
            ids.add(scene.getEvents(i).id());
        Collections.sort(ids);
        return ids;
    }

    /** Job 1: enabled feeds fetched, written, indexed; a disabled site loses file and index. */
    @Test
    public void refreshWritesAndIndexesEnabledSitesAndDropsDisabledOnes() {
        // First run on an empty store: the three enabled sites and their plus feeds give exactly
        // six requests.
        refresh(WootService.NotifyMode.NORMAL, 0);

        assertEquals(new HashSet<>(Arrays.asList("woot", "woot.plus", "electronics", "electronics.plus", "home", "home.plus")),
                new HashSet<>(requests));
        assertTrue(busyOnEveryRequest);
        assertFalse(WootUtils.isBusy());
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The refresh broadcast comes first and the item broadcast last; anything in between is
        // not checked.
        assertEquals(app.getString(R.string.wootRefreshIntent), broadcasts.get(0).getAction());
        assertEquals(app.getString(R.string.wootItemIntent), broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(Arrays.asList("w100"), eventIds("woot"));
        assertEquals(Arrays.asList("p200"), eventIds("woot.plus"));
        assertEquals(Arrays.asList("h400-1"), SiteIndex.search(app, "pillow").get("home"));
        assertNull(findAlarm(RETRY));

        // A second NORMAL run with no flags sends no requests at all, yet still removes the
        // disabled site's file and index entries.
        prefs.edit().putBoolean("home" + app.getString(R.string.siteEnableKeySuffix), false).commit();
        requests.clear();
        refresh(WootService.NotifyMode.NORMAL, 0);

        assertTrue(requests.isEmpty());
        assertNull(WootUtils.readSite(app, "home"));
        assertFalse(new File(app.getFilesDir(), "home.bin").exists());
        // search gives null when no stored site matches, while terms from the remaining sites
        // still resolve.
        assertNull(SiteIndex.search(app, "pillow"));
        assertNotNull(SiteIndex.search(app, "grill"));
    }

    /** Job 2: one notification per changed site, first with the alert tone; notify sets; NEVER. */
    @Test
    public void changedSitesNotifyOncePerSiteWithToneOnTheFirst() {
        prefs.edit()
                .putString(app.getString(R.string.notificationSound), "content://tones/deal")
                .putString(app.getString(R.string.wootoffSound), "content://tones/wootoff")
                .putStringSet("woot" + app.getString(R.string.notifySet), Collections.singleton("woot_plus"))
                .putStringSet("electronics" + app.getString(R.string.notifySet), Collections.singleton("electronics_site"))
                .putStringSet("home" + app.getString(R.string.notifySet), Collections.singleton("home_site"))
                .commit();

        // A NEVER run stores the feeds but posts nothing.
        refresh(WootService.NotifyMode.NEVER, 0);
        assertEquals(0, shadowOf(notifications()).size());

        // After the cache is cleared, the NORMAL run treats every feed as new again and notifies.
        WootUtils.clearCache(app);
        refresh(WootService.NotifyMode.NORMAL, 0);

        // woot.plus (1), electronics (2, a woot-off), home (6); woot and the empty plus feeds are
        // not in their notify sets.
        assertEquals(3, shadowOf(notifications()).size());
        // Id 1 (woot.plus) is the first posted, so it alone carries a tone, and the woot-off sound
        // is expected here rather than the deal sound.
        Notification first = shadowOf(notifications()).getNotification(1);
        assertEquals("content://tones/wootoff", first.sound.toString());
        assertArrayEquals(WootService.vibrate2Pattern, first.vibrate);
        assertEquals("Woot+!", first.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Cast Iron Grill Pan", text(1));
        // The tap intent carries a serialized DetailState that opens product p200 at item p200-1.
        DetailState state = (DetailState) shadowOf(first.contentIntent).getSavedIntent()
                .getSerializableExtra(app.getString(R.string.detailStateKey));
        assertEquals("woot.plus", state.getProducts().get(0).getSiteName());
        assertEquals("p200", state.getProducts().get(0).getVariants().get(0).getEventId());
        assertEquals("p200-1", state.getProducts().get(0).getVariants().get(0).getItemIds().get(0));
        // Later notifications in the same run are silent.
        assertNull(shadowOf(notifications()).getNotification(2).sound);
        assertEquals("Bluetooth Headphones for $19.99", text(2));
        assertNotNull(shadowOf(notifications()).getNotification(6));
    }

    /** Job 3: the product match list, stemmed through the index, gives one notification per site. */
    @Test
    public void productMatchesNotifyPerSiteFromSitesLengthPlusOne() {
        // The match list is split on newlines; "knife sets" and "grill pans" must reach the
        // singular titles through stemming, while "bicycle" matches nothing.
        prefs.edit().putString(app.getString(R.string.productMatchListKey), "knife sets\ngrill pans\nbicycle").commit();

        refresh(WootService.NotifyMode.NORMAL, 0);

        // The woot and woot.plus matches share one notification at id 14, titled with both site
        // names.
        Notification match = shadowOf(notifications()).getNotification(SITE_COUNT + 1);
        assertEquals("Woot!, Woot+!", match.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        String text = text(SITE_COUNT + 1);
        assertTrue(text, text.contains("Stainless Steel Chef Knife Set") && text.contains("Cast Iron Grill Pan"));
        // Sites without a match (ids 15 and 16) post nothing.
        assertNull(shadowOf(notifications()).getNotification(SITE_COUNT + 2)); // electronics
        assertNull(shadowOf(notifications()).getNotification(SITE_COUNT + 3)); // home
        // The first site notification takes the product match tone.
        String matchTone = prefs.getString(app.getString(R.string.productMatchSound), null);
        assertEquals(matchTone, shadowOf(notifications()).getNotification(0).sound.toString());
    }

    /** Job 4 and the 500 path: a failed fetch sets the retry alarm; the retry run that works clears it. */
    @Test
    public void failedFetchSetsRetryAlarmAndTheRetryRunCancelsIt() {
        codes.put("electronics", 500);
        // before and the current time after the run bound the trigger time: 300000 ms, five
        // minutes later, must lie between the two.
        long before = System.currentTimeMillis();
        refresh(WootService.NotifyMode.NORMAL, 0);

        ShadowAlarmManager.ScheduledAlarm retry = findAlarm(RETRY);
        assertEquals(AlarmManager.RTC_WAKEUP, retry.type);
        assertTrue(retry.triggerAtTime >= before + 300000L && retry.triggerAtTime <= System.currentTimeMillis() + 300000L);
        // Only the failed site is left unstored; the other sites are still written.
        assertNull(WootUtils.readSite(app, "electronics"));
        assertNotNull(WootUtils.readSite(app, "woot"));
        // Each failed answer was closed before its retry: no connection is left in use.
        ConnectionPool pool = HttpClientProvider.getClient(app).connectionPool();
        synchronized (pool) {
            assertEquals(pool.connectionCount(), pool.idleConnectionCount());
        }

        // With the forced codes gone, the retry run can fetch electronics.
        codes.clear();
        // Firing sends the alarm's broadcast; idling the main looper delivers it to the receiver,
        // which starts the service.
        alarms().fireAlarm(retry);
        shadowOf(Looper.getMainLooper()).idle();
        // peek leaves the intent in place so runStartedService can still pop it.
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(RETRY, started.getStringExtra(app.getString(R.string.receiverIntentActionKey)));
        runStartedService();

        assertNull(findAlarm(RETRY));
        assertEquals(Arrays.asList("e300"), eventIds("electronics"));
    }

    /** Job 5: the push message fetches the sites it names; unexpired old events are carried over. */
    @Test
    public void pushMessageFetchesOnlyTheNamedSites() {
        refresh(WootService.NotifyMode.NORMAL, 0);
        notifications().cancelAll();
        requests.clear();
        // A new woot event w101 ends far in the future; w100 from the first run should survive
        // next to it.
        feeds.put("woot", "[{\"Id\":\"w101\",\"Type\":\"Daily\",\"EndDate\":\"2099-12-31T06:00:00Z\","
                + "\"Offers\":[{\"Id\":\"w101-1\",\"Title\":\"Cordless Drill\",\"Features\":null,\"Url\":\"https://www.woot.com/offers/drill\"}]}]");
        // Changing the title and the id changes the body, and with it the ETag, so home answers
        // 200 instead of 304.
        feeds.put("home", feeds.get("home").replace("Memory Foam Pillow 2-Pack", "Tea Kettle").replace("h400", "h401"));

        // The space after the comma in the message must be tolerated: both sites are fetched.
        push("woot, home", 0);

        // Only the named sites are requested, each sending its stored ETag; electronics is not
        // asked.
        assertEquals(new HashSet<>(Arrays.asList("woot etag", "home etag")), new HashSet<>(requests));
        assertEquals(Arrays.asList("w100", "w101"), eventIds("woot"));
        assertEquals(2, shadowOf(notifications()).size());
        assertEquals("Cordless Drill", text(0));
        assertEquals("Tea Kettle", text(6));
    }

    /** Job 5: force notify + ignore ETag, full download, clear store first. */
    @Test
    public void serviceFlagsForceNotifyFullDownloadAndClearStore() {
        refresh(WootService.NotifyMode.NORMAL, 0);
        notifications().cancelAll();

        // Unchanged feed, named by a push and fetched in full (4): same id digest, nothing posted;
        // with the notify flag (2) it is posted all the same.
        push("woot", 4);
        assertEquals(0, shadowOf(notifications()).size());
        push("woot", 2 | 4);
        assertEquals(1, shadowOf(notifications()).size());
        assertEquals("Stainless Steel Chef Knife Set", text(0));
        notifications().cancelAll();

        requests.clear();
        // Flags 8 cause all six feeds to be requested and posted again even though nothing
        // changed.
        refresh(WootService.NotifyMode.NORMAL, 8);
        assertEquals(6, new HashSet<>(requests).size());
        assertEquals("Stainless Steel Chef Knife Set", text(0));
        assertEquals("Memory Foam Pillow 2-Pack", text(6));
        notifications().cancelAll();

        requests.clear();
        // Flags 0x20 wipe the store before fetching, so woot.plus is notified again as new.
        refresh(WootService.NotifyMode.NORMAL, 0x20);
        // The store was cleared before the fetch: every site is fetched and new again.
        assertEquals(6, new HashSet<>(requests).size());
        assertEquals("Cast Iron Grill Pan", text(1));
        assertEquals(Arrays.asList("w100"), eventIds("woot"));
    }

    /** Job 6: the daily alarm reaches the receiver, which re-arms it and starts a run that frees its locks. */
    @Test
    public void dailyAlarmStartsRefreshReArmsAndReleasesWakeLocks() throws Exception {
        // The daily alarm is RTC, not a wakeup type, and must fall at 00:05 in the configured Woot
        // time zone.
        WootUtils.scheduleDailyAlarm(app);
        String daily = app.getString(R.string.wootServiceAlarmIntent);
        ShadowAlarmManager.ScheduledAlarm alarm = findAlarm(daily);
        assertEquals(AlarmManager.RTC, alarm.type);
        Calendar at = Calendar.getInstance(TimeZone.getTimeZone(app.getString(R.string.wootTimeZone)));
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(0, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, at.get(Calendar.MINUTE));

        alarms().fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        ShadowAlarmManager.ScheduledAlarm next = findAlarm(daily);
        assertNotNull(next);
        // The receiver re-arms the alarm; since the next 00:05 has not moved, the trigger time is
        // unchanged.
        assertEquals(alarm.triggerAtTime, next.triggerAtTime); // the same next 12:05 am, armed again
        Intent started = shadowOf(app).peekNextStartedService();
        assertEquals(daily, started.getStringExtra(app.getString(R.string.receiverIntentActionKey)));
        // The receiver acquires WootSpeechService's static wake lock before the service runs.
        assertTrue(speechWakeLock().isHeld());

        runStartedService();

        assertNotNull(WootUtils.readSite(app, "woot"));
        assertFalse(speechWakeLock().isHeld());
        // WakefulBroadcastReceiver keeps its held locks in a static SparseArray; an empty array
        // means the run completed its wakeful intent.
        Field active = WakefulBroadcastReceiver.class.getDeclaredField("mActiveWakeLocks");
        active.setAccessible(true);
        assertEquals(0, ((SparseArray<?>) active.get(null)).size());
    }

    /**
     * Reads the static field; it is null until the lock is first created, so isHeld on it would
     * then throw.
     */
    private PowerManager.WakeLock speechWakeLock() throws Exception {
        Field field = WootSpeechService.class.getDeclaredField("wakeLock");
        field.setAccessible(true);
        return (PowerManager.WakeLock) field.get(null);
    }

    /** Job 7: with speech enabled the notified changes go to WootSpeechService as one phrase. */
    @Test
    public void speechGetsOnePhraseOfTheNotifiedChanges() {
        prefs.edit().putBoolean(app.getString(R.string.enableSpeechKey), true).commit();

        refresh(WootService.NotifyMode.NORMAL, 0);

        // refresh already popped the WootService intent, so the next started service must be the
        // speech service.
        Intent speech = shadowOf(app).getNextStartedService();
        assertEquals(WootSpeechService.class.getName(), speech.getComponent().getClassName());
        String phrase = speech.getStringExtra(app.getString(R.string.speechPhraseKey));
        assertTrue(phrase, phrase.contains("New deal on Woot!: Stainless Steel Chef Knife Set."));
        assertTrue(phrase, phrase.contains("New deal on Home!: Memory Foam Pillow 2-Pack."));
        // The empty plus feeds bring no offers: nothing posted or said for them.
        assertFalse(phrase, phrase.contains(": ."));
        // Four sites have offers; the two empty plus feeds add neither notifications nor phrases.
        assertEquals(4, shadowOf(notifications()).size());
        // All changes go into a single speech start, not one per site.
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** 304 path: dirty sites are asked with their ETag; an unchanged feed posts nothing. */
    @Test
    public void unchangedFeedAnswers304AndPostsNothing() {
        refresh(WootService.NotifyMode.NORMAL, 0);
        notifications().cancelAll();
        requests.clear();

        // Flags 0x10 make the sites ask with their ETag; the unchanged bodies answer 304, so
        // nothing is posted and nothing is rewritten.
        refresh(WootService.NotifyMode.NORMAL, 0x10);

        assertTrue(requests.contains("woot etag") && requests.contains("home etag"));
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(Arrays.asList("w100"), eventIds("woot"));
        assertNull(findAlarm(RETRY));
    }

    /** Malformed JSON: the site keeps its old data and its ETag, nothing is posted, no retry. */
    @Test
    public void malformedFeedKeepsOldData() {
        refresh(WootService.NotifyMode.NORMAL, 0);
        notifications().cancelAll();
        // The run keeps each site's ETag in preferences under the site name plus "_etag".
        String etag = prefs.getString("woot_etag", null);
        // The truncated JSON comes with a new body and a new ETag and a status of 200, so only the
        // parse can fail.
        feeds.put("woot", "[{\"Id\": \"w102\", \"Offers\": [{");

        push("woot", 0);

        assertEquals(Arrays.asList("w100"), eventIds("woot"));
        // The new ETag is not stored, so the next fetch asks for the feed in full again.
        assertEquals(etag, prefs.getString("woot_etag", null));
        assertEquals(0, shadowOf(notifications()).size());
        assertNull(findAlarm(RETRY));
    }
}
