#!/usr/bin/env python3
"""Writes the placeholder resources for the boot and the menus into src/main/resources.

Run: python3 tools/genres.py   (stdlib only). Layouts: /work/shared/RESOURCES.md section c.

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
        20: [('ring', 10, 0, 0), ('dot', 10, 0, 0)] * 2,  # GameCanvas.hudBoss at (6,6), shown until done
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

SETS = {14: MENU, 18: HUD, 34: FX, 39: FX}


def blob(d, rects):
    """SpriteSet.load layout (RESOURCES.md c2); flags 0x60 plus 4/8 when ids need u16."""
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

    out = struct.pack('<HH', 0x60 | 4 * wc | 8 * ws, len(cells))
    out += b''.join(bytes(c[k] for c in cells) for k in range(4))
    out += struct.pack('<H', len(names)) + bytes(len(p) for p in parts)
    out += bytes(p[3] for ps in parts for p in ps)
    out += b''.join(struct.pack(sfmt, sid[p[0]]) if p[3] & 4 else struct.pack(cfmt, cid[p[0]])
                    for ps in parts for p in ps)
    out += pk('b', [p[1] for ps in parts for p in ps]) + pk('b', [p[2] for ps in parts for p in ps])
    assert all(1 <= len(a) <= 127 for a in anims)
    out += struct.pack('<H', count) + bytes(len(a) for a in anims)
    out += pk(sfmt, [sid[s[0]] for a in anims for s in a])
    out += bytes(s[1] or 255 for a in anims for s in a)
    for k in (2, 3, 4):
        out += pk('b' if k < 4 else 'B', [s[k] for a in anims for s in a])
    m = d.get('ntables', 14)
    out += struct.pack('b', m)
    for t in range(1, m + 1):
        remap = d.get('tables', {}).get(t, {})
        out += pk(cfmt, [cid[remap.get(c, c)] for c in keys])
    return out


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
