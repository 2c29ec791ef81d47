/*
 * A process-wide singleton, set in onCreate, so getInstance() is null until the Application has
 * been created. Every activity passed to addActivity is kept until exit() finishes them all and
 * empties the list. It also holds one WindowManager.LayoutParams that all callers share for the
 * floating incoming-call window.
 */
package com.selbevo.ykphone;

import android.app.Activity;
import android.app.Application;
import android.view.WindowManager;

import java.util.LinkedList;
import java.util.List;

public class MyApplication extends Application {
	private static MyApplication instance;
	private List<Activity> activityList = new LinkedList<Activity>();
	private WindowManager.LayoutParams wmParams = new WindowManager.LayoutParams();//来电悬浮窗的参数

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	public static MyApplication getInstance() {
		return instance;
	}

	//记下每个打开的Activity,退出时一起关闭
	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public WindowManager.LayoutParams getMywmParams() {
		return wmParams;
	}
}
