#!/usr/bin/env python3
"""Writes the placeholder resources (boot, menus, sprites, the twelve levels) into src/main/resources.

Run: python3 tools/genres.py   (stdlib only).

Sprite sets (a.bin) are described by plain dicts, see MENU below:
  'image'   index of the tileImages entry the set is drawn with (file i<index+1>);
            its cells are the sheet's cells, in sheet order, unless 'cells' lists
            names or literal (x, y, w, h) rects. A 1x1 cell 0 makes parts on it points.
  'seqs'    name: [(cell, x, y[, flags]), ...]   parts of a frame; x, y = top-left of
            the cell relative to the unit's position; flags 1 mirror, 2 flip,
            4 = 'cell' is the name of another sequence. Names may be indexes.
            x, y are s8, and keep each frame within 127 px (bounds are bytes).
  'anims'   id: [(seq, time, dx, dy[, flags]), ...]   one tuple per step; time in
            ticks, 0 = hold; dx, dy = position at this step relative to the start
            (the file keeps these, SpriteSet turns them into per-step moves);
            flags are XORed into the draw transform.
  'default' sequence of every anim id < 'count' (128) that 'anims' does not list.
  'tables'  {k: {cell: cell}} palette tables 1..'ntables' (14); unlisted = identity.

Units (PLAYER, MONSTER and the object sets): the unit's y is its feet. Unit.draw draws 6 px lower
than the logical box, so unit cells carry 6 transparent rows under the feet and their parts sit at
y = 1 - height: the box then reaches y 0 (pick-ups and zones test the feet) and the art stands on
the ground. The anim's dx/dy is what moves a unit; helpers L (loop, every step moves), P (through
points, first (0, 0)) and S (still) write them. The player's state N plays anim N (Unit.setState).

Levels (build_level): every level is base_map() (100 x 20 tiles of 12 px, ground row GY) plus its
own records and scenes. Tiles are the constants SKY..EXITT; CELL_TYPE gives the collision type
that l<N>col.bin stores in bits 5-7. Records are added through Level: player, unit (any type with
anim/sheet/image/depth), monster (type 50), zone (types 100-115, given in tiles), script (a kind-107
scene: points, commands (op, frame, extra bytes)). A record's serial is its index, which scripts
and zone triggers name. l<N>.bin = header + map (+ overlay); lo<N>.bin = records + scripts.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# One palette for every image. Index 0 is transparent in sprites and icons.
PAL = [0x000000, 0xFFFFFF, 0x000000, 0xE03030, 0x30C040, 0x3060E0, 0xF0D020, 0x808080,
       0xF08020, 0x40D0E0, 0x202848]


# ---- PNG ----------------------------------------------------------------------------------
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def plte(pal):
    return chunk(b'PLTE', b''.join(struct.pack('>I', c)[1:] for c in pal))


def png(pix, pal=PAL, transparent=True):
    """8-bit indexed PNG; PLTE comes right after IHDR (loadImageFrame and the splash need it)."""
    head = struct.pack('>IIBBBBB', len(pix[0]), len(pix), 8, 3, 0, 0, 0)
    raw = b''.join(b'\0' + bytes(row) for row in pix)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', head) + plte(pal)
            + (chunk(b'tRNS', b'\0') if transparent else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def canvas(w, h, c=0):
    return [[c] * w for _ in range(h)]


def rect(cv, x, y, w, h, c, fill=True):
    for j in range(y, y + h):
        for i in range(x, x + w):
            if fill or i in (x, x + w - 1) or j in (y, y + h - 1):
                cv[j][i] = c
    return cv


def art(*rows):  # '.' transparent, hex digit = palette index
    return [[0 if ch == '.' else int(ch, 16) for ch in r] for r in rows]


def blit(cv, x, y, a):
    for j, row in enumerate(a):
        for i, v in enumerate(row):
            if v:
                cv[y + j][x + i] = v
    return cv


def pad(a, n):
    return blit(canvas(len(a[0]) + 2 * n, len(a) + 2 * n), n, n, a)


# ---- sprite sheets (i<N>) ----------------------------------------------------------------------
def sheet(cells):
    """Packs named cells in rows; returns (pixels, {name: (x, y, w, h)})."""
    width = max([64] + [len(a[0]) for _, a in cells])
    x = y = rowh = 0
    rects = {}
    for name, a in cells:
        w, h = len(a[0]), len(a)
        if x + w > width:
            x, y, rowh = 0, y + rowh, 0
        rects[name] = (x, y, w, h)
        x, rowh = x + w + 1, max(rowh, h + 1)
    cv = canvas(width, y + rowh)
    for name, a in cells:
        blit(cv, rects[name][0], rects[name][1], a)
    return cv, rects


def image_file(pix, variants=()):
    """loadImageFrame layout: 4 skipped bytes, u8 frames, s32 dataSize, u16 frameBytes, PNG,
    then one whole PLTE chunk per extra frame (a palette variant, same colour count)."""
    data = png(pix)
    blocks = [plte(p) for p in variants]
    body = struct.pack('<BiH', 1 + len(blocks), len(data), len(blocks[0]) if blocks else 0)
    body += data + b''.join(blocks)
    return struct.pack('<I', len(body)) + body


def fig(w, h, c, pad=6, head=6):
    """A standing placeholder: head band, body, and `pad` transparent rows below the feet."""
    return rect(rect(rect(canvas(w, h + pad), 0, 0, w, h, c), 1, 0, w - 2, head, 6), 0, 0, w, h, 2, False)


UNIT_CELLS = {  # sprite sheets of the units; cell 0 is the 1x1 reference-point cell
    3: [('pt', [[0]]), ('stand', fig(10, 24, 5)), ('step', fig(10, 22, 5)), ('crouch', fig(10, 14, 5)),
        ('air', fig(10, 20, 4)), ('hang', fig(10, 24, 9, 0)), ('hurt', fig(10, 24, 3)),
        ('lie', fig(22, 8, 3, 6, 4)), ('arm', canvas(8, 3, 1))],                       # player
    0: None, 2: None,  # monsters and the boss (image 2): mcells below
    17: [('pt', [[0]]), ('pickup', rect(canvas(8, 14), 0, 0, 8, 8, 4)), ('door', fig(12, 36, 8, 0, 0)),
         ('block', rect(canvas(12, 12, 8), 0, 0, 12, 12, 2, False)), ('bomb', rect(canvas(8, 14), 0, 0, 8, 8, 2)),
         ('deco', rect(canvas(12, 24), 2, 0, 8, 18, 4)), ('ghost', rect(canvas(12, 12), 0, 0, 12, 12, 9, False)),
         ('sign', rect(canvas(10, 16), 0, 0, 10, 10, 6))],                               # objects
}


def mcells(c):
    return [('pt', [[0]]), ('mstand', fig(12, 24, c)), ('mstep', fig(12, 22, c)), ('mlow', fig(12, 14, c)),
            ('mhurt', fig(12, 24, 8)), ('mlie', fig(22, 8, 8, 6, 4)), ('marm', canvas(8, 3, 7)),
            ('shot', rect(canvas(6, 6, 6), 0, 0, 6, 6, 3, False)), ('shot2', canvas(4, 4, 1))]


UNIT_CELLS[0], UNIT_CELLS[2] = mcells(3), mcells(1)  # same cells, so one set serves both images
UNIT_CELLS[8] = UNIT_CELLS[17]  # image 8: forced on the sliding blocks (type 11)

SHEETS = {
    16: [  # i17: menus and arrows (set 14)
        ('up', art('...1...', '..111..', '.11111.', '1111111')),
        ('down', art('1111111', '.11111.', '..111..', '...1...')),
        ('left', art('...1', '..11', '.111', '1111', '.111', '..11', '...1')),
        ('right', art('1...', '11..', '111.', '1111', '111.', '11..', '1...')),
        ('spark', art('1.6.1', '.666.', '66166', '.666.', '1.6.1')),
        ('spark2', art('.6.', '616', '.6.')),
        ('ring', rect(canvas(8, 8), 0, 0, 8, 8, 9, False)),
        ('mark', art('3333333', '.33333.', '..333..', '...3...')),
        ('mark2', art('9999999', '.99999.', '..999..', '...9...')),
        ('dot', canvas(4, 4, 8)),
    ],
    20: [  # i21: panel and HUD (set 18)
        ('marker', art('..1..', '.141.', '14441', '.141.', '..1..')),
        ('frame', rect(canvas(22, 22), 0, 0, 22, 22, 1, False)),
        ('gauge', rect(canvas(62, 3, 7), 0, 1, 62, 1, 1)),
        ('pip', canvas(3, 3, 6)),
        ('icon', rect(rect(canvas(10, 10), 0, 0, 10, 10, 6, False), 3, 3, 4, 4, 6)),
    ] + [('w%d' % k, canvas(10, 10, c)) for k, c in enumerate((3, 4, 5, 6, 8, 9), 1)],
    39: [  # i40: effects (sets 34 and 39)
        ('burst', art('1..6..1', '.1.6.1.', '..666..', '6669666', '..666..', '.1.6.1.', '1..6..1')),
        ('puff', art('.666.', '66966', '69996', '66966', '.666.')),
        ('speck', art('.6.', '696', '.6.')),
    ],
}

# ---- sprite sets (a.bin) -------------------------------------------------------------------
MENU = {  # set 14, image 16; drawn by GameCanvas at (88,220) for 18/19, beside a level name for 24/25
    'image': 16,
    'seqs': {
        'dot': [('dot', -2, -2)],
        'up': [('up', -3, -13)],          # scroll up, above the down arrow, bottom centre
        'down': [('down', -3, -7)],
        'left': [('left', -4, -11)],      # right edge at x, centred on the row ending at y
        'right': [('right', 0, -11)],     # left edge at x
        'spark': [('spark', -2, -2)],
        'spark2': [('spark2', -1, -1)],
        'ring': [('ring', -4, -4)],
        'mark': [('mark', -3, -7)],       # over a monster's HP bar (Unit.drawByKind)
        'mark2': [('mark2', -3, -7)],
    },
    'anims': {
        4: [('spark', 2, 0, 0), ('spark2', 2, 0, 0)],   # hit spark
        17: [('ring', 2, 0, 0), ('spark2', 2, 0, 0)],   # cursor effect
        18: [('up', 1, 0, 0)], 19: [('down', 1, 0, 0)],
        20: [('ring', 10, 0, 0), ('dot', 10, 0, 0)] * 2,  # GameCanvas.checkpointIcon at (6,6), shown until done
        21: [('mark', 1, 0, 0)], 22: [('mark2', 1, 0, 0)],
        24: [('left', 1, 0, 0)], 25: [('right', 1, 0, 0)],
    },
    'default': 'dot',
}

HUD = {  # set 18, image 20; Unit.draw adds 6 to y: the panel units land at (0,194), the
         # gauge (anim 14) at (0,0) and the markers (anim 11) at (x,12) once the HUD has slid in
    'image': 20,
    'seqs': dict([
        ('marker', [('marker', -2, -3)]),  # seq 0: GameCanvas sizes the gauge dot from it
        ('frame', [('frame', 3, 2)]),
        ('gauge', [('gauge', 12, 9), ('gauge', 74, 9)]),
        ('icon', [('icon', 116, 2)]),
    ] + [('w%d' % k, [('w%d' % k, 9, 8)]) for k in range(1, 7)]
      + [('pips%d' % n, [('pip', 112 + 4 * i, 21) for i in range(n)]) for n in range(1, 5)]),
    'anims': dict([(0, [('frame', 1, 0, 0)]), (11, [('marker', 1, 0, 0)]),
                   (14, [('gauge', 1, 0, 0)]), (16, [('icon', 1, 0, 0)])]
                  + [(k, [('w%d' % k, 1, 0, 0)]) for k in range(1, 7)]
                  + [(6 + n, [('pips%d' % n, 1, 0, 0)]) for n in range(1, 5)]),
    'default': 'marker',
}

FX = {  # sets 34 and 39, image 39
    'image': 39,
    'seqs': {'burst': [('burst', -3, -3)], 'puff': [('puff', -2, -2)], 'speck': [('speck', -1, -1)]},
    'anims': {0: [('burst', 2, 0, 0), ('puff', 2, 0, -2), ('puff', 2, 0, -4), ('speck', 2, 0, -6)]},
    'default': 'puff',
}

GENERIC = {  # every other set: a 16x16 box from (0,0) of its image, standing on the position
    'cells': [(0, 0, 16, 16)],
    'seqs': {'box': [(0, -8, -16)]},
    'anims': {},
    'default': 'box',
}

SHEETS.update(UNIT_CELLS)


# Anim helpers. The file keeps each step's position relative to the anim's start; the engine moves
# the unit by the step-to-step difference, and by step 0's value again each time the anim restarts.
def L(seqs, n, t, dx=0, dy=0):
    """Loop: every step (the first included) moves dx, dy."""
    return [(seqs[k % len(seqs)], t, (k + 1) * dx, (k + 1) * dy) for k in range(n)]


def P(seqs, t, pts):
    """Once through the points; the first is (0, 0), so a restart adds nothing."""
    return [(seqs[k % len(seqs)], t, x, y) for k, (x, y) in enumerate(pts)]


def S(seqs, t=2):
    """Still: one step per sequence."""
    return [(q, t, 0, 0) for q in seqs]


def SHOOT(aim, after):
    """The shooter runs spawnChild on every tick its anim shows step 1, so that step lasts one tick."""
    return [(aim, 3, 0, 0), (aim, 1, 0, 0), (after, 4, 0, 0)]


HOLD = 0  # time 0: the step holds and the anim counts as finished
BACK = [(0, 0), (-4, 0), (-8, 0), (-12, 0)]  # knock-back, against the facing

# Player (kind 0), set 3, image 3. State N plays anim N (Unit.setState), so each anim carries the
# move its state expects; x, y of parts: see the module doc (feet at y 0, drawn 6 px lower).
PLAYER = {
    'image': 3,
    'seqs': {
        'stand': [('stand', -5, -29)], 'step': [('step', -5, -27)], 'crouch': [('crouch', -5, -19)],
        'air': [('air', -5, -25)], 'hurt': [('hurt', -5, -29)], 'lie': [('lie', -11, -13)],
        'hang': [('hang', -5, -4)], 'edge': [('hang', -14, 0)],          # under a bar / over a ledge
        'punch': [('stand', -5, -29), ('arm', 4, -18)],
        'hitA': [('stand', -5, -29), ('arm', 4, -18), ('pt', 4, -14), ('pt', 16, -14)],  # hitAtFramePoints
        'hitB': [('stand', -5, -29), ('arm', 4, -18), ('pt', 22, -14)],
        'both': [('stand', -5, -29), ('pt', 22, -14), ('pt', -22, -14)],
        'lowA': [('crouch', -5, -19), ('arm', 4, -8), ('pt', 16, -6)],
        'lowB': [('crouch', -5, -19), ('arm', 4, -8), ('pt', 22, -6)],
        'pt22': [('stand', -5, -29), ('pt', 22, -14)],                    # reach: maxPointX = 22 px
        'hang22': [('hang', -5, -4), ('pt', 22, 10)],
    },
    'anims': {
        0: S(['stand'], 4), 4: S(['stand', 'step'], 6),                   # idle
        1: L(['step', 'stand'], 4, 1, dx=2), 66: L(['step', 'stand'], 4, 1, dx=2),  # walk, approach
        2: L(['air', 'step'], 4, 1, dx=4),                                # run
        3: P(['air'], 1, [(3 * k, y) for k, y in enumerate([0, -8, -14, -18, -20, -18, -14, -8, 0])]),
        5: S(['crouch'], 2), 9: S(['crouch'], 2), 8: S(['step', 'stand']),  # land, land, turn
        6: [('air', 1, 0, 0)] * 20,        # fall (state 6 moves y); length/2 = ticks of walk before run
        7: L(['crouch'], 6, 1, dx=4),      # roll, also the rope ride (state 80); sumDx/len must be > 0
        10: P(['air'], 1, [(0, 0), (3, 4), (6, 8), (9, 12)]),             # drop after a jump
        15: S(['crouch'], 4), 16: L(['crouch'], 4, 1, dx=2), 17: S(['crouch', 'stand']),  # crouch
        18: P(['edge', 'crouch', 'stand'], 2, [(0, 0), (2, 0), (4, 0)]),  # pull up from a ledge
        19: S(['crouch']), 20: S(['crouch'], 1), 21: S(['crouch'], 1), 22: S(['crouch', 'stand']),
        23: S(['crouch', 'stand']),
        24: P(['crouch'], 2, [(0, 0), (0, 6), (0, 12)]),                  # into a cover below
        25: P(['air'], 2, [(0, 0), (0, -6), (0, -12)]),                   # into a cover above
        27: S(['hurt', 'lie', 'lie', 'lie'], 3), 28: S(['hurt', 'lie', 'lie', 'lie'], 3),
        29: P(['air'], 2, [(0, 0), (4, -4), (8, -8), (12, -12)]),         # climb a 1-row step
        30: P(['air'], 2, [(0, 0), (0, -8), (4, -16), (8, -20), (12, -24)]),  # 2 rows / tall climb
        31: S(['edge', 'crouch'], 3),      # turned back at a deep edge (checkGround)
        32: [('edge', HOLD, 0, 0)],        # hanging over a ledge edge
        34: P(['hurt'], 2, BACK), 54: P(['hurt'], 2, BACK),               # knock-backs
        48: P(['hurt'], 2, [(0, 0), (-3, 0), (-6, 0)]), 55: P(['crouch'], 2, [(0, 0), (-6, 0), (-12, 0)]),
        59: P(['hurt'], 2, [(0, 0), (-4, -4), (-8, -4), (-12, 0)]),
        60: P(['hurt', 'pt22', 'hurt'], 2, [(0, 0), (-4, 0), (-8, 0)]),   # maxPointX(60): bodyX
        35: P(['step', 'stand'], 1, [(0, 0), (2, 0), (4, 0), (6, 0)]),    # slopes: state adds y
        36: P(['step', 'stand'], 1, [(0, 0), (2, 0), (4, 0), (6, 0)]),
        37: S(['punch']), 39: S(['hang']), 40: [('hang', HOLD, 0, 0)],    # bar
        41: L(['hang22', 'hang'], 4, 2, dx=3),                            # along a bar; reach 22
        42: S(['punch', 'pt22', 'punch']), 43: [('pt22', HOLD, 0, 0)],    # grab, hold
        44: S(['punch', 'hitB', 'stand']), 49: S(['both', 'both', 'stand']),
        45: S(['punch', 'hitA', 'hitB', 'punch']), 46: S(['punch', 'hitA', 'hitB']),
        50: S(['punch', 'hitA', 'stand']), 51: S(['punch', 'hitA', 'hitB', 'punch']),
        52: S(['punch', 'hitA', 'hitB', 'punch']), 53: S(['crouch', 'lowA', 'lowB', 'crouch']),
        63: S(['punch', 'hitA', 'hitB']), 64: S(['punch', 'hitA', 'hitB']),
        56: SHOOT('punch', 'stand'), 57: SHOOT('crouch', 'crouch'),      # a shot leaves at step 1
        61: S(['hurt', 'hurt'], 3), 62: S(['punch', 'stand']), 69: S(['punch', 'stand', 'stand']),
        70: [('air', HOLD, 0, 0)], 71: L(['air', 'stand'], 4, 1, dx=2),   # ladder: sideways
        72: L(['air', 'stand'], 4, 1, dy=-2), 74: L(['air'], 3, 1, dx=2, dy=3),  # up, step off
        75: S(['crouch'], 1), 76: S(['step'], 1), 77: S(['punch']),      # slide; 77 sizes a counter
        80: S(['air', 'air']), 81: [('hang', HOLD, 0, 0)], 82: L(['hang'], 4, 1, dy=3),  # rope
        83: S(['hang', 'hang22']), 84: S(['hang22'], 1), 85: S(['hang', 'hang']), 86: S(['hang22', 'hang']),
        87: S(['hurt'], 1), 90: S(['stand']), 91: S(['stand']), 93: S(['hurt'] * 3, 4),
        97: [('pt22', 1, 0, 0)], 100: [('lie', HOLD, 0, 0)], 101: S(['hurt'], 1),
        102: S(['stand', 'step', 'stand'], 3), 103: S(['stand', 'step', 'stand'], 3),
    },
    'default': 'stand',
}

# Monsters (kind 50) and their shots (kind 60, anims 78/79), set 0; image 0, the boss image 2.
# One step with the point, one tick long: a hit sets the player to 59 (state 99), which can be hit
# again, so a longer step could hit twice. The points (x 6, 22) reach a player 0-12 or 16-28 px
# away (the attack ranges); a 12 px zone never holds both.
ATTACK = [('atk', 2, 0, 0), ('atkB', 1, 0, 0), ('atk', 2, 0, 0), ('stand', 2, 0, 0)]
MONSTER = {
    'image': 0,
    'seqs': {
        'stand': [('mstand', -6, -29)], 'step': [('mstep', -6, -27)], 'low': [('mlow', -6, -19)],
        'hurt': [('mhurt', -6, -29)], 'lie': [('mlie', -11, -13)],
        'atk': [('mstand', -6, -29), ('marm', 5, -18)],
        'atkB': [('mstand', -6, -29), ('marm', 5, -18), ('pt', 6, -14), ('pt', 22, -14)],  # hitPlayerAtFramePoints
        'shot': [('shot', -3, -3)], 'shot2': [('shot2', -2, -2)],
    },
    'anims': dict([(a, ATTACK) for a in (8, 41, 42, 43, 59, 60, 73)] + [
        (0, S(['stand'], 4)), (48, S(['stand'], 4)), (49, S(['stand'], 4)),
        (1, L(['step', 'stand'], 4, 2, dx=2)), (6, L(['step', 'stand'], 4, 2, dx=2)),  # patrol, chase
        (7, L(['step', 'stand'], 4, 1, dx=3)),                            # leader, pursuer, gates
        (34, P(['hurt'], 2, BACK)),                                       # knocked back
        (96, P(['hurt'], 1, [(0, 0), (6, -4), (12, -6), (18, -6), (24, -4), (30, 0)])),  # thrown
        (68, L(['stand'], 4, 1, dy=2)),
        (28, S(['hurt', 'lie', 'lie', 'lie'], 3)), (27, S(['hurt', 'lie', 'lie'])),
        (3, S(['hurt'])), (9, S(['hurt', 'stand'], 3)), (12, S(['hurt', 'stand'])), (53, S(['hurt', 'stand'])),
        (18, S(['low', 'stand'], 3)), (26, S(['low'], 1)), (33, S(['low'], 1)), (40, S(['low'], 1)),
        (98, S(['low'], 1)), (72, S(['low'], 1)), (67, S(['low', 'stand'])), (80, S(['low', 'stand'])),
        (36, S(['atk', 'atk', 'stand'])), (77, S(['atk', 'stand', 'stand'])),
        (46, SHOOT('atk', 'stand')), (47, SHOOT('atk', 'stand')), (51, SHOOT('atk', 'stand')),
        (87, SHOOT('atk', 'stand')),
        (55, [('hurt', HOLD, 0, 0)]), (57, S(['stand'], 1)), (61, S(['hurt', 'hurt', 'stand'])),
        (69, S(['stand'])), (70, S(['hurt', 'lie'], 3)), (71, S(['stand', 'stand'])), (75, S(['stand', 'low'])),
        (78, [('shot', 1, 0, 0)]), (79, [('shot2', 1, 0, 0)]), (95, [('hurt', 1, 0, 0)]),
        (90, S(['step', 'stand', 'step'], 3)), (91, S(['step', 'stand', 'step'], 3)),
        (100, S(['hurt', 'stand', 'hurt'], 3)), (101, S(['hurt', 'stand', 'hurt'], 3))]),
    'default': 'stand',
}


def objset(seqs, anims):  # small sets on the objects image (17)
    return {'image': 17, 'seqs': seqs, 'anims': anims, 'default': list(seqs)[0]}


BLOCK = {'blk': [('block', -6, -11)], 'blk2': [('block', -6, -8)]}
SETS = {14: MENU, 18: HUD, 34: FX, 39: FX, 0: MONSTER, 3: PLAYER,
        1: objset({'sign': [('sign', -5, -15)], 'deco': [('deco', -6, -23)]}, {}),  # static pictures
        6: dict(objset(BLOCK, {}), image=8),                                       # sliding block
        9: objset({'p': [('pickup', -4, -13)], 'p2': [('pickup', -4, -15)]},       # health pick-up
                  {15: S(['p', 'p2'], 6), 16: P(['p'], 2, [(0, 0), (0, -4), (0, -8)])}),
        11: objset({'door': [('door', -6, -35)], 'door2': [('door', -6, -23)]},     # door
                   {1: S(['door', 'door2', 'door2'], 3)}),
        15: objset(BLOCK, {1: S(['blk', 'blk2'], 3)}),                             # stacking block
        16: objset({'g': [('ghost', -6, -6)]}, {}),                                # ghost
        17: objset({'deco': [('deco', -6, -23)], 'bomb': [('bomb', -4, -13)], 'bomb2': [('bomb', -4, -14)]},
                   {5: S(['bomb']), 6: S(['bomb', 'bomb2'])})}                       # decor, bomb


def blob(d, rects):
    """SpriteSet.load layout; flags 0x20 when steps move, 0x40 when
    parts or steps flip, plus 4/8 when ids need u16."""
    keys = d.get('cells') or list(rects)
    cid = {c: i for i, c in enumerate(keys)}
    cid.update((i, i) for i in range(len(keys)))  # cells may also be given by index
    cells = [rects[c] if isinstance(c, str) else c for c in keys]
    names = list(d['seqs'])
    sid = {n: i for i, n in enumerate(names)}
    sid.update((i, i) for i in range(len(names)))
    parts = [[tuple(p) + (0,) * (4 - len(p)) for p in d['seqs'][n]] for n in names]
    count = d.get('count', 128)
    anims = [[tuple(s) + (0,) * (5 - len(s)) for s in d['anims'].get(a, [(d['default'], 1, 0, 0)])]
             for a in range(count)]
    wc, ws = len(cells) > 255, len(names) > 255
    cfmt, sfmt = '<H' if wc else 'B', '<H' if ws else 'B'

    def pk(fmt, vals):
        return b''.join(struct.pack(fmt, v) for v in vals)

    steps = [s for a in anims for s in a]
    moves, flips = any(s[2] or s[3] for s in steps), any([p[3] for ps in parts for p in ps] + [s[4] for s in steps])
    out = struct.pack('<HH', 0x20 * moves | 0x40 * flips | 4 * wc | 8 * ws, len(cells))
    out += b''.join(bytes(c[k] for c in cells) for k in range(4))
    out += struct.pack('<H', len(names)) + bytes(len(p) for p in parts)
    out += bytes(p[3] for ps in parts for p in ps) if flips else b''
    out += b''.join(struct.pack(sfmt, sid[p[0]]) if p[3] & 4 else struct.pack(cfmt, cid[p[0]])
                    for ps in parts for p in ps)
    out += pk('b', [p[1] for ps in parts for p in ps]) + pk('b', [p[2] for ps in parts for p in ps])
    assert all(1 <= len(a) <= 127 for a in anims)
    out += struct.pack('<H', count) + bytes(len(a) for a in anims)
    out += pk(sfmt, [sid[s[0]] for a in anims for s in a])
    out += bytes(s[1] or 255 for a in anims for s in a)
    out += pk('b', [s[2] for s in steps]) + pk('b', [s[3] for s in steps]) if moves else b''
    out += bytes(s[4] for s in steps) if flips else b''
    m = d.get('ntables', 14)
    out += struct.pack('b', m)
    for t in range(1, m + 1):
        remap = d.get('tables', {}).get(t, {})
        out += pk(cfmt, [cid[remap.get(c, c)] for c in keys])
    return out


# ---- tile set i<TILESET+1> and levels l<N>.bin, l<N>col.bin, lo<N>.bin ---------------------------
TILESET = 30  # level header [0]: image index of the tile set (file i31)
SKY, GROUND, BRICK, LADDER, BAR, SLIDE, COVER, SLOPE6, SLOPE7, DECO, EXITT = range(11)
CELL_TYPE = {GROUND: 1, BRICK: 1, LADDER: 2, BAR: 3, SLIDE: 4, COVER: 5, SLOPE6: 6, SLOPE7: 7}
TILE_PALS = [PAL, PAL[:7] + [0x6A5040] + PAL[8:10] + [0x203818], PAL[:7] + [0x505060] + PAL[8:10] + [0x301830]]


def tiles():
    """12x12 tiles, indexed by the constants above. Index 10 is the sky, 7 the ground."""
    sky = lambda: canvas(12, 12, 10)
    t = [sky(), rect(canvas(12, 12, 7), 0, 0, 12, 2, 4), rect(canvas(12, 12, 8), 0, 0, 12, 12, 2, False),
         rect(rect(rect(sky(), 1, 0, 2, 12, 6), 9, 0, 2, 12, 6), 1, 5, 10, 2, 6), rect(sky(), 0, 0, 12, 3, 9),
         rect(canvas(12, 12, 9), 0, 0, 12, 2, 1), rect(rect(canvas(12, 12, 7), 0, 0, 12, 12, 2, False), 2, 2, 8, 8, 2),
         [[7 if y >= x else 10 for x in range(12)] for y in range(12)],        # '\' surface, type 6
         [[7 if y >= 11 - x else 10 for x in range(12)] for y in range(12)],   # '/' surface, type 7
         rect(sky(), 5, 5, 2, 2, 1), rect(sky(), 0, 0, 12, 12, 4, False)]
    return t


def tileset_file():
    """loadTileSet layout: u8 n, u16 block size, n PLTE blocks, 33-byte PNG head, 12-byte IEND,
    u8 T, T x (u16 len, the tile's IDAT chunk)."""
    blocks = [plte(p) for p in TILE_PALS]
    head = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 12, 12, 8, 3, 0, 0, 0))
    out = struct.pack('<BH', len(blocks), len(blocks[0])) + b''.join(blocks) + head + chunk(b'IEND', b'')
    idats = [chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(r) for r in t), 9)) for t in tiles()]
    out += bytes([len(idats)]) + b''.join(struct.pack('<H', len(d)) + d for d in idats)
    return struct.pack('<I', len(out)) + out


