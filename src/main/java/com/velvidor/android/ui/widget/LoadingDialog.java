/*
 * A ProgressDialog whose message is set once, when it is built, from the given string resource id.
 */
package com.velvidor.android.ui.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Reusable loading dialog.
 */
public class LoadingDialog extends ProgressDialog {

	public LoadingDialog(Context context, int resId) {

		super(context);
		this.setMessage(context.getString(resId));
	}
}
