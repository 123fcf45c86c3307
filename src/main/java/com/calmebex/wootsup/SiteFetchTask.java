package com.calmebex.wootsup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import logging.debug.AppLog;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one site's feed on WootService's pool, parses it into a Scene and hands the Scene to the
 * collector. Flag 2 ignores the saved ETag, flag 4 reports the site as changed (every offer new).
 */
class SiteFetchTask implements Runnable {

    /**
     * Holds the display name and the scene, which is either freshly parsed or, on a 304, the
     * cached one.
     */
    static class FetchResult {
        private String altname;
        private Scene scene;

        FetchResult(String altname, Scene scene) {
            this.altname = altname;
            this.scene = scene;
        }

        String getAltname() {
            return altname;
        }

        Scene getScene() {
            return scene;
        }
    }

    /**
     * An offer that the old scene did not have, with the product-match queries it matches.
     */
    static class ChangeEntry {
        private Monster item;
        private HashMap<String, String> matches = new HashMap<String, String>();

        ChangeEntry(Monster item) {
            this.item = item;
        }

        Monster getItem() {
            return item;
        }

        /** Query -> the offer's id. */
        HashMap<String, String> getMatches() {
            return matches;
        }
    }

    private Context context;
    private String url;
    private String site;
    private SiteUpdateHelper.UpdateResult updateResult;
    private SiteResultTracker.ResultCollector collector;
    private int flags;
    private OkHttpClient client;

    /**
     * Stays 0 when the request throws an IOException before a response arrives.
     */
    private int responseCode;
    private FetchResult result;
    private boolean changed;
    private ArrayList<ChangeEntry> changeSet;
    /**
     * Ids of offers that are new in this fetch. findMatch reports only these.
     */
    private HashSet<String> newIds = new HashSet<String>();
    private boolean matchesFound;

    SiteFetchTask(Context context, String url, String site, SiteUpdateHelper.UpdateResult updateResult,
                  SiteResultTracker.ResultCollector collector, int flags) {
        this.context = context;
        this.url = url;
        this.site = site;
        this.updateResult = updateResult;
        this.collector = collector;
        this.flags = flags;
        // Taken here, on WootService's thread: HttpClientProvider's first call must not race.
        this.client = HttpClientProvider.getClient(context);
    }

    @Override
    public void run() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String feedHost = prefs.getString(context.getString(R.string.feedHostKey), null);
        // A non-empty feed host replaces the given url. For example, host "h" and site "woot" give
        // "h/woot.json".
        if (feedHost != null && feedHost.length() > 0)
            url = feedHost + "/" + site + ".json";

        String etagKey = site + "_etag";
        Scene oldScene = WootUtils.readSite(context, site);

        Request.Builder requestBuilder = new Request.Builder().url(url);
        // Without the old scene a 304 would leave the site with no data, so the ETag is sent only
        // when the cache file is there.
        String etag = prefs.getString(etagKey, null);
        if ((flags & 2) == 0 && etag != null && oldScene != null)
            requestBuilder.header("If-None-Match", etag);

        AppLog.debug("SiteFetchTask %s %s%s", site, url, updateResult != null ? " update " + updateResult.getSite() : "");

