#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources.

The art is missing: every image is a plain single-colour placeholder of the size the code
needs. Formats: .png; .cpf and .spr as com.anino.framework.GameModel reads them; the maps,
entity maps, scripts and dialogs as ActorStateMachine reads them.
Run from the project folder: python3 tools/make_resources.py

Layout of the plane (every map 16 x 23): columns 0 and 15 are the hull; the aisles are columns
4-5 and 10-11, open from row 0 to row 22 (the stage exits); the other cells are seats (crates in
the cargo maps) except on the cross aisles. Rows 6, 8, 10, 14, 16 and 18 are open only on the
aisles in every map: levels 3 and 4 place the pickups of all six stages against one map.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")
AISLES = (4, 5, 10, 11)
ALPHA = (115, 92, 69, 46, 23, 0)  # a script's trigger row is row + ALPHA[stage]


def write(name, data):
    path = os.path.join(OUT, name.lstrip("/"))
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


def png(name, width, height, rgb):
    """A single-colour PNG."""
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\0" + bytes(rgb) * width
    write(name, b"\x89PNG\r\n\x1a\n"
          + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
          + chunk(b"IDAT", zlib.compress(row * height))
          + chunk(b"IEND", b""))


def cpf(name, images):
    """A .cpf file: a palette (entry 0 transparent, then each colour used) and the images, each
    (width, height, rgb) and one colour all over (rgb None: transparent)."""
    colours = []
    for _, _, rgb in images:
        if rgb is not None and tuple(rgb) not in colours:
            colours.append(tuple(rgb))
    data = bytes([len(colours) + 1, 0, 0, 0]) + b"".join(bytes(c) for c in colours) + bytes([len(images)])
    for width, height, rgb in images:
        index = 0 if rgb is None else colours.index(tuple(rgb)) + 1
        data += struct.pack(">HH", width, height) + bytes([index]) * (width * height)
    write(name, data)


def shade(rgb, d):
    return tuple(max(0, min(255, v + d)) for v in rgb)


def images():
    png("/decal.png", 40, 40, (200, 40, 40))
    # The font: strips of 15 characters; initGraphics recolours palette entry 1, the ink.
    cpf("/font.cpf", [(120, 10, (255, 255, 255))] * 5)
    for logo in ("logo_newline", "logo_mindmatics", "logo_anino"):
        png("/%s.png" % logo, 120, 60, (60, 60, 160))
    png("/logo_soap.png", 100, 40, (200, 160, 40))
    png("/title_snakes.png", 120, 30, (40, 160, 40))
    png("/title_onaplane.png", 120, 30, (40, 120, 200))
    png("/logo_copyright.png", 150, 12, (120, 120, 120))
    # loadImages(): icons, avatars, effects.
    for name, size, rgb in (("tool", 16, (150, 150, 190)), ("serum", 16, (60, 200, 120)),
                            ("passenger", 16, (150, 150, 150)), ("taser_icon", 16, (240, 220, 40)),
                            ("flynn_avatar", 32, (40, 80, 220)), ("jones_avatar", 32, (40, 200, 220)),
                            ("stomp_fx", 32, (230, 140, 40))):
        png("/%s.png" % name, size, size, rgb)
    png("/game_over.png", 120, 40, (180, 30, 30))
    png("/exc.png", 12, 16, (250, 60, 40))
    # Effects: four 32x32 frames each; the hit effect's frame is [25], counted up to the length
    # of hit.cpf, and spit and chop have as many frames.
    for name, rgb in (("hit", (255, 240, 160)), ("spit", (120, 230, 60)), ("chop", (230, 230, 230))):
        cpf("/%s.cpf" % name, [(32, 32, shade(rgb, -30 * i)) for i in range(4)])
    # Decorations scattered over the floor (index 0 stands for none, so it is transparent).
    cpf("/place.cpf", [(12, 12, None), (12, 12, (120, 30, 30)), (12, 12, (90, 90, 90)), (12, 12, (70, 120, 60))])
    # The digits 0..9, one image each.
    cpf("/numbers.cpf", [(8, 10, (255, 255, 255))] * 10)


