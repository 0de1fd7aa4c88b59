/*
 * Loads body templates, clothing parts, hand-held things and pose animations from one asset table,
 * then assembles a person from them into a single bitmap. Init fills the static tables once;
 * GenerateMan or Person.RandomGarb picks a template and parts, and the constructor loads their
 * images, sizes main_bmp and draws it. Afterwards changes only set need_recalc_canvas or
 * need_rebuild, and the owner calls RecalcCanvasSize_ONE_CALL_FROM_DRAW and Rebuild_ONE_CALL to
 * apply them. ActiveAnimation tasks change the current frames on each tick and mark the bitmap for
 * rebuild, restoring the defaults when they stop.
 */
package com.bradezo.futuretest;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A person drawn as a paper doll: up to nine parts, one per track, each a part image with
 * frames, drawn at their offsets into main_bmp. Tracks: 0 legs, 1 body, 2 head, 3 the hand with
 * thing 0, 4 the hand with thing 1, 5 hair or hat, 6 an accessory, 7 eyes (with pupils), 8
 * mouth. Positions are in person units: x from the body centre, y from the feet line (up is
 * negative).
 * Parts, templates, things and animations come from PERS.bin; the images from pimg (IMG.bin).
 */
public class PicMan {
    public static PackIMG pimg;
    /**
     * Indexed by each template's own index from the file, so slots with no template stay null.
     */
    public static Person[] pers = new Person[27];
    public static Thing[] things;
    /**
     * thing_ndx[g] holds the things of group g packed at its start; things_ndx_col[g] says how
     * many are filled, and the rest are null.
     */
    public static Thing[][] thing_ndx = new Thing[2][];
    public static int[] things_ndx_col = new int[2];
    public static Animation[] walk_anim = new Animation[2];
    /**
     * Sound id per step sound kind; a kind whose entry is not positive plays nothing.
     */
    public static int[] animations_sounds = new int[6];
    private static Animation[] anims = new Animation[0];
    /**
     * Reused animation tasks, created on first demand by getFreeActiveAnimation.
     */
    private static final ActiveAnimation[] aa_pool = new ActiveAnimation[16];
    // Drawing order: the hands come last so that crossed or raised arms stay visible.
    private static final int[] draw_order = {0, 1, 2, 7, 8, 5, 6, 4, 3};
    /**
     * One canvas for every person, pointed at a main_bmp only during Rebuild_ONE_CALL.
     */
    private static final Canvas canvas = new Canvas();

    public Part[] bt9 = new Part[9];
    /**
     * kadrs holds the frame shown per track now, def_kadrs the frame an animation returns each
     * track to.
     */
    public int[] kadrs = new int[9];
    private final int[] def_kadrs = new int[9];
    private int pupil, def_pupil;
    /**
     * One width and height per frame of the track's part, or a single zero entry when the track is
     * empty.
     */
    public int[][] imgs_w = new int[9][];
    public int[][] imgs_h = new int[9][];
    /**
     * Top-left of each track's frame 0 inside main_bmp; for eyes and mouth it is measured from the
     * head's instead.
     */
    public int[] tails_dx = new int[9];
    public int[] tails_dy = new int[9];
    public Bitmap main_bmp;
    /**
     * Column of the body centre and row of the feet line inside main_bmp, since the bitmap's
     * origin is the smallest part corner.
     */
    public int main_bmp_h, center_x;
    /**
     * Vertical lift set by lifting animations, put back to 0 when they stop.
     */
    public int[] anim_dy = new int[1];
    public boolean need_recalc_canvas, need_rebuild;
    public int male, col_hands;
    private final Person prs;
    private final Bitmap[][] bmps = new Bitmap[9][];
    private Bitmap[] pupil_bmps;
    private final ObjThing[] hold = new ObjThing[2];
    private final Bitmap[] hold_bmp = new Bitmap[2];
    private int min_x, min_y;

    /** One frame of a part: image, size, top-left offset from the track anchor, grip point. */
    static class Frame {
        String img;
        int w, h, ox, oy, gx, gy;

