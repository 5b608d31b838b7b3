/*
 * Converts dp to pixels with the display density, adding 0.5 before truncating so the result
 * rounds: 3 dp at density 1.5 gives 5.
 */
package com.norvania.dianjinweb.core;

import android.content.Context;

public class DensityUtil {

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
