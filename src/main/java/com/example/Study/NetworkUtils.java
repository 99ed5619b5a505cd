/*
 * Reads two values for the app: the installed version name from the package manager, and the
 * server host saved in the "MySmartHome" preferences.
 */
package com.example.Study;

import android.content.Context;
import android.content.pm.PackageManager;

public class NetworkUtils {

	/**
	 * 当前应用的版本名（versionName），取不到时为 ""
	 */
	public static String getVersion(Context context) {
		try {
			String version = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			// versionName can be null when the package does not set one, so null becomes "" as
			// well.
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * 云服务器地址：保存在 "MySmartHome" 配置的 "SharedPreferencesServer" 中，
	 * TCP 用 9999 端口，HTTP 用 9998 端口
	 */
	public static String getServerHost(Context context) {
		// Falls back to a built-in host while no server has been saved.
		return context.getSharedPreferences("MySmartHome", Context.MODE_PRIVATE)
				.getString("SharedPreferencesServer", "203.0.113.10");
	}
}
