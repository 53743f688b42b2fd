package com.renratia.blocks.n9.utils;

import android.content.Context;

public class DisplayUtils {

	/**
	 * Density-independent pixels to pixels at the screen's density.
	 */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
