/*
 * Holds the game's global state in static fields and exposes the entry points that the activity
 * calls for setup, drawing, touch, keys, sound and script stepping. Init must run first: it stores
 * the activity, loads the asset packs and the text tables from txt_data.bin, sets up the UI, sound
 * and backgrounds, and sets the main menu mode. GameAPI reads app.width in its static initializer,
 * so it may only be touched after Init has set app. BuildBits is a static ring of bits that the
 * GameAPI helpers read to make repeatable choices. GameAPI draws into fon_game_bmp through the
 * shared tmp_canvas and tmp_paint, and DrawScene then blits that bitmap with the four persons in
 * GameAPI.mans on top.
 */
package com.bradezo.futuretest;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.view.MotionEvent;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

public class Game {
    /**
     * Passed to the SoundPool constructor in InitSound as the number of streams that can play at
     * once.
     */
    public static final int SOUND_POOL_MAX_STREAMS = 3;
    public static MainActivity app;
    public static final Random rnd = new Random();
    public static Typeface main_font = null;
    /**
     * Drawing scale for persons, computed in Init as screen height over 330 and snapped to exactly
     * 1 when it falls within 0.9 to 1.1; for example, height 660 gives 2.0 and height 350 gives
     * 1.06, which becomes 1.
     */
    public static float picman_scal;
    public static Sprite fon_menu_spr = null;
    public static Sprite heart_spr = null;
    public static Bitmap fon_game_bmp = null;
    public static PackIMG pics = null;
    public static PackIMG snds = null;
    public static String[] phrases = null;
    public static byte[][] phrases_pars = null;
    public static String[] names = null;
    public static byte[] names_males = null;
    public static String[] jobs_names = null;
    public static String[] jobs_ansvers = null;
    public static String[] quests = null;
    public static byte[][] quests_pars = null;
    public static String[][][] quests_ans = null;
    public static String[] phrases_ans = null;
    public static SoundPool sound_pool = null;
    public static int last_stream_id;
    /**
     * Scratch matrix and paint shared by DrawScene and the GameAPI drawing helpers; each user sets
     * the fields it needs before drawing, so two uses must not interleave.
     */
    public static Matrix tmp_matrix = new Matrix();
    public static Paint tmp_paint = new Paint();
    /**
     * Configured in Init with anti-aliasing and bitmap filtering, and used for the menu background
     * and for scaled backgrounds drawn by generate_fon.
     */
    static final Paint smooth_paint = new Paint();

    /**
     * Single idle-face task, built when Game is initialized; its constructor already schedules the
     * first run 1000 ms later.
     */
    public static final MiscActionTask miscActionTask = new MiscActionTask();

    /**
     * SoundPool ids indexed by sound number; an index whose asset is not found in SNDS.bin keeps
     * the value 0.
     */
    public static final int[] sounds_id = new int[100];
    /**
     * Volumes indexed like sound_files. InitSound(true) multiplies the first 22 entries by 4 in
     * place, and playSound clamps the result to 1; index 1 becomes 0.5 * 4 = 2 and plays at 1,
     * while index 16 becomes 0.1.
     */
    public static final float[] sounds_vols = new float[]{
        .1f, //0
        .5f, //1
        .2f, //2
        .01f, //3
        .1f, //4
        .05f, //5
        .1f, //6
        .1f, //7
        .1f, //8
        .1f, //9
        .3f, //10
        .1f, //11
        .1f, //12
        .1f, //13
        .1f, //14
        .1f, //15
        .025f, //16
        .1f, //17
        .1f, //18
        .1f, //19
        .2f, //20
        .2f, //21
        .2f, //22
        .2f, //23
    };
    /**
     * Asset names inside the SNDS.bin pack, one per sound index; indexes whose lookup gives a
     * negative offset are not loaded into SoundPool.
     */
    private static final String[] sound_files = new String[]{
        "click0.mp3", //0
        "click1.mp3",
        "click2.ogg", //2
        null, //3
        null, //4
        null, //5
        "show_wind.mp3", //6
        "hide_wind.mp3", //7
        null, //8
        null, //9
        null, //10
        "wrong.mp3", //11
        "time.mp3", //12
        "tada.mp3", //13
        null, //14
        null, //15
        null, //16
        null, //17
        null, //18
        null, //19
        "say.mp3", //20
        null, //21
        "aplod.mp3", //22
        null, //23
    };
    /**
     * Number of leading entries in sounds_vols that edit_volume scales; it stays 0 until
     * InitSound(true) sets it to 22, so entries 22 and 23 keep their table values.
     */
    private static int sounds_loaded = 0;

