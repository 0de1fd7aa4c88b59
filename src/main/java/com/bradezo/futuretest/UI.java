/*
 * Builds and drives the game's on-screen forms, which all draw into one shared full-screen bitmap.
 * menu_form holds a title and two buttons. game_form is rebuilt by each GF_generate_* call as a
 * grid of choice buttons, end-of-test buttons, or a letter or digit keyboard under an input box.
 * Handlers play a sound, store the answer in user_choise or user_str, and hide the form. showBmp
 * and hideBmp set a target offset and state, and misc_ui_task then steps iterMoveForm until the
 * slide ends. init_ui needs MainActivity.width and height set and must run before any GF_ method.
 */
package com.bradezo.futuretest;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.bradezo.futuretest.UIForm.EventRunnable;
import com.bradezo.futuretest.UIForm.UIView;

public class UI {

	/**
	 * Shared full-screen ARGB_8888 canvas that both forms draw into.
	 */
	public static Bitmap bmp_ui; // canvas
	// окошки
	public static UIForm menu_form; // меню
	public static UIForm game_form; // тест и сам игровой процесс

	// анимация
	protected static MainActivity.Task misc_ui_task; // кадры анимации
	public static int bmp_end_y; // конечное смещение
	public static int bmp_min_dy; // минимальное смешение
	/**
	 * 0 idle or hidden, 1 sliding in, 2 fully shown, 3 sliding out.
	 */
	public static int bmp_state; // состояние
	public static int bmp_y; // смешение
	public static int bmp_user_height; // высота пользовательского окна

	public static int user_choise;
	public static String user_str;
	/**
	 * Margins as fractions of screen width: [0] is 2.5% and is used by the choice grids, [1] is 1%
	 * and is used by the keyboard and input row.
	 */
	private static final float mrgns[] = new float[2];

