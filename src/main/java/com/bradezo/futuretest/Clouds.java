/*
 * Builds, animates and draws speech clouds for game persons from a fixed pool of ten reusable
 * clouds, where the first col_clds slots are the active ones. InitClouds must run first, since it
 * fills the scaled size tables that the Cloud constructor and SetPars read. SetPars turns a text
 * with #c, #n and #p markers into coded chars, wraps it and places each glyph. The Cloud task then
 * reveals one glyph per tick onto the cloud's own bitmap, playing a sound and switching frames of
 * the speaker's picture. move_cloud_task eases clouds toward an anchor beside their person, and
 * DrawClouds blits each active cloud's bitmap to the screen.
 */
package com.bradezo.futuretest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class Clouds {
		
	/**
	 * Unscaled sizes; InitClouds multiplies them by Game.picman_scal into index 0 of the tables
	 * below.
	 */
	private static final int BASE_MAX_WIDTH = 200;
	private static final int BASE_MAX_HEIGHT = 100;
	private static final int BASE_BORDER = 2;
	private static final int BASE_FONT_SIZE = 25;
	
	private static  float ON_TOP_SCALE = 1.0f;

	private static final int MAX_ROWS = 3;
	
	/**
	 * Set from Game.picman_scal; they convert the unscaled offsets kept in dx, dy and tek_x/tek_y
	 * into screen pixels.
	 */
	private static float scal_x, scal_y; 
	
	private static final int[] max_width = new int[2]; //0 - normal, 1 - main person
	private static final int[] max_height =  new int[2];
	private static final int[] border = new int[2];
	private static final int[] font_size = new int[2];

	/**
	 * Shared by all clouds; RedrawFonCloud sets its stroke width before each use.
	 */
	private static final Paint tmp_paint = new Paint();

	/**
	 * Example: picman_scal 0.5 gives a 100 by 50 normal cloud with border 1 and font 12, from
	 * (int) 12.5. The border stays at least 1 px for normal clouds and 2 px for the main person's,
	 * whose cloud spans the screen width and 30% of its height.
	 */
	public static void InitClouds() {
		
		tmp_paint.setAntiAlias(true);
		
		scal_x = Game.picman_scal; 
		scal_y = Game.picman_scal;
		
		max_width[0] =  (int) (BASE_MAX_WIDTH * scal_x);
		max_height[0] =  (int) (BASE_MAX_HEIGHT * scal_y);
	    border[0] =  (int) (BASE_BORDER * scal_x);
	    if (border[0] < 1)  border[0] = 1;
	    font_size[0] =  (int) (BASE_FONT_SIZE * scal_x);
	    
	    max_width[1] =  MainActivity.width;
	    max_height[1] =  (int) (0.30f * MainActivity.height);
	    border[1] = (int) (border[0] * ON_TOP_SCALE);
	    if (border[1] < 2)  border[1] = 2;
	    font_size[1] = (int) (font_size[0] * ON_TOP_SCALE);

	}

	/**
	 * Draws only clouds that are running and whose char index ip has started, above -1.
	 */
	public static void DrawClouds(Canvas canvas) {
		int x, y;

		for (int i = 0; i < col_clds; i++) {
			Cloud cld = clds[i];
			if (cld.ip > -1 && cld.runing) {
				
				// The main person's cloud is pinned to a screen corner that depends on the script
				// mode; other clouds follow their person and are clamped horizontally to the
				// screen. A cloud without a person is placed like the main person's.
				if (ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && cld.vid == 1) {
					x = MainActivity.width - cld.width;
					y = MainActivity.height - cld.height;
				} else {
					if (ScriptManager.script_mode == ScriptManager.SCM_TEST  && cld.vid == 1) {
						x = MainActivity.width - cld.width;
						y = 0;
					} else {
						if (cld.vid == 1 || cld.obj == null) {
							x = (cld.obj == null || cld.obj.front == 1 ? 0 : MainActivity.width - cld.width);
							y = MainActivity.height - cld.height;
						} else {
							// The person's origin plus the eased offset, which is kept unscaled.
							x = (int) (cld.obj.x1 + cld.tek_x * scal_x);
							y = (int) (cld.obj.y1 + cld.tek_y * scal_y);
						}

						// Only horizontal clamping is done; nothing clamps y.
						if (x > MainActivity.width - cld.width) x = MainActivity.width - cld.width;
						if (x < 0) x = 0;
						

					}
				}

				canvas.drawBitmap(cld.bmp, x, y, null);

			}
		}
	}

	/**
	 * Each running cloud steps a tenth of the way toward its anchor, at least min_sp, and snaps
	 * once closer than min_sp. Example: tek_x 0, target 200 and min_sp 5 give a step of 20; with
	 * 40 left, 40 / 10 = 4 is raised to 5.
	 */
	private static final Runnable move_cloud = new Runnable() {
		@Override
		public void run() {
			int nx, ny, dx, dy;
			
			boolean run = false;
			
			for (int i = 0; i < col_clds; i++) {
				Cloud cld = clds[i];
				if (cld.runing) {
					nx = cld.dx[cld.m_pos][cld.p_pos];
					ny = cld.dy[cld.p_pos];

					if (cld.tek_x != nx || cld.tek_y != ny) {
						run = true;
						
						dx = nx - cld.tek_x;
						dy = ny - cld.tek_y;
	
						// Integer division truncates small distances toward 0, so these signs keep
						// the minimum step aimed at the target.
						int zx = (dx < 0 ? -1 : 1);
						int zy = (dy < 0 ? -1 : 1);
	
						if (Math.abs(dx) < cld.min_sp) {
							cld.tek_x = nx;
						} else {
							dx = dx / 10;
							if (Math.abs(dx) < cld.min_sp) {
								dx = zx * cld.min_sp;
							}
							cld.tek_x = cld.tek_x + dx;
						}
						
						if (Math.abs(dy) < cld.min_sp) {
							cld.tek_y = ny;
						} else {
							dy = dy / 10;
							if (Math.abs(dy) < cld.min_sp) {
								dy = zy* cld.min_sp;
							}
							cld.tek_y = cld.tek_y + dy;
						}
	
					}

				}
			}
			
			// When no cloud moved this tick the task stops itself; setting
			// need_move_clod_task_start starts it again.
			if (!run)  move_cloud_task.Stop(false);
			
		}
	};
	
	public static final MainActivity.Task move_cloud_task = new  MainActivity.Task(50, move_cloud);

	/**
	 * The next tick of any running Cloud clears this flag and starts move_cloud_task if it is not
	 * running.
	 */
	public static boolean need_move_clod_task_start = false;
	
	/**
	 * After SetPars, chrs holds printable chars (codes above 9) and control codes 1 (new cloud
	 * section), 2 (line break) and 3 (pause), with col_s counting the slots in use.
	 */
	static class Cloud extends MainActivity.Task {

		final Bitmap bmp;
		final Canvas canv;

		private RectF rect;

		/**
		 * Anchor candidates relative to the person's origin: dx[m][p] for mirror state m and
		 * candidate p, and dy[p] shared by both mirror states.
		 */
		int[][] dx   = new int[2][3];
		int[]   dy   = new int[3];

		/**
		 * For each glyph: its x inside the bitmap and its 1-based row inside its own cloud
		 * section.
		 */
		float[] coords_x;
		int[] coords_y;
		
		int scroll_y;
		int cl_offset;
		
		int max_col_rows;
		int padding;
		int[] col_rows;
		int width, height, v_width, v_height;
		int tek_cloud;
		private int last_cloud_split;

		int m_pos;
		int p_pos;

		int tek_x, tek_y;

		private Paint font_paint = new Paint();

		int min_sp;
		int col_s;
		private char[] chrs;
		int after_delay;
		boolean after_wait;
		int vid;


		/**
		 * Two differing frames alternated in slot 8 of the speaker's picture; km[0] is the default
		 * frame.
		 */
		int[] km = new int[2];
		private boolean status_draw_score;
		private boolean have_mic;
		
		public Cloud() {
			vid = 4;
			prioritet = 1;
			
			// Allocated once at the main person's maximum size and reused by every later SetPars,
			// so InitClouds must have run first.
			bmp = Bitmap.createBitmap (max_width[1], max_height[1], Bitmap.Config.ARGB_8888);
		    canv = new Canvas(bmp);

			
		    font_paint.setTypeface(Game.main_font);
		    font_paint.setStyle(Paint.Style.FILL);
		    font_paint.setAntiAlias(true);
		    
		    // One step per char index ip. On the last index it calls TaskDelay(-1) and
		    // setWait(false), and at ip == col_s the cloud stops and leaves the pool.
		    run	= new Runnable() {
				@Override
				public void run() {
					
					if (Clouds.need_move_clod_task_start) {
						
						need_move_clod_task_start = false;
						
						if (!Clouds.move_cloud_task.runing) {
							Clouds.move_cloud_task.wait = false;
							Clouds.move_cloud_task.Start();
						}

					}
					
					if (ip == col_s - 1) { 
						TaskDelay(-1);
						setWait(false);
					}

					if (ip == col_s) { 
						Stop(false);
					} else {
						
						// A 1000 delay before a section split, which also selects value 2 for slot
						// 3 below.
						if (ip < col_s - 1 && chrs[ip + 1] == 1)  start_delay = 1000;
						
						// A split clears the bitmap and starts the next section at row 1 with its
						// own centering offset.
						if (chrs[ip] == 1) {
							last_cloud_split = ip;
							RedrawFonCloud();
							scroll_y = 0;
							tek_cloud = tek_cloud + 1;
							RecalOffset();
							
						} else 	if (chrs[ip] == 2) {
						} else 	if (chrs[ip] == 3) {
							// A pause draws nothing and delays the next step by 500.
							start_delay = 500;
							
						} else {
							
							// A glyph below MAX_ROWS scrolls one row, and the section's earlier
							// glyphs are redrawn one row higher; those reaching row 0 are dropped.
							// Example: with 3 rows shown, a row-4 glyph sets scroll_y to 1, so
							// row-2 glyphs move to row 1.
							if (coords_y[ip] - scroll_y > MAX_ROWS) {
								scroll_y = scroll_y + 1;
								RedrawFonCloud();
								
								for (int i = last_cloud_split + 1; i < ip; i++) {
									if (chrs[i] > 4) {
										int tmp = coords_y[i] - scroll_y;
										if (tmp > 0) {
											canv.drawText(chrs, i, 1, coords_x[i], padding + (font_size[vid] * tmp), font_paint);
										}
									}
								}
								
							}
							
				        	// Sound slot 20 at its stored volume, played once with the person's
				        	// say_sound_speed as rate.
				        	float vol =  Game.sounds_vols[20];
				        	Game.sound_pool.play(Game.sounds_id[20], vol, vol, 0, 0, (obj != null ? obj.say_sound_speed : 1f));
							
							// Row 1's baseline sits one font height below cl_offset.
							canv.drawText(chrs, ip, 1, coords_x[ip], cl_offset + (font_size[vid] * (coords_y[ip] - scroll_y)), font_paint);
							
							if (obj != null && obj.picman.bt9[2] != null && (obj.picman.bt9[8] != null || obj.picman.bt9[2].bpars[1][4] == 2)) {
								
								int tmp;
								// While a delay is pending or on the last glyph, slot 8 shows the
								// default frame; otherwise it alternates by index parity.
								if (start_delay > 0 || getTaskDelay() < 0) {
									tmp = km[0];
								} else {
									tmp = km[(ip % 2)];
								}
								
								obj.picman.kadrs[8] = tmp;
								
								if (have_mic)  obj.picman.kadrs[3] = (start_delay > 999 ? 2 : 1);
								
								obj.picman.need_rebuild = true;
								
							}


						}

					}
					
				}
			};


		}
		
		
		@Override
		public void Start() {
			last_cloud_split = 0;
			super.Start();
		}


		@Override
		public void Stop( boolean force) {
			// Leaves the pool and detaches from the person before the task stops; freeCloud throws
			// if this cloud is not active.
			freeCloud(this);
			
			if (obj != null )  obj.cloud = null;
			obj = null;
			
			super.Stop(force);
		}
		
		/**
		 * Must precede Start: it picks vid, parses and wraps txt, sizes the cloud, places glyphs,
		 * computes anchors and draws the empty frame.
		 */
		public void SetPars( Game.GamePerson p, String txt, int ad, boolean aw) {
			
			obj = p;
			
			if (obj != null) {
				TaskDelay(obj.say_speed);
			} else {
				TaskDelay(100);
			}
			
			after_delay = ad;
			after_wait = aw;
			
			if (obj == Game.GameAPI.mans[0]) { 
				vid = 1;
			} else  vid = 0;
			
		    font_paint.setTextSize(font_size[vid]);
			
			// The spare slots hold the zeroed tail and the break slots inserted for words too long
			// to wrap.
			int zap = 10; 
			// Each list holds at most one entry per char slot of chrs below, so any text fits.
			int[][] uss = new int[4][];   //0-space, 1-cl, 2 - nl, 3 - pause
			uss[0] = new int[txt.length() + zap];
			uss[1] = new int[txt.length() + zap];
			uss[2] = new int[txt.length() + zap];
			uss[3] = new int[txt.length() + zap];
			
			int[] col_uss = new int[4];

			int col_del = 0;
			chrs = new char[txt.length()+zap];  
			int us;
			int i;
			
			txt.getChars(0, txt.length(), chrs, 0);
			
			for (i = 0; i < chrs.length; i++) {
				us = -1; 
				
				// Each marker becomes one code, and its letter is removed by shifting the rest
				// left and zeroing the freed slot. Example: "ab#ncd" becomes a, b, 2, c, d.
				if (chrs[i] == '#') {
					switch (chrs[i + 1]) {
						case 'c' : us = 1; break;
						case 'n' : us = 2; break;
						case 'p' : us = 3; break;
					}
					
					chrs[i] = (char) us;
					
					col_del = col_del + 1;
					
					for (int j = i + 1; j < chrs.length - 1; j++) {
						chrs[j] = chrs[j + 1];
					}
			
					chrs[txt.length() - col_del] =  0;
				}
				
				if (chrs[i] == ' ') us = 0;

				if (us > -1) {
					uss[us][col_uss[us]] = i;
					col_uss[us] = col_uss[us] + 1;
					// A section split also ends a line, so it joins the line-break list as well.
					if (us == 1) {
						uss[2][col_uss[2]] = i;
						col_uss[2] = col_uss[2] + 1;
					}
				}
			}
			
			col_s = txt.length() - col_del;
			float wdths[] = new float[txt.length()+ zap];
			font_paint.getTextWidths(chrs, 0, col_s, wdths);
			
			int max_width1;

			// Four borders of padding on each side, so the wrap width is the limit minus eight
			// borders.
			padding = border[vid] * 4;
			max_width1 = max_width[vid] - padding*2;
			
			boolean bb;
			float wid = 0;

			int n = -1;
			int last_n = 0;

			
			// Greedy wrap: widths add up from the last break, and on reaching the limit, the last
			// space at or before n that lies inside the current line becomes a break and the scan
			// resumes after it. Example: limit 100 and 10 px glyphs in "aaaa bbbbbbb" overflow at
			// index 9, and the space at 4 becomes the break.
			while (n < col_s) {
				n = n + 1;
			
				if (chrs[n] == 1 || chrs[n] == 2) {
					wid = 0;
					last_n = n;
				} else {

					wid = wid + wdths[n];

					if (wid >= max_width1)  {
						
						bb = false;
						us = 0;

						int pos = -1;
						i = col_uss[us]-1;
						while (bb == false && i >= 0) {

							if (uss[us][i] > n)  {
								i--;
							} else {
								bb = true;
								if (uss[us][i]  >=  last_n ) {
									pos = uss[us][i];
									for (int j = i; j < col_uss[us]-1; j++) {
										uss[us][j] = uss[us][j + 1];
									}
									col_uss[us] = col_uss[us] - 1;
									
									n = pos;
								}
							}
						}

						// With no usable space, a zero-width break slot is inserted at n, shifting
						// glyphs and widths right and raising each recorded index above n. The
						// overflowing glyph then starts the next line.
						if (pos == -1) {
							pos = n;

							for (i = col_s; i > n; i--) {
								chrs[i] = chrs[i - 1];
								wdths[i] = wdths[i - 1];
							}

							for (i = 0; i < 4; i++) {
								for (int j = 0; j < col_uss[i]; j++) {
									if (uss[i][j] > pos)  uss[i][j] = uss[i][j] + 1;
								}
							}

							wdths[n] = 0;
							col_s = col_s + 1;
						}

						chrs[pos] = 2;
						last_n = pos;
						uss[2][col_uss[2]] = pos;
						col_uss[2] = col_uss[2] + 1;

						
						wid = 0;
					}
				}
			}
			
			//now sort arr 
			do {
				// Wrap breaks were appended out of order, so the line-break list is sorted before
				// rows are built.
				bb = true;
				
				for (i = 0; i < col_uss[2] - 1; i++) {
					if (uss[2][i] > uss[2][i + 1]) {
						bb = false;
						int tmp = uss[2][i];
						uss[2][i] = uss[2][i + 1]; 
						uss[2][i + 1] = tmp;
					}
				}
				
			} while (bb == false);
			
			coords_x = new float[col_s];
			coords_y = new int[col_s];
			float max_row_w = 0;
			float rows_w[] = new float[col_uss[2] + 1];
			col_rows = new int[col_uss[1]+1];
			tek_cloud = 0;
			max_col_rows = 0;

			// Each line is given to the section that holds it and counted as that section's next
			// row, and its printable widths are summed. max_col_rows ends as the largest section's
			// row count.
			for (i = 0; i < col_uss[2] + 1; i++) {
				
				int st = 0;
				int en;
				
				if (i == 0) { st = 0; } else { st = uss[2][i - 1] + 1; }
				if (i == col_uss[2]) { en = col_s;	} else {en = uss[2][i]; }
				
				while (uss[1][tek_cloud] < st && tek_cloud < col_uss[1]) {
					if (col_rows[tek_cloud] > max_col_rows)  max_col_rows = col_rows[tek_cloud];
					tek_cloud = tek_cloud + 1;
					col_rows[tek_cloud] = 0;
				}
				
				col_rows[tek_cloud] = col_rows[tek_cloud] + 1;


				rows_w[i] = 0;
				
				for (int j = st; j < en; j++) {
					if (chrs[j] > 9) {
						rows_w[i] = rows_w[i] + wdths[j];
						coords_y[j] = col_rows[tek_cloud];
					}
				}
				
				
				
				if (max_row_w < rows_w[i])  max_row_w = rows_w[i];
				
			}
			
			if (col_rows[tek_cloud] > max_col_rows)  max_col_rows = col_rows[tek_cloud];

			
			// The main person's cloud takes its full maximum width; others fit their widest row.
			if (vid == 1) {
				width = max_width[1];
			} else {	
				width = (int) (max_row_w) + padding * 2;
			}
			
			if (width  > max_width[vid]) width  = max_width[vid];

			if (max_col_rows > MAX_ROWS) max_col_rows = MAX_ROWS;

			
			// Example: font 25 and border 2, so padding 8, with two rows give 2 * 25 + 24 = 74.
			height = (max_col_rows * font_size[vid]) + padding * 3;
			
			if (width  > max_width[vid]) width  = max_width[vid];
			if (height > max_height[vid]) height = max_height[vid];
			
			min_sp = width / 20;
			if (min_sp < 1) 	min_sp = 1;
			
			v_width = (int) (width / scal_x);
			v_height = (int) (height / scal_y);
			
			for (i = 0; i < col_uss[2] + 1; i++) {

				int st = 0;
				int en;
				
				if (i == 0) { st = 0;	} else { st = uss[2][i - 1] + 1; }
				if (i == col_uss[2]) { en = col_s;	} else { en = uss[2][i]; }
				
				// Each row is centred horizontally.
				float pd  = (width - rows_w[i]) / 2;
				
				wid = pd;
				
				
				for (int j = st; j < en; j++) {
					if (chrs[j] > 9) {
						coords_x[j] = wid;
						wid = wid + wdths[j];
					}
				}
				
			}
			
			if (obj != null) {
				int[] crds = obj.getCordsForTextCloud();
				
				dx[0][0] = crds[0] - (v_width / 2);
				dy[0] = crds[1];
				dx[0][1] = crds[2];
				dy[1] = crds[1];
				
				dx[0][2] = crds[3] - v_width;
				dy[2] = dy[1];
				
				for (i = 0; i < 3; i++) {
					// dx[1] mirrors each candidate across the person's width, less the cloud's
					// unscaled width.
					dx[1][i] = -dx[0][i] + obj.width - (int) (width / scal_x);
				}
			}
			

			// Insets the frame by half its stroke so the border stays inside the bitmap.
			int half_brd = border[vid] / 2;
			
			rect = new RectF(half_brd, half_brd, width - half_brd, height - half_brd);
			
			scroll_y = 0;
			tek_cloud = 0;
			RecalOffset();
			RedrawFonCloud();
			
			
			if (obj != null) {
				km[0] = obj.picman.getDefKadr(8);
				// km[1] is 1 unless the default frame already is 1, in which case it is 0.
				if (km[0] != 1) { 
					km[1] = 1;
				} else { 
					km[1] = 0;
				}
				
				PicMan.ObjThing tmp = obj.picman.getThing(0);
				have_mic = (tmp != null && tmp.th == PicMan.things[1]);
				
			}
		
			// Runs when the task begins and places the cloud at its anchor with no easing.
			onFirstRun = this_onFirstRun;
			
		}

		public Runnable this_onFirstRun = new Runnable() {
			@Override
			public void run() {			
				RecalcPos();
				tek_x = dx[m_pos][p_pos];
				tek_y = dy[p_pos];
			}
		};
		

		/**
		 * Picks the mirror column, then the first candidate whose screen position is not above or
		 * left of the screen and not past its right edge; if none fits, candidate 0 is used.
		 */
		private void RecalcPos() {
			
			if (obj != null) {
				if (obj.mirror) {
				       m_pos = 1; 
				} else {
				       m_pos = 0;
				}
			
				int i, px, py;
	            boolean bb;
	            
	            for (i = 0; i < 3; i++) {
			    	px = (int) (obj.x1 + dx[m_pos][i] * scal_x); 
			    	py = (int) (obj.y1 + dy[i] * scal_y); 
			        bb = (px < 0 || py < 0 || px + width > MainActivity.width);
			            	   
			        if (bb == false) {
			        	break;
			        }
			    }
			       
	            if (i > 2) i = 0;
	            p_pos = i; 
			}
		}
		
		/**
		 * Example: with 3 rows shown, a 1-row section is lowered by one font height and a 2-row
		 * section by half of one.
		 */
		private void RecalOffset() {
			float m = Math.min(max_col_rows, MAX_ROWS);
			int tmp = col_rows[tek_cloud];
			cl_offset = padding;
			if (tmp < m) cl_offset = cl_offset + (int) ((m - tmp) / 2 * font_size[vid]);
		}
				
		private void RedrawFonCloud() {
			bmp.eraseColor(Color.TRANSPARENT);
			tmp_paint.setStrokeWidth(border[vid]);
			UIForm.drawRoundRect(canv, tmp_paint, rect, Color.BLACK, Color.YELLOW);
		}
	
	}

	/**
	 * Slots below col_clds are active; freed clouds stay here for reuse.
	 */
	public static final Cloud[] clds = new Cloud[10]; 
	protected static int col_clds = 0;

	/**
	 * Reuses the Cloud at slot col_clds or creates one there, then counts it as active.
	 */
	public static Cloud getFreeCloud() {
		if (clds[col_clds] == null) clds[col_clds] = new Cloud();
		col_clds ++;
		return clds[col_clds - 1]; 
	}
	
	/**
	 * Swaps the cloud with the last active one so active clouds stay contiguous; their order is
	 * not kept.
	 */
	public static void freeCloud(Cloud cld) {
		int nom = -1;
		
		for (int i = 0; i < col_clds; i++) {
			if (clds[i] == cld) {
				nom = i;
				break;
			}
		}
		
		if (nom == -1)  throw new NullPointerException("ZOLTAN CLOUD NOT FOUND");
		
		if (nom > -1 && nom < col_clds - 1) {
			Cloud tmp_cld = clds[nom];
			clds[nom] = clds[col_clds - 1];
			clds[col_clds - 1] = tmp_cld;
		}
		
		col_clds = col_clds - 1;
		
	}

}//class
