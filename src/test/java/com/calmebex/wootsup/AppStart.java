package com.calmebex.wootsup;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's start as a user makes it: WootsUp, the EULA's Accept, then What's New's OK. The
 * refresh it starts is left for the test to run or drop.
 */
class AppStart {
    static ActivityController<WootsUp> acceptEula() {
        ActivityController<WootsUp> controller = Robolectric.buildActivity(WootsUp.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // EULA
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // What's New
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
