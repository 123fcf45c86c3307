/*
 * Checks the home-screen widget end to end under Robolectric. setUp stores parsed feed data for
 * four sites, placeWidget builds the widget's list and binds it to the WootWidgetService factory
 * through a hand-made adapter, and rows reads the laid-out rows back as site|title|price strings.
 * The WidgetHost shadow joins the two halves: when the app calls notifyAppWidgetViewDataChanged
 * for the bound list, it runs the reload that placeWidget stored. boundWidget and reload are
 * static, so each placeWidget call replaces what the shadow acts on.
 */
package com.calmebex.wootsup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WootWidgetTest.WidgetHost.class)
public class WootWidgetTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The launcher's side of notifyAppWidgetViewDataChanged (which Robolectric leaves out): the
     * bound widget list asks its factory to reload.
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetHost extends ShadowAppWidgetManager {
        /**
         * Id returned by createWidget in placeWidget; notifications for any other id are ignored.
         */
        static int boundWidget;
        /**
         * Set only by placeWidget, so placeWidget must run before any matching notification
         * arrives.
         */
        static Runnable reload;

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] ids, int viewId) {
            // Only the bound widget's list view reloads; other views or widget ids have no effect.
            if (viewId == R.id.widgetListView && Arrays.stream(ids).anyMatch(id -> id == boundWidget)) {
                reload.run();
            }
        }
    }

    @Before
    public void setUp() {
        // Puts home before woot, which the expected row order of the first test relies on.
        WootSiteData.setSiteOrder(app, new String[] {"home", "woot"});
        // With electronics switched off, its TV offer written below must not reach the widget.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("electronics_enable", false).commit();
        writeSite("woot", offer("w1", "Knife Set", 39.99), offer("w2", "Fork Set", 9.5));
        writeSite("woot.plus", offer("p1", "Lamp", 5));
        writeSite("electronics", offer("e1", "TV", 100));
        writeSite("home", offer("h1", "Rug", 20));
    }

    /** Writes the Scene that FeedParser builds from a one-event feed of the given offers. */
    private void writeSite(String site, String... offers) {
        // Single quotes keep the JSON readable and are turned into double quotes before parsing.
        String json = ("[{'Id':'" + site + "-e','Type':'Daily','Title':'Event','EndDate':'2099-12-31T06:00:00Z','Offers':["
                + String.join(",", offers) + "]}]").replace('\'', '"');
        WootUtils.writeSite(app, FeedParser.parseJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                site, "http://127.0.0.1/" + site + ".json", null));
    }

    /**
     * Builds one offer with a single item priced as given; offer("w2", "Fork Set", 9.5) later
     * shows in the widget as $9.50.
     */
    private static String offer(String id, String title, double price) {
        return "{'Id':'" + id + "','Title':'" + title + "','Url':'http://127.0.0.1/" + id
                + "','Items':[{'Id':'" + id + "i','SalePrice':" + price + "}]}";
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, such as broadcast receivers and dialog clicks,
        // before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Places the widget as a launcher does: the provider's views, and its list bound to the factory
     * of WootWidgetService the way RemoteViewsAdapter binds it (onCreate, onDataSetChanged, rows
     * applied as collection items).
     */
    private ListView placeWidget() {
        ShadowAppWidgetManager manager = shadowOf(AppWidgetManager.getInstance(app));
        // The id is kept so WidgetHost can match later data-change notifications against it.
        WidgetHost.boundWidget = manager.createWidget(WootWidgetProvider.class, R.layout.wootwidgetlayout);
        ListView list = manager.getViewFor(WidgetHost.boundWidget).findViewById(R.id.widgetListView);
        Intent serviceIntent = new Intent(app, WootWidgetService.class);
        // The factory comes from a created WootWidgetService; onCreate and then onDataSetChanged
        // run before the adapter asks for a count, so the rows hold data.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WootWidgetService.class, serviceIntent)
                .create().get().onGetViewFactory(serviceIntent);
        factory.onCreate();
        factory.onDataSetChanged();
        // Plays the part of RemoteViewsAdapter: count, ids and row views all come from the
        // factory.
        BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return factory.getCount();
            }

            public Object getItem(int position) {
                return null;
            }

            public long getItemId(int position) {
                return factory.getItemId(position);
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                RemoteViews row = factory.getViewAt(position);
                ReflectionHelpers.callInstanceMethod(row, "addFlags", ClassParameter.from(int.class, 2));
                return row.apply(parent.getContext(), parent);
            }
        };
        // Replays a launcher's reaction to a data change: the factory reloads first, then the
        // adapter tells the list to rebuild its rows.
        WidgetHost.reload = () -> {
            factory.onDataSetChanged();
            adapter.notifyDataSetChanged();
        };
        list.setAdapter(adapter);
        // Laid out at once so the list has child views before the first rows call.
        layout(list);
        return list;
    }

    private static void layout(View view) {
        // A fixed 480 by 800 area gives the list room for child views of every row; rows reads
        // only child views, so a smaller area could leave rows out.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    private static List<String> rows(ListView list) {
        // Laying out again picks up any adapter change made since the last pass.
        layout(list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Each row becomes site|title|price, for example Woot!|Fork Set|$9.50.
            rows.add(((TextView) row.findViewById(R.id.widgetSite)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.widgetTitle)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.widgetPrice)).getText());
        }
        return rows;
    }

    @Test
    public void widgetListsTheOffersOfTheEnabledSitesInSiteOrder() {
        // electronics is disabled, computers has no data; home was moved before woot.
        assertEquals(Arrays.asList("Home!|Rug|$20.00", "Woot!|Knife Set|$39.99", "Woot!|Fork Set|$9.50",
                "Woot+!|Lamp|$5.00"), rows(placeWidget()));
    }

    @Test
    public void tappingARowOpensWootsUpOnThatOffer() throws Exception {
        ListView list = placeWidget();
        // A new-deal notification of the first site (id 0) leaves the rows' own offers alone.
        FeedServer server = FeedServer.start(new File("stubs/feeds"));
        // The fetch runs on this thread, so the server can be shut down right after it.
        SiteFetchTask fetch = new SiteFetchTask(app, server.url() + "/home.json", "home", null, new SiteResultTracker.ResultCollector(app), 0);
        fetch.run();
        server.shutdown();
        new NotifyTask(app, new SiteFetchTask[] {fetch}, 0, null, 0, null, null, null).run();
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        DetailState notified = (DetailState) shadowOf(notification.contentIntent).getSavedIntent()
                .getSerializableExtra(app.getString(R.string.detailStateKey));
        assertEquals("home", notified.getProducts().get(0).getSiteName());
        // Position 2 is woot's Fork Set: row 0 is home's Rug and row 1 woot's Knife Set.
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WootsUp.class.getName(), started.getComponent().getClassName());
        WootsUp activity = Robolectric.buildActivity(WootsUp.class, started).setup().get();
        // The EULA and then What's New must be accepted before the offer shows; idle lets each
        // click be handled.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DetailFrag detail = (DetailFrag) activity.getSupportFragmentManager().findFragmentById(R.id.detailContainer);
        // The selection is woot's w2, not the home offer the notification named.
        assertEquals("woot", detail.getSelection().getText());
        assertEquals("w2", detail.getSelection().getMonster().getId());
    }

    @Test
    public void widgetReloadsWhenARefreshEndsAndWhenSiteSettingsChange() {
        ListView list = placeWidget();
        // home's data now holds only Mat at 7, but the list keeps showing Rug until a reload.
        writeSite("home", offer("h2", "Mat", 7));
        // What WootService broadcasts when a refresh ends.
        app.sendBroadcast(new Intent(app.getString(R.string.wootItemIntent)));
        idle();
        // Mat leads because home is first in site order.
        assertEquals("Home!|Mat|$7.00", rows(list).get(0));

        // Turning a site off in the settings broadcasts the widget update.
        WootPreferences prefs = Robolectric.buildActivity(WootPreferences.class).setup().get();
        // Clicking the home_enable preference switches home off.
        prefs.findPreference("home_enable").performClick(prefs.getPreferenceScreen());
        idle();
        assertEquals(Arrays.asList("Woot!|Knife Set|$39.99", "Woot!|Fork Set|$9.50", "Woot+!|Lamp|$5.00"), rows(list));
    }
}
