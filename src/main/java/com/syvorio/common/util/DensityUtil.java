/*
 * Converts dp to whole pixels using the display density of the given resources.
 */
package com.syvorio.common.util;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to pixels for the given resources' display.
 */
public class DensityUtil {
    public static int dipToPx(Resources resources, int dip) {
        // Rounds to the nearest pixel: 10 dip at density 1.5 gives 15, and 3 dip gives 4.5, which
        // rounds to 5.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                resources.getDisplayMetrics()));
    }
}
