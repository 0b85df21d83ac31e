"""Writes layout.bin, the layout of the game-menu screens (interfaces) read by UiLayout.

The original layout art is missing, so every component is a plain shape: a rectangle with a
fill layer (its frame), a border layer (its alt frame) and an optional static label.

Record layout (big-endian, java.io.DataInputStream):

    short interfaceCount
    per interface:
        short componentCount
        per component:
            byte  kind        0 box: fill, border, label placed by align
                              1 columns: label split at '|' into equal columns, each column's
                                text stacked one character per line (vertical labels)
            short x, y        absolute screen coordinates (UiLayout.originX/Y are 0)
            short w, h
            byte  frame       look of the fill layer (index into UiLayout's fill colours)
            byte  altFrame    look of the border layer
            byte  focusFrame  the same two layers in the focused look
            byte  focusAltFrame
            byte  align       text align: 0 one line left, 3 one line centred,
                              17 (HCENTER|TOP) wrapped, centred lines from the top
            UTF   label       static text ("" for none), DataOutputStream.writeUTF form

Component ids are fixed by EquipMenu's calls; list rows, tabs and buttons use the touch
rectangles of EquipMenu.hitZones (left, top, right, bottom -> x, y, right-left, bottom-top).
"""

import os
import struct

BOX = 0
COLUMNS = 1

# Looks: the same index selects a fill colour and a border colour in UiLayout.
NONE = 0     # nothing drawn (text holders, fillers)
PANEL = 1    # screen panel
INSET = 2    # darker box inside a panel (lists, descriptions)
BUTTON = 3   # tab / button
SELECTED = 4 # selected tab / button (opaque, label drawn on it)
HILITE = 5   # selection highlight of a row: translucent fill and outline
TITLE = 6    # title bar
TRACK = 7    # scroll bar track
ROW = 8      # list row, faint
ICON = 9     # icon slot
PORTRAIT_A = 10
PORTRAIT_B = 11
BAR = 12     # skill level bar track
LINE = 13    # solid line

LEFT = 0
CENTRE = 3
WRAP = 17

SCREEN_W = 240
SCREEN_H = 320


def comp(x, y, w, h, look=NONE, focus=None, label="", align=LEFT, kind=BOX, alt=None, focus_alt=None):
    """One component; focus defaults to the normal look, alt frames to their frames."""
    if focus is None:
        focus = look
    return (kind, x, y, w, h, look, look if alt is None else alt,
            focus, focus if focus_alt is None else focus_alt, align, label)


def zone(left, top, right, bottom, look=NONE, focus=None, label="", align=LEFT, kind=BOX):
    """A component on a touch rectangle given as left, top, right, bottom."""
    return comp(left, top, right - left, bottom - top, look, focus, label, align, kind)


FILLER = comp(0, 0, 0, 0)


def build(parts, count):
    """parts: {id: component}; ids without a part up to count - 1 are fillers."""
    for i in parts:
        if not 0 <= i < count:
            raise ValueError("component id %d out of 0..%d" % (i, count - 1))
    return [parts.get(i, FILLER) for i in range(count)]


def frame(title):
    """Panel, title bar and the soft-key buttons of hitZones[19] (ids 0..3)."""
    return {
        0: comp(28, 38, 184, 230, PANEL),
        1: comp(28, 38, 184, 22, TITLE, label=title, align=CENTRE),
        2: zone(34, 245, 65, 261, BUTTON, label="确定", align=CENTRE),
        3: zone(174, 245, 208, 261, BUTTON, label="返回", align=CENTRE),
    }


def main_menu():
    p = {1: comp(24, 210, 192, 66, PANEL)}
    for i in range(6):
        # hitZones[0][i]: 28 + 30i .. 58 + 30i, 216..270
        p[2 + i] = zone(28 + 30 * i, 216, 58 + 30 * i, 270, INSET, HILITE)
    p[8] = zone(28, 216, 208, 270, label="状态|装备|物品|升级|技能|任务", kind=COLUMNS)
    return build(p, 9)


def stats():
    p = frame("状态")
    p[4] = comp(36, 63, 168, 156, INSET)
    # display order: label, value component
    rows = [("等级", 24), ("经验", 23), ("生命", 22), ("魔法", 21),
            ("攻击", 20), ("防御", 19), ("暴击", 25), ("金钱", 18)]
    for r, (label, value) in enumerate(rows):
        y = 65 + 19 * r
        p[5 + r] = comp(42, y, 44, 19, label=label)
        p[value] = comp(90, y, 110, 19)
    return build(p, 26)


