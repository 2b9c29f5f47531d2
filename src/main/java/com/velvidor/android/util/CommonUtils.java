/*
 * Static helpers for user messages and device checks: toasts from text or a string resource, a
 * dialog closed with OK, and a test for the telephony feature.
 */
package com.velvidor.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.velvidor.android.R;

public class CommonUtils {

	public static void displayToast(Context context, String text, int duration) {
		// duration takes Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
		Toast.makeText(context, text, duration).show();
	}

	public static void displayToast(Context context, int textResId, int duration) {
		Toast.makeText(context, textResId, duration).show();
	}

	/**
	 * Shows the message in a dialog that the user closes with OK.
	 */
	public static void displayMessage(int messageResId, Context context) {
		new AlertDialog.Builder(context)
				.setMessage(messageResId)
				.setPositiveButton(R.string.text_ok, null)
				.show();
	}

	public static boolean deviceHasTelephony(Context context) {
		// Asks the PackageManager whether the FEATURE_TELEPHONY system feature is present.
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
}
