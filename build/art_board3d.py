#!/usr/bin/env python3
"""Writes the 3D board's placeholder models, materials and checker image into src/main/res/raw
(run once from the project root; the output is committed)."""
import math, os, struct, zlib

os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "res", "raw"))

# Board: 64 unit squares on y = 0, x and z from -4 to 4; a1 at x -4..-3, z 3..4.
L = ["# Placeholder board: 64 unit squares on y = 0, centred on the origin.", "o ChessBoard"]
for j in range(9):          # z = -4 + j
    for i in range(9):      # x = -4 + i
        L.append("v %d 0 %d" % (i - 4, j - 4))
for j in range(9):
    for i in range(9):
        L.append("vt %.3f %.3f" % (i / 8, 1 - j / 8))
L.append("vn 0 1 0")
L.append("usemtl chessboard_checker_marble")
idx = lambda i, j: j * 9 + i + 1
for j in range(8):
    for i in range(8):
        quad = [(i, j + 1), (i + 1, j + 1), (i + 1, j), (i, j)]
        L.append("f " + " ".join("%d/%d/1" % (idx(a, b), idx(a, b)) for a, b in quad))
open("chess_board_model.obj", "w").write("\n".join(L) + "\n")
open("chess_board_material.mtl", "w").write("""# Placeholder board material; the checker pattern is the raw image chessboard_checker.
newmtl chessboard_checker_marble
Ka 0.4 0.4 0.4
Kd 1.0 1.0 1.0
Ks 0.3 0.3 0.3
Ns 32
map_Kd chessboard_checker
""")

# Plane: a unit square on y = 0 (the hover cross scales it into bars).
open("plane_model.obj", "w").write("""# Placeholder plane: a unit square on y = 0, centred on the origin.
o Plane
v -0.5 0 -0.5
v 0.5 0 -0.5
v 0.5 0 0.5
v -0.5 0 0.5
vn 0 1 0
f 4//1 3//1 2//1 1//1
""")
open("plane_material.mtl", "w").write("""# Placeholder plane material (the plane's faces use none: the hover cross sets its own).
newmtl plane
Ka 0.5 0.5 0.5
Kd 0.8 0.8 0.8
Ks 1.0 1.0 1.0
Ns 77
""")

# Pieces: one plain solid per kind, standing on y = 0.
out = ["# Placeholder pieces: one plain solid per piece kind, standing on y = 0."]
nv = [0]; nn = [0]
def solid(name, faces):
    out.append("o " + name)
    out.append("usemtl piece")
    for f in faces:
        a, b, c = f[0], f[1], f[2]
        u = [b[k] - a[k] for k in range(3)]; w = [c[k] - a[k] for k in range(3)]
        n = [u[1]*w[2]-u[2]*w[1], u[2]*w[0]-u[0]*w[2], u[0]*w[1]-u[1]*w[0]]
        l = math.sqrt(sum(x*x for x in n)); n = [x / l for x in n]
        for p in f: out.append("v %.4f %.4f %.4f" % tuple(p))
        out.append("vn %.4f %.4f %.4f" % tuple(n)); nn[0] += 1
        out.append("f " + " ".join("%d//%d" % (nv[0] + k + 1, nn[0]) for k in range(len(f))))
        nv[0] += len(f)
def box(w, h):
    s = w / 2
    P = lambda x, y, z: (x * s, y * h, z * s)
    return [[P(-1,0,1),P(1,0,1),P(1,1,1),P(-1,1,1)], [P(1,0,-1),P(-1,0,-1),P(-1,1,-1),P(1,1,-1)],
            [P(1,0,1),P(1,0,-1),P(1,1,-1),P(1,1,1)], [P(-1,0,-1),P(-1,0,1),P(-1,1,1),P(-1,1,-1)],
            [P(-1,1,1),P(1,1,1),P(1,1,-1),P(-1,1,-1)], [P(-1,0,-1),P(1,0,-1),P(1,0,1),P(-1,0,1)]]
def pyramid(w, h):
    s = w / 2; t = (0, h, 0)
    b = [(-s,0,s),(s,0,s),(s,0,-s),(-s,0,-s)]
    return [[b[k], b[(k+1) % 4], t] for k in range(4)] + [[b[3], b[2], b[1], b[0]]]
def wedge(w, h):
    s = w / 2
    # a right triangle (in x, y) pushed along z: high side at -x
    A, B, C = (-s, 0), (s, 0), (-s, h)
    f = lambda p, z: (p[0], p[1], z)
    return [[f(A,s), f(B,s), f(C,s)], [f(B,-s), f(A,-s), f(C,-s)],
            [f(B,s), f(B,-s), f(C,-s), f(C,s)], [f(A,-s), f(A,s), f(C,s), f(C,-s)],
            [f(A,-s), f(B,-s), f(B,s), f(A,s)]]
def prism(n, r, h):
    ring = [(r * math.cos(2 * math.pi * k / n), r * math.sin(2 * math.pi * k / n)) for k in range(n)]
    faces = []
    for k in range(n):
        (x0, z0), (x1, z1) = ring[k], ring[(k + 1) % n]
        faces.append([(x0, 0, z0), (x0, h, z0), (x1, h, z1), (x1, 0, z1)])
        faces.append([(0, h, 0), (x1, h, z1), (x0, h, z0)])
        faces.append([(0, 0, 0), (x0, 0, z0), (x1, 0, z1)])
    return faces
solid("Piece1_PawnMesh", box(0.4, 0.45))
solid("Piece2_BishopMesh", pyramid(0.5, 0.85))
solid("Piece3_CastleMesh", box(0.55, 0.65))
solid("Piece4_QueenMesh", prism(8, 0.28, 0.95))
solid("Piece5_KingMesh", box(0.5, 1.1))
solid("Piece6_KnightMesh", wedge(0.55, 0.75))
open("pieces_model.obj", "w").write("\n".join(out) + "\n")
open("pieces_material.mtl", "w").write("""# Placeholder piece material (each piece sets its own colours).
newmtl piece
Ka 0.5 0.5 0.5
Kd 0.8 0.8 0.8
Ks 1.0 1.0 1.0
Ns 77
""")

# Checker texture: 8 pixels per square, top-left (a8) light.
N = 64
rows = b""
for y in range(N):
    rows += b"\x00"
    for x in range(N):
        light = ((x // 8) + (y // 8)) % 2 == 0
        rows += bytes((232, 220, 200) if light else (120, 90, 70))
def chunk(t, d): return struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d) & 0xffffffff)
png = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", N, N, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b"")
open("chessboard_checker.png", "wb").write(png)
