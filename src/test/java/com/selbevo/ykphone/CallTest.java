/*
 * Drives call handling by setting TelephonyManager shadow states after a logged-in start. It
 * checks the floating caller card, found among the WindowManager's views, and the records that
 * CrmStub keeps from /update_cdrinfo.php. Results come only after requests to CrmStub, so the
 * tests poll with LoginTest.waitFor rather than idling once.
 */
package com.selbevo.ykphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.selbevo.ykphone.listener.CallPhoneReceiver;

import crm.CrmStub;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class CallTest {
	CrmStub stub;
	Application app;
	TelephonyManager telephony;

	@Before
	public void logIn() throws Exception {
		// CallPhoneReceiver's static fields survive from one test to the next in the same JVM.
		// Clearing them stops one test's call from leaking into the next test.
		CallPhoneReceiver.manager = null;
		CallPhoneReceiver.IN_NUMBER = "";
		CallPhoneReceiver.DAIL_NUMBER = "";
		stub = new CrmStub(0);
		// Logs in with both boxes checked so the credentials are saved. CrmStub answers the call
		// requests with "Login failed" unless they carry a matching username and MD5 password.
		LoginTest.logIn(stub, true);
		app = RuntimeEnvironment.getApplication();
		telephony = (TelephonyManager) app.getSystemService(TelephonyManager.class);
	}

	@After
	public void stopCrm() {
		stub.stop();
	}

	//悬浮的来电卡片,没有时为null
	View card() {
		WindowManager wm = (WindowManager) app.getSystemService(WindowManager.class);
		// The card is recognised as the added window view that contains R.id.accountname; no such
		// view means no card is showing.
		for (View view : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
			if (view.findViewById(R.id.accountname) != null) {
				return view;
			}
		}
		return null;
	}

	String text(int id) {
		return ((TextView) card().findViewById(id)).getText().toString();
	}

	void broadcast(Intent intent) {
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	//通话一秒多后结束,等CRM收到通话记录
	Map<String, String> hangUp() throws InterruptedException {
		// The sleep of more than 1 s gives an answered call a duration of at least 1. The record
		// count is read before going idle, so the wait matches only the new record.
		Thread.sleep(1100);
		int before = stub.records.size();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		LoginTest.waitFor(() -> stub.records.size() > before);
		assertEquals(null, card());
		return stub.records.get(before);
	}

	@Test
	public void incomingCallShowsCardAndIsRecorded() throws Exception {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		//没接的来电也记下,时长为0
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13700000000");
		LoginTest.waitFor(() -> card() != null);
		assertEquals("陌生客户", text(R.id.accountname));
		assertEquals("", text(R.id.contactname));
		Map<String, String> record = hangUp();
		assertEquals("13700000000", record.get("from"));
		assertEquals("0", record.get("duration"));

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
		LoginTest.waitFor(() -> card() != null);
		assertEquals("星辰科技", text(R.id.accountname));
		assertEquals("王经理", text(R.id.contactname));
		assertEquals("13800000001", text(R.id.phonenum));
		// OFFHOOK after RINGING marks the call as answered. This incoming record is expected to
		// have type 2, against 1 for the outgoing one, and a duration of 1 to 9.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		record = hangUp();
		assertEquals("2", record.get("type"));
		assertEquals("13800000001", record.get("from"));
		assertTrue(record.get("duration").matches("[1-9]"));
		assertTrue(record.get("calltime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

		//再报一次空闲,上一通电话不再重发
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		Thread.sleep(300);
		assertEquals(2, stub.records.size());
	}

	@Test
	public void firstOutgoingCallShowsCardAndIsRecorded() throws Exception {
		// An outgoing call begins with the NEW_OUTGOING_CALL broadcast that carries the dialled
		// number, then goes OFFHOOK without RINGING. The number is recorded under dest instead of
		// from.
		broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "02088880001"));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		LoginTest.waitFor(() -> card() != null);
		assertEquals("星辰科技", text(R.id.accountname));
		assertEquals("02088880001", text(R.id.phonenum));
		Map<String, String> record = hangUp();
		assertEquals("1", record.get("type"));
		assertEquals("02088880001", record.get("dest"));
		assertTrue(record.get("duration").matches("[1-9]"));
		assertEquals("zhang", record.get("username"));
		assertEquals(new MD5().ecodeByMD5("123456"), record.get("password"));
	}

	@Test
	public void cardIsDraggedToWhereTheNextOneShows() {
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13800000001");
		LoginTest.waitFor(() -> card() != null);
		View card = card();
		// DOWN at (10,10), MOVE to (60,100), UP at (110,135); the test expects the saved layoutx
		// and layouty preferences to be 100 and 100 afterwards.
		card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 100, 0));
		card.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 110, 135, 0));
		assertEquals("100", LoginTest.prefs().getString("layoutx", ""));
		assertEquals("100", LoginTest.prefs().getString("layouty", ""));

		//卡片开着时又来一个号码,换成新卡片,关掉后一张不剩
		MyApplication.getInstance().getMywmParams().x = 0;
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "13900000002");
		// Waits for the new contact name rather than for any card, because the old card is still
		// showing when the new number rings.
		LoginTest.waitFor(() -> card() != null && text(R.id.contactname).equals("刘总"));
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) card().getLayoutParams();
		assertEquals(100, params.x);
		assertEquals(100, params.y);
		card().findViewById(R.id.btn_close).performClick();
		assertEquals(null, card());
	}
}
