package com.calmebex.wootsup;

import java.util.ArrayList;

class NotificationData {

    /**
     * The offers of one site feed, under its display name.
     */
    static class NotificationGroup {
        /**
         * The site's display name, which NotifyTask joins into the notification title.
         */
        private String altname;
        private boolean flag;
        private ArrayList<NotificationItem> items = new ArrayList<NotificationItem>();

        NotificationGroup(String altname, boolean flag) {
            this.altname = altname;
            this.flag = flag;
        }

        String getAltname() {
            return altname;
        }

        void addItem(NotificationItem item) {
            items.add(item);
        }

        ArrayList<NotificationItem> getItems() {
            return items;
        }
    }

    /**
     * An offer by its url, with its altnames: the queries it matched, or for a product match the
     * offer titles.
     */
    static class NotificationItem {
        private String url;
        /**
         * Stays null until setAltnames is called, and NotifyTask then adds no titles for an item
         * whose offer is not found.
         */
        private ArrayList<String> altnames;

        NotificationItem(String url) {
            this.url = url;
        }

        String getUrl() {
            return url;
        }

        void setAltnames(ArrayList<String> altnames) {
            this.altnames = altnames;
        }

        ArrayList<String> getAltnames() {
            return altnames;
        }
    }
}
