package com.torritor.cube.context;

public class AppContext {

	/**
	 * Where UpdateManager downloads the new APK from; like WelcomeActivity.SERVER_ADDR_UPDATE, a
	 * run may point it at another server.
	 */
	public static String APK_ADDRESS = "http://www.appserver.example:8080/update_TastorApp.apk";

	private static final AppContext sInstance = new AppContext();

	public static AppContext getInstance() {
		return sInstance;
	}

	public String getApkAddress() {
		// Reads the static field on each call, so a later reassignment shows here.
		return APK_ADDRESS;
	}
}
