#!/usr/bin/env python3
"""Write the game's six data resources into src/main/resources/.

    python3 data/make_data.py          # write the files and check them
    python3 data/make_data.py --show   # also print the eight area grids

Everything here follows the readers in GameCanvas (loadDialog, handleAction,
loadObjects, loadMap, loadHelpText/paginate, loadMusic).  All texts are
placeholders that name their entry and state; the only lengths that matter are
the ones the code needs.  The output is the same on every run.

Placeholder names:
  dialog i                  -> "对话i", or "话i" where the line holds only 3 chars,
                               padded with '．' to the length the code needs;
  object page p, row r,     -> "物p-r态s" (e.g. 物3-5态1 is page 3, row 5, state 1).
  state s
"""
import os
import struct
import sys

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.normpath(os.path.join(HERE, '..', 'src', 'main', 'resources'))

PAD = '\uff0e'          # '．', the game's own ellipsis dot ("不．．．")
BOM = b'\xfe\xff'       # UTF-16 big-endian byte-order mark
CRLF = '\r\n'

# ---- values copied from GameCanvas's constructor -------------------------
DIALOG_OFFSETS = [
    0, 95, 120, 135, 150, 161, 171, 190, 291, 306, 315, 340, 353, 358, 388,
    396, 426, 452, 472, 504, 601, 626, 663, 688, 699, 716, 731, 744, 760, 768,
    776, 789, 793, 797, 825, 849, 872, 890, 914, 934, 969, 983, 1009, 1035,
    1062, 1070, 1084, 1110, 1118, 1125, 1134, 1141, 1168, 1183, 1205, 1215,
    1237, 1269, 1285, 1321, 1338, 1356, 1386, 1467, 1479, 1492, 1496, 1500,
    1518, 1532, 1540, 1554, 1577, 1648, 1670, 1686, 1693, 1760, 1789, 1872,
    1928, 1954, 1963, 1977, 1991, 2022, 2083, 2100, 2135, 2167, 2206, 2243,
    2264, 2275, 2286, 2297, 2304]
PAGE_RANGES = [(1, 20), (21, 49), (50, 83), (84, 97), (98, 130), (131, 166),
               (167, 177), (178, 204), (205, 206)]
N_LABELS = 59            # itemLabels has indices 0..58
N_DIALOGS = 97           # ids 0..96 (96 is loaded by item 17 on object 1, ch10)


def utf16(text):
    return BOM + text.encode('utf-16-be')


def clean(text):
    # readChar stops at LF and '/', paginate breaks at '&': none inside a text.
    assert not any(c in text for c in '/&\r\n'), text
    return text


# ==== dialog.txt ===========================================================
# loadDialog(id) skips 2*id+2 bytes, then 2*dialogOffsets[id]: line id starts
# at char 1 + id + dialogOffsets[id], so it holds dialogOffsets[id+1] -
# dialogOffsets[id] - 1 chars before its CR (textEnd = read length - 1).
# Dialog 96 has no next offset; its length is free.

def dialog_lines():
    lines = []
    for i in range(N_DIALOGS):
        name = '对话%d' % i
        if i + 1 < len(DIALOG_OFFSETS):
            n = DIALOG_OFFSETS[i + 1] - DIALOG_OFFSETS[i] - 1
            if len(name) > n:
                name = '话%d' % i          # dialogs 31, 32, 65, 66 hold 3 chars
            name += PAD * (n - len(name))
            assert len(name) == n
        lines.append(clean(name))
    return lines


