/*
 * Collects a user name, password and CRM address, checks them, and sends a login request to the
 * CRM REST endpoint on a background thread. The reply is handled back on the main thread. onCreate
 * fills the fields from the default shared preferences, and it calls GoToLogin at once when the
 * saved autologin flag is 1. GoToLogin checks the fields, adds a scheme to the address, opens the
 * loading screen and calls login. The worker thread posts the raw reply to handler under the
 * Bundle key "Result". On success, handler saves the user id, REST URL and field values, then
 * opens PMListActivity.
 */
package com.selbevo.ykphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends Activity {
	
	EditText username_and,password_and,crm_url_and;
	CheckBox rememberpwd,autologin;
	Button loginBtn,setupBtn,quitButton;		//登录按钮跟退出按钮
    private String username;		//姓名
    private String password;
    private String crm_url;
    private boolean isLogin = false;   //是否登录跳转并且登录成功
    private boolean gotoPMList = false;

    /**
     * Filled from the "user_id" preference in onCreate and sent as the deviceToken field of the
     * login request.
     */
    public String clientId ="";
    /**
     * Set by the worker thread in login before it sends its message, so handler sees the value it
     * stores in preferences.
     */
    public String rest_url ="";
      

    protected void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login);
        
        MyApplication.getInstance().addActivity(this);
        
        loginBtn=(Button)findViewById(R.id.loginBtn);
        setupBtn=(Button)findViewById(R.id.setupBtn);
        
        //为登录按钮注册监听事件   
        loginBtn.setOnClickListener(new MyButtonClicked()); 
        setupBtn.setOnClickListener(new MyButtonClicked()); 
        
        username_and=(EditText)findViewById(R.id.username);
        password_and=(EditText)findViewById(R.id.password);
        crm_url_and=(EditText)findViewById(R.id.crm_url);
        rememberpwd=(CheckBox)findViewById(R.id.rememberpwd);
        autologin=(CheckBox)findViewById(R.id.autologin);
        
        
        // PMListActivity reads the CurrentUserId and rest_url keys from these same default
        // preferences.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);  
        // Fields are filled only when a user name was saved; the password may have been saved as
        // "" when remember was unchecked.
        if((!sp.getString("username", "").equals(""))) {        	
        	username_and.setText(sp.getString("username",""));
        	password_and.setText(sp.getString("password",""));
        	crm_url_and.setText(sp.getString("crm_url",""));
        }
        // Auto-login uses the fields just filled in, so GoToLogin's empty-field checks still apply
        // and an empty password shows a toast instead of sending a request.
        if(sp.getInt("autologin",0)==1){
        	GoToLogin();
        }

        clientId = sp.getString("user_id", "");
        
    }

    /**
     * One listener class serves both buttons and picks the action by view id.
     */
    class MyButtonClicked implements View.OnClickListener {

        @Override
        public void onClick(View v) {  
            switch (v.getId()) { 	
            case R.id.loginBtn:            	
            	GoToLogin();	
                break;
               
            case R.id.setupBtn:
               
            	Intent intent=new Intent();
                intent.setClass(LoginActivity.this, SetupActivity.class);
                startActivity(intent);
                break;
            }
        }
   }

	/**
	 * The request blocks on the network, so it runs on a new thread; the reply reaches the UI only
	 * through handler.
	 */
	public void login(final String username,final String password,final String crm_url) {

		Runnable loginThread = new Runnable() {
			
            public void run() {

				Map<String, String> params = new HashMap<String, String>();  

				MD5 md5handle = new MD5();
				// Only the MD5 helper's output goes into the request body, not the typed password.
				String encodepwd = md5handle.ecodeByMD5(password);
				
				// The body is a one-element JSON array. JSONObject.quote escapes the user name, so
				// a"b becomes "a\"b". The hash and clientId are inserted without escaping.
				String rest_data="[{\"user_name\":"+JSONObject.quote(username)+",\"password\":\""+encodepwd+"\",\"platform\":2,\"deviceToken\":\""+clientId+"\"}]";

				params.put("rest_data", rest_data);
				params.put("method", "login");
				params.put("fromJava", "1");
          
				// The path is appended as it stands, so an address ending in "/" produces
				// "//rest.php".
				rest_url = crm_url+"/rest.php";
       
				String loginResult = HttpUtils.sendPostResquest(rest_url,params , "utf-8");
               
				Log.v("url response", "true="+loginResult);


				// The reply travels in a Bundle under "Result", which is the key handleMessage
				// reads.
				Message msg = new Message();				
				Bundle data = new Bundle();
				data.putString("Result", loginResult);
                msg.setData(data);
                handler.sendMessage(msg);

			}

		};

		new Thread(loginThread).start();

		
	}
	
	/**
	 * Created during field initialisation on the main thread, so handleMessage runs on that thread
	 * and can touch views.
	 */
	Handler handler = new Handler() {
        @Override  
        public void handleMessage(Message msg) { 
        	// The loading screen is closed first, so it disappears whatever the outcome.
        	LoadingActivity.instance.finish();
            super.handleMessage(msg); 
            String Result = msg.getData().getString("Result");
            
            Log.i("mylog", "请求结果-->" + Result);
            // "Login failed" is tested before "Request failed". Any other reply is parsed as JSON.
            // Non-JSON text, or JSON without "id", falls into the catch block and shows the
            // network toast.
            if (Result.indexOf("Login failed")!=-1){
            	Log.v("url response", "登录失败!!");
                Toast.makeText(LoginActivity.this, "用户名或密码错误,请检查!!",
        				Toast.LENGTH_SHORT).show();
            }else if(Result.indexOf("Request failed")!=-1) {
            	Log.v("url response", "请求失败!!");
                Toast.makeText(LoginActivity.this, "CRM地址或设备网络异常,请检查!!",
        				Toast.LENGTH_SHORT).show();
            }else 
            {
            	try {
					JSONObject jsonObject = new JSONObject(Result);  
			        String re_user_id = jsonObject.getString("id");
			        setTitle("用户id_"+re_user_id);
			        
			        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(LoginActivity.this);  
			        SharedPreferences.Editor editor = sp.edit();  
			        // CurrentUserId and rest_url are the values PMListActivity reads on start.
			        editor.putString("CurrentUserId",re_user_id);		// 保存参数
			        editor.putString("rest_url",rest_url);
			        editor.putString("username",username_and.getText().toString());
			        editor.putString("crm_url",crm_url_and.getText().toString());
			        // When remember is unchecked, "" overwrites any saved password, so the next
			        // launch leaves that field empty.
			        if(rememberpwd.isChecked()){
			        	editor.putString("password",password_and.getText().toString());
			        }else{
			        	editor.putString("password","");
			        }
			        // Stored as the int 1 or 0 that onCreate compares against.
			        if(autologin.isChecked()){
			        	editor.putInt("autologin",1);
			        }else{
			        	editor.putInt("autologin",0);
			        }
	                // commit writes synchronously, so the values are saved before PMListActivity
	                // starts and reads them.
	                editor.commit();  
	                
			        Log.v("url response", "id="+re_user_id);
			        Log.v("url response", "登录成功!!");

					isLogin = true;
				
					Intent intent=new Intent();
				
					intent.setClass(LoginActivity.this,PMListActivity.class);
					startActivity(intent);
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(LoginActivity.this, "CRM地址或设备网络异常,请检查!!",
	        				Toast.LENGTH_SHORT).show();
				}
            	
            }
    }
  };
  
  /**
   * Returns true only when all three fields are non-empty and the request has started. The checks
   * run in order, so only the first empty field is reported.
   */
  public boolean GoToLogin() {
  	
  	boolean isGo = false;
  	username=username_and.getText().toString();
	password=password_and.getText().toString();
	crm_url=crm_url_and.getText().toString();
	if(username.equals("")){
  		Toast.makeText(LoginActivity.this, "用户名不能为空！", Toast.LENGTH_LONG).show();
  	}else if(password.equals("")){
  		Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_LONG).show();
  		}else if(crm_url.equals("")){
  	  		Toast.makeText(LoginActivity.this, "访问地址不能为空！", Toast.LENGTH_LONG).show();
	  	}else{
	  		if((!crm_url.startsWith("https://"))&&(!crm_url.startsWith("http://"))){
	  			crm_url = "http://"+crm_url;
	  			crm_url_and.setText(crm_url);
	  		}
  			// The loading screen opens before the request starts; handler finishes it when the
  			// reply arrives.
  			Intent intent=new Intent();
	        intent.setClass(LoginActivity.this, LoadingActivity.class);
	        startActivity(intent);
	        
  			login(username,password,crm_url);
	        isGo = true;
  	}
  	
  	return isGo;
  }
  

     
  /**
   * Back is consumed (returns true) and shows a confirmation dialog. Cancel does nothing, and
   * confirm calls MyApplication's exit. Other keys get default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event) {	 
	     boolean returnvalue ;
	     if (keyCode == KeyEvent.KEYCODE_BACK) {
	         new AlertDialog.Builder(this)
	         .setTitle("退出提示")
	         .setMessage("您确定要退出吗?")
	         .setNegativeButton("取消",
	                 new DialogInterface.OnClickListener() {
	                     @Override
	                     public void onClick(DialogInterface dialog, int which) {
	                     }
	                 })
	                 .setPositiveButton("确定",
	                         new DialogInterface.OnClickListener() {
	                             @Override
	                             public void onClick(DialogInterface dialog,
	                                     int whichButton) {
	                          // 点击"确认"后的操作                     
	                 	          MyApplication.getInstance().exit();
	                             }
	                         }).show();
	         returnvalue = true;
	     } else {
	         returnvalue = super.onKeyDown(keyCode, event);
	     }
	     return returnvalue;
	 }
  

 @Override
 public void onStart() {
     super.onStart();
 }

 @Override
 public void onResume() {
     super.onResume();
 }

 @Override
 public void onStop() {
     super.onStop();
 }
}
