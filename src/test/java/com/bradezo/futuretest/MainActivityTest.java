/*
 * Checks the activity's own behaviour: the opening menu's slide with its sound and drawn buttons,
 * the exit button ending the process, the back key's confirmation dialog during the test, and the
 * timing of MainActivity.Task. Exit is observed through a SecurityManager that turns System.exit
 * into an exception. The task test drives a bare Task on the looper clock, apart from the game's
 * script.
 */
package com.bradezo.futuretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

public class MainActivityTest extends GameTestBase {

	@Test
	public void startShowsTheMenuSlidingUpWithItsSound() {
		assertEquals(4, ScriptManager.script_mode);
		runUntil("the menu sliding", () -> UI.bmp_state == 1);
		// bmp_y is sampled mid-slide and must then drop to 0 once the menu is shown.
		int y0 = UI.bmp_y;
		runUntil("the menu shown", () -> UI.bmp_state == 2);
		assertTrue(UI.bmp_y < y0);
		assertEquals(0, UI.bmp_y);
		assertTrue(sounds.contains(6));
		assertNotNull(view("ТЕСТ"));
		assertNotNull(view("ВЫХОД"));
		UIForm.UIView title = UI.menu_form.views[0];
		assertEquals("ТЕСТ НА", title.getStr(0));
		assertEquals("БУДУЩЕЕ", title.getStr(1));

		// Draws the content view into a bitmap: corner (2, 2) must match the menu background
		// sprite, while a point 3 px inside the ТЕСТ button's left edge must not.
		Bitmap shot = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
		((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).draw(new Canvas(shot));
		UIForm.UIView test = view("ТЕСТ");
		int background = Game.fon_menu_spr.bmp.getPixel(2, 2);
		assertEquals(background, shot.getPixel(2, 2));
		assertNotEquals(background, shot.getPixel(test.x + 3, test.y + test.height / 2));
	}

	@Test
	public void exitClicksSlidesAwayAndEndsTheProcess() {
		// Restored in finally, as a security manager set here stays installed for the whole JVM.
		SecurityManager before = System.getSecurityManager();
		final int[] status = {-1};
		System.setSecurityManager(new SecurityManager() {
			// checkPermission allows everything, so only exit is intercepted and restoring the old
			// manager is not blocked.
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				// Records the code and throws, so System.exit never ends the test JVM.
				status[0] = code;
				throw new SecurityException("exit " + code);
			}
		});
		try {
			tapButton("ВЫХОД");
			runUntil("the click", () -> UI.bmp_state == 3);
			assertTrue(sounds.contains(0));
			runUntil("the exit", () -> status[0] != -1);
		} catch (SecurityException expected) {
			assertEquals(0, status[0]);
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals(0, status[0]);
		// After exit, bmp_state is back at 0.
		assertEquals(0, UI.bmp_state);
	}

	@Test
	public void backDuringTheTestAsksAndYesReturnsToTheMenu() {
		press("ТЕСТ");
		runUntil("the test", () -> ScriptManager.script_mode == 6 && ScriptManager.ip == 15);

		// Back during the test is consumed (returns true) and shows a dialog instead of finishing
		// the activity.
		assertTrue(app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(app.isFinishing());
		AlertDialog no = (AlertDialog) ShadowDialog.getLatestDialog();
		// No closes the dialog and leaves the greeting waiting; the tap then moves on to question
		// 0.
		no.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		run(20);
		assertFalse(no.isShowing());
		tap(400, 240);
		runUntil("the first question", () -> ScriptManager.n_vop == 0 && UI.bmp_state == 2);
		assertEquals(6, ScriptManager.script_mode);

		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog yes = (AlertDialog) ShadowDialog.getLatestDialog();
		// A second back makes a new dialog; Yes returns to the menu, hides the host and leaves no
		// type-1 task.
		assertNotEquals(no, yes);
		yes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		runUntil("the menu", () -> ScriptManager.script_mode == 4 && view("ТЕСТ") != null && UI.bmp_state == 2);
		assertFalse(Game.GameAPI.mans[0].visible);
		assertNull(app.getFirstTasks(1));
	}

	@Test
	public void tasksRunOnTheirDelays() {
		List<Integer> ips = new ArrayList<>();
		// 100 ms delay; each run records t.ip, so the list shows the ip each call sees.
		MainActivity.Task t = new MainActivity.Task(100, null);
		t.run = () -> ips.add(t.ip);
		t.Start();
		run(80);
		assertEquals(List.of(), ips);
		run(40);
		// Nothing by 80 ms and one run by 120 ms, seeing ip 0.
		assertEquals(List.of(0), ips);
		// start_delay lengthens one wait only.
		t.start_delay = 200;
		// Two runs by 220 ms, none more by 480 ms as the next wait is lengthened, then two more by
		// 620 ms, seeing ip 2 and 3.
		run(100);
		assertEquals(2, ips.size());
		run(260);
		assertEquals(2, ips.size());
		run(140);
		assertEquals(List.of(0, 1, 2, 3), ips);
		// TaskDelay(-1) stops further runs: none in the next 500 ms.
		t.TaskDelay(-1);
		run(500);
		assertEquals(4, ips.size());
		// Start(delay) runs at once, again after the delay: GameAPI.sleep's timing.
		t.Start(300);
		run(20);
		// The immediate run sees ip 0 again; the next one falls between 280 and 320 ms.
		assertEquals(0, (int) ips.get(4));
		run(260);
		assertEquals(5, ips.size());
		run(40);
		assertEquals(6, ips.size());
		// Stop(false) ends the task: no runs in the next 1000 ms.
		t.Stop(false);
		run(1000);
		assertEquals(6, ips.size());
	}
}
