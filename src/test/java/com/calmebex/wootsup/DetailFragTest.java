package com.calmebex.wootsup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DetailFragTest {
    private static final String KNIFE = "{'Id':'w1','Title':'Chef Knife Set','Url':'http://127.0.0.1/knife',"
            + "'DiscussionUrl':'http://127.0.0.1/knife/talk','Features':'<p>Eight forged steel knives</p>',"
            + "'Specs':'<p>Blades of 3 to 8 inches</p>','WriteUp':'<p>Sharp things in a box.</p>',"
            + "'SoldOut':false,"
            + "'Items':[{'Id':'i1','SalePrice':49.99},{'Id':'i2','SalePrice':39.99}],"
            + "'Photos':[{'Url':'http://127.0.0.1/k1.png','Width':64,'Height':48,'Tags':['gallery']},"
            + "{'Url':'http://127.0.0.1/k0.png','Width':64,'Height':48,'Tags':['thumbnail']},"
            + "{'Url':'http://127.0.0.1/k2.png','Width':64,'Height':48,'Tags':['Gallery']}]}";
    private static final String LAMP = "{'Id':'w2','Title':'Desk Lamp for $5.00 shipped','Url':'http://127.0.0.1/lamp',"
            + "'WriteUp':'<p>A lamp that lights a desk.</p>','SoldOut':true,'PercentageRemaining':0,"
            + "'Items':[{'Id':'i3','SalePrice':5.0}]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<WootsUp> controller;

    @Before
    public void launch() {
        writeWoot(KNIFE, LAMP);
        controller = AppStart.acceptEula();
    }

    /** Writes the woot Scene that FeedParser builds from a one-event feed of the given offers. */
    private void writeWoot(String... offers) {
        String json = ("[{'Id':'e1','Type':'Daily','Title':'Woot','EndDate':'2099-12-31T06:00:00Z','Offers':["
                + String.join(",", offers) + "]}]").replace('\'', '"');
        WootUtils.writeSite(app, FeedParser.parseJson(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)),
                "woot", "http://127.0.0.1/woot.json", null));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the offer's row in WootsUp's list and returns the detail shown. */
    private View open(String title) {
        ListView list = (ListView) controller.get().findViewById(R.id.offerList);
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(((MonsterValidator) list.getItemAtPosition(i)).getMonster().getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        idle();
        return detail().getView();
    }

    private DetailFrag detail() {
        return (DetailFrag) controller.get().getSupportFragmentManager().findFragmentById(R.id.detailContainer);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String page(View detail, int position) {
        PagerAdapter adapter = ((ViewPager) detail.findViewById(R.id.prodhtmlviewpager)).getAdapter();
        return text(((android.support.v4.app.FragmentStatePagerAdapter) adapter).getItem(position).getView(), R.id.productHtmlText);
    }

    private Intent clicked(View detail, int buttonId) {
        detail.findViewById(buttonId).performClick();
        idle();
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    @Test
    public void detailShowsTitleWithPricePagesAndGallery() {
        View knife = open("Chef Knife Set");
        assertEquals("Chef Knife Set - $39.99-$49.99", text(knife, R.id.titleText));
        TabLayout tabs = knife.findViewById(R.id.detailTabLayout);
        assertEquals(2, tabs.getTabCount());
        assertEquals("Specs", tabs.getTabAt(1).getText());
        assertEquals("Eight forged steel knives", page(knife, 0).trim());
        assertEquals("Blades of 3 to 8 inches", page(knife, 1).trim());
        assertEquals(2, ((RecyclerView) knife.findViewById(R.id.prodimagerecycler)).getAdapter().getItemCount());

        controller.get().onBackPressed();
        View lamp = open("Desk Lamp for $5.00 shipped");
        // The title already holds its price; no specs, so one page, with the write-up for features.
        assertEquals("Desk Lamp for $5.00 shipped", text(lamp, R.id.titleText));
        assertEquals(1, ((TabLayout) lamp.findViewById(R.id.detailTabLayout)).getTabCount());
        assertEquals("A lamp that lights a desk.", page(lamp, 0).trim());
    }

    @Test
    public void buttonsBuyDiscussSearchAndShare() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);

        View knife = open("Chef Knife Set");
        Intent buy = clicked(knife, R.id.iWantOneDetailButton);
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals("http://127.0.0.1/knife", buy.getDataString());
        assertEquals("http://127.0.0.1/knife/talk", clicked(knife, R.id.commentsButton).getDataString());
        Intent share = clicked(knife, R.id.shareDetailButton);
        assertEquals(Intent.ACTION_SENDTO, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Chef Knife Set\n\nhttp://127.0.0.1/knife"));

        controller.get().onBackPressed();
        View lamp = open("Desk Lamp for $5.00 shipped");
        // Sold out: buy is off and dimmed; no discussion: comments is off.
        assertFalse(lamp.findViewById(R.id.iWantOneDetailButton).isEnabled());
        assertEquals(0.26f, lamp.findViewById(R.id.iWantOneDetailButton).getAlpha(), 0.001f);
        assertFalse(lamp.findViewById(R.id.commentsButton).isEnabled());
        Intent search = clicked(lamp, R.id.webSearchButton);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        assertEquals("Desk Lamp", search.getStringExtra(SearchManager.QUERY));
    }

    // A truncated page (a damaged cache file) reads as far as it goes instead of hanging.
    @Test
    public void aTruncatedPageEnds() throws Exception {
        byte[] page = WootUtils.compress("<p>Eight forged steel knives</p>");
        Thread read = new Thread(() -> WootUtils.decompress(ByteBuffer.wrap(page, 0, page.length / 2)));
        read.setDaemon(true);
        read.start();
        read.join(5000);
        assertFalse(read.isAlive());
    }

    @Test
    public void tappingAGalleryImageOpensTheViewerAtIt() {
        View knife = open("Chef Knife Set");
        RecyclerView gallery = knife.findViewById(R.id.prodimagerecycler);
        gallery.getChildAt(1).findViewById(R.id.productImageTouch).performClick();
        idle();

        ProductImageDialog dialog = (ProductImageDialog) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, dialog.getDialog().getWindow().getAttributes().height);
        View viewer = dialog.getView();
        ViewPager pager = viewer.findViewById(R.id.prodimagedialogpager);
        CirclePageIndicator indicator = viewer.findViewById(R.id.circlepageindicator);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("http://127.0.0.1/k2.png", shownUrl(dialog));
        assertEquals(1, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));
        assertNotEquals(Color.WHITE, indicator.getFillColor()); // the current dot shows on the white dialog

        pager.setCurrentItem(0, false);
        idle();
        assertEquals("http://127.0.0.1/k1.png", shownUrl(dialog));
        assertEquals(0, (int) ReflectionHelpers.getField(indicator, "mCurrentPage"));

        viewer.findViewById(R.id.prodimagedialogclose).performClick();
        idle();
        assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    /** The URL of the viewer page the user sees. */
    private String shownUrl(ProductImageDialog dialog) {
        for (Fragment page : dialog.getChildFragmentManager().getFragments()) {
            if (page != null && page.getUserVisibleHint() && page.getView() != null) {
                return page.getArguments().getString(app.getString(R.string.productImageUrl));
            }
        }
        return null;
    }

    @Test
    public void detailKeepsItsOfferOverResumeAndRecreationOrShowsNothingWhenItIsGone() {
        open("Chef Knife Set");
        // Each resume rebuilds the pages while their views exist.
        controller.pause().stop().start().resume();
        idle();
        assertEquals("Eight forged steel knives", page(detail().getView(), 0).trim());

        controller.recreate();
        idle();
        assertEquals("w1", detail().getSelection().getMonster().getId());
        assertEquals("Chef Knife Set - $39.99-$49.99", text(detail().getView(), R.id.titleText));
        assertEquals("Eight forged steel knives", page(detail().getView(), 0).trim());

        writeWoot(LAMP);
        controller.recreate();
        idle();
        assertNull(detail().getSelection());
        assertEquals("", text(detail().getView(), R.id.titleText));
    }
}
