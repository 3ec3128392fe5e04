#!/usr/bin/env python3
"""Placeholder art of the app shell: one solid shape per icon, written once and committed.
Run from the project root: python3 build/art_shell.py"""
import struct, zlib

def png(path, shape, rgb, size=24):
	rows = []
	for y in range(size):
		row = b'\x00'
		for x in range(size):
			inside = shape(x - size / 2 + 0.5, y - size / 2 + 0.5, size / 2 - 2)
			row += bytes(rgb + (255,)) if inside else b'\x00\x00\x00\x00'
		rows.append(row)
	def chunk(kind, data):
		return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
	with open(path, 'wb') as f:
		f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0))
			+ chunk(b'IDAT', zlib.compress(b''.join(rows))) + chunk(b'IEND', b''))

circle = lambda x, y, r: x * x + y * y <= r * r
square = lambda x, y, r: abs(x) <= r and abs(y) <= r
triangle_right = lambda x, y, r: abs(x) <= r and abs(y) <= (r - x) / 2
triangle_left = lambda x, y, r: triangle_right(-x, y, r)
bars = lambda x, y, r: abs(y) <= r and r / 4 <= abs(x) <= r * 3 / 4

ICONS = {
	'q': (triangle_right, (60, 160, 60)), 's': (bars, (60, 160, 60)),
	'ic_nav_first': (triangle_left, (80, 80, 80)), 'ic_nav_prev': (triangle_left, (130, 130, 130)),
	'ic_nav_next': (triangle_right, (130, 130, 130)), 'ic_nav_last': (triangle_right, (80, 80, 80)),
	'ic_notification': (circle, (220, 160, 0)), 'ic_dialog_alert': (circle, (200, 60, 40)),
	'ic_folder': (square, (200, 170, 60)),
}
for name, (shape, rgb) in ICONS.items():
	png('src/main/res/drawable/%s.png' % name, shape, rgb)
