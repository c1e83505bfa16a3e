/*
 * Converts pixels to density-independent pixels and reports the screen size.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public class ScreenUtil {
	
	public static float pxToDp(Context context, float px) {
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		// dp = px / (densityDpi / 160); at 480 dpi, 1080 px gives 1080 / 3 = 360 dp.
		float dp = px / (displayMetrics.densityDpi / 160f);
		return dp;
	}

	public static float getScreenWidthPx(Activity activity) {
		// Reads the system display metrics; the activity argument is not consulted here or in
		// getScreenHeightPx.
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static float getScreenHeightPx(Activity activity) {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	public static float getScreenHeightDp(Activity activity) {
		return pxToDp(activity, getScreenHeightPx(activity));
	}
}
