/*
 * Plays the whole questionnaire through GameTestBase's tap-and-wait helpers and checks what the
 * game shows at each stage: the question forms, the six-line presentation of the future, the end
 * screen's text and the search result screen. Each test starts from the menu that startGame opens
 * and drives the script by pressing labelled buttons. It reads script state from ScriptManager, UI
 * and Game statics. Some checks sample state inside runUntil's condition, which is polled every 20
 * ms of simulated time.
 */
package com.bradezo.futuretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AssetsTest extends GameTestBase {

	@Test
	public void theTestAsksEveryQuestionInOrderWithItsFormAndPausesForTheAdInTheMiddle() {
		// The loop below types "1990" only at question 1 and "ИВАН" for any form-2 question, so
		// these pin the forms it expects at indexes 1, 2 and 5 and the two answers of question 0.
		assertEquals(2, Game.quests_ans[0].length);
		assertEquals(1, Game.quests_pars[1][0]);
		assertEquals(2, Game.quests_pars[2][0]);
		assertEquals(2, Game.quests_pars[5][0]);
		startTest();
		// Holds the n_vop current when mans[3] is first seen visible, -1 until then; it is an
		// array so the lambda can write to it.
		int[] ad_after = {-1};
		for (int q = 0; q < Game.quests.length; q++) {
			final int n = q;
			runUntil("question " + q, () -> {
				// Sampled on every poll so mans[3] is caught while it is showing between
				// questions; only the first sighting is kept.
				if (Game.GameAPI.mans[3].visible && ad_after[0] < 0) ad_after[0] = ScriptManager.n_vop;
				return ScriptManager.n_vop == n && ScriptManager.ip == 30 && UI.bmp_state == 2;
			});
			assertNotNull(Game.GameAPI.mans[0].cloud);
			byte form = Game.quests_pars[q][0];
			if (form == 0) {
				// Form 0 is a choice: every answer's first line must be a visible, enabled button,
				// and the first one is pressed.
				for (String[] a : Game.quests_ans[q]) assertNotNull(a[0], view(a[0]));
				press(Game.quests_ans[q][0][0]);
			} else {
				// A "0" key must show only for form 1 and a "Я" key only for form 2.
				assertEquals(form == 1, view("0") != null);
				assertEquals(form == 2, view("Я") != null);
				// Question 1 gets a four-digit year, other form-1 questions a single digit, and
				// form-2 questions a name.
				type(form == 1 ? (q == 1 ? "1990" : "7") : "ИВАН");
				press("OK");
			}
		}
		runUntil("the end of the questions", () -> view("НАЧАТЬ") != null);
		// With 10 questions, for example, mans[3] must first appear while n_vop is 5.
		assertEquals(Game.quests.length / 2, ad_after[0]);
	}

	@Test
	public void thePlayerIsPresentedWithSixLinesOfTheFutureAnswersAndTheQuestionsOnWork() throws Exception {
		// pars_0 with 2 turns the trailing '@' of "Вы счастлив@" into "а".
		assertEquals("Вы счастлива", Game.GameAPI.pars_0("Вы счастлив@", 2));
		answerAll("1995", "ОЛЕГ", "ЖУКОВ", 1);
		press("НАЧАТЬ");
		press("ПОКАЗАТЬ");
		runUntil("the presentation", () -> ScriptManager.script_mode == 2 && ScriptManager.ip == 14);
		// text_info is private, so it is read by reflection once the script sits at ip 14 in mode
		// 2.
		Field f = ScriptManager.class.getDeclaredField("text_info");
		f.setAccessible(true);
		String[] lines = (String[]) f.get(null);
		assertEquals(6, lines.length);
		int answers = 0;
		// Every four-digit run in the joined lines is taken as a year and must lie strictly
		// between year_tek and year_futire.
		Matcher m = Pattern.compile("\\d{4}").matcher(String.join(" ", lines));
		while (m.find()) {
			int year = Integer.parseInt(m.group());
			assertTrue(year > Game.GameAPI.year_tek && year < Game.GameAPI.year_futire);
		}
		for (String s : lines) {
			assertFalse(s, s.contains("@") || s.contains("DDDD"));
			// Lines holding a tab are counted here and later compared with the number of distinct
			// indexes answered at ip 27.
			if (s.contains("\t")) answers++;
		}
		// The sets collect tmp_int indexes seen at ip 25, 27 and 65; sets drop the repeats that
		// come from polling the same ip many times.
		Set<Integer> read = new TreeSet<>(), answered = new TreeSet<>(), topics = new TreeSet<>();
		runUntil("the partner", () -> {
			if (ScriptManager.ip == 25) read.add(ScriptManager.tmp_int[1]);
			if (ScriptManager.ip == 27) answered.add(ScriptManager.tmp_int[1]);
			if (ScriptManager.ip == 65) topics.add(ScriptManager.tmp_int[2]);
			// Taps near the top whenever the game waits for the user, so the presentation advances
			// without a fixed tap count.
			if (Game.GameAPI.wait_user) tap(400, 40);
			return ScriptManager.tmp_int[0] == 2;
		});
		assertEquals(Set.of(0, 1, 2, 3, 4, 5), read);
		assertEquals(answers, answered.size());
		PicMan pm = Game.GameAPI.mans[1].picman;
		// Uses the partner's thing in slot 0, else slot 1; topic 3 is expected only when that
		// thing has a comment.
		PicMan.ObjThing thing = (pm.getThing(0) != null) ? pm.getThing(0) : pm.getThing(1);
		boolean commented = thing != null && thing.th.getComment() != null;
		assertEquals(commented ? Set.of(0, 1, 2, 3) : Set.of(0, 1, 2), topics);
	}

	@Test
	public void theEndScreenShowsTheYearAndBothPersons() {
		answerAll("2001", "МАРИЯ", "КИМ", 1);
		List<String> shown = new ArrayList<>();
		// A canvas that records every string drawn and still draws it, so the end screen's text
		// can be checked after playFuture.
		Game.GameAPI.tmp_canvas = new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				shown.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		playFuture();
		assertTrue(shown.contains(Game.GameAPI.year_futire + " год"));
		for (int i = 1; i < 3; i++) {
			Game.GamePerson p = Game.GameAPI.mans[i];
			// Each of mans[1] and mans[2] must appear as name, surname, "., " and the age as
			// age_to_string spells it.
			assertTrue(shown.contains(p.name + " " + p.famil + "., " + Game.GameAPI.age_to_string(p.age)));
			// job_data[0] and [1] index jobs_names for the two persons; job_data[2] and [3] are
			// shown with " 000 руб." appended.
			String job = Game.jobs_names[Game.GameAPI.job_data[i - 1]];
			// Only the job's first word is matched, either as stored or with its first letter
			// upper-cased.
			assertTrue(shown.contains(job.split(" ")[0]) || shown.contains(Game.GameAPI.firstUpperCase(job.split(" ")[0])));
			assertTrue(shown.contains(Game.GameAPI.job_data[i + 1] + " 000 руб."));
		}
		// The typed "МАРИЯ" comes back in mans[1].name as "Мария".
		assertEquals("Мария", Game.GameAPI.mans[1].name);
		assertEquals(Game.GameAPI.year_tek + 10, Game.GameAPI.year_futire);
		assertTrue(sounds.contains(22));
		assertNull(view("ТЕСТ"));
	}

	@Test
	public void theSearchTicksToAHundredAndDecliningTheResultReturnsToTheMenu() {
		answerAll("1985", "ПАВЕЛ", "ЛИ", 0);
		press("НАЧАТЬ");
		boolean[] animated = {false};
		runUntil("the result buttons", () -> {
			// Set once tmp_int[0] exceeds 50 while app holds a type-3 task for mans[0].
			animated[0] |= ScriptManager.tmp_int[0] > 50 && app.getTasks(Game.GameAPI.mans[0], 3) != null;
			return view("НЕ НАДО") != null && UI.bmp_state == 2;
		});
		assertTrue(animated[0]);
		// The game background must have exactly this colour value at a quarter of the width and a
		// tenth of the height.
		assertEquals(0xFF5096FA, Game.fon_game_bmp.getPixel(MainActivity.width / 4, MainActivity.height / 10));
		// Sound 12 must play before sound 13; a missing 13 gives index -1 and fails the check.
		assertTrue(sounds.indexOf(12) >= 0 && sounds.indexOf(12) < sounds.indexOf(13));
		press("НЕ НАДО");
		runUntil("the menu", () -> ScriptManager.script_mode == 4 && view("ТЕСТ") != null && UI.bmp_state == 2);
	}
}
