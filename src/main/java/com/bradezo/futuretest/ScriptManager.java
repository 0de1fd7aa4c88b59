/*
 * Runs the app's flow as a set of step-wise scripts, each keyed by an SCM_ mode and advanced one
 * step per call through the shared counter ip. A step does one thing (speak, walk, sleep, show a
 * form, read a choice), moves ip to the next step and returns 0; returning -1 ends the script,
 * usually after script_mode has been set to the one that follows. The main menu leads to the test,
 * whose answers are packed into Game.BuildBits; the future is then built by reading values back
 * from BuildBits in a fixed order, the two resulting persons are introduced and questioned in the
 * game loop, and an end screen is drawn. SCM_STOP_GAME tears the scene down and hands the mode
 * left in tmp_int[0] to MainActivity.reset_all_tasks. The static scratch arrays carry state
 * between steps and between scripts, so their slots must not be reused carelessly.
 */
package com.bradezo.futuretest;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Region;

import java.util.Random;

/**
 * Holds only static state and the script table; no instance is ever needed.
 */
public class ScriptManager
{
    //разные тхепеременные
    public static int ip;
    public static Script tek_script = null;
    /**
     * Index of the question being asked in SCM_TEST; set to -1 at the start so that the first
     * increment at step 20 yields question 0.
     */
    public static int n_vop;
    /**
     * These values double as Script.vid keys for getScript and as the values stored in script_mode
     * and tmp_int[0] to choose the next script.
     */
    public static final int SCM_INIT = 0;
    public static final int SCM_GENERATE_FUTURE = 1;
    public static final int SCM_GAME_LOOP = 2;
    public static final int SCM_STOP_GAME = 3;
    public static final int SCM_MAIN_MENU = 4;
    public static final int SCM_ANIM_END_TEST = 5;
    public static final int SCM_TEST = 6;
    /**
     * Starts at SCM_INIT, which has no entry in scs, so getScript returns null for it until
     * another mode is set.
     */
    public static int script_mode = SCM_INIT;

    /**
     * In the scripts below, 0 means "call again for the next step" and -1 means "this script is
     * finished".
     */
    public interface intRunnable
    {
        public int run();
    }

    /**
     * Binds a mode value to the step function that implements it.
     */
    static class Script
    {
        int vid;
        intRunnable run;
        public Script(int vid, intRunnable run)
        {
            this.vid = vid;
            this.run = run;
        }
    }

    /**
     * Linear search over scs by vid; the first match wins and null is returned when no script has
     * that mode (SCM_INIT, for example).
     */
    public static Script getScript(int vid)
    {
        Script sc = null;
        for(int i = 0; i < scs.length; i++)
        {
            if (vid == scs[i].vid)
            {
                sc = scs[i];
                break;
            }
        }
        return sc;
    }

    /**
     * One generator is shared by every script here, for phrasing, moods, animations and the
     * progress bar.
     */
    private static Random rnd = new Random();
    /**
     * Picks one of the five strings with equal chance: nextInt(5) gives 0 to 4, 0 keeps s1 and 1
     * to 4 select s2 to s5, so a result of 4 returns s5.
     */
    public static String RndStr(String s1, String s2, String s3, String s4, String s5)
    {
        String s;
        s = s1;
        int i = rnd.nextInt(5);
        if (i!=0)
        if (i == 1) s = s2; else if (i == 2) s = s3; else if (i == 3) s = s4; else s = s5;
        return s;
    }

    /**
     * Slot 0 holds the person currently being introduced in SCM_GAME_LOOP, kept between steps 10
     * and 70.
     */
    private static final Game.GamePerson[] tmp_gp = new Game.GamePerson[10];
    /**
     * Scratch floats: walk start coordinates in the SCM_TEST break steps, and radius, step sizes
     * and circle centre in SCM_ANIM_END_TEST.
     */
    private static final float[] tmp_float = new float[10];
    /**
     * Scratch ints shared across scripts: slot 0 is the progress percentage, intro frame, current
     * person (1 or 2) or the mode handed to SCM_STOP_GAME, depending on the script; slot 1 is a
     * flag or line counter; slot 2 is the topic index in the game loop.
     */
    public static final int[] tmp_int = new int[10];
    /**
     * Slot 0 holds a person's answer, slot 1 the hero's question, slot 2 a reply split off after a
     * tab, and slot 9 the long name of a carried thing.
     */
    private static final String[] tmp_str = new String[10];

    /**
     * Lines the hero says about the current person, fetched once per person in SCM_GAME_LOOP step
     * 10 and walked by tmp_int[1].
     */
    private static String[] text_info;

    //вопросы к персонажам: профессия, работа, доход, вещь
    private static final String[] asks = {", кем вы сейчас работаете?","А чем вы занимаетесь на работе?","Какой ваш среднемесячный доход?",", зачем вам "};

