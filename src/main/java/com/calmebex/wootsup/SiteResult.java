/*
 * A serializable DetailState that carries a result's title, site name and URL.
 */
package com.calmebex.wootsup;

import java.io.Serializable;

class SiteResult extends DetailState implements Serializable {

    private String title;
    private String siteName;
    private String url;

    void setTitle(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }

    void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    String getSiteName() {
        return siteName;
    }

    String getUrl() {
        return url;
    }

}
