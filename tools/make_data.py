#!/usr/bin/env python3
"""Writes the game's data files and placeholder art into src/main/resources/bin.

Every file is in DataInputStream form (big-endian numbers, strings as writeUTF); the layout of
each one is described at the class that reads it. The art is missing: each image is a plain
single-colour PNG of the size the drawing code implies. Run from anywhere: python3 tools/make_data.py
"""
import os, struct, sys, zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, "src", "main", "resources", "bin")
NONE = -32768


class Data:
    def __init__(self):
        self.b = bytearray()

    def byte(self, *v):
        for x in v:
            self.b += struct.pack(">b", x)
        return self

    def short(self, *v):
        for x in v:
            self.b += struct.pack(">h", x)
        return self

    def int(self, *v):
        for x in v:
            self.b += struct.pack(">i", x)
        return self

    def bool(self, v):
        return self.byte(1 if v else 0)

    def utf(self, s):
        raw = s.encode("utf-8")  # equal to Java's modified UTF-8 for these texts (no NUL, BMP only)
        self.b += struct.pack(">H", len(raw)) + raw
        return self

    def shorts(self, values):
        return self.short(len(values), *values)

    def block(self, d):
        self.b += struct.pack(">i", len(d.b)) + d.b
        return self

    def save(self, name):
        with open(os.path.join(OUT, name), "wb") as f:
            f.write(self.b)


def png(name, w, h, rgba):
    raw = b"".join(b"\0" + bytes(rgba) * w for _ in range(h))
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body) & 0xFFFFFFFF)
    data = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 6, 0, 0, 0)) \
        + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b"")
    path = os.path.join(OUT, name + ".png")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def signs(text, *marks):
    """Text signs: the marked words switch to a style and back (triples: position, type, style)."""
    out = []
    for word, style in marks:
        at = text.index(word)
        out += [at, 2, style, at + len(word), 3, 0]
    return out


# ---- texts of the title screens ----
HELPS = ["【操作说明】\n方向键或2、4、6、8键：行走\n5键或确定键：攻击、对话、确认\n"
         "*键：喝酒（慢慢恢复生命）\n#键：吃药（恢复生命）\n0键：进入商店\n左软键：系统菜单\n右软键：游戏菜单\n"
         "【游戏目标】\n帮助青石村的村民讨伐村外的野狼，再深入北面的黑风林，查明妖气的来历。\n"
         "打倒怪物可以获得经验和金钱，经验满了就会升级，升级后获得技能点。"]
ABOUT = ["青石村传说\n一款动作角色扮演游戏\n\n版本 1.0\n\n感谢您的游玩！"]
ACTIVE_INFO = ["青石村外为免费试玩部分", "进入黑风林需要激活正式版"]

# ---- activation (ActivationDialog.loadActiveConfig); the billing stand-in listens on this port ----
BILLING = "http://localhost:18090"


def title_files():
    d = Data()
    for block in (HELPS, ABOUT, ACTIVE_INFO):
        d.int(len(block))
        for s in block:
            d.utf(s)
    d.save("help_about.bin")
    Data().utf("青石村传说").utf("游戏开发组").utf("8").utf("游戏激活成功，已扣费8元！") \
        .utf("游戏激活成功，本次激活免费，感谢您的支持！！").utf("游戏激活失败！请检查网络设置后尝试重新激活！") \
        .utf(BILLING + "/start").utf(BILLING + "/active").bool(True).save("active.bin")
    Data().byte(1).save("switch.bin")


# ---- actors: type -> class id and animation ----
PLAYER, WOLF, TREE, ELDER, MARKER = range(5)
CLASS_IDS = [0, 3, 7, 4, 1]
TYPE_ANIMATIONS = [0, 1, 2, 3, -1]
IMAGES = [("role", 24, 32, (40, 90, 220, 255)), ("wolf", 28, 20, (200, 40, 40, 255)),
          ("tree", 28, 36, (30, 110, 40, 255)), ("npc", 20, 32, (230, 200, 60, 255)),
          ("face", 48, 64, (150, 150, 150, 255)), ("icon", 16, 16, (230, 180, 40, 255))]
