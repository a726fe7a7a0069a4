/*
 * A loading dialog built and shown by createDialog. createDialog applies the loading_dialog style
 * and inflates self_progress. It starts the frame animation that is the background of ivAnimation,
 * sets center gravity on the window and shows the dialog before returning it. The most recently
 * created dialog stays in a static field, and setTitile returns that dialog without touching its
 * content.
 */
package com.taltevia.gui.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.taltevia.gui.R;

public class CustomProgressDialog extends Dialog {

	/**
	 * Overwritten by every createDialog call, so it always refers to the latest dialog.
	 */
	private static CustomProgressDialog customProgressDialog = null;

	public CustomProgressDialog(Context context) {
		super(context);
	}

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		customProgressDialog = new CustomProgressDialog(context,
				R.style.loading_dialog);
		customProgressDialog.setCancelable(true);
		customProgressDialog.setCanceledOnTouchOutside(true);// 按窗口外围可取消

		View ll = LayoutInflater.from(context).inflate(R.layout.self_progress, null);
        View iv = ll.findViewById(R.id.ivAnimation);  
        // The ivAnimation background in self_progress must be an AnimationDrawable, or this cast
        // throws ClassCastException.
        AnimationDrawable animationDrawable = (AnimationDrawable) iv.getBackground();  
        // 开始播放动画  
        animationDrawable.start();
		
		customProgressDialog
				.setContentView(ll, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		Window dialogWindow = customProgressDialog.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.gravity = Gravity.CENTER;

		// The dialog is already showing when it is returned, so callers need not call show again.
		customProgressDialog.show();

		return customProgressDialog;
	}

	public CustomProgressDialog setTitile(String strTitle) {
		return customProgressDialog;
	}
}