# ==== object.txt + obj.bin =================================================
# One line per obj.bin record (record k -> line k-1).  A line holds one text
# per state the code can give that row ('/' between them): state 0, 1, 2+.
# Highest state the code reaches (or starts with) per page row; others: 0.
MAX_STATE = {
    0: {2: 1, 3: 1, 4: 2, 5: 1, 7: 1, 8: 1, 9: 1, 10: 1, 11: 2, 12: 1,
        16: 1, 17: 1},
    1: {1: 1, 2: 1, 3: 1, 6: 1, 8: 3, 9: 1, 10: 1, 12: 1, 13: 1, 14: 1,
        16: 1, 17: 1, 20: 1, 23: 1, 24: 3, 26: 1},
    2: {1: 2, 3: 1, 4: 1, 6: 1, 7: 1, 8: 2, 9: 1, 12: 1, 13: 2, 14: 1,
        17: 1, 18: 3, 19: 2, 24: 1, 25: 2, 26: 2, 28: 1, 30: 1, 32: 1},
    3: {3: 1, 4: 1, 5: 2, 10: 1},
    4: {9: 1, 10: 1, 30: 1, 32: 1, 33: 1},
    5: {6: 1, 19: 2, 26: 2, 34: 2},
    6: {2: 2, 3: 1, 4: 1, 5: 2, 6: 2, 7: 2, 8: 1, 10: 1},
    7: {1: 1, 2: 1, 3: 1, 4: 2, 5: 2, 6: 1, 7: 1, 8: 1, 9: 2, 11: 1,
        12: 1, 13: 1, 18: 1, 20: 1, 21: 1},
    8: {2: 1},
}

# Starting states (obj.bin column 1).  Every guarded row starts at 0.
START_STATE = {
    (5, 26): 1,   # ch7: the box in the attic is pushed only while f26 == 1,
                  # and nothing in chapter 7 sets it (3:1085)
    (5, 6): 1,    # ch7: paint draws the ladder in area 4 only while f6 == 1;
                  # object 6 (上楼) works without it
}

# Item ids each page's chapters can put in the bag (an item id is a row).
ITEMS = {
    0: [10, 13, 14, 16, 18, 19, 20],
    1: [2, 11, 15, 18, 19, 20, 21, 22, 23, 24, 26, 29],
    2: [2, 5, 10, 13, 15, 17, 18, 20, 21, 22, 24, 27, 28, 29, 30],
    3: [5, 6, 7, 8, 9, 10, 11, 12, 13, 14],
    4: [18, 32, 33],
    5: [22, 28, 30, 31, 35, 36],
    6: [9, 10],
    7: [11, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27],
    8: [1],
}
KEY_LABELS = {12, 20, 33, 35, 36, 54, 57, 58}    # the "…钥匙" labels
SCARF_LABELS = {21, 52}                          # "围巾"
# Labels the code makes evident; every other item takes the next free label.
LABEL_OVERRIDE = {
    (1, 23): 35,   # 小钥匙: using 23 on 16 sets hasKey (ch4)
    (7, 21): 52,   # 围巾: "拿走围巾" gives item 21 (ch10, te 18)
    (8, 1): 54,    # 气垫船钥匙: item 1 on object 2 starts the hovercraft (ch11)
}
# Icons of items whose map sprite (layer 1) the code hides once taken; the
# icon is that sprite's value.  Other items: icon = label index.
ICON_OVERRIDE = {
    (0, 16): 15,   # area 0 [2][1]
    (2, 2): 5,     # area 4 [5][2]
    (2, 13): 31,   # area 4 [0][8]
    (2, 17): 40,   # area 4 [6][1]
    (2, 18): 47,   # area 4 [5][8]
    (2, 22): 36,   # area 5 [4][4] (object 32 gives item 22)
    (5, 22): 48,   # area 4 [2][1]: ch7 loadMap puts layer 1 = 48 with it
    (7, 11): 11,   # area 6 [9][8]
    (7, 21): 21,   # area 6 [7][1] (the scarf)
    (7, 22): 33,   # area 6 [0][5] (object 4 gives item 22)
}
SPECIAL_LINE = 87       # record 88 = page 3 row 5: object 5's text after 10+8
SPECIAL_OFFSET = 1680   # flags[5][3] written by handleAction/loadMap
GATE_RECORD = 107       # page 4 row 10: state-1 text must be 7 chars (3:1038)