TALK, ICONS = 4, 5
# monster templates: max HP, attack, defence, experience, money, speed (1/256 px a frame), sight (px)
MONSTERS = [[40, 12, 2, 20, 15, 320, 90], [90, 18, 5, 45, 40, 200, 100]]


def actor(kind, template, misc, x, y, facing, rect=None, camera=0):
    """An actor row of 16 shorts: type, template/script, misc, action, -, -, -, facing, x, y,
    rect (left, top, right, bottom), -, camera mode."""
    l, t, r, b = rect or (x - 32, y - 48, x + 32, y + 16)
    return [kind, template, misc, 0, 0, 0, 0, facing, x, y, l, t, r, b, 0, camera]


DOWN, LEFT, UP, RIGHT = range(4)


def key(frame, action, facing, dx, dy):
    return [frame, action, facing, dx, dy]


SCENES = [
    {   # 0: outside the village: the elder, four wolves (two kept once killed), a camera marker
        "name": "青石村外", "animations": [1, 3], "size": (30, 40),
        "actors": [actor(PLAYER, 0, 0x0C, 240, 600, UP, (0, 0, 479, 639)),
                   actor(ELDER, 0, 0x08, 240, 470, DOWN),
                   actor(WOLF, 0, 0x1C, 100, 200, DOWN), actor(WOLF, 0, 0x1C, 380, 220, DOWN),
                   actor(WOLF, 0, 0x48, 120, 330, DOWN), actor(WOLF, 0, 0x48, 360, 340, DOWN),
                   actor(MARKER, 0, 0x02, 240, 560, UP)],
        # cutscene: the camera marker rises over the wolves' field while the player looks on
        "cutscenes": [(60, [(6, key(0, 0, UP, 0, -3)), (0, key(0, 0, UP, 0, 0))])],
        "triggers": [(200, 570, 280, 630, 1), (208, 0, 271, 20, 2)],
    },
    {   # 1: the dark forest: two kept tree demons, a wolf, a camera marker; the way back south
        "name": "黑风林", "animations": [1, 2], "size": (30, 30),
        "actors": [actor(PLAYER, 0, 0x0C, 240, 440, UP, (0, 0, 479, 479)),
                   actor(TREE, 1, 0x1C, 150, 150, DOWN), actor(TREE, 1, 0x1C, 330, 160, DOWN),
                   actor(WOLF, 0, 0x48, 240, 260, DOWN),
                   actor(MARKER, 0, 0x02, 240, 440, UP)],
        "cutscenes": [(40, [(4, key(0, 0, UP, 0, -2)),
                            (3, key(0, 1, LEFT, -1, 0) + key(20, 1, RIGHT, 1, 0))])],
        "triggers": [(208, 452, 271, 479, 1)],
    },
]

GRASS, TREES, PATH, WATER = range(4)
TILE_KINDS = [(0x3A7D3A, 0), (0x1E4D1E, 1), (0xA08050, 0), (0x2050A0, 1)]


def tiles(scene):
    cols, rows = scene["size"]
    t = [[GRASS] * cols for _ in range(rows)]
    for r in range(rows):
        for c in range(cols):
            if r in (0, rows - 1) or c in (0, cols - 1):
                t[r][c] = TREES
    for r in range(rows):
        t[r][14] = t[r][15] = PATH
    if scene["name"] == "青石村外":
        t[rows - 1][14] = t[rows - 1][15] = TREES
        for r in range(20, 24):
            for c in range(3, 8):
                t[r][c] = WATER
        for r, c in [(10, 20), (10, 21), (11, 21), (26, 22), (27, 22), (27, 23)]:
            t[r][c] = TREES
    else:
        t[0][14] = t[0][15] = TREES
        for r, c in [(8, 6), (8, 7), (9, 7), (14, 20), (15, 20), (15, 21), (20, 9)]:
            t[r][c] = TREES
    return t


