/*
 * Builds a two-button tips dialog and sizes its window. showTipsDialog fills in the title, message
 * and button labels from the arguments, and wires both buttons to dismiss the dialog and then call
 * the listener. It then passes the window to initDialog with type 1 so the dialog is centred, and
 * shows it. Both initDialog overloads set the width to three quarters of the screen width, wrap
 * the height, dim what lies behind and resize for the soft keyboard; the two-argument overload
 * pins the dialog to the bottom.
 */
package com.torritor.cube.activity;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alajoy.tastorall.R;

import java.util.ArrayList;
import java.util.List;

public class BaseDialog {

	private static final String TAG = "BaseDialog";
	private static List<String> mDMDateList = new ArrayList<String>();
	private static List<String> mHourList = new ArrayList<String>();
	private static List<String> mCountList = new ArrayList<String>();
	private static String gender = "male";

	public static Dialog showTipsDialog(Context context, int alignType, String content, String title, String okBtnStr,
			String cancelBtnStr, final WelcomeActivity.IDoubleDialogClick listener) {
		final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
		// Any exception while building or showing is only printed, and the dialog is still
		// returned, possibly unshown.
		try {
			dialog.setContentView(R.layout.dialog_tips_two_button_view);
			// 标题
			TextView tv = dialog.findViewById(R.id.title);
			// A null title or message leaves whatever text the layout already holds.
			if (title != null) {
				tv.setText(title);
			}
			// content
			TextView tvMsg = dialog.findViewById(R.id.msg);
			if (content != null) {
				tvMsg.setText(content);
			}

			Button btn_Ok = dialog.findViewById(R.id.ok_sure);
			Button btn_cancel = dialog.findViewById(R.id.ok_cancel);
			// Null or empty labels keep the layout's default text; WelcomeActivity passes "" for
			// the cancel label, so that button keeps its layout text.
			if (!TextUtils.isEmpty(okBtnStr)) {
				btn_Ok.setText(okBtnStr);
			}
			if (!TextUtils.isEmpty(cancelBtnStr)) {
				btn_cancel.setText(cancelBtnStr);
			}
			// The dialog is dismissed before the listener runs, so the listener can open another
			// dialog. With a null listener, a click dismisses the dialog and then throws a
			// NullPointerException.
			btn_cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					listener.onCancle();
				}
			});
			btn_Ok.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dialog.dismiss();
					listener.onOk();
				}
			});
			initDialog(context, dialog, 1);
			// Outside taps are ignored, but the dialog stays cancelable by the back key, which
			// closes it without calling either listener method.
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return dialog;

	}
	public static void initDialog(Context context, Dialog dialog) {
		Window w = dialog.getWindow();
		WindowManager.LayoutParams wlps = w.getAttributes();
		// The multiplication comes first so integer division loses only the final fraction: 1080
		// px gives 3240 / 4 = 810, and 1081 px gives 3243 / 4 = 810.
		wlps.width = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		wlps.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlps.dimAmount = 0.3f;
		wlps.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		// The |= keeps any flags and soft-input bits already set on the window.
		wlps.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		wlps.gravity = Gravity.BOTTOM;
		w.setAttributes(wlps);
	}

	public static void initDialog(Context context, Dialog dialog, int type) {
		Window w = dialog.getWindow();
		WindowManager.LayoutParams wlps = w.getAttributes();
		wlps.width = context.getResources().getDisplayMetrics().widthPixels * 3 / 4;
		wlps.height = WindowManager.LayoutParams.WRAP_CONTENT;
		wlps.dimAmount = 0.3f;
		wlps.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		wlps.softInputMode |= WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
		// Only 0 selects bottom placement; 1 and every other value centre the dialog.
		if (type == 0) {
			wlps.gravity = Gravity.BOTTOM;
		} else {
			wlps.gravity = Gravity.CENTER;
		}
		
		w.setAttributes(wlps);
	}
}