def object_texts():
    """Per record (1..206): (page, row, [segment texts])."""
    recs = []
    for p, (first, last) in enumerate(PAGE_RANGES):
        for r in range(1, last - first + 2):
            top = min(MAX_STATE[p].get(r, 0), 2)
            recs.append([p, r, ['物%d-%d态%d' % (p, r, s)
                                for s in range(top + 1)]])
    # Pad the lines before line 87 so that they hold exactly 1680 chars with
    # their CRs; one '．' at a time, segment by segment.
    head = recs[:SPECIAL_LINE]
    need = SPECIAL_OFFSET - SPECIAL_LINE
    have = sum(len('/'.join(segs)) for _, _, segs in head)
    assert have <= need, (have, need)
    slots = [(i, j) for i, (_, _, segs) in enumerate(head)
             for j in range(len(segs))]
    for k in range(need - have):
        i, j = slots[k % len(slots)]
        head[i][2][j] += PAD
    return recs


def object_lines(recs):
    return ['/'.join(clean(t) for t in segs) for _, _, segs in recs]


def labels_and_icons():
    pool = [i for i in range(N_LABELS) if i not in KEY_LABELS | SCARF_LABELS]
    label, icon, k = {}, {}, 0
    for p in sorted(ITEMS):
        for item in ITEMS[p]:
            if (p, item) in LABEL_OVERRIDE:
                label[p, item] = LABEL_OVERRIDE[p, item]
            else:
                label[p, item] = pool[k % len(pool)]
                k += 1
            icon[p, item] = ICON_OVERRIDE.get((p, item), label[p, item])
    return label, icon


def obj_records(recs, lines):
    """7 big-endian shorts per record: [0] unused, [1] state, [2] icon,
    [3] chars of all earlier lines incl. CR, [4] unused, [5] label index,
    [6] line number + 1 (BOM + earlier LFs)."""
    label, icon = labels_and_icons()
    out, before = [], 0
    for k, ((p, r, _), line) in enumerate(zip(recs, lines)):
        out.append((0, START_STATE.get((p, r), 0), icon.get((p, r), 0),
                    before, 0, label.get((p, r), 0), k + 1))
        before += len(line) + 1
    return out


# ==== map.bin ==============================================================
# 8 areas x 4 layers x 10 rows x 9 columns, layer by layer.  Layer 0: 1-based
# cell of the area's sheet (0 empty).  Layer 1: drawn value by paint's table
# (-1 none, written 255).  Layers 2/3: ids of what stands there (0 none).
# Nothing in movePlayer blocks walking: the player reaches every cell
# [0..9][0..8] (x 4..140, y 4..156 on a 176x208 screen) and stands on cell
# [y/16][x/16]; loadMap lands him on [4][4].  The walls around the 10x9 grid
# are drawn by loadMap itself, and the front wall covers rows 8-9 while he is
# above them.
# Each entry: (row, col): value  # why

AREAS = {}

# -- area 0 博士的房间: ch0-2, obj page 0 -----------------------------------
AREAS[0] = dict(
    floor=4,                     # sheet 4 cell 4: the floor te 10/11/17 draw
    l0={},                       # where a pushed thing leaves
    l1={(2, 1): 15,              # object 16's sprite, cleared when taken
        (6, 7): 0, (5, 7): 1, (7, 5): 30,    # values paint offsets (ch<3)
        (8, 0): 67, (9, 0): 67,  # object 5: two two-cell sprites, cleared
        (8, 1): 68, (9, 1): 68},  # when item 20 is taken (3:674-677)
    l2={(7, 2): 11},             # ch2: examine 11 -> dialog 18 (3:691)
    l3={(2, 5): 6, (3, 5): 6,    # ch0 NPC: paint tests [2][5][3]==6; both
                                 # cells cleared at ch0's cutscene / ch1 load
        (6, 7): 9,               # ch0: -> item 10
        (6, 3): 12,              # ch0: use 18 on 12 -> cutscene
        (2, 1): 16,              # ch1: -> item 16 (clears [2][1])
        (3, 7): 15,              # ch1: use 16 on 15
        (1, 4): 17,              # ch1: use 16 on 17; [1][4] cleared at ch1 end
        (7, 5): 7, (5, 7): 8, (2, 3): 4,    # ch1/2: -> items 19, 14, 13
        (8, 0): 5, (9, 0): 5, (8, 1): 5, (9, 1): 5,   # ch2: 14 on 5 -> 20
        (0, 1): 2},              # ch2: 19, then 20 on 2 (frame 27 at [0][1])
)

