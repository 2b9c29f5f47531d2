package com.velvidor.android.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The dash picture in a My Dashes row, declared in its layout.
 */
public class BezelImageView extends ImageView {

	public BezelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
