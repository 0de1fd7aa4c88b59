#!/usr/bin/python3
"""Makes src/main/assets/txt_data.bin, PICS.bin and SNDS.bin (layouts: Game.LoadTextData, PackIMG).
Needs PIL, sox (mp3/ogg) and lame. Run: /usr/bin/python3 tools/make_assets.py"""
import io, os, re, struct, subprocess, tempfile, colorsys
from PIL import Image, ImageDraw, ImageFont

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")

# Phrases "TKS|text|answer": T type (2 big event, 1 turn of fate, 0 ordinary), K kind (0 player,
# 1 partner), S sex (0 any, 1 man, 2 woman). '@' feminine ending, '@0'..'@4' он/его/ему/нему/него,
# DDDD-n a year (0 random, n years before the future). Answer (first person) may be left out.
PHRASES = [
    "200|В DDDD-0 году вы выиграли в лотерею миллион рублей!|Половину я уже потратил@ на лотерейные билеты.",
    "200|В DDDD-2 году вы слетали в космос туристом|Земля и правда круглая, я проверил@!",
    "200|В DDDD-0 году вы спасли котёнка с дерева и попали в новости|Я просто проходил@ мимо...",
    "200|Вы написали книгу, и она стала бестселлером|Правда, пока её читала только моя мама.",
    "200|В DDDD-4 году вы открыли свою фирму|Пока в ней работаю только я,#p зато я директор!",
    "201|В DDDD-0 году вы отрастили бороду до пояса|Теперь в ней живут воробьи.",
    "202|В DDDD-0 году вас выбрали королевой красоты района|Корону я ношу только по выходным.",
    "100|В DDDD-0 году вы переехали жить к морю|Теперь я каждый день ем рыбу.",
    "100|Вы встретили любовь всей жизни в очереди за хлебом|Хлеб, кстати, так и не купил@.",
    "100|В DDDD-1 году у вас родилась двойня|Не высыпаюсь до сих пор!",
    "100|Вы бросили всё и уехали в деревню разводить гусей|Гуси меня уважают.",
    "100|В DDDD-0 году вы поругались с начальником#p и сами стали начальником|Теперь ругаюсь сам@ с собой.",
    "101|В DDDD-0 году вы сыграли свадьбу в костюме супергероя|Невеста была в восторге.#p Почти.",
    "102|В DDDD-0 году вы вышли замуж на воздушном шаре|Фату унесло ветром, но было красиво!",
    "000|Вы научились готовить идеальный борщ|Секрет в щепотке волшебства.",
    "000|В DDDD-0 году вы купили машину|Вожу аккуратно, паркуюсь как придётся.",
    "000|Вы завели кота по имени Барсик|Точнее, это он завёл меня.",
    "000|В DDDD-0 году вы пробежали марафон|Половину пробежал@, половину прошёл@.",
    "000|По утрам вы делаете зарядку.#p Иногда.|Главное - регулярность!",
    "000|В DDDD-0 году вы выучили английский язык|Ду ю спик инглиш?#p Вот, умею!",
    "000|Вы стали постоянным клиентом пиццерии|Мне там уже дают скидку.",
    "000|В DDDD-0 году вы съездили в отпуск на море|Обгорел@ в первый же день.",
    "000|Вы научились играть на гитаре три аккорда|Этого хватает для любой песни!",
    "000|В DDDD-0 году вы сделали ремонт в квартире|Обои ровные.#p Почти все.",
    "000|Вы каждый вечер смотрите сериалы|",
    "000|В DDDD-0 году вы посадили дерево|Осталось построить дом.",
    "000|В DDDD-0 году вы потеряли ключи и нашли их в холодильнике|Они там охлаждались.",
    "001|Вы научились завязывать галстук с первой попытки|Правда, это была сотая первая попытка.",
    "002|В DDDD-0 году вы собрали коллекцию из ста пар туфель|И все они мне жмут.",
    "210|В DDDD-0 году @0 выиграл@ в лотерею квартиру|Я всегда знал@, что мне повезёт!",
    "210|@0 спас@ целый дом от потопа,#p закрыв кран в ванной|Соседи снизу до сих пор благодарят.",
    "210|В DDDD-3 году @0 стал@ знаменит@ на всю страну|Автографы раздаю по пятницам.",
    "210|Про @1 сняли кино|Главную роль сыграл@ я сам@.",
    "211|В DDDD-0 году он поймал щуку размером с лодку|Честное слово, вот такую!",
    "212|В DDDD-0 году она покорила Эверест на каблуках|Каблуки пришлось оставить на вершине.",
    "110|В DDDD-0 году @0 переехал@ в другой город ради вас|И ни разу не пожалел@!",
    "110|@0 нашёл@ клад на даче у бабушки|Там были старые пуговицы.#p Но много!",
    "110|В DDDD-2 году @0 сменил@ профессию|Надоело делать одно и то же.",
    "110|@0 всю жизнь ждал@ встречи с вами|Долго, но оно того стоило!",
    "111|В DDDD-0 году он сделал вам предложение на колесе обозрения|Кольцо я чуть не уронил вниз.",
    "112|В DDDD-0 году она научила вас танцевать танго|Ноги вы мне оттоптали, но я не в обиде.",
    "010|@0 любит смотреть футбол по вечерам|Главное, чтобы наши выиграли.",
    "010|В DDDD-0 году @0 купил@ велосипед|Езжу на нём за хлебом.",
    "010|@0 прекрасно готовит пельмени|Это рецепт моей бабушки.",
    "010|В DDDD-0 году @0 выучил@ итальянский язык|Теперь пою в душе по-итальянски.",
    "010|@0 собирает магнитики на холодильник|Их уже триста штук!",
    "010|В DDDD-0 году @0 прочитал@ сто книг|Ну, или одну книгу сто раз.",
    "010|@0 всегда знает, где лежат пульт и ключи|",
    "010|В DDDD-0 году @0 завёл@ аквариум с рыбками|Рыбки меня слушаются.",
    "010|@0 храпит по ночам, но очень мило|Неправда!#p Я не храплю!",
    "010|В DDDD-0 году @0 съездил@ на рыбалку и ничего не поймал@.|Зато отдохнул@!",
    "010|У @4 золотые руки: починит всё, кроме настроения|Настроение я чиню пирожками.",
    "010|В DDDD-0 году @0 впервые сам@ приготовил@ ужин|Пожарные приехали быстро.",
    "010|@1 обожают все соседские собаки|Я ношу в кармане сосиски.",
    "011|Он сам чинит кран, и кран его боится|Кран меня уважает.",
    "012|Она печёт самые вкусные пироги в районе|Секрет в любви.#p И в масле.",
]
NAMES = ["Александр Дмитрий Максим Сергей Андрей Алексей Иван Михаил Артём Никита",
         "Анна Мария Елена Ольга Наталья Екатерина Татьяна Юлия Дарья Ирина"]
