/*
 * Converts density-independent pixels to pixels with the given metrics; for example, 10 dp at
 * density 2.0 gives 20.0 px.
 */
package com.britemex.app.helpers;

import android.util.DisplayMetrics;
import android.util.TypedValue;

public class ValueHelper {

    public static float dpToPx(DisplayMetrics displayMetrics, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
