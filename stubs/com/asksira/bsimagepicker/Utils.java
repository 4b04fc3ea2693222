/*
 * Stand-in for BSImagePicker's Utils, written for this project.
 */
package com.asksira.bsimagepicker;

import android.content.res.Resources;

public class Utils {

    private Utils() {
    }

    public static int dp2px(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