# -- area 1 海斯基的房间: ch3/4 page 1, ch7 page 4 -----------------------------
AREAS[1] = dict(
    floor=4,
    l0={(3, 8): 20, (4, 8): 21},  # cabinet; te 10 redraws rows 2-4 of col 8
                                  # as 20/21/4 (pushed up one cell)
    l1={(6, 2): 3, (6, 5): 17},   # values paint offsets in ch3/4/7 area 1/2
    l2={(4, 8): 3,                # ch3: push the cabinet (te 10 -> [2][8])
        (3, 1): 7,                # ch3/4/7: door to the sauna; opens only
                                  # while [3][2][3] == 0
        (1, 7): 6, (1, 8): 6,     # ch3: the fire paint draws at [1][7..8];
                                  # use 2 on 6 needs L3 = 0 there
        (8, 4): 10},              # ch3: -> item 11; ch7: 过去 (text 7 chars)
    l3={(4, 7): 2,                # ch3: -> item 2 (paint tests [4][7][3]==2)
        (6, 2): 9,                # ch4: 24 on 9 / examine 9; ch7: -> item 32
        (6, 5): 1,                # ch3: examine 1, then use 29 on 1 -> 20
        (2, 4): 17,               # ch4: examine 17 (f17, f24 == 1)
        (1, 2): 8,                # ch3: 21 / 22 / 2 on 8
        (7, 7): 12,               # ch3: 22 on 12 -> item 21
        (5, 6): 13},              # ch3: 19 on 13 -> item 22
    # [3][2] layer 3 stays 0: the code puts 24, then 23 there (ch4)
)

# -- area 2 桑拿房: ch3/4 page 1, ch7 page 4 ---------------------------------
AREAS[2] = dict(
    floor=2,
    l0={},
    l1={},                        # [4][4], [5][4]: ch7 loadMap puts 79/77
    l2={(1, 8): 28},              # exit (出去/出来), away from [4][4]/[5][4]
    l3={(6, 6): 14,               # ch3/4: -> item 15 (-> 18, needed to leave)
        (2, 2): 16},              # ch4: use 23 on 16 (steam drawn in area 2)
    # [4][4], [5][4] stay empty: ch7 loadMap puts objects 30 and 31 there
)

# -- area 3 室外雪地: intro backdrop, ch7 page 3, ch11 page 8 ----------------
AREAS[3] = dict(
    floor=3,
    l0={},
    l1={(4, 4): 78,               # hovercraft; ch11 hides it (f2) and slides
                                  # images[12] from px (80,80) = cell [4][4]
        (7, 2): 23},              # paint tests [7][2][1] != 23 (ch7)
    l2={(2, 7): 4, (3, 7): 4, (2, 8): 4, (3, 8): 4,   # ch7 door (进入);
                                  # ch11 loadMap clears these four cells
        (4, 4): 2},               # ch11: use item 1 on 2 (L3 cleared there)
    l3={(4, 4): 3, (5, 4): 3},    # ch7: use 11 on 3 -> item 9; ch11 clears
    # no object 5 anywhere: 10+8 puts it on [7][2] (L1 80) in ch7
)

