package com.torritor.cube.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;

/**
 * Builds the installer intent and reports the network type for the update flow.
 */
public class APKUtils {

	/**
	 * The active network's ConnectivityManager type (0 is TYPE_MOBILE), or -1 when there is none.
	 */
	public static int getNetWorkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network gives -1, never TYPE_MOBILE (0).
		return info != null ? info.getType() : -1;
	}

	/**
	 * Opens the package installer on the APK file.
	 */
	public static void install(Activity activity, File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Data and type are set in one call, since setData or setType alone clears the other.
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		activity.startActivity(intent);
	}
}
