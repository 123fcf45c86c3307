package com.calmebex.wootsup;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The offer a screen shows, as site, event id and item ids, so it can be found again in the site's
 * Scene after a restart or from an intent.
 */
class DetailState implements Serializable {
    /**
     * Each level is a list so a state can hold several products, though create fills exactly one
     * entry at each level.
     */
    private ArrayList<SavedProduct> products = new ArrayList<>();

    ArrayList<SavedProduct> getProducts() {
        return products;
    }

    /**
     * Builds a state with one product, one variant and one item, as used by notifications and
     * widget rows to open a single offer.
     */
    static DetailState create(String site, String eventId, String itemId) {
        SavedVariant variant = new SavedVariant();
        variant.eventId = eventId;
        variant.itemIds.add(itemId);
        SavedProduct product = new SavedProduct();
        product.siteName = site;
        product.variants.add(variant);
        DetailState state = new DetailState();
        state.products.add(product);
        return state;
    }

    static class SavedProduct implements Serializable {
        private String siteName;
        private ArrayList<SavedVariant> variants = new ArrayList<>();

        String getSiteName() {
            return siteName;
        }

        ArrayList<SavedVariant> getVariants() {
            return variants;
        }
    }

    static class SavedVariant implements Serializable {
        private String eventId;
        private ArrayList<String> itemIds = new ArrayList<>();

        String getEventId() {
            return eventId;
        }

        ArrayList<String> getItemIds() {
            return itemIds;
        }
    }
}