        Frame(DataInputStream dis) throws IOException {
            img = ReadString(dis);
            w = dis.readShort();
            h = dis.readShort();
            ox = dis.readShort();
            oy = dis.readShort();
            gx = dis.readShort();
            gy = dis.readShort();
        }
    }

    /**
     * An unsigned byte count followed by that many frames, so a part has at most 255.
     */
    private static Frame[] readFrames(DataInputStream dis) throws IOException {
        Frame[] res = new Frame[dis.readUnsignedByte()];
        for (int i = 0; i < res.length; i++) res[i] = new Frame(dis);
        return res;
    }

    /**
     * bpars[0] holds the track, the frame and pupil counts; bpars[1][4] == 2 marks a head whose
     * frames follow the mouth frame (kadrs[8]). lines are what the person says of it, by kind.
     */
    public static class Part {
        /**
         * Ten file bytes in order: the first five fill bpars[0], the next five bpars[1].
         */
        public byte[][] bpars = new byte[2][5];
        String[] lines = new String[2];
        Frame[] frames, pupils;
    }

    /**
     * A body template: anchors per track, the part choices per track (-1 none), default frames.
     * link[t] >= 0 takes track t's choice from that earlier track (sleeves match the shirt).
     */
    public static class Person {
        int index, gen;
        String name;
        int male;
        int[] ax = new int[9], ay = new int[9], link = new int[9], defk = new int[9];
        int[][] choices = new int[9][];
        Part[] parts;

        /**
         * Shares the arrays of p rather than copying them, so changing one template's anchors or
         * choices changes the other too.
         */
        void copy(Person p) {
            index = p.index;
            gen = p.gen;
            name = p.name;
            male = p.male;
            ax = p.ax;
            ay = p.ay;
            link = p.link;
            defk = p.defk;
            choices = p.choices;
            parts = p.parts;
        }

        public Garb RandomGarb() {
            Garb g = new Garb();
            dress(g, false);
            return g;
        }

        // Every choice comes from Game.BuildBits when bits is set, else from Game.rnd.
        void dress(Garb g, boolean bits) {
            for (int t = 0; t < 9; t++) {
                // A track with no choices gets no part and keeps its old ndx.
                int n = choices[t].length;
                if (n == 0) {
                    g.part[t] = null;
                    continue;
                }
                int c;
                if (link[t] >= 0) {
                    // ndx holds the choice position, not the part id; with a parent position of 3
                    // and n of 2 this track takes position 1.
                    c = g.ndx[link[t]] % n;
                } else if (bits) {
                    c = Game.BuildBits.get_next_value_from_build_bits(n);
                } else {
                    c = Game.rnd.nextInt(n);
                }
                g.ndx[t] = c;
                // A choice of -1 leaves the track empty while ndx still records it for tracks
                // linked to this one.
                g.part[t] = (choices[t][c] < 0) ? null : parts[choices[t][c]];
            }
        }
    }

    /** The parts a person wears, one per track (null for none). */
    public static class Garb {
        Part[] part = new Part[9];
        int[] ndx = new int[9];
    }

    public static class Thing {
        int group;
        String long_name, comment;
        Frame fr;

        public String getLongName() {
            return long_name;
        }

        public String getComment() {
            return comment;
        }
    }

    public static class ObjThing {
        public Thing th;

        public ObjThing(Thing th) {
            this.th = th;
        }
    }

    /**
     * Steps of {ms, lift, sound kind, track, frame, track, frame...}; frame -1 is the track's
     * default. tracks are all the tracks the steps set.
     */
    public static class Animation {
        String name;
        int[][] steps;
        int[] tracks;
        boolean lifts;
    }

    /** A running animation of one person (task kind 3, obj the person). */
    public static class ActiveAnimation extends MainActivity.Task {
        public boolean need_reset_kadrs;
        private Animation anim;
        private int repeat, step;

