package com.torritor.cube.activity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.alajoy.tastorall.R;

public class Utils {

	/**
	 * True when a network is connected; otherwise toasts that there is none and returns false.
	 */
	public static boolean toastIsNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that is present but not yet connected counts as none and gets the toast.
		if (info != null && info.isConnected()) {
			return true;
		}
		Toast.makeText(context, R.string.nonetworktxt, Toast.LENGTH_SHORT).show();
		return false;
	}
}