def equip():
    p = frame("装备")
    p[4] = comp(34, 62, 172, 70, INSET)
    # label, value id, mark id, column, row
    stat_rows = [("生命", 16, 36, 0, 0), ("魔法", 15, 35, 1, 0), ("攻击", 14, 34, 0, 1),
                 ("防御", 13, 33, 1, 1), ("暴击", 38, 39, 0, 2)]
    for n, (label, value, mark, col, row) in enumerate(stat_rows):
        x = 36 + 84 * col
        y = 65 + 22 * row
        p[5 + n] = comp(x, y, 30, 20, label=label)
        p[value] = comp(x + 30, y, 38, 20)
        p[mark] = comp(x + 68, y, 16, 20)
    p[10] = comp(48, 137, 136, 66, INSET)
    p[18] = comp(34, 205, 172, 38, INSET, align=WRAP)
    for i in range(3):
        top = 140 + 20 * i
        p[19 + i] = zone(50, top, 182, top + 20, ROW, HILITE)   # hitZones[2][i]
        p[22 + 3 * i] = comp(52, top, 36, 20)                    # slot type name
        p[23 + 3 * i] = comp(90, top, 20, 20)                    # item icon
        p[24 + 3 * i] = comp(112, top, 70, 20)                   # item name
    p[31] = comp(189, 138, 8, 57, TRACK)
    return build(p, 40)


def items():
    p = frame("物品")
    p[4] = comp(47, 113, 135, 79, INSET)
    tabs = [(51, 82, "药品"), (89, 119, "材料"), (124, 156, "装备"), (160, 188, "饰品")]
    for i, (left, right, label) in enumerate(tabs):
        p[5 + i] = zone(left, 72, right, 107, BUTTON, SELECTED, label, kind=COLUMNS)
    p[21] = comp(34, 194, 150, 48, INSET, align=WRAP)
    rows = [(116, 135), (134, 154), (154, 173), (173, 190)]     # hitZones[3][4..7]
    for e, (top, bottom) in enumerate(rows):
        p[25 + e] = zone(49, top, 180, bottom, ROW, HILITE)
        p[29 + 3 * e] = zone(50, top, 68, bottom)               # icon
        p[30 + 3 * e] = zone(70, top, 150, bottom)              # name
        p[31 + 3 * e] = zone(150, top, 180, bottom)             # quantity
    p[42] = comp(188, 118, 8, 76, TRACK)
    return build(p, 43)


def upgrade():
    p = frame("升级")
    p[13] = comp(36, 96, 168, 20, align=WRAP)                   # item name and level
    p[14] = comp(108, 68, 24, 24, ICON)                         # between the arrows
    p[15] = comp(36, 182, 168, 20, align=WRAP)                  # stat bonus
    p[19] = comp(50, 118, 140, 50, INSET)                       # TextDrawer: 3 lines
    return build(p, 20)


def skills():
    p = frame("技能")
    p[4] = comp(36, 86, 168, 44, INSET)                         # behind the RS / BS points
    p[5] = comp(40, 86, 76, 44, label="技能点", align=CENTRE)
    p[6] = comp(78, 192, 128, 50, INSET, align=WRAP)           # right of the portrait frame
    p[7] = comp(50, 143, 140, 46, INSET)
    p[8] = zone(54, 147, 185, 165, ROW, HILITE)                 # hitZones[5][0]
    p[9] = zone(55, 167, 185, 185, ROW, HILITE)                 # hitZones[5][1]
    p[11] = comp(57, 148, 125, 16, BAR)
    p[12] = comp(58, 168, 124, 16, BAR)
    return build(p, 13)


def tasks():
    p = frame("任务")
    p[4] = comp(46, 80, 136, 84, INSET)
    p[5] = comp(189, 86, 8, 74, TRACK)
    p[12] = comp(34, 168, 172, 74, INSET, align=WRAP)
    for i in range(4):
        top = 82 + 20 * i
        p[14 + i] = zone(48, top, 179, top + 20, ROW, HILITE)   # hitZones[6][i]
        p[18 + i] = zone(48, top, 179, top + 20)
    return build(p, 22)


def use_sell():
    p = {
        0: comp(94, 114, 54, 52, PANEL),
        2: zone(102, 122, 140, 141, BUTTON, SELECTED, "使用", CENTRE),   # hitZones[9][0]
        3: zone(102, 140, 140, 158, BUTTON, SELECTED, "出售", CENTRE),   # hitZones[9][1]
    }
    return build(p, 4)


