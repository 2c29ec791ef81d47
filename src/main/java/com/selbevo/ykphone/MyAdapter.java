/*
 * Turns a list of maps with keys lvw_custom_name, lvw_custom_description, received and pm_id into
 * rows of the lvw_custom layout. It keeps the list passed to it, so changes the owner makes appear
 * after notifyDataSetChanged. Rows whose received value is "0" are drawn in orange and all others
 * in black. Each row's ViewHolder is stored as its tag, so click handlers can read received and
 * pm_id from it.
 */
package com.selbevo.ykphone;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * The same list object given to the constructor, not a copy.
     */
    private List<Map<String, Object>> mData;

    public MyAdapter(Context context, List<Map<String, Object>> news) {
        this.mInflater = LayoutInflater.from(context);
        this.mData = news;
    }

    /**
     * Stored as each row's tag; PMListActivity reads received and pm_id from it when a row is
     * tapped.
     */
    public final class ViewHolder {
        public TextView lvw_custom_name ;
        public TextView lvw_custom_description ;
        public TextView received;
        public TextView pm_id;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
	public Object getItem(int position) {
		return null;
	}

    @Override
    public long getItemId(int position) {
        return 0;
    }

    //这是一次点击事件
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v("MyListView4-click", (String)mData.get(position).get("received"));
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row is reused with its existing holder; only a new row is inflated and
        // tagged.
        if (convertView == null) {
        	holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.lvw_custom, null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The views are looked up on every call, so the holder in the tag always points at this
        // row's TextViews.
        holder.lvw_custom_name = (TextView) convertView.findViewById(R.id.lvw_custom_name);
        holder.lvw_custom_description = (TextView) convertView.findViewById(R.id.lvw_custom_description);
        holder.received = (TextView) convertView.findViewById(R.id.received);
        holder.pm_id = (TextView) convertView.findViewById(R.id.pm_id);
        // Each value is cast to String, so a map holding any other type throws ClassCastException
        // here.
        holder.lvw_custom_name.setText((String)mData.get(position).get("lvw_custom_name"));
        holder.lvw_custom_description.setText((String)mData.get(position).get("lvw_custom_description"));
        holder.received.setText((String) mData.get(position).get("received"));
        holder.pm_id.setText((String)mData.get(position).get("pm_id"));
 
        Log.w("getView: ", holder.received.getText().toString());
        // Both branches set a color because a recycled row would otherwise keep the previous row's
        // color. Received "0" gives orange #FF9900; any other value, such as "1", gives opaque
        // black.
        if (holder.received.getText().equals("0")){
        	Log.w("getView: ", "change");
        	holder.lvw_custom_name.setTextColor(Color.parseColor("#FF9900"));
            holder.lvw_custom_description.setTextColor(Color.parseColor("#FF9900"));
        }else{
        	
        	holder.lvw_custom_name.setTextColor(Color.parseColor("#ff000000"));
            holder.lvw_custom_description.setTextColor(Color.parseColor("#ff000000"));
        }      

        return convertView;
    }

    
}