	private static UIForm.UIEdit input_box;
	private static int input_tail_height;
	public static void reset() {
		// Puts the form just below the screen so the next showBmp slides it up from there.
		bmp_y = MainActivity.height + 1;
		bmp_state = 0;
	}
	public static void init_ui(Bitmap bmp_back_arrow) {

		// главное меню
		bmp_min_dy = MainActivity.height / 80;
		// At least one pixel, so a slide always finishes even on a tiny screen.
		if (bmp_min_dy < 1) bmp_min_dy = 1;
		mrgns[0] = 0.025f * MainActivity.width;
		mrgns[1] = 0.01f * MainActivity.width;

		bmp_ui = Bitmap.createBitmap(MainActivity.width, MainActivity.height, Bitmap.Config.ARGB_8888);
		String[][] strs_ = new String[][]{{"ТЕСТ"}, {"ВЫХОД"}, {"ТЕСТ НА", "БУДУЩЕЕ"}};
		menu_form = new UIForm(0, 0, MainActivity.width, MainActivity.height);
		menu_form.setBmp(bmp_ui);
		menu_form.draw_style = 0;
		menu_form.touch_task.user = 0;

		int menu_lbl_height_0 = (int) (0.60f * MainActivity.height);
		UIForm.UILabel main_menu_label_0 = new UIForm.UILabel(0, 0, menu_form.width, menu_lbl_height_0);
		main_menu_label_0.text_shodow = true;
		main_menu_label_0.disabl_text_color = Color.rgb(0, 127, 14);
		main_menu_label_0.setText(strs_[2]);
		main_menu_label_0.setTextSize(0.3f * menu_lbl_height_0);
		menu_form.addView(main_menu_label_0);

		int menu_btn_width = (int) (0.22f * menu_form.width);
		// The gap is sized as if four buttons shared the row, but only the first two slots are
		// filled.
		int menu_btn_dx = (menu_form.width - 4 * menu_btn_width) / 5;
		int menu_btn_height = (int) (0.20f * menu_form.height);
		for (int i = 0; i < 2; i++) {
			UIForm.UIButton btn;
			int xp = menu_btn_dx + i * (menu_btn_dx + menu_btn_width);
			btn = new UIForm.UIButton(xp, menu_form.height - menu_btn_height - menu_btn_dx, menu_btn_width, menu_btn_height);
			btn.setText(strs_[i]);
			btn.onClick1 = btn_click0;
			float ts = 0.25f * menu_btn_width;
			btn.setTextSize(ts);
			btn.tag = i;
			menu_form.addView(btn);
		}

		// игровое меню
		game_form = new UIForm();
		game_form.setBmp(bmp_ui);

		// Indices 0–31 serve the grids (the alphabet string has 32 letters), 32 becomes the erase
		// arrow and 33 the OK button.
		for (int i = 0; i < btns.length; i++) {
			btns[i] = new UIForm.UIButton();
			btns[i].tag = i;
			game_form.addView(btns[i]);
		}

		input_tail_height = (int) (0.16f * MainActivity.height);
		// Input row height minus the top margin, reused as the side of the two square buttons
		// right of the input box.
		int i_he = (int) (input_tail_height - mrgns[1]);
		input_box = new UIForm.UIEdit((int) mrgns[1], (int) mrgns[1], (int) ((MainActivity.width - 4 * mrgns[1]) - 2 * i_he), i_he);
		input_box.enabled = false;
		input_box.setTextSize(0.9f * input_box.height);
		input_box.disabl_text_color = Color.rgb(0, 0, 150);
		game_form.addView(input_box);

		btns[32].setSize((int) (2 * mrgns[1] + input_box.width), (int) mrgns[1], i_he, i_he);
		btns[32].click_anim_delay = 50;
		btns[32].setBmp(bmp_back_arrow, false, false);

		btns[33].setSize((int) (3 * mrgns[1] + input_box.width + i_he), (int) mrgns[1], i_he, i_he);
		btns[33].setTextSize(0.05f * MainActivity.width);
		btns[33].setText(new String[]{"OK"});
		btns[33].text_shodow = true;
		btns[33].enabl_text_color = Color.WHITE;
		btns[33].color = Color.rgb(0, 150, 0);
		btns[33].onClick1 = new UIForm.EventRunnable() {
			@Override
			public void run(UIView view) {
				int choice = 0;
				String str = input_box.getStr(0);
				boolean error = str == null;
				if (!error) error = str.length() < 1;
				// Only questions flagged 1 in quests_pars are parsed as a number; others keep
				// choice 0 and pass their text through user_str.
				if (!error) {
					// числовой ответ
					if (Game.quests_pars[ScriptManager.n_vop][0] == 1) {
						choice = Integer.valueOf(str);
					}
				}
				if (!error) {
					// проверка допустимого года
					if (ScriptManager.n_vop == 1) {
						if (choice <= Game.GameAPI.year_tek - 64 - 4 || choice >= Game.GameAPI.year_tek - 4) {
							error = true;
						}
					}
				}
				if (error) {
					Game.playSound(11, 0, 1.5f);
				} else {
					user_str = str;
					user_choise = choice;
					Game.playSound(0, 0, 1);
					view.form.hide(true);
				}
			}
		};
		btns[32].onClick0 = new UIForm.EventRunnable() {
			@Override
			public void run(UIView view) {
				Game.playSound(1, 0, 1);
				input_box.del();
			}
		};

		// анимация курсора
		game_form.run = new Runnable() {
			@Override
			public void run() {
				input_box.cursor_visible = !input_box.cursor_visible;
				input_box.Draw(game_form.x, game_form.y);
			}
		};

		// Leaves every game_form view hidden until a GF_generate_* call sets it up.
		GF_reset();
	}

	/**
	 * Null entries leave their grid cells empty, so with four columns the two buttons sit in the
	 * first and last columns.
	 */
	private static final String[][] end_test_btns_strs = new String[][]{
			{"ПРОЙТИ", "ЗАНОВО"}, null, null, {"ГЛАВНОЕ", "МЕНЮ"}};

	/**
	 * Shared choice handler: the pressed button's tag becomes user_choise before the form hides.
	 */
	private static final EventRunnable btn_click0 = new UIForm.EventRunnable() {
		@Override public void run(UIView view) {
			user_choise = view.tag;
			Game.playSound(0, 0, 1);
			view.form.hide(false);
		}
	};

	// === работа с GameForm'ом

	public static UIForm.UIButton[] btns = new UIForm.UIButton[34];
	
