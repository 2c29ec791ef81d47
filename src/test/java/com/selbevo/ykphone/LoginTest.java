/*
 * Login screen tests, plus the static helpers that CallTest and PMListTest use. type fills in the
 * form and presses login; answer opens the LoadingActivity that the login requested and waits
 * until it is finishing; logIn combines the two with fixed credentials. Each test gets a new
 * CrmStub on a free port and stops it afterwards, and saved state is read from the default
 * SharedPreferences.
 */
package com.selbevo.ykphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import crm.CrmStub;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	CrmStub stub;

	@Before
	public void startCrm() throws Exception {
		stub = new CrmStub(0);
	}

	@After
	public void stopCrm() {
		stub.stop();
	}

	//运行主线程,直到条件满足
	static void waitFor(BooleanSupplier done) {
		// Polls up to 500 times with a 20 ms sleep, about 10 s in all, and drains the main looper
		// each round so posted results get handled. A condition that is still false at the end
		// fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		if (!done.getAsBoolean()) {
			fail("timed out");
		}
	}

	//在CRM答复之前,像Android那样打开LoginActivity要的LoadingActivity;等答复处理完,返回LoginActivity接着打开的界面
	static Intent answer(CrmStub stub, Supplier<LoginActivity> start) {
		LoginActivity login;
		LoadingActivity loading;
		// CrmStub's handler is synchronized on the stub, so holding this lock keeps the login
		// request unanswered until LoadingActivity exists. Without it, a fast reply could reach a
		// loading screen that had not been built yet.
		synchronized (stub) {
			login = start.get();
			loading = Robolectric.buildActivity(LoadingActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		}
		waitFor(loading::isFinishing);
		// Null when the login failed and nothing further was started.
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * remember sets both the remember-password and auto-login boxes, so true saves the password
	 * and enables automatic login on the next start.
	 */
	static LoginActivity type(String username, String password, String address, boolean remember) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		((EditText) login.findViewById(R.id.crm_url)).setText(address);
		((CheckBox) login.findViewById(R.id.rememberpwd)).setChecked(remember);
		((CheckBox) login.findViewById(R.id.autologin)).setChecked(remember);
		login.findViewById(R.id.loginBtn).performClick();
		return login;
	}

	static Intent logIn(CrmStub stub, boolean remember) {
		return answer(stub, () -> type("zhang", "123456", stub.url(), remember));
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@Test
	public void logInSavesTheUserAndOpensMessages() {
		Intent next = answer(stub, () -> type("zhang", "123456", stub.url().substring("http://".length()), false));
		assertEquals(PMListActivity.class.getName(), next.getComponent().getClassName());
		SharedPreferences sp = prefs();
		assertEquals("1", sp.getString("CurrentUserId", ""));
		assertEquals(stub.url() + "/rest.php", sp.getString("rest_url", ""));
		assertEquals("zhang", sp.getString("username", ""));
		assertEquals(stub.url(), sp.getString("crm_url", ""));
		// Without remember, the password is expected to be saved as an empty string and autologin
		// as 0, not left unset; the defaults null and -1 would reveal a missing value.
		assertEquals("", sp.getString("password", null));
		assertEquals(0, sp.getInt("autologin", -1));

		logIn(stub, true);
		assertEquals("123456", prefs().getString("password", ""));
		assertEquals(1, prefs().getInt("autologin", 0));
	}

	@Test
	public void wrongPasswordOrNoServerShowsToast() throws Exception {
		assertNull(answer(stub, () -> type("zhang", "654321", stub.url(), false)));
		assertEquals("用户名或密码错误,请检查!!", ShadowToast.getTextOfLatestToast());
		int port;
		// Binding port 0 and then closing the socket gives a port with nothing listening, so the
		// login request cannot connect.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		assertNull(answer(stub, () -> type("zhang", "123456", "http://127.0.0.1:" + port, false)));
		assertEquals("CRM地址或设备网络异常,请检查!!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyFieldShowsItsToastAndSendsNothing() {
		String[][] cases = { { "", "123456", stub.url(), "用户名不能为空！" }, { "zhang", "", stub.url(), "密码不能为空！" },
				{ "zhang", "123456", "", "访问地址不能为空！" } };
		for (String[] c : cases) {
			LoginActivity login = type(c[0], c[1], c[2], false);
			assertEquals(c[3], ShadowToast.getTextOfLatestToast());
			// A validation toast must stop the login before any request is made, so no
			// LoadingActivity intent may be started.
			assertNull(shadowOf(login).getNextStartedActivity());
		}
	}

	@Test
	public void rememberedUserLogsInAtOnce() {
		logIn(stub, true);
		LoginActivity[] login = new LoginActivity[1];
		// With saved credentials and autologin, simply creating LoginActivity must log in. The
		// array captures the activity from the lambda so its fields can be checked after answer
		// returns.
		Intent next = answer(stub, () -> login[0] = Robolectric.buildActivity(LoginActivity.class).setup().get());
		assertEquals("zhang", ((EditText) login[0].findViewById(R.id.username)).getText().toString());
		assertEquals("123456", ((EditText) login[0].findViewById(R.id.password)).getText().toString());
		assertEquals(stub.url(), ((EditText) login[0].findViewById(R.id.crm_url)).getText().toString());
		assertEquals(PMListActivity.class.getName(), next.getComponent().getClassName());
	}
}
