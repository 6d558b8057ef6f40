#!/usr/bin/env python3
"""Writes the game's resource packs from the readable data in src/main/data.

Usage: make_packs.py DATA_DIR OUT_DIR

Pack layout (GameScreen.loadResourceFile / extractEntry): a big-endian int with the whole file
length, an int entry count, one int start offset per entry (counted from the start of the file),
then the entries back to back; an entry ends where the next begins. Resource id 0xFFFFEEEE names
entry 0xEEEE of pack "rFFFF"; text id N is entry N of pack "l0_0", a writeUTF string.
"""
import os
import struct
import sys
import zlib


def pack(entries):
    """entries: {index: bytes}; missing indices become empty entries."""
    count = max(entries) + 1
    header = 8 + 4 * count
    offsets, body = [], b''
    for i in range(count):
        offsets.append(header + len(body))
        body += entries.get(i, b'')
    return struct.pack('>ii', header + len(body), count) + b''.join(struct.pack('>i', o) for o in offsets) + body


def rows(path):
    """Non-comment lines of a data file, split on whitespace."""
    with open(path, encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.startswith('#'):
                yield line.split()


def utf(text):
    data = text.encode('utf-8')
    return struct.pack('>H', len(data)) + data


def texts(data_dir):
    entries = {}
    with open(os.path.join(data_dir, 'texts.txt'), encoding='utf-8') as f:
        for line in f:
            if line.strip() and not line.startswith('#'):
                number, text = line.rstrip('\n').split('\t', 1)
                entries[int(number)] = utf(text)
    return entries


def rgb(colour):
    value = int(colour, 16)
    return bytes([(value >> 16) & 255, (value >> 8) & 255, value & 255])


def animation(width, height, origin_x, origin_y, frames, ms, loop, colour, rects, part):
    """One Animation resource: one-byte header fields, two-byte durations, all frames share frame 0."""
    out = bytes([2, frames, 1 if loop else 0, 0]) + struct.pack('>bbBB', origin_x, origin_y, width, height)
    out += bytes([255] + [0] * (frames - 1))
    out += struct.pack('>H', ms) * frames
    out += struct.pack('>i', -8355712) * frames
    out += b'\0'
    out += bytes([width, height])
    if part:
        out += bytes([1]) + struct.pack('>BbbBB', 0, 0, -height // 2, 4, 4)
    else:
        out += bytes([0])
    out += bytes([len(rects)])
    for x, y, w, h in rects:
        out += bytes([2]) + rgb(colour) + struct.pack('>bbBB', x, y, w, h)
    return out


def art(data_dir):
    entries = {}
    for row in rows(os.path.join(data_dir, 'art.txt')):
        number, width, height, origin_x, origin_y, frames, ms, loop = (int(v) for v in row[:8])
        rects = [tuple(int(v) for v in row[i + 1].split(',')) for i in range(9, len(row)) if row[i] == 'rect']
        entries[number - 65536] = animation(width, height, origin_x, origin_y, frames, ms, loop == 1, row[8],
                                            rects or [(0, 0, width, height)], 'part' in row)
    return entries


def png(width, height, colour):
    """A plain one-colour PNG."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    raw = b''.join(b'\0' + rgb(colour) * width for _ in range(height))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def state_machine(data_dir):
    transitions, groups, targets, widgets = {}, {}, {}, {}
    current = None
    for row in rows(os.path.join(data_dir, 'states.txt')):
        word, values = row[0], [int(v) for v in row[1:]]
        if word == 'counts':
            transition_count, group_count, normal, extra, link = values
        elif word == 'initial':
            initial = values[0]
        elif word == 'transition':
            transitions[values[0]] = values[1]
        elif word == 'group':
            groups[values[0]] = values[1]
        elif word == 'targets':
            targets[values[0]] = values[1:]
        elif word == 'widget':
            current = widgets[values[0]] = {'head': values[1:], 'parts': {}}
        else:
            current['parts'][values[0]] = (word, values[1:])

    def images(count):
        return (struct.pack('>i', -1) + b'\0') * count

    def widget(head, parts):
        kind, style, mode, title, left, right = head
        count = max(parts) + 1
        out = bytes([count, kind, style, mode]) + struct.pack('>i', title) + images(1) + b'\0'
        out += struct.pack('>bBbB', left, 255, right, 255)
        for index in range(count):
            word, values = parts.get(index, ('text', [-2]))
            if word == 'item':
                out += b'\0' + struct.pack('>i', values[0]) + images(3) + bytes([values[1] & 255])
            elif word == 'option':
                labels = values[2:]
                out += b'\1' + struct.pack('>i', values[0]) + images(4) + bytes([len(labels)])
                out += b''.join(struct.pack('>i', label) for label in labels) + images(len(labels))
                out += bytes([values[1] & 255])
            else:
                out += b'\4' + struct.pack('>i', values[0]) + images(1)
        return out

    total = normal + extra + link
    records, offsets = b'', []
    head_size = 2 + 2 * transition_count + 4 + 3 * total + 1
    for state in range(total):
        offsets.append(head_size + len(records))
        if state < normal:
            if state in widgets:
                records += widget(widgets[state]['head'], widgets[state]['parts'])
        elif state < normal + extra:
            records += bytes([len(targets.get(state, []))] + targets.get(state, []))
        else:
            records += b'\xff\xff'
    out = bytes([transition_count, 0])
    out += b''.join(struct.pack('>h', transitions.get(i, -1)) for i in range(transition_count))
    out += bytes([group_count, normal, extra, link])
    out += bytes(groups.get(state, -1) & 255 for state in range(total))
    out += b''.join(struct.pack('>h', offset) for offset in offsets)
    out += bytes([initial])
    assert len(out) == head_size
    return out + records


def tile_art(data_dir, entries, first_id):
    """Palette, tile images and the frame table; returns {layer: [lazy image ids]}."""
    tiles = list(rows(os.path.join(data_dir, 'tiles.txt')))
    palette = b'\0\0\0'
    layers = {'ground': [], 'fore': []}
    next_id = first_id
    for index, (kind, layer, colour, inset) in enumerate(tiles):
        fill, border = 1 + 2 * index, 2 + 2 * index
        value = int(colour, 16)
        palette += rgb(colour) + rgb('%06x' % ((value >> 1) & 0x7f7f7f))
        inset = int(inset)
        pixels = bytearray()
        for y in range(28):
            for x in range(28):
                inside = inset <= x < 28 - inset and inset <= y < 28 - inset
                edge = x in (inset, 27 - inset) or y in (inset, 27 - inset)
                pixels.append(0 if not inside else border if edge else fill)
        lazy, descriptor, data = next_id, next_id + 1, next_id + 2
        next_id += 3
        entries[data] = struct.pack('>H', 28) + bytes(8) + bytes(pixels)
        entries[descriptor] = bytes([0]) + struct.pack('>i', (3 << 16) | data) + bytes([0])
        entries[lazy] = bytes([int(kind), 28]) + struct.pack('>i', (3 << 16) | descriptor)
        layers[layer].append((int(kind), lazy))
    entries[81] = struct.pack('>i', (3 << 16) | 82)
    entries[82] = palette
    table = bytes([2])
    for layer in ('ground', 'fore'):
        table += bytes([len(layers[layer]), 28, 28])
        table += b''.join(struct.pack('>i', (3 << 16) | lazy) for _, lazy in layers[layer])
    entries[49] = table
    return {layer: [kind for kind, _ in layers[layer]] for layer in layers}


MAP_KEYS = {'.': (0, None), '=': (21, None), '#': (30, None), 'o': (9, None), 'D': (30, 39),
            'r': (30, 41), 'R': (30, 43), 'X': (30, 44)}
for gold in range(1, 8):
    MAP_KEYS[str(gold)] = (30, 30 + gold)
COST_CODES = {'step': [0], 'gold': list(range(4, 11)), 'diamond': [11, 12], 'rock': [13, 14, 15],
              'gravel': [16]}


def level(path, kinds):
    keys, lines = {}, []
    costs, bomb = [0] * 18, 0
    with open(path, encoding='utf-8') as f:
        reading_map = False
        for line in f:
            if line.startswith('#') or not line.strip():
                continue
            if reading_map:
                lines.append(line.strip())
                continue
            row = line.split()
            if row[0] == 'map':
                reading_map = True
            elif row[0] == 'cost':
                if row[1] == 'bomb':
                    bomb = int(row[2])
                for code in COST_CODES.get(row[1], []):
                    costs[code] = int(row[2])
            else:
                keys[row[0]] = [int(v) for v in row[1:]]
    columns, height = len(lines[0]), len(lines)

    def layer(picks, sequence):
        cells = b''
        for line in lines:
            for char in line:
                kind = picks(MAP_KEYS[char])
                cells += struct.pack('>b', -1 if kind is None else kinds[sequence].index(kind))
        return struct.pack('>ii', columns, height) + bytes([1, sequence]) + cells

    record = b''.join(struct.pack('>i', v) for v in keys['stars'])
    record += struct.pack('>ibbbbi', keys['target'][0], keys['goldgoal'][0], keys['start'][0], keys['start'][1],
                          keys['tileset'][0], keys['lives'][0])
    record += b''.join(struct.pack('>i', c) for c in costs)
    record += struct.pack('>iiii', bomb, keys['items'][0], keys['items'][1], keys['score'][0])
    return record, layer(lambda key: key[0], 0), layer(lambda key: key[1], 1)


def main(data_dir, out_dir):
    os.makedirs(out_dir, exist_ok=True)
    r1 = art(data_dir)
    r1[0] = state_machine(data_dir)
    r1[1] = png(240, 320, '4a2c17')
    r3 = {}
    kinds = tile_art(data_dir, r3, 100)
    kinds = [kinds['ground'], kinds['fore']]
    for n in range(9):
        record, ground, fore = level(os.path.join(data_dir, 'levels', 'level%d.txt' % (n + 1)), kinds)
        first = 22 + 3 * n
        ids = [(3 << 16) | (first + 1), (3 << 16) | (first + 2)]
        r3[first] = record + bytes([2]) + b''.join(bytes([tag]) + struct.pack('>i', i) for tag, i in zip((0, 1), ids))
        r3[first + 1], r3[first + 2] = ground, fore
    hints = [[int(v) for v in row] for row in rows(os.path.join(data_dir, 'hints.txt'))]
    r3[91] = bytes([len(hints)]) + b''.join(
        bytes([hint]) + struct.pack('>ii', text, -1) + bytes([priority]) for hint, text, priority in hints)
    for name, entries in (('r1', r1), ('r3', r3), ('l0_0', texts(data_dir))):
        with open(os.path.join(out_dir, name), 'wb') as f:
            f.write(pack(entries))
    # the title group's logos (GameConfig.moveTo), plain placeholders
    for n in range(3):
        with open(os.path.join(out_dir, 'logo_%d.png' % n), 'wb') as f:
            f.write(png(48, 48, 'ffd700'))


if __name__ == '__main__':
    main(sys.argv[1], sys.argv[2])