	public static void GF_reset() {
		for (int i = 0; i < game_form.col_views; i++) {
			game_form.views[i].visible = false;
			game_form.views[i].enabled = false;
		}
		// Only the grid buttons lose their handlers; the erase and OK buttons keep the ones from
		// init_ui.
		for (int i = 0; i < 32; i++) {
			btns[i].onClick0 = null;
			btns[i].onClick1 = null;
		}
		game_form.TaskDelay(-1);
	}

	/**
	 * Lays strs out in a grid and returns the grid's total height including margins.
	 */
	public static int GF_generate_btns(int start_y, float kf, int col_columns, String[][] strs, EventRunnable e_run0, EventRunnable e_run1, float ts, float mrgn, int click_delay) {
		// col_columns buttons share the screen width with col_columns+1 margins.
		int width_b = (int) ((MainActivity.width - (col_columns + 1) * mrgn) / col_columns);
		float cr = (1.f * strs.length / col_columns);
		// Rounds the row count up, e.g. 32 letters in 11 columns give 3 rows.
		int col_rows = (int) cr;
		if (cr > col_rows) col_rows++;
		int height_b = (int) (width_b * kf);

		if (ts == 0) {
			ts = 0.2f * width_b;
		}
		for (int i = 0; i < strs.length; i++) {
			if (strs[i] == null) continue;
			// Position comes from the index, so a skipped null entry still takes its cell.
			int x = i % col_columns;
			int y = i / col_columns;
			btns[i].setSize((int) (x * (width_b + mrgn) + mrgn), (int) (y * (height_b + mrgn) + mrgn) + start_y, width_b, height_b);
			btns[i].visible = true;
			btns[i].enabled = true;
			btns[i].setTextSize(ts);
			btns[i].setText(strs[i]);
			btns[i].onClick0 = e_run0;
			btns[i].onClick1 = e_run1;
			btns[i].click_anim_delay = click_delay;
		}
		return (int) (col_rows * height_b + (col_rows + 1) * mrgn);
	}

	public static void GF_generate_select(String[][] ans, int col_colunns) {
		GF_reset();
		game_form.draw_style = 0;
		game_form.touch_task.user = 0;
		int hgh = GF_generate_btns(0, 0.5f, col_colunns, ans, null, btn_click0, 0, mrgns[0], 200);
		// The form height is cut to the grid so showBmp can align its bottom edge with the
		// screen's.
		game_form.setSize(0, 0, MainActivity.width, hgh);
	}

	public static void GF_generate_end_test_form() {
		GF_reset();
		game_form.draw_style = 0;
		game_form.touch_task.user = 0;
		int hgh = GF_generate_btns(0, 0.5f, 4, end_test_btns_strs, null, btn_click0, 0, mrgns[0], 200);
		game_form.setSize(0, 0, MainActivity.width, hgh);
	}

	public static final String[] keyb = {"АБВГДЕЖЗИЙКЛМНОПРСТУФХЦЧШЩЪЫЬЭЮЯ", "1234567890"};
	public static final String[][][] keyb_strs = new String[keyb.length][][];
	static {
		// Splits each keyboard string into one single-character label per button.
		for (int i = 0; i < keyb.length; i++) {
			char[] chrs = keyb[i].toCharArray();
			keyb_strs[i] = new String[chrs.length][];
			for (int i2 = 0; i2 < chrs.length; i2++) {
				keyb_strs[i][i2] = new String[] {String.valueOf(chrs[i2])};
			}
		}
	}

	static private void input_tail_enabled(int max_len) {
		input_box.max_length = max_len;
		// Clears the text and shows the input box plus the erase and OK buttons that GF_reset hid.
		input_box.setText(new String[] {null});
		input_box.visible = true;
		for (int i = 32; i < 34; i++) {
			btns[i].visible = true;
			btns[i].enabled = true;
		}
	}

