/*
 * Supplies the home-screen widget's rows. onDataSetChanged reloads the offer list, getCount and
 * getViewAt read it, and each row carries a fill-in intent with a DetailState so that a tap opens
 * that offer.
 */
package com.calmebex.wootsup;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

import logging.debug.AppLog;

/**
 * The widget's list: the offers of the enabled sites' cached Scenes, in site order.
 */
class WootWidgetFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * The list starts empty so getCount works before the first reload, and each reload replaces it
     * whole.
     */
    private ArrayList<MonsterValidator> offers = new ArrayList<>();

    WootWidgetFactory(Context context, Intent intent) {
        this.context = context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // The framework calls this before reading rows again, so the offers are re-read here and
        // not in onCreate.
        offers = WootUtils.readOffers(context);
        AppLog.debug("WootWidgetFactory %d offers", offers.size());
    }

    @Override
    public void onDestroy() {
        offers.clear();
    }

    @Override
    public int getCount() {
        return offers.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        MonsterValidator offer = offers.get(position);
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.wootwidgetrow);
        // getText is the site name. It is shown here as the display name and also becomes the site
        // of the DetailState.
        row.setTextViewText(R.id.widgetSite, WootSiteData.getDisplayName(offer.getText()));
        row.setTextViewText(R.id.widgetTitle, offer.getMonster().getTitle());
        row.setTextViewText(R.id.widgetPrice, FeedParser.formatPriceRange(offer.getMonster()));
        // Merged with the provider's pending intent template, this opens WootsUp on the offer.
        Intent fillInIntent = new Intent();
        fillInIntent.putExtra(context.getString(R.string.detailStateKey),
                DetailState.create(offer.getText(), offer.getProduct().id(), offer.getMonster().getId()));
        row.setOnClickFillInIntent(R.id.widgetRow, fillInIntent);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Returning null uses the default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes, which is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