# -- area 4 艾黎萨的房间: ch5/6 page 2, ch7 page 5 ----------------------------
AREAS[4] = dict(
    floor=4,
    l0={},
    l1={(0, 8): 31, (5, 8): 47, (6, 1): 40,   # sprites of items 13, 18, 17
        (5, 2): 5,                # item 2's sprite (hidden while held)
        (5, 1): 35},              # object 1 (ch7 loadMap clears [5][1])
    l2={(9, 4): 19,               # ch6/7: 离开
        (3, 6): 4,                # ch6: -> item 5
        (7, 6): 9},               # ch6: -> item 10
    l3={(0, 8): 13,               # ch6: 21 on 13 -> item 13 (code cell)
        (5, 8): 18,               # ch5: -> item 18 (code cell)
        (6, 1): 17,               # ch6: -> item 17 (code cell)
        (5, 1): 1,                # ch6: dialog 41, then item 2
        (1, 2): 6,                # ch6/7: 上楼 (ladder drawn at [0][2])
        (2, 6): 14,               # ch6: -> item 15
        (7, 3): 3,                # ch6: dialog 42
        (1, 3): 7,                # ch6: use 20 on 7 -> f6 (ladder)
        (3, 3): 8,                # ch6: 29 on 8, close -> item 20
        (7, 7): 12},              # ch6: 21 on 12 -> item 30
    # [2][1] stays empty: ch7 loadMap puts layer 1 48 and object 22 there
)

# -- area 5 阁楼: ch5/6 page 2, ch7 page 5 ------------------------------------
# loadMap draws the attic's walls on row 1 and on columns 0 and 8: only rows
# 2-9, columns 1-7 get a floor.
AREAS[5] = dict(
    floor=4,
    empty=[(r, c) for r in range(10) for c in range(9)
           if r < 2 or c in (0, 8)],
    l0={(6, 1): 40},              # the box; te 11 redraws [6][1]/[7][1] as
                                  # 4/40 (pushed down one cell)
    l1={(4, 4): 36,               # item 22's sprite (hidden while held)
        (2, 3): 16},              # the way down: sheet 5 frame 16 (ladder)
    l2={(2, 3): 33},              # ch6/7: 下楼
    l3={(4, 4): 32,               # ch6: -> item 22 (code reads L3 == 32)
        (6, 1): 26,               # ch6: 27 on 26; ch7: 推动 (code cell)
        (3, 6): 25,               # ch6: 22 on 25 -> items 27, 24
        (5, 1): 34},              # ch7: -> item 35 once the box is pushed
)

# -- area 6 基辅的房间: ch10 page 7 -------------------------------------------
AREAS[6] = dict(
    floor=4,
    l0={(5, 8): 20, (6, 8): 21},  # cabinet; te 17 redraws rows 4-6 of col 8
                                  # as 20/21/4 (pushed up one cell)
    l1={(0, 5): 33,               # item 22's sprite, cleared with [0][5]
        (0, 6): 27,               # 17 on 1 tests [0][6][1] == 27 (6:350)
        (7, 1): 21,               # the scarf, cleared by 拿走围巾
        (9, 8): 11,               # item 11's sprite (11: a paint offset)
        (2, 2): 47},              # the lamp (47: a paint offset in ch10)
    # [2][6] layer 1 stays -1: using item 11 sets it to 60
    l2={},
    l3={(0, 5): 4,                # -> item 22 (code cell)
        (0, 6): 2,                # use 15 on 2 (code cell)
        (6, 8): 6,                # 推动 the cabinet (code cell)
        (7, 1): 9,                # -> item 27, then 拿走围巾
        (9, 8): 11,               # -> item 11 (code cell)
        (2, 2): 3,                # 打开台灯 -> object 17 on [8][2]
        (3, 5): 5,                # f5 == 2 -> f4 = 1
        (5, 3): 7,                # -> item 14
        (7, 5): 8,                # -> item 26
        (6, 0): 1,                # use 17 on 1 (the person paint draws here)
        (3, 2): 12,               # use 26 on 12 -> item 18
        (4, 6): 13},              # use 27 on 13 -> item 19
    # [8][2] layer 3 stays 0: te 16 puts object 17 there
)

