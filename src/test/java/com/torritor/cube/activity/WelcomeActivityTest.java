/*
 * Runs WelcomeActivity under Robolectric against an UpdateServer on a free loopback port, made
 * afresh for each test in its own thread and closed after it. Both server addresses are static, so
 * startServer points them at the new port before every test, and tests then change server.answer
 * or the shadow network between launches. launch() builds the splash and pumps the main looper
 * until a dialog newer than those already shown appears or the activity finishes, and download()
 * adds the click on the update dialog. ShadowDialog keeps the dialogs of every launch in a test,
 * so tests read the latest one or count them.
 */
package com.torritor.cube.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alajoy.tastorall.R;
import com.torritor.cube.context.AppContext;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	/**
	 * 3000 bytes served as the APK body; the saved file is later compared with them byte for byte.
	 */
	private static final byte[] APK = new byte[3000];
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * Where the download is expected to land: the tastor folder on external storage, under the
	 * same file name as APK_PATH.
	 */
	private final File apkFile = new File(Environment.getExternalStorageDirectory(), "tastor/update_TastorApp.apk");
	private UpdateServer server;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, which port() reports; the server answers
		// version 2, and a launch with that answer shows the update dialog.
		server = new UpdateServer(0, UpdateServer.versionAnswer("2"), APK);
		// run() blocks in accept, so it needs its own thread; close() in stopServer makes accept
		// throw and the loop end.
		new Thread(server).start();
		WelcomeActivity.SERVER_ADDR_UPDATE = "http://127.0.0.1:" + server.port() + "/api.do";
		AppContext.APK_ADDRESS = "http://127.0.0.1:" + server.port() + UpdateServer.APK_PATH;
		network(ConnectivityManager.TYPE_WIFI);
	}

	@After
	public void stopServer() throws Exception {
		server.close();
	}

	private void network(int type) {
		// Makes a connected network of the given type the active one, which is what
		// APKUtils.getNetWorkType and Utils.toastIsNetworkConnected read.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** What the host reports for the downloaded file; the installed app is signed with 0102. */
	private void hostReportsArchive(String packageName, String signature) {
		// Fixes the installed app's signature, so the archive's signature can be made to match it
		// or differ.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = new Signature[] { new Signature(signature) };
		// Registered under apkFile's path, so a lookup of the downloaded file returns this package
		// info.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apkFile.getPath(), archive);
	}

	/** Runs the main looper until done holds, for tenths of a second at the most. */
	private static void idleUntil(int tenths, BooleanSupplier done) throws InterruptedException {
		// Each turn runs the callbacks posted to the main looper, then sleeps 100 ms so network
		// threads can progress; 150 tenths is at most 15 seconds, and a timeout returns quietly,
		// leaving callers' asserts to fail.
		for (int i = 0; i < tenths && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Launches the splash and runs it until it shows another dialog or closes. */
	private static WelcomeActivity launch() throws InterruptedException {
		// Counts earlier dialogs so the wait ends only on one shown by this launch.
		int shown = ShadowDialog.getShownDialogs().size();
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		idleUntil(150, () -> ShadowDialog.getShownDialogs().size() > shown || activity.isFinishing());
		return activity;
	}

	/** Launches the splash and confirms the update on Wi-Fi; the progress dialog is the latest once the download ends. */
	private static WelcomeActivity download() throws InterruptedException {
		WelcomeActivity activity = launch();
		// On Wi-Fi, confirming the update is expected to start the download and show the progress
		// dialog.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_sure).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Digits with an optional percent sign, or empty text, count as still downloading: "37%"
		// and "100%" keep waiting, and any other message ends the wait.
		idleUntil(150, () -> !text(progress, R.id.msg).matches("\\d*%?"));
		return activity;
	}

	@Test
	public void newerVersionOffersUpdateAndSameVersionClosesSplash() throws Exception {
		launch();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.updateversiontxt), text(dialog, R.id.title));
		assertEquals("版本更新", text(dialog, R.id.msg));
		assertEquals(app.getString(R.string.updatetxt), text(dialog, R.id.ok_sure));
		assertEquals(app.getString(R.string.cancel), text(dialog, R.id.ok_cancel));

		// With version 1 the next launch is expected to close the splash and show no dialog.
		server.answer = UpdateServer.versionAnswer("1");
		long start = System.currentTimeMillis();
		assertTrue(launch().isFinishing());
		// The splash is expected to stay up for at least 3000 ms before finishing.
		assertTrue(System.currentTimeMillis() - start >= 3000);
		// Only the first launch's dialog is counted, so the second launch showed none.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void updateDialogCancelClosesSplashOkWarnsOnMobileOrDownloadsOnWifi() throws Exception {
		WelcomeActivity activity = launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_cancel).performClick();
		assertTrue(activity.isFinishing());

		// On mobile data, confirming is expected to show a warning rather than download.
		network(ConnectivityManager.TYPE_MOBILE);
		launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_sure).performClick();
		Dialog warning = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.flowtiptxt), text(warning, R.id.title));
		// The message is the nettypetxt string followed by the literal size text.
		assertEquals(app.getString(R.string.nettypetxt) + "14.58M", text(warning, R.id.msg));

		network(ConnectivityManager.TYPE_WIFI);
		download();
		// A progress view in the latest dialog shows the download dialog replaced the warning.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.progress));
	}

	@Test
	public void downloadSignedLikeThisAppGoesToInstaller() throws Exception {
		// Same package and signature as the installed app, the case that reaches the installer.
		hostReportsArchive(app.getPackageName(), "0102");
		WelcomeActivity activity = download();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertArrayEquals(APK, Files.readAllBytes(apkFile.toPath()));
		assertEquals(100, ((ProgressBar) progress.findViewById(R.id.progress)).getProgress());
		// The started intent must match what APKUtils.install builds: ACTION_VIEW on the file's
		// Uri with the APK MIME type.
		Intent installer = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apkFile), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals(app.getString(R.string.installtxt), text(progress, R.id.ok_sure));
	}

	@Test
	public void sessionCookieComesBackOnNextRequest() throws Exception {
		launch();
		// The session the server set on the first launch; the server records the second launch's
		// Cookie header in cookieSeen.
		String session = server.session;
		launch();
		assertNotNull(session);
		assertEquals(session, server.cookieSeen);
	}

	@Test
	public void noNetworkOrRequestErrorClosesSplash() throws Exception {
		// With no active network, Utils.toastIsNetworkConnected toasts nonetworktxt and returns
		// false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertTrue(launch().isFinishing());
		assertEquals(app.getString(R.string.nonetworktxt), ShadowToast.getTextOfLatestToast());

		network(ConnectivityManager.TYPE_WIFI);
		// A closed server makes the version request fail to connect.
		server.close();
		assertTrue(launch().isFinishing());
	}

	@Test
	public void failStatusClosesSplash() throws Exception {
		server.answer = "{\"status\":\"fail\"}";
		assertTrue(launch().isFinishing());
		// A session shows the request reached the server, so the close came from the status.
		assertNotNull(server.session);
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());
	}

	@Test
	public void archiveOfAnotherPackageOrSignatureIsDeletedAndButtonFinishes() throws Exception {
		// Two rejected archives: another package with the matching signature, then this package
		// with a different one.
		for (String[] reported : new String[][] { { "com.other.app", "0102" }, { app.getPackageName(), "0304" } }) {
			hostReportsArchive(reported[0], reported[1]);
			WelcomeActivity activity = download();
			Dialog progress = ShadowDialog.getLatestDialog();
			assertFalse(apkFile.exists());
			assertEquals(app.getString(R.string.downloadfailtxt), text(progress, R.id.msg));
			// After a failed download the button is expected to finish the splash.
			progress.findViewById(R.id.ok_sure).performClick();
			assertTrue(activity.isFinishing());
		}
	}

	@Test
	public void cancellingDownloadDeletesFileAndClosesSplash() throws Exception {
		WelcomeActivity activity = launch();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_sure).performClick();
		// Polls only the file system, without idling the looper, until the download has created
		// the file.
		for (int i = 0; i < 150 && !apkFile.exists(); i++) {
			Thread.sleep(100);
		}
		// The progress dialog's button, pressed while the file exists, is expected to cancel and
		// delete it.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok_sure).performClick();
		assertFalse(apkFile.exists());
		idleUntil(150, activity::isFinishing);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dialogsSitAtBottomForType0AndTwoArgumentFormElseCentredAtThreeQuarterWidth() {
		Dialog dialog = new Dialog(app);
		// The two-argument form is expected to place the dialog like type 0.
		BaseDialog.initDialog(app, dialog);
		assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
		BaseDialog.initDialog(app, dialog, 1);
		assertEquals(Gravity.CENTER, dialog.getWindow().getAttributes().gravity);
		BaseDialog.initDialog(app, dialog, 0);
		assertEquals(Gravity.BOTTOM, dialog.getWindow().getAttributes().gravity);
		// Integer three quarters of the display width: 1080 pixels gives 810.
		assertEquals(app.getResources().getDisplayMetrics().widthPixels * 3 / 4, dialog.getWindow().getAttributes().width);
	}
}
