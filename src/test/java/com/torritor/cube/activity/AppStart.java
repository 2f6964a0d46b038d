package com.torritor.cube.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alajoy.tastorall.R;
import com.torritor.cube.context.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

/**
 * Starts the app the way Android does, in Robolectric: the manifest's application, then its
 * launcher activity, with both server addresses pointed at -Dupdate.server; then prints what the
 * screen shows once the server's answer is handled. Not a test of the suite; run it with
 * mvn test -Dtest=AppStart -Dupdate.server=http://127.0.0.1:8080
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Without -Dupdate.server this is null, and both addresses start with "null".
		String server = System.getProperty("update.server");
		WelcomeActivity.SERVER_ADDR_UPDATE = server + "/api.do";
		AppContext.APK_ADDRESS = server + UpdateServer.APK_PATH;
		Context app = RuntimeEnvironment.getApplication();
		// Read from the manifest, so the run starts at the app's real entry activity.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		// Up to 150 rounds of 100 ms, about 15 s. The reply comes off the main thread, so the
		// looper runs until a dialog shows or the splash closes.
		for (int i = 0; i < 150 && ShadowDialog.getLatestDialog() == null && !activity.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
		if (dialog != null) {
			// Every dialog printed must have these four views; one without them throws on getText.
			for (int id : new int[] { R.id.title, R.id.msg, R.id.ok_cancel, R.id.ok_sure }) {
				TextView view = dialog.findViewById(id);
				System.out.println(app.getResources().getResourceEntryName(id) + ": " + view.getText());
			}
		} else {
			System.out.println(activity.isFinishing() ? "The splash screen has closed." : "The splash screen is still up.");
		}
	}
}