        Response response = null;
        try {
            response = client.newCall(requestBuilder.build()).execute();
            responseCode = response.code();
            // 304 (asked only with the old scene): the old scene is current and stays the result.
            Scene scene = (responseCode == 304) ? oldScene : null;
            // Any other status, such as 404 or 500, ends the run with result null, so hasChanged
            // is false and the saved ETag is kept.
            if (scene == null && responseCode != 200)
                return;

            // A parse exception is logged and then handled like no data, below.
            try {
                if (scene == null)
                    scene = FeedParser.parseJson(response.body().byteStream(), site, url, oldScene);
            } catch (RuntimeException e) {
                AppLog.error("SiteFetchTask parse " + site + " " + e);
            }
            if (scene == null)
                return;

            // A feed that brings no offers has nothing to notify of.
            boolean hasOffers = false;
            for (int i = 0; i < scene.getEventsLength(); i++)
                hasOffers |= scene.getEvents(i).offersLength() > 0;
            // Changed if flag 4 forces it, if there was no cached scene, or if
            // FeedParser.hasSuffix finds the new id digest missing from the old scene.
            changed = hasOffers && (((flags & 4) != 0) || (oldScene == null) || !FeedParser.hasSuffix(oldScene, scene.getIdDigest()));
            // Flag 4 passes no old scene, so every offer with an id counts as new.
            changeSet = findChanges((flags & 4) != 0 ? null : oldScene, scene);
            result = new FetchResult(WootSiteData.getDisplayName(site), scene);
            // A 304's scene is already written and indexed.
            if (scene != oldScene)
                collector.addScene(scene);

            // Reached only with a scene in hand, so a failed or unparsed fetch never stores a new
            // ETag.
            String newEtag = response.header("ETag");
            if (newEtag != null)
                prefs.edit().putString(etagKey, newEtag).apply();
        } catch (IOException e) {
            AppLog.error("SiteFetchTask " + site + " " + e);
        } finally {
            // Runs on the early returns too, so the response body is always released.
            if (response != null)
                response.close();
        }
    }

    /**
     * One entry per offer of the new scene whose id the old scene lacks (every offer when there is
     * no old scene).
     */
    private ArrayList<ChangeEntry> findChanges(Scene oldScene, Scene scene) {
        // Offers with a null id are never counted as new.
        HashSet<String> oldIds = new HashSet<String>();
        if (oldScene != null) {
            for (int i = 0; i < oldScene.getEventsLength(); i++) {
                ProductTable event = oldScene.getEvents(i);
                for (int j = 0; j < event.offersLength(); j++)
                    oldIds.add(event.offers(j).getId());
            }
        }

        ArrayList<ChangeEntry> changes = new ArrayList<ChangeEntry>();
        for (int i = 0; i < scene.getEventsLength(); i++) {
            ProductTable event = scene.getEvents(i);
            for (int j = 0; j < event.offersLength(); j++) {
                Monster offer = event.offers(j);
                if (offer.getId() != null && !oldIds.contains(offer.getId())) {
                    changes.add(new ChangeEntry(offer));
                    newIds.add(offer.getId());
                }
            }
        }
        return changes;
    }

    int getResponseCode() {
        return responseCode;
    }

    FetchResult getResult() {
        return result;
    }

    boolean hasChanged() {
        return (result != null) && changed;
    }

    /**
     * The product-match queries of each entry are looked up on the first call, which WootService
     * makes after the collector's flush has indexed the new scenes.
     */
    ArrayList<ChangeEntry> getChangeSet() {
        // matchesFound limits the index lookups to the first call. Later calls return the same
        // entries unchanged.
        if (changeSet != null && !matchesFound) {
            matchesFound = true;
            String[] queries = WootUtils.getProductMatchList(context);
            if (queries != null) {
                for (String query : queries) {
                    HashMap<String, ArrayList<String>> found = SiteIndex.search(context, query);
                    // found maps a site name to the matching offer ids. Queries with no hit on
                    // this site are skipped.
                    if (found == null || found.get(site) == null)
                        continue;
                    for (ChangeEntry ce : changeSet) {
                        if (found.get(site).contains(ce.getItem().getId()))
                            ce.getMatches().put(query, ce.getItem().getId());
                    }
                }
            }
        }
        return changeSet;
    }

    /**
     * [offer url, offer title] of the first new offer of this site that the index finds for the
     * query, or null.
     */
    ArrayList<String> findMatch(String query) {
        // No result means the fetch, parse or status check failed, so there is no scene to search.
        if (result == null)
            return null;

        HashMap<String, ArrayList<String>> found = SiteIndex.search(context, query);
        if (found == null || found.get(site) == null)
            return null;

        // Ids the index has from earlier fetches are ignored. Only offers new in this fetch can
        // match.
        for (String id : found.get(site)) {
            if (!newIds.contains(id))
                continue;
            MonsterValidator match = FeedParser.findOfferMatch(result.getScene(), id);
            if (match != null) {
                ArrayList<String> urlTitle = new ArrayList<String>();
                urlTitle.add(match.getMonster().getUrl());
                urlTitle.add(match.getMonster().getTitle());
                return urlTitle;
            }
        }
        return null;
    }
}
