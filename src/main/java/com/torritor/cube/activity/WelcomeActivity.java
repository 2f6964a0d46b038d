/*
 * Runs the splash screen, which asks a server for the current version before closing. onCreate
 * records the start time and sends a GET through Volley. A response whose result.version is higher
 * than the installed versionCode opens the update prompt. Accepting it leads through
 * show3GTipsDialog, which may warn about mobile data, to UpdateManager; the splash ends when the
 * update dialog is dismissed. Every other path (no network, request error, "fail" status, an older
 * or equal version, any cancel) goes to finishSplash, which waits until three seconds after start
 * before finishing.
 */
package com.torritor.cube.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.alajoy.tastorall.R;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.torritor.cube.application.MyApplication;
import com.torritor.cube.session.CookieRequest;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class WelcomeActivity extends Activity {

	private RequestQueue mRequestQueue;
	/**
	 * Marks when the splash screen started; finishSplash waits until 3 seconds after this.
	 */
	private long startTime = 0;
	public static final String TAG = "WelcomeActivity";
	public static String SERVER_ADDR_UPDATE = "http://www.appserver.example:8080/api.do";
	public static final int FORCE_UPDATE = 1;
	public static final String PAGENAME = "欢迎页";
	
	/**
	 * Handles the update prompt: OK continues to the network check and download, and cancel closes
	 * the splash.
	 */
	IDoubleDialogClick mIDoubleDialogClick = new IDoubleDialogClick() {

		@Override
		public void onOk() {
			show3GTipsDialog();
		}

		@Override
		public void onCancle() {
			finishSplash();
		}
	};
	
	/**
	 * Fires whenever the update dialog is dismissed, including by its cancel button or by the back
	 * key after a result.
	 */
	DialogInterface.OnDismissListener mUpdateDismissListener = new DialogInterface.OnDismissListener() {

		@Override
		public void onDismiss(DialogInterface dialog) {
			finishSplash();
		}
	};
	public interface IDoubleDialogClick {
		public void onOk();

		public void onCancle();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		//全屏显示
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_layout);
        // Recorded before the request is sent, so the three-second minimum includes the network
        // wait.
        startTime = System.currentTimeMillis();
        getAppVersion();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
	}
	
	private void getAppVersion(){
		Map<String, Object> paramMap=new HashMap<String, Object>();
		paramMap.put("service", "appVersionService");
		paramMap.put("method", "getAppVersion");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", "1");
		// The params entry carries a JSON string such as {"id":"1"}, placed in the query as it is.
		paramMap.put("params", new Gson().toJson(params));
		onAddTaskGet(101,paramMap, SERVER_ADDR_UPDATE, this);
        
	}
	
	private RequestQueue getRequestQueue(Context context) {
		// lazy initialize the request queue, the queue instance will be
		// created when it is accessed for the first time
		if (mRequestQueue == null) {
			mRequestQueue = Volley.newRequestQueue(context);
		}

		return mRequestQueue;
	}

	public void onAddTaskGet(final int requestCode, Map<String, Object> mMap,
			String URL, final Context context) {
		// With no connection, the splash closes without a request.
		if (Utils.toastIsNetworkConnected(context)) {
			String para = "";
			Set<String> key = mMap.keySet();
			for (String str : key) {
				System.out.println("key= " + str + " and value= "
						+ mMap.get(str));
				// Keys come in HashMap iteration order, not insertion order, and each pair ends
				// with "&".
				para = para + str + "=" + mMap.get(str) + "&";
			}

			// Drops the final "&". The map needs at least one entry: an empty map gives
			// substring(0, -1), which throws.
			final String url = URL + "?" + para.substring(0, para.length() - 1);
			mRequestQueue = getRequestQueue(context);
			CookieRequest jsonObjectRequest = new CookieRequest(
					Request.Method.GET, url, null,
					new Response.Listener<JSONObject>() {

						@Override
						public void onResponse(JSONObject response) {
							Log.i("***************jsonobject", response.toString());
							// A response with status "fail" closes the splash like a request error.
							if (!response.optString("status")
									.equals("fail")) {
								// A missing or non-numeric version keeps the default of 1. For
								// example, a server version of "12" against an installed 11 opens
								// the prompt, while a default of 1 against an installed 1 does
								// not.
								int serverVersionCode = 1;
								int versionCode = getVersionCode();
								try {
									serverVersionCode = Integer.parseInt(response.getJSONObject("result").getString("version"));
								} catch (Exception e) {
									e.printStackTrace();
								}
								if(serverVersionCode>versionCode){
									String title = getResources().getString(R.string.updateversiontxt);
									String okTitle = getResources().getString(R.string.updatetxt);
									
									// The cancel label is "" so the layout's own cancel text
									// stays, and the fixed text goes in as the message.
									BaseDialog.showTipsDialog(WelcomeActivity.this, 1, "版本更新", title, okTitle, "",mIDoubleDialogClick);
								}else{
									finishSplash();
								}
							} else {
								finishSplash();
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							finishSplash();
						}
					});
			mRequestQueue.add(jsonObjectRequest);
		} else {
			finishSplash();
		}
	}

	/**
	 * Returns 0 when the package lookup fails, so any server version of 1 or more then counts as
	 * newer.
	 */
	public static int getVersionCode() {
		PackageManager packageManager = MyApplication.instance
				.getPackageManager();
		PackageInfo packInfo = null;
		try {
			packInfo = packageManager.getPackageInfo(
					MyApplication.instance.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return packInfo != null ? packInfo.versionCode : 0;
	}

	
	private void show3GTipsDialog() {
		// Mobile data is treated as the metered case and shows a data-usage warning with a fixed
		// size in the text before downloading.
		if (APKUtils.getNetWorkType(this) == ConnectivityManager.TYPE_MOBILE) {
			String content = getResources().getString(R.string.nettypetxt)
					+ "14.58M";
			String title = getResources().getString(R.string.flowtiptxt);
			String okTitle = getResources().getString(R.string.ok);
			// Cancelling the data warning closes the splash; OK starts the download.
			BaseDialog.showTipsDialog(
					WelcomeActivity.this, 1, content, title, okTitle, "",
					new IDoubleDialogClick() {
						@Override
						public void onOk() {
							update();
						}

						@Override
						public void onCancle() {
							finishSplash();
						}
					});
			
		} else {
			update();
		}
	}

	private void update() {
		new UpdateManager(WelcomeActivity.this).update(mUpdateDismissListener);
	}
	
	protected void finishSplash() {
		long endTime = System.currentTimeMillis();
		// The loop blocks the calling thread, and Volley and dialog callbacks run it on the main
		// thread. endTime is read before each 500 ms sleep, so the loop sleeps once more after the
		// mark is crossed. Called at 1200 ms, it reads 1200, 1700, 2200, 2700 and 3200, and
		// returns at about 3700 ms; called after 3000 ms, it returns at once.
		while (endTime - startTime < 3000) {
			endTime = System.currentTimeMillis();
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		finish();
	}
	
}
