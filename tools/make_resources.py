#!/usr/bin/env python3
"""Generates every data file the game loads into src/main/resources/.

Run from the project root: python3 tools/make_resources.py
Chunks read through Draw.openChunk are /<id>.dat, images read through Draw.loadFrames are
/<id>.png (4-bit indexed PNG, 16-entry PLTE, index 0 transparent), the splash picture loaded by
path is /y.png and the music track is /m120 (a Standard MIDI File). Every layout follows the
loader that reads it (Screen, GameEngine, Creature, AnimatedSprite). Only the standard library is
used and the output is deterministic.
"""
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
SCREEN_W, SCREEN_H = 176, 220           # target canvas (MicroEmulator default); maps are centred on it
VIEW = 110                              # GameEngine.startLevel: the map view is at most 110 x 110
ORIGIN = ((SCREEN_W - VIEW) // 2, (SCREEN_H - VIEW) // 2)   # LAYR origin = GameEngine mapOffsetX/Y
H7 = bytes(7)                           # header stepped over by Draw.skipHeader / loadRawBytes
F, P = {}, {}                           # resource name -> bytes (chunks / images)

def le16(v): return struct.pack('<H', v & 0xffff)
def le32(v): return struct.pack('<i', v)
def t_bytes(v): return H7 + le32(len(v)) + bytes(x & 0xff for x in v)            # Screen.loadBytes
def t_shorts(v): return H7 + le32(len(v)) + b''.join(map(le16, v))               # Screen.loadShorts
def t_ints(v): return H7 + le32(len(v)) + b''.join(map(le32, v))                 # Screen.loadInts
def flat(rows): return [x for r in rows for x in r]

# ---- texts: 1 ignored byte, then one Latin-1 byte per char, lines split on \n (Screen.loadText) ----
GLYPHS = [chr(c) for c in range(33, 126)] + [chr(c) for c in range(0xB0, 0xB4)]   # 0xB0-0xB3: arrows
TEXT = {
    116: ['Name', 'Sound?', 'Sound on', 'Sound off', 'Sound, vibrate', 'Vibrate only', 'Menu', 'Play',
          'Shop', 'Ships', 'Code', 'Options', 'About', 'Intro', 'Reset', 'Quit', 'More', 'New game',
          'Name OK?', 'Yes', 'Quit?', 'Reset save?', 'Confirm', 'Help', 'Paused', 'Resume', 'Map',
          'Main menu', 'Leave level?', 'To main menu?', 'Enter level?', 'Enter', 'Travel', 'Back',
          'Choose ship', 'Scout', 'Dart', 'Hawk', 'Wasp', 'Comet', 'Star', 'Locked', '?', 'Enter name',
          'Ship ',                                                             # 44: prefix of a ship name
          'Arrows move you along the walls.', 'Fire or 5 shoots.', 'Right soft key: menu.',   # 45..: help
          'Left soft key: compass.', 'Hit an enemy shot to leave a spark;', 'shoot the spark to merge it.',
          'Merged shots burn brown tiles.', 'Clear all foes to open the exits.', 'Gems add money.'],
    117: ['About', '~~~~~~~~~~~~~~~~', 'Version ~~~~~~~~', '~~~~~~~~~~~~~~~~', '$',     # MIDlet name/ver/vendor
          'Clear every foe,', 'then take an exit.', '$', 'Thanks for playing.'],
    118: ['The end', 'Progress ~~~%', '$', '~~~~~~~~~~~~~~~~', 'Version ~~~~~~~~', '~~~~~~~~~~~~~~~~', '$',
          'Well done!'],
    119: ['Code', '', '', '', '', 'Your code', 'Level'],
    120: ['Level two. Clear all foes, then take the exit on the right.'],    # intro dialog of level 1
    121: ['Shop', 'Done', 'Shield', 'Mirror', 'Cannon', 'Pulse', 'Map travel', 'Bonus', 'Scout', 'Dart',
          'Hawk', 'Wasp', 'Comet', 'Star'] + [''] * 17 + ['Price ', 'Level ', '', 'Money '],
    122: ['Hit enemy shots with yours, then shoot the spark. Merged shots burn the brown ceiling.'],
    128: ['Clear!', 'Great!', 'Perfect!', 'Down!', 'Bonus!', 'Level ~', 'Go!', 'Travel', 'Best score!',
          'Level ~ expert', 'Home', 'Map', 'Next in ~~', 'Foes ~~', 'Best ~~~~~~', 'Wins ~~',
          'Left/right: pick'],
    133: ['Paused - press a key', 'Loading'],
    135: ['Every level mastered!'], 136: ['Left/right: choose. Fire: buy.'],
    137: ['Bonus level 1.'], 138: ['Bonus level 2.'], 152: ['New items in the shop!'],
}
for k, lines in TEXT.items():
    assert all(c in GLYPHS or c in ' ~' for c in ''.join(lines)), k
    F['%d.dat' % k] = b'\0' + '\n'.join(lines).encode('latin-1')
MENU, CREDITS, ENDING, CODE, SHOP = 0, 1, 2, 3, 5          # text banks: chunk 116 + n
TRIGGER, INTRO, MUSIC = 6, 120, 120                        # trigger text 116+6; intro dialog = music id

# ---- 6: flag-area sizes and one-time text bits, read MSB first ----------------------------------
lock = bytearray(5)
lock[TRIGGER >> 3] |= 0x80 >> (TRIGGER & 7)               # the trigger message shows once per round
F['6.dat'] = bytes([29, 37]) + struct.pack('>HH', 0, 0) + bytes(4 * 29) + bytes(lock)
for i in (78, 81, 91): F['%d.dat' % i] = t_ints([])         # only handed to Draw.setData
F['79.dat'] = t_bytes([(k * 7 + i * 5) % 36 for k in range(10) for i in range(19)] + [3, 5, 6, 4, 1])

# ---- 80: projectile types, 17 bytes: slot, group, limit, w, h, -, -, colours, -, -, -, shrink,
#      draw mode, hit circles, flags (1/2 pairing, 4 meets shots, 8 hits player, 0x10 hits foes,
#      0x20 stops at walls, 0x40 bounces), bonus.  Slots: gems 0-2, foe shots and merged 3-14,
#      player 15-18, effects 19-26, popup 27.
def pdef(first, group, limit, flags, segs=1): return [first, group, limit, 4, 4, 0, 0, 0, 1, 0, 0, 0, 0, 0, segs, flags, 0]
ME, FOE, FX = (15, 0, 4), (3, 1, 12), (19, 2, 8)
PD = [pdef(*ME, 0x35), pdef(*ME, 0x35), pdef(*FOE, 0x30)] + [pdef(*FOE, 0x2E)] * 3 + [pdef(0, 4, 3, 0x28)] \
     + [pdef(*FX, 0, 0)] * 6 + [pdef(27, 3, 1, 0, 0), pdef(*ME, 0x50), pdef(*ME, 0x35), pdef(*ME, 0x35), pdef(*FOE, 0x34)]
F['80.dat'] = t_bytes(flat(PD))
MAIN, DIGITS = 92, 93                                       # animation banks
F['82.dat'] = t_bytes([MAIN, MAIN, MAIN, MAIN, DIGITS, DIGITS])    # handle 4 digits/popup, 5 splash

# ---- 83: wave steps 0..7, step, ticks per step, waves, particle colours, spawn interval ----------
NEXT, END = 0x800, 0x1000
CALM = [0] * 8 + [256, 10, 1, 0xFFFFFF, 0xFFFF00, 30]
WAVES = {0: [16 | NEXT, 32 | NEXT | END] + [0] * 6 + [512, 10, 2, 0x80A0FF, 0xFFFFFF, 8],    # turn
         1: [1 | NEXT, 2 | NEXT, 2 | NEXT, 1 | NEXT | END] + [0] * 4 + [320, 16, 2, 0xFFFFFF, 0xFFFF00, 10],  # sway
         25: [256 | NEXT, 512 | NEXT | END] + [0] * 6 + [256, 12, 3, 0xFFFFFF, 0xFFFF00, 10]}   # breathe
F['83.dat'] = t_ints(flat(WAVES.get(l, CALM) for l in range(29)))
F['84.dat'] = t_bytes([1] + [0] * 28)                       # rain in level 0

# ---- 85: screen records (22 bytes) and menu tables (19 bytes) ---------------------------------
def rec(target, back, keys, title=-1, text=-1, table=-1, image=-1, ialign=0, timer=0, music=-1, scroll=0, rows=0):
    return [target, back, keys, title, 11, image, ialign, timer, music, text, scroll, rows, 0, table, 4, 0, 0, 0, 0, 0, 0, 0]
SCR = {v: rec(6, 6, 0) for v in range(35)}                  # unlisted screens pass straight to 6
SCR.update({
    2: rec(6, 6, 1, image=ord('y'), ialign=15, timer=5),           # splash: /y.png + animation
    3: rec(4, 4, 3, 23, MENU, scroll=45),                          # help page (scroll text)
    4: rec(6, 6, 3, 16, MENU, 2), 5: rec(27, 27, 0),               # more menu; pass-through to game
    6: rec(5, -1, 1, -1, MENU, 1, image=13, ialign=11, music=MUSIC),
    9: rec(10, 6, 1, 43, MENU), 10: rec(6, 9, 3, 0, MENU), 11: rec(5, 6, 3, 0, CODE),
    12: rec(6, 6, 3, -1, CREDITS), 13: rec(6, 6, 3, 20, MENU, 3), 14: rec(6, 6, 3, 21, MENU, 4),
    19: rec(2, -1, 1, 1, MENU, 0, music=MUSIC), 20: rec(6, 6, 3, 1, MENU, 0, music=MUSIC),
    22: rec(6, 6, 3, -1, ENDING), 25: rec(6, 6, 2, 0, SHOP), 26: rec(6, 6, 2, 34, MENU, 8, rows=3),
    27: rec(27, 27, 0), 28: rec(27, 27, 3, 24, MENU, 6), 29: rec(27, 27, 0),
    30: rec(28, 28, 3, 1, MENU, 0, music=MUSIC), 31: rec(27, 28, 3, 20, MENU, 5),
    32: rec(27, 28, 3, 29, MENU, 5), 33: rec(27, 28, 3, 28, MENU, 5), 34: rec(27, 28, 3, 30, MENU, 5)})
TABLES = {0: ([2, 3, 4, 5], [0x20, 0, 0x22, 0x02]),                       # 19/20/30: option bits
          1: ([7, 17, 8, 9, 11, 16, 15], [5, 5, 25, 26, 20, 4, 13]),       # main menu
          2: ([0, 10, 23, 12, 13, 14, 33], [9, 11, 3, 12, 2, 14, 6]),      # more
          3: ([19], [-1]), 4: ([19, 14, 22], [6, 6, 6]), 5: ([19], [27]),  # quit, reset (slot 1), yes
          6: ([25, 11, 26, 27, 15], [27, 30, 33, 32, 31]),                 # in a level or the hub
          7: ([31, 32, 8, 9, 11, 27, 15], [34, 27, 25, 26, 30, 32, 31]),   # overview with travel
          8: (list(range(35, 41)), list(range(8, 14))),                    # ships: line 35+s, code 8+s
          17: ([31, 8, 9, 11, 27, 15], [34, 25, 26, 30, 32, 31])}          # overview
tb = []
for k in range(18):
    items, codes = TABLES.get(k, ([33], [6]))
    tb += ([len(items)] + items + codes + [0] * 19)[:19]
F['85.dat'] = t_bytes(flat(SCR[v] for v in range(35)) + tb)

# ---- 86: per screen (background, flags), then banners: 5 x (game text line, parameter) ---------
LIST, HUD, ACT, DRAW, KEEP, PASS = 0x4000, 0x600000, 0x40000, 0x800, 0x100, 0x20000
FLAGS = {v: PASS for v in range(35)}
FLAGS.update({2: 8 | 0x2000000 | KEEP | 0x80000 | 0x10, 3: 0x8000 | 0x1000 | HUD, 4: LIST | HUD, 5: 0,
              6: LIST | HUD | ACT | 8, 9: ACT | DRAW | KEEP | HUD, 10: ACT | DRAW | KEEP | HUD,
              11: ACT | DRAW | HUD, 12: DRAW | KEEP | HUD, 13: LIST | HUD, 14: LIST | HUD, 19: LIST | HUD,
              20: LIST | HUD, 22: DRAW | KEEP | HUD, 25: 0x80 | ACT | DRAW | KEEP | HUD, 26: LIST | ACT | HUD,
              28: LIST, 30: LIST, 31: LIST, 32: LIST, 33: LIST, 34: LIST})
def ban(*pairs): return (flat(pairs) + [-1] * 10)[:10]
BANNERS = {0: ban((0, -1), (12, 35)), 1: ban((1, -1), (12, 35)), 2: ban((2, -1), (12, 35)),
           3: ban((3, -1), (12, 35)), 4: ban((4, -1)), 5: ban((5, 1), (13, 29), (14, -2)), 6: ban((6, -1)),
           7: ban((7, -1), (16, -1)), 10: ban((8, -1)), 11: ban((11, -1), (14, -2)), 12: ban((10, -1)),
           13: ban((9, 1), (13, 29)), 14: ban((11, -1), (14, -2), (15, 28))}
F['86.dat'] = t_ints(flat([0x202020 if v > 27 else 0x102040, FLAGS[v]] for v in range(35))
                     + flat(BANNERS.get(b, ban()) for b in range(15)))
# ---- 87: animation handles loaded per screen; 35 (unloadGameTables frees all but it) loads none ----
F['87.dat'] = t_bytes(flat([-1] * 6 if g == 35 else list(range(6)) for g in range(36)))

# ---- 92/93 animation banks, 96 atlas, 7 sprite sheet ------------------------------------------
RECTS = [(0, 0, 8, 8, 5), (8, 0, 8, 8, 4), (0, 8, 8, 8, 12), (8, 8, 8, 8, 11),       # player foe ally calm
         (16, 0, 4, 4, 3), (20, 0, 4, 4, 10), (16, 4, 4, 4, 1), (20, 4, 4, 4, 15)]    # shot gem spark foe-shot
F['96.dat'] = H7 + bytes(v // 2 for r in RECTS for v in r[:4])
P['7.png'] = (24, 16, RECTS)
def frame(rect, attack=False, pflags=0):                    # one part centred, optional anchor + timing
    half = RECTS[rect][2] // 2
    part = bytes([0, 1, 0x03 | pflags, half, half, rect, 0])
    return bytes([0x0A, 1, 0, 1]) + part + bytes(3) + bytes([1, 1, 0, 0]) if attack else bytes([0, 1, 0, 0]) + part
def bank(seqs):
    """seqs: list of (loop, [frame bytes]); only the last may have more than one frame (the
    4-byte header stride would overlap the next headers). Frame offsets are relative to the header."""
    assert all(len(fr) == 1 for _, fr in seqs[:-1])
    head = bytes([1, 7 - 7, 96 - 78])                       # one pair: image 7, atlas 96
    table_end = len(head) + 4 * (len(seqs) - 1) + 2 + 2 * len(seqs[-1][1]) + 2
    data, where = bytearray(), {}
    for _, fr in seqs:
        for f in fr:
            if f not in where: where[f] = table_end + len(data); data += f
    out = bytearray(table_end)
    out[:3] = head
    for s, (loop, fr) in enumerate(seqs):
        h = 3 + 4 * s
        out[h:h + 2] = bytes([loop, len(fr)])
        for i, f in enumerate(fr): out[h + 2 + 2 * i:h + 4 + 2 * i] = struct.pack('<H', where[f] - h)
    return bytes(out + data)
FOE_I, FOE_A, ME_I, ME_A, ALLY_I, ALLY_A, ALLY_O, CALM_I, CALM_A, SHOT, GEM, FXS, FSHOT = range(13)
LONG = 526                                                  # last sequence: 255 frames
seq = [(1, [frame(1)])] * LONG + [(0, [frame(4)] * 255)]    # LONG: life of shot types 14-17
for s, v in {FOE_A: (0, frame(1, True)), ME_I: (1, frame(0)), ME_A: (0, frame(0, True)), ALLY_I: (1, frame(2)),
             ALLY_A: (0, frame(2, True)), ALLY_O: (1, frame(2, pflags=0x40)), CALM_I: (1, frame(3)),
             CALM_A: (0, frame(3, True)), SHOT: (1, frame(4)), GEM: (1, frame(5)), FXS: (0, frame(6)),
             FSHOT: (1, frame(7)), 260: (1, frame(4)), 485: (1, frame(6)), 499: (1, frame(6)),
             509: (1, frame(5)), 517: (1, frame(5)), 525: (1, frame(6))}.items():
    seq[s] = (v[0], [v[1]])
F['%d.dat' % MAIN] = bank(seq)
F['%d.dat' % DIGITS] = bank([(0, [frame(4)] * 40)])         # sequence 0: score digits 0..39, splash

# ---- 88: sequence per octant: rows 1-36 actors, 37+t projectile type t, 95/96, key masks 97/98 ----
rows = [[0] * 8 for _ in range(99)]
for r, s in {1: FOE_I, 2: FOE_A, 3: ME_I, 4: ME_A, 5: ME_I, 6: ME_A, 7: ALLY_I, 8: ALLY_A, 9: ALLY_O,
             10: CALM_I, 11: CALM_A, 95: ME_I, 96: ME_I}.items():
    rows[r] = [s] * 8
PROJ = [SHOT] * 3 + [FSHOT] * 3 + [GEM] + [FXS] * 6 + [0] + [LONG] * 4   # types >= 7 live one pass
for t, s in enumerate(PROJ): rows[37 + t] = [s] * 8                     # of their sequence; 13: bank 93
rows[97], rows[98] = [2, 18, 16, 20, 4, 12, 8, 10], [4, 12, 8, 10, 2, 18, 16, 20]
F['88.dat'] = t_shorts(flat(rows))

# ---- 89: kinds (handle, row, stages, shot limit, shot type, ticks, power, speed, size, reach,
#      abilities) then per level goal point, orbit centre, banner alignment -------------------------
def kind(row, limit, shot, speed, abil): return [0, row, 0, limit, shot, 10, 1, speed, 8, 0, abil]
KINDS = [kind(1, 99, 3, 0, a) for a in (4, 1, 2, 4 | 16, 8, 32, 128 | 32)] + [kind(10, 99, 3, 0, 0)] \
        + [kind(3, 3, s, 512, 0) for s in (1, 15, 14, 1, 1, 1)] + [kind(5, 3, 1, 512, 0)] + [kind(7, 99, 0, 0, 0)] * 4
F['89.dat'] = t_ints(flat(KINDS) + flat([56, 56, 56, 56, 1, 1] if l == 27 else [55, 105, 55, 45, 1, 1] for l in range(29)))
# ---- 90: units (sequence, handle, y, max level, price, -, progress to unlock, name line), colours --
UNITS = [[-1, 0, 0, 1, 0, 0, -1, 0]] + [[ALLY_O, 0, 0, 1, 100, 0, 1, 0]] * 4 + [[GEM, 0, 0, 1, 200, 0, -1, 0],
         [GEM, 0, 0, 2, 50, 0, 2, 0]] + [[ME_I, 0, 0, 1, p, 0, u, 35 + s] for s, (p, u) in
         enumerate([(0, -1), (150, 2), (150, 3), (300, -1), (300, -1), (300, -1)])]
F['90.dat'] = t_ints(flat(UNITS) + [0] * 6 + [0xFF0000, 0xFFFF00, 0xFFFFFF, 0x00FF00, 0x0000FF, 0xFF8000, 0x808080, 0])

# ---- 94/95 fonts (no header): length, then [0] -, cell w, cell h, cells per row, 2 bytes per char --
fd = [0, 8, 10, 16] + [0, 0] * 256
for cell, ch in enumerate(GLYPHS, 1): fd[4 + 2 * ord(ch):6 + 2 * ord(ch)] = [cell, 7]
F['94.dat'] = F['95.dat'] = le32(len(fd)) + bytes(fd)
cells = [((i % 16) * 8, (i // 16) * 10 + 1, 5, 7) for i in range(1, len(GLYPHS) + 1)]
P['9.png'] = (128, 70, [c + (3,) for c in cells])            # font 1: selected items, titles
P['10.png'] = (128, 70, [c + (1,) for c in cells])           # font 0: everything else

# ---- maps: GMYL header, one RYAL layer with its ENOZ zone table, END; PLAY tile grids ---------
def play(w, h, tile, cell):                                 # tile number t is stored as t - 1
    return b'YALP' + bytes(4) + bytes([w, h, 0, 0, tile, tile, 0]) + bytes(cell(x, y) - 1 for y in range(h) for x in range(w))
def ring(x, y): return 1 if x in (0, 10) or y in (0, 10) else 5     # 1 solid, 2 flammable, 5 floor
F['200.dat'] = play(11, 11, 10, lambda x, y: 2 if y == 0 and 3 <= x <= 7 else ring(x, y))
F['201.dat'] = play(11, 11, 10, ring)
F['227.dat'] = play(7, 7, 16, lambda x, y: 1 if x in (0, 6) or y in (0, 6) else 5)
def z(kind, x0, y0, x1, y1): return le16(kind) + le16(x0 // 2) + le16(y0 // 2) + bytes([(x1 - x0) // 2, (y1 - y0) // 2])
def at(kind, x, y, r=4): return z(kind, x - r & ~1, y - r & ~1, (x - r & ~1) + 2 * r, (y - r & ~1) + 2 * r)
def actor(t): return 0x8000 | t << 5                        # 8 player, 0-7 foes (7 calm), 15-18 allies
def portal(level): return 0x4000 | 49 + level               # bit 12 clear; 0xA000 = text trigger
FLOOR = 86, 100                                             # zones on the lane above the floor
def gmyl(grid, tileset, zones, extra=None):
    body = bytes([0]) + le16(grid) + bytes([tileset]) + le16(ORIGIN[0]) + le16(ORIGIN[1]) + bytes([0])
    body += b'ENOZ' + le32(9 + 8 * len(zones)) + bytes([len(zones)]) + b''.join(zones)
    head = bytes([0, 1]) if extra is None else bytes([3, 1]) + le16(extra) + bytes([extra])   # dialog + music
    return b'GMYL' + bytes(4) + head + b'RYAL' + le32(8 + len(body)) + body + b' DNE' + le32(8)
ME0 = at(actor(8), 55, 95, 5)
F['49.dat'] = gmyl(200, 8, [ME0, at(actor(0), 55, 25), at(actor(1), 30, 40), at(actor(3), 80, 40),
                            at(actor(7), 40, 62), at(actor(7), 70, 62)]
                   + [at(actor(15 + i), x, y) for i, (x, y) in enumerate([(20, 24), (90, 24), (20, 74), (90, 74)])]
                   + [z(0xA000 | TRIGGER, 12, FLOOR[0], 30, FLOOR[1]), z(portal(28), 82, FLOOR[0], 100, FLOOR[1])])
F['50.dat'] = gmyl(201, 8, [ME0, at(actor(1), 30, 30), at(actor(2), 55, 25), at(actor(5), 80, 30),
                            z(portal(28), 82, FLOOR[0], 100, FLOOR[1])], extra=INTRO)
F['74.dat'] = gmyl(201, 8, [ME0, at(actor(4), 35, 35), at(actor(6), 75, 35), z(portal(0), 82, FLOOR[0], 100, FLOOR[1])])
F['77.dat'] = gmyl(201, 8, [ME0, z(portal(0), 10, FLOOR[0], 26, FLOOR[1]), z(portal(1), 32, FLOOR[0], 48, FLOOR[1]),
                            z(portal(25), 84, FLOOR[0], 100, FLOOR[1])])                     # hub
F['76.dat'] = gmyl(227, 11, [at(actor(8), 56, 56, 8)] + [at(portal(l), x, y, 8) for l, x, y in
                   ((0, 24, 24), (1, 88, 24), (25, 24, 88), (28, 88, 88))])                 # overview

# ---- images: (width, height, [(x, y, w, h, colour index)]) on a transparent background ----------
P['8.png'] = (100, 10, [(10 * (t - 1), 0, 10, 10, c) for t, c in ((1, 2), (2, 8), (3, 2), (4, 8), (5, 13),
              (6, 13), (7, 13), (8, 13), (9, 9), (10, 13))])             # level tiles 1-10, palette 7 = border
P['11.png'] = (160, 32, [(16 * (t % 10), 16 * (t // 10), 16, 16, c) for t, c in
               enumerate([2, 6, 6, 6, 6, 6, 6, 6, 6, 5, 6, 6, 6, 6, 3, 6, 6, 6, 6, 6])])   # 10/15 = portals
P['12.png'] = (128, 20, [(48 + 16 * i + 2, 4, 12, 12, c) for i, c in enumerate((5, 4, 1, 3, 11))])   # soft keys
P['13.png'] = (96, 24, [(0, 0, 96, 24, 6)])                  # main menu picture
P['y.png'] = (64, 32, [(0, 0, 64, 32, 12)])                  # splash picture, loaded by path
PAL = [(0, 0, 0), (255, 255, 255), (136, 136, 136), (255, 221, 0), (221, 34, 34), (34, 170, 68), (34, 68, 170),
       (16, 24, 48), (153, 85, 34), (51, 51, 51), (0, 204, 221), (255, 136, 0), (136, 68, 170), (24, 40, 72),
       (200, 200, 200), (255, 153, 153)]
def png(w, h, rects):
    px = [[0] * (w + 1) for _ in range(h)]
    for x0, y0, rw, rh, c in rects:
        for y in range(y0, y0 + rh):
            px[y][x0:x0 + rw] = [c] * rw
    raw = b''.join(b'\0' + bytes(r[x] << 4 | r[x + 1] for x in range(0, w, 2)) for r in px)
    ch = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', struct.pack('>IIBBBBB', w, h, 4, 3, 0, 0, 0))
            + ch(b'PLTE', bytes(flat(PAL))) + ch(b'tRNS', b'\0') + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))

# ---- /m120: a four-note Standard MIDI File (format 0) ------------------------------------------
notes = b''.join(bytes([0, 0x90, n, 100, 48, 0x80, n, 64]) for n in (60, 64, 67, 72))
trk = bytes([0, 0xC0, 0]) + notes + bytes([0, 0xFF, 0x2F, 0])
F['m%d' % MUSIC] = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

files = sorted(F.items()) + sorted((n, png(*p)) for n, p in P.items())
os.makedirs(OUT, exist_ok=True)
for name, data in files:
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)
print('%d files, %d bytes in %s' % (len(files), sum(len(d) for _, d in files), os.path.normpath(OUT)))
