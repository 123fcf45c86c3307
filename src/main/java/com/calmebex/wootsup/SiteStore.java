package com.calmebex.wootsup;

import android.content.Context;

import java.util.ArrayList;

/**
 * What is left of the site store: the sites whose product matches are searched, and the wake lock
 * a daily-alarm run holds.
 */
class SiteStore {

    /**
     * The enabled sites by base name (e.g. "woot", covering "woot" and "woot.plus"), in site order;
     * null when the product match list is empty.
     */
    static String[] getSearchSites(Context context) {
        if (WootUtils.getProductMatchList(context) == null)
            return null;

        WootSiteData[] siteData = WootSiteData.getSiteData(context);
        boolean[] enabled = WootUtils.getSiteEnabled(context);
        ArrayList<String> sites = new ArrayList<String>();
        for (int i = 0; i < siteData.length; i++) {
            // enabled[i] belongs to siteData[i], so both arrays must be indexed in the same site
            // order.
            if (enabled[i])
                sites.add(siteData[i].getBaseName());
        }
        // Passing a zero-length array makes toArray allocate one of the right size.
        return sites.toArray(new String[0]);
    }

    /**
     * Releases the hold WootAlarmReceiver took for a daily-alarm run.
     */
    static void releaseWakeLock(Context context) {
        // Must follow a holdWakeLock(context, true) from the daily alarm, or there is no hold to
        // release.
        WootSpeechService.holdWakeLock(context, false);
    }
}
