#!/usr/bin/env python3
"""Writes the game's resources into src/main/resources.

The art is missing: every image is a plain single-colour placeholder of the size the code
needs. Formats: .png; .cpf and .spr as com.anino.framework.GameModel reads them; the maps,
entity maps, scripts and dialogs as ActorStateMachine reads them.
Run from the project folder: python3 tools/make_resources.py
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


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


def cpf(name, sizes, rgb):
    """A .cpf file: a palette (entry 0 transparent, entry 1 the colour) and one image of each
    (width, height) in sizes, every pixel of it entry 1."""
    data = bytes([2, 0, 0, 0]) + bytes(rgb) + bytes([len(sizes)])
    for width, height in sizes:
        data += struct.pack(">HH", width, height) + b"\1" * (width * height)
    write(name, data)


def images():
    png("/decal.png", 40, 40, (200, 40, 40))
    # The font: strips of 15 characters; initGraphics recolours palette entry 1, the ink.
    cpf("/font.cpf", [(120, 10)] * 5, (255, 255, 255))
    for logo in ("logo_newline", "logo_mindmatics", "logo_anino"):
        png("/%s.png" % logo, 120, 60, (60, 60, 160))
    png("/logo_soap.png", 100, 40, (200, 160, 40))
    png("/title_snakes.png", 120, 30, (40, 160, 40))
    png("/title_onaplane.png", 120, 30, (40, 120, 200))
    png("/logo_copyright.png", 150, 12, (120, 120, 120))


if __name__ == "__main__":
    images()
