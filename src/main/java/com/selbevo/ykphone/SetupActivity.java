package com.selbevo.ykphone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class SetupActivity extends Activity {
    Button backBtn;
    Button settingBtn;
    Button settingBtn1;
    Button settingBtn2;
    Button settingBtn3;
    
    public static SetupActivity instance = null;
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        setContentView(R.layout.setup); 
        MyApplication.getInstance().addActivity(this);
        instance = this;
        
        backBtn = (Button) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(new MyButtonClicked());
        settingBtn = (Button) findViewById(R.id.settingBtn);
        settingBtn.setOnClickListener(new SettingBtnClicked());
        settingBtn1 = (Button) findViewById(R.id.settingBtn1);
        settingBtn1.setOnClickListener(new SettingBtnClicked());
        settingBtn2 = (Button) findViewById(R.id.settingBtn2);
        settingBtn2.setOnClickListener(new SettingBtnClicked());
        settingBtn3 = (Button) findViewById(R.id.settingBtn3);
        settingBtn3.setOnClickListener(new SettingBtnClicked());
    }  
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }
    class MyButtonClicked implements View.OnClickListener{//自己定义类该类实现了OnClickListener接口
        @Override
        public void onClick(View v) {              
        	SetupActivity.this.finish();
        }     
    }
    
    class SettingBtnClicked implements View.OnClickListener{//自己定义类该类实现了OnClickListener接口
        @Override
        public void onClick(View v) {              
        	//返回手机设置界面
        	Intent intent = new Intent("android.settings.SETTINGS");
			startActivity(intent);
        	
        }     
    }
    
}
