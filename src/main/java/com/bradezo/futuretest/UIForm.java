/*
 * Panels of touchable views drawn into a shared bitmap, each panel also a task so the script loop
 * can run and stop it. addView links a view to its form, setBmp gives the form its canvas, and
 * Start paints the background and every view before scheduling the form. A touch picks the topmost
 * enabled view and runs its first callback, and touch_task ends the click after the view's delay
 * with its second callback. Static paints, rectangles and a matrix are shared by all forms and
 * views.
 */
package com.bradezo.futuretest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

/**
 * A form is a task of kind 5 whose views draw onto a shared bitmap (UI.bmp_ui). Form coordinates
 * are relative to the form; the form itself sits at x, y on the bitmap.
 */
public class UIForm extends MainActivity.Task {

	public interface EventRunnable {
		void run(UIView view);
	}

	private static final int PANEL_COLOR = Color.rgb(40, 50, 80); // behind the keys (draw_style 1)
	private static final int SHADOW_COLOR = Color.argb(160, 0, 0, 0);

	// Shared by every form; everything runs on the main thread.
	private static final Paint text_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint shape_paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private static final Paint bmp_paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private static final Paint.FontMetrics fm = new Paint.FontMetrics();
	private static final RectF tmp_rect = new RectF();
	private static final RectF src_rect = new RectF();
	private static final Matrix tmp_matrix = new Matrix();

	public int x, y, width, height;
	/**
	 * Grows by doubling when full; col_views counts the filled slots in add order, which is also
	 * bottom to top for touches.
	 */
	public UIView[] views = new UIView[8];
	public int col_views;
	// 0: views over a clear background; 1: views over a filled panel.
	public int draw_style;
	/**
	 * Null until setBmp, and while null Start and Draw paint nothing.
	 */
	private Canvas canvas;
	private UIView click_view; // the view whose click is playing

	/**
	 * Plays a click: Start(d) runs ip 0 at once and ip 1 d ms later, which ends the click. user 0:
	 * touches during a click are ignored (the form is about to hide); user 1: a new touch first ends
	 * the click in progress, so fast typing loses no key.
	 */
	public final MainActivity.Task touch_task = new MainActivity.Task(new Runnable() {
		@Override
		public void run() {
			// Start(d) sets ip to -1 with the run due now: the first tick takes ip to 0 and only
			// schedules the next run d ms later; the second, at ip 1, ends the click, and its Stop
			// keeps the schedule from repeating.
			if (touch_task.ip >= 1) finishClick();
		}
	});

	public UIForm() {
		vid = 5;
	}

	public UIForm(int x, int y, int width, int height) {
		this();
		setSize(x, y, width, height);
	}

	public static void Init() {
		// The paints are made with their flags already, as UI.init_ui runs before this.
		text_paint.setAntiAlias(true);
		shape_paint.setAntiAlias(true);
		bmp_paint.setFilterBitmap(true);
	}

