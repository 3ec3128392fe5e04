#!/usr/bin/env python3
"""Placeholder art of the boards part: one solid shape per icon, written once and committed.
Run from the project root: python3 build/art_boards.py"""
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
triangle_up = lambda x, y, r: abs(y) <= r and abs(x) <= (y + r) / 2
triangle_down = lambda x, y, r: triangle_up(x, -y, r)
diamond = lambda x, y, r: abs(x) + abs(y) <= r

ICONS = {
	'ic_analysis': (circle, (60, 120, 200)), 'ic_canvas_view': (square, (90, 160, 90)),
	'ic_challenge': (diamond, (200, 120, 40)), 'ic_clipboard': (square, (150, 150, 150)),
	'ic_color_scheme': (circle, (180, 80, 160)), 'ic_copy': (square, (120, 120, 120)),
	'ic_export': (triangle_up, (60, 140, 140)), 'ic_flip': (diamond, (100, 100, 180)),
	'ic_game_list': (square, (80, 80, 80)), 'ic_gl_view': (diamond, (90, 160, 90)),
	'ic_new_game': (circle, (60, 160, 60)), 'ic_opacity': (circle, (200, 200, 200)),
	'ic_position': (square, (160, 120, 60)), 'ic_settings': (circle, (110, 110, 110)),
	'ic_start_game': (triangle_up, (60, 160, 60)), 'ic_alert': (triangle_up, (220, 160, 0)),
	'ic_fen': (square, (60, 100, 160)), 'ic_menu_item': (circle, (120, 120, 120)),
	'ic_show_controls': (triangle_down, (100, 100, 100)), 'ic_hide_controls': (triangle_up, (100, 100, 100)),
}
if __name__ == '__main__':
	for name, (shape, rgb) in ICONS.items():
		png('src/main/res/drawable/%s.png' % name, shape, rgb)