W, H, GY = 100, 20, 15  # map columns, rows, ground row; the player stands at y = GY*12 - 1


def fill(m, c0, r0, c1, r1, t):
    for r in range(r0, r1 + 1):
        for c in range(c0, c1 + 1):
            m[r][c] = t


def base_map():
    """Left to right: start, a 1-row step and a 2-row ledge (climb or jump), a monster's walk, a ladder
    to a platform, bars over a pit, a slide, a cover, slopes up and down, a free area for each level's
    own scene (cols 72-89), the exit (cols 88-98)."""
    m = [[SKY] * W for _ in range(H)]
    fill(m, 0, GY, W - 1, H - 1, GROUND)
    fill(m, 0, 0, 0, H - 1, BRICK), fill(m, W - 1, 0, W - 1, H - 1, BRICK)
    fill(m, 9, GY - 1, 10, GY - 1, BRICK), fill(m, 13, GY - 2, 14, GY - 1, BRICK)
    fill(m, 30, GY - 7, 36, GY - 7, BRICK), fill(m, 29, GY - 7, 29, GY - 1, LADDER)  # out of climbing reach
    fill(m, 40, GY, 45, H - 1, SKY), fill(m, 37, GY - 4, 46, GY - 4, BAR)
    fill(m, 50, GY, 54, GY, SLIDE), fill(m, 57, GY, 57, GY + 1, COVER)  # state 0 looks 13 px below the feet
    fill(m, 62, GY - 1, 66, GY, GROUND), fill(m, 63, GY - 3, 66, GY - 2, GROUND), fill(m, 67, GY - 1, 68, GY, GROUND)
    for k in range(3):
        m[GY - k][60 + k], m[GY - 2 + k][67 + k] = SLOPE7, SLOPE6
    fill(m, 95, GY - 3, 97, GY - 1, EXITT), fill(m, 5, GY - 4, 5, GY - 4, DECO)
    return m