	public void setSize(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setBmp(Bitmap bmp) {
		canvas = new Canvas(bmp);
	}

	public void addView(UIView view) {
		if (col_views == views.length) {
			UIView[] nv = new UIView[views.length * 2];
			System.arraycopy(views, 0, nv, 0, col_views);
			views = nv;
		}
		view.form = this;
		views[col_views++] = view;
	}

	public boolean contains(int px, int py) {
		return px >= x && py >= y && px < x + width && py < y + height;
	}

	/**
	 * Touch in form coordinates. The topmost visible and enabled view under the point is pressed:
	 * onClick0 runs at once, onClick1 once the click has played.
	 */
	public boolean onTouch(int px, int py) {
		if (touch_task.runing && touch_task.user == 0) return true;
		UIView hit = null;
		// Searching from the last added view makes later views win where they overlap.
		for (int i = col_views - 1; i >= 0 && hit == null; i--) {
			UIView v = views[i];
			if (v.visible && v.enabled && px >= v.x && py >= v.y && px < v.x + v.width && py < v.y + v.height) hit = v;
		}
		// False tells the caller that the touch fell on no view.
		if (hit == null) return false;
		if (touch_task.runing) finishClick();
		// The finished click may have closed the form.
		if (!runing) return true;
		click_view = hit;
		hit.pressed = true;
		hit.redraw();
		if (hit.onClick0 != null) hit.onClick0.run(hit);
		// The clamp matters because a negative delay would leave the task never ticking and the
		// view pressed for good.
		touch_task.Start(Math.max(0, hit.click_anim_delay));
		return true;
	}

	private void finishClick() {
		touch_task.Stop(false);
		UIView v = click_view;
		// click_view is cleared before onClick1, so a callback that touches again or restarts the
		// form finds no click pending.
		click_view = null;
		if (v == null) return;
		v.pressed = false;
		v.redraw();
		if (v.onClick1 != null) v.onClick1.run(v);
	}

	/**
	 * Draws the whole form, then starts it (its run, if set, ticks with the form's delay).
	 */
	@Override
	public void Start() {
		// A click cut off by a stop (e.g. the back key) must not stay pressed.
		touch_task.Stop(false);
		if (click_view != null) click_view.pressed = false;
		click_view = null;
		if (canvas != null) {
			// Clears the form's own rectangle before drawing the views, so nothing from an earlier
			// form stays there.
			fillBack(x, y, x + width, y + height);
			for (int i = 0; i < col_views; i++) views[i].Draw(x, y);
		}
		super.Start();
	}

	/**
	 * Slides the form away and lets the script go on (UI.misc_ui_task waits for the slide).
	 */
	public void hide(boolean snd) {
		UI.hideBmp(this, snd);
		if (snd) Game.playSound(7, 0, 1);
		Stop(false);
	}

	// Replaces the area with the form's background: clear, or the panel for draw_style 1.
	private void fillBack(float l, float t, float r, float b) {
		canvas.save();
		canvas.clipRect(l, t, r, b);
		// SRC mode writes the colour, alpha included, instead of blending, which is what lets
		// TRANSPARENT erase; the clip keeps it inside the rectangle.
		canvas.drawColor(draw_style == 1 ? PANEL_COLOR : Color.TRANSPARENT, PorterDuff.Mode.SRC);
		canvas.restore();
	}

	public static float getTextWidth(String str, Paint paint) {
		return paint.measureText(str);
	}

	/**
	 * A filled rounded rectangle with a border; the caller sets the paint's stroke width. The
	 * paint's style and colour are restored.
	 */
	public static void drawRoundRect(Canvas canvas, Paint paint, RectF rect, int border, int fill) {
		// Corners are a fifth of the shorter side: 100 by 50 gives a radius of 10. The fill goes
		// first so the border is drawn over its edge.
		float r = Math.min(rect.width(), rect.height()) / 5f;
		Paint.Style style = paint.getStyle();
		int col = paint.getColor();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(fill);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(border);
		canvas.drawRoundRect(rect, r, r, paint);
		paint.setStyle(style);
		paint.setColor(col);
	}

	static int darker(int c, float k) {
		// Scales each colour channel and keeps alpha: k of .55 turns a red of 200 into 110.
		return Color.argb(Color.alpha(c), (int) (Color.red(c) * k), (int) (Color.green(c) * k), (int) (Color.blue(c) * k));
	}

	/**
	 * Base view: its text lines centred in its rectangle, in enabl_text_color when enabled, else
	 * disabl_text_color.
	 */
	public static class UIView {
		public int x, y, width, height;
		public UIForm form;
		public int tag;
		public boolean visible = true;
		public boolean enabled = true;
		public int color = Color.rgb(170, 210, 250);
		public int enabl_text_color = Color.rgb(10, 30, 90);
		public int disabl_text_color = Color.GRAY;
		public boolean text_shodow;
		public int click_anim_delay = 200;
		public EventRunnable onClick0;
		public EventRunnable onClick1;
		protected String[] lines;
		protected float text_size;
		boolean pressed;

		public UIView() {
		}

		public UIView(int x, int y, int width, int height) {
			setSize(x, y, width, height);
		}

		public void setSize(int x, int y, int width, int height) {
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public void setText(String[] lines) {
			this.lines = lines;
		}

		public String getStr(int line) {
			return (lines != null && line < lines.length) ? lines[line] : null;
		}

		public void setTextSize(float size) {
			text_size = size;
		}

		/**
		 * Draws the view at formX + x, formY + y on its form's bitmap, over the form's background.
		 */
		public void Draw(int formX, int formY) {
			if (!visible || form == null || form.canvas == null) return;
			float l = formX + x, t = formY + y;
			// Each draw clears the view's rectangle first, so redrawing a pressed or edited view
			// leaves no trace of its old state.
			form.fillBack(l, t, l + width, t + height);
			onDraw(form.canvas, l, t);
		}

		void redraw() {
			// A view not yet added to a form draws nothing.
			if (form != null) Draw(form.x, form.y);
		}

		protected void onDraw(Canvas c, float l, float t) {
			drawLines(c, l, t);
		}

		// Sets up text_paint; returns what to add to a line's centre y to get its baseline.
		protected float prepPaint() {
			text_paint.setTypeface(Game.main_font);
			// Without a set size the text is 0.4 of the view's height.
			text_paint.setTextSize(text_size > 0 ? text_size : .4f * height);
			text_paint.setColor(enabled ? enabl_text_color : disabl_text_color);
			text_paint.getFontMetrics(fm);
			// Ascent is negative and descent positive, so with -30 and 8 the offset is 11, which
			// centres the glyphs on a line's middle.
			return -(fm.ascent + fm.descent) / 2f;
		}

		protected void drawStr(Canvas c, String s, float bx, float by) {
			if (text_shodow) {
				// The shadow sits down and right by a twentieth of the text size, at least 1: size
				// 40 gives 2.
				float sh = Math.max(1f, text_paint.getTextSize() / 20f);
				int col = text_paint.getColor();
				text_paint.setColor(SHADOW_COLOR);
				c.drawText(s, bx + sh, by + sh, text_paint);
				text_paint.setColor(col);
			}
			c.drawText(s, bx, by, text_paint);
		}

		protected void drawLines(Canvas c, float l, float t) {
			if (lines == null) return;
			float base = prepPaint();
			float lh = text_paint.getFontSpacing();
			// The block of lines is centred: height 100, two lines and spacing 40 give a top of
			// t+10 and line middles at t+30 and t+70. A null line is skipped but keeps its slot.
			float top = t + (height - lines.length * lh) / 2f;
			for (int i = 0; i < lines.length; i++) {
				String s = lines[i];
				if (s == null) continue;
				drawStr(c, s, l + (width - getTextWidth(s, text_paint)) / 2f, top + (i + .5f) * lh + base);
			}
		}
	}

	/**
	 * A title: disabled, so it takes no touch and shows disabl_text_color.
	 */
	public static class UILabel extends UIView {
		public UILabel(int x, int y, int width, int height) {
			super(x, y, width, height);
			enabled = false;
		}
	}

	/**
	 * A rounded button of its color, darker while its click plays; an optional image scaled in.
	 */
	public static class UIButton extends UIView {
		private Bitmap bmp;
		private boolean mirror_x, mirror_y;

		public UIButton() {
		}

		public UIButton(int x, int y, int width, int height) {
			super(x, y, width, height);
		}

		public void setBmp(Bitmap bmp, boolean mirror_x, boolean mirror_y) {
			this.bmp = bmp;
			this.mirror_x = mirror_x;
			this.mirror_y = mirror_y;
		}

		@Override
		protected void onDraw(Canvas c, float l, float t) {
			// Border width is a twentieth of the shorter side, at least 1, and the rectangle is
			// inset by half of it so the stroke stays inside the view.
			float bw = Math.max(1f, Math.min(width, height) / 20f);
			tmp_rect.set(l + bw / 2, t + bw / 2, l + width - bw / 2, t + height - bw / 2);
			shape_paint.setStrokeWidth(bw);
			drawRoundRect(c, shape_paint, tmp_rect, darker(color, .55f), pressed ? darker(color, .65f) : color);
			if (bmp != null) {
				float m = Math.min(width, height) / 6f;
				tmp_rect.set(l + m, t + m, l + width - m, t + height - m);
				src_rect.set(0, 0, bmp.getWidth(), bmp.getHeight());
				// The image keeps its aspect ratio, centred in a rectangle inset by a sixth of the
				// shorter side; mirroring flips it about that rectangle's centre.
				tmp_matrix.setRectToRect(src_rect, tmp_rect, Matrix.ScaleToFit.CENTER);
				if (mirror_x || mirror_y) {
					tmp_matrix.postScale(mirror_x ? -1 : 1, mirror_y ? -1 : 1, tmp_rect.centerX(), tmp_rect.centerY());
				}
				c.drawBitmap(bmp, tmp_matrix, bmp_paint);
			}
			// Text is drawn over the image.
			drawLines(c, l, t);
		}
	}

	/**
	 * The answer field: one line, left-aligned, at most max_length characters, with a cursor bar
	 * after the text when cursor_visible.
	 */
	public static class UIEdit extends UIView {
		public int max_length;
		public boolean cursor_visible;

		public UIEdit(int x, int y, int width, int height) {
			super(x, y, width, height);
			color = Color.rgb(245, 248, 255);
		}

		public void add(String s) {
			String cur = getStr(0);
			if (cur == null) cur = "";
			// Adds nothing when the result would pass max_length, so with max_length 0 the field
			// stays empty; the text is always kept as one line.
			if (s == null || cur.length() + s.length() > max_length) return;
			lines = new String[]{cur + s};
			redraw();
		}

		public void del() {
			String cur = getStr(0);
			if (cur == null || cur.length() == 0) return;
			// Removes one char from the end; an empty field is left as it is.
			lines = new String[]{cur.substring(0, cur.length() - 1)};
			redraw();
		}

		@Override
		protected void onDraw(Canvas c, float l, float t) {
			float bw = Math.max(1f, height / 20f);
			tmp_rect.set(l + bw / 2, t + bw / 2, l + width - bw / 2, t + height - bw / 2);
			shape_paint.setStrokeWidth(bw);
			drawRoundRect(c, shape_paint, tmp_rect, darker(color, .5f), color);
			String s = getStr(0);
			if (s == null) s = "";
			float base = prepPaint();
			// Text starts a quarter of the height in from the left and is centred vertically.
			float tx = l + height / 4f;
			drawStr(c, s, tx, t + height / 2f + base);
			if (cursor_visible) {
				// The cursor bar stands a twelfth of the height past the text, spans the middle 70
				// percent of the height and is at least 2 wide.
				float cx = tx + getTextWidth(s, text_paint) + height / 12f;
				c.drawRect(cx, t + .15f * height, cx + Math.max(2f, height / 15f), t + .85f * height, text_paint);
			}
		}
	}
}
