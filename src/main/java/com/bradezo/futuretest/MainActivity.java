/*
 * Hosts the game: a single 20 ms loop on the main thread ticks every started Task, lets Game
 * advance its script unless some running task waits, then redraws a full-screen view that paints
 * the scene, clouds and UI bitmap. Tasks join the shared running list through Start and leave it
 * through Stop, and reset_all_tasks lets any code stop them all and switch the script mode between
 * ticks. The loop runs only between onResume and onPause, and touches and the back key go straight
 * to Game.
 */
package com.bradezo.futuretest;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import ads.FullScreenAd;

public class MainActivity extends Activity {

	public static int width;
	public static int height;
	public static AssetManager assets;
	// A mode other than 0 stops every task on the next tick and switches the script to it.
	public static int reset_all_tasks = 0;
	public static final FullScreenAd bmd = new FullScreenAd();

	private static final int TICK_MS = 20;
	/**
	 * Tasks in start order; a task is in this list exactly while its runing flag is true, as Start
	 * and Stop keep the two in step.
	 */
	private static final ArrayList<Task> running = new ArrayList<Task>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private GameView view;

	/**
	 * Start() runs the task first after its delay; Start(delay) sets the delay and runs it on the
	 * next tick. Each run calls onFirstRun once, then ip++ and run. The next run comes after the
	 * delay plus start_delay, which is used once. A negative delay runs nothing until a positive
	 * one is set.
	 */
	public static class Task {
		public int vid;
		public int prioritet;
		public Game.GamePerson obj;
		public Runnable run;
		public Runnable onFirstRun;
		public int start_delay;
		public int ip = -1;
		public boolean runing;
		public boolean wait;
		public int user;
		private int delay;
		private long next_time;
		/**
		 * Counts Start calls, so tick can tell that its own run restarted the task.
		 */
		private int starts;

		public Task() {
		}

		public Task(Runnable run) {
			this.run = run;
		}

		public Task(int delay, Runnable run) {
			this.delay = delay;
			this.run = run;
		}

		public void Start() {
			ip = -1;
			start_delay = 0;
			starts++;
			next_time = SystemClock.uptimeMillis() + delay;
			if (!runing) {
				runing = true;
				running.add(this);
			}
		}

		public void Start(int delay) {
			this.delay = delay;
			Start();
			next_time = SystemClock.uptimeMillis();
		}

		public void Stop(boolean avar) {
			runing = false;
			running.remove(this);
		}

		public void TaskDelay(int delay) {
			this.delay = delay;
			next_time = SystemClock.uptimeMillis() + delay;
		}

		public int getTaskDelay() {
			return delay;
		}

		public void setWait(boolean wait) {
			this.wait = wait;
		}

		private void tick(long now) {
			if (delay < 0 || now < next_time) return;
			int started = starts;
			if (ip < 0 && onFirstRun != null) onFirstRun.run();
			ip++;
			if (run != null) run.run();
			// A run that stopped or restarted its task leaves the schedule alone.
			if (runing && started == starts) {
				next_time = now + delay + start_delay;
				start_delay = 0;
			}
		}
	}

	public static final Runnable run_exit_dialog = new Runnable() {
		@Override
		public void run() {
			// Built on Game.app as its context; only the positive button reaches Game, with its
			// own key code, while the negative one just dismisses the dialog.
			new AlertDialog.Builder(Game.app)
					.setTitle("Тест на будущее")
					.setMessage("Прервать и вернуться в главное меню?")
					.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Game.OnKey(31337);
						}
					})
					.setNegativeButton("Нет", null)
					.show();
		}
	};

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			// Ticking a copy lets a run start or stop tasks without breaking the iteration; the
			// runing check skips tasks stopped earlier in this same pass.
			for (Task t : running.toArray(new Task[0])) {
				if (t.runing) t.tick(now);
			}
			// Handled after all ticks of the pass, so tasks are stopped and the mode switched
			// once, then the request is cleared.
			if (reset_all_tasks != 0) {
				stopAll();
				ScriptManager.script_mode = reset_all_tasks;
				Game.scr_res = -1;
				reset_all_tasks = 0;
			}
			boolean wait = false;
			for (Task t : running) wait |= t.wait;
			// One waiting task is enough to hold the script back for this tick; drawing goes on
			// regardless.
			if (!wait) Game.nextScriptIteration();
			view.invalidate();
			handler.postDelayed(this, TICK_MS);
		}
	};

	private static void stopAll() {
		for (Task t : running.toArray(new Task[0])) {
			if (t.runing) t.Stop(true);
		}
	}

	public Task[] getTasks(Game.GamePerson obj, int vid) {
		int col = 0;
		// The result has room for every task and the entries after the matches stay null; callers
		// get null, not an empty array, when nothing matches.
		Task[] res = new Task[running.size() + 1];
		for (Task t : running) {
			if (t.obj == obj && t.vid == vid) res[col++] = t;
		}
		return (col == 0) ? null : res;
	}

	public Task getFirstTasks(int vid) {
		for (Task t : running) {
			if (t.vid == vid) return t;
		}
		return null;
	}

	public void avar_next_scm() {
		stopAll();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The longer side always becomes width, so a 720 by 1280 portrait report still gives width
		// 1280 and height 720.
		width = Math.max(dm.widthPixels, dm.heightPixels);
		height = Math.min(dm.widthPixels, dm.heightPixels);
		assets = getAssets();
		// A process kept from an earlier start still holds its tasks and script.
		stopAll();
		reset_all_tasks = 0;
		Game.scr_res = -1;
		Game.Init(this);
		view = new GameView(this);
		setContentView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the removal in onPause, so the loop runs only while the activity is in
		// front.
		handler.post(loop);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacks(loop);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Game.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Game.OnKey(keyCode);
			// Back is always reported to Game but is consumed only in the test and game-loop
			// modes; elsewhere the default handling applies and the activity closes.
			if (ScriptManager.script_mode == ScriptManager.SCM_TEST
					|| ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP) return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	static class GameView extends View {
		GameView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The paint order puts the UI bitmap, drawn at its current y offset, over the clouds
			// and the scene.
			Game.DrawScene(canvas);
			Clouds.DrawClouds(canvas);
			canvas.drawBitmap(UI.bmp_ui, 0, UI.bmp_y, null);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Coordinates are truncated to whole pixels, and the masked action leaves out the
			// pointer index.
			return Game.OnTouch((int) event.getX(), (int) event.getY(), event.getActionMasked());
		}
	}
}