class Level:
    """Records of lo<N>.bin; each record's index is its serial (scripts name actors by it)."""
    def __init__(self):
        self.recs, self.scripts = [], []

    def add(self, data):
        self.recs.append(data)
        return len(self.recs) - 1

    def unit(self, kind, col, row, anim, sheet, image, depth=2, tail=b''):
        # x is the column centre; y is stored 6 px below the origin, here the row's last pixel
        return self.add(struct.pack('<Bhh4B', kind, col * 12 + 6, row * 12 + 11 + 6, anim, sheet, image, depth) + tail)

    def player(self, col):
        return self.unit(0, col, GY - 1, 0, 3, 3, 2, bytes([0, 0]))  # facing right, state 0

    def monster(self, col, patrol=4, level=0, tier=0, image=0, boss=None):
        # level, patrol cells, waits (x10) left/right, tier (2, 3: also shoots), and the shots the
        # player gets by taking its weapon (tryTakeWeapon)
        tail = bytes([level, patrol, 3, 3, tier, 3 if tier else 0])
        if level >= 4:
            tail += struct.pack('<BBhB', 20, 0, boss[0], boss[1])  # counter chance, -, HP, script
        return self.unit(50, col, GY - 1, 0, 0, image, 2, tail)

    def zone(self, kind, col, row, w, h, p=b''):
        """Trigger zone over columns col..col+w-1 and rows row..row+h; p = the type's extra bytes."""
        return self.add(struct.pack('<Bhh2B', kind, col * 12, row * 12 + 6, w * 12, h * 12) + p)

    def script(self, col, row, w, h, limit, points, cmds, trigger=255):
        """A kind-107 scene; points are (col, row) cells, cmds (op, frame, extra bytes)."""
        d = struct.pack('<Bhh2Bhh', 107, col * 12, row * 12, w * 12, h * 12, trigger, limit)
        d += bytes([len(points)]) + b''.join(struct.pack('<hh', c * 12 + 6, r * 12 + 11) for c, r in points)
        d += bytes([len(cmds)]) + b''.join(struct.pack('<Bh', op, f) + x for op, f, x in cmds)
        self.scripts.append(d)

    def lo(self, repeat=1):
        return (bytes([repeat, 0, len(self.recs)]) + b''.join(self.recs)
                + bytes([len(self.scripts)]) + b''.join(self.scripts))


