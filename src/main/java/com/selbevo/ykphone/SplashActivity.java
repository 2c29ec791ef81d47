package com.selbevo.ykphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		MyApplication.getInstance().addActivity(this);
		Handler x=new Handler();
      x.postDelayed(new splashhandler(), 2000);
	}
	class splashhandler implements Runnable{
		public void run() {
		 Intent mainIntent = new Intent(SplashActivity.this.getApplication(),LoginActivity.class);
		 SplashActivity.this.startActivity(mainIntent);
		 SplashActivity.this.finish();
		 }
	}
}