    /**
     * Order in this array does not matter, because getScript finds entries by vid.
     */
    public static final Script[] scs = {new Script(SCM_MAIN_MENU,new intRunnable()
    {
        @Override
        public int run()
        {
            // First step: stop the background task and bring up the menu form with its handler.
            if (ip == 0)
            {
                Game.miscActionTask.setWait(false);
                if (Game.miscActionTask.runing) Game.miscActionTask.Stop(false);

                //включить окно меню и его обработчик
                UI.menu_form.setWait(true);
                if (!UI.menu_form.runing) UI.menu_form.Start();
                UI.showBmp(UI.menu_form,true);

                // The next call, at ip 10, reads the user's choice from UI.user_choise.
                ip += 10;
                return 0;
            } else
            if (ip == 10)
            {
                // Choice 1 tears the game down and ends the process; any other choice moves on to
                // ip 20 and from there into the test.
                if (UI.user_choise == 1)
                {
                    //destroy
                    Game.onDestroy();
                    System.exit(0);
                }
                ip += 10;
                return 0;
            }

            // Reached when ip is 20 or above, which hands control to the test script.
            script_mode = SCM_TEST;

            //end
            return -1;
        }
    }),new Script(SCM_TEST,new intRunnable()
    {
        @Override
        public int run()
        {
            // Resets the scene for a new test: keeps only mans[0], loads the test background,
            // clears the answer bits and walks the hero in from 100 scaled units beyond the right
            // edge.
            if (ip == 0)
            {
                MainActivity.bmd.loadFullScreen();
                Game.GameAPI.mans[0].picman.setEyeKadr(true,(byte)3);
                //уничтожить всех кроме чела
                for(int i = 1; i < 3; i++)
                    if(Game.GameAPI.mans[i] != null)
                    {
                        Game.GameAPI.mans[i].free();
                        Game.GameAPI.mans[i] = null;
                    }
                Game.GameAPI.generate_fon("test_fon.jpg");

                Game.BuildBits.reset();
                n_vop = -1;
                //задать позицию главного героя
                Game.GameAPI.mans[0].visible = true;
                Game.GameAPI.mans[0].set_position(MainActivity.width + 100*Game.picman_scal, Game.GameAPI.line_y_front);
                Game.GameAPI.walk_to(Game.GameAPI.mans[0],Game.GameAPI.mans_pos_x[3],Game.GameAPI.mans[0].y1,true,true);

                ip += 10;
                return 0;
            } else
            if (ip == 10)
            {
                Game.GameAPI.mans[0].picman.setEyeKadr(true, (byte) 3);
                // The greeting is prefixed only while first_test is true; it is cleared right
                // after, so a repeated test starts directly with the question count.
                Game.GameAPI.SayW(Game.GameAPI.mans[0], ((Game.GameAPI.first_test)?"Доброго времени суток!#p Меня зовут Скелетон.#p#n":"") + "Сейчас я задам вам "+String.valueOf(Game.quests.length)+" вопросов, чтобы определить Ваше будущее.#p Готовы?");
                Game.GameAPI.first_test = false;
                // Step 15 polls wait_user every 1000 ms and moves on to 20 only once it has been
                // cleared.
                Game.GameAPI.wait_user = true;
                ip += 5;
                return 0;
            } else
            if (ip == 15)
            {
                if (Game.GameAPI.wait_user) Game.GameAPI.sleep(1000);
                else ip += 5;
                return 0;
            } else
            if (ip == 20)
            {
                // Runs once per question: n_vop advances, and when it reaches quests.length (with
                // 10 questions, on the eleventh pass, n_vop = 10) the test jumps to the closing
                // steps at 100 after 500 ms.
                if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                n_vop++;
                if (n_vop >= Game.quests.length) { Game.GameAPI.sleep(500); ip = 100; return 0;}
                Game.GameAPI.SayW(Game.GameAPI.mans[0], "Вопрос "+String.valueOf(n_vop+1)+"#c"+Game.quests[n_vop]);
                ip += 5;
                return 0;
            } else
            if (ip == 25) // сформировать форму для ввода ответа
            {
                //выдать форму для ввода ответа
                byte[] pars = Game.quests_pars[n_vop];
                // pars[0] picks the input kind: 0 a choice among quests_ans[n_vop], 1 a numeric
                // field, 2 a letter field, each sized by pars[1]; any other value produces no
                // form.
                if (pars[0] == 0) UI.GF_generate_select(Game.quests_ans[n_vop],pars[1]);
                if (pars[0] == 1) UI.GF_generate_numeric_input(pars[1]);
                if (pars[0] == 2) UI.GF_generate_alphabet_input(pars[1]);

                //включить окно
                UI.game_form.setWait(true);
                if (!UI.game_form.runing) UI.game_form.Start();
                UI.showBmp(UI.game_form,true);

                ip += 5;
                return 0;
            } else
            if (ip == 30) // перенести результат
            {
                //перенести результат
                // Encoding of answers must mirror this: each answer is added with add_bits
                // together with its range, and the ranges used here (answer count, 64,
                // 10^pars[1], 32 per letter) decide what GENERATE_FUTURE later reads back.
                if (n_vop == 0) Game.GameAPI.human_male = UI.user_choise + 2; else
                {
                    int max;
                    byte[] pars = Game.quests_pars[n_vop];
                    if (pars[0]==0) Game.BuildBits.add_bits(UI.user_choise,Game.quests_ans[n_vop].length); else
                    if (pars[0]==1)
                    {
                        max = 1;
                        // Question 1 is read as a year of birth: human_age = year_tek minus the
                        // entry, and age - 4 is packed with range 64; an entry of year_tek - 20
                        // gives age 20 and packs 16.
                        if (n_vop == 1) { max = 64; Game.GameAPI.human_age =  Game.GameAPI.year_tek - UI.user_choise; UI.user_choise = Game.GameAPI.human_age - 4; }
                        // Other numeric questions use range 10^pars[1]; pars[1] = 3 gives 1000.
                        if (max == 1) for(int i=0;i<pars[1];i++) max*=10;
                        Game.BuildBits.add_bits(UI.user_choise,max);
                    } else
                    if (pars[0]==2)
                    {   //имя
                        // Questions 2 and 5 keep the raw name and surname; every character is then
                        // packed as its position in UI.keyb[0] with range 32, one value per
                        // character.
                        if (n_vop==2) Game.GameAPI.human_name = UI.user_str;
                        if (n_vop==5) Game.GameAPI.human_f = UI.user_str;
                        char[] cs = UI.user_str.toCharArray();
                        char ch;
                        max = 32; //длина
                        for(int i=0;i<cs.length;i++)
                        {
                            ch = cs[i];
                            Game.BuildBits.add_bits(UI.keyb[0].indexOf(ch),max);
                        }
                    }
                }
                //addMood
                if (rnd.nextInt(3)==0) Game.GameAPI.addMood(Game.GameAPI.mans[0],(rnd.nextBoolean())?1:-1,false);

                // After the middle question (quests.length / 2 by integer division, so 3 of 7) a
                // loaded full-screen item sends the flow through the break at 200; otherwise, and
                // after every other question, it returns to 20.
                if (n_vop==(int)(Game.quests.length/2))
                    if (MainActivity.bmd.isFullScreenLoaded()) ip = 200; else ip = 20;
                else
                    ip = 20;
                return 0;
            } else
            if (ip == 100) //отправить нейросети
            {
                // All questions answered: announce the search before offering the start button.
                Game.GameAPI.SayW(Game.GameAPI.mans[0], "Отлично!#p Вопросы закончены!#cСейчас нейронная сеть, используя секретные военные алгоритмы, будет перебирать все возможные варианты вашего будущего");
                ip += 10;
                return 0;
            } else
            if (ip == 110) //показать кнопки пуск/перебор
            {
                // A single row of two labels; the select form is built with size argument 4.
                UI.GF_generate_select(new String[][]{{"НАЧАТЬ","ПЕРЕБОР"},null,null,null},4);
                UI.game_form.setWait(true);
                if (!UI.game_form.runing) UI.game_form.Start();
                UI.showBmp(UI.game_form, true);
                ip += 10;
                return 0;
            } else
            if (ip == 120) //обработать заново или крутить дальше
            {
                // Clears the speech bubble and starts sound 12; tmp_int[0] is the progress
                // percentage and tmp_int[1] records whether the mid-way animation has played.
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                Game.playSound(12,-1,1);
                tmp_int[0] = 0;
                tmp_int[1] = 0;
                ip += 10;
                return 0;
            } else
            if (ip == 130) //запустить цикл заполнения процентов
            {
                // Once progress passes 50, one random animation from the list is played, once
                // only; findAnimation can return null, which is why the call is guarded.
                if (tmp_int[0] > 50 && tmp_int[1] == 0) //показать рандом анимацию
                {
                    tmp_int[1] = 1;
                    String[] sz = new String[]{"DONT-KNOW","ПЛЕЧИ","HAND_WIN","FIGHT","PICKUP_THING","LEFT_HAND_KROSS","LEFT_HAND_CIRCLE"};
                    int ai = rnd.nextInt(sz.length);
                    PicMan.Animation anim = PicMan.findAnimation(sz[ai]);
                    if (anim != null) Game.GameAPI.SetAnimation(Game.GameAPI.mans[0],anim,1,true,true);
                }
                Game.GameAPI.draw_progress_bar(tmp_int[0]);
                // At 100 the looping sound is stopped, the closing sound is played and the flow
                // moves on to 140.
                if (tmp_int[0] >= 100) {Game.stop_all_sounds();Game.playSound(13,0,1);ip += 10;Game.GameAPI.sleep(500); return 0;}
                // Each step adds 1 to 4 percent, capped at 100, and waits 30 to 300 ms, so
                // reaching 100 takes at least 25 steps.
                tmp_int[0] += rnd.nextInt(4)+1;
                if (tmp_int[0] >= 100) tmp_int[0] = 100;
                Game.GameAPI.sleep((rnd.nextInt(10)+1)*30);
                return 0;
            } else
            if (ip == 140) //сказать найден результат
            {
                Game.GameAPI.SayW(Game.GameAPI.mans[0], "Процесс закончен.#p Найден наиболее вероятный вариант вашего будущего, исходя из результатов теста");
                ip += 10;
                return 0;
            } else
            if (ip == 150) //показать кнопки результат/нет
            {
                // Row 0 asks for the result and row 1 declines it; step 160 reads which one was
                // chosen.
                UI.GF_generate_select(new String[][]{{"ПОКАЗАТЬ","РЕЗУЛЬТАТ"},{"НЕ НАДО","Я БОЮСЬ"},null,null},4);
                UI.game_form.setWait(true);
                if (!UI.game_form.runing) UI.game_form.Start();
                UI.showBmp(UI.game_form, true);
                ip += 10;
                return 0;
            } else
            if (ip == 160)
            {
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                // Choice 0 prepares BuildBits for reading before SCM_GENERATE_FUTURE; any other
                // choice returns to the menu through SCM_STOP_GAME.
                if (UI.user_choise == 0)
                {
                    Game.BuildBits.prepare();
                    tmp_int[0] = SCM_GENERATE_FUTURE;
                } else tmp_int[0] = SCM_MAIN_MENU;
                // tmp_int[0] carries the outcome into SCM_STOP_GAME: SCM_GENERATE_FUTURE after
                // preparing BuildBits, SCM_MAIN_MENU when the result was declined. It must be set
                // before the switch.
                script_mode = SCM_STOP_GAME;
                return -1;
            } else
            if (ip == 200)
            {
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                // Break detour: mans[3] starts 1.5 scaled widths left of the screen at 1.1 times
                // line_y_front and walks to 0.4 widths inside; the start point stays in
                // tmp_float[0..1] for the walk back at 230.
                Game.GameAPI.mans[3].visible = true;
                tmp_float[0] = -1.5f*Game.GameAPI.mans[3].width*Game.picman_scal; //левый край
                tmp_float[1] = 1.1f*Game.GameAPI.line_y_front;
                Game.GameAPI.mans[3].set_position(tmp_float[0],tmp_float[1]);
                Game.GameAPI.walk_to(Game.GameAPI.mans[3], 0.4f*Game.GameAPI.mans[3].width*Game.picman_scal, tmp_float[1],true,true);

                ip += 10;
                return 0;
            } else
            if (ip == 210) //показать реклам паузу
            {
                Game.GameAPI.SayW(Game.GameAPI.mans[3], "Рекламная пауза#p#p");
                ip+=10;
                return 0;
            } else
            if (ip == 220) //реклам пауза
            {
                // Shows the full-screen item, then clears the bubble and waits 600 ms before
                // continuing.
                MainActivity.bmd.showFullScreen();
                //дождаться полной остановки
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                Game.GameAPI.sleep(600);
                ip+=10;
                return 0;
            } else
            if (ip == 230) //уходить
            {
                //идти в нчальную позицию по х
                Game.GameAPI.walk_to(Game.GameAPI.mans[3], tmp_float[0], tmp_float[1],true,true);
                //задумался
                Game.GameAPI.SetAnimation(Game.GameAPI.mans[0], PicMan.findAnimation("DONT-KNOW"), 1,true,true);

                ip+=10;
                return 0;
            } else
            if (ip == 240) //сказать фразу и вернуться в вопросы
            {
                // A random remark from the hero closes the detour.
                Game.GameAPI.SayW(Game.GameAPI.mans[0], RndStr("Я тут не причем...","Наверно ошибся игрой!","Что это было?!","Аркадий совсем обнаглел!","Разработчик совсем оборзел..."));

                Game.GameAPI.sleep(1500);

                // Loads a new full-screen item for later use, hides mans[3] and returns to 20;
                // n_vop already points at the answered question, so the test resumes with the next
                // one.
                MainActivity.bmd.loadFullScreen();
                Game.GameAPI.mans[3].visible = false;
                ip = 20;
                return 0;
            } else
            {
                //end
                return -1;
            }
        }
    }),new Script(SCM_GENERATE_FUTURE,new intRunnable()
    {
        @Override
        public int run()
        {
            if (ip == 0) //сформировать нпс
            {
                //вначальное заполнение GamePerson
                int ai = Game.GameAPI.human_male;
                // mans[1] is the user's future self, built with human_male; mans[2] is the partner
                // and gets the other value (3 becomes 2, anything else 3). say_speed 100 makes
                // both show their lines at once.
                Game.GameAPI.mans[1] = Game.GameAPI.generateGamePerson(ai);
                Game.GameAPI.mans[1].visible = false;
                Game.GameAPI.mans[1].say_speed = 100; //сразу всё сказать

                ai = (ai==3)?2:3;
                Game.GameAPI.mans[2] = Game.GameAPI.generateGamePerson(ai);
                Game.GameAPI.mans[2].visible = false;
                Game.GameAPI.mans[2].say_speed = 100; //сразу всё сказать

                //заполнить значениями из формы
                String st;
                Game.GameAPI.mans[1].name = Game.GameAPI.firstUpperCase(Game.GameAPI.human_name.toLowerCase());
                // Only the first letter of the surname is kept, so human_f must be non-empty here.
                Game.GameAPI.mans[1].famil = Game.GameAPI.human_f.toCharArray()[0];
                ai = Game.GameAPI.human_age;
                // Years added to the age: 10 by default, 20 under 10, and 15 from 10 to 14; an age
                // of 12 becomes 27, and the future year is year_tek + 15.
                int j = 10;
                if (ai < 10) j = 20;
                if (ai >= 10 && ai < 15) j = 15;
                Game.GameAPI.mans[1].age = ai+j;
                Game.GameAPI.year_futire = Game.GameAPI.year_tek + j; //год будущего

                // BuildBits is read in a fixed order: age gap, name, surname letter, then job and
                // income for each person. Reordering these reads changes which packed value feeds
                // which field. The partner is younger when its male value is 2 and older
                // otherwise, and is never under 18.
                Game.GameAPI.mans[2].age = Game.GameAPI.mans[1].age + Game.BuildBits.get_next_value_from_build_bits(13) * ((Game.GameAPI.mans[2].picman.male==2)?-1:1);
                if (Game.GameAPI.mans[2].age < 18) Game.GameAPI.mans[2].age = 18;
                //строка имя
                int [] ais = new int[Game.names.length];
                int k = 0;
                int male = Game.GameAPI.mans[2].picman.male;
                for(int j2 = 0; j2 < Game.names.length; j2++)
                {
                    if (Game.names_males[j2] == male)
                    {
                        ais[k] = j2;
                        k++;
                    }
                }
                if (k < 1)
                {
                    st = "Женя";
                } else
                {
                    ai = Game.BuildBits.get_next_value_from_build_bits(k);
                    st = Game.names[ais[ai]];
                }
                Game.GameAPI.mans[2].name = st;
                //придумать фамилию
                char[] famils2 = new char[]{'К','Е','Н','Ш','З','В','А','П','Р','О','Л','Д','С','М','И','Т','Б'};
                Game.GameAPI.mans[2].famil = famils2[Game.BuildBits.get_next_value_from_build_bits(famils2.length)];
                //профессия и доход
                for(int i = 0; i < 2; i++)
                {
                    // job_data[0] and [1] are the job indices of mans[1] and mans[2]; job_data[2]
                    // and [3] are their incomes, (value + 2) * 5, shown later in thousands.
                    Game.GameAPI.job_data[i] = Game.BuildBits.get_next_value_from_build_bits(Game.jobs_names.length);
                    Game.GameAPI.job_data[i+2] = (Game.BuildBits.get_next_value_from_build_bits(25)+2)*5;
                }
                ip += 10;
                return 0;
            } else
            if (ip == 10) //hide 0
            {
                Game.GameAPI.mans[0].visible = false;
                // Set to -1 so the first increment at step 20 asks draw_intro for frame 0.
                tmp_int[0] = -1;
                ip += 10;
                return 0;
            } else
            if (ip == 20) //вывод заставки
            {
                tmp_int[0]++;
                // draw_intro returns the delay before the next frame; a value of 0 or less ends
                // the intro.
                int j = Game.GameAPI.draw_intro(tmp_int[0]);
                if (j > 0) Game.GameAPI.sleep(j);
                else ip += 10;
                return 0;
            } else
            if (ip == 30) //вывод заставки
            {
                Game.GameAPI.sleep(700);
                ip += 10;
                return 0;
            } else
            {
                Game.GameAPI.generate_fon(null); //новый фон
                script_mode = SCM_GAME_LOOP;
                return -1;
            }
        }
    }),new Script(SCM_GAME_LOOP,new intRunnable()
    {
        @Override
        public int run()
        {
            if (ip == 0)
            {
                // Brings the hero back in from the right and parks mans[1] just off the left edge
                // and mans[2] at the right edge; tmp_int[0] = 1 introduces mans[1] first.
                MainActivity.bmd.loadFullScreen();
                if (!Game.miscActionTask.runing) Game.miscActionTask.Start();
                //задать позицию главного героя
                Game.GameAPI.mans[0].visible = true;
                Game.GameAPI.mans[0].set_position(MainActivity.width + 100*Game.picman_scal, Game.GameAPI.line_y_front);
                Game.GameAPI.walk_to(Game.GameAPI.mans[0],Game.GameAPI.mans_pos_x[3],Game.GameAPI.mans[0].y1,true,true);

                Game.GameAPI.mans[1].set_position(-Game.GameAPI.mans[1].width*Game.picman_scal, Game.GameAPI.line_y);
                Game.GameAPI.mans[2].set_position(MainActivity.width, Game.GameAPI.line_y);
                tmp_int[0] = 1;
                ip += 10;
                return 0;
            } else
            if (ip == 10)
            {
                // tmp_int[0] is 1 or 2 and selects the person, while index tmp_int[0] - 1 selects
                // that person's target x and text set.
                tmp_gp[0] = Game.GameAPI.mans[tmp_int[0]];
                float fx = Game.GameAPI.mans_pos_x[tmp_int[0]-1];
                text_info = Game.GameAPI.get_text_info(tmp_gp[0],tmp_int[0]-1); //найти все для сказать
                tmp_int[1] = -1; //счётчик

                //walk отдельная анимация
                int i = (tmp_gp[0].picman.col_hands > 0) ? rnd.nextInt(3)+1 : 0;
                tmp_gp[0].visible = true;
                Game.GameAPI.walk_to(tmp_gp[0], fx, Game.GameAPI.line_y, i==1, true);
                if (i>1) Game.GameAPI.SetAnimation(tmp_gp[0], PicMan.findAnimation((i==2)?"LHAND_MAH":"RHAND_MAH"), (tmp_int[0]==1)?2:4,true,true);

                String st;
                // Person 2 is announced as the partner with the surname initial; person 1 is
                // addressed by name with the age as text.
                if (tmp_int[0] == 2) st =  "Встречайте!#p Ваша вторая половинка!#p#n"+tmp_gp[0].name+" "+tmp_gp[0].famil+".";
                else st = "Это вы, "+tmp_gp[0].name+"!#p#n"+"В возрасте "+Game.GameAPI.age_to_string(tmp_gp[0].age);
                Game.GameAPI.Say(Game.GameAPI.mans[0], st);
                Game.GameAPI.sleep(1500);
                //включить ожидание клика пользователя
                Game.GameAPI.wait_user = true;
                // A plain increment to 11, because the two steps that follow are numbered 11 and
                // 12.
                ip++;
                return 0;
            }
            if (ip == 11)
            {
                Game.GameAPI.SayW(tmp_gp[0], RndStr("Здравствуйте","Доброго времени суток","Привет","Салют","Hello"));
                ip++;
                return 0;
            } else
            if (ip == 12) //небольшая пауза
            {
                Game.GameAPI.sleep(1000);
                ip+=2;
                return 0;
            } else
            if (ip == 14) //проверка ожидания
            {
                // Steps 12 and 14 loop with a 1000 ms pause until the user clears wait_user, then
                // the prepared lines start at 20.
                if (Game.GameAPI.wait_user) {ip=12; return 0;}
                else {ip=20; return 0;}
            } else
            if (ip == 20) //сказать текстовый файл по шагам
            {
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                Game.GameAPI.reset_sleep(); //продолжать говорить сразу
                // Steps to the next line in text_info; past the last line, topic questions start
                // at 60 with topic 0.
                tmp_int[1]++;
                String s = (tmp_int[1] < text_info.length)?text_info[tmp_int[1]]:null;
                if (s == null) //позвать вопросы
                {
                    tmp_int[2] = 0;
                    ip = 60;
                    return 0;
                } else
                {
                    //после табуляции идёт ответная реплика персонажа
                    if (s.indexOf('\t') > -1)
                    {
                        // A line such as "A\tB" makes the hero say A and the person reply B at
                        // step 27.
                        String[] s2 = s.split("\t");
                        s = s2[0];
                        tmp_str[2] = s2[1];
                    } else tmp_str[2] = null;
                    Game.GameAPI.SayW(Game.GameAPI.mans[0], s);
                    Game.GameAPI.wait_user = true;
                    ip+=5;
                    return 0;
                }
            } else
            if (ip == 25)
            {
                // One time in three, the person's mood shifts by -1 or +1 after each line.
                if (rnd.nextInt(3) == 1) Game.GameAPI.addMood(tmp_gp[0], (rnd.nextBoolean())?-1:1,false);
                if (tmp_str[2] != null) { Game.GameAPI.sleep(200);ip=27; return 0;}
                ip=30; return 0;
            } else
            if (ip == 27)
            {
                Game.GameAPI.SayW(tmp_gp[0], tmp_str[2]);
                ip=30; return 0;
            } else
            if (ip == 30)
            {
                Game.GameAPI.sleep(1000);
                ip+=10;
                return 0;
            } else
            if (ip == 40) //проверка ожидания
            {
                // Steps 30 and 40 loop with 1000 ms pauses until wait_user is cleared, then the
                // next line is said.
                if (Game.GameAPI.wait_user) {ip=30; return 0;}
                else {ip=20; return 0;}
            } else
            if (ip == 60) //задавать деб вопросы
            {
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                Game.GameAPI.reset_sleep(); //продолжать говорить сразу
                tmp_str[0] = null;
                tmp_str[1] = null;
                do
                {
                    // Builds the question and answer for topic tmp_int[2]: 0 job, 1 job
                    // description, 2 income, 3 carried thing. A topic that leaves tmp_str[0] null
                    // is skipped and the next one is tried, up to topic 3.
                    if (tmp_int[2] == 0) tmp_str[0] = "Я "+Game.jobs_names[Game.GameAPI.job_data[tmp_int[0]-1]];
                    if (tmp_int[2] == 1) tmp_str[0] = Game.jobs_ansvers[Game.GameAPI.job_data[tmp_int[0]-1]];
                    // The income slot is tmp_int[0] + 1, so person 1 reads job_data[2] and person
                    // 2 reads job_data[3].
                    if (tmp_int[2] == 2) tmp_str[0] = RndStr("Ммм...#p#n","Ну примерно#p#n","Обычно в районе#n","Что-то около #p#n","Хороший!#p#n")+String.valueOf(Game.GameAPI.job_data[tmp_int[0]+1])+" 000 руб.";
                    if (tmp_int[2] == 3)
                    {
                        // The thing is taken from slot 0, or from slot 1 when slot 0 is empty; a
                        // missing thing or comment leaves the topic without an answer.
                        PicMan.ObjThing ot = tmp_gp[0].picman.getThing(0);
                        if (ot == null) ot = tmp_gp[0].picman.getThing(1);
                        if (ot != null)
                        {
                            String str = ot.th.getComment();
                            if (str != null)
                            {
                                tmp_str[0] = Game.GameAPI.pars_0(str,tmp_gp[0].picman.male);
                                tmp_str[9] = ot.th.getLongName();
                            }
                        }
                    }
                    if (tmp_str[0] == null) tmp_int[2]++;
                    else
                    {
                        tmp_str[1] = asks[tmp_int[2]];
                        // Questions 0 and 3 in asks open with a comma, so the person's name is put
                        // in front; question 3 also gets the thing's long name and "?".
                        if (tmp_int[2] == 0 || tmp_int[2] == 3)
                        {
                            tmp_str[1] = tmp_gp[0].name+tmp_str[1];
                            if (tmp_int[2] == 3) tmp_str[1]+=tmp_str[9]+"?";
                        }
                    }
                } while (tmp_int[2] < 4 && tmp_str[0] == null);
                // With all four topics done, the flow moves on to the next person at 70.
                if (tmp_int[2] >= 4) { ip = 70; return 0;}
                ip = 62;
                return 0;
            } else
            if (ip == 62) //задавать деб вопросы
            {
                Game.GameAPI.SayW(Game.GameAPI.mans[0], tmp_str[1]);
                Game.GameAPI.sleep(1500); //ждать до сказания
                ip=65;
                return 0;
            } else
            if (ip == 65) //задавать деб вопросы
            {
                Game.GameAPI.SayW(tmp_gp[0], tmp_str[0]);
                Game.GameAPI.wait_user = true;
                ip++;
                return 0;
            } else
            if (ip == 66) //wait user
            {
                Game.GameAPI.sleep(1000); //ждать до сказания
                ip++;
                return 0;
            } else
            if (ip == 67) //wait user
            {
                // Once the user has cleared wait_user, the next topic is built at 60.
                if (Game.GameAPI.wait_user) ip=66;
                else {ip=60; tmp_int[2]++;}
                return 0;
            } else
            if (ip == 70) //следующий персонаж
            {
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                Game.GameAPI.reset_sleep(); //продолжать говорить сразу
                tmp_int[0]++;
                // After person 2, tmp_int[0] becomes 3 and the flow falls through to the final
                // branch, which starts the end animation.
                if (tmp_int[0] > 2) {ip=999; return 0;}
                Game.GameAPI.SayW(Game.GameAPI.mans[0], "Ну что ж, с вами все ясно!");
                Game.GameAPI.sleep(1000); //ждать до сказания
                ip+=10;
                return 0;
            } else
            if (ip == 80)
            {
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако
                Game.GameAPI.sleep(1000); //ждать до сказания
                // Back to 10 with tmp_int[0] now 2, so the partner is introduced next.
                ip=10;
                return 0;
            } else
            {
                //end
                script_mode = SCM_ANIM_END_TEST;
                return -1;
            }
        }
    }),new Script(SCM_ANIM_END_TEST,new intRunnable()
    {
        @Override
        public int run() //показать
        {
            if (ip == 0)
            {
                // The target circle has a radius of 130 scaled units and is centred 20 scaled
                // units left of position 2, 80 above line_y; the hero and both shadows are hidden
                // and the two persons face each other.
                Game.GameAPI.circle_r = 130*Game.picman_scal;
                Game.GameAPI.circle_x = Game.GameAPI.mans_pos_x[2] - 20*Game.picman_scal;
                Game.GameAPI.circle_y = Game.GameAPI.line_y-80*Game.picman_scal;

                Game.GameAPI.mans[0].visible = false;
                Game.GameAPI.mans[1].show_shadow = false;
                Game.GameAPI.mans[2].show_shadow = false;

                //направление
                Game.GameAPI.mans[1].mirror = false;
                Game.GameAPI.mans[2].mirror = true;

                Game.GameAPI.mans[1].picman.setPupilKadr(true, (byte)3);
                Game.GameAPI.mans[1].picman.setEyeKadr(true, (byte)1);

                Game.GameAPI.mans[2].picman.setPupilKadr(true, (byte)3);
                Game.GameAPI.mans[2].picman.setEyeKadr(true, (byte)1);


                //поднимать UI bitmaps
                UI.bmp_y = 0;

                // The closing circle starts with the distance from its centre to the right edge of
                // the screen; the minimum shrink step is 1% of the screen height, but never below
                // 1 px.
                tmp_float[0] = MainActivity.width-Game.GameAPI.circle_x; //начальный радиус
                tmp_float[1] = MainActivity.height*1f/100f; //минимальный шаг сворачивания
                if (tmp_float[1] < 1) tmp_float[1] = 1;

                Game.GameAPI.walk_to(Game.GameAPI.mans[2],Game.GameAPI.mans_pos_x[2],Game.GameAPI.line_y,true,false);

                ip += 10;
                return 0;
            } else
            if (ip == 10) //свернуть круг
            {
                Game.GameAPI.redraw_circle_on_UI_bmp(Game.GameAPI.circle_x,Game.GameAPI.circle_y,tmp_float[0],0);
                // Each 40 ms step removes 10% of the excess over circle_r, but at least the
                // minimum step; with a radius of 1000, circle_r 130 and a height of 720, the step
                // is 87 and the next radius 913.
                float f = 0.1f*(tmp_float[0]-Game.GameAPI.circle_r);
                if (f < tmp_float[1]) f = tmp_float[1];
                tmp_float[0] -= f;
                Game.GameAPI.sleep(40);
                if (tmp_float[0] <= Game.GameAPI.circle_r)
                {
                    // When the final radius is reached, the background bitmap is filled white for
                    // the end screen, and the centre is moved to mid-screen with a minimum step of
                    // 30% of the shrink step.
                    Canvas c = Game.GameAPI.tmp_canvas;
                    c.setBitmap(Game.fon_game_bmp);
                    c.clipRect(0,0, Game.fon_game_bmp.getWidth(),Game.fon_game_bmp.getHeight(), Region.Op.REPLACE);
                    c.drawColor(Color.WHITE);

                    tmp_float[2] = 0.3f*tmp_float[1]; //минимальный шаг смещения
                    if (tmp_float[2] < 1) tmp_float[2] = 1;

                    //сохранить текущий центр круга
                    tmp_float[0] = Game.GameAPI.circle_x;
                    tmp_float[1] = Game.GameAPI.circle_y;
                    //новый центр - середина экрана
                    Game.GameAPI.circle_x = MainActivity.width*0.5f;
                    Game.GameAPI.circle_y = MainActivity.height*0.5f;

                    ip += 10;
                }
                return 0;
            } else
            if (ip == 20) //сдвинуть круг в центр
            {
                int counter = 0;
                float f;
                // Each axis moves 10% (x) or 7% (y) of its gap per 40 ms towards the centre, by no
                // less than tmp_float[2]. Both persons shift by the same amount to stay inside the
                // circle.
                if (tmp_float[0] != Game.GameAPI.circle_x) {counter++; f = 0.1f*(Game.GameAPI.circle_x-tmp_float[0]); if (Math.abs(f) < tmp_float[2]) f = Math.copySign(tmp_float[2], f); tmp_float[0] += f;  Game.GameAPI.mans[1].add_x(f); Game.GameAPI.mans[2].add_x(f); }
                if (tmp_float[1] != Game.GameAPI.circle_y) {counter++; f = 0.07f*(Game.GameAPI.circle_y-tmp_float[1]); if (Math.abs(f) < tmp_float[2]) f = Math.copySign(tmp_float[2], f); tmp_float[1] += f;  Game.GameAPI.mans[1].add_y(f); Game.GameAPI.mans[2].add_y(f); }
                // A coordinate within one minimum step of its target snaps onto it, so both
                // coordinates settle and counter reaches 0, which leads to step 30.
                for(int id=0;id<2;id++)
                {
                    f = (id==0)?Game.GameAPI.circle_x:Game.GameAPI.circle_y;
                    if (Math.abs(tmp_float[id]-f) <= tmp_float[2]) tmp_float[id] = f;
                }

                Game.GameAPI.redraw_circle_on_UI_bmp(tmp_float[0], tmp_float[1],Game.GameAPI.circle_r,1);
                Game.GameAPI.sleep(40);
                if (counter == 0) ip += 10;
                return 0;
            } else
            if (ip == 30) //вывести на подготовленый Game.fon_game_bitmap
            {
                Paint paint;
                String str;
                float f1,f2;
                Canvas c = Game.GameAPI.tmp_canvas;
                c.setBitmap(Game.fon_game_bmp);
                c.clipRect(0,0, Game.fon_game_bmp.getWidth(), Game.fon_game_bmp.getHeight(), Region.Op.REPLACE);

                //наложить UI окно
                c.drawBitmap(UI.bmp_ui,0,0,null);

                //отрисовать круг и сердцем
                paint = Game.smooth_paint;
                paint.setColor(Color.RED);
                paint.setStyle(Paint.Style.STROKE);
                float w = 0.01f*MainActivity.height;
                if (w < 2) w = 2;
                paint.setStrokeWidth(w);
                float x = Game.GameAPI.circle_x;
                float y = Game.GameAPI.circle_y;
                float r = Game.GameAPI.circle_r;
                //круг
                c.drawCircle(x, y, r, paint);

                f1 = 2f*r/3f;
                Game.heart_spr.setSizeW(f1);
                Matrix matrix = Game.tmp_matrix;
                matrix.setScale(Game.heart_spr.scal_x,Game.heart_spr.scal_y);
                f1 = r;                                                                                      //25% над верхом круга
                f2 = Game.heart_spr.width/2;
                matrix.postTranslate(x-f2, y-f1-0.25f*Game.heart_spr.height);
                c.drawBitmap(Game.heart_spr.bmp, matrix, paint);

                //надпись год будущего под кругом
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                paint.setStrokeWidth(1);
                float shad = 0.003f*MainActivity.width; //смещение тени
                if (shad < 1) shad = 1;

                // Base font is 4% of the screen width; the year under the circle is drawn 2.5
                // times larger.
                f1 = 0.04f*MainActivity.width; //размер шрифта
                paint.setTextSize(f1*2.5f);
                str = String.valueOf(Game.GameAPI.year_futire)+" год";
                x = Game.GameAPI.circle_x-UIForm.getTextWidth(str,paint)/2f;//центр по x
                y = Game.GameAPI.circle_y+r+0.25f*paint.getTextSize();                //25% под круга
                // Black pass first, then red offset by shad, giving a shadow.
                for(int i=0;i<2;i++)
                {
                    paint.setColor(i==1?Color.RED:Color.BLACK);
                    c.drawText(str, x+i*shad,y+i*shad,paint);
                }
                //дополнительная информация по обоим челикам
                paint.setTextSize(f1);
                // y now serves as the margin, 1% of the width, for both info columns.
                y = 0.01f*MainActivity.width;    //отступ
                //вывод
                for (int id=0;id<2;id++)
                {
                    Game.GamePerson mx = Game.GameAPI.mans[id+1];
                    str = Game.GameAPI.firstUpperCase(Game.jobs_names[Game.GameAPI.job_data[id]]);
                    String[] strs = str.split(" ");

                    // Lines are the name with initial and age, one line per word of the job name,
                    // the income label, and the income. A two-word job gives 5 lines. mans[1] is
                    // aligned left at the margin and mans[2] right, with line j's baseline at (j +
                    // 1) * (margin + f1).
                    String[] info_lines = new String[strs.length+3];
                    info_lines[0] = mx.name+" "+mx.famil+"., "+Game.GameAPI.age_to_string(mx.age);
                    for(int i=0;i<strs.length;i++)
                        info_lines[1+i] = strs[i];
                    info_lines[info_lines.length-2] = "Доход:";
                    info_lines[info_lines.length-1] = String.valueOf(Game.GameAPI.job_data[id+2])+" 000 руб.";
                    //vivod
                    for(int i=0;i<2;i++)
                    {
                        // Drawn black first, then white offset by shad, giving a shadow.
                        paint.setColor(i==1?Color.WHITE:Color.BLACK);
                        for(int j = 0; j < info_lines.length; j++)
                        {
                            x = (id==0)?y:MainActivity.width-UIForm.getTextWidth(info_lines[j],paint)-y;
                            c.drawText(info_lines[j], x+i*shad,(j+1)*(y+f1)+i*shad,paint);
                        }
                    }
                }

                //вывести меню (включить обработчик) после завершения экрана
                UI.GF_generate_end_test_form();
                UI.game_form.setWait(true);
                if (!UI.game_form.runing) UI.game_form.Start();
                UI.showBmp(UI.game_form, true);

                //зазвучать окончательно

                Game.playSound(22,0,1);

                ip += 10;
                return 0;
            } else
            if (ip == 40)
            {
                // Passed to SCM_STOP_GAME as reset_all_tasks: SCM_TEST for choice 0, otherwise
                // SCM_MAIN_MENU.
                if (UI.user_choise == 0) tmp_int[0] = SCM_TEST;
                else tmp_int[0] = SCM_MAIN_MENU;
                script_mode = SCM_STOP_GAME;
                return -1;
            } else
            {
                //end
                script_mode = SCM_MAIN_MENU;
                return -1;
            }
        }
    }),new Script(SCM_STOP_GAME,new intRunnable()
    {
        @Override
        public int run()
        {
            // First call: show the full-screen item if one is loaded, hide every person, reset the
            // shared paint, stop speech, sounds and the background task, and reset the UI.
            // tmp_int[0] is left alone, so the mode chosen by the caller survives to the next
            // call.
            if (ip == 0)
            {
                //если полноэкранная загружена
                if (MainActivity.bmd.isFullScreenLoaded())
                {
                    MainActivity.bmd.showFullScreen();
                    Game.GameAPI.sleep(300);
                }

                //убрать картинки с экрана
                for(int i = 0; i < Game.GameAPI.mans.length;i++)
                {
                    if(Game.GameAPI.mans[i] != null) Game.GameAPI.mans[i].visible = false;
                }

                Game.tmp_paint.reset();
                Game.GameAPI.stop_all_clouds(); //остановить предыдущуее облако

                // Sounds are stopped only when the pool exists.
                if (Game.sound_pool != null) Game.stop_all_sounds();

                //остановить фоновую задачу
                if (Game.miscActionTask.runing) Game.miscActionTask.Stop(false);

                //сбросить ui
                UI.reset();

                ip += 10;
                return 0;
            }
            //некий финальный переход
            MainActivity.reset_all_tasks = tmp_int[0];
            // Any ip other than 0 lands here: the mode left in tmp_int[0] has just been copied
            // into MainActivity.reset_all_tasks, and the script ends.
            return -1;
        }
    })};
}