def scene_files():
    game = Data().shorts(CLASS_IDS).shorts(TYPE_ANIMATIONS).short(6, len(IMAGES), TALK, ICONS).shorts([0, TALK])
    game.short(len(SCENES))
    for s in SCENES:
        game.utf(s["name"]).shorts(s["animations"])
    game.short(len(MONSTERS))
    for m in MONSTERS:
        game.shorts(m)
    game.save("game.bin")

    scenes, maps = Data().short(len(SCENES)), Data().short(len(SCENES))
    for s in SCENES:
        d = Data().short(0).short(len(s["actors"]))
        for a in s["actors"]:
            d.short(*a)
        d.short(len(s["cutscenes"]))
        for length, tracks in s["cutscenes"]:
            d.short(length).shorts([a for a, _ in tracks])
            for _, keys in tracks:
                d.short(len(keys)).byte(*keys)
        scenes.block(d)
        cols, rows = s["size"]
        m = Data().short(cols, rows).byte(len(TILE_KINDS))
        for color, solid in TILE_KINDS:
            m.int(color).byte(solid)
        for row in tiles(s):
            m.byte(*row)
        m.short(len(s["triggers"]))
        for t in s["triggers"]:
            m.short(*t)
        maps.block(m)
    scenes.save("scene.bin")
    maps.save("map.bin")


