package com.obdarex.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.obdarex.Logger;

public class VersionUtils {

	/**
	 * The app's versionName, or "" if the package lookup fails.
	 */
	public static String getVersion(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null && info.versionName != null ? info.versionName : "";
	}

	/**
	 * The app's versionCode, or -1 if the package lookup fails.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info != null ? info.versionCode : -1;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			Logger.l(e);
			return null;
		}
	}
}