# Job "name|answer": the name follows "Я ", the answer tells "А чем вы занимаетесь на работе?"
JOBS = [
    "программист|Пишу код и пью кофе.#p Иногда наоборот.",
    "водитель автобуса|Вожу людей по кругу, и им нравится.",
    "повар|Жарю, варю, пробую.#p Особенно пробую.",
    "учитель|Учу детей, а они учат меня терпению.",
    "блогер|Снимаю видео о том, как снимаю видео.",
    "космонавт|Летаю вокруг Земли и смотрю в окно.",
    "дегустатор мороженого|Ем мороженое.#p Это тяжёлый труд!",
    "врач|Лечу людей и прошу их больше не болеть.",
    "садовник|Разговариваю с цветами, и они растут.",
    "директор зоопарка|Слежу, чтобы жирафы не обижали пингвинов.",
    "строитель|Строю дома.#p Пока все стоят.",
    "тестировщик будущего|Проверяю, всё ли будет хорошо.#p Пока да!",
]
# Quests "form param|text|answers": form 0 choice (param columns), 1 digits, 2 letters (param
# max length). 0 sex, 1 birth year, 2 first name, 5 surname (ScriptManager relies on these).
QUESTS = [
    "0 2|Укажите ваш пол|Мужской;Женский",
    "1 4|В каком году вы родились?|",
    "2 10|Как вас зовут?|",
    "0 4|Какое время года вам больше нравится?|Зима;Весна;Лето;Осень",
    "1 1|Сколько чашек чая или кофе вы выпиваете за день?|",
    "2 12|Введите вашу фамилию|",
    "0 3|Кого вы возьмёте домой?|Кошку;Собаку;Рыбку",
    "1 2|Ваше любимое число от 0 до 99?|",
    "0 2|Что вы сделаете, найдя на улице кошелёк?|Верну:хозяину;Оставлю:себе",
    "0 3|Как часто вы заглядываете в будущее?|Часто;Иногда;Никогда",
]


def s(t):  # PicMan.ReadString: u16 byte length (0 = null), UTF-8 bytes
    b = (t or "").encode("utf-8")
    return struct.pack(">H", len(b)) + b


def check(t):
    assert "\t" not in t and len(t) < 120, t
    assert not re.search(r"DDDD(?!-\d)", t) and not re.search(r"@[5-9]", t), t


