/*
 * Tests PMListActivity's message list against CrmStub: the first page, loading the next page by
 * pulling up, the end-of-list toast, refreshing by pulling down, marking a message read, and a
 * failed load. Each test waits for progressDialog to close before touching the list.
 */
package com.selbevo.ykphone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import crm.CrmStub;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PMListTest {
	CrmStub stub;
	PMListActivity list;
	ListView listView;

	@Before
	public void openMessages() throws Exception {
		stub = new CrmStub(0);
		list = Robolectric.buildActivity(PMListActivity.class, LoginTest.logIn(stub, false)).setup().get();
		listView = (ListView) list.findViewById(R.id.list_view);
		LoginTest.waitFor(() -> !list.progressDialog.isShowing());
	}

	@After
	public void stopCrm() {
		stub.stop();
	}

	//手指在列表上从fromY拖到toY再松开
	void drag(int fromY, int toY) {
		PullToRefreshView view = (PullToRefreshView) list.findViewById(R.id.main_pull_refresh_view);
		long down = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 4; i++) {
			// Four MOVE steps of a quarter of the distance each. For drag(400, 100) they go to
			// 325, 250, 175 and 100, so the first delta of -75 makes PullToRefreshView take the
			// drag as a pull up.
			view.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 4, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	TextView row(int position, int id) {
		// Builds a fresh row from the adapter, so the check does not depend on which rows are laid
		// out.
		return (TextView) listView.getAdapter().getView(position, null, listView).findViewById(id);
	}

	@Test
	public void pagesThroughTheUsersMessages() {
		assertEquals(10, listView.getAdapter().getCount());
		assertEquals("王芳", row(0, R.id.lvw_custom_name).getText().toString());
		assertEquals("明天上午十点开周会", row(0, R.id.lvw_custom_description).getText().toString());
		assertEquals(Color.parseColor("#FF9900"), row(0, R.id.lvw_custom_name).getCurrentTextColor());
		assertEquals(Color.BLACK, row(1, R.id.lvw_custom_description).getCurrentTextColor());

		// Pulling up needs the last row visible with its bottom inside the list, so the list is
		// scrolled to it first.
		listView.setSelection(9);
		shadowOf(Looper.getMainLooper()).idle();
		drag(400, 100);
		LoginTest.waitFor(() -> listView.getAdapter().getCount() == 11);
		assertEquals("年会报名开始了", row(10, R.id.lvw_custom_description).getText().toString());

		listView.setSelection(10);
		shadowOf(Looper.getMainLooper()).idle();
		drag(400, 100);
		// No item count changes at the end of the list, so one second of looper time passes before
		// the toast is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("亲，已经加载完了!!", ShadowToast.getTextOfLatestToast());

		listView.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		drag(100, 200);
		// The 100 px pull moves the header only 50 px, which is expected to fall short of a
		// refresh, so offset keeps the value it had after two pages loaded.
		assertEquals(3, list.offset);
		drag(100, 400);
		LoginTest.waitFor(() -> listView.getAdapter().getCount() == 10);
	}

	@Test
	public void tappingAnUnreadMessageMarksItRead() throws Exception {
		JSONObject first = stub.data.getJSONArray("messages").getJSONObject(0);
		// A tap must recolour the row at once and send receivePM; CrmStub handles that by setting
		// received to "1" in its data.
		listView.performItemClick(listView.getChildAt(0), 0, 0);
		assertEquals(Color.BLACK, row(0, R.id.lvw_custom_name).getCurrentTextColor());
		LoginTest.waitFor(() -> first.optString("received").equals("1"));
		// offset reads 1 while the refresh is pending and reaches 2 once the first page has
		// arrived again. The reloaded row then shows the received value that CrmStub changed.
		drag(100, 400);
		assertEquals(1, list.offset);
		LoginTest.waitFor(() -> list.offset == 2);
		assertEquals("1", row(0, R.id.received).getText().toString());
	}

	@Test
	public void failedLoadEndsTheWaitAndSays() {
		stub.stop();
		PMListActivity again = Robolectric.buildActivity(PMListActivity.class).setup().get();
		LoginTest.waitFor(() -> !again.progressDialog.isShowing());
		assertEquals("消息加载失败,请检查!!", ShadowToast.getTextOfLatestToast());
		// After a failed refresh, the original list's header must return to the pull label, so a
		// failure still ends the refresh and allows the next pull.
		TextView header = (TextView) list.findViewById(R.id.pull_to_refresh_text);
		drag(100, 400);
		LoginTest.waitFor(() -> header.getText().toString().equals(list.getString(R.string.pull_to_refresh_pull_label)));
	}
}
