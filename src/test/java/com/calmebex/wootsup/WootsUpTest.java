/*
 * Drives the WootsUp activity through Robolectric as a user would, one test per behaviour:
 * first-run dialogs, the offer list, the detail view, search, product matches and menu actions.
 * Tests either store site data directly with writeSite and event, which parse JSON into a Scene,
 * or point the feed host preference at a FeedServer and run the WootService refreshes the activity
 * started through runStartedRefreshes. launch accepts the EULA and What's New, which must happen
 * before any refresh, alarm or notification clearing starts. rows reads a column of the offer list
 * through its adapter, and tearDown stops any server a test started.
 */
package com.calmebex.wootsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WootsUpTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by serveFeeds, so it stays null in tests that write data directly; tearDown checks
     * for that.
     */
    private FeedServer server;

    @After
    public void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
    }

    private static void idle() {
        // Runs the work queued on the main looper, so dialog clicks and broadcasts take effect
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The feed stand-in with the sample feeds, and the feed host setting pointed at it. */
    private void serveFeeds() throws Exception {
        // Serves the files of stubs/feeds on a free port of 127.0.0.1.
        server = FeedServer.start(new File("stubs/feeds"));
        String url = server.url();
        // commit writes at once, so the activity started afterwards already sees the new feed
        // host.
        prefs().edit().putString(app.getString(R.string.feedHostKey), url).commit();
    }

    private static void press(int button) {
        // Acts on the most recently shown dialog, so presses must follow the order in which
        // dialogs appear.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /** First run: the EULA's Accept, then What's New's OK, as a user does. */
    private ActivityController<WootsUp> launch() {
        ActivityController<WootsUp> controller = Robolectric.buildActivity(WootsUp.class).setup();
        // The first press accepts the EULA, which brings up What's New; the second closes that,
        // after which the app starts its work.
        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        return controller;
    }

    /** Runs the WootService refreshes the app started, as Android would. */
    private void runStartedRefreshes() {
        Intent intent;
        // Drains every started service intent, skipping those for other services.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(WootService.class.getName())) {
                // onHandleIntent is called directly on this thread, so the refresh has finished
                // before idle runs what it queued on the main looper.
                Robolectric.buildService(WootService.class, intent).create().get().onHandleIntent(intent);
                idle();
            }
        }
    }

    /**
     * Builds one event with a single offer whose id is the event id plus -1 and whose Items are
     * the given prices; event("w2", ..., "Yak bell", ...) yields offer w2-1, the one
     * aDetailStateIntentOpensThatOffer selects.
     */
    private static String event(String id, String start, String end, String offerTitle, String prices) {
        return "{\"Id\":\"" + id + "\",\"Type\":\"Daily\",\"StartDate\":\"" + start + "\",\"EndDate\":\"" + end
                + "\",\"Offers\":[{\"Id\":\"" + id + "-1\",\"Title\":\"" + offerTitle + "\",\"Items\":[" + prices + "]}]}";
    }

    private void writeSite(String site, String... events) {
        String json = "[" + String.join(",", events) + "]";
        Scene scene = FeedParser.parseJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), site, "test", null);
        // Each call replaces the stored data of that site with the events given.
        WootUtils.writeSite(app, scene);
    }

    private static List<String> rows(WootsUp activity, int viewId) {
        ListView list = (ListView) activity.findViewById(R.id.offerList);
        List<String> texts = new ArrayList<>();
        // Reads through the adapter rather than laid-out children, so every row counts regardless
        // of screen size; passing no convertView inflates a fresh row each time.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(viewId)).getText().toString());
        }
        return texts;
    }

    private static DetailFrag detail(WootsUp activity) {
        // Null when no detail fragment is shown, as after Back.
        return (DetailFrag) activity.getSupportFragmentManager().findFragmentById(R.id.detailContainer);
    }

    private static void search(ActivityController<WootsUp> controller, String query) {
        // Delivers a search intent to the running activity through newIntent, as the search box
        // would.
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query));
        idle();
    }

    // Issue 2's start: the EULA first blocks everything, then the app's own refresh fills the list.
    @Test
    public void behindTheEulaListsTheOffersOfARefreshedSite() throws Exception {
        serveFeeds();
        // Built without pressing any dialog: while the EULA shows, no service may start and the
        // list stays empty.
        ActivityController<WootsUp> controller = Robolectric.buildActivity(WootsUp.class).setup();
        assertNull(shadowOf(app).peekNextStartedService());
        assertTrue(rows(controller.get(), R.id.offerTitle).isEmpty());

        press(DialogInterface.BUTTON_POSITIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        // The two presses start the app's refresh, which fetches from the served feeds.
        runStartedRefreshes();

        assertEquals(Arrays.asList("Stainless Steel Chef Knife Set", "Cast Iron Grill Pan",
                "Bluetooth Headphones for $19.99", "Memory Foam Pillow 2-Pack"), rows(controller.get(), R.id.offerTitle));
    }

    // Job 1: EULA, then What's New, then the alarm, a refresh that shows, and cleared notifications.
    @Test
    public void firstRunStartsOnlyAfterEulaAndWhatsNew() {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Posted before launch so the test can see that finishing the first-run dialogs clears it.
        notifications.notify(1, new Notification.Builder(app).setSmallIcon(android.R.drawable.ic_dialog_info).build());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);

        WootsUp activity = Robolectric.buildActivity(WootsUp.class).setup().get();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle().toString());
        press(DialogInterface.BUTTON_POSITIVE);

        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        // While What's New still shows, no service, alarm or notification change may have happened
        // yet.
        assertTrue(whatsNew != eula && whatsNew.isShowing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(1, shadowOf(notifications).size());

        press(DialogInterface.BUTTON_POSITIVE);
        // Only What's New's OK starts the refresh service, sets the alarm and clears the
        // notification.
        assertEquals(WootService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());

        // WootService announces a running refresh with this broadcast; its end (wootItemIntent)
        // clears the sign again.
        app.sendBroadcast(new Intent(app.getString(R.string.wootRefreshIntent)));
        idle();
        assertEquals(app.getString(R.string.refreshing), activity.getSupportActionBar().getSubtitle());
        app.sendBroadcast(new Intent(app.getString(R.string.wootItemIntent)));
        idle();
        assertNull(activity.getSupportActionBar().getSubtitle());
    }

    // Job 1: Refuse closes the app with nothing started.
    @Test
    public void refusingTheEulaClosesTheAppWithNothingStarted() {
        WootsUp activity = Robolectric.buildActivity(WootsUp.class).setup().get();
        // The EULA's negative button is Refuse.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());
    }

    // Job 1: accepted EULA and seen What's New are kept, so a later launch starts at once.
    @Test
    public void laterLaunchStartsWithoutDialogs() {
        launch();
        // Cleared so the later assertion sees only a service started by the second launch.
        shadowOf(app).clearStartedServices();
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();

        Robolectric.buildActivity(WootsUp.class).setup();
        // The latest dialog is still the one from the first launch, so the second showed none.
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    // Job 1: What's New closed with Back starts the app all the same, and shows again next launch.
    @Test
    public void whatsNewClosedWithBackStillStarts() {
        Robolectric.buildActivity(WootsUp.class).setup();
        press(DialogInterface.BUTTON_POSITIVE);
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        // Back cancels What's New without any button click, yet the app must still start.
        whatsNew.onBackPressed();
        idle();
        assertFalse(whatsNew.isShowing());
        assertNotNull(shadowOf(app).getNextStartedService());

        Robolectric.buildActivity(WootsUp.class).setup();
        // A newer dialog means What's New closed with Back did not count as seen.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != whatsNew);
    }

    // Job 2: enabled sites in site order, sorted by sortType, rows complete; reloads on wootItemIntent
    // and on return to the screen.
    @Test
    public void listsEnabledSitesInOrderSortedAndReloads() {
        String end = "2099-12-31T06:00:00Z";
        // woot's offer has items at 9.99 and 5, so its price shows as the range $5.00-$9.99.
        writeSite("woot", event("w1", "2026-01-02T06:00:00Z", end, "Zebra lamp",
                "{\"Id\":\"a\",\"SalePrice\":9.99},{\"Id\":\"b\",\"SalePrice\":5}"));
        writeSite("electronics", event("e1", "2026-01-03T06:00:00Z", "2098-12-31T06:00:00Z", "Apple cable",
                "{\"Id\":\"c\",\"SalePrice\":3}"));
        writeSite("home", event("h1", "2026-01-01T06:00:00Z", end, "Home rug", "{\"Id\":\"d\",\"SalePrice\":7}"));
        // home is disabled and siteOrder lists electronics before woot; the site sort keeps that
        // order, giving Apple cable then Zebra lamp.
        prefs().edit().putBoolean("home" + app.getString(R.string.siteEnableKeySuffix), false)
                .putString(app.getString(R.string.siteOrder), "electronics,woot")
                .putString(app.getString(R.string.sortType), "site").commit();

        ActivityController<WootsUp> controller = launch();
        WootsUp activity = controller.get();
        assertEquals(Arrays.asList("Apple cable", "Zebra lamp"), rows(activity, R.id.offerTitle));
        assertEquals(Arrays.asList("Electronics!", "Woot!"), rows(activity, R.id.offerSite));
        assertEquals(Arrays.asList("$3.00", "$5.00-$9.99"), rows(activity, R.id.offerPrice));
        assertTrue(rows(activity, R.id.offerEnd).get(0).startsWith("Ends "));

        // Another sort and a new site's data show after the refresh-end broadcast.
        writeSite("woot.plus", event("p1", "2026-01-01T06:00:00Z", "2097-12-31T06:00:00Z", "Mango tray",
                "{\"Id\":\"e\",\"SalePrice\":4}"));
        // End-date sort: woot.plus ends in 2097, electronics in 2098 and woot in 2099, so Mango
        // tray, Apple cable, Zebra lamp.
        prefs().edit().putString(app.getString(R.string.sortType), "end date").commit();
        app.sendBroadcast(new Intent(app.getString(R.string.wootItemIntent)));
        idle();
        assertEquals(Arrays.asList("Mango tray", "Apple cable", "Zebra lamp"), rows(activity, R.id.offerTitle));

        // Back from the settings with the default sort (start date).
        controller.pause().stop();
        // Removing sortType falls back to start date: woot.plus starts 01-01, woot 01-02 and
        // electronics 01-03, so Mango tray, Zebra lamp, Apple cable.
        prefs().edit().remove(app.getString(R.string.sortType)).commit();
        // Coming back to the screen must reload the list with the changed sort.
        controller.restart().start().resume();
        assertEquals(Arrays.asList("Mango tray", "Zebra lamp", "Apple cable"), rows(activity, R.id.offerTitle));
    }

    // Job 3: a tapped row shows in DetailFrag; back returns to the list.
    @Test
    public void tappingARowShowsThatOffer() {
        writeSite("woot", event("w1", "2026-01-01T06:00:00Z", "2099-12-31T06:00:00Z", "Zebra lamp",
                "{\"Id\":\"a\",\"SalePrice\":5}"));
        WootsUp activity = launch().get();
        ListView list = (ListView) activity.findViewById(R.id.offerList);
        // No row view is passed, so the offer is chosen by position alone.
        list.performItemClick(null, 0, 0);
        idle();

        DetailFrag detail = detail(activity);
        assertEquals("woot", detail.getSelection().getText());
        assertEquals("Zebra lamp", detail.getSelection().getMonster().getTitle());
        assertTrue(((TextView) detail.getView().findViewById(R.id.titleText)).getText().toString().startsWith("Zebra lamp"));
        // The detail takes the list's place: the list is hidden while the fragment shows.
        assertEquals(View.GONE, list.getVisibility());

        activity.onBackPressed();
        idle();
        // After Back the detail fragment is gone and the list is visible again.
        assertNull(detail(activity));
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    // Job 3: an intent carrying a DetailState (widget, notification) opens that offer.
    @Test
    public void aDetailStateIntentOpensThatOffer() {
        String end = "2099-12-31T06:00:00Z";
        writeSite("woot", event("w1", "2026-01-01T06:00:00Z", end, "Zebra lamp", "{\"Id\":\"a\",\"SalePrice\":5}"),
                event("w2", "2026-01-01T06:00:00Z", end, "Yak bell", "{\"Id\":\"b\",\"SalePrice\":6}"));
        ActivityController<WootsUp> controller = launch();
        // The DetailState names site woot, event w2 and offer w2-1, so the second event's offer
        // must be chosen, not the first.
        controller.newIntent(new Intent(app, WootsUp.class)
                .putExtra(app.getString(R.string.detailStateKey), DetailState.create("woot", "w2", "w2-1")));
        idle();
        assertEquals("Yak bell", detail(controller.get()).getSelection().getMonster().getTitle());
    }

    // Job 4: search lists the matches and saves the query; no match says so; empty does nothing.
    @Test
    public void searchListsMatchesAndSaysWhenNoneMatch() throws Exception {
        serveFeeds();
        ActivityController<WootsUp> controller = launch();
        runStartedRefreshes();

        // Of the served offers only the headphones one matches this query.
        search(controller, "headphones");
        List<String> found = Collections.singletonList("Bluetooth Headphones for $19.99");
        assertEquals(found, rows(controller.get(), R.id.offerTitle));
        assertTrue(savedQueries().contains("headphones"));

        // No match shows the noSearchMatch toast and leaves the previous result list in place.
        search(controller, "zeppelin");
        assertEquals(app.getString(R.string.noSearchMatch, "zeppelin"), ShadowToast.getTextOfLatestToast());
        assertEquals(found, rows(controller.get(), R.id.offerTitle));

        // A blank query shows no toast, so the count stays at the one from zeppelin, and it is not
        // saved.
        search(controller, " ");
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(savedQueries().contains(" "));
    }

    /** The recent queries of the suggestion provider (saved on a background thread). */
    private List<String> savedQueries() throws InterruptedException {
        List<String> queries = new ArrayList<>();
        // Polls up to 50 times, 100 ms apart, about five seconds in all, and stops as soon as the
        // provider returns any query.
        for (int tries = 0; tries < 50 && queries.isEmpty(); tries++) {
            Thread.sleep(100);
            // Each row of the recent-query provider's suggestions table holds one saved search in
            // its query column.
            Cursor cursor = app.getContentResolver().query(
                    Uri.parse("content://com.calmebex.wootsup.OffersSearchSuggestionProvider/suggestions"),
                    null, null, null, null);
            while (cursor.moveToNext()) {
                queries.add(cursor.getString(cursor.getColumnIndexOrThrow("query")));
            }
            cursor.close();
        }
        return queries;
    }

    // Job 5: the product match list; a row's search button runs that search; none says so.
    @Test
    public void productMatchesRunTheirSearch() throws Exception {
        serveFeeds();
        WootsUp activity = launch().get();
        runStartedRefreshes();

        // With no match list set, the menu item shows only a toast.
        shadowOf(activity).clickMenuItem(R.id.menuProductMatches);
        assertEquals(app.getString(R.string.noProductMatches), ShadowToast.getTextOfLatestToast());

        // Entries are separated by newlines, giving two rows: headphones, then knife.
        prefs().edit().putString(app.getString(R.string.productMatchListKey), "headphones\nknife").commit();
        shadowOf(activity).clickMenuItem(R.id.menuProductMatches);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView matches = (ListView) shadowOf(dialog).getView();
        assertEquals(2, matches.getAdapter().getCount());
        // Row 1 is knife; its search button closes the dialog and runs that search.
        matches.getAdapter().getView(1, null, matches).findViewById(R.id.matchSearch).performClick();
        idle();

        assertFalse(dialog.isShowing());
        assertEquals(Collections.singletonList("Stainless Steel Chef Knife Set"), rows(activity, R.id.offerTitle));
    }

    // Job 6: refresh, settings, clear cache, feedback and rate from the menu.
    @Test
    public void menuActions() throws Exception {
        serveFeeds();
        WootsUp activity = launch().get();
        runStartedRefreshes();
        // The refresh must have filled the list so that clearing the cache has something to
        // remove.
        assertFalse(rows(activity, R.id.offerTitle).isEmpty());

        shadowOf(activity).clickMenuItem(R.id.menuRefresh);
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(WootService.class.getName(), refresh.getComponent().getClassName());
        assertEquals(0x10, refresh.getIntExtra(app.getString(R.string.serviceFlagsKey), 0)); // every site fetched again

        shadowOf(activity).clickMenuItem(R.id.menuSettings);
        assertEquals(WootPreferences.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.menuClearCache);
        assertTrue(rows(activity, R.id.offerTitle).isEmpty());
        // Clearing the cache removes the stored site data as well as emptying the list.
        assertNull(WootUtils.readSite(app, "woot"));

        // A mail app is registered for mailto SENDTO so the feedback action finds a handler to
        // start.
        ResolveInfo mailApp = new ResolveInfo();
        mailApp.activityInfo = new ActivityInfo();
        mailApp.activityInfo.packageName = "mail";
        mailApp.activityInfo.name = "Mail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mailApp);
        shadowOf(activity).clickMenuItem(R.id.menuFeedback);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(app.getString(R.string.emailSupport), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf(activity).clickMenuItem(R.id.menuRate);
        // Rating opens the store page of the app's own package.
        assertEquals("market://details?id=com.calmebex.wootsup", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
