/*
 * Shows a license agreement until it is accepted, keeping the answer as the boolean
 * "eula.accepted" in the private "eula" preferences. showIfNeeded reads that flag and, when it is
 * false, shows a cancelable dialog whose text comes from the eula.txt asset. Accepting stores the
 * flag and then calls onAccept if the activity implements EulaAcceptListener. Refusing or
 * cancelling finishes the activity. isAccepted reads the same flag without showing anything.
 */
package com.calmebex.wootsup;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Display a EULA in a dialog window and allow user to accept or cancel.
 */
class EulaDialog {

	/**
	 * Displays a dialog window asking user to accept EULA. Returns a boolean
	 * indicating if user has accepted. If user hasn't accepted the EULA, dialog window is cancelable.
	 * @param activity Activity
	 * @return true if user has accepted, false else
	 */
	static boolean showIfNeeded(final Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("eula", Context.MODE_PRIVATE);
		final boolean accepted = prefs.getBoolean("eula.accepted", false);
		// On first run the flag is absent and reads as false, so the dialog is built. Once it has
		// been accepted, nothing is shown.
		if (!accepted) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					saveAccepted(prefs);
					// The activity gets the callback only if it implements EulaAcceptListener;
					// otherwise acceptance is only recorded.
					if (activity instanceof EulaAcceptListener) {
						((EulaAcceptListener)activity).onAccept();
					}
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					refuse(activity);
				}
			});
			// Cancelling the dialog, for example with the back button, is treated the same as
			// refusing.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(final DialogInterface dialog) {
					refuse(activity);
				}
			});
			builder.setMessage(readEulaText(activity));
			builder.create().show();
		}
		// show() does not wait for the user, so this returns the flag as it was before the dialog
		// appeared. A first-run caller gets false and learns of acceptance only through onAccept.
		return accepted;
	}

	private static void saveAccepted(final SharedPreferences prefs) {
		// commit writes to storage before returning, so the flag is saved before onAccept runs and
		// any later isAccepted call sees true.
		prefs.edit().putBoolean("eula.accepted", true).commit();
	}

	private static void refuse(final Activity activity) {
		activity.finish();
	}

	public static boolean isAccepted(final Context context) {
		final SharedPreferences prefs = context.getSharedPreferences("eula", Context.MODE_PRIVATE);
		return prefs.getBoolean("eula.accepted", false);
	}

	/**
	 * Each line of the asset is appended with a trailing '\n'. If the asset is missing or
	 * unreadable, the dialog message is "", and any text read so far is dropped.
	 */
	private static CharSequence readEulaText(final Activity activity) {
		final StringBuilder stringBuilder = new StringBuilder();
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(activity.getAssets().open("eula.txt")));
			String line;
			while ((line = in.readLine()) != null) {
				stringBuilder.append(line).append('\n');
			}
		}
		catch (IOException e) {
			return "";
		}
		finally {
			closeQuietly(in);
		}
		return stringBuilder;
	}

	private static void closeQuietly(final Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		}
		catch (IOException e) {
			// ignore
		}
	}

	interface EulaAcceptListener {
		void onAccept();
	}
}
