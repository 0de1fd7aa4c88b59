/*
 * Serves as the base for every test class here. Robolectric builds and shows MainActivity on a
 * fixed 1280x720 landscape mdpi screen, with a SoundPool shadow that logs each sound played. run
 * advances the main looper's simulated clock, and runUntil polls a condition every 20 ms. view
 * finds a labelled button on the running form, and tap sends a touch at screen coordinates. The
 * higher helpers chain these to get past the greeting, answer every question and reach the end
 * screen.
 */
package com.bradezo.futuretest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts MainActivity as a player does and plays it: taps, waits, reads what the game shows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi", shadows = GameTestBase.SoundLog.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {

	/** Game sound ids in the order played (Robolectric loads every sound as id 0). */
	static final List<Integer> sounds = new ArrayList<>();
	/**
	 * The activity started before each test; helpers query its tasks and views.
	 */
	MainActivity app;

	/**
	 * Replaces playback with logging: id - 1000 recovers the game's sound index because startGame
	 * set sounds_id[i] to 1000 + i, so id 1006 is logged as 6; 1 is returned as the stream id.
	 */
	@Implements(SoundPool.class)
	public static class SoundLog extends ShadowSoundPool {
		@Implementation
		protected int _play(int id, float left, float right, int priority, int loop, float rate, int piid) {
			sounds.add(id - 1000);
			return 1;
		}
	}

	@Before
	public void startGame() {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		// Set after create and before start, so these ids replace whatever create stored, and
		// sounds played once the activity starts are logged by index.
		for (int i = 0; i < Game.sounds_id.length; i++) Game.sounds_id[i] = 1000 + i;
		sounds.clear();
		app = c.start().resume().visible().get();
	}

	void run(long ms) {
		// idleFor runs every posted message due within ms of simulated time, so the game's delays
		// pass without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	void runUntil(String what, BooleanSupplier done) {
		// Polls up to 300 000 ms of simulated time in 20 ms steps (15 000 checks); the condition
		// is tested before each step, so one already true returns without running the looper.
		for (int t = 0; t < 300_000; t += 20) {
			if (done.getAsBoolean()) return;
			run(20);
		}
		// The failure names the awaited stage with the script mode and ip at that moment.
		fail("timed out waiting for " + what + " in mode " + ScriptManager.script_mode + " at ip " + ScriptManager.ip);
	}

	UIForm form() {
		// The running form is the first task of type 5; null when there is none.
		return (UIForm) app.getFirstTasks(5);
	}

	/** The visible, enabled view of the running form whose first line is label, or null. */
	UIForm.UIView view(String label) {
		UIForm f = form();
		if (f == null) return null;
		// Scans only the first col_views entries of views.
		for (int i = 0; i < f.col_views; i++) {
			UIForm.UIView v = f.views[i];
			if (v.visible && v.enabled && label.equals(v.getStr(0))) return v;
		}
		return null;
	}

	void tap(int x, int y) {
		ViewGroup content = app.findViewById(android.R.id.content);
		// Sends only ACTION_DOWN to the content's first child; no up event follows.
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Waits for a shown form with that button and taps it. */
	void tapButton(String label) {
		// Waits for bmp_state 2 and the label, so the form is shown and its coordinates are
		// current.
		runUntil("button " + label, () -> UI.bmp_state == 2 && view(label) != null);
		UIForm f = form();
		UIForm.UIView v = view(label);
		// Taps the view's centre: form origin plus view offset plus half its size, shifted down by
		// UI.bmp_y.
		tap(f.x + v.x + v.width / 2, UI.bmp_y + f.y + v.y + v.height / 2);
	}

	/** Taps a button and lets its click play. */
	void press(String label) {
		tapButton(label);
		// 300 ms lets the click's sound and effect play out before the next step.
		run(300);
	}

	void type(String text) {
		// Each character is pressed as its own key, labelled by that character.
		for (char c : text.toCharArray()) press(String.valueOf(c));
	}

	/** From the main menu past the host's greeting. */
	void startTest() {
		press("ТЕСТ");
		// The greeting waits at ip 15 with wait_user set; the tap at (400, 240) moves past it.
		runUntil("the greeting", () -> Game.GameAPI.wait_user && ScriptManager.ip == 15);
		tap(400, 240);
	}

	void awaitQuestion(int n) {
		runUntil("question " + n, () -> ScriptManager.n_vop == n && ScriptManager.ip == 30 && UI.bmp_state == 2);
	}

	/** From the main menu through every question; text answers are typed, choice picks each choice answer. */
	void answerAll(String year, String name, String surname, int choice) {
		startTest();
		for (int q = 0; q < Game.quests.length; q++) {
			awaitQuestion(q);
			byte[] pars = Game.quests_pars[q];
			if (pars[0] == 0) {
				String[][] ans = Game.quests_ans[q];
				// choice % ans.length keeps any choice in range: choice 3 on a two-answer question
				// picks index 1.
				press(ans[choice % ans.length][0]);
			} else {
				// Form-1 questions get the year at question 1 and "1" elsewhere; form-2 questions
				// get the name at question 2 and the surname elsewhere.
				type(pars[0] == 1 ? (q == 1 ? year : "1") : (q == 2 ? name : surname));
				press("OK");
			}
		}
	}

	/** After the last question: the number crunching, the result, then taps through the presentation. */
	void playFuture() {
		press("НАЧАТЬ");
		press("ПОКАЗАТЬ");
		runUntil("the end screen", () -> {
			// Taps near the top whenever wait_user is set, until mode 5 shows "ПРОЙТИ".
			if (Game.GameAPI.wait_user) tap(400, 40);
			return ScriptManager.script_mode == 5 && view("ПРОЙТИ") != null && UI.bmp_state == 2;
		});
	}
}
