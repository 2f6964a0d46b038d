/*
 * Downloads an update package on a worker thread while a non-cancelable progress dialog is shown,
 * then checks the file and hands it to the installer. update shows the dialog and starts the
 * thread. The runnable streams the HTTP body into a file, stores the percentage in the shared
 * progress field and posts messages to mHandler, which updates the views on the thread that
 * constructed this object. At the end, the file is installed only if its package name and
 * signatures match the running app. A failed check or an error deletes the file and turns the
 * button into one that finishes the Activity.
 */
package com.torritor.cube.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alajoy.tastorall.R;
import com.torritor.cube.context.AppContext;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class UpdateManager {

	private Context mContext;
	private Dialog mDialog;
	private ProgressBar mProgress;
	private TextView mProgressText;
	private TextView mButton;
	public static final String TAG = "UpdateManager";
	// 更新进度条
	private static final int DOWN_UPDATE = 65537;
	// 更新完成
	private static final int DOWN_OVER = 65538;

	protected static final int DOWN_ERROR = 65539;

	// 下载包安装路径
	private static final String savePath = "tastor";

	/**
	 * Read once, when the UpdateManager is constructed.
	 */
	private String apkUrl = AppContext.getInstance().getApkAddress();

	private File mApkFile;

	private int progress;

	private Thread downLoadThread;

	/**
	 * Set by the dialog button on the UI thread; the download loop checks it after each chunk it
	 * writes.
	 */
	private boolean interceptFlag = false;

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	public void update(DialogInterface.OnDismissListener onDismissListener) {

		// 构造软件下载对话框
		mDialog = new Dialog(mContext, android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.setContentView(R.layout.dialog_tips_update);
		// 给下载对话框增加进度条
		mProgress = mDialog.findViewById(R.id.progress);
		mProgressText = mDialog.findViewById(R.id.msg);
		mButton = mDialog.findViewById(R.id.ok_sure);
		mButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancelling stops the loop, removes the partial file and dismisses the dialog,
				// which also fires any dismiss listener passed to update.
				interceptFlag = true;
				if(mApkFile !=null && mApkFile.exists()){
					mApkFile.delete();
				}
				mDialog.dismiss();
			}
		});

		if (onDismissListener != null) {
			mDialog.setOnDismissListener(onDismissListener);
		}
		BaseDialog.initDialog(mContext,mDialog,1);
		// The dialog cannot be backed out of until the handler makes it cancelable after a result.
		mDialog.setCancelable(false);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
		downloadApk();
	}

	private void downloadApk() {
		downLoadThread = new Thread(mdownApkRunnable);
		downLoadThread.start();

	}

	/**
	 * Returns true only when the archive parses, carries at least one signature, has this app's
	 * package name, and its signature array equals the installed one element by element in the
	 * same order. Any missing piece, or a failed lookup, gives false.
	 */
	private boolean isSignedLikeThisApp(File file) {
		PackageManager pm = mContext.getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !mContext.getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
			return installed.signatures != null && Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private Runnable mdownApkRunnable = new Runnable() {
		@Override
		public void run() {
			HttpURLConnection conn = null;
			InputStream is = null;
			FileOutputStream fos = null;
			try {
				URL url = new URL(apkUrl);

				conn = (HttpURLConnection) url.openConnection();
				conn.connect();
				// The percentage is count / length * 100; for example, 1024 of 2048 bytes gives
				// 50.
				int length = conn.getContentLength();
				is = conn.getInputStream();

				mApkFile = FileUtils.createFile(savePath,"update_TastorApp.apk");
				fos = new FileOutputStream(mApkFile);
				int count = 0;
				byte buf[] = new byte[1024];

				// Progress is posted before the end-of-stream check; the final read of -1 adds
				// nothing to the count, so its update stays at the full count.
				do {
					int numread = is.read(buf);
					count += Math.max(numread, 0);

					progress = (int) (((float) count / length) * 100);

					// 更新进度
					mHandler.sendEmptyMessage(DOWN_UPDATE);

					// End of stream posts DOWN_OVER and leaves the loop without writing anything.
					if (numread <= 0) {
						// 下载完成通知安装
						mHandler.sendEmptyMessage(DOWN_OVER);
						break;
					}
					fos.write(buf, 0, numread);
				} while (!interceptFlag);

				fos.close();
				is.close();
			} catch (Exception e) {
				// Any exception, from a bad URL through HTTP and file failures, is reported as
				// DOWN_ERROR.
				mHandler.sendEmptyMessage(DOWN_ERROR);
				e.printStackTrace();
			} finally {
				// An error skips the closes above, so the streams and the connection are released here.
				try {
					if (fos != null) {
						fos.close();
					}
					if (is != null) {
						is.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
		}

	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				downloading();
				break;
			case DOWN_OVER:
				mProgressText.setText("100%");
				// The signature check runs here on the handler's thread, after the file is fully
				// written.
				if(mApkFile!=null && mApkFile.exists() && isSignedLikeThisApp(mApkFile)){
					dowloadComplete(mApkFile);
				}else{
					dowloadError(mApkFile);
				}
				
				break;
			case DOWN_ERROR:
				dowloadError(mApkFile);
				break;
			default:
				break;
			}
		};

		// The shared progress field may have moved on since the message was posted, so each update
		// shows the latest value.
		private void downloading() {

			mProgress.setProgress(progress);
			mProgressText.setText(progress + "%");
		}

		// The file is deleted, and the button then finishes the host, which requires mContext to
		// be an Activity.
		private void dowloadError(File file) {
			if (file != null && file.exists()) {
				file.delete();
			}
			mProgress.setVisibility(View.GONE);
			mProgressText.setText(mContext.getResources().getString(R.string.downloadfailtxt));
			mButton.setText(mContext.getResources().getString(R.string.ok));
			mDialog.setCancelable(true);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((Activity) mContext).finish();
				}
			});
		}

		// Installation starts at once, and the button starts it again on the same file for a
		// second try.
		private void dowloadComplete(final File file) {
			APKUtils.install((Activity) mContext, file);
			mProgress.setVisibility(View.GONE);
			mProgressText.setText(mContext.getResources().getString(R.string.downloadapkfinishtxt));
			mButton.setText(mContext.getResources().getString(R.string.installtxt));
			mDialog.setCancelable(true);
			mButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					APKUtils.install((Activity) mContext, file);
				}
			});

		}
	};
}
