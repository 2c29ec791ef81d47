/*
 * Shows a paged list of messages for the logged-in user, fetched from the REST URL that login
 * saved, with pull-down refresh and pull-up paging. getPMList posts a get_entry_list request on a
 * worker thread and passes the raw reply to handler. handler appends the entries to listData
 * (clearing it first when offset is 1), reads lastpg, advances offset and ends the progress
 * indicator that opt names. offset, lastpg and opt are shared by the pull listeners and handler,
 * and handler reads offset when the reply arrives, not when the request was sent. Tapping an
 * unread row marks it read locally and sends receivePM in the background.
 */
package com.selbevo.ykphone;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class PMListActivity extends Activity implements PullToRefreshView.OnHeaderRefreshListener,PullToRefreshView.OnFooterRefreshListener {

	ListView listView;
	MyProgressDialog progressDialog ;
	SimpleDateFormat	sDateFormat;
	PullToRefreshView mPullToRefreshView;
	MyAdapter adapter;
    /**
     * Sent as the session value. The initial "1" is replaced in onCreate by the saved
     * CurrentUserId, or "" if none was saved.
     */
    public String CurrentUserId ="1";
    /**
     * offset is the page to request next, starting at 1. lastpg comes from each reply.
     * RowsPerPageInListViews is sent as max_results.
     */
    public int offset=1,lastpg=1,RowsPerPageInListViews=10;
    public String module_name="mobilePM", searchtext="";	
    public String rest_url ="";	
    /**
     * handler uses opt to decide whether to dismiss the dialog or end the footer or header
     * refresh.
     */
    private int opt = 1;  //opt=1初次加载opt=2上拉加载opt=3下拉加载
    /**
     * This same list instance is given to the adapter, so edits show after notifyDataSetChanged.
     */
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();

     @SuppressLint("SimpleDateFormat")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 setContentView(R.layout.list);
			
		 MyApplication.getInstance().addActivity(this);
		 
		 listView = (ListView) findViewById(R.id.list_view);
		 adapter = new MyAdapter(this, listData);
		 listView.setAdapter(adapter);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			                 
			 @Override
			 public void onItemClick(AdapterView<?> parent, View convertView, int position,
		                 long id) {
				 Map<String, Object> map = new HashMap<String, Object>();
				 // The holder is the tag that MyAdapter.getView set on this row.
				 MyAdapter.ViewHolder holder = (MyAdapter.ViewHolder) convertView.getTag();
		         // Only unread rows react; tapping a row whose received is not "0" does nothing.
		         if  (holder.received.getText().equals("0"))
		        	{
		        		 map.put("lvw_custom_name", listData.get(position).get("lvw_custom_name"));
		                 map.put("lvw_custom_description", listData.get(position).get("lvw_custom_description"));
		                 // The entry is replaced at the same position by a copy with received "1",
		                 // so the row turns black at once, without waiting for the server.
		                 map.put("received", "1");
		                 map.put("pm_id", listData.get(position).get("pm_id"));
		                 
		                 listData.remove(position);
		                 listData.add(position,map);
		                 adapter.notifyDataSetChanged();
		                 receivePM(holder.pm_id.getText().toString());
		        	}	
		     }
	      });
			 
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);  	        
	    CurrentUserId = sp.getString("CurrentUserId", "");
	    rest_url = sp.getString("rest_url", "");
	    progressDialog = new MyProgressDialog(this, R.style.CustomProgressDialog);
	    // The dialog opens before the first load; handler dismisses it only while opt is 1.
	    progressDialog.show(); 	    
	    // The reply is handled on the main thread after onCreate returns, so mPullToRefreshView is
	    // assigned before handler uses it.
	    getPMList();
		 
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.main_pull_refresh_view);
	    mPullToRefreshView.setOnHeaderRefreshListener(this);
	    mPullToRefreshView.setOnFooterRefreshListener(this);
		 			
	}
  
	
	@Override
	public void onFooterRefresh(final PullToRefreshView view) {
		// offset already points to the next page. With lastpg 3, after pages 1–3 offset is 4, so 3
		// >= 4 fails and the "all loaded" toast shows after one second, then the footer closes.
		if (lastpg >= offset){
			opt = 2;	
			getPMList();
		}else{
			mPullToRefreshView.postDelayed(new Runnable() {
			
            @Override
            public void run() {
            	Toast.makeText(PMListActivity.this, "亲，已经加载完了!!",
        				Toast.LENGTH_SHORT).show();
            	mPullToRefreshView.onFooterRefreshComplete();
            }
		}, 1000);
	}
	 
	}

	@Override
	public void onHeaderRefresh(final PullToRefreshView view) {
		// offset 1 makes handler clear listData before adding the fresh first page.
		offset=1;	
		opt = 3;
		getPMList();
	}


	public void getPMList() {

		Runnable getPMListThread = new Runnable() {

			public void run() {

				Map<String, String> params = new HashMap<String, String>();  

				// Built by string concatenation. CurrentUserId and searchtext go in unescaped, and
				// offset and max_results are bare numbers, for example
				// "offset":2,"max_results":10.
				String rest_data="{\"session\":\""+CurrentUserId+"\",\"module_name\":\""+module_name+"\",\"query\":\""+searchtext+"\",\"offset\":"+offset+",\"max_results\":"+RowsPerPageInListViews+",\"sel\":\"1\"}";
				System.out.println("map->json:"+rest_data);
				params.put("rest_data", rest_data);
				params.put("method", "get_entry_list");
				params.put("fromJava", "1");
          
				String result = HttpUtils.sendPostResquest(rest_url,params , "utf-8");
               
				Log.v("url response", "true="+result);
               
				
				Message msg = new Message();				
				Bundle data = new Bundle();
				data.putString("Result", result);
                msg.setData(data);
                handler.sendMessage(msg);

			}

		};
	
		new Thread(getPMListThread).start();

	}
	
	Handler handler = new Handler() {
        @Override  
        public void handleMessage(Message msg) { 
        	super.handleMessage(msg); 
            
            String Result = msg.getData().getString("Result");
            
            Log.i("mylog", "请求结果-->" + Result);
           
            try {
            	// The clear runs before parsing, so a failed first-page reply leaves an empty
            	// list, which the catch block then shows.
            	if (offset == 1){ //第一次加载,清空原来的数据
            	  listData.clear();
            	}
            	
                JSONObject jsonObject = new JSONObject(Result);  
                JSONArray entry_list = jsonObject.getJSONArray("entry_list");
                
                // A reply without lastpg or entry_list throws JSONException, and no entries from
                // that reply are added.
                lastpg = jsonObject.getInt("lastpg");
                for(int i=0; i<entry_list.length(); i++){ 
                	JSONObject result = entry_list.getJSONObject(i); 
                	Log.i("listlog", result.getString("id"));
                	// name_value_list is read as a string and parsed again; message, sender and
                	// received are each objects whose text is under "value".
                	String name_value_list = result.getString("name_value_list");
                	JSONObject nameValues= new JSONObject(name_value_list);

                	JSONObject message = nameValues.getJSONObject("message"); 
                	JSONObject sender = nameValues.getJSONObject("sender");
                	JSONObject received = nameValues.getJSONObject("received");
                	HashMap<String, Object> map = new HashMap<String, Object>();
                	map.put("lvw_custom_name", sender.getString("value"));
                	map.put("lvw_custom_description", message.getString("value"));
                	map.put("received", received.getString("value"));
                	map.put("pm_id", result.getString("id"));
                  
                	listData.add(map);
                }
                // offset only advances after a whole page parses, so a failed reply lets the next
                // pull request the same page again.
                offset++; //当前页加1
                adapter.notifyDataSetChanged();
                
                // After a pull load, opt goes back to 1 so the next reply follows the default
                // path.
                if (opt==1){
                	progressDialog.dismiss();
                }else if(opt==2){ //opt=2为上拉加载
                    opt=1;
                    mPullToRefreshView.onFooterRefreshComplete();
                }else if(opt==3){ //opt=3为下拉刷新
                    opt=1;	
                    mPullToRefreshView.onHeaderRefreshComplete();
                }	
                
            } catch (JSONException e) {
                // The catch block ends every indicator and resets opt, whatever opt was, so no
                // spinner is left running.
                e.printStackTrace();
                adapter.notifyDataSetChanged();
                progressDialog.dismiss();
                mPullToRefreshView.onHeaderRefreshComplete();
                mPullToRefreshView.onFooterRefreshComplete();
                opt=1;
                Toast.makeText(PMListActivity.this, "消息加载失败,请检查!!",
        				Toast.LENGTH_SHORT).show();
            }       
            
          }
   };
   
   
   /**
    * The worker thread's reply is only logged, so the row already shown as read stays that way
    * even if the server call fails.
    */
   public void receivePM(final String id) {

		Runnable receivePMThread = new Runnable() {

			public void run() {

				Map<String, String> params = new HashMap<String, String>();  

				// The record id goes into the JSON unescaped, next to the same session and
				// module_name used for the list request.
				String rest_data="{\"session\":\""+CurrentUserId+"\",\"module_name\":\""+module_name+"\",\"record\":\""+id+"\"}";
				System.out.println("map->json:"+rest_data);
				params.put("rest_data", rest_data);
				params.put("method", "receivePM");
				params.put("fromJava", "1");
          
				String result = HttpUtils.sendPostResquest(rest_url,params , "utf-8");
               
				Log.v("url response", "true="+result);
       
			}

		};
	
		new Thread(receivePMThread).start();

	}	

}
