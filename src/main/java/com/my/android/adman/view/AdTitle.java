package com.my.android.adman.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The title bar above an expanded ad.
 */
public class AdTitle extends TextView {
	public AdTitle(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(0x33, 0x33, 0x33));
		setTextColor(Color.WHITE);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
	}

	public void setLabel(String label) {
		setText(label);
	}
}
