/*
 * Launches the app the way the home screen would and prints each screen's text fields with their
 * hints. open builds whatever activity an intent names, and print walks that activity's view tree
 * depth-first.
 */
package com.selbevo.ykphone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

//启动示例,不在测试之列: mvn -B -q test -Dtest=StartExample
//像手机那样打开桌面图标对应的界面,等启动画面的2秒过去,再打开它要的界面,打印屏幕上的字段
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Activity splash = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// Two seconds of looper time lets the splash screen start its next screen, and that
		// screen's intent is opened next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		open(shadowOf(splash).getNextStartedActivity());
	}

	static Activity open(Intent intent) throws ClassNotFoundException {
		// The class is loaded from the intent's component name, so any activity that the splash
		// screen starts can be opened without naming it here.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		System.out.println("屏幕: " + type.getSimpleName());
		print(activity.getWindow().getDecorView().findViewById(android.R.id.content));
		return activity;
	}

	static void print(View view) {
		if (view instanceof TextView) {
			TextView field = (TextView) view;
			// Every TextView, buttons and EditTexts included, is printed under its resource entry
			// name, so each one reached needs an id; getResourceEntryName throws for NO_ID.
			System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + field.getText() + " (" + field.getHint() + ")");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