        public ActiveAnimation() {
            vid = 3;
            run = new Runnable() {
                @Override
                public void run() {
                    // The task stops itself when it has lost its person, the person has no picman,
                    // or it has no animation.
                    PicMan pm = (obj == null) ? null : obj.picman;
                    if ((pm == null) || (anim == null)) {
                        Stop(false);
                        return;
                    }
                    // With repeat 2 the steps play, repeat drops to 1 and they play again, then
                    // the task stops; 0 and 1 both give a single play.
                    if (step >= anim.steps.length) {
                        // repeat counts whole plays; a negative one loops until stopped.
                        if ((repeat <= 1) && (repeat >= 0)) {
                            Stop(false);
                            return;
                        }
                        if (repeat > 0) repeat--;
                        step = 0;
                    }
                    int[] s = anim.steps[step++];
                    for (int i = 3; i < s.length; i += 2) {
                        pm.kadrs[s[i]] = (s[i + 1] < 0) ? pm.def_kadrs[s[i]] : s[i + 1];
                    }
                    // Only animations that lift move the person, so a sitting one stays down.
                    if (anim.lifts) pm.anim_dy[0] = s[1];
                    pm.need_rebuild = true;
                    if ((s[2] > 0) && (animations_sounds[s[2]] > 0) && (Game.sound_pool != null)) {
                        Game.playSound(animations_sounds[s[2]], 0, 1f);
                    }
                    // The step's ms becomes the task delay, so tick waits that long before the
                    // next step.
                    TaskDelay(s[0]);
                }
            };
        }

        /** Leaves the task ready for Start(): its first step comes on the next ticks. */
        public void Set(Game.GamePerson man, Animation anim, int repeat) {
            obj = man;
            this.anim = anim;
            this.repeat = repeat;
            step = 0;
            wait = false;
            // On by default, so stopping returns the tracks to their defaults unless a caller
            // turns it off after Set.
            need_reset_kadrs = true;
            // Start then waits these 10 ms before the first step, as it adds the current delay to
            // the time.
            TaskDelay(10);
        }

        public boolean is_busy_tracks(int[] tracks) {
            // True when the animation sets any of the given tracks; an idle task with no animation
            // claims none.
            if (anim == null) return false;
            for (int t : tracks) {
                for (int a : anim.tracks) if (a == t) return true;
            }
            return false;
        }

        @Override
        public void Stop(boolean avar) {
            PicMan pm = (obj == null) ? null : obj.picman;
            // Without a reset the last pose stays, a sitting lift included.
            if ((pm != null) && (anim != null) && need_reset_kadrs) {
                for (int t : anim.tracks) pm.kadrs[t] = pm.def_kadrs[t];
                if (anim.lifts) pm.anim_dy[0] = 0;
                pm.need_rebuild = true;
            }
            // Clearing obj and anim before the base Stop lets the pooled task be handed out again
            // with nothing left from the last run.
            obj = null;
            anim = null;
            super.Stop(avar);
        }
    }

    public static String ReadString(DataInputStream dis) throws IOException {
        int len = dis.readUnsignedShort();
        // A zero length reads as null, never as an empty string; other texts are decoded as UTF-8.
        if (len == 0) return null;
        byte[] b = new byte[len];
        dis.readFully(b);
        return new String(b, "UTF-8");
    }

