package com.selbevo.ykphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

public class SplashActivity extends Activity {
	Handler handler;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		MyApplication.getInstance().addActivity(this);
		handler=new Handler();
      handler.postDelayed(new splashhandler(), 2000);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);//离开了启动页就不再打开登录页
	}
	class splashhandler implements Runnable{
		public void run() {
		 Intent mainIntent = new Intent(SplashActivity.this.getApplication(),LoginActivity.class);
		 SplashActivity.this.startActivity(mainIntent);
		 SplashActivity.this.finish();
		 }
	}
}
