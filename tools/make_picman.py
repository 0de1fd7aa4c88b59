#!/usr/bin/python3
"""Writes src/main/assets/IMG.bin (a PackIMG pack of the part PNGs) and src/main/assets/PERS.bin
(PicMan's parts, person templates, things and animations; format in PicMan.Init). Placeholder
art: each part image is one solid palette shape. Coordinates: x from the body centre (right is
the facing side), y from the feet line (up is negative)."""
import io
import math
import os
import struct
from PIL import Image, ImageDraw

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets')
pngs = {}    # name -> PNG bytes, in pack order
parts = []   # (bpars, (line0, line1), frames, pupils)


# Shape items; c 1 paints in the colour, 2 in the dark second colour, 0 erases.
def ln(w, *pts, c=1):
    return ('l', list(pts), w, c)


def ell(x0, y0, x1, y1, c=1):
    return ('e', [(x0, y0), (x1, y1)], 0, c)


def poly(*pts, c=1):
    return ('p', list(pts), 0, c)


def rect(x0, y0, x1, y1, c=1):
    return poly((x0, y0), (x1, y0), (x1, y1), (x0, y1), c=c)


def fr(name, col, items, grip=(0, 0), box=None):
    """Draws items (anchor coordinates) into one PNG; returns the frame record (name, w, h, ox,
    oy, gx, gy): ox/oy the image's top-left and gx/gy the grip point, both from the anchor."""
    if box is None:
        xs, ys = [], []
        for kind, pts, w, c in items:
            pad = w / 2 + 1
            xs += [p[0] + d for p in pts for d in (-pad, pad)]
            ys += [p[1] + d for p in pts for d in (-pad, pad)]
        box = (math.floor(min(xs)), math.floor(min(ys)), math.ceil(max(xs)) + 1, math.ceil(max(ys)) + 1)
    ox, oy, w, h = box[0], box[1], box[2] - box[0], box[3] - box[1]
    if name not in pngs:
        im = Image.new('P', (w, h), 0)
        im.putpalette([0, 0, 0] + list(col) + [40, 30, 30])
        d = ImageDraw.Draw(im)
        for kind, pts, lw, c in items:
            pts = [(x - ox, y - oy) for x, y in pts]
            if kind == 'l':
                d.line(pts, fill=c, width=lw, joint='curve')
                r = lw / 2 - .5
                for x, y in (pts[0], pts[-1]):
                    d.ellipse((x - r, y - r, x + r, y + r), fill=c)
            elif kind == 'e':
                d.ellipse(pts, fill=c)
            else:
                d.polygon(pts, fill=c)
        b = io.BytesIO()
        im.save(b, 'PNG', transparency=0, optimize=True, bits=2)
        pngs[name] = b.getvalue()
    return (name, w, h, ox, oy, round(grip[0]), round(grip[1]))


def part(track, frames, lines=(None, None), pupils=(), follow_mouth=False):
    """bpars: [track, frames, pupils, 0, 0], [0, 0, 0, 0, 2 for a head following the mouth]."""
    parts.append(([track, len(frames), len(pupils), 0, 0, 0, 0, 0, 0, 2 if follow_mouth else 0], lines, frames, pupils))
    return len(parts) - 1


def one(track, name, col, its, lines=(None, None)):
    return part(track, [fr(name, col, its)], lines)


SKIN = [(240, 200, 160), (205, 150, 110), (140, 95, 65)]
SHIRT = [(210, 40, 40), (40, 90, 210), (40, 160, 60), (230, 190, 30), (140, 60, 170)]
PANTS = [(30, 40, 90), (110, 70, 40), (35, 35, 35), (120, 120, 130)]
SKIRT = [(200, 60, 120), (60, 60, 160), (30, 30, 30), (0, 140, 140)]
HAIR = [(25, 20, 15), (110, 60, 20), (230, 200, 90), (200, 80, 20), (150, 150, 150)]
IRIS = [(90, 50, 20), (40, 90, 200), (40, 130, 50), (20, 20, 20)]
BONE, BONE2, BONE3 = (235, 230, 205), (215, 212, 190), (195, 192, 175)
SUIT, GREY, DARK, WHITE = (40, 45, 70), (110, 110, 115), (30, 30, 30), (250, 250, 250)