# -- area 7 医院: ch8/9 page 6 -------------------------------------------------
AREAS[7] = dict(
    floor=4,                      # [1][5] becomes 4 once cleaned (4:383)
    l0={(1, 5): 5},               # the mess object 4 has cleaned
    l1={(5, 3): 24,               # drawn turned at px (64,96) from tick 130
        (9, 1): 55,               # leaves at tick 112 (55: a paint offset)
        (4, 6): 79,               # becomes 80 with object 11 after the call
        (1, 1): 71, (2, 1): 71},  # two-cell sprite (71: a paint offset)
    l2={},
    l3={(4, 2): 2,                # 打开 (paint draws its effect near [4][3])
        (1, 5): 4,                # 叫人清除 (redraws [1][5])
        (6, 7): 8,                # 叫人送信
        (2, 8): 5,                # 接听电话 (R...R drawn around [2][8])
        (7, 4): 6,                # -> item 9 after the call
        (2, 3): 7},               # -> item 10 after the call
    # [4][4] (landing) and [5][5] (after the call) stay empty
)


def area_layers(a):
    d = AREAS[a]
    grid = [[[d['floor'], -1, 0, 0] for _ in range(9)] for _ in range(10)]
    for (r, c) in d.get('empty', []):
        grid[r][c][0] = 0
    for layer, key in enumerate(('l0', 'l1', 'l2', 'l3')):
        for (r, c), v in d[key].items():
            grid[r][c][layer] = v
    return grid


def map_bytes():
    out = bytearray()
    for a in range(8):
        grid = area_layers(a)
        for layer in range(4):
            for r in range(10):
                for c in range(9):
                    out.append(grid[r][c][layer] & 0xFF)
    return bytes(out)


# ==== help.txt =============================================================
# loadHelpText reads every char after the BOM up to the end of the file, so
# the page is one text with '&' as its line breaks and no CR LF (drawTextPage
# would draw them).  No '，。！…-' (paginate pulls them onto a line); no
# line over 5 chars, so that a line never fills the page's width and leaves
# its '&' to start an empty line (the width is 100 px / the font's CJK width).
HELP = '&'.join([
    '操作说明',
    '移动：', '方向键或', '2468键',
    '调查：', '确认或5键',
    '道具栏：', '*键',
    '菜单：', '左软键',
    '暂停：', '右软键',
    '道具栏中：', '左右选道具', '确认键选中', '下键选命令', '确认键执行',
    '帮助中：', '上下键翻页', '右软键返回',
])


# ==== music.bin ============================================================
# A count byte, then per tune a big-endian short length and the tone data
# (Nokia Smart Messaging ringing tone, the format Sound(data, 1) takes).

class Bits:
    def __init__(self):
        self.bits = []

    def put(self, value, n):
        self.bits += [(value >> (n - 1 - i)) & 1 for i in range(n)]

    def bytes(self):
        bits = self.bits + [0] * (-len(self.bits) % 8)
        return bytes(int(''.join(map(str, bits[i:i + 8])), 2)
                     for i in range(0, len(bits), 8))


NOTE = dict(P=0, C=1, D=3, E=5, F=6, G=8, A=10, H=12)
LENGTH = {1: 0, 2: 1, 4: 2, 8: 3, 16: 4, 32: 5}


