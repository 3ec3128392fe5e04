#!/usr/bin/env python3
"""Placeholder art of the app shell: one solid shape per icon, written once and committed.
Run from the project root: python3 build/art_shell.py"""
from art_boards import png, circle, square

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