	/**
	 * кнопки ввода букв
	 * @param max_chars максимальное количество букв
	 */
	public static void GF_generate_alphabet_input(int max_chars) {
		GF_reset();
		input_tail_enabled(max_chars);
		game_form.draw_style = 1;
		game_form.touch_task.user = 1;
		int hgh = GF_generate_btns(input_tail_height, 1, 11, keyb_strs[0], null, add_to_input_box, MainActivity.width / 15, mrgns[1], 50);
		game_form.setSize(0, 0, MainActivity.width, input_tail_height + hgh);
		// A positive delay here, unlike the -1 set by GF_reset, is what showBmp checks before
		// stopping Game.miscActionTask.
		game_form.TaskDelay(300);
	}

	/**
	 * кнопки ввода чисел
	 * @param max_chars максимальное количество цифр
	 */
	public static void GF_generate_numeric_input(int max_chars) {
		GF_reset();
		input_tail_enabled(max_chars);
		game_form.draw_style = 1;
		game_form.touch_task.user = 1;
		int hgh = GF_generate_btns(input_tail_height, 1, 10, keyb_strs[1], null, add_to_input_box, MainActivity.width / 15, mrgns[1], 50);
		game_form.setSize(0, 0, MainActivity.width, input_tail_height + hgh);
		game_form.TaskDelay(300);
	}

	private static EventRunnable add_to_input_box = new UIForm.EventRunnable() {
		@Override
		public void run(UIView view) {
			Game.playSound(2, 0, 1);
			// Appends the pressed button's single-character label; the length limit comes from
			// max_length.
			input_box.add(view.getStr(0));
		}
	};

	// --- Анимация

	public static void showBmp(UIForm form, boolean snd) {
		bmp_y = MainActivity.height + 1;
		// The target puts the form's bottom edge on the screen's bottom, e.g. height 800 and a
		// 300-high form at y 0 give bmp_end_y 500.
		int dy = form != null ? form.y + form.height : bmp_user_height;
		bmp_end_y = MainActivity.height - dy;
		bmp_state = 1;
		misc_ui_task.wait = true;
		misc_ui_task.Start(10);
		if (form != null && form.getTaskDelay() > 0 && Game.miscActionTask.runing) Game.miscActionTask.Stop(false);
		Game.playSound(6, 0, 1);
	}
	public static void hideBmp(UIForm form, boolean snd) {
		int dy = form != null ? form.height : bmp_user_height;
		// The target lies half the form height below the screen, but the slide ends as soon as
		// bmp_y passes the screen height.
		bmp_end_y = MainActivity.height + dy / 2;
		bmp_state = 3;
		misc_ui_task.wait = true;
		// An already running task only gets its delay set instead of a fresh Start.
		if (!misc_ui_task.runing) {
			misc_ui_task.Start(10);
		} else {
			misc_ui_task.TaskDelay(10);
		}
	}

	public static boolean iterMoveForm() {
		// Returns true when the move is done; each step is a tenth of the remaining distance but
		// at least bmp_min_dy, so from 801 toward 500 the first step is -30, and near the end a
		// step of 0 becomes -bmp_min_dy.
		int delta_h = bmp_end_y - bmp_y;
		if (delta_h == 0 || bmp_state == 0) return true;
		delta_h = delta_h / 10;
		if (Math.abs(delta_h) < bmp_min_dy) {
			if (bmp_state == 1) delta_h = -bmp_min_dy;
			if (bmp_state == 3) delta_h = bmp_min_dy;
		}
		bmp_y += delta_h;
		// Sliding in can overshoot the target; the task snaps bmp_y back to bmp_end_y.
		if ((bmp_state == 1) && (bmp_y < bmp_end_y)) return true;
		if ((bmp_state == 3) && (bmp_y > MainActivity.height)) bmp_state = 0;
		return false;
	}

	static {
		misc_ui_task = new MainActivity.Task(new Runnable() {
			@Override
			public void run() {
				// The shown state stops the ticking until hideBmp starts it again.
				if (bmp_state == 2) {
					misc_ui_task.Stop(false);
					return;
				}
				// A finished slide snaps bmp_y to the target; a slide-in moves to state 2 and
				// stops on the next tick, while a finished slide-out (state 0) stops at once.
				if (iterMoveForm()) {
					bmp_y = bmp_end_y;
					if (bmp_state == 1) bmp_state = 2;
					if (bmp_state == 0) misc_ui_task.Stop(false);
				}
			}
		});
	}
}
