/*
 * Checks the questionnaire's form and keyboard behaviour: the menu sliding away on ТЕСТ, choice
 * answers, a long question typed in scrolling rows, the year field's editing and age range, the
 * name field's length limit, and the end screen's two buttons. reach walks to a given question
 * with fixed answers, and field finds the edit box. backspace taps key 32, and assertRefused
 * checks that OK was rejected with question 1 still open.
 */
package com.bradezo.futuretest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;
import java.util.List;

public class UIFormTest extends GameTestBase {

	@Test
	public void testClicksSlidesTheMenuAwayAndTheHostWalksIn() {
		tapButton("ТЕСТ");
		runUntil("the menu sliding away", () -> UI.bmp_state == 3);
		// Exactly sound 6 from the menu's opening, then sound 0 from the click.
		assertEquals(List.of(6, 0), sounds);
		runUntil("the test", () -> ScriptManager.script_mode == 6);
		assertFalse(UI.menu_form.runing);
		assertEquals(0, UI.bmp_state);
		Game.GamePerson host = Game.GameAPI.mans[0];
		run(100);
		float x = host.x1;
		run(200);
		assertTrue(host.visible);
		// The host is visible and his x1 drops over 200 ms.
		assertTrue(host.x1 < x);
	}

	@Test
	public void aChoiceTakesTheFirstAnswerTappedAndAsksTheNextQuestion() {
		reach(0);
		// Both answers are tapped with no wait between; user_choise and human_male must then
		// reflect only the first tap.
		tapButton("Женский");
		tapButton("Мужской");
		assertEquals(2, UI.bmp_state);
		run(300);
		assertEquals(1, UI.user_choise);
		awaitQuestion(1);
		assertEquals(3, Game.GameAPI.human_male);
		assertNotNull(view("OK"));
	}

	@Test
	public void aQuestionOfSixtyWordsIsTypedInFullInRowsThatScroll() {
		// Sixty "да" joined by spaces plus "?" make a 180-character question.
		Game.quests[0] = String.join(" ", Collections.nCopies(60, "да")) + "?";
		startTest();
		awaitQuestion(0);
		Clouds.Cloud cloud = Game.GameAPI.mans[0].cloud;
		// col_s must be one less than the length of "Вопрос 1#c" joined with the question.
		assertEquals(("Вопрос 1#c" + Game.quests[0]).length() - 1, cloud.col_s);
		// The last character's row index above 3 means the text took more than four rows.
		assertTrue(cloud.coords_y[cloud.col_s - 1] > 3);
	}

	@Test
	public void theYearFieldTypesErasesAndRefusesAgesOutside5To67() {
		reach(1);
		UIForm.UIView field = field();
		// OK on an empty field is refused.
		press("OK");
		assertRefused();
		// year_tek - 4 gives age 4, below the range: it is typed, cut back to three digits,
		// retyped and refused.
		String young = String.valueOf(Game.GameAPI.year_tek - 4);
		for (char c : young.toCharArray()) tapButton(String.valueOf(c));
		run(300);
		assertEquals(young, field.getStr(0));
		backspace();
		assertEquals(young.substring(0, 3), field.getStr(0));
		type(young.substring(3));
		press("OK");
		assertRefused();
		// Four backspaces empty a four-digit field; age 68 is refused next.
		for (int i = 0; i < 4; i++) backspace();
		assertEquals("", field.getStr(0));
		type(String.valueOf(Game.GameAPI.year_tek - 68));
		press("OK");
		assertRefused();
		for (int i = 0; i < 4; i++) backspace();
		// Age 67, the upper bound, is accepted with sounds 0 then 7.
		type(String.valueOf(Game.GameAPI.year_tek - 67));
		sounds.clear();
		press("OK");
		assertEquals(List.of(0, 7), sounds);
		awaitQuestion(2);
		assertEquals(67, Game.GameAPI.human_age);
	}

	@Test
	public void theNameFieldStopsAtItsLimitAndOkKeepsTheName() {
		reach(2);
		// Exactly quests_pars[2][1] characters from keyb[0]; the extra "Я" must be ignored.
		String name = UI.keyb[0].substring(0, Game.quests_pars[2][1]);
		type(name + "Я");
		assertEquals(name, field().getStr(0));
		press("OK");
		assertEquals(name, UI.user_str);
		awaitQuestion(3);
	}

	@Test
	public void retryOnTheEndScreenStartsTheTestWithoutTheGreeting() {
		toEndScreen();
		press("ПРОЙТИ");
		runUntil("the test again", () -> ScriptManager.script_mode == 6 && ScriptManager.ip == 15 && Game.GameAPI.wait_user);
		assertFalse(Game.GameAPI.first_test);
		String intro = "Сейчас я задам вам " + Game.quests.length + " вопросов, чтобы определить Ваше будущее.#p Готовы?";
		// The cloud must hold the intro built here, counted as col_s is elsewhere (one less than
		// its length).
		assertEquals(intro.length() - 1, Game.GameAPI.mans[0].cloud.col_s);
		tap(400, 240);
		awaitQuestion(0);
	}

	@Test
	public void mainMenuOnTheEndScreenBringsTheMenuBack() {
		toEndScreen();
		press("ГЛАВНОЕ");
		runUntil("the menu", () -> ScriptManager.script_mode == 4 && view("ТЕСТ") != null && UI.bmp_state == 2);
	}

	private void toEndScreen() {
		// Age 30, first answer to every choice.
		answerAll(String.valueOf(Game.GameAPI.year_tek - 30), "ИВАН", "ИВАНОВ", 0);
		playFuture();
	}

	/** From the menu to question q shown, answering the ones before it. */
	private void reach(int q) {
		startTest();
		awaitQuestion(0);
		if (q < 1) return;
		press("Мужской");
		awaitQuestion(1);
		if (q < 2) return;
		type(String.valueOf(Game.GameAPI.year_tek - 30));
		press("OK");
		awaitQuestion(2);
	}

	private UIForm.UIView field() {
		for (UIForm.UIView v : UI.game_form.views) if (v instanceof UIForm.UIEdit) return v;
		return null;
	}

	private void backspace() {
		// Taps key 32 at its centre on the current form without waiting for a label, then lets the
		// press play.
		UIForm.UIView b = UI.btns[32];
		tap(form().x + b.x + b.width / 2, UI.bmp_y + form().y + b.y + b.height / 2);
		run(300);
	}

	private void assertRefused() {
		// Refused means the last sound was 11 and question 1 stays open at ip 30 with the form
		// shown.
		assertEquals(11, (int) sounds.get(sounds.size() - 1));
		assertEquals(1, ScriptManager.n_vop);
		assertEquals(2, UI.bmp_state);
		assertEquals(30, ScriptManager.ip);
	}
}
