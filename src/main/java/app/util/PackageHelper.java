/*
 * Finds installed apps that declare the INTERNET permission. listInternetApps walks every
 * installed application and checks its requested permissions through hasPermission and
 * getRequestedPermissions. For each match it builds an AppInfo with label and icon and reports it
 * to an optional callback as it goes. It returns the full list at the end.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import app.model2.AppInfo;

public class PackageHelper {
	
	/**
	 * Checks the permissions requested in the manifest, not whether they were granted; an unknown
	 * package, or one requesting nothing, gives false.
	 */
	public static boolean hasPermission(Context context, String packageName, String permission) {

		String[] permissions = getRequestedPermissions(context, packageName);
		if (permissions == null) {
			return false;
		}

		for (String item : permissions) {
			if (TextUtils.equals(item, permission)) {
				return true;
			}
		}

		return false;
	}

	public static String[] getRequestedPermissions(Context context, String packageName) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			// Null both when the package requests no permissions and when it is not found.
			return packageInfo.requestedPermissions;
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static List<AppInfo> listInternetApps(Context context, AppCallback appCallback) {
		ArrayList<AppInfo> results = new ArrayList<>();
		final PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return results;
		}
		// The flag also lists apps whose data was kept after uninstall.
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);

		for (ApplicationInfo packageInfo : packages) {

			final String packageName = packageInfo.packageName;

			if (hasPermission(context, packageName, "android.permission.INTERNET")) {

				// Skip this app itself
				if (TextUtils.equals(packageName, context.getPackageName())) {
					continue;
				}

				final String appName = packageInfo.loadLabel(pm).toString();
				Drawable icon = packageInfo.loadIcon(pm);
				AppInfo appInfo = new AppInfo();
				appInfo.setPackageName(packageName);
				appInfo.setLabel(appName);
				appInfo.setIcon(icon);
				results.add(appInfo);
				if (appCallback != null) {
					// The callback runs synchronously on the calling thread, once per match, in
					// scan order, before the list is returned.
					appCallback.onAppFound(appInfo);
				}
			}

		}
		
		return results;
	}

	public interface AppCallback {
		void onAppFound(AppInfo appInfo);
	}
	
	
}