    /**
     * PERS.bin, big-endian, texts as ReadString; a frame is img, w, h, ox, oy, gx, gy (shorts):
     * u16 parts: 10 bytes bpars, line for kind 0, line for kind 1, u8 frames + frames, u8 pupils +
     * frames. u16 templates: u8 pers index, name, u8 male, u8 generated sex (0 none), then per
     * track: s16 anchor x, y, s8 link, u8 default frame, u8 n + n s16 part ids (-1 none). u16
     * things: s8 group, long name, comment, frame. u16 animations: name, s8 walk slot, u8 steps,
     * each u16 ms, s8 lift, u8 sound kind, u8 n + n (u8 track, s8 frame).
     */
    public static void Init(MainActivity app) {
        // An IOException is printed and ends loading, leaving the tables read so far in place and
        // the rest as they were.
        try {
            DataInputStream dis = new DataInputStream(
                    new BufferedInputStream(MainActivity.assets.open("PERS.bin")));
            Part[] parts = new Part[dis.readUnsignedShort()];
            for (int i = 0; i < parts.length; i++) {
                Part p = new Part();
                for (int j = 0; j < 10; j++) p.bpars[j / 5][j % 5] = dis.readByte();
                p.lines[0] = ReadString(dis);
                p.lines[1] = ReadString(dis);
                p.frames = readFrames(dis);
                p.pupils = readFrames(dis);
                parts[i] = p;
            }
            int n = dis.readUnsignedShort();
            for (int i = 0; i < n; i++) {
                Person p = new Person();
                p.index = dis.readUnsignedByte();
                p.name = ReadString(dis);
                p.male = dis.readUnsignedByte();
                p.gen = dis.readUnsignedByte();
                p.parts = parts;
                for (int t = 0; t < 9; t++) {
                    p.ax[t] = dis.readShort();
                    p.ay[t] = dis.readShort();
                    p.link[t] = dis.readByte();
                    p.defk[t] = dis.readUnsignedByte();
                    p.choices[t] = new int[dis.readUnsignedByte()];
                    for (int j = 0; j < p.choices[t].length; j++) p.choices[t][j] = dis.readShort();
                }
                pers[p.index] = p;
            }
            things = new Thing[dis.readUnsignedShort()];
            for (int i = 0; i < things.length; i++) {
                Thing th = new Thing();
                th.group = dis.readByte();
                th.long_name = ReadString(dis);
                th.comment = ReadString(dis);
                th.fr = new Frame(dis);
                things[i] = th;
            }
            // Built for groups 0 and 1 only; things of any other group are in things but in
            // neither list.
            for (int g = 0; g < 2; g++) {
                things_ndx_col[g] = 0;
                thing_ndx[g] = new Thing[things.length];
                for (Thing th : things) if (th.group == g) thing_ndx[g][things_ndx_col[g]++] = th;
            }
            anims = new Animation[dis.readUnsignedShort()];
            for (int i = 0; i < anims.length; i++) {
                Animation a = new Animation();
                a.name = ReadString(dis);
                int walk = dis.readByte();
                a.steps = new int[dis.readUnsignedByte()][];
                boolean[] used = new boolean[9];
                int col = 0;
                for (int s = 0; s < a.steps.length; s++) {
                    int ms = dis.readUnsignedShort(), lift = dis.readByte(), snd = dis.readUnsignedByte();
                    // Three header values, then two ints per track and frame pair, so a step with
                    // 2 pairs is 7 long.
                    int[] st = new int[3 + 2 * dis.readUnsignedByte()];
                    st[0] = ms;
                    st[1] = lift;
                    st[2] = snd;
                    for (int j = 3; j < st.length; j += 2) {
                        st[j] = dis.readUnsignedByte();
                        st[j + 1] = dis.readByte();
                        // col counts the distinct tracks across all steps of this animation.
                        if (!used[st[j]]) col++;
                        used[st[j]] = true;
                    }
                    a.lifts |= lift != 0;
                    a.steps[s] = st;
                }
                a.tracks = new int[col];
                // Filled from the end, so tracks come out in descending order: tracks 2 and 7 give
                // {7, 2}.
                for (int t = 0; t < 9; t++) if (used[t]) a.tracks[--col] = t;
                // A non-negative walk slot also makes this the walk animation for that slot, a
                // later one replacing an earlier one.
                if (walk >= 0) walk_anim[walk] = a;
                anims[i] = a;
            }
            dis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** vid 2 a man, 3 a woman; the template and every part are drawn from Game.BuildBits. */
    public static void GenerateMan(int vid, Person prs, Garb grb) {
        // sex is 2 for vid 3 and 1 for any other vid.
        int sex = (vid == 3) ? 2 : 1;
        int n = 0;
        for (Person p : pers) if ((p != null) && (p.gen == sex)) n++;
        // r picks among the matching templates in pers order: with three of them and r of 1, the
        // second is copied.
        int r = Game.BuildBits.get_next_value_from_build_bits(n);
        for (Person p : pers) {
            if ((p != null) && (p.gen == sex) && (r-- == 0)) {
                prs.copy(p);
                break;
            }
        }
        // The generated sex overrides the male value the template had.
        prs.male = sex;
        prs.dress(grb, true);
    }

    public static Animation findAnimation(String name) {
        for (Animation a : anims) if (a.name.equals(name)) return a;
        return null;
    }

    /** A pooled animation task that is not running; a new one when the pool is busy. */
    public static ActiveAnimation getFreeActiveAnimation() {
        // Empty slots are filled lazily; the first task not running is reused, so a task must be
        // stopped before it is free again.
        for (int i = 0; i < aa_pool.length; i++) {
            if (aa_pool[i] == null) aa_pool[i] = new ActiveAnimation();
            if (!aa_pool[i].runing) return aa_pool[i];
        }
        // With all 16 busy, the caller gets a task outside the pool that is never reused.
        return new ActiveAnimation();
    }

    /** An index below n drawn with the given weights: {200, 40} gives 0 five times in six. */
    public static int rnd2(int[] weights, int n) {
        int sum = 0;
        for (int i = 0; i < n; i++) sum += weights[i];
        // The weights must add up to more than zero, as Random.nextInt rejects a non-positive
        // bound.
        int r = Game.rnd.nextInt(sum);
        for (int i = 0; i < n; i++) {
            r -= weights[i];
            if (r < 0) return i;
        }
        return n - 1;
    }

    public PicMan(Person prs, Garb grb, ObjThing thing0, ObjThing thing1) {
        this.prs = prs;
        male = prs.male;
        // Image names are gathered in the same order the loop below takes bitmaps from res: each
        // track's frames, with the pupils right after the eye frames.
        ArrayList<String> names = new ArrayList<String>();
        for (int t = 0; t < 9; t++) {
            Part p = grb.part[t];
            bt9[t] = p;
            def_kadrs[t] = prs.defk[t];
            kadrs[t] = prs.defk[t];
            if (p == null) {
                imgs_w[t] = new int[1];
                imgs_h[t] = new int[1];
                continue;
            }
            imgs_w[t] = new int[p.frames.length];
            imgs_h[t] = new int[p.frames.length];
            for (int k = 0; k < p.frames.length; k++) {
                imgs_w[t][k] = p.frames[k].w;
                imgs_h[t][k] = p.frames[k].h;
                names.add(p.frames[k].img);
            }
            if (t == 7) for (Frame f : p.pupils) names.add(f.img);
        }
        // Counts the hand tracks that have a part, 0 to 2.
        col_hands = ((bt9[3] != null) ? 1 : 0) + ((bt9[4] != null) ? 1 : 0);
        Bitmap[] res = pimg.getImages(names.toArray(new String[0]), false);
        int i = 0;
        for (int t = 0; t < 9; t++) {
            if (bt9[t] == null) continue;
            bmps[t] = new Bitmap[bt9[t].frames.length];
            for (int k = 0; k < bmps[t].length; k++) bmps[t][k] = res[i++];
            if (t == 7) {
                pupil_bmps = new Bitmap[bt9[t].pupils.length];
                for (int k = 0; k < pupil_bmps.length; k++) pupil_bmps[k] = res[i++];
            }
        }
        hold[0] = thing0;
        hold[1] = thing1;
        // Things load before sizing, since the bitmap bounds include the held things.
        for (int s = 0; s < 2; s++) loadThing(s);
        RecalcCanvasSize_ONE_CALL_FROM_DRAW();
        Rebuild_ONE_CALL();
    }

    private void loadThing(int slot) {
        // The old thing bitmap is recycled first, so a slot never keeps two.
        if (hold_bmp[slot] != null) hold_bmp[slot].recycle();
        hold_bmp[slot] = null;
        if (hold[slot] != null) {
            hold_bmp[slot] = pimg.getImages(new String[]{hold[slot].th.fr.img}, false)[0];
        }
    }

    public int getDefKadr(int track) {
        return def_kadrs[track];
    }

    public void setDefKadr(int track, int kadr) {
        def_kadrs[track] = kadr;
    }

    /** Eye frame 0 is closed, 1..4 are open moods. def sets the default as well. */
    public void setEyeKadr(boolean def, byte k) {
        if (def) def_kadrs[7] = k;
        kadrs[7] = k;
        need_rebuild = true;
    }

    public int getEyeKadr(boolean def) {
        return def ? def_kadrs[7] : kadrs[7];
    }

    /** Pupils 0 centre, 1 down, 2 back, 3 front (the facing direction). */
    public void setPupilKadr(boolean def, byte k) {
        if (def) def_pupil = k;
        pupil = k;
        need_rebuild = true;
    }

    public int getPupilKadr(boolean def) {
        return def ? def_pupil : pupil;
    }

    private int frameOf(int t) {
        // When the head part's bpars[1][4] is 2 the head follows the mouth: kadrs[8] of 3 shows
        // head frame 3. An out-of-range frame falls back to 0.
        int k = ((t == 2) && (bt9[2].bpars[1][4] == 2)) ? kadrs[8] : kadrs[t];
        return ((k < 0) || (k >= bt9[t].frames.length)) ? 0 : k;
    }

    /**
     * The bitmap covers every frame of every part and the things in every hand frame, so that
     * animations never need a new size. Eyes and mouth tails are relative to the head.
     */
    public void RecalcCanvasSize_ONE_CALL_FROM_DRAW() {
        need_recalc_canvas = false;
        // Bounds start at (0,0)-(1,1), so the anchor origin, the body centre on the feet line,
        // always lies inside and the bitmap is at least 1 by 1.
        int x0 = 0, y0 = 0, x1 = 1, y1 = 1;
        for (int t = 0; t < 9; t++) {
            if (bt9[t] == null) continue;
            for (Frame f : bt9[t].frames) {
                int x = prs.ax[t] + f.ox, y = prs.ay[t] + f.oy;
                x0 = Math.min(x0, x);
                y0 = Math.min(y0, y);
                x1 = Math.max(x1, x + f.w);
                y1 = Math.max(y1, y + f.h);
                Frame h = ((t == 3) || (t == 4)) && (hold[t - 3] != null) ? hold[t - 3].th.fr : null;
                if (h != null) {
                    // The thing's grip point is placed on the hand frame's grip point: with anchor
                    // x 10, hand gx 5, thing ox 0 and thing gx 3, the thing's left edge is at 12.
                    x += f.gx - f.ox + h.ox - h.gx;
                    y += f.gy - f.oy + h.oy - h.gy;
                    x0 = Math.min(x0, x);
                    y0 = Math.min(y0, y);
                    x1 = Math.max(x1, x + h.w);
                    y1 = Math.max(y1, y + h.h);
                }
            }
        }
        min_x = x0;
        min_y = y0;
        // Shifting by the smallest corner moves everything to non-negative pixels: x0 of -40 puts
        // the body centre at column 40.
        center_x = -x0;
        main_bmp_h = -y0;
        for (int t = 0; t < 9; t++) {
            if (bt9[t] == null) continue;
            tails_dx[t] = prs.ax[t] + bt9[t].frames[0].ox - x0;
            tails_dy[t] = prs.ay[t] + bt9[t].frames[0].oy - y0;
        }
        // Eyes and mouth become offsets from the head only when there is a head part.
        if (bt9[2] != null) {
            for (int t = 7; t < 9; t++) {
                tails_dx[t] -= tails_dx[2];
                tails_dy[t] -= tails_dy[2];
            }
        }
        // The bitmap is replaced only when its size changes; otherwise it is reused and just
        // redrawn.
        if ((main_bmp == null) || (main_bmp.getWidth() != x1 - x0) || (main_bmp.getHeight() != y1 - y0)) {
            if (main_bmp != null) main_bmp.recycle();
            main_bmp = Bitmap.createBitmap(x1 - x0, y1 - y0, Bitmap.Config.ARGB_8888);
        }
        need_rebuild = true;
    }

    /** Draws every part in its current frame, the pupils on open eyes, the things in the hands. */
    public void Rebuild_ONE_CALL() {
        need_rebuild = false;
        // Clearing first keeps old frames from showing through transparent areas of new ones.
        main_bmp.eraseColor(Color.TRANSPARENT);
        canvas.setBitmap(main_bmp);
        for (int t : draw_order) {
            if (bt9[t] == null) continue;
            int k = frameOf(t);
            Frame f = bt9[t].frames[k];
            // Positions rely on min_x and min_y from the last sizing.
            int x = prs.ax[t] - min_x, y = prs.ay[t] - min_y;
            canvas.drawBitmap(bmps[t][k], x + f.ox, y + f.oy, null);
            // Pupils are drawn only over open eye frames, frame 0 being closed, and an
            // out-of-range pupil falls back to 0.
            if ((t == 7) && (k != 0) && (pupil_bmps.length > 0)) {
                int p = ((pupil < 0) || (pupil >= pupil_bmps.length)) ? 0 : pupil;
                Frame pf = bt9[t].pupils[p];
                canvas.drawBitmap(pupil_bmps[p], x + pf.ox, y + pf.oy, null);
            }
            if (((t == 3) || (t == 4)) && (hold_bmp[t - 3] != null)) {
                Frame h = hold[t - 3].th.fr;
                // Same grip-point placement as in the sizing, now with the hand's current frame.
                canvas.drawBitmap(hold_bmp[t - 3], x + f.gx + h.ox - h.gx, y + f.gy + h.oy - h.gy, null);
            }
        }
        // Detaching leaves the shared canvas holding no bitmap between rebuilds.
        canvas.setBitmap(null);
    }

    public ObjThing getThing(int slot) {
        return hold[slot];
    }

    /** Slot 0 goes in the track-3 hand, slot 1 in the track-4 hand. */
    public void SetThing(int slot, ObjThing ot) {
        hold[slot] = ot;
        loadThing(slot);
        // A new thing can change the bounds, hence the recalc as well as the rebuild.
        need_recalc_canvas = true;
        need_rebuild = true;
    }

    public boolean canGetThing(Thing th) {
        // Needs both hand tracks to have a part; which thing it is does not matter beyond being
        // non-null.
        return (th != null) && (bt9[3] != null) && (bt9[4] != null);
    }

    /** 0 when every track and frame the animation sets exists on this person. */
    public int testAnimation(Animation anim) {
        // -1 for no animation, 1 when a step sets a track with no part, 2 when it asks for a frame
        // the part lacks; frame -1 passes as the default.
        if (anim == null) return -1;
        for (int[] s : anim.steps) {
            for (int i = 3; i < s.length; i += 2) {
                if (bt9[s[i]] == null) return 1;
                if (s[i + 1] >= bt9[s[i]].frames.length) return 2;
            }
        }
        return 0;
    }

    /** The lines this person's parts carry for the kind (0 the player, 1 the partner), then nulls. */
    public String[] get_text_info(int kind) {
        String[] res = new String[6];
        int n = 0;
        // Collects at most six lines in track order, leaving the unused slots null.
        for (int t = 0; (t < 9) && (n < res.length); t++) {
            if ((bt9[t] != null) && (bt9[t].lines[kind] != null)) res[n++] = bt9[t].lines[kind];
        }
        return res;
    }

    public void free() {
        for (int t = 0; t < 9; t++) {
            // After this the person cannot be drawn again: its part bitmaps are gone and main_bmp
            // is recycled.
            if (bmps[t] != null) for (Bitmap b : bmps[t]) b.recycle();
            bmps[t] = null;
        }
        if (pupil_bmps != null) for (Bitmap b : pupil_bmps) b.recycle();
        pupil_bmps = null;
        // Clearing hold makes loadThing recycle both thing bitmaps and load none.
        hold[0] = null;
        hold[1] = null;
        loadThing(0);
        loadThing(1);
        if (main_bmp != null) main_bmp.recycle();
    }
}