    /**
     * Reads txt_data.bin strictly in sequence: four sections, each starting with an unsigned short
     * count, hold the phrases, the names, the jobs and the quests. The read order must match the
     * file layout byte for byte. On an IOException the stack trace is printed and the arrays keep
     * whatever was filled before the failure.
     */
    public static void LoadTextData() {
        try {
            InputStream is = MainActivity.assets.open("txt_data.bin");
            DataInputStream dis = new DataInputStream(is);
            int col_elms = dis.readUnsignedShort();
            phrases = new String[col_elms];
            phrases_ans = new String[col_elms];
            phrases_pars = new byte[col_elms][];
            for (int i = 0; i < col_elms; i++) {
                // get_text_info matches the three parameter bytes as phrase type (0 to 2), kind,
                // and gender, where gender 0 means any.
                phrases_pars[i] = new byte[3];
                for (int j = 0; j < 3; j++) {
                    phrases_pars[i][j] = (byte) dis.readUnsignedByte();
                }
                phrases[i] = PicMan.ReadString(dis);
                phrases_ans[i] = PicMan.ReadString(dis);
            }
            col_elms = dis.readUnsignedShort();
            names = new String[col_elms];
            names_males = new byte[col_elms];
            for (int i = 0; i < col_elms; i++) {
                names[i] = PicMan.ReadString(dis);
                // One byte stored per name in names_males.
                names_males[i] = (byte) dis.readUnsignedByte();
            }
            col_elms = dis.readUnsignedShort();
            jobs_names = new String[col_elms];
            jobs_ansvers = new String[col_elms];
            for (int i = 0; i < col_elms; i++) {
                jobs_names[i] = PicMan.ReadString(dis);
                jobs_ansvers[i] = PicMan.ReadString(dis);
            }
            col_elms = dis.readUnsignedShort();
            quests = new String[col_elms];
            quests_ans = new String[col_elms][][];
            quests_pars = new byte[col_elms][];
            for (int i = 0; i < col_elms; i++) {
                quests_pars[i] = new byte[2];
                for (int j = 0; j < quests_pars[i].length; j++) {
                    quests_pars[i][j] = (byte) dis.readUnsignedByte();
                }
                quests[i] = PicMan.ReadString(dis);
                // A non-null answer string is split on ";" into answers and each answer on ":"
                // into fields, so "a:b;c" becomes {{"a","b"},{"c"}}; a null string leaves
                // quests_ans[i] null.
                String tmp_s = PicMan.ReadString(dis);
                if (tmp_s != null) {
                    String[] tmp_ss = tmp_s.split(";");
                    quests_ans[i] = new String[tmp_ss.length][];
                    for (int j = 0; j < quests_ans[i].length; j++) {
                        quests_ans[i][j] = tmp_ss[j].split(":");
                    }
                }
            }
            dis.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * The order of the steps matters: app must be set first because picman_scal and GameAPI's
     * static fields read its dimensions, and InitSound must follow the creation of snds because it
     * reads that pack and then drops it.
     */
    public static void Init(MainActivity app_) {
        app = app_;
        picman_scal = 1f * app.height / 330f;
        if ((picman_scal >= .9f) && (picman_scal <= 1.1f)) {
            picman_scal = 1f;
        }

        smooth_paint.setAntiAlias(true);
        smooth_paint.setFilterBitmap(true);

        PicMan.Init(app);
        PicMan.pimg = new PackIMG(app.assets, "IMG.bin", true);
        pics = new PackIMG(app.assets, "PICS.bin", false);
        snds = new PackIMG(app.assets, "SNDS.bin", false);
        String pics_names[] = {
            "mainmenu.jpg",
            "heart.png",
            "ui_keyb_back.png",};
        // The returned bitmaps follow the order of pics_names: 0 is the menu background, 1 the
        // heart sprite and 2 the bitmap handed to UI.init_ui.
        Bitmap[] tmp_bmps = pics.getImages(pics_names, false);
        LoadTextData();
        UI.init_ui(tmp_bmps[2]);
        UIForm.Init();
        Clouds.InitClouds();
        // InitSound(true) sets snds to null, so this call must happen only once.
        InitSound(true);
        fon_menu_spr = new Sprite();
        fon_menu_spr.bmp = tmp_bmps[0];
        fon_menu_spr.setSize(app.width, app.height);
        heart_spr = new Sprite();
        heart_spr.bmp = tmp_bmps[1];
        // Screen-sized bitmap that draw_intro, draw_progress_bar and generate_fon paint into
        // through tmp_canvas, and that DrawScene blits in every mode except the main menu.
        fon_game_bmp = Bitmap.createBitmap(app.width, app.height, Bitmap.Config.ARGB_8888);

        Calendar c = Calendar.getInstance();
        // The year comes from the device calendar; ParsAndSort computes phrase years from the gap
        // between this value and year_futire.
        GameAPI.year_tek = c.get(Calendar.YEAR);
        GameAPI.walk_tsk.vid = 1;
        // line_y sits at 65% of the height, and line_y_front sits 100 scaled pixels above the
        // bottom; for example, height 660 gives a scale of 2 and a front line at 460.
        GameAPI.line_y = .65f * app.height;
        GameAPI.line_y_front = app.height - (100f * picman_scal);
        // Slots 0 and 3 start hidden and without shadows; DrawScene enlarges them to 2x and 1.6x
        // of picman_scal.
        GameAPI.mans[0] = new GamePerson(PicMan.pers[2], PicMan.pers[2].RandomGarb(), null, null);
        GameAPI.mans[0].show_shadow = false;
        GameAPI.mans[0].visible = false;
        // Places slot 3 at the right edge minus half of the scaled width of slot 0's person.
        GameAPI.mans_pos_x[3] = app.width - (.5f * GameAPI.mans[0].width * picman_scal);
        GameAPI.mans[3] = new GamePerson(PicMan.pers[26],
                PicMan.pers[26].RandomGarb(), new PicMan.ObjThing(PicMan.things[1]), null);
        GameAPI.mans[3].show_shadow = false;
        GameAPI.mans[3].visible = false;
        // The main menu mode makes DrawScene show the menu background.
        ScriptManager.script_mode = ScriptManager.SCM_MAIN_MENU;
    }

    /**
     * Reads the tasks that app.getTasks returns for obj with argument 3 and casts each one to
     * ActiveAnimation. The loop stops at the first null entry, so the array needs a null after its
     * last task. Returns false as soon as any of these animations uses one of the tracks in mass,
     * and returns true when no tasks come back.
     */
    public static boolean is_freeAnimTracks(GamePerson obj, int[] mass) {
        MainActivity.Task[] tsks = app.getTasks(obj, 3);
        if (tsks != null) {
            for (int n = 0; tsks[n] != null; n++) {
                PicMan.ActiveAnimation aa = (PicMan.ActiveAnimation) tsks[n];
                if (aa.is_busy_tracks(mass)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only stops the recent streams through stop_all_sounds; it is skipped when InitSound never
     * created the pool.
     */
    public static void onDestroy() {
        if (sound_pool != null) {
            stop_all_sounds();
        }
    }

    /**
     * Handles only ACTION_DOWN; every other action returns false. A form task of kind 5 gets the
     * touch first, but only while UI.bmp_state is 2. A touch that misses the form releases a
     * pending user wait and then returns true.
     */
    public static boolean OnTouch(int tx, int ty, int ta) {
        if (ta == MotionEvent.ACTION_DOWN) {
            MainActivity.Task tsk = app.getFirstTasks(5);
            if ((tsk != null) && (UI.bmp_state == 2)) {
                UIForm frm = (UIForm) tsk;
                // The form lives on the UI bitmap drawn at UI.bmp_y, so the screen y is shifted
                // before the hit test. For example, a tap at (100, 500) with bmp_y 300 and a form
                // at (20, 50) calls onTouch(80, 150).
                int tmp_y = ty - UI.bmp_y;
                if (frm.contains(tx, tmp_y)) {
                    return frm.onTouch(tx - frm.x, tmp_y - frm.y);
                }
            }
            if (GameAPI.wait_user) {
                // Ends the sleep_task wait that the script set up and plays click sound 1 once at
                // normal rate.
                GameAPI.sleep_task.setWait(false);
                GameAPI.wait_user = false;
                playSound(1, 0, 1f);
            }
            return true;
        }
        return false;
    }

    /**
     * Keys are handled only in the test and game-loop modes, and the method returns false in every
     * case.
     */
    public static boolean OnKey(int keyCode) {
        if ((ScriptManager.script_mode == ScriptManager.SCM_TEST)
                || (ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP)) {
            // Only this code sends the script to SCM_STOP_GAME; any other key in the test and the
            // presentation opens the exit dialog.
            if (keyCode == 31337) {
                // tmp_int[0] holds the mode to enter after the stop, and setting scr_res to -1
                // makes the next nextScriptIteration load the script for SCM_STOP_GAME.
                ScriptManager.tmp_int[0] = ScriptManager.SCM_MAIN_MENU;
                ScriptManager.script_mode = ScriptManager.SCM_STOP_GAME;
                Game.scr_res = -1;
                Game.app.avar_next_scm();
            } else {
                Game.app.runOnUiThread(MainActivity.run_exit_dialog);
            }
        }
        return false;
    }

    /**
     * Scales in place, so each call multiplies the volumes again; its only caller is
     * InitSound(true), right after sounds_loaded is set.
     */
    private static void edit_volume() {
        for (int i = 0; i < Game.sounds_loaded; i++) {
            Game.sounds_vols[i] *= 4;
        }
    }

    /**
     * Plays the sounds straight out of the SNDS.bin asset by passing its file descriptor with
     * absolute offsets to SoundPool. With first false, the method only opens and closes the
     * descriptor.
     */
    public static void InitSound(boolean first) {
        try {
            AssetFileDescriptor afd = app.assets.openFd("SNDS.bin");
            FileDescriptor fd = afd.getFileDescriptor();
            long s_off = afd.getStartOffset();

            if (first) {
                // Fixed values written into PicMan.animations_sounds, only on the first
                // initialization.
                PicMan.animations_sounds[1] = -1;
                PicMan.animations_sounds[2] = -1;
                PicMan.animations_sounds[3] = 10;
                PicMan.animations_sounds[4] = 17;
                PicMan.animations_sounds[5] = 6;
                sound_pool = new SoundPool(Game.SOUND_POOL_MAX_STREAMS, AudioManager.STREAM_MUSIC, 0);
                // Each row of os is {offset, size} inside the pack, in sound_files order; snds is
                // released right after, so a second InitSound(true) would dereference null.
                int[][] os = snds.get_offsets_and_sizes(sound_files);
                snds = null;
                for (int i = 0; i < os.length; i++) {
                    if (os[i][0] > -1) {
                        // The pack offset is relative to the pack, so the asset's start offset
                        // inside the APK is added; for example, an asset start of 1000 and a pack
                        // offset of 200 load from byte 1200.
                        sounds_id[i] = sound_pool.load(fd, os[i][0] + s_off, os[i][1], 1);
                    }
                }
                Game.sounds_loaded = 22;
                edit_volume();
            }
            // SoundPool keeps its own copy of the descriptor.
            afd.close();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
    }

    /**
     * Needs InitSound(true) to have run. Uses the same volume on both channels with priority 0.
     * loop follows SoundPool (0 plays once, -1 repeats), and rate is the playback speed. The new
     * stream id is stored for stop_all_sounds.
     */
    public static int playSound(int id, int loop, float rate) {
        float vol = Game.sounds_vols[id];
        if (vol > 1) {
            vol = 1f;
        }
        last_stream_id = sound_pool.play(sounds_id[id], vol, vol, 0, loop, rate);
        return last_stream_id;
    }

    /**
     * Stops last_stream_id and the three ids below it, skipping ids of 0 or less; with
     * last_stream_id 7 it stops 7, 6, 5 and 4.
     */
    public static void stop_all_sounds() {
        for (int i = 0; i < 4; i++) {
            int tmp = last_stream_id - i;
            if (tmp > 0) {
                sound_pool.stop(tmp);
            }
        }
    }

    /**
     * In main menu mode this draws only the scaled menu background, using the smoothing paint
     * unless UI.misc_ui_task is running. In every other mode it draws fon_game_bmp and then each
     * visible person.
     */
    public static void DrawScene(Canvas canvas) {
        if (ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU) {
            tmp_matrix.setScale(fon_menu_spr.scal_x, fon_menu_spr.scal_y);
            Paint paint = (!UI.misc_ui_task.runing) ? (smooth_paint) : (null);
            canvas.drawBitmap(fon_menu_spr.bmp, tmp_matrix, paint);
        } else {
            canvas.drawBitmap(fon_game_bmp, 0, 0, null);
            // Walks the slots backwards so that slot 0 is drawn last and ends up on top.
            for (int i = GameAPI.mans.length - 1; i >= 0; i--) {
                GamePerson gp = GameAPI.mans[i];
                if ((gp != null) && (gp.visible)) {
                    if (gp.show_shadow) {
                        // The shadow is a dark gray oval filling the person's scaled box, which
                        // starts at x1, y1.
                        gp.shadow_rect.set(gp.x1, gp.y1,
                                gp.x1 + gp.scal_width, gp.y1 + gp.scal_height);
                        tmp_paint.setColor(Color.DKGRAY);
                        canvas.drawOval(gp.shadow_rect, tmp_paint);
                    }
                    // Work flagged elsewhere is done here just before drawing: SetKadr and the
                    // idle task set need_rebuild, and the canvas recalculation is followed by
                    // setBmp, which refreshes the size fields through recalc_wh.
                    if (gp.picman.need_recalc_canvas) {
                        gp.picman.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
                        gp.setBmp(gp.picman.main_bmp);
                    }
                    if (gp.picman.need_rebuild) {
                        gp.picman.Rebuild_ONE_CALL();
                    }
                    float dx, sc;
                    // A negative x scale flips the bitmap about x = 0, so the mirrored case shifts
                    // by draw_dx2 instead of draw_dx1 to keep the figure in the same place.
                    if (gp.mirror) {
                        dx = picman_scal * gp.draw_dx2;
                        sc = -1f;
                    } else {
                        dx = picman_scal * gp.draw_dx1;
                        sc = 1f;
                    }
                    if ((i == 0) || (i == 3)) {
                        // Slot 0 is drawn at 2x and slot 3 at 1.6x of picman_scal; with
                        // picman_scal 2 these become 4 and 3.2.
                        float f = (i == 0) ? 2f : 1.6f;
                        tmp_matrix.setScale(f * sc * picman_scal, picman_scal * f);
                    } else {
                        tmp_matrix.setScale(picman_scal * sc, picman_scal);
                    }
                    // setScale followed by postTranslate maps a bitmap point (px, py) to (sc*s*px
                    // + x1 + dx, s*py + y1 + (draw_dy + anim_dy[0])*picman_scal), where s is the
                    // slot's scale.
                    tmp_matrix.postTranslate(gp.x1 + dx, gp.y1 +
                            ((gp.draw_dy + gp.picman.anim_dy[0]) * picman_scal));
                    canvas.drawBitmap(gp.picman.main_bmp, tmp_matrix, null);
                }
            }
        }
    }

    /**
     * Picks the script for the current script_mode and restarts it at instruction 0.
     */
    private static void setNextScript() {
        ScriptManager.tek_script = ScriptManager.getScript(ScriptManager.script_mode);
        ScriptManager.ip = 0;
    }

    /**
     * Result of the last script step; -1 tells nextScriptIteration to load a fresh script for the
     * current mode before stepping. OnKey sets it to -1 to force a switch.
     */
    public static int scr_res = -1;
    public static void nextScriptIteration() {
        if (Game.scr_res == -1) {
            //=== Новый скрипт
            Game.setNextScript();
        }
        Game.scr_res = ScriptManager.tek_script.run.run();
    }

    /**
     * Static ring of 512 bits. add_bits writes values least significant bit first, while
     * get_next_value_from_build_bits reads them back most significant bit first. For example,
     * add_bits(1, 4) stores bits 1,0, and reading with max 4 gives binary 10, which is 2.
     */
    static class BuildBits {
        private static boolean[] bits = new boolean[512];
        private static int length;
        private static int get_pos;
        /**
         * Clears every bit and rewinds both the write length and the read position.
         */
        public static void reset() {
            for (int i = 0; i < bits.length; i++) {
                bits[i] = false;
            }
            length = 0;
            get_pos = 0;
        }

        /**
         * Rewinds reading and swaps bits[i] with bits[length - i] for even i from 4 up to below
         * length/2 - 2; with length 20 it swaps 4 with 16 and 6 with 14, which changes what later
         * reads return.
         */
        public static void prepare() {
            get_pos = 0;
            int len = (length / 2) - 2;
            boolean tb;
            for (int i = 4; i < len; i += 2) {
                tb = bits[i];
                bits[i] = bits[length - i];
                bits[length - i] = tb;
            }
        }

        /**
         * Writes col bits, where 2^col is the smallest power of two not below max_val; max 6 gives
         * col 3. A max_val below 2 writes nothing. When writing reaches 512 it wraps to index 0
         * and resets length, so the earliest bits get overwritten.
         */
        public static void add_bits(int val, int max_val) {
            if (max_val >= 2) {
                int msk = 1;
                int col = 0;
                while (msk < max_val) {
                    msk <<= 1;
                    col++;
                }
                for (int i = 0; i < col; i++) {
                    int tmp = val >>> i;
                    tmp &= 1;
                    bits[length] = tmp == 1;
                    length++;
                    if (length >= bits.length) {
                        length = 0;
                    }
                }
            }
        }

        /**
         * Reads col bits in a cycle within the first length bits; with length 0 every read uses
         * bits[0]. A raw value of max_val or more has max_val subtracted once and steps the read
         * position back one bit. Because 2^col < 2*max_val, the result is always below max_val;
         * for example, max 6 with bits 1,1,1 gives 7 - 6 = 1. A max_val below 2 returns 0.
         */
        public static int get_next_value_from_build_bits(int max_val) {
            int res = 0;

            if (max_val >= 2) {
                int msk = 1;
                int col = 0;
                while (msk < max_val) {
                    msk <<= 1;
                    col++;
                }
                for (int i = 0; i < col; i++) {
                    res += (bits[get_pos]) ? (1) : (0);
                    res <<= 1;
                    get_pos++;
                    if (get_pos >= length) {
                        get_pos = 0;
                    }
                }
                res >>>= 1;
                if (res >= max_val) {
                    res -= max_val;
                    if (get_pos > 0) {
                        get_pos--;
                    }
                }
            }
            return res;
        }
    }

    /**
     * Static helpers called from the scripts; its static initializer reads app.width, so Game.Init
     * must have set app first.
     */
    static class GameAPI {
        /**
         * Horizontal positions for the four person slots, as fractions of the screen width; slot 3
         * is filled in by Init.
         */
        public static final float[] mans_pos_x = {
            .1f * app.width, .4f * app.width, .3f * app.width, 0f
        };
        /**
         * CLEAR transfer mode used by redraw_circle_on_UI_bmp to punch a transparent circle.
         */
        private static final PorterDuffXfermode pdx = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
        public static Canvas tmp_canvas = new Canvas();
        /**
         * Fill colors for redraw_circle_on_UI_bmp, indexed by its clr argument.
         */
        public static int[] end_test_color = {
            Color.BLACK, Color.rgb(16, 100, 18),};
        public static boolean first_test = true;
        // Номер текущего года
        public static int year_tek = 0;
        // Номер будущего года
        public static int year_futire = 0;
        public static BuildBits build_bits = null;
        /**
         * Four person slots that DrawScene draws in reverse order, and that stop_all_clouds and
         * MiscActionTask scan for non-null entries.
         */
        public static GamePerson[] mans = new GamePerson[4];
        public static final int[] job_data = new int[4];
        private static String intro_str = null;
        public static float circle_x;
        public static float circle_y;
        public static float circle_r;
        /**
         * Shared wait task: sleep starts or delays it, OnTouch clears its wait, and it stops
         * itself on a run where its ip is 1.
         */
        public static MainActivity.Task sleep_task = new MainActivity.Task(new Runnable() {
            public void run() {
                if (GameAPI.sleep_task.ip == 1) {
                    GameAPI.sleep_task.Stop(false);
                }
            }
        });
        public static float line_y;
        public static float line_y_front;
        public static int human_male;
        public static String human_name;
        public static String human_f;
        public static int human_age;
        public static boolean wait_user;
        private static MainActivity.Task walk_aa = null;
        /**
         * Each run moves walk_man by walk_speed on every axis whose distance is at least that
         * speed, so both axes step together. Once both distances fall below the speed, it snaps to
         * the target and stops the walk animation and itself. With speed 8, a walk from (0,0) to
         * (20,5) goes to (8,0), then (16,0), then snaps to (20,5).
         */
        private static final MainActivity.Task walk_tsk = new MainActivity.Task(new Runnable() {
            public void run() {
                float tx = walk_man.x1;
                float ty = walk_man.y1;
                float dx = tx - walk_need_x;
                float dy = ty - walk_need_y;
                float mdx = Math.abs(dx);
                float mdy = Math.abs(dy);
                if (mdx >= walk_speed) {
                    if (dx < 0f) {
                        tx += walk_speed;
                    } else {
                        tx -= walk_speed;
                    }
                }
                if (mdy >= walk_speed) {
                    if (dy < 0f) {
                        ty += walk_speed;
                    } else {
                        ty -= walk_speed;
                    }
                }
                if ((mdx < walk_speed) && (mdy < walk_speed)) {
                    tx = walk_need_x;
                    ty = walk_need_y;
                    walk_aa.Stop(false);
                    walk_tsk.Stop(false);
                }
                // Keeps x2 and y2 at width and height past the new corner, matching set_position.
                walk_man.x1 = tx;
                walk_man.x2 = walk_man.width + tx;
                walk_man.y1 = ty;
                walk_man.y2 = walk_man.height + ty;
            }
        });
        private static GamePerson walk_man;
        private static float walk_need_x;
        private static float walk_need_y;
        private static float walk_speed;

        /**
         * Draws one frame of the year intro into fon_game_bmp. Step 0 must come first: it resets
         * tmp_paint, builds the text and binds the canvas. Each later step clears to black, grows
         * the text by 0.7 of its size divided by step, and draws a white copy plus a red copy
         * offset by 0.5% of the height. It returns 0 once the text is wider than 90% of the bitmap
         * and 20 otherwise.
         */
        public static int draw_intro(int step) {
            float tw = 0f;
            int wid = fon_game_bmp.getWidth();
            int hig = fon_game_bmp.getHeight();
            if (step == 0) {
                tmp_paint.reset();
                intro_str = "Итак " + String.valueOf(year_futire) + " год";
                // Starts at 0.5% of the width, at least 1 px; at width 1000 the size goes 5, then
                // 8.5 on step 1, then about 11.5 on step 2.
                float ts = .005f * wid;
                if (ts < 1f) {
                    ts = 1f;
                }
                tmp_paint.setTextSize(ts);
                tmp_canvas.setBitmap(fon_game_bmp);
                // REPLACE resets any clip left on the shared canvas by an earlier bitmap.
                tmp_canvas.clipRect(0, 0, wid, hig, Region.Op.REPLACE);
            }
            tmp_canvas.drawColor(Color.BLACK);
            if (step > 0) {
                float ts = tmp_paint.getTextSize();
                ts += .7f * ts / step;
                tmp_paint.setTextSize(ts);
                tw = UIForm.getTextWidth(intro_str, tmp_paint);
                float x = (wid - tw) / 2f;
                float y = hig / 2;
                float shad = .005f * hig;
                for (int i = 0; i < 2; i++) {
                    tmp_paint.setColor((i == 0) ? (Color.WHITE) : (Color.RED));
                    tmp_canvas.drawText(intro_str, x + (i * shad), y + (i * shad), tmp_paint);
                }
            }
            // Step 0 never measures the text, so tw stays 0 and that step always returns 20.
            boolean end = (tw > .9f * wid);
            if (end) {
                float ts = .035f * wid;
                tmp_paint.setTextSize(ts);
                tmp_paint.setColor(Color.DKGRAY);
                final String intro_str2 = "сходство мультяшных персонажей считать условным";
                tw = UIForm.getTextWidth(intro_str2, Game.tmp_paint);
                float x = (wid - tw) / 2f;
                tmp_canvas.drawText(intro_str2, x, hig / 2 + (2f * ts), tmp_paint);
            }
            return (end) ? (0) : (20);
        }

        /**
         * Draws a percent bar across the top 20% of fon_game_bmp; pos 0 resets tmp_paint and binds
         * the canvas, so a sequence has to start at 0. The fill width is pos*wid/100 in integer
         * math, so width 800 at pos 37 gives 296.
         */
        public static void draw_progress_bar(int pos) {
            int wid = Game.app.width;
            int heg = (int) (.2f * Game.app.height);
            if (pos == 0) {
                Game.tmp_paint.reset();
                tmp_canvas.setBitmap(fon_game_bmp);
                tmp_canvas.clipRect(0, 0, wid, heg, Region.Op.REPLACE);
            }
            tmp_canvas.drawColor(Color.WHITE);
            Game.tmp_paint.setStyle(Paint.Style.FILL);
            Game.tmp_paint.setColor(Color.rgb(80, 150, 250));
            tmp_canvas.drawRect(0, 0, pos * wid / 100, heg, Game.tmp_paint);
            // heg/30 is integer division before conversion, so a bar 144 px high gets a line width
            // of 4; the border is stroked at twice that, inset by lw.
            float lw = heg / 30;
            Game.tmp_paint.setStrokeWidth(2f * lw);
            Game.tmp_paint.setColor(Color.BLACK);
            Game.tmp_paint.setStyle(Paint.Style.STROKE);
            tmp_canvas.drawRect(lw, lw, wid - lw, heg - lw, Game.tmp_paint);
            float ts = .5f * heg;
            Game.tmp_paint.setTextSize(ts);
            Game.tmp_paint.setTypeface(Game.main_font);
            Game.tmp_paint.setStyle(Paint.Style.FILL);
            String text = String.valueOf(pos) + '%';
            float tw = UIForm.getTextWidth(text, Game.tmp_paint);
            tmp_canvas.drawText(text, (wid - tw) / 2f, 1.35f * ts, Game.tmp_paint);
        }
        /**
         * Word endings indexed by the last digit of the age: 1 takes the second form, 2 to 4 the
         * third, and 0 or 5 to 9 the first.
         */
        private static final String[] strs_ages = {
            " лет", " год", " года", " года", " года",
            " лет", " лет", " лет", " лет", " лет",
        };
        /**
         * For example, 21 ends in 1 and gets strs_ages[1], while 112 has last2 12 and takes
         * strs_ages[0].
         */
        public static String age_to_string(int age) {
            // 11..14 always take the "лет" form
            int last2 = age % 100;
            if ((last2 >= 11) && (last2 <= 14)) {
                return String.valueOf(age) + strs_ages[0];
            }
            return String.valueOf(age) + strs_ages[age % 10];
        }

        /**
         * Fills the whole UI bitmap with end_test_color[clr] and clears a circle back to
         * transparent. tmp_paint keeps the CLEAR mode afterwards until something resets it, as
         * draw_intro and draw_progress_bar do on their first step.
         */
        public static void redraw_circle_on_UI_bmp(float x, float y, float radius, int clr) {
            tmp_canvas.setBitmap(UI.bmp_ui);
            tmp_canvas.clipRect(0, 0, UI.bmp_ui.getWidth(), UI.bmp_ui.getHeight(), Region.Op.REPLACE);
            tmp_canvas.drawColor(end_test_color[clr]);
            Game.tmp_paint.setColor(Color.TRANSPARENT);
            Game.tmp_paint.setXfermode(pdx);
            tmp_canvas.drawCircle(x, y, radius, Game.tmp_paint);
        }
        /**
         * 32 background names; generate_fon picks one through BuildBits, reading 5 bits, when it
         * is given no name.
         */
        private static String[] fons_files = {
            "fon0.png", "fon1.png", "fon2.png", "fon3.png",
            "fon4.jpg", "fon5.png", "fon6.png", "fon7.png",
            "fon8.png", "fon9.png", "fon10.png", "fon11.png",
            "fon12.png", "fon13.png", "fon14.png", "fon15.png",
            "fon16.png", "fon17.png", "fon18.png", "fon19.png",
            "fon20.png", "fon21.png", "fon22.png", "fon23.png",
            "fon24.png", "fon25.png", "fon26.png", "fon27.png",
            "fon28.png", "fon29.png", "fon30.png", "fon31.png"
        };

        /**
         * Loads one picture from the pics pack, scales it to the screen through a Sprite, paints
         * it smoothly over fon_game_bmp and frees the sprite. A null str lets the bit ring choose
         * the file, so the choice repeats for the same bits.
         */
        public static void generate_fon(String str) {
            if (str == null) {
                int r = BuildBits.get_next_value_from_build_bits(fons_files.length);
                str = fons_files[r];
            }
            Sprite fon_spr = new Sprite();
            fon_spr.bmp = pics.getImages(new String[]{str}, false)[0];
            fon_spr.setSize(app.width, app.height);
            tmp_matrix.setScale(fon_spr.scal_x, fon_spr.scal_y);
            tmp_canvas.setBitmap(Game.fon_game_bmp);
            tmp_canvas.clipRect(0, 0, fon_game_bmp.getWidth(), fon_game_bmp.getHeight(),
                            Region.Op.REPLACE);
            tmp_canvas.drawBitmap(fon_spr.bmp, tmp_matrix, Game.smooth_paint);
            fon_spr.free();
        }
        /**
         * Rows are chosen by gender as male - 1, and columns by the digit that follows "@" in
         * pars_0.
         */
        private static final String[][] str_males = {
            {"он", "его", "ему", "нему", "него",},
            {"она", "её", "ей", "ней", "неё",}
        };
        /**
         * Year marker that ParsAndSort looks for, followed by "-" and one digit.
         */
        private static final String str_dddd = "DDDD";

        /**
         * Number of phrases that get_text_info aims for: 6 for kind 0 and 5 for kind 1.
         */
        private static final int[] need_col = new int[]{6, 5};

        /**
         * The word must be non-empty, since substring(0, 1) needs at least one character.
         */
        public static String firstUpperCase(String word) {
            return word.substring(0, 1).toUpperCase() + word.substring(1);
        }

        public static void stop_all_clouds() {
            for (int i = 0; i < mans.length; i++) {
                if ((mans[i] != null) && (mans[i].cloud != null)
                        && (mans[i].cloud.runing)) {
                    mans[i].cloud.Stop(false);
                }
            }
        }

        /**
         * Starts from the list returned by PicMan, with col set at its first null entry. It then
         * adds one phrase of type 2, one of type 1, and distinct type 0 phrases until
         * need_col[kind] is reached; the type 0 phrases are added only if there are enough
         * candidates for every missing slot. Candidates must match the type, the kind, and a
         * gender byte of 0 or the person's gender. Each added phrase has a 50% chance of getting
         * its answer appended after a tab. For example, kind 1 with 2 phrases already in place
         * gets one of each type. The result goes through ParsAndSort.
         */
        public static String[] get_text_info(GamePerson gp, int kind) {
            int phr_ndx_col;
            int male = gp.picman.male;
            String[] res = gp.picman.get_text_info(kind);
            int col = 0;
            for (int i = 0; i < res.length; i++) {
                if (res[i] == null) {
                    col = i;
                    break;
                }
            }
            int np;
            int[] phr_ndx = new int[phrases.length];
            byte[] phrp;
            for (int phraseType = 2; phraseType >= 0; phraseType--) {
                int add_col = need_col[kind] - col;
                if (add_col < 1) {
                    break;
                }
                phr_ndx_col = 0;
                for (int i = 0; i < phrases_pars.length; i++) {
                    phrp = phrases_pars[i];
                    if ((phrp[0] == phraseType) && (phrp[1] == kind)
                            && ((phrp[2] == 0) || (phrp[2] == male))) {
                        phr_ndx[phr_ndx_col] = i;
                        phr_ndx_col++;
                    }
                }
                if (phr_ndx_col >= 1) {
                    if (phraseType > 0) {
                        int r = BuildBits.get_next_value_from_build_bits(phr_ndx_col);
                        np = phr_ndx[r];
                        res[col] = phrases[np];
                        if ((rnd.nextBoolean()) && (phrases_ans[np] != null)) {
                            res[col] += "\t" + phrases_ans[np];
                        }
                        col++;
                    } else if (phr_ndx_col >= add_col) {
                        //=== Выбор несколько НЕмоциональ. фраз, но с различн. индексом(r)
                        int[] add_ndx = new int[add_col];
                        int i = 0;
                        while (i < add_col) {
                            int r = BuildBits.get_next_value_from_build_bits(phr_ndx_col);
                            boolean find;
                            // A pick already used moves on to the next candidate index, wrapping
                            // to 0; since phr_ndx_col is at least add_col, a free index always
                            // exists. With 4 candidates, used {2,3} and a pick of 2, the loop goes
                            // 2, then 3, then 0.
                            do {
                                find = false;
                                out:
                                for (int j = 0; j < i; j++) {
                                    if (add_ndx[j] == r) {
                                        find = true;
                                        r++;
                                        if (r >= phr_ndx_col) {
                                            r = 0;
                                        }
                                        break out;
                                    }
                                }
                            } while (find);
                            add_ndx[i] = r;
                            np = phr_ndx[r];
                            res[col] = phrases[np];
                            if ((rnd.nextBoolean()) && (phrases_ans[np] != null)) {
                                res[col] += "\t" + phrases_ans[np];
                            }
                            col++;
                            i++;
                        }
                    }
                }
            }
            return ParsAndSort(kind, male, res, col);
        }

        /**
         * Replaces each "@" followed by a digit with that column of the gender row, or with
         * nothing when the digit is past the row. A bare "@", or one at the end of the string,
         * becomes "а" for male 2 and nothing otherwise. male must be 1 or 2. replaceFirst treats
         * src as a regex, which matches literally here because it contains only "@" and a digit.
         */
        public static String pars_0(String str, int male) {
            String[] str_male = str_males[male - 1];

            String src, dst;
            int p;
            do {
                p = str.indexOf('@');
                if (p > -1) {
                    char ch2 = (p + 1 < str.length()) ? str.charAt(p + 1) : ' ';
                    if ((ch2 >= '0') && (ch2 <= '9')) {
                        src = str.substring(p, p + 2);
                        int ndx = Integer.valueOf(Character.toString(ch2));
                        if (ndx < str_male.length) {
                            dst = str_male[ndx];
                        } else {
                            dst = "";
                        }
                    } else {
                        src = "@";
                        if (male == 2) {
                            dst = "а";
                        } else {
                            dst = "";
                        }
                    }
                    str = str.replaceFirst(src, dst);
                }
            } while (p > -1);
            return str;
        }

        /**
         * Resolves the gender markers, turns each "DDDD-n" into year_futire - n, sorts the phrases
         * by year and interleaves dated and undated ones. For n = 0 the offset comes from the bit
         * ring and falls in 1..years_dx; if year_futire - year_tek is 12, then years_dx is 10 and
         * the year lands between year_futire - 10 and year_futire - 1.
         */
        public static String[] ParsAndSort(int kind, int male, String[] res, int col) {
            //=== Фраза по Age
            int years_dx = year_futire - year_tek - 2;
            int[] years = new int[col];
            for (int i = 0; i < col; i++) {
                String str = res[i];
                if (str != null) {
                    str = pars_0(str, male);
                    years[i] = 0;
                    int p;
                    do {
                        p = str.indexOf(str_dddd);
                        if (p > -1) {
                            // str6 is the marker plus two characters, for example "DDDD-3", so
                            // charAt(4) must be "-" and charAt(5) a digit.
                            String str6 = str.substring(p, p + str_dddd.length() + 2);
                            //=== Проверка на ПОСЛ. симв.
                            if ((str6.charAt(5) >= '0') && (str6.charAt(5) <= '9')) {
                                //=== Проверка на пред. симв.
                                if (str6.charAt(4) == '-') {
                                    int dx;
                                    //=== Превращаем ПОСЛЕД. символ в цифру
                                    dx = Integer.valueOf(Character.toString(str6.charAt(5)));
                                    if (dx < 1) {
                                        //=== Если надо случ.
                                        dx = 1 + BuildBits.get_next_value_from_build_bits(years_dx);
                                        years[i] = year_futire - dx;
                                        // Years are kept distinct only when there are more
                                        // possible years than phrases. A repeat is bumped up by
                                        // one and wraps from year_futire to year_futire -
                                        // years_dx; with years_dx 10, a clash on year_futire - 1
                                        // moves to year_futire - 10.
                                        if (need_col[kind] < years_dx) {
                                            boolean find;
                                            do {
                                                find = false;
                                                for (int j = 0; j < i; j++) {
                                                    if (years[j] == years[i]) {
                                                        find = true;
                                                        years[i]++;
                                                        if (years[i] >= year_futire) {
                                                            years[i] = year_futire - years_dx;
                                                        }
                                                        break;
                                                    }
                                                }
                                            } while (find);
                                        }
                                    } else {
                                        years[i] = year_futire - dx;
                                    }
                                    String ns = String.valueOf(years[i]);
                                    str = str.replaceFirst(str6, ns);
                                }
                            }
                        }
                    } while (p > -1);
                    res[i] = str;
                }
            }
            // Bubble sort by year, ascending, that swaps the strings along with their years;
            // undated phrases keep year 0 and move to the front.
            int tmp;
            String tmps;
            boolean sort;
            do {
                sort = true;
                for (int i = 1; i < col; i++) {
                    if (years[i - 1] > years[i]) {
                        tmp = years[i - 1];
                        years[i - 1] = years[i];
                        years[i] = tmp;
                        tmps = res[i - 1];
                        res[i - 1] = res[i];
                        res[i] = tmps;
                        sort = false;
                    }
                }
            } while (!sort);
            // Alternate dated and undated phrases
            String[] res2 = new String[col];
            boolean blank = false;
            // Each pass takes the first remaining phrase that fits the current turn, a year of at
            // least 1 when blank is false or a year of 0 or less when blank is true, and then
            // flips the turn. Years [0,0,2,5] come out as 2, undated, 5, undated.
            for (int add2 = 0; add2 < col; ) {
                for (int i = 0; i < col; i++) {
                    if (res[i] != null) {
                        if ((!blank) || (years[i] <= 0)) {
                            if ((blank) || (years[i] >= 1)) {
                                res2[add2] = firstUpperCase(res[i]);
                                add2++;
                                res[i] = null;
                                break;
                            }
                        }
                    }
                }
                if (!blank) {
                    blank = true;
                } else {
                    blank = false;
                }
            }
            return res2;
        }

        /**
         * Builds a random person through PicMan.GenerateMan and then reads a roll below 6 from the
         * bit ring. Rolls 0 to 3 add nothing; 4 puts a thing from list 0 into slot 0 and 5 puts
         * one into slot 1, and the thing is kept only if canGetThing accepts it.
         */
        public static GamePerson generateGamePerson(int vid) {
            PicMan.Person prs = new PicMan.Person();
            PicMan.Garb grb = new PicMan.Garb();
            PicMan.GenerateMan(vid, prs, grb);
            GamePerson res = new GamePerson(prs, grb, null, null);
            int roll = BuildBits.get_next_value_from_build_bits(6);
            if (roll > 3) {
                int nom = (roll > 5) ? (1) : (0);
                int slot = (roll == 5) ? (1) : (0);
                PicMan.Thing th = PicMan.thing_ndx[nom][BuildBits.get_next_value_from_build_bits(PicMan.things_ndx_col[nom])];
                if (res.picman.canGetThing(th)) {
                    PicMan.ObjThing ot = new PicMan.ObjThing(th);
                    res.picman.SetThing(slot, ot);
                }
            }
            return res;
        }

        public static String getResStr(int id) {
            return Game.app.getResources().getText(id).toString();
        }

        /**
         * Splits a string resource on "@" into its parts.
         */
        public static String[] getMassResStr(int id) {
            String tmps = Game.app.getResources().getText(id).toString();
            return tmps.split("@");
        }

        /**
         * Takes a free ActiveAnimation from PicMan's pool, binds it to man and anim with the given
         * repeat count, and starts it only when start is true; the four-argument overload resets
         * the frames by default.
         */
        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat,
                boolean start, boolean reset_to_def) {
            PicMan.ActiveAnimation aa = PicMan.getFreeActiveAnimation();
            aa.Set(man, anim, repeat);
            aa.need_reset_kadrs = reset_to_def;
            if (start) {
                aa.Start();
            }
            return aa;
        }

        public static MainActivity.Task SetAnimation(GamePerson man, PicMan.Animation anim, int repeat,
                boolean start) {
            return SetAnimation(man, anim, repeat, start, true);
        }

        /**
         * A leading "+" tells addMood to reset frames when the animation ends, and "-" keeps them;
         * the rest of the string is the animation name.
         */
        private static final String[] neg_anims = {"-SIT_DOWN", "-DESPAIR", "-DESPAIR+HANDS",
            "+DONT-KNOW", "+ПЛЕЧИ", "+HAND_WIN"};
        private static final String[] pos_anims = {"+JUMP", "+JUMP2", "+JUMP+HANDS", "+ПЛЕЧИ", "+HAND_WIN"};
        /**
         * Indexed by mood, which GamePerson.addMood keeps within 0 to 4.
         */
        private static byte[] mood_mouth = {4, 3, 0, 2, 2};
        private static byte[] mood_eyes = {3, 4, 1, 2, 2};

        public static void reset_sleep() {
            if (sleep_task.runing) {
                sleep_task.Stop(false);
            }
        }

        /**
         * Marks the script as waiting, then either pushes back a running sleep or starts a new
         * one; OnTouch or the task's own run ends the wait.
         */
        public static void sleep(int time) {
            sleep_task.wait = true;
            if (sleep_task.runing) {
                sleep_task.TaskDelay(time);
            } else {
                sleep_task.Start(time);
            }
        }

        /**
         * There is only one walker, so a new call takes over the person and target from any walk
         * in progress. The person faces left when the target is left of x1. The animation index is
         * a random value in 0..length-2, plus 1 when hand_anim is set; with 3 walk animations,
         * plain walks use 0 or 1 and walks with hands use 1 or 2.
         */
        public static MainActivity.Task walk_to(GamePerson man,
                float x, float y, boolean hand_anim, boolean wait) {
            walk_man = man;
            walk_need_x = x;
            walk_need_y = y;
            walk_speed = app.width / 150;
            walk_man.mirror = x < walk_man.x1;
            int tmp = PicMan.walk_anim.length-1;
            PicMan.Animation anim = PicMan.walk_anim[((hand_anim)?(1):(0))+Game.rnd.nextInt(tmp)];
            walk_aa = SetAnimation(walk_man, anim, -1, true, true);
            walk_aa.setWait(wait);
            walk_tsk.setWait(wait);
            walk_tsk.Start(50);
            return walk_tsk;
        }

        public static void stop_walk() {
            if ((walk_aa != null) && (walk_aa.runing)) {
                walk_aa.Stop(false);
            }
            if ((walk_tsk != null) && (walk_tsk.runing)) {
                walk_tsk.Stop(false);
            }
        }

        public static MainActivity.Task Say(GamePerson obj, String str) {
            return Say_(obj, str, 500, true, true, false);
        }

        public static MainActivity.Task SayW(GamePerson obj, String str) {
            return Say_(obj, str, 500, true, true, true);
        }

        /**
         * Stops the speaker's running cloud, fills a free cloud with the trimmed text, and links
         * it to the speaker so the next Say can stop it. obj may be null. Say and SayW differ only
         * in whether the cloud makes the script wait.
         */
        public static MainActivity.Task Say_(GamePerson obj, String str,
                int after_delay,
                boolean after_wait, boolean start, boolean wt) {
            if ((obj != null) && (obj.cloud != null) && (obj.cloud.runing)) {
                obj.cloud.Stop(false);
            }
            Clouds.Cloud cld = Clouds.getFreeCloud();
            cld.SetPars(obj, str.trim(), after_delay, after_wait);
            cld.wait = wt;
            if (start) {
                cld.Start();
            }
            if (obj != null) {
                obj.cloud = cld;
            }
            return cld;
        }

        /**
         * Does nothing for m = 0. Sets slot 8, which is treated as the mouth, from mood_mouth, and
         * turns frame 4 into 3 in 8 of 10 cases; the eyes then get a random frame 1 to 4. Without
         * slot 8, the eyes use mood_eyes. A change of more than 1, with need_anim set, plays a
         * random positive or negative animation once, and only when testAnimation returns 0.
         */
        public static void addMood(GamePerson obj, int m, boolean need_anim) {
            if (m != 0) {
                obj.addMood(m);
                boolean have_mouth = obj.picman.bt9[8] != null;
                boolean have_eyes = obj.picman.bt9[7] != null;
                if (have_mouth) {
                    int mk = mood_mouth[obj.mood];
                    if ((mk == 4) && (Game.rnd.nextInt(10) > 1)) {
                        mk = 3;
                    }
                    SetKadr(obj, true, 8, mk);
                    if (have_eyes) {
                        obj.picman.setEyeKadr(true, (byte) (Game.rnd.nextInt(4) + 1));
                    }
                } else if (have_eyes) {
                    obj.picman.setEyeKadr(true, mood_eyes[obj.mood]);
                }
                if (have_eyes) {
                    // One chance in 100 to set eye slot 7 to frame 0, and at mood 0 one chance in
                    // 3 to set pupil frame 1.
                    if (Game.rnd.nextInt(100) == 1) {
                        SetKadr(obj, true, 7, 0);
                    }
                    if ((obj.mood < 1) && (Game.rnd.nextInt(3) == 1)) {
                        obj.picman.setPupilKadr(true, (byte) 1);
                    }
                }
                if (need_anim && (Math.abs(m) > 1)) {
                    String[] str_anims;
                    if (m > 0) {
                        str_anims = pos_anims;
                    } else {
                        str_anims = neg_anims;
                    }
                    int r = Game.rnd.nextInt(str_anims.length);
                    String str = str_anims[r];
                    boolean resetKadrs = str.charAt(0) == '+';
                    PicMan.Animation anim = PicMan.findAnimation(str.substring(1));
                    if (obj.picman.testAnimation(anim) == 0) {
                        MainActivity.Task aa = SetAnimation(obj, anim, 1, true);
                        aa.setWait(true);
                        ((PicMan.ActiveAnimation) aa).need_reset_kadrs = resetKadrs;
                    }
                }
            }
        }

        /**
         * Sets the current frame of a slot and, when def is true, its default frame too;
         * need_rebuild makes DrawScene rebuild the image before the next draw.
         */
        public static void SetKadr(GamePerson man, boolean def, int bt9, int kadr) {
            man.picman.kadrs[bt9] = kadr;
            if (def) {
                man.picman.setDefKadr(bt9, kadr);
            }
            man.picman.need_rebuild = true;
        }
    }

    static class GamePerson {

        /**
         * Starts at 2 and is clamped to 0..4 by addMood.
         */
        private int mood;
        /**
         * Unscaled box; x2 and y2 stay at x1 + width and y1 + height through set_position, add_x,
         * add_y and recalc_wh.
         */
        public float x1, x2, y1, y2;
        public int width, height, draw_dy, draw_dx1, draw_dx2;
        char famil;
        int age, front, scal_width, scal_height;
        boolean show_shadow = true;
        PicMan picman;
        String name;
        boolean mirror = false;
        Clouds.Cloud cloud = null;
        int say_speed = 50;
        /**
         * Shared counter: each new person takes the current value, which then grows by 0.05 and
         * wraps back to 1 once it passes 1.3, so neighbouring persons get different voice speeds.
         */
        private static float var_say_sound_speed = 1f;
        public float say_sound_speed;
        int[] leg_sounds = new int[]{-1, -1, -1};

        private void addMood(int m) {
            mood += m;
            if (mood < 0) {
                mood = 0;
            }
            if (mood > 4) {
                mood = 4;
            }
        }
        private final RectF shadow_rect = new RectF();
        public boolean visible = true;
        /**
         * When set, free() leaves the person untouched.
         */
        boolean dont_free = false;

        public void free() {
            if (!dont_free) {
                picman.free();
                picman = null;
                cloud = null;
            }
        }

        public GamePerson(PicMan.Person prs,
                PicMan.Garb grb, PicMan.ObjThing ot0, PicMan.ObjThing ot1) {
            picman = new PicMan(prs, grb, ot0, ot1);
            init_();
        }

        private void init_() {
            this.mood = 2;
            recalc_wh();
            say_sound_speed = var_say_sound_speed;
            var_say_sound_speed += .05f;
            if (var_say_sound_speed > 1.3f) {
                var_say_sound_speed = 1f;
            }
        }

        /**
         * Takes the width from the first image of slot 1 and sets height to half of it. The draw
         * offsets center the bitmap on the box around center_x; for example, width 120 with
         * center_x 10 gives height 60, draw_dx1 50 and draw_dx2 70. The scaled sizes are truncated
         * to int.
         */
        private void recalc_wh() {
            width = picman.imgs_w[1][0];
            height = width / 2;
            draw_dy = (height / 2) - picman.main_bmp_h;
            draw_dx1 = (width / 2) - picman.center_x;
            draw_dx2 = (width / 2) + picman.center_x;
            x2 = x1 + width;
            y2 = y1 + height;
            scal_width = (int) (picman_scal * width);
            scal_height = (int) (picman_scal * height);
        }

        /**
         * The bitmap argument is not used; the call only recomputes the sizes from picman.
         */
        public void setBmp(Bitmap b) {
            recalc_wh();
        }

        /**
         * Returns four unscaled values relative to the person, built from the image sizes and tail
         * offsets. The reference slot n is 2 when slot 2 exists and 1 otherwise. When slot 8
         * exists, its tail offsets, twice its height and its width set cx, cy and cw; otherwise cx
         * and cy are half the width and a quarter of the height of slot n.
         */
        public int[] getCordsForTextCloud() {
            int[] res = new int[4];
            int n;
            if (picman.bt9[2] == null) {
                n = 1;
            } else {
                n = 2;
            }
            int cx, cy, cw = 0;
            if (picman.bt9[8] != null) {
                cx = picman.tails_dx[8];
                cy = picman.tails_dy[8] + (picman.imgs_h[8][0] * 2);
                cw = picman.imgs_w[8][0];
            } else {
                cx = (int) (.5f * picman.imgs_w[n][0]);
                cy = (int) (.25f * picman.imgs_h[n][0]);
            }
            res[0] = width / 2;
            int tmp = (width / 2) - picman.tails_dx[1]
                    - (picman.imgs_w[1][0] / 2)
                    + picman.tails_dx[n];
            res[1] = (height / 2) - picman.imgs_h[0][0]
                    + picman.tails_dy[n] + cy;
            res[2] = tmp + (int) (1.1f * picman.imgs_w[n][0]);
            res[3] = tmp + cx - (cw / 2);
            return res;
        }

        /**
         * Moves the box so its top-left corner is at (x, y), keeping x2 and y2 in step.
         */
        public void set_position(float x, float y) {
            x1 = x;
            x2 = x1 + width;
            y1 = y;
            y2 = y1 + height;
        }

        public void add_x(float dx) {
            x1 += dx;
            x2 += dx;
        }

        public void add_y(float dy) {
            y1 += dy;
            y2 += dy;
        }
    }

    // Idle face actions: mode 0 blinks, mode 1 moves the pupils
    static class MiscActionTask extends MainActivity.Task {
        /**
         * Count of candidates that getRandomPerson found on its last call.
         */
        static int col_mns;
        /**
         * Track 7 must be free of running animations before the pupils are restored.
         */
        private static final int[] eye_tracks = {7};
        /**
         * Passed with its length to PicMan.rnd2 to choose the next mode; only results 0 and 1 do
         * anything, and any other value just waits idle_delay.
         */
        static final int[] misc_rnds = {200, 40};
        /**
         * Scratch list of candidates, larger than the four slots it is filled from.
         */
        static GamePerson[] mns = new GamePerson[10];
        private int mode = -1;
        private int phase = 0;
        private int idle_delay;

        /**
         * Works as a state machine driven by TaskDelay. Mode -1 picks a new mode. Mode 0 closes
         * the eyes of a random person for 200, 400 or 600 ms and then restores the default eye
         * frame. Mode 1 shows a different pupil frame for 600, 1200 or 1800 ms and then restores
         * the default frame if test(2) allows it. After each action the task waits idle_delay and
         * returns to mode -1.
         */
        public MiscActionTask() {
            vid = 2;
            prioritet = 1;
            idle_delay = 1000;
            TaskDelay(idle_delay);
            run = new Runnable() {
                @Override
                public void run() {
                    // A person freed in the middle of an action has a null picman, so the task
                    // drops the action and picks a new mode.
                    if ((obj == null) || (obj.picman == null)) {
                        mode = -1;
                    }
                    if (mode == -1) {
                        mode = PicMan.rnd2(misc_rnds, misc_rnds.length);
                        phase = 0;
                    }
                    if (mode == 0) {
                        if (phase == 0) {
                            obj = getRandomPerson();
                            if (obj == null) {
                                mode = -1;
                                return;
                            }
                            obj.picman.setEyeKadr(false, (byte) 0);
                            obj.picman.need_rebuild = true;
                            int tim = (Game.rnd.nextInt(3) + 1) * 200;
                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        if (phase == 1) {
                            obj.picman.setEyeKadr(false, (byte) obj.picman.getEyeKadr(true));
                            obj.picman.need_rebuild = true;
                        }
                    }
                    if (mode == 1) {
                        if (phase == 0) {
                            obj = getRandomPerson();
                            if (obj == null) {
                                mode = -1;
                                return;
                            }
                            int cur = obj.picman.getPupilKadr(false);
                            int k;
                            do {
                                // Draws again until the frame differs from the current one; a
                                // current frame outside 0..3 is accepted on the first draw.
                                k = Game.rnd.nextInt(4);
                            } while (k == cur);
                            obj.picman.setPupilKadr(false, (byte) k);
                            obj.picman.need_rebuild = true;
                            int tim = (Game.rnd.nextInt(3) + 1) * 600;
                            TaskDelay(tim);
                            phase++;
                            return;
                        }
                        if ((phase == 1) && test(2, obj)) {
                            byte def = (byte) obj.picman.getPupilKadr(true);
                            obj.picman.setPupilKadr(false, def);
                            obj.picman.need_rebuild = true;
                        }
                    }
                    TaskDelay(idle_delay);
                    mode = -1;
                }
            };
        }

        /**
         * Clears the action state before stopping, so the next start begins by choosing a new mode
         * and person.
         */
        @Override
        public void Stop(boolean avar) {
            mode = -1;
            phase = 0;
            obj = null;
            super.Stop(avar);
        }

        /**
         * For usl 1 or 2, returns true only when the person has slot 7, its current eye frame is
         * not 0, and track 7 is free of animations; any other usl returns false.
         */
        private static boolean test(int usl, GamePerson gp) {
            boolean res = true;
            if (usl == 1) {
                if ((gp.picman.bt9[7] == null) || (gp.picman.getEyeKadr(false) == 0)
                        || !Game.is_freeAnimTracks(gp, eye_tracks)) {
                    res = false;
                }
            } else if (usl == 2) {
                if ((gp.picman.bt9[7] == null) || (gp.picman.getEyeKadr(false) == 0)
                        || !Game.is_freeAnimTracks(gp, eye_tracks)) {
                    res = false;
                }
            } else {
                res = false;
            }
            return res;
        }

        /**
         * Candidates are visible persons with slot 7 and a non-zero default eye frame whose box
         * has x2 no larger than the screen width and does not lie wholly left of 0. One of them is
         * picked uniformly, so two candidates give nextInt(2). Returns null when there are none.
         */
        private GamePerson getRandomPerson() {
            col_mns = 0;
            for (int i = 0; i < GameAPI.mans.length; i++) {
                GamePerson gp = GameAPI.mans[i];
                if ((gp != null) && (gp.visible) && (gp.picman.bt9[7] != null)
                        && (gp.picman.getEyeKadr(true) != 0)
                        && !(gp.x2 > app.width) && !(gp.x1 + gp.width < 0f)) {
                    mns[col_mns] = gp;
                    col_mns++;
                }
            }
            return (col_mns < 1) ? (null) : (mns[Game.rnd.nextInt(col_mns)]);
        }
    }
}