def expand(groups, add=0):
    """Animations from (count, frames, image) groups: count animations of frames frames, each
    frame showing that image."""
    return [[image + add] * frames for count, frames, image in groups for _ in range(count)]


def sprite(name, colours, anims, width, height):
    """name.cpf (one image per colour) and name.spr (anims; every image centred on the point)."""
    cpf("/%s.cpf" % name, [(width, height, rgb) for rgb in colours])
    data = bytes([len(anims)]) + b"".join(bytes([len(a)] + a) for a in anims)
    data += bytes([len(colours)]) + struct.pack("bb", -width // 2, -height // 2) * len(colours)
    write("/%s.spr" % name, data)


def sprites():
    # Per sprite the images are: 0 standing and walking, 1 attacking, 2 hurt and dying.
    # flynn: 0-2 stand, 3-5 walk, 6-8 taser (hits on frame 3, the third-to-last), 9-11 hit,
    # 12-14 hurt, 15 dying; animations 16..31 are the same for the partner, in cyan.
    player = [(3, 2, 0), (3, 4, 0), (3, 6, 1), (3, 4, 1), (3, 3, 2), (1, 4, 2)]
    blue, cyan = (40, 80, 220), (40, 200, 220)
    sprite("flynn", [blue, shade(blue, 60), shade(blue, -30), cyan, shade(cyan, 40), shade(cyan, -60)],
           expand(player) + expand(player, 3), 24, 24)
    # snake: 0-2 stand, 3-5 crawl, 6-8 bite and 9-11 lunge (the bite lands on frame 7), 12-14 hurt,
    # 15 dying, 16 hiding on a passenger, 17 hurt there, 18 killed there.
    green = (40, 170, 40)
    sprite("snake", [green, shade(green, 70), shade(green, -60)],
           expand([(3, 2, 0), (3, 4, 0), (3, 9, 1), (3, 9, 1), (3, 3, 2), (1, 4, 2), (2, 2, 0), (1, 4, 2)]), 24, 24)
    # snakeb: as snake to 15, the bite lands on frame 3, 9-11 stunned.
    olive = (150, 170, 30)
    sprite("snakeb", [olive, shade(olive, 60), shade(olive, -60)],
           expand([(3, 2, 0), (3, 4, 0), (3, 5, 1), (3, 4, 2), (3, 3, 2), (1, 4, 2)]), 24, 24)
    # NPC: four passengers of one frame each.
    sprite("NPC", [(170, 170, 170), (140, 140, 140), (110, 110, 110), (190, 180, 170)],
           expand([(1, 1, i) for i in range(4)]), 24, 24)
    # Kong: 0 stand, 1 slam (hits on frame 2), 2 sweep (hits on frame 6 or 8), 3 spit, 4 dying
    # (frame 4 is held once dead). It covers its cell, the cells beside it and the row above.
    brown = (130, 80, 30)
    write("/Kong.spr", bytes([5]) + b"".join(bytes([len(a)] + a) for a in
                                           expand([(1, 2, 0), (1, 4, 1), (1, 10, 1), (1, 4, 1), (1, 6, 2)]))
          + bytes([3]) + struct.pack("bb", -48, -48) * 3)
    cpf("/Kong.cpf", [(96, 64, rgb) for rgb in (brown, shade(brown, 60), shade(brown, -50))])
    # hidden: 0 peeking, 1-4 striking (the strike starts on frame 1), 5 dying, 6 hidden.
    teal = (20, 110, 90)
    sprite("hidden", [teal, shade(teal, 80), shade(teal, -50)],
           expand([(1, 2, 0), (4, 4, 1), (1, 3, 2), (1, 1, 0)]), 20, 20)


def tiles():
    """T1 (first class; its 8..13 are walls in every set), T2 (tourist; 7 is never used), T3
    (cargo): floor tiles light, walls dark."""
    for name, count, floors, floor, wall in (("T1", 14, 2, (215, 195, 150), (110, 50, 40)),
                                             ("T2", 10, 2, (185, 195, 215), (50, 60, 110)),
                                             ("T3", 14, 6, (175, 175, 165), (100, 75, 40))):
        cpf("/" + name, [(32, 32, shade(floor if i < floors else wall, 8 * (i % 4)))
                         for i in range(count)])


def cabin(cross, seat, hull, galley):
    """A map: hull, aisles, seat blocks, and floor 1 on the cross aisle rows."""
    def cell(r, c):
        if c in (0, 15):
            return hull
        if r in (0, 1, 2, 22):
            return 0 if c in AISLES else galley
        return 1 if r in cross else 0 if c in AISLES else seat
    return [[cell(r, c) for c in range(16)] for r in range(23)]


def maps():
    first = cabin((3, 11, 20, 21), 2, 8, 9)
    # Stages 1..3 share the tourist map; loadMap blocks one aisle row in each (rows 5, 9, 11,
    # 15 and 19), and the cross aisles 3, 12, 17 and 21 lead round them.
    tourist = cabin((3, 12, 17, 21), 2, 8, 9)
    cargo1 = cabin((3, 7, 13, 21), 6, 14, 15)
    # cargo2 (stage 5): the big snake's room, rows 0..7, entered only through row 8 at columns
    # 4 and 5 (the row script command 13 closes).
    cargo2 = cabin((13, 21), 6, 14, 15)
    for r in range(8):
        for c in range(1, 12):
            if r != 6 or c in AISLES:
                cargo2[r][c] = 1
    for c in (10, 11):
        cargo2[8][c] = 6
    for name, grid in (("firstclass", first), ("tourist", tourist), ("cargo1", cargo1), ("cargo2", cargo2)):
        write("/res/maps/soap_%s.bin" % name, bytes([16, 23]) + bytes(v for row in grid for v in row))


HP = {0: 50, 1: 50, 2: 4, 3: 6, 4: 3, 5: 18, 6: 6}
SEAT_COLS = (1, 2, 3, 6, 7, 8, 9, 12, 13, 14)
SEAT_ROWS = (9, 14, 15, 16, 18, 19)  # seat rows in every map


def unit(kind, col, row, a=0, b=0, c=0, hp=None):
    """An entity: kind, column, row, state and requested state 0, [15] [16] [17], hit points,
    flag [23]."""
    return bytes([kind, col, row, 0, 0, a, b, c, HP[kind] if hp is None else hp, 0])


def xpatrol(kind, col, row):
    return unit(kind, col, row, 4, row, 1)  # walks row between columns 4 and 11


def ypatrol(kind, col, row):
    return unit(kind, col, row, col, 18, 3)  # walks column between rows 18 and 4


def layer(fixed, count, placed=()):
    """fixed units, passengers in seats up to count, then the units loadEntityMap places."""
    n = count - len(fixed)
    return fixed + [unit(4, SEAT_COLS[(3 * i + count) % 10], SEAT_ROWS[(i + count) % 6]) for i in range(n)] + list(placed)


def entities():
    NEST = [unit(4, 0, 0), unit(2, 0, 0, hp=10)]  # a passenger (moved by level 2) and its snake
    GUARD = [unit(2, 0, 0), unit(3, 0, 0)]        # snakes moved onto pickups by levels 3 and 4
    NPC3 = [unit(4, 0, 0)] * 3                     # passengers moved by level 3
    p = lambda col=4, row=13: unit(0, col, row)
    j = unit(1, 5, 13)  # level 1: the partner carried into a stage takes this slot
    pax = unit(4, 2, 10)  # entity 1 of levels 2..5
    levels = {
        # Level 1 starts in first class with the partner beside the player.
        1: [layer([p(4, 21), unit(1, 5, 21), unit(2, 5, 16), unit(6, 3, 13)], 8),
            layer([p(), j, ypatrol(2, 10, 14), unit(6, 12, 11), unit(3, 4, 7)], 9),
            layer([p(), j, xpatrol(3, 7, 12), unit(6, 3, 5), unit(2, 11, 8)], 9),
            layer([p(), j, unit(2, 4, 18), unit(6, 9, 7)], 7),
            layer([p(), j, unit(3, 10, 10), unit(2, 5, 16)], 6),
            layer([p(), j, unit(2, 10, 16)], 5)],
        # Level 2: nine passengers with snakes (entities 8..14 of the layers) and their swarms.
        2: [layer([p(4, 9), pax, unit(6, 12, 13), xpatrol(3, 8, 3)], 8, NEST * 2),
            layer([p(), pax, unit(6, 3, 5), ypatrol(2, 11, 10)], 9, NEST * 2),
            layer([p(), pax, unit(6, 12, 7), unit(3, 5, 12)], 10, NEST * 2),
            layer([p(), pax, unit(6, 9, 11), xpatrol(2, 8, 17)], 11, NEST * 2),
            layer([p(), pax, unit(3, 11, 7)], 5, NEST),
            layer([p(), pax, unit(2, 10, 16)], 4)],
        # Level 3: two DVDs a stage, each under a snake.
        3: [layer([p(4, 12), pax, unit(6, 3, 13), xpatrol(3, 8, 11)], 6, GUARD),
            layer([p(4, 12), pax, unit(6, 12, 11)], 9, NPC3 + GUARD),
            layer([p(4, 12), pax, xpatrol(2, 8, 17)], 6, NPC3 + GUARD),
            layer([p(4, 12), pax, unit(6, 3, 5), unit(3, 11, 13)], 8, NPC3 + GUARD),
            layer([p(4, 12), pax, ypatrol(2, 10, 12)], 9, NPC3 + GUARD),
            layer([p(4, 12), pax, unit(3, 5, 12)], 10, NPC3 + GUARD)],
        # Level 4 starts in the cargo hold (stage 5): two floppies a stage, each under a snake.
        4: [layer([p(), pax, unit(6, 3, 13)], 12, GUARD),
            layer([p(), pax, unit(6, 12, 11), xpatrol(3, 8, 12)], 12, GUARD),
            layer([p(), pax, unit(6, 3, 5)], 10, [unit(3, 0, 0)] * 2 + GUARD),
            layer([p(), pax, xpatrol(2, 8, 17)], 9, [unit(3, 0, 0)] * 2 + GUARD),
            layer([p(), pax, unit(3, 11, 7)], 11, GUARD),
            layer([p(4, 12), pax, unit(2, 10, 12)], 4, GUARD)],
        # Level 5 starts at (9, 20) of first class; the big snake (entity 2) waits in stage 5.
        5: [layer([p(9, 20), pax, unit(2, 10, 16), unit(6, 3, 13)], 6),
            layer([p(), pax, ypatrol(2, 10, 14), unit(6, 12, 11)], 6),
            layer([p(), pax, unit(3, 4, 16), xpatrol(2, 7, 17)], 6),
            layer([p(), pax, unit(2, 11, 8), unit(6, 9, 7)], 6),
            layer([p(), pax, xpatrol(3, 8, 13), unit(2, 5, 16)], 6),
            layer([p(), pax, unit(5, 4, 4), unit(2, 10, 16), unit(3, 5, 18)], 6)],
    }
    for level, layers in levels.items():
        write("/res/entitymap%d.ent" % level, b"".join(bytes([len(l)]) + b"".join(l) for l in layers))


def at(stage, rows, cols=AISLES):
    return [(c, r + ALPHA[stage]) for r in rows for c in cols]


def script(commands, event=0, cells=(), cond=None):
    """A script: run at once (event), or when the player steps on one of cells; with cond
    (itemFlags index, value) only while it holds. commands as runScriptStep reads them."""
    data = bytes([event])
    data += bytes([1, len(cells)] + [v for cell in cells for v in cell]) if cells else bytes(4)
    data += bytes([1, 1] + list(cond)) if cond else bytes(2)
    return data + bytes([len(commands)]) + b"".join(bytes([len(c)] + c) for c in commands)


def strings(name, lines):
    data = struct.pack(">h", len(lines))
    for line in lines:
        data += struct.pack(">H", len(line)) + line.encode("ascii")
    write(name, data)


def scripts():
    line = lambda n: [2, 0, n]  # show line n (1-based) of the level's dialog
    timer, go = [4], lambda level: [11, level]
    flag = lambda index, value=1: [12, index, value]
    levels = {
        # Each level opens with an event script: one pending on the first tick of play also
        # replaces the script indexes a game that ended on the ending's dialog leaves behind.
        # 1: reaching the middle of stage 3 (row 13) ends the level.
        1: [script([line(2)], event=1),
            script([line(3), go(2)], cells=at(3, [13]))],
        # 2: the ninth snake killed sets EXTRA_ITEM (1); updateConditions then starts script 1.
        2: [script([flag(0), timer, line(2)], event=1),
            script([line(3), go(3)], cond=(1, 1))],
        # 3: nine DVDs set DVD_HOLDER (3); then the way into the cargo hold (stage 4) ends it.
        3: [script([flag(2), timer, line(2)], event=1),
            script([line(3), go(4)], cells=at(4, [21, 22]), cond=(3, 1))],
        # 4: nine floppies set FLOPPY_HOLDER (5); then the way into first class ends it.
        4: [script([flag(4), timer, line(2)], event=1),
            script([line(3), go(5)], cells=at(0, [1, 2, 3]), cond=(5, 1))],
        # 5: entering the big snake's room shuts it (13); its cells, free once it is dead, set
        # NEXT_LEVEL (7), and closing the line that follows opens the ending.
        5: [script([line(2)], event=1),
            script([[13], line(3)], cells=at(5, [7], (4, 5))),
            script([flag(7), line(4)], cells=at(5, [3, 4], (3, 4, 5)))],
    }
    for level, frames in levels.items():
        write("/res/S%d.sct" % level, bytes([len(frames)]) + b"".join(frames))


def dialogs():
    strings("/res/S1.dlg", [
        "Agent Flynn must take the witness, Jones, back to the tourist cabins. Snakes are loose "
        "on the plane. Keep Jones close and keep him alive.",
        "Jones: I will stay right behind you, agent.",
        "Jones is safe here. Now the snakes must go."])
    strings("/res/S2.dlg", [
        "Snakes are hiding on passengers in the aisles. Use the taser (0) on those passengers to "
        "kill the snakes. Kill nine in five minutes.",
        "Find the passengers with snakes on them. Nine must die.",
        "Nine snakes are dead. Well done."])
    strings("/res/S3.dlg", [
        "A snake expert can help, but his DVDs are all over the plane. Find nine in five "
        "minutes, then go to the cargo hold.",
        "Find nine DVDs. Snakes are lying on some of them.",
        "You bring the DVDs to the cargo hold."])
    strings("/res/S4.dlg", [
        "The flight data is on floppy disks in every part of the plane. Find nine in five "
        "minutes and take them to first class.",
        "Find nine floppy disks.",
        "The pilots have the disks. They can land the plane."])
    strings("/res/S5.dlg", [
        "The plane is coming down, but the biggest snake is still in the cargo hold. Go back "
        "and stop it.",
        "The big snake is at the very back of the cargo hold.",
        "There it is! Hit it from below, and keep out of its reach.",
        "The big snake is dead."])
    strings("/res/S6.dlg", ["The plane is boarding."])
    strings("/res/tt1.dlg", [
        "Walk with the arrow keys or 2, 4, 6 and 8. Jones follows you.",
        "Press 5 to hit what is in front of you.",
        "Press 0 to use the taser. It is strong, but it uses power, which comes back slowly.",
        "Jones must stand next to you before you can go through a door.",
        "Some aisles are blocked. Go round them through a cross aisle.",
        "If Jones dies, the mission fails. Keep the snakes away from him.",
        "You are on your own now. Watch the clock.",
        "Hidden snakes strike from the seats. Hit them with 5 while they strike, from two steps away.",
        "The taser hurts passengers too. Use 5 near them."])


if __name__ == "__main__":
    images()
    sprites()
    tiles()
    maps()
    entities()
    scripts()
    dialogs()
