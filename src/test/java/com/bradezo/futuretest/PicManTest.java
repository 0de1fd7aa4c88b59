/*
 * Checks the drawn persons through PicMan: the host's walk, mouth, eye and pupil frames as he
 * talks and idles, the advert man's walk and microphone frames, that equal answers yield an equal
 * future pair, how named animations start, stop and reset, and the blink odds of idle actions.
 * Frames are read from picman.kadrs slots, and pictures are compared by drawing the screen through
 * look. future returns to the menu through the back dialog so the next run can start from there.
 */
package com.bradezo.futuretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PicManTest extends GameTestBase {

	/** Draws the screen as the view does (which rebuilds changed persons) and copies p's picture. */
	private Bitmap look(Game.GamePerson p) {
		// The screen bitmap is thrown away; it is drawn only so main_bmp is updated, and main_bmp
		// is copied so later redraws do not change the result.
		Bitmap screen = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
		((ViewGroup) app.findViewById(android.R.id.content)).getChildAt(0).draw(new Canvas(screen));
		return p.picman.main_bmp.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Test
	public void theHostWalksInTalksBlinksAndLooksAround() {
		press("ТЕСТ");
		Game.GamePerson h = Game.GameAPI.mans[0];
		// Waits for the host's type-3 task, then samples x1 and the slot-0 frame each poll until
		// that task ends.
		runUntil("the walk", () -> app.getTasks(h, 3) != null);
		List<Float> xs = new ArrayList<>();
		Set<Integer> legs = new HashSet<>();
		runUntil("the host in place", () -> {
			xs.add(h.x1);
			legs.add(h.picman.kadrs[0]);
			return app.getTasks(h, 3) == null;
		});
		assertTrue(h.visible);
		// x must start right of the screen, never increase, and end at mans_pos_x[3]; more than
		// one slot-0 frame means the legs moved.
		assertTrue(xs.get(0) > MainActivity.width);
		for (int i = 1; i < xs.size(); i++) assertTrue(xs.get(i) <= xs.get(i - 1));
		assertEquals(Game.GameAPI.mans_pos_x[3], h.x1, 0.01f);
		assertTrue(legs.size() > 1);

		Map<Integer, Bitmap> mouth = new HashMap<>();
		runUntil("the greeting typed", () -> {
			// While the cloud types (ip >= 0), one screen copy is kept per distinct slot-8 frame;
			// typing is over when the cloud's task delay is negative.
			if (h.cloud != null && h.cloud.ip >= 0) mouth.putIfAbsent(h.picman.kadrs[8], look(h));
			return h.cloud != null && h.cloud.getTaskDelay() < 0;
		});
		Bitmap[] faces = mouth.values().toArray(new Bitmap[0]);
		assertTrue(faces.length > 1);
		// Two different mouth frames must draw different pictures.
		assertFalse(faces[0].sameAs(faces[1]));

		tap(400, 240);
		runUntil("question 1", () -> ScriptManager.n_vop == 0 && ScriptManager.ip == 30 && UI.bmp_state == 2);
		boolean[] blinked = {false};
		Set<Integer> pupils = new HashSet<>();
		runUntil("a blink and a glance", () -> {
			// Eye frame 0 counts as a blink; the pupil must also take more than one frame.
			blinked[0] |= h.picman.getEyeKadr(false) == 0;
			pupils.add(h.picman.getPupilKadr(false));
			return blinked[0] && pupils.size() > 1;
		});
		assertTrue(Game.miscActionTask.runing);
		assertEquals(0, ScriptManager.n_vop);
	}

	/** Answers, asks for the result and returns the future pair's parts, things and data. */
	private List<Object> future(String year, String name, String surname, int choice) {
		answerAll(year, name, surname, choice);
		press("НАЧАТЬ");
		press("ПОКАЗАТЬ");
		runUntil("the presentation", () -> ScriptManager.script_mode == 2);
		List<Object> res = new ArrayList<>();
		for (int i = 1; i < 3; i++) {
			Game.GamePerson p = Game.GameAPI.mans[i];
			// bt9 entries, the things in slots 0 and 1 (null when empty), then name, surname and
			// age for mans[1] and mans[2], followed by every job_data value; List.equals compares
			// these element by element.
			res.addAll(Arrays.asList(p.picman.bt9));
			for (int s = 0; s < 2; s++) res.add(p.picman.getThing(s) == null ? null : p.picman.getThing(s).th);
			res.addAll(Arrays.asList(p.name, p.famil, p.age));
		}
		for (int d : Game.GameAPI.job_data) res.add(d);
		// Back and then Yes return to the menu, so the next answerAll starts where it expects.
		app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return res;
	}

	@Test
	public void theSameAnswersGiveTheSameFuturePairAndOthersAnother() {
		List<Object> first = future("2000", "ИВАН", "ПЕТРОВ", 0);
		assertEquals(first, future("2000", "ИВАН", "ПЕТРОВ", 0));
		// Other answers must change at least one collected element.
		assertNotEquals(first, future("1990", "ОЛЯ", "СИДОРОВА", 1));
	}

	@Test
	public void theAdvertManWalksInAndRaisesHisMicrophoneAsHeSpeaks() {
		Game.GamePerson m = Game.GameAPI.mans[3];
		List<Float> xs = new ArrayList<>();
		Set<Integer> hand = new HashSet<>();
		boolean[] shown = {true};
		// A 20 ms task polls throughout but records only in mode 6 with ip from 210 to 220:
		// visibility always, x1 while there is no cloud, and the slot-3 frame while the cloud
		// types.
		new MainActivity.Task(20, () -> {
			if (ScriptManager.script_mode != 6 || ScriptManager.ip < 210 || ScriptManager.ip > 220) return;
			shown[0] &= m.visible;
			if (m.cloud == null) xs.add(m.x1);
			else if (m.cloud.ip >= 0) hand.add(m.picman.kadrs[3]);
		}).Start();
		answerAll("2000", "ИВАН", "ПЕТРОВ", 0);

		assertTrue(shown[0]);
		// x starts left of the screen, never decreases, and ends on screen.
		assertTrue(xs.get(0) < 0);
		for (int i = 1; i < xs.size(); i++) assertTrue(xs.get(i) >= xs.get(i - 1));
		assertTrue(xs.get(xs.size() - 1) > 0);
		// He holds things[1] in slot 0, his slot-3 frame is only 1 or 2 while speaking, and it
		// returns to its default 0 afterwards.
		assertSame(PicMan.things[1], m.picman.getThing(0).th);
		assertFalse(hand.isEmpty());
		assertTrue(hand.toString(), Set.of(1, 2).containsAll(hand));
		assertEquals(0, m.picman.getDefKadr(3));
		assertEquals(0, m.picman.kadrs[3]);
	}

	@Test
	public void namedAnimationsPlayThenResetOrKeepTheirPose() {
		press("ТЕСТ");
		runUntil("the greeting", () -> Game.GameAPI.wait_user && ScriptManager.ip == 15);
		Game.GamePerson h = Game.GameAPI.mans[0];
		PicMan pm = h.picman;
		// Jumps the host and waits until anim_dy[0] is below -8; meanwhile slot 0 is off its
		// default and track 0 is busy while track 7 stays free.
		MainActivity.Task jump = Game.GameAPI.SetAnimation(h, PicMan.findAnimation("JUMP"), 1, true, true);
		runUntil("mid-air", () -> pm.anim_dy[0] < -8);
		assertNotEquals(pm.getDefKadr(0), pm.kadrs[0]);
		assertFalse(Game.is_freeAnimTracks(h, new int[]{0}));
		assertTrue(Game.is_freeAnimTracks(h, new int[]{7}));
		// Stopping with false restores slot 0's default frame, zeroes the offset and removes the
		// type-3 task.
		jump.Stop(false);
		assertEquals(pm.getDefKadr(0), pm.kadrs[0]);
		assertEquals(0, pm.anim_dy[0]);
		assertNull(app.getTasks(h, 3));

		// The '-' rule of GameAPI.addMood: no reset, so a sitting person stays down.
		((PicMan.ActiveAnimation) Game.GameAPI.SetAnimation(h, PicMan.findAnimation("SIT_DOWN"), 1, true)).need_reset_kadrs = false;
		// After the task ends, slot 0 stays off its default and the vertical offset stays
		// positive.
		runUntil("sitting down", () -> app.getTasks(h, 3) == null);
		assertNotEquals(pm.getDefKadr(0), pm.kadrs[0]);
		assertTrue(pm.anim_dy[0] > 0);

		assertNull(PicMan.findAnimation("NO_SUCH"));
		// testAnimation must return 0 for every named animation on both the host and a generated
		// person; the message names the one that fails.
		Game.GamePerson g = Game.GameAPI.generateGamePerson(3);
		for (String n : ("SIT_DOWN DESPAIR DESPAIR+HANDS DONT-KNOW ПЛЕЧИ HAND_WIN JUMP JUMP2 JUMP+HANDS FIGHT"
				+ " PICKUP_THING LEFT_HAND_KROSS LEFT_HAND_CIRCLE LHAND_MAH RHAND_MAH").split(" ")) {
			assertEquals(n, 0, pm.testAnimation(PicMan.findAnimation(n)));
			assertEquals(n, 0, g.picman.testAnimation(PicMan.findAnimation(n)));
		}
	}

	@Test
	public void idleActionsBlinkFiveTimesInSix() {
		int blinks = 0;
		// Counts draws equal to 0 in 6000; the bounds allow 300 either side of 5000, i.e. five in
		// six.
		for (int i = 0; i < 6000; i++) if (PicMan.rnd2(Game.MiscActionTask.misc_rnds, 2) == 0) blinks++;
		assertTrue(String.valueOf(blinks), blinks > 4700 && blinks < 5300);
	}
}
