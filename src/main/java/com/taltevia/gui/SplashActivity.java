/*
 * Starts MainActivity and finishes itself at once, so back from the main screen does not return
 * here.
 */
package com.taltevia.gui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * 启动页：直接进入主界面
 */
public class SplashActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivity(new Intent(this, MainActivity.class));
		finish();
	}
}