# Arm poses (shoulder, elbow, hand), x outward: 0 down, 1 hand at the mouth (microphone), 2 up,
# 3 swing out, 4 swing in, 5 shrug, 6 wave out, 7 hand on the head, 8 across the chest,
# 9 reach low, 10 punch.
ARM = [((2, 18), (3, 36)), ((5, 18), (-8, 4)), ((6, -17), (10, -35)), ((6, 17), (13, 33)),
       ((-2, 18), (-6, 35)), ((10, 15), (27, 8)), ((14, -12), (24, -28)), ((14, -14), (-2, -32)),
       ((4, 18), (-20, 12)), ((9, 17), (20, 30)), ((12, 6), (32, 6))]
REACH = 35 + 4 + 24   # a raised hand (35 up) with a thing (up to 24 above the grip)


def arms(tag, col, t=7):
    """Parts for tracks 3 and 4 (the second mirrored), 11 frames each, gripping at the hand."""
    res = []
    for track, s in ((3, 1), (4, -1)):
        fs = []
        for k, (el, hd) in enumerate(ARM):
            pts = [(0, 0), (s * el[0], el[1]), (s * hd[0], hd[1])]
            fs.append(fr('arm_%s_%d_%d' % (tag, track, k), col, [ln(t, *pts)], grip=pts[-1]))
        res.append(part(track, fs))
    return res


def legs(tag, cols, L, hx, t, skirt=0, top=0):
    """Legs from the hip anchor, the image padded up to the figure's top so that its height is
    the whole figure's. Frames: 0 stand, 1 and 2 walking steps, 3 squat (12 lower), 4 jump tuck."""
    h = t / 2
    def leg(s, k):
        if k == 3:
            kn, an, tx = (-hx - 10, (L - 12) / 2), (-hx - 3, L - 12 - h), -hx - 9
        elif k == 4:
            kn, an, tx = (-hx - 8, L * .35), (-hx - 4, L - 16 - h), -hx - 10
        elif (k, s) in ((1, 1), (2, -1)):
            kn, an, tx = (-hx - 5, L / 2 - 3), (-hx - 2, L - h - 8), -hx - 8
        else:
            kn, an, tx = (-hx, L / 2), (-hx, L - h), -hx - 6
        return ln(t, (-s * hx, 0), (s * kn[0], kn[1]), (s * an[0], an[1]), (s * tx, an[1]))
    res = []
    for c, col in enumerate(cols):
        fs = []
        for k in range(5):
            its = [leg(1, k), leg(-1, k)]
            if skirt:
                its.insert(0, poly((-skirt, -1), (skirt, -1), (skirt + 7, L * .45), (-skirt - 7, L * .45)))
            fs.append(fr('legs_%s%d_%d' % (tag, c, k), col, its, box=(-hx - 18, top, hx + 19, L)))
        res.append(part(0, fs))
    return res


def eyes(tag, hw, hh, col, iris, r=(4, 5)):
    """Both eyes in one image about the eye line: 0 closed, 1 open, 2 happy, 3 wide, 4 sleepy.
    Pupils 0 centre, 1 down, 2 back, 3 front (toward the facing side)."""
    cx, cy, sep, (rx, ry) = hw / 2, hh * .42, hw * .23, r
    def two(f):
        return [it for s in (-1, 1) for it in f(cx + s * sep)]
    shapes = [lambda x: [ln(2, (x - rx, cy), (x + rx, cy), c=2)],
              lambda x: [ell(x - rx, cy - ry, x + rx, cy + ry)],
              lambda x: [ell(x - rx, cy - ry, x + rx, cy + ry), rect(x - rx - 1, cy + 1, x + rx + 1, cy + ry + 1, c=0)],
              lambda x: [ell(x - rx - 1, cy - ry - 1, x + rx + 1, cy + ry + 1)],
              lambda x: [ell(x - rx, cy - ry, x + rx, cy + ry), rect(x - rx - 1, cy - ry - 1, x + rx + 1, cy - 1, c=0)]]
    fs = [fr('eyes_%s_%d' % (tag, k), col, two(f)) for k, f in enumerate(shapes)]
    pup = []
    for dx, dy in ((0, 0), (0, 2), (-2, 0), (2, 0)):
        its = two(lambda x: [ell(x + dx - 2, cy + dy - 2, x + dx + 2, cy + dy + 2)])
        box = (int(cx - sep + dx) - 4, int(cy + dy) - 4, int(cx + sep + dx) + 5, int(cy + dy) + 5)
        pup.append(fr('pupils_%s' % iris[0], iris[1], its, box=box))
    return part(7, fs, pupils=pup)


