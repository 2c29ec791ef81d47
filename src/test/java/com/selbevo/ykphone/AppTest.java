/*
 * Robolectric checks of how the app starts and exits: the splash screen's timed hand-off to
 * LoginActivity, a boot broadcast that opens the splash screen in a new task, the setup guide's
 * settings buttons, and the back-key dialog that finishes every registered activity. Delays are
 * run by advancing the main looper's clock, so no real waiting happens.
 */
package com.selbevo.ykphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void splashOpensLoginAfterTwoSeconds() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The test expects the hand-off at exactly 2 s: after 1900 ms nothing may have started,
		// and 100 ms more must start LoginActivity and finish the splash screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertEquals(null, shadowOf(splash).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void bootStartsSplashInNewTask() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
		// An activity started from a receiver's context rather than an Activity needs
		// FLAG_ACTIVITY_NEW_TASK on Android, so the flag must be present.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void setupGuideOpensPhoneSettingsAndGoesBack() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.setupBtn).performClick();
		// Robolectric records the intents an activity starts but never opens them, so
		// SetupActivity is built by hand from the intent that the setup button produced.
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		for (int id : new int[] { R.id.settingBtn, R.id.settingBtn1, R.id.settingBtn2, R.id.settingBtn3 }) {
			setup.findViewById(id).performClick();
			assertEquals("android.settings.SETTINGS", shadowOf(setup).getNextStartedActivity().getAction());
		}
		setup.findViewById(R.id.backBtn).performClick();
		assertTrue(setup.isFinishing());
	}

	@Test
	public void backKeyAsksThenFinishesEveryActivity() {
		// The splash screen is built first so that confirming on LoginActivity must also finish an
		// activity other than itself. The back key alone must only show the dialog.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing() && !login.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing() && login.isFinishing());
	}
}
