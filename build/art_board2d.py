#!/usr/bin/env python3
"""Placeholder art of the 2D board, made once and committed: one solid shape per piece kind
(white pieces white, black pieces black) and one solid square per board texture (light and dark).
Run from the project root: python3 build/art_board2d.py"""
import os, struct, zlib

OUT = "src/main/res/drawable-nodpi"
N = 64

def png(path, pixels):
    raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in pixels)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", N, N, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

# Each shape: a test of (x, y) relative to the centre.
SHAPES = {
    "pawn": lambda x, y: x * x + y * y <= 12 ** 2,
    "knight": lambda x, y: -22 <= y <= 22 and abs(x) <= (y + 22) / 2,
    "bishop": lambda x, y: abs(x) + abs(y) <= 24,
    "rook": lambda x, y: abs(x) <= 20 and abs(y) <= 20,
    "queen": lambda x, y: x * x + y * y <= 24 ** 2,
    "king": lambda x, y: (abs(x) <= 7 and abs(y) <= 26) or (abs(y) <= 7 and abs(x) <= 26),
}
COLORS = {"white": (255, 255, 255, 255), "black": (0, 0, 0, 255)}
TEXTURES = {  # m/o: marble light/dark, n/p: wood light/dark
    "m": (236, 236, 226, 255), "o": (128, 128, 140, 255),
    "n": (222, 184, 135, 255), "p": (120, 72, 30, 255),
}

os.makedirs(OUT, exist_ok=True)
for color, rgba in COLORS.items():
    for kind, inside in SHAPES.items():
        png(f"{OUT}/piece_{color}_{kind}.png",
            [[rgba if inside(x - N / 2 + 0.5, y - N / 2 + 0.5) else (0, 0, 0, 0) for x in range(N)] for y in range(N)])
for name, rgba in TEXTURES.items():
    png(f"{OUT}/{name}.png", [[rgba] * N for _ in range(N)])