def ringtone(title, tempo, scale, notes):
    b = Bits()
    b.put(0x02, 8)              # two commands follow
    b.put(0b0100101, 7)         # ringing-tone programming
    b.put(0, 1)                 # filler
    b.put(0b0011101, 7)         # sound
    b.put(0b001, 3)             # basic song
    b.put(len(title), 4)
    for ch in title:
        b.put(ord(ch), 8)
    b.put(1, 8)                 # one pattern
    b.put(0b000, 3)             # pattern header
    b.put(0b00, 2)              # pattern A
    b.put(0, 4)                 # no loop
    b.put(len(notes) + 4, 8)    # instructions in the pattern
    b.put(0b010, 3); b.put(scale, 2)    # scale
    b.put(0b011, 3); b.put(0, 2)        # style: natural
    b.put(0b100, 3); b.put(tempo, 5)    # tempo
    b.put(0b101, 3); b.put(12, 4)       # volume
    for name, length in notes:
        b.put(0b001, 3)
        b.put(NOTE[name], 4)
        b.put(LENGTH[length], 3)
        b.put(0, 2)             # no dot
    data = b.bytes()            # song part padded to a whole byte
    return data + b'\x00'       # command end


TUNES = [
    # sounds[0]: played when a chapter starts (pendingSound 0)
    ringtone('t0', 12, 1, [('E', 8), ('G', 8), ('A', 4), ('G', 8), ('E', 8),
                           ('D', 4), ('E', 2), ('P', 4)]),
    # sounds[1]: played by the cutscenes (pendingSound 1)
    ringtone('t1', 10, 0, [('A', 8), ('F', 8), ('D', 4), ('C', 2)]),
]


def music_bytes():
    out = bytearray([len(TUNES)])
    for t in TUNES:
        out += struct.pack('>h', len(t)) + t
    return bytes(out)


# ==== checks: read the files back as the game does =========================

def read_chars(data, skip_chars):
    """DataInputStream.readChar loop: stop at LF or '/'; -> (text, stopper)."""
    pos, text = 2 * skip_chars, ''
    while True:
        ch = data[pos:pos + 2].decode('utf-16-be')
        pos += 2
        if ch in '\n/':
            return text, ch, pos // 2
        text += ch