def shop():
    p = frame("商店")
    p[4] = comp(48, 94, 136, 104, INSET)
    p[10] = zone(45, 73, 83, 90, BUTTON, SELECTED, "物品", CENTRE)     # hitZones[11][0]
    p[11] = zone(83, 73, 122, 90, BUTTON, SELECTED, "装备", CENTRE)    # hitZones[11][1]
    p[14] = comp(45, 90, 161, 2, LINE)                                 # under the tabs
    p[16] = comp(124, 73, 32, 17, label="金钱", align=CENTRE)
    p[19] = comp(34, 200, 150, 42, INSET, align=WRAP)
    for e in range(5):
        top = 96 + 20 * e
        p[23 + e] = zone(50, top, 180, top + 20, ROW, HILITE)         # hitZones[11][2 + e]
        p[30 + 2 * e] = comp(52, top, 18, 20)                          # icon
        p[31 + 2 * e] = comp(72, top, 66, 20)                          # name
        p[40 + e] = comp(138, top, 42, 20)                             # price
    p[28] = comp(156, 73, 50, 17, align=WRAP)                          # money
    p[29] = comp(189, 112, 8, 76, TRACK)
    return build(p, 45)


def quantity():
    p = {
        0: comp(56, 106, 128, 104, PANEL),
        1: zone(67, 191, 94, 204, BUTTON, label="确定", align=CENTRE),   # hitZones[12][2]
        2: zone(148, 191, 175, 204, BUTTON, label="返回", align=CENTRE), # hitZones[12][3]
        3: comp(62, 173, 34, 16, label="总价"),
        4: comp(107, 154, 29, 18, INSET, align=WRAP),                  # count
        5: comp(56, 106, 128, 20, TITLE, align=WRAP),                  # 出售 / 购买
        6: comp(96, 173, 82, 16, align=WRAP),                          # total price
        7: comp(60, 131, 120, 18, align=WRAP),                         # item name
    }
    return build(p, 8)


def portrait(look):
    """Frame of the P_M portrait (drawn at 30,265, anchor BOTTOM|LEFT)."""
    # Borders only: the frame sits over the 确定 soft key and must not hide it.
    return build({0: comp(28, 219, 46, 48, NONE, alt=look), 1: comp(30, 221, 42, 44, NONE, alt=look)}, 2)


def interfaces():
    faces = [[] for _ in range(16)]
    faces[0] = main_menu()
    faces[1] = stats()
    faces[2] = equip()
    faces[3] = items()
    faces[4] = upgrade()
    faces[5] = skills()
    faces[6] = tasks()
    faces[9] = use_sell()
    faces[11] = shop()
    faces[12] = quantity()
    faces[14] = portrait(PORTRAIT_A)
    faces[15] = portrait(PORTRAIT_B)
    return faces


def utf(text):
    """DataOutputStream.writeUTF: modified UTF-8 of the UTF-16 units, 2-byte length first."""
    units = text.encode("utf-16-be")
    out = bytearray()
    for i in range(0, len(units), 2):
        c = (units[i] << 8) | units[i + 1]
        if 0 < c < 0x80:
            out.append(c)
        elif c < 0x800:
            out += bytes((0xC0 | c >> 6, 0x80 | c & 0x3F))
        else:
            out += bytes((0xE0 | c >> 12, 0x80 | c >> 6 & 0x3F, 0x80 | c & 0x3F))
    if len(out) > 0xFFFF:
        raise ValueError("label too long")
    return struct.pack(">H", len(out)) + bytes(out)


def encode(faces):
    out = bytearray(struct.pack(">h", len(faces)))
    for comps in faces:
        out += struct.pack(">h", len(comps))
        for kind, x, y, w, h, look, alt, focus, focus_alt, align, label in comps:
            if x < 0 or y < 0 or x + w > SCREEN_W or y + h > SCREEN_H:
                raise ValueError("component off screen: %r" % ((x, y, w, h),))
            out += struct.pack(">b4h5b", kind, x, y, w, h, look, alt, focus, focus_alt, align)
            out += utf(label)
    return bytes(out)


def write(out_dir):
    """Writes layout.bin into out_dir (created if missing); returns its path."""
    os.makedirs(out_dir, exist_ok=True)
    path = os.path.join(out_dir, "layout.bin")
    with open(path, "wb") as f:
        f.write(encode(interfaces()))
    return path


if __name__ == "__main__":
    print(write("src/main/resources/bin"))