def mouth(tag, hw, hh, col):
    """0 closed, 1 open, 2 smile, 3 wide open, 4 frown."""
    cx, cy = hw / 2, hh * .76
    its = [ln(2, (cx - 5, cy), (cx + 5, cy)), ell(cx - 4, cy - 3, cx + 4, cy + 3),
           ln(2, (cx - 6, cy - 2), (cx, cy + 2), (cx + 6, cy - 2)), ell(cx - 6, cy - 2, cx + 6, cy + 3),
           ln(2, (cx - 6, cy + 2), (cx, cy - 2), (cx + 6, cy + 2))]
    return part(8, [fr('mouth_%s_%d' % (tag, k), col, [it]) for k, it in enumerate(its)])


def heads(tag, hw, hh):
    return [one(2, 'head_%s_%d' % (tag, c), col, [ell(-hw / 2, -hh + 3, hw / 2, 3), ell(-hw / 2 - 3, -hh * .5, hw / 2 + 3, -hh * .3)])
            for c, col in enumerate(SKIN)]


def skull(hw, hh):
    """The host's head opens its own jaw: its frames follow the mouth frame (0..4)."""
    fs = []
    for k, g in enumerate((0, 5, 2, 8, 1)):
        its = [ell(-hw / 2, -hh + 3, hw / 2, -5), poly((-hw / 3, -9 + g), (hw / 3, -9 + g), (hw / 4, 4 + g), (-hw / 4, 4 + g)),
               poly((0, -hh * .45), (-3, -hh * .3), (3, -hh * .3), c=0), ln(1 + k % 3, (-hw / 4, -6 + g / 2), (hw / 4, -6 + g / 2), c=0)]
        fs.append(fr('skull_%d' % k, BONE, its))
    return part(2, fs, follow_mouth=True)


def hairs(sex, hw, hh):
    """Hair styles (track 5, head top-left anchor), each in every hair colour."""
    if sex == 1:
        styles = [[poly((-2, hh * .35), (-1, 0), (hw / 2, -5), (hw + 1, 0), (hw + 2, hh * .35), (hw - 3, hh * .2), (3, hh * .2))],
                  [poly((-2, hh * .3), (0, -4), (5, 0), (9, -7), (13, -1), (17, -8), (21, -1), (25, -7), (28, 0),
                        (hw + 2, hh * .3), (hw - 2, hh * .18), (2, hh * .18))],
                  [ell(-3, -4, hw / 2 + 2, hh * .3), ell(hw / 2 - 4, -6, hw + 3, hh * .25), ell(hw / 4, -8, hw * .75, hh * .2)]]
    else:
        styles = [[poly((-4, hh + 10), (-3, 0), (hw / 2, -5), (hw + 3, 0), (hw + 4, hh + 10), (hw - 1, hh + 10),
                        (hw - 2, hh * .25), (2, hh * .25), (1, hh + 10))],
                  [poly((-4, hh * .8), (-3, 0), (hw / 2, -5), (hw + 3, 0), (hw + 4, hh * .8), (hw - 1, hh * .8),
                        (hw - 2, hh * .3), (hw / 2, hh * .18), (2, hh * .3), (1, hh * .8))],
                  [poly((-2, hh * .4), (-1, 0), (hw / 2, -4), (hw + 1, 0), (hw + 2, hh * .4), (hw - 3, hh * .22), (3, hh * .22)),
                   ell(hw / 2 - 7, -14, hw / 2 + 7, -1)]]
    return [one(5, 'hair%d_%d_%d' % (sex, s, c), col, st) for s, st in enumerate(styles) for c, col in enumerate(HAIR)]


