/*
 * Shows a full-screen loading layout without a title bar. It registers with MyApplication so that
 * exit() finishes it, and stores itself in the static instance field, which holds the most recent
 * one created.
 */
package com.selbevo.ykphone;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

public class LoadingActivity extends Activity {
	public static LoadingActivity instance = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.loading);
		MyApplication.getInstance().addActivity(this);
		instance = this;
	}
}