def animation_file():
    d = Data().short(len(IMAGES))
    for name, *_ in IMAGES:
        d.utf(name)
    d.short(6)
    for i, (name, w, h, color) in enumerate(IMAGES):
        a = Data().short(i).byte(1).short(0, 0, w, h, -w // 2, -h)
        actions = 10 if i == ICONS else (2 if i == TALK else 16)
        a.byte(actions)
        for _ in range(actions):
            a.byte(1, 0, 4)
        d.block(a)
        png(name, w, h, color)
    d.save("animation.bin")


# ---- script texts, questions, text styles ----
TEXT_STYLES = [(0, 0), (1, 1), (2, 0)]  # (colour index of Metrics.colors, font 0 plain 1 bold 2 large)
QUESTIONS = [("你愿意帮助村子讨伐野狼吗？", ["愿意", "不愿意", "让我想想", "先问问报酬", "以后再说"])]
VARS = [0, 2, 0]  # 0 intro seen, 1 talked to the elder on this visit (reset per scene), 2 forest seen

# script ops, see TaskIndex
END, DIALOG, QUESTION, IF_ANSWER, BOARD, PAN, CUTSCENE, SCENE, GATE, SET, IF_VAR, MOVE, ACTION, SAVE, GOTO = range(15)


def op(code, *args, to=None):
    return (code, list(args), [] if to is None else [to])


SCRIPTS = [
    {   # scene 0
        "texts": [("年轻人，最近村外的野狼越来越多，已经伤了不少上山砍柴的村民。村里的猎户们也拿这群畜生没有办法，北边黑风林里的妖气更是一天比一天重，真是让人发愁啊。", [("野狼", 1), ("黑风林", 2)]),
                  ("唉，那你再考虑考虑吧。", []),
                  ("太好了！村里的告示都在这里，你看看能帮上什么忙。", [("告示", 2)]),
                  ("我帮你把这段旅程记下来了。", []),
                  ("青石村外，野狼出没，村民们人心惶惶……", []),
                  ("少侠，请留步！", [])],
        "scripts": [
            [op(IF_VAR, 1, 1, to=8), op(SET, 1, 1), op(DIALOG, 0, 1, 0, 1, 0), op(QUESTION, 0),
             op(IF_ANSWER, 0, 0, to=7), op(DIALOG, 0, 1, 1, 1, 0), op(END),
             op(DIALOG, 0, 1, 2, 1, 0), op(BOARD, 0), op(SAVE), op(DIALOG, 0, 1, 3, 1, 0), op(END)],
            [op(IF_VAR, 0, 1, to=7), op(SET, 0, 1), op(DIALOG, 1, -1, 4, -1, 0), op(PAN, 240, 470),
             op(DIALOG, 0, 1, 5, 1, 1), op(ACTION, 1, 2, 12, 1), op(CUTSCENE, 0, 6, 0), op(END)],
            [op(GATE), op(SCENE, 1, 15, 27, 1, 0)],
        ],
    },
    {   # scene 1
        "texts": [("黑风林中妖气弥漫，小心行事。", [("妖气", 1)])],
        "scripts": [
            [op(IF_VAR, 2, 1, to=3), op(SET, 2, 1), op(CUTSCENE, 0, 4, 1), op(DIALOG, 1, -1, 0, -1, 0),
             op(SAVE), op(END)],
            [op(SCENE, 0, 15, 2, 2, -1)],
        ],
    },
]


def text_files():
    d = Data().short(len(TEXT_STYLES))
    for color, font in TEXT_STYLES:
        d.short(color, font)
    d.save("dialog.bin")
    d = Data().short(len(QUESTIONS))
    for text, options in QUESTIONS:
        d.utf(text).shorts(signs(text, ("野狼", 1))).short(len(options))
        for o in options:
            d.utf(o)
    d.save("question.bin")
    d = Data().short(len(VARS)).byte(*VARS).short(len(SCRIPTS))
    for s in SCRIPTS:
        b = Data().short(len(s["texts"]))
        for text, marks in s["texts"]:
            b.utf(text).shorts(signs(text, *marks))
        b.short(len(s["scripts"]))
        for script in s["scripts"]:
            b.short(len(script))
            for code, args, links in script:
                step = Data().byte(code).short(*args)
                b.byte(len(step.b)).b += step.b
                b.byte(len(links)).byte(*links)
        d.block(b)
    d.save("script.bin")


# ---- tasks and quest boards ----
TASKS = [  # type, name, description, accept, finish, rewards, goal (monster template, count)
    (0, "讨伐野狼", "村外野狼成群，讨伐三只野狼。", "请小心，野狼常在村子北边出没。", "做得好！村子安全多了。",
     (35, 100, 14, 200, 2, 3, NONE, 0), (0, 3)),
    (1, "黑风林的树妖", "到北面的黑风林讨伐两只树妖。", "黑风林就在村子北面。", "你果然身手不凡！",
     (4, 5, NONE, 0, NONE, 0, 4, 1), (1, 2)),
]
CHAINS = [[0, 1]]


def task_file():
    d = Data().short(len(TASKS))
    for kind, name, desc, accept, finish, rewards, goal in TASKS:
        d.short(kind).utf(name).utf(desc).utf(accept).utf(finish).short(*rewards).short(*goal)
    d.short(len(CHAINS))
    for c in CHAINS:
        d.shorts(c)
    d.save("task.bin")


# ---- gear, items, skills, the upgrade table ----
GEAR = [  # name, description, kind, icon, price, level needed, level cap, gain per upgrade, stats[7]
    ("铁剑", "普通的铁剑。", 0, 0, 100, 1, 5, 3, [0, 0, 0, 0, 5, 0, 0]),
    ("布衣", "粗布衣服。", 1, 1, 80, 1, 5, 2, [0, 0, 0, 0, 0, 3, 0]),
    ("青铜剑", "锋利的青铜剑。", 0, 0, 300, 3, 5, 4, [0, 0, 0, 0, 12, 0, 0]),
    ("皮甲", "结实的皮甲。", 1, 1, 250, 2, 5, 3, [0, 0, 0, 0, 0, 8, 0]),
    ("玉佩", "温润的玉佩。", 4, 2, 150, 1, 5, 1, [0, 0, 0, 0, 0, 0, 3]),
    ("护身符", "驱邪的护身符。", 4, 2, 200, 1, 5, 1, [0, 30, 0, 0, 0, 0, 1]),
]
ITEMS = [  # name, description, type (0 HP, 1 MP, 2 wine, 10 task item, 12..14 gems, 15 material), icon, price, effect
    ("回魔丹", "恢复30点魔法。", 1, 3, 30, 30), ("大回魔丹", "恢复80点魔法。", 1, 3, 70, 80),
    ("小还丹", "恢复50点生命。", 0, 4, 30, 50), ("大还丹", "恢复150点生命。", 0, 4, 80, 150),
    ("米酒", "慢慢恢复40点生命。", 2, 5, 20, 40), ("黄酒", "慢慢恢复80点生命。", 2, 5, 40, 80),
    ("竹叶青", "慢慢恢复120点生命。", 2, 5, 60, 120), ("女儿红", "慢慢恢复200点生命。", 2, 5, 100, 200),
    ("村长信物", "村长交给你的信物，不能出售。", 10, 6, 0, 0), ("狼牙", "野狼的牙齿。", 15, 6, 10, 0),
    ("力量之石", "升级武器用的宝石。", 12, 7, 500, 0), ("防御之石", "升级护甲用的宝石。", 13, 7, 500, 0),
    ("必杀之石", "升级饰品用的宝石。", 14, 7, 500, 0),
]
SKILLS = [("烈焰斩一重", "挥出烈焰的一刀。"), ("烈焰斩二重", "更猛烈的烈焰斩。"), ("烈焰斩三重", "烈焰斩的最高境界。"),
          ("护体真气一重", "以真气护身。"), ("护体真气二重", "更坚固的护体真气。"), ("护体真气三重", "护体真气的最高境界。")]
SKILL_ROWS = [  # line, level, next template (-1: top), 0, 0, 0, points that raise it
    [0, 1, 1, 0, 0, 0, 2], [0, 2, 2, 0, 0, 0, 3], [0, 3, -1, 0, 0, 0, 3],
    [1, 1, 4, 0, 0, 0, 2], [1, 2, 5, 0, 0, 0, 3], [1, 3, -1, 0, 0, 0, 3]]
TABLES = [
    [2, 3, 4, 2, 0, 2, 8, 1, 9, 3, 10, 1],   # starting items: (template, count)
    [0, 1, -1, 0, 300, 3],                   # weapon, armour, accessory, first skill, money, second skill
    [2, 3, 4, 5, 6, 7, 0, 10, 11, 12],       # the shop's items
    [2, 3, 4, 5],                            # the shop's gear
]


def item_files():
    d = Data().short(len(GEAR))
    for name, desc, *values, stats in GEAR:
        d.utf(name).utf(desc).short(*values).short(*stats)
    d.short(len(ITEMS))
    for name, desc, *values in ITEMS:
        d.utf(name).utf(desc).short(*values)
    d.short(len(SKILLS))
    for name, desc in SKILLS:
        d.utf(name).utf(desc).short(8 + SKILLS.index((name, desc)) // 3)
    d.save("item.bin")
    d = Data().short(len(SKILL_ROWS))
    for row in SKILL_ROWS:
        d.short(*row)
    d.short(len(TABLES))
    for t in TABLES:
        d.shorts(t)
    d.save("upgrade.bin")


# ---- placeholder art: name, width, height, colour ----
ART = [("top56", 56, 56), ("fengmian", 240, 320), ("MCHAR", 80, 140), ("jiantou", 12, 12), ("jiantou2", 12, 12),
       ("skill", 120, 30), ("system", 40, 20), ("menu", 40, 20), ("pause", 120, 60), ("001", 16, 16),
       ("002", 16, 16), ("003", 16, 16), ("border", 16, 16), ("num1", 60, 10), ("num2", 60, 10),
       ("RS", 24, 13), ("BS", 24, 13), ("NUM", 132, 13), ("numl", 60, 15), ("P_M", 40, 40),
       ("sp/star", 16, 16), ("sp/gameLogo", 160, 80), ("sp/bg", 240, 320), ("sp/logo51", 40, 40),
       ("sp/logo52", 40, 40), ("sp/border", 10, 10), ("sp/moreGame", 240, 320)] \
    + [("sp/logo%d" % i, 40, 40) for i in range(6)]


def art():
    for name, w, h in ART:
        png(name, w, h, (90, 70, 50, 255) if w * h > 20000 else (200, 170, 90, 255))
    png("ui", 80, 50, (0, 0, 0, 0))  # the HUD frame is drawn over the bars: transparent


if __name__ == "__main__":
    os.makedirs(os.path.join(OUT, "sp"), exist_ok=True)
    title_files()
    scene_files()
    animation_file()
    text_files()
    task_file()
    item_files()
    art()
    sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
    import layout
    layout.write(OUT)
