/*
 * Loads site definitions once from a bundled JSON asset into static caches and returns them in a
 * user-chosen order. getSiteOrder loads the data and, on first use, stores a default
 * comma-separated order. getSiteData relies on that load happening first. A display-name map built
 * during loading serves lookups by base name, site name or plus name.
 */
package com.calmebex.wootsup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calmebex.whatsnew.AssetReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import logging.debug.AppLog;

/**
 * Fields are filled by Gson from the asset; plusurl is null for sites without a plus feed.
 */
class WootSiteData {
    String site;
    String displayname;
    String url;
    String plusurl;

    /**
     * Static caches shared by all callers; they stay null until a load succeeds.
     */
    private static WootSiteData[] mSiteData = null;
    private static HashMap<String, String> mSiteDisplayName = null;

    /**
     * Returns the text before the first dot: "abc.plus" gives "abc".
     */
    static String getBaseName(String site) {
        return site.split("\\.")[0];
    }

    String getBaseName() {
        // Get the unqualified site name
        return getBaseName(site);
    }

    // Get the user friendly site name
    String getDisplayName() {
        return (displayname != null) ? displayname : getBaseName();
    }

    /**
     * Returns the name unchanged until data is loaded, and null afterwards for unknown names.
     */
    static String getDisplayName(String site) {
        return mSiteDisplayName != null ? mSiteDisplayName.get(site) : site;
    }

    private static String[] getSiteOrder(Context ctx) {
        loadSiteData(ctx);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        String siteOrder = prefs.getString(ctx.getString(R.string.siteOrder), null);

        // The first call stores every site in asset order, for example "a,b,c".
        if (siteOrder == null) {
            StringBuilder sb = new StringBuilder();

            for (WootSiteData wsd : mSiteData) {
                sb.append(wsd.site);
                sb.append(",");
            }

            // Drops the trailing comma.
            sb.setLength(sb.length() - 1);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString(ctx.getString(R.string.siteOrder), sb.toString());
            siteOrder = sb.toString();
            edit.commit();
        }

        return TextUtils.split(siteOrder, ",");
    }

    static void setSiteOrder(Context ctx, String[] siteOrderArray) {
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
        if (siteOrderArray != null) {
            StringBuilder sb = new StringBuilder();
            for (String site : siteOrderArray) {
                sb.append(site);
                sb.append(",");
            }
            sb.setLength(sb.length() - 1);
            edit.putString(ctx.getString(R.string.siteOrder), sb.toString());
        } else {
            edit.remove(ctx.getString(R.string.siteOrder));
        }
        edit.commit();
    }

    private static void loadSiteData(Context ctx) {
        if (mSiteData == null) {
            try {
                String jsonStr = AssetReader.readAsset(ctx, "wootsites.json");
                mSiteData = new Gson().fromJson(jsonStr, WootSiteData[].class);
                mSiteDisplayName = new HashMap<String, String>();
                for (WootSiteData wsd : mSiteData) {
                    // With site "abc" named "Abc", the keys map to "Abc", "Abc!" and "Abc+!"; a
                    // site with no dot overwrites its base entry with the "!" form.
                    mSiteDisplayName.put(wsd.getBaseName(), wsd.getDisplayName());
                    mSiteDisplayName.put(wsd.site, wsd.getDisplayName() + "!");
                    mSiteDisplayName.put(wsd.site + ".plus", wsd.getDisplayName() + "+!");
                }
            } catch (Exception ex) {
                // Exceptions from reading or parsing are only logged.
                AppLog.log("getSiteData " + ex.getMessage());
            }
        }
    }

    static WootSiteData[] getSiteData(Context ctx) {
        // Called first because it loads mSiteData.
        String[] preferredOrder = getSiteOrder(ctx);
        LinkedHashMap<String, WootSiteData> orderMap = new LinkedHashMap<String, WootSiteData>();

        for (WootSiteData wsd : mSiteData) {
            orderMap.put(wsd.site, wsd);
        }

        ArrayList<WootSiteData> orderedSites = new ArrayList<WootSiteData>();

        // Listed sites come first in the stored order, and unknown names are ignored; removing
        // each one found means a duplicate in the list is added only once.
        for (String site : preferredOrder) {
            WootSiteData wsd = orderMap.get(site);
            if (wsd != null) {
                orderedSites.add(wsd);
                orderMap.remove(site);
            }
        }

        // Sites missing from the stored order follow in asset order, because LinkedHashMap keeps
        // insertion order: order "c,a" with sites a, b, c gives c, a, b.
        orderedSites.addAll(orderMap.values());
        return orderedSites.toArray(new WootSiteData[orderedSites.size()]);
    }
}
