/*
 * Shows long toasts from text or a string resource, swallowing any exception from the toast
 * system.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
	
	public static void showLongToast(Context context, CharSequence message) {
		if (context == null) {
			return;
		}
		try {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			
		}
	}
	
	public static void showLongResource(Context context, int resource) {
		try {
			// A null context throws inside the try and is swallowed, so nothing is shown.
			showLongMessage(context, context.getResources().getText(resource));
		} catch (Exception e) {

		}
	}

	/**
	 * Behaves like showLongToast; showLongResource routes through this method.
	 */
	public static void showLongMessage(Context context, CharSequence message) {
		if (context == null) {
			return;
		}
		try {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		} catch (Exception e) {

		}
	}
	
}
