/*
 * Hands the widget list a WootWidgetFactory built from the application context and the binding
 * intent.
 */
package com.calmebex.wootsup;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class WootWidgetService extends RemoteViewsService {
    public WootWidgetService() {
        super();
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new WootWidgetFactory(getApplicationContext(), intent);
    }

}
