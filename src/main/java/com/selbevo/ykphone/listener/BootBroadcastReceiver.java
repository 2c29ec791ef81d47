package com.selbevo.ykphone.listener;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selbevo.ykphone.SplashActivity;

public class BootBroadcastReceiver extends BroadcastReceiver{  
	  
    @Override  
    public void onReceive(Context context, Intent intent) {  
        System.out.println("reboot to phone start");
        Intent bootStartIntent = new Intent(context, SplashActivity.class);     
        //一个新Task来启动它   
        bootStartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
        context.startActivity(bootStartIntent);  
        System.out.println("reboot to phone end");
    }  
  
}
