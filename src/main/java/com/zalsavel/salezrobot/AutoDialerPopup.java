/*
 * Tells whether the screen size class, masked out of the layout bits, is extra-large or any larger
 * class.
 */
package com.zalsavel.salezrobot;

import android.content.Context;
import android.content.res.Configuration;

class AutoDialerPopup {

    static boolean isXLargeScreen(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
