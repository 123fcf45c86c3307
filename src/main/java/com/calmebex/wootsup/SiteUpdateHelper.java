package com.calmebex.wootsup;

import java.util.Arrays;
import java.util.List;

/**
 * Reads the push message: a comma or space separated list of the site names (e.g. "woot",
 * "woot.plus") whose feeds have been updated.
 */
class SiteUpdateHelper {

    static class UpdateResult {
        private String site;

        UpdateResult(String site) {
            this.site = site;
        }

        String getSite() {
            return site;
        }
    }

    /**
     * One entry per site, non-null for the sites the message names; all null without a message.
     */
    UpdateResult[] getUpdateResults(String[] sites, String cloudMessage) {
        UpdateResult[] results = new UpdateResult[sites.length];
        if (cloudMessage == null)
            return results;

        // Trimmed first so leading or trailing spaces give no empty name. For example, " woot,
        // woot.plus " gives [woot, woot.plus].
        List<String> named = Arrays.asList(cloudMessage.trim().split("[,\\s]+"));
        for (int i = 0; i < sites.length; i++) {
            // Exact, case-sensitive match, so a name absent from sites is ignored.
            if (named.contains(sites[i]))
                results[i] = new UpdateResult(sites[i]);
        }
        return results;
    }
}
