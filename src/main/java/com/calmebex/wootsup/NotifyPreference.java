/*
 * Multi-select preference for one site whose summary shows the notification choices saved in the
 * default shared preferences under the site's base name followed by the notifySet string. The
 * summary is rebuilt when the preference is created and again whenever the dialog closes with a
 * positive result.
 */
package com.calmebex.wootsup;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.MultiSelectListPreference;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

class NotifyPreference extends MultiSelectListPreference {

    private WootSiteData site;

    NotifyPreference(Context context, WootSiteData site) {
        super(context);

        this.site = site;
        updateSummary(this.site);
    }

    @Override protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            updateSummary(site);
        }
    }

    private void updateSummary(WootSiteData site) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        Set<String> notifyPreferenceSet = sharedPreferences.getStringSet(site.getBaseName() + getContext().getString(R.string.notifySet), null);

        ArrayList<String> notifySiteList = new ArrayList<>();
        // With nothing saved yet, the summary shows defaults: the site's name with "!", plus the
        // "+!" form only when the site has a plus URL.
        if (notifyPreferenceSet == null) {
            notifySiteList.add(site.getDisplayName() + "!");
            if (site.plusurl != null) {
                notifySiteList.add(site.getDisplayName() + "+!");
            }
        } else {
            Context context = getContext();
            for (String siteEntry: notifyPreferenceSet) {
                // An entry holding the plus suffix loses that suffix; any other entry loses the
                // site suffix. What is left is the site id used to build the display name.
                boolean isPlus = siteEntry.contains(context.getString(R.string.plusNotifySuffix));
                String siteId = siteEntry.replace(isPlus ? context.getString(R.string.plusNotifySuffix) : context.getString(R.string.siteNotifySuffix), "");
                // The feed's display name carries its mark: "woot" reads "Woot!", "woot.plus" "Woot+!".
                String displayName = WootSiteData.getDisplayName(siteId + (isPlus ? ".plus" : ""));
                notifySiteList.add(displayName);
            }
            // Sorting makes the summary order independent of the set's iteration order.
            Collections.sort(notifySiteList);
        }

        // A saved but empty set, as left when every choice is cleared, shows the "none" string
        // instead.
        if (notifySiteList.size() > 0) {
            setSummary(TextUtils.join(", ", notifySiteList));
        } else {
            setSummary(R.string.none);
        }

    }
}