def check(files):
    dialog, objtxt, objbin = files['dialog.txt'], files['object.txt'], files['obj.bin']
    # loadDialog: textEnd = read length - 1 = the needed length
    for i in range(N_DIALOGS - 1):
        text, _, _ = read_chars(dialog, i + 1 + DIALOG_OFFSETS[i])
        assert text.endswith('\r')
        assert len(text) - 1 == DIALOG_OFFSETS[i + 1] - DIALOG_OFFSETS[i] - 1
        assert text[:-1].startswith(('对话%d' % i, '话%d' % i))
    # scroll lengths paint needs: 0 -> 94, 1 -> >16, 20 -> 24, 56 -> 31,
    # 62 -> 80, 77 -> 28
    for i, n in ((0, 94), (1, 17), (20, 24), (56, 31), (62, 80), (77, 28)):
        assert len(read_chars(dialog, i + 1 + DIALOG_OFFSETS[i])[0]) - 1 >= n
    # obj.bin: 206 records of 7 shorts
    assert len(objbin) == 206 * 14
    recs = [struct.unpack('>7h', objbin[k * 14:k * 14 + 14]) for k in range(206)]

    def look(rec, state):   # handleAction(x, 0, 0) with flags[x][1] = state
        text, stop, pos = read_chars(objtxt, rec[6] + rec[3])
        if state >= 1 and stop == '/':
            text, stop, pos = read_chars(objtxt, pos)
        if state >= 2 and stop == '/':
            text, stop, pos = read_chars(objtxt, pos)
        return text, (len(text) if stop == '/' else len(text) - 1)

    for k, rec in enumerate(recs):
        p = next(n for n, (a, b) in enumerate(PAGE_RANGES) if a <= k + 1 <= b)
        r = k + 2 - PAGE_RANGES[p][0]
        for s in range(3):
            text, count = look(rec, s)
            top = min(MAX_STATE[p].get(r, 0), 2)
            assert text.rstrip('\r').rstrip(PAD) == '物%d-%d态%d' % (p, r, min(s, top))
            assert 0 < count < 56
        assert 0 <= rec[5] < N_LABELS and 0 <= rec[2] <= 65 and rec[2] != 66
    # the chapter-7 gate: page 4 row 10, state 1, textEnd == 7
    assert look(recs[GATE_RECORD - 1], 1)[1] == 7
    # object 5 after 10+8: [3] = 1680, [6] = 88 reads page 3 row 5's texts
    new5 = (0, 0, 0, SPECIAL_OFFSET, 49, 0, SPECIAL_LINE + 1)
    assert recs[SPECIAL_LINE][3] == SPECIAL_OFFSET
    assert recs[SPECIAL_LINE][6] == SPECIAL_LINE + 1
    for s in range(3):
        assert look(new5, s)[0].rstrip('\r').rstrip(PAD) == '物3-5态%d' % s
    # guarded rows start at 0, page 5 row 26 at 1
    for (p, r) in [(p, r) for p in range(9)
                   for r in range(1, PAGE_RANGES[p][1] - PAGE_RANGES[p][0] + 2)]:
        state = recs[PAGE_RANGES[p][0] + r - 2][1]
        assert state == START_STATE.get((p, r), 0)
    # map.bin
    m = files['map.bin']
    assert len(m) == 8 * 360
    for a in range(8):
        g = area_layers(a)
        assert g[4][4][3] == {2: 0, 3: 3, 5: 32}.get(a, 0), a   # landing cell
        for r in range(10):
            for c in range(9):
                assert g[r][c][2] != 1          # L2 1 would open the menu
                assert -1 <= g[r][c][1] <= 80 and g[r][c][2] >= 0
    assert area_layers(0)[2][5][3] == 6 and area_layers(0)[2][1][3] == 16
    assert all(area_layers(0)[r][c][3] == 5 for r in (8, 9) for c in (0, 1))
    assert area_layers(1)[4][7][3] == 2 and area_layers(1)[3][2][3] == 0
    assert area_layers(3)[7][2][1] == 23
    assert all(v[3] != 5 for row in area_layers(3) for v in row)
    a4, a6 = area_layers(4), area_layers(6)
    assert a4[0][8][3] == 13 and a4[5][8][3] == 18 and a4[6][1][3] == 17
    assert a6[0][5][3] == 4 and a6[0][6][3] == 2 and a6[0][6][1] == 27
    assert a6[9][8][3] == 11 and a6[2][6][1] != 60 and a6[8][2][3] == 0
    # music.bin
    mus = files['music.bin']
    assert mus[0] == 2
    pos = 1
    for _ in range(2):
        (n,) = struct.unpack('>h', mus[pos:pos + 2])
        assert mus[pos + 2:pos + 5] == b'\x02\x4a\x3a'
        pos += 2 + n
    assert pos == len(mus)
    # help.txt: only the BOM is skipped, everything else is text
    assert files['help.txt'][2:].decode('utf-16-be') == HELP
    assert not any(c in HELP for c in '\r\n,\uff0c\u3002!\uff01\u2026-\uff0d')
    assert max(len(line) for line in HELP.split('&')) <= 5


def show():
    for a in range(8):
        g = area_layers(a)
        print('area %d' % a)
        for r in range(10):
            print('  ' + '  '.join('%2d/%3d/%2d/%2d' % tuple(g[r][c])
                                   for c in range(9)))


def main():
    recs = object_texts()
    olines = object_lines(recs)
    files = {
        'dialog.txt': utf16(''.join(l + CRLF for l in dialog_lines())),
        'object.txt': utf16(''.join(l + CRLF for l in olines)),
        'obj.bin': b''.join(struct.pack('>7h', *rec)
                            for rec in obj_records(recs, olines)),
        'map.bin': map_bytes(),
        'help.txt': utf16(HELP),
        'music.bin': music_bytes(),
    }
    check(files)
    os.makedirs(OUT, exist_ok=True)
    for name in ('music.bin', 'help.txt', 'dialog.txt', 'object.txt',
                 'obj.bin', 'map.bin'):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(files[name])
        print('%-11s %5d bytes' % (name, len(files[name])))
    if '--show' in sys.argv:
        show()


if __name__ == '__main__':
    main()
