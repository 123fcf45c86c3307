package com.calmebex.wootsup;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Collects the scenes of one refresh for a single index flush, and finds the product-match queries
 * that hit a site.
 */
class SiteResultTracker {

    static class ResultCollector {
        private Context context;
        private ArrayList<Scene> scenes = new ArrayList<Scene>();
        /**
         * Sites whose index entries flush deletes.
         */
        private ArrayList<String> skipped = new ArrayList<String>();

        ResultCollector(Context context) {
            this.context = context;
        }

        /** Called by the fetch tasks from the pool's threads. */
        synchronized void addScene(Scene scene) {
            scenes.add(scene);
        }

        synchronized void addSkipped(String site) {
            skipped.add(site);
        }

        /**
         * Writes and indexes every collected scene and drops the skipped sites from the index, all
         * with one Indexer.
         */
        synchronized void flush() {
            SiteIndex.Indexer indexer = new SiteIndex.Indexer(context);
            for (Scene scene : scenes)
                WootUtils.indexSite(context, scene, indexer);
            for (String site : skipped)
                indexer.deleteSite(site);
            indexer.close();
        }
    }

    /**
     * For a base site (e.g. "woot"), its feeds' display names (e.g. "Woot!", "Woot+!") -> the
     * product-match queries the index finds in them; null when there are none.
     */
    static HashMap<String, ArrayList<String>> getSearchResults(Context context, String site) {
        String[] queries = WootUtils.getProductMatchList(context);
        if (queries == null)
            return null;

        HashMap<String, ArrayList<String>> results = new HashMap<String, ArrayList<String>>();
        for (String query : queries) {
            HashMap<String, ArrayList<String>> found = SiteIndex.search(context, query);
            if (found == null)
                continue;
            for (String foundSite : found.keySet()) {
                // Keeps every feed of the asked base site, for example both "woot" and "woot.plus"
                // for "woot".
                if (!WootSiteData.getBaseName(foundSite).equals(site))
                    continue;
                String altname = WootSiteData.getDisplayName(foundSite);
                // Queries hitting the same feed share its list, in the order of the product match
                // list.
                if (!results.containsKey(altname))
                    results.put(altname, new ArrayList<String>());
                results.get(altname).add(query);
            }
        }
        // Returns null instead of an empty map, so a caller needs only a null check.
        return results.isEmpty() ? null : results;
    }
}
