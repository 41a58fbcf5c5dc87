package com.my.android.adman.view;

import android.content.Context;
import android.webkit.WebView;

/**
 * The ad page's web view. A desired size (both above 0) is what it measures to, within the room its
 * parent gives.
 */
public class AdView extends WebView {
	private int desiredWidth;
	private int desiredHeight;

	public AdView(Context context) {
		super(context);
	}

	/** 0 in either value leaves the size to the layout. */
	public void setDesiredSize(int width, int height) {
		desiredWidth = width;
		desiredHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (desiredWidth > 0 && desiredHeight > 0) {
			widthMeasureSpec = MeasureSpec.makeMeasureSpec(fit(desiredWidth, widthMeasureSpec), MeasureSpec.EXACTLY);
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(fit(desiredHeight, heightMeasureSpec), MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private static int fit(int desired, int spec) {
		return MeasureSpec.getMode(spec) == MeasureSpec.UNSPECIFIED ? desired : Math.min(desired, MeasureSpec.getSize(spec));
	}
}
