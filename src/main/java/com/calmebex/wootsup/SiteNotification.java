package com.calmebex.wootsup;

import java.util.ArrayList;

/**
 * One notification's content: groups of offers, each under a site's display name.
 */
class SiteNotification {
    private String site;
    private ArrayList<NotificationData.NotificationGroup> groups = new ArrayList<NotificationData.NotificationGroup>();

    void setSite(String site) {
        this.site = site;
    }

    /**
     * Groups keep insertion order, which sets the order of names in NotifyTask's title.
     */
    void addGroup(NotificationData.NotificationGroup group) {
        groups.add(group);
    }

    ArrayList<NotificationData.NotificationGroup> getGroups() {
        return groups;
    }
}
