package com.selbevo.ykphone.listener;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selbevo.ykphone.HttpUtils;
import com.selbevo.ykphone.MD5;
import com.selbevo.ykphone.MyApplication;
import com.selbevo.ykphone.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class CallPhoneReceiver extends BroadcastReceiver {
	public static TelephonyManager manager; 
	public static int isJieTong = 0;//判断是否接通
	public static int tonghuaTime = 0;//通话时长
	public static long startTime = 0;
	public static long endTime = 0;
	public static String IN_NUMBER = "";//incoming number reported by the phone state listener
	public static String DAIL_NUMBER="";//come from the user dial out number
	
	private WindowManager wm=null;
    private WindowManager.LayoutParams wmParams=null;
    Context context_ = null;
    public Date startDate;
	@Override
	public void onReceive(Context context, Intent intent) {
		context_ = context;
		String intentAction = intent.getAction();
		//来电： 得到来电的号码  
		System.out.println("onReceive action:" + intent.getAction());
		if(intentAction.equals(Intent.ACTION_NEW_OUTGOING_CALL)){
			if(manager == null){  
				manager = (TelephonyManager)context_.getSystemService(Context.TELEPHONY_SERVICE); 
				manager.listen(stateListener_, PhoneStateListener.LISTEN_CALL_STATE);  
            }  
			DAIL_NUMBER =intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);//listen()会立即报一次空闲,号码要在它之后记下
			System.out.println("呼出:"+DAIL_NUMBER);
		}else{
			if(manager == null){  
				   System.out.println("呼入");
	               manager = (TelephonyManager)context_.getSystemService(Context.TELEPHONY_SERVICE); 
	               manager.listen(stateListener_, PhoneStateListener.LISTEN_CALL_STATE);
	        }
		}
        
	}
	Handler handler = new Handler() { 
        @Override 
        public void handleMessage(Message msg) {   
            super.handleMessage(msg);
            String Result = msg.getData().getString("Result");
            try{
            	if(!Result.equals("") &&!Result.equals("SUCCESS")){
            		JSONObject jsonObject = new JSONObject(Result); 
            		System.out.println("phone json:"+jsonObject.toString());
            		String accountname = jsonObject.getString("AccountName");
            		String AccountId = jsonObject.getString("AccountId");

            		System.out.println("accountname:"+accountname);
            		System.out.println("AccountId:"+AccountId);
            		if(AccountId == null || AccountId == "" || AccountId.length() == 0 ||AccountId.equals("")){
            			accountname="陌生客户";
            			createView(jsonObject.getString("PhoneNum"),accountname,"");//新建电话气泡
            		}
            		else
            			createView(jsonObject.getString("PhoneNum"),accountname,jsonObject.getString("ContactName"));//新建电话气泡
            	}
            	
            }catch(JSONException e) {
                e.printStackTrace();
            }
           
        } 
    }; 
	//声明一个系统内置的PhoneStateListener，用来监听手机通话状态
	public final PhoneStateListener stateListener_ = new PhoneStateListener() {  
		
        @Override  
        public void onCallStateChanged(int state, String incomingNumber) {  
            System.out.println("incomingNumber state:" + state);  
            System.out.println("incomingNumber onCallStateChanged:" + incomingNumber);   
            String phonenum_ = "";
            switch (state) {  
                case TelephonyManager.CALL_STATE_IDLE://除去 呼入和呼出 其他操作
                	phonenum_ = IN_NUMBER;
                	System.out.println("CALL_STATE_IDLE");  
                	if(TextUtils.isEmpty(phonenum_)){
                		phonenum_ = DAIL_NUMBER;
                	}
        	         System.out.println("incomingNumber:"+phonenum_); 
        	         endTime = System.currentTimeMillis();
                	 tonghuaTime = isJieTong == 1 ? (int) ((endTime - startTime) / 1000) : 0;//没接通的时长为0
                	 isJieTong = 0;
                	 System.out.println("tonghua time:" + (endTime - startTime));  
                	 System.out.println("phoneoff phonenum_:"+phonenum_);
            		//上传通话记录
                	Runnable offThread = new Runnable(){
				        public void run() {
				        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
						    String crm_url =sp.getString("crm_url", "");
						    String username =sp.getString("username", "");
						    String password =sp.getString("password", "");
						    String phonenum =sp.getString("phonenum", "");
						    sp.edit().remove("phonenum").commit();//每通电话只上传一次
						    String type =sp.getString("type", "");
						    System.out.println("phoneoff phonenum_:"+phonenum);
						    if(phonenum != ""&&phonenum != null &&!phonenum .equals("") && startDate != null){//startDate为空:号码是上次进程留下的
						    
							    Map<String,String> params = new HashMap<String,String>();
							    MD5 md5handle=new MD5();
							    String encodepwd=md5handle.ecodeByMD5(password);
							    params.put("username", username);
							    params.put("password", encodepwd);
							    System.out.println("phoneoff type:"+type);
							    if(type.equals("1"))
							    	params.put("dest", phonenum);
							    else if(type.equals("2"))
							    	params.put("from", phonenum);
							    params.put("type", type);
							    params.put("duration", ""+tonghuaTime);
							    DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							    String calltime= format.format(startDate);
							    params.put("calltime", calltime);
								
							    String rest_url=crm_url+"/update_cdrinfo.php";
							    String result = HttpUtils.sendPostResquest(rest_url, params, "utf-8");
							    System.out.println("phoneoff params:"+params.keySet());
							    System.out.println("phoneoff rest_url:"+rest_url);
							    System.out.println("phoneoff result:"+result);
							    System.out.println("phoneoff end");  
							    Message msg = new Message();  
							    Bundle data = new Bundle();  
							    data.putString("Result", result);  
							    msg.setData(data);
							    handler.sendMessage(msg);//消息传递
						    }
				         }
            		};
            		    
						new Thread(offThread).start();//开启线程
            	
                	onCloseView();  
                	 break;  
                case TelephonyManager.CALL_STATE_RINGING://来电话时触发
                	System.out.println("CALL_STATE_RINGING");  
                    IN_NUMBER = incomingNumber;
                    startDate = new Date();//没接通时通话时间记响铃的时候
                    if(!TextUtils.isEmpty(IN_NUMBER)){  
                    	//查询电话函数开启
                        Runnable queryThread = new Runnable(){
    				        public void run() {
    				        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
    						    String crm_url =sp.getString("crm_url", "");
    						    String username =sp.getString("username", "");
    						    String password =sp.getString("password", "");
    						    SharedPreferences.Editor editor = sp.edit();
    						    editor.putString("phonenum", IN_NUMBER);
    						    editor.putString("type", Integer.toString(2));
    						    editor.commit();
    				         
    						    Map<String,String> params = new HashMap<String,String>();
    						    MD5 md5handle=new MD5();
    						    String encodepwd=md5handle.ecodeByMD5(password);
    						    params.put("username", username);
    						    params.put("password", encodepwd);
    						    params.put("phonenum", IN_NUMBER);
    						    String rest_url=crm_url+"/get_phoneinf.php";
    						    String result = HttpUtils.sendPostResquest(rest_url, params, "utf-8");
    				         Message msg = new Message();  
                             Bundle data = new Bundle();  
                             data.putString("Result", result);  
                             msg.setData(data);
                             handler.sendMessage(msg);//消息传递
    				         }
    				      };
    				      new Thread(queryThread).start();//开启线程
    				    //查询电话函数结束
                        
                    }   
                    break;  
                     
                case TelephonyManager.CALL_STATE_OFFHOOK ://摘机时触发
                	startTime = System.currentTimeMillis();
                	startDate = new Date();
                	isJieTong = 1;
                	if(TextUtils.isEmpty(IN_NUMBER)){
                	
	                	System.out.println("CALL_STATE_OFFHOOK");  
						System.out.println("dialout Number:"+DAIL_NUMBER); 
						// DAIL_NUMBER为呼出电话号码  
						if(!TextUtils.isEmpty(DAIL_NUMBER) ){
							//查询电话函数开启
	                        Runnable queryThread = new Runnable(){
	    				        public void run() {
	    				        	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
	    						    String crm_url =sp.getString("crm_url", "");
	    						    String username =sp.getString("username", "");
	    						    String password =sp.getString("password", "");
	    						    SharedPreferences.Editor editor = sp.edit();
	    						    editor.putString("phonenum", DAIL_NUMBER);
	    						    editor.putString("type", Integer.toString(1));
	    						    editor.commit();
	    				         
	    						    Map<String,String> params = new HashMap<String,String>();
	    						    MD5 md5handle=new MD5();
	    						    String encodepwd=md5handle.ecodeByMD5(password);
	    						    params.put("username", username);
	    						    params.put("password", encodepwd);
	    						    params.put("phonenum", DAIL_NUMBER);
	    						    String rest_url=crm_url+"/get_phoneinf.php";
	    						    String result = HttpUtils.sendPostResquest(rest_url, params, "utf-8");
	    				         Message msg = new Message();  
	                             Bundle data = new Bundle();  
	                             data.putString("Result", result);  
	                             msg.setData(data);
	                             handler.sendMessage(msg);//消息传递
	    				         }
	    				      };
	    				      new Thread(queryThread).start();//开启线程
	    				    //查询电话函数结束
	                        
	                    }  
		                
					}
					
					
                	break;  
                 
                default:  
                    break;  
            }  
            super.onCallStateChanged(state, incomingNumber);  
        }  
    };  
    private float mTouchStartX;  
    private float mTouchStartY;  
    private float x;  
    private float y;  
    private View layoutShow_;  
    private View layoutEditShow_;
    private void createView(String phonenum,String accountName,String contactname) {  
    	if(wm != null && layoutShow_ != null){
    		wm.removeView(layoutShow_);//还开着的气泡先关掉
    	}
        layoutShow_ = LayoutInflater.from(context_).inflate(R.layout.layout_show, null);
        //监听事件  
        layoutShow_.setOnTouchListener(new View.OnTouchListener() {  
            @Override  
            public boolean onTouch(View view, MotionEvent event) {  
                x = event.getRawX();  
                y = event.getRawY() -25;  
                switch (event.getAction()) {  
                case MotionEvent.ACTION_DOWN:  
                    mTouchStartX = event.getX();  
                    mTouchStartY = event.getY();  
                    break;  
                case MotionEvent.ACTION_MOVE:  
                    updateViewPosition();  
                    break;  
                case MotionEvent.ACTION_UP:  
                     updateViewPosition();  
                     mTouchStartX = mTouchStartY = 0;  
                     break;  
                }  
                return true;  
            }  
        });  
        ImageButton close_ = (ImageButton) layoutShow_.findViewById(R.id.btn_close);  

         
        TextView text_ = (TextView) layoutShow_.findViewById(R.id.accountname);  
        text_.setText(accountName);
        TextView textContact_ = (TextView) layoutShow_.findViewById(R.id.contactname);  
        textContact_.setText(contactname); 
        TextView textPhonenum_ = (TextView) layoutShow_.findViewById(R.id.phonenum);  
        textPhonenum_.setText(phonenum); 
        close_.setOnClickListener(new View.OnClickListener() {  
            @Override  
            public void onClick(View v) {  
            	System.out.println("点击关闭");
            	onCloseView();  
            }  
        });  
    
        wm = (WindowManager)context_.getSystemService(Context.WINDOW_SERVICE);  
        
        wmParams = MyApplication.getInstance().getMywmParams();
        
        wmParams.type=WindowManager.LayoutParams.TYPE_PHONE; //这里是关键，使它可以触发  
        wmParams.format=PixelFormat.RGBA_8888;  
        wmParams.flags=WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;  
        wmParams.gravity= Gravity.TOP;//调整悬浮窗口至顶部  
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
	    String layoutx =sp.getString("layoutx", "");
	    String layouty =sp.getString("layouty", "");
	    if(layoutx != "" && layoutx != null && !layoutx.equals("")){
	    	wmParams.x = Integer.parseInt(layoutx);
        	wmParams.y = Integer.parseInt(layouty);
	    }else{
	    	wmParams.x = 0;
        	wmParams.y = 50;
	    }
        wmParams.height=   android.view.WindowManager.LayoutParams.WRAP_CONTENT;  
        wm.addView(layoutShow_, wmParams);  
    }  
    
    private void updateViewPosition(){  
        wmParams.x=(int)(x-mTouchStartX);  
        wmParams.y=(int)(y-mTouchStartY);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context_);
	    SharedPreferences.Editor editor = sp.edit();
	    editor.putString("layoutx", ""+wmParams.x);
	    editor.putString("layouty", ""+wmParams.y);
	    editor.commit();
        wm.updateViewLayout(layoutShow_, wmParams);  
    }  
      
    private void onCloseView() {  
    	IN_NUMBER = "";
    	DAIL_NUMBER = "";
    	System.out.println("111111111"); 
    	if(wm != null && layoutShow_ != null){
    		System.out.println("222222222");
	        wm.removeView(layoutShow_);  
	        wm = null;
    	}
    }  
}