def glasses(tag, hw, hh):
    cx, cy, sep = hw / 2, hh * .42, hw * .23
    its = [ell(cx + s * sep - 6, cy - 6, cx + s * sep + 6, cy + 6) for s in (-1, 1)]
    its += [ln(2, (cx - sep + 5, cy - 1), (cx + sep - 5, cy - 1))]
    its += [ell(cx + s * sep - 4, cy - 4, cx + s * sep + 4, cy + 4, c=0) for s in (-1, 1)]
    return one(6, 'glasses_%s' % tag, DARK, its, ("В DDDD-0 году вы надели очки\tТеперь я всё вижу!",
                                                   "В DDDD-0 году @0 стал@ носить очки"))


def tie(tag, hw, hh, col, n=28):
    x = hw / 2
    return one(6, 'tie_%s' % tag, col, [poly((x - 3, hh), (x + 3, hh), (x + 2, hh + 4), (x + 5, hh + n), (x, hh + n + 5),
                                              (x - 5, hh + n), (x - 2, hh + 4))])


def template(index, name, male, gen, L, bw, bh, hw, hh, ch, legs_args, link34=True, def_eye=1):
    """ch maps tracks 1..8 to part choices (-1 none); the legs come last, padded to the top of the
    tallest choice. Anchors: legs and body at the hip, head at the neck, hands at the shoulders,
    hair, accessory, eyes and mouth at the head's top-left."""
    sh = (bw // 2 - 4, -L - bh + 5)
    ht = (-(hw // 2), -L - bh - hh + 3)
    anc = [(0, -L), (0, -L), (0, -L - bh), sh, (-sh[0], sh[1]), ht, ht, ht, ht]
    top = sh[1] - REACH
    for t in (1, 2, 5, 6):
        for p in ch.get(t, []):
            if p >= 0:
                top = min([top] + [anc[t][1] + f[4] for f in parts[p][2]])
    ch[0] = legs(*legs_args, top=top + L)
    link = [-1, -1, -1, 1, 1, -1, -1, -1, -1] if link34 else [-1] * 9
    defk = [0] * 7 + [def_eye, 0]
    return (index, name, male, gen, anc, link, defk, [ch.get(t, []) for t in range(9)])


tpls = []
man_hair = hairs(1, 32, 36) + [-1]
wom_hair = hairs(2, 30, 34)
arm_cols = [arms('c%d' % i, c) for i, c in enumerate(SHIRT)]
for idx, name, sex, L, bw, bh, t in ((0, 'Мужчина', 1, 50, 40, 46, 10), (3, 'Крепыш', 1, 46, 52, 44, 12),
                                    (1, 'Женщина', 2, 52, 36, 42, 6), (4, 'Стройная', 2, 58, 32, 44, 6)):
    hw, hh = (32, 36) if sex == 1 else (30, 34)
    tg, x, y = 's%d' % sex, bw / 2, bh
    if sex == 1:
        shape = [poly((-x, -y + 5), (-x + 5, -y), (x - 5, -y), (x, -y + 5), (x, 0), (-x, 0))]
        acc = [-1, glasses(tg, hw, hh), tie(tg, hw, hh, (150, 20, 20)),
               one(6, 'beard', (100, 60, 30), [poly((0, hh * .55), (hw, hh * .55), (hw - 2, hh * .9), (hw / 2, hh + 6), (2, hh * .9)),
                                               ell(hw / 2 - 7, hh * .62, hw / 2 + 7, hh * .9, c=0)],
                   ("Бороду вы отрастили в DDDD-0 году\tМне идёт, правда?", "Бороду @0 отрастил в DDDD-0 году")),
               one(6, 'hat_man', (60, 60, 70), [ln(3, (-4, 0), (hw + 4, 0)), ell(3, -14, hw - 3, 4)],
                   ("В DDDD-0 году вы купили шляпу и с тех пор её не снимаете\tОна приносит мне удачу!",
                    "В DDDD-0 году @0 купил эту шляпу и с тех пор её не снимает"))]
        hair, mcol, cols = man_hair, (150, 40, 40), PANTS
    else:
        shape = [poly((-x, -y + 4), (-x + 4, -y), (x - 4, -y), (x, -y + 4), (x - 5, -y * .45), (x, 0), (-x, 0), (-x + 5, -y * .45))]
        acc = [-1, glasses(tg, hw, hh),
               one(6, 'bow', (220, 30, 60), [poly((hw - 6, -2), (hw + 6, -10), (hw + 6, 6)), poly((hw - 6, -2), (hw - 16, -10), (hw - 16, 6))],
                   ("В DDDD-0 году вы стали носить бантик\tЭто мой талисман!", "В DDDD-0 году @0 стала носить бантик")),
               one(6, 'hat_woman', (230, 200, 120), [ln(4, (-8, 2), (hw + 8, 2)), ell(2, -12, hw - 2, 6)],
                   ("Эту шляпку вам подарили в DDDD-0 году\tИ я её обожаю!", "Эту шляпку @2 подарили в DDDD-0 году"))]
        hair, mcol, cols = wom_hair, (210, 30, 60), SKIRT
    ch = {1: [one(1, 'body%d_%d' % (idx, c), col, shape) for c, col in enumerate(SHIRT)], 2: heads(tg, hw, hh),
          3: [a[0] for a in arm_cols], 4: [a[1] for a in arm_cols], 5: hair, 6: acc,
          7: [eyes(tg, hw, hh, WHITE, ('%s%d' % (tg, i), col)) for i, col in enumerate(IRIS)], 8: [mouth(tg, hw, hh, mcol)]}
    tpls.append(template(idx, name, sex, sex, L, bw, bh, hw, hh, ch, (str(idx), cols, L, bw // 2 - 8, t, 0 if sex == 1 else bw // 2 - 2)))

# The host: a skeleton in a top hat and a bow tie.
hw, hh, L, bw, bh = 36, 40, 52, 40, 48
ribs = [ell(-bw / 2, -bh, bw / 2, -4), ln(5, (-bw / 3, -3), (bw / 3, -3))]
ribs += [ln(2, (s * (bw / 2 - 3), y), (s * 3, y), c=0) for s in (-1, 1) for y in range(-bh + 10, -6, 7)]
ba = arms('bone', BONE3, 4)
bow = [poly((hw / 2, hh + 4), (hw / 2 + s * 8, hh - 1), (hw / 2 + s * 8, hh + 9)) for s in (-1, 1)]
host_ch = {1: [one(1, 'ribs', BONE2, ribs)], 2: [skull(hw, hh)], 3: [ba[0]], 4: [ba[1]],
           5: [one(5, 'top_hat', DARK, [ln(3, (-3, -1), (hw + 3, -1)), rect(hw * .2, -24, hw * .8, 0)])],
           6: [one(6, 'bowtie%d' % c, col, bow) for c, col in enumerate(SHIRT[:3])],
           7: [eyes('host', hw, hh, DARK, ('host', (230, 40, 40)), (5, 6))]}
tpls.append(template(2, 'Скелетон', 1, 0, L, bw, bh, hw, hh, host_ch, ('host', [BONE], L, 9, 4), link34=False, def_eye=3))
# The advert man: suit, cap and tie; things[1], the microphone, goes in his track-3 hand.
hw, hh, L, bw, bh = 32, 36, 50, 42, 48
x = bw / 2
suit = [poly((-x, -bh + 5), (-x + 5, -bh), (x - 5, -bh), (x, -bh + 5), (x, 0), (-x, 0)), poly((-6, -bh - 1), (6, -bh - 1), (0, -bh + 14), c=0)]
cap = [ell(-1, -7, hw + 1, hh * .5), rect(-2, hh * .24, hw + 2, hh * .6, c=0), ln(3, (hw / 2, hh * .2), (hw + 12, hh * .2))]
sa = arms('suit', SUIT)
adv_ch = {1: [one(1, 'suit', SUIT, suit)], 2: heads('s1', hw, hh)[:1], 3: [sa[0]], 4: [sa[1]],
          5: [one(5, 'cap%d' % c, col, cap) for c, col in enumerate(SHIRT[:3])],
          6: [tie('adv%d' % c, hw, hh, col, 34) for c, col in enumerate(((200, 30, 30), (230, 190, 30)))],
          7: [eyes('s1', hw, hh, WHITE, ('s13', IRIS[3]))], 8: [mouth('s1', hw, hh, (150, 40, 40))]}
tpls.append(template(26, 'Рекламщик', 1, 0, L, bw, bh, hw, hh, adv_ch, ('adv', [GREY], L, 13, 10), link34=False))

# Things: (group, image, long name, comment, colour, items, grip). Groups 0 and 1 are the two sets
# a generated person may get; -1 is never handed out (the microphone, things[1]).
TH = [(0, 'umbrella', 'зонтик', 'Я всегда беру его с собой, вдруг дождь', (40, 40, 120),
       [ln(2, (4, 4), (0, 0), (-4, 4), (-4, 30)), poly((-4, 8), (3, 34), (-11, 34))], (0, 0)),
      (-1, 'mic', 'микрофон', None, (60, 60, 60), [ln(4, (0, 0), (0, -12)), ell(-4, -19, 4, -11)], (0, 0)),
      (0, 'case', 'портфель', 'Там важные документы. Очень важные!', (110, 60, 20),
       [ln(2, (-4, 3), (-4, 0), (4, 0), (4, 3)), rect(-11, 3, 11, 19)], (0, 0)),
      (0, 'guitar', 'гитара', 'Я немного играю. Хотите, спою?', (200, 120, 40),
       [ln(4, (0, 0), (0, 22)), ell(-7, 18, 7, 30), ell(-9, 26, 9, 42), ell(-2, 28, 2, 32, c=0)], (0, 2)),
      (0, 'flowers', 'букет цветов', 'Это для моей второй половинки', (220, 30, 80),
       [ln(3, (0, 6), (0, -6)), ell(-8, -16, 0, -8), ell(0, -17, 8, -9), ell(-4, -22, 4, -14)], (0, 0)),
      (0, 'phone', 'телефон', 'Без него я как без рук!', DARK, [rect(-4, -10, 4, 4)], (0, 0)),
      (0, 'book', 'книга', 'Читаю по дороге на работу. Уже на середине!', (40, 100, 170),
       [rect(-8, -10, 8, 10), ln(1, (0, -10), (0, 10), c=0)], (0, 0)),
      (0, 'bag', 'пакет', 'Только что из магазина, купил@ всё к ужину', (230, 230, 240),
       [ln(2, (-5, 6), (-4, 0), (4, 0), (5, 6)), poly((-9, 5), (9, 5), (11, 26), (-11, 26))], (0, 0)),
      (0, 'pan', 'сковородка', 'Лучше не спрашивайте...', DARK, [ln(3, (0, 0), (0, 14)), ell(-11, 12, 11, 34)], (0, 0)),
      (1, 'ball', 'мяч', 'Люблю футбол! Сыграем?', (240, 140, 20), [ln(2, (0, 0), (0, 2)), ell(-9, 1, 9, 19)], (0, 0)),
      (1, 'keys', 'ключи', 'Это от моей новой квартиры', (200, 170, 40),
       [ell(-4, -4, 4, 4), ell(-2, -2, 2, 2, c=0), ln(2, (0, 4), (0, 16), (3, 16))], (0, 0))]


# Animations: name, walk slot (-1 none), steps (ms, lift, sound kind, {track: frame, -1 = its
# default}). Only animations that set the legs lift. Legs 0 stand, 1/2 steps, 3 squat, 4 tuck;
# hands as ARM. Sound kinds index PicMan.animations_sounds: 1/2 steps, 3 landing, 4 hit, 5 swing.
def jump(h, hands=None):
    st = {0: 4} if hands is None else {0: 4, 3: hands, 4: hands}
    return [(90, -h // 2, 0, st), (110, -h, 0, {}), (90, -h // 2, 0, {}), (120, 0, 3, dict((t, -1) for t in st))]


def mah(t):
    return [(220, 0, 0, {t: 2}), (220, 0, 0, {t: 6})] * 2


BACK = {0: -1, 3: -1, 4: -1}
ANIMS = [('WALK', 0, [(130, -2, 1, {0: 1}), (130, 0, 0, {0: -1}), (130, -2, 2, {0: 2}), (130, 0, 0, {0: -1})]),
         ('WALK+HANDS', 1, [(130, -2, 1, {0: 1, 3: 3, 4: 4}), (130, 0, 0, BACK), (130, -2, 2, {0: 2, 3: 4, 4: 3}), (130, 0, 0, BACK)]),
         ('SIT_DOWN', -1, [(150, 6, 0, {0: 3}), (250, 12, 0, {})]),
         ('DESPAIR', -1, [(250, 0, 0, {3: 5, 4: 5}), (300, 12, 0, {0: 3, 3: 9, 4: 9})]),
         ('DESPAIR+HANDS', -1, [(200, 0, 0, {3: 2, 4: 2}), (300, 12, 0, {0: 3, 3: 7, 4: 7})]),
         ('DONT-KNOW', -1, [(250, 0, 0, {3: 5, 4: 5}), (700, 0, 0, {}), (200, 0, 0, {3: -1, 4: -1})]),
         ('ПЛЕЧИ', -1, [(150, 0, 0, {3: 5, 4: 5}), (150, 0, 0, {3: -1, 4: -1})] * 2),
         ('HAND_WIN', -1, [(200, 0, 5, {3: 2})] + mah(3)[1:] + [(200, 0, 0, {3: -1})]),
         ('JUMP', -1, jump(16)), ('JUMP2', -1, jump(8) + jump(12)), ('JUMP+HANDS', -1, jump(16, 2)),
         ('FIGHT', -1, [(160, 0, 4, {0: 1, 3: 10}), (160, 0, 0, {3: -1}), (160, 0, 4, {0: 2, 4: 10}), (160, 0, 0, {4: -1}),
                        (160, 0, 4, {0: 1, 3: 10}), (200, 0, 0, {0: -1, 3: -1})]),
         ('PICKUP_THING', -1, [(200, 6, 0, {0: 3, 3: 3}), (500, 12, 0, {3: 9}), (200, 6, 0, {3: 3}), (150, 0, 0, {0: -1, 3: -1})]),
         ('LEFT_HAND_KROSS', -1, [(250, 0, 0, {4: 8}), (900, 0, 0, {}), (200, 0, 0, {4: -1})]),
         ('LEFT_HAND_CIRCLE', -1, [(120, 0, 0, {4: k}) for k in (3, 5, 6, 2, 7, 1, 8, 4, -1)]),
         ('LHAND_MAH', -1, mah(4)), ('RHAND_MAH', -1, mah(3))]


def s(v):
    """PicMan.ReadString: u16 byte length (0 for null), UTF-8 bytes."""
    b = b'' if v is None else v.encode('utf-8')
    return struct.pack('>H', len(b)) + b


def frames(fs):
    return struct.pack('>B', len(fs)) + b''.join(s(f[0]) + struct.pack('>6h', *f[1:]) for f in fs)


def main():
    out = [struct.pack('>H', len(parts))]
    for bp, lines, fs, pup in parts:
        out += [struct.pack('>10b', *bp), s(lines[0]), s(lines[1]), frames(fs), frames(pup)]
    out.append(struct.pack('>H', len(tpls)))
    for idx, name, male, gen, anc, link, defk, ch in tpls:
        out += [struct.pack('>B', idx), s(name), struct.pack('>2B', male, gen)]
        out += [struct.pack('>2hbBB%dh' % len(ch[t]), anc[t][0], anc[t][1], link[t], defk[t], len(ch[t]), *ch[t]) for t in range(9)]
    out.append(struct.pack('>H', len(TH)))
    for g, img, long_name, comment, col, its, grip in TH:
        out += [struct.pack('>b', g), s(long_name), s(comment), frames([fr('th_' + img, col, its, grip)])[1:]]
    out.append(struct.pack('>H', len(ANIMS)))
    for name, walk, steps in ANIMS:
        out += [s(name), struct.pack('>bB', walk, len(steps))]
        for ms, dy, snd, st in steps:
            out.append(struct.pack('>HbBB', ms, dy, snd, len(st)) + b''.join(struct.pack('>Bb', t, k) for t, k in sorted(st.items())))
    with open(os.path.join(OUT, 'PERS.bin'), 'wb') as f:
        f.write(b''.join(out))
    # PackIMG: u16 count, per entry a length byte, Cp1251 name, u32 absolute offset; then the files.
    names = [n.encode('cp1251') for n in pngs]
    pos = 2 + sum(5 + len(n) for n in names)
    hdr = [struct.pack('>H', len(names))]
    for n, data in zip(names, pngs.values()):
        hdr.append(struct.pack('>B', len(n)) + n + struct.pack('>I', pos))
        pos += len(data)
    with open(os.path.join(OUT, 'IMG.bin'), 'wb') as f:
        f.write(b''.join(hdr + list(pngs.values())))
    print('%d parts, %d templates, %d images, %d bytes' % (len(parts), len(tpls), len(names), pos))


main()
