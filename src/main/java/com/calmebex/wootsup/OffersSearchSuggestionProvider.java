package com.calmebex.wootsup;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent offer searches, saved by the main screen's search and cleared from the settings.
 */
public class OffersSearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    static final String AUTHORITY = "com.calmebex.wootsup.OffersSearchSuggestionProvider";
    /**
     * Stores the query text only. The code that saves searches must use this same authority and
     * mode.
     */
    static final int MODE = DATABASE_MODE_QUERIES;

    public OffersSearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
