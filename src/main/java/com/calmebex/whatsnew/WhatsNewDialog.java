/*
 * Shows the bundled "whatsnew.html" asset in a WebView dialog the first time the app runs at a
 * given version code. The last acknowledged version code is kept in private preferences, and
 * pressing OK stores the current one so the dialog stays hidden until the version code changes.
 * Either way of closing notifies the activity if it implements DismissListener.
 */
package com.calmebex.whatsnew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class WhatsNewDialog
{
    /**
     * Callback an activity can implement to learn when the dialog is closed, by OK or by
     * cancelling.
     */
    public interface DismissListener
    {
        void onDismiss();
    }

    /**
     * Returns true when there is nothing to show, because the asset is missing or the stored
     * version equals the current one. Returns false both when the package lookup fails and when
     * the dialog is shown.
     */
    public static boolean showIfNew(final Activity context, int theme) {
        final SharedPreferences prefs = context.getSharedPreferences("grakwhatsnew", Context.MODE_PRIVATE);

        final int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException t) {
            return false;
        }

        String whatsNew = AssetReader.readAsset(context, "whatsnew.html");
        // The stored default of 0 means a fresh install shows the dialog unless the version code
        // is itself 0.
        if (whatsNew == null || prefs.getInt("whatsnewver", 0) == versionCode) {
            return true;
        }

        FrameLayout browserFrame = new FrameLayout(context);
        WebView browser = new WebView(context);
        browserFrame.addView(browser, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The HTML is loaded from a string, so the base URL is only a placeholder.
        browser.loadDataWithBaseURL("fake://not/needed", whatsNew, "text/html", "UTF-8", "");

        AlertDialog.Builder builder;
        try {
            // If the themed constructor throws, the dialog is built with the default theme.
            builder = new AlertDialog.Builder(context, theme);
        } catch (Throwable e) {
            builder = new AlertDialog.Builder(context);
        }

        builder.setView(browserFrame);
        builder.setCancelable(true);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                saveVersion(prefs, versionCode);
                if (context instanceof DismissListener) {
                    ((DismissListener) context).onDismiss();
                }
            }
        });

        // Back or a tap outside goes on as OK does, but stores no version.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface)
            {
                if (context instanceof DismissListener) {
                    ((DismissListener) context).onDismiss();
                }
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        return false;
    }

    private static void saveVersion(SharedPreferences prefs, int version) {
        // commit() writes synchronously, so the version is stored before the dismiss callback
        // runs.
        prefs.edit().putInt("whatsnewver", version).commit();
    }

 }
