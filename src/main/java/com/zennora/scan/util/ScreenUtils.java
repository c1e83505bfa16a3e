/*
 * Gives the screen's pixel width and 25/36 of it, multiplied before dividing; for example, 1080
 * gives 750.
 */
package com.zennora.scan.util;

import ss.OLOApplication;

public class ScreenUtils {

    public static int getScaledWidth(){
        return getScreenWidth()*25/36;
    }

    public static int getScreenWidth(){
        return OLOApplication.Companion.getContext().getResources().getDisplayMetrics().widthPixels;
    }
}