def txt_data():
    out = struct.pack(">H", len(PHRASES))
    for p in PHRASES:
        c, t, a = p.split("|")
        check(t), check(a)
        out += bytes(int(x) for x in c) + s(t) + s(a)
    names = [(n, i + 1) for i, l in enumerate(NAMES) for n in l.split()]
    out += struct.pack(">H", len(names)) + b"".join(s(n) + bytes([x]) for n, x in names)
    out += struct.pack(">H", len(JOBS))
    for j in JOBS:
        n, a = j.split("|")
        assert "@" not in j and "DDDD" not in j  # jobs are said as they are
        out += s(n) + s(a)
    out += struct.pack(">H", len(QUESTS))
    for q in QUESTS:
        c, t, a = q.split("|")
        out += bytes(int(x) for x in c.split()) + s(t) + s(a)
    return out


def pack(files):  # PackIMG: u16 count, (len byte, Cp1251 name, u32 absolute offset)*, files
    off = 2 + sum(1 + len(n.encode("cp1251")) + 4 for n, _ in files)
    head, body = struct.pack(">H", len(files)), b""
    for n, d in files:
        head += bytes([len(n.encode("cp1251"))]) + n.encode("cp1251") + struct.pack(">I", off)
        body += d
        off += len(d)
    return head + body


def img(im, name):
    b = io.BytesIO()
    if name.endswith(".jpg"):
        im.convert("RGB").save(b, "JPEG", quality=60)
    else:
        im.save(b, "PNG", optimize=True)
    return name, b.getvalue()


def fon(name, hue, sat=.45):
    col = lambda v: tuple(int(255 * x) for x in colorsys.hsv_to_rgb(hue, sat, v))
    im = Image.new("RGB", (400, 240), col(.85))
    ImageDraw.Draw(im).rectangle((0, 150, 400, 240), fill=col(.55))  # floor band
    return img(im, name)


def pics():
    f = [fon("mainmenu.jpg", .33, .3)]
    h = Image.new("RGBA", (64, 64))
    d = ImageDraw.Draw(h)
    d.ellipse((2, 6, 34, 38), fill="red")
    d.ellipse((30, 6, 62, 38), fill="red")
    d.polygon([(4, 28), (60, 28), (32, 60)], fill="red")
    f.append(img(h, "heart.png"))
    k = Image.new("RGBA", (64, 64))
    d = ImageDraw.Draw(k)
    d.rounded_rectangle((1, 1, 62, 62), 10, fill=(200, 200, 205), outline=(90, 90, 100), width=3)
    fnt = ImageFont.truetype("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf", 18)
    for y, t in ((20, "<-"), (42, "СТЕР")):
        d.text((32, y), t, fill=(150, 0, 0), font=fnt, anchor="mm")
    f.append(img(k, "ui_keyb_back.png"))
    f.append(fon("test_fon.jpg", .6, .25))
    f += [fon("fon%d.%s" % (i, "jpg" if i == 4 else "png"), i / 32, (.35, .6)[i % 2]) for i in range(32)]
    return f


SOUNDS = {  # sox synth arguments
    "click0.mp3": "synth 0.05 square 1000 fade 0 0.05 0.03",
    "click1.mp3": "synth 0.05 square 700 fade 0 0.05 0.03",
    "click2.ogg": "synth 0.04 square 1500 fade 0 0.04 0.03",
    "show_wind.mp3": "synth 0.3 sine 300-900 fade 0.05 0.3 0.1",
    "hide_wind.mp3": "synth 0.3 sine 900-300 fade 0.05 0.3 0.1",
    "wrong.mp3": "synth 0.4 square 110 fade 0 0.4 0.1 vol 0.5",
    "time.mp3": "synth 0.02 square 2000 fade 0 0.02 0.01 pad 0 0.23",
    "tada.mp3": "synth 0.6 pluck C4 pluck E4 pluck G4 pluck C5 delay 0 0.12 0.24 0.36 remix - norm -3",
    "say.mp3": "synth 0.04 square 600 fade 0 0.04 0.02 vol 0.5",
    "aplod.mp3": "synth 0.9 pinknoise tremolo 14 90 fade 0.05 0.9 0.4 vol 0.6",
}


def snds():
    f = []
    with tempfile.TemporaryDirectory() as tmp:
        for n, fx in SOUNDS.items():
            p = os.path.join(tmp, n)
            q = "0" if n.endswith(".ogg") else "32"  # ogg quality 0, mp3 32 kbit/s
            subprocess.run(["sox", "-R", "-r", "44100"] + ["-c", "4"] * ("pluck" in fx) + ["-n", "-r",
                            "22050", "-c", "1", "--comment", "", "-C", q, p] + fx.split(), check=True)
            f.append((n, open(p, "rb").read()))
    return f


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for n, d in (("txt_data.bin", txt_data()), ("PICS.bin", pack(pics())), ("SNDS.bin", pack(snds()))):
        open(os.path.join(OUT, n), "wb").write(d)
        print(n, len(d))