def actor(serial):
    return struct.pack('<h', serial)


def build_level(n):
    """Level n of the list (file l<LEVEL_FILES[n]>). Every level: the player, ground, monsters, a health
    pick-up, a pit (zone 108), an opening scene with a dialog line, the exit: zone 100 (a checkpoint)
    and zone 106 (ends the level). Each level adds its own records and scenes in cols 72-89."""
    m, lv = base_map(), Level()
    me = lv.player(3)
    lv.unit(25, 17, GY - 1, 15, 9, 17, 1)                          # health pick-up
    lv.monster(20, 5, level=n % 4 and 1)
    lv.unit(1, 7, GY - 1, 0, 1, 17, 0)                            # static picture (sheet 1)
    lv.zone(108, 40, GY + 1, 6, 3)                               # pit: falling in is fatal
    goal = lv.zone(100, 88, GY - 3, 10, 3)
    exit_ = lv.zone(106, 93, GY - 3, 5, 3)
    lv.script(1, GY - 3, 6, 3, 30, [(6, GY - 1)],               # opening: camera, line 160, a few steps
              [(4, 0, b'\0'), (2, 2, bytes([160]) + actor(me)), (0, 3, actor(me) + b'\0'), (5, 20, b'')])
    hdr = [TILESET, 0, 0, 0, n % 3, 0, 1 + n // 4, n // 4, n // 6, 0]
    lo_repeat, overlay = 1, None
    if n == 0:
        lv.unit(12, 24, GY - 1, 0, 17, 17, 1)                      # serial placeholder
        lv.unit(20, 26, GY - 1, 0, 17, 17, 1)                      # any other type: an animated unit
        lv.monster(76, 6)
    elif n == 1:
        lv.unit(11, 74, GY - 1, 0, 6, 8, 1)                        # sliding block
        lv.unit(31, 84, GY - 1, 0, 11, 17, 1)                      # door
        lv.unit(13, 24, GY - 1, 0, 17, 17, 1)
        lv.monster(78, 4, level=1, tier=2)                         # shoots
    elif n == 2:
        b = lv.unit(97, 80, GY - 1, 0, 15, 17, 1, actor(0))        # stack of linked blocks (link 0: none)
        b = lv.unit(97, 80, GY - 2, 0, 15, 17, 1, actor(b))
        lv.unit(97, 80, GY - 3, 0, 15, 17, 1, actor(b))
        lv.unit(21, 24, GY - 1, 0, 17, 17, 1)
        lv.unit(30, 26, GY - 1, 0, 17, 17, 1)                      # kind 20
        lv.unit(70, 74, GY - 1, 0, 17, 17, 1)
        lv.monster(84, 3, level=2)
    elif n == 3:
        lv.unit(75, 74, GY - 1, 0, 17, 17, 1)
        lv.unit(40, 24, GY - 1, 0, 17, 17, 1, b'\0\0')
        lv.unit(120, 80, GY - 1, 0, 17, 17, 1)                     # bomb
        lv.zone(103, 33, GY - 9, 2, 2)                             # on the platform: input is dropped
        lv.monster(84, 3, level=3)
    elif n == 4:                                                   # rope over a chasm, two gate units
        fill(m, 76, GY, 86, H - 2, SKY), fill(m, 86, GY, 86, H - 2, LADDER)
        lv.zone(104, 74, GY - 3, 11, 3)                          # cols 74-84: the ladder top stays outside
        lv.monster(89, 0)
    elif n == 5:                                                   # the ghost
        lv.unit(96, 70, GY - 6, 0, 16, 17, 3)
        lv.zone(105, 73, GY - 3, 2, 3)
        lv.add(struct.pack('<Bhh2B', 101, 24 * 12, GY * 12, 0, 0))
        lv.monster(84, 3)
    elif n == 6:                                                   # arena: two units spawn at its edges
        lv.zone(115, 80, GY - 3, 2, 3, bytes([2, 0, 1]))
    elif n == 7:                                                   # markers and a scene with a monster
        for k in range(3):
            lv.zone(109, 74 + 4 * k, GY - 3, 2, 3, bytes([k]))
        mo = lv.monster(84, 2)
        lv.script(72, GY - 3, 2, 3, 50, [(82, GY - 1), (78, GY - 1)],
                  [(4, 0, b'\0'), (2, 2, bytes([161]) + actor(mo)), (0, 4, actor(mo) + b'\1'),
                   (13, 20, actor(mo)), (15, 22, actor(mo)), (2, 30, bytes([162]) + actor(me)), (11, 40, actor(mo))])
    elif n == 8:                                                   # chase: run to the exit, over a wall
        lv.zone(110, 72, GY - 3, 2, 3)
        fill(m, 80, GY - 2, 81, GY - 1, BRICK)
    elif n == 9:                                                   # boss in a locked arena
        boss = lv.monster(84, 3, level=4, image=2, boss=(60, 1))
        lv.zone(114, 74, GY - 3, 2, 3, struct.pack('<hh', 72 * 12, 89 * 12))
        # script 1, out of reach in the sky: the boss's (its chunk byte), run when its HP is gone;
        # at its end the exit zone fires
        lv.script(78, 2, 1, 1, 40, [], [(2, 2, bytes([163]) + actor(me)), (9, 10, actor(boss))], exit_)
    elif n == 10:                                                  # a 50-column map shown twice + overlay
        pattern = [row[:50] for row in m]
        fill(pattern, 0, 0, 0, H - 1, SKY), fill(pattern, 0, GY, 0, H - 1, GROUND)
        overlay = [[255 if v == pattern[y][x] else v for x, v in enumerate(row[88:], 38)]
                   for y, row in enumerate(m[1:], 1)]                 # rows 1-19; 255 where the map holds it
        m, lo_repeat, hdr[3] = pattern, 2, 1
        lv.monster(70, 4, tier=3)
    else:                                                          # last level: a boss without an arena
        lv.add(struct.pack('<Bhh', 107, 31 * 12, GY * 12))         # a head-only record
        lv.monster(86, 3, level=5, image=2, boss=(80, 255))
        a, b = lv.monster(77, 0), lv.monster(79, 0)
        deco = lv.unit(20, 75, GY - 1, 0, 17, 17, 1)
        lv.script(72, GY - 3, 2, 3, 50, [(76, GY - 1)],            # a scene with the other commands
                  [(4, 0, b'\0'), (2, 2, bytes([161]) + actor(a)), (8, 4, actor(a)), (7, 10, actor(a)),
                   (13, 16, actor(a)), (6, 20, actor(a) + actor(b)), (10, 30, actor(me)),
                   (11, 34, actor(me)), (17, 36, actor(deco)), (12, 38, actor(deco)), (14, 44, actor(goal)),
                   (3, 46, b''), (2, 47, bytes([162]) + actor(me))])
    body = bytes([len(hdr)] + hdr) + bytes([2 if overlay else 1, len(m[0]), H, 0, 0])
    body += bytes(v for row in m for v in row)
    if overlay:
        # x counts from the last repeat; 255 leaves the map's cell
        body += bytes([len(overlay[0]), len(overlay), 88 - 50, 1]) + bytes(v for row in overlay for v in row)
    col = bytes(CELL_TYPE.get(t, 0) << 5 for t in range(256))
    lo = lv.lo(lo_repeat)
    return [struct.pack('<I', len(b)) + b for b in (body, col, lo)]  # loadBytes: u32 length first


LEVEL_FILES = [0, 1, 2, 3, 4, 6, 7, 8, 9, 11, 12, 13]  # GameCanvas.levelNumbers


def main():
    files = {}
    rects = {}
    for index, cells in SHEETS.items():
        pix, rects[index] = sheet(cells)
        files['i%d' % (index + 1)] = image_file(pix)

    blobs, offsets, pos = [], [], 2 + 4 * 45
    for i in range(45):
        d = SETS.get(i, GENERIC)
        b = blob(d, rects.get(d.get('image'), {}))
        if b not in blobs:
            blobs.append(b)
        offsets.append(pos + sum(len(x) for x in blobs[:blobs.index(b)]))
    payload = struct.pack('<H', 45) + struct.pack('<45i', *offsets) + b''.join(blobs)
    files['a.bin'] = struct.pack('<I', len(payload)) + payload

    files['i%d' % (TILESET + 1)] = tileset_file()
    for n, num in enumerate(LEVEL_FILES):
        for name, data in zip(('l%d.bin', 'l%dcol.bin', 'lo%d.bin'), build_level(n)):
            files[name % num] = data

    # Splash: the first PLTE colour is the background GameCanvas fills the screen with.
    spl = rect(canvas(96, 64), 0, 0, 96, 64, 1, False)
    for k, c in enumerate((3, 6, 4, 5)):
        rect(spl, 12 + 19 * k, 20, 15, 24, c)
    files['spl0.png'] = png(spl, [PAL[10]] + PAL[1:10], False)

    logo = rect(rect(canvas(176, 48), 8, 6, 160, 36, 8), 8, 6, 160, 36, 1, False)
    for k in range(5):
        rect(logo, 22 + 28 * k, 14, 20, 20, (3, 6, 4, 5, 9)[k])
    files['logo0.png'] = png(logo)

    files['lock.png'] = png(art('.7777.', '.7..7.', '666666', '662266', '666266', '666666'))
    icons = {
        'check': art('........1', '.......11', '1.....11.', '11...11..', '.11.11...', '..111....', '...1.....'),
        'back': art('...1.....', '..11.....', '.11111111', '111111111', '.11111111', '..11.....', '...1.....'),
        'pause': art('11.11', '11.11', '11.11', '11.11', '11.11', '11.11', '11.11'),
        'cancel': art('1.....1', '11...11', '.11.11.', '..111..', '.11.11.', '11...11', '1.....1'),
        'play': art('1.....', '111...', '11111.', '111111', '11111.', '111...', '1.....'),
    }
    for name, a in icons.items():
        files[name + '.png'] = png(pad(a, 3))

    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(files.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %5d bytes' % (name, len(data)))


if __name__ == '__main__':
    main()
