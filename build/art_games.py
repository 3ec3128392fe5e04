#!/usr/bin/env python3
"""Placeholders of the games part, made once and committed: the alert icon (one solid triangle) and
the move sound (a 50 ms 880 Hz tone, 8 kHz mono WAV).
Run from the project root: python3 build/art_games.py"""
import math, os, struct, wave, zlib

N = 48

def png(path, pixels):
    raw = b"".join(b"\0" + bytes(c for p in row for c in p) for row in pixels)
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", N, N, 8, 6, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw, 9)) + chunk(b"IEND", b""))

os.makedirs("src/main/res/drawable", exist_ok=True)
png("src/main/res/drawable/alert_icon.png",
    [[(230, 160, 0, 255) if abs(x - N / 2) <= y / 2 else (0, 0, 0, 0) for x in range(N)] for y in range(N)])

os.makedirs("src/main/res/raw", exist_ok=True)
with wave.open("src/main/res/raw/move_sound.wav", "wb") as w:
    w.setnchannels(1)
    w.setsampwidth(2)
    w.setframerate(8000)
    w.writeframes(b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * 880 * i / 8000))) for i in range(400)))
