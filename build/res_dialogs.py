#!/usr/bin/env python3
"""Writes the layouts of the dialogs and adapters (only the views the code looks up or binds).
Run once; the output is committed. Layout names a file cannot have are aliases in
values/layouts_dialogs.xml."""
import os
RES = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'res')
NS = 'xmlns:android="http://schemas.android.com/apk/res/android"'

def v(kind, vid=None, text=None, w='match_parent', h='wrap_content', extra=''):
    a = ''
    if vid:
        a += ' android:id="%s"' % (vid if vid.startswith('@android') else '@+id/' + vid)
    a += ' android:layout_width="%s" android:layout_height="%s"' % (w, h)
    if text:
        a += ' android:text="%s"' % text
    return '<%s%s%s />' % (kind, a, extra)

def group(kind, vid, children, orient='vertical', w='match_parent', h='wrap_content', extra=''):
    a = (' android:id="@+id/%s"' % vid) if vid else ''
    return '<%s%s android:layout_width="%s" android:layout_height="%s" android:orientation="%s"%s>\n%s\n</%s>' % (
        kind, a, w, h, orient, extra, '\n'.join(children), kind)

def root(children, orient='vertical', scroll=True):
    inner = group('LinearLayout', None, children, orient, extra=' android:padding="8dp"')
    if scroll:
        return '<ScrollView %s android:layout_width="match_parent" android:layout_height="wrap_content">\n%s\n</ScrollView>' % (NS, inner)
    return inner.replace('<LinearLayout', '<LinearLayout ' + NS, 1)

def buttons(*pairs):
    return group('LinearLayout', None, [v('Button', i, t, w='0dp', extra=' android:layout_weight="1"') for i, t in pairs], 'horizontal')

def label(t):
    return v('TextView', None, t)

def text_root(vid=None, extra=''):
    a = (' android:id="%s"' % vid) if vid else ''
    return '<TextView %s%s android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="8dp"%s />' % (NS, a, extra)

def edit(vid, number=False):
    return v('EditText', vid, extra=' android:inputType="number"' if number else ' android:inputType="text"')

L = {}
# Dialogs
L['dialog_analysis_setup'] = root([v('TextView', 'v1', '@string/analysis_level_hint')] + sum([[v('Spinner', a), v('Spinner', b)] for a, b in (('w1', 'x1'), ('y1', 'z1'), ('A1', 'B1'), ('C1', 'D1'))], []) + [label('@string/analysis_time_label'), edit('F1', True), buttons(('E1', '@string/analyse'), ('u1', '@string/cancel'))])
L['dialog_challenge'] = root([v('TextView', 'challenge_user'), v('Spinner', 'challenge_color'), v('CheckBox', 'challenge_timed', '@string/timed'), group('LinearLayout', 'challenge_time_layout', [label('@string/minutes'), edit('challenge_minutes', True), label('@string/increment'), edit('challenge_increment', True)]), v('CheckBox', 'challenge_rated', '@string/rated'), v('CheckBox', 'challenge_private', '@string/private_game'), buttons(('challenge_ok', '@string/ok'), ('challenge_cancel', '@string/cancel'))])
L['dialog_challenge_received'] = root([v('TextView', 'challenge_title'), v('TextView', 'challenge_color'), v('CheckBox', 'challenge_rated', '@string/timed', extra=' android:enabled="false"'), group('LinearLayout', 'challenge_extra_panel', [label('@string/minutes'), v('TextView', 'challenge_count'), label('@string/increment'), v('TextView', 'challenge_score')]), v('CheckBox', 'challenge_hint', '@string/rated', extra=' android:enabled="false"'), v('CheckBox', 'challenge_undo', '@string/private_game', extra=' android:enabled="false"'), buttons(('challenge_accept_button', '@string/accept'), ('challenge_decline_button', '@string/decline'))])
L['dialog_difficulty'] = root([edit('difficulty_role'), edit('difficulty_engine_name'), v('Spinner', 'difficulty_level'), buttons(('difficulty_apply_button', '@string/ok'), ('difficulty_cancel_button', '@string/cancel'))])
L['dlg_engine_select'] = root([edit('editTextEngEditName'), edit('editTextEngEditValue'), v('Spinner', 'spinnerEngVal'), buttons(('buttonEngSelectOK', '@string/ok'), ('buttonEngSelectCancel', '@string/cancel'))])
L['dialog_file_details'] = root([v('TextView', 'K1'), label('@string/name'), edit('L1'), label('@string/author'), edit('H1'), label('@string/description'), edit('J1'), buttons(('G1', '@string/save'), ('I1', '@string/cancel'))])
L['dialog_free_server'] = root([v('TextView', 'X2'), buttons(('W2', '@string/free_server_connect'), ('V2', '@string/later'))])
L['dlg_engine_list'] = root([v('ListView', 'listViewGames', h='200dp'), buttons(('buttonLevelUp', '@string/engine_level'), ('buttonSetupGame', '@string/engine'))], scroll=False)
L['lvi_engine_game'] = root([v('TextView', 'engineGameItemTextTitle'), v('TextView', 'engineGameItemTextSub'), v('TextView', 'engineGameItemTextBadge')], scroll=False)
L['dlg_panel_help'] = root([v('WebView', 'helpPanelEntry', h='0dp', extra=' android:layout_weight="1"'), v('Button', 'buttonCloseHelpPanel', '@string/close')], scroll=False)
L['dialog_seek_info'] = root([v('TextView', 'O2'), v('TextView', 'J2'), v('CheckBox', 'S2', '@string/timed', extra=' android:enabled="false"'), group('LinearLayout', 'P2', [label('@string/minutes'), v('TextView', 'Q2'), label('@string/increment'), v('TextView', 'R2'), label('@string/minimumLabel'), v('TextView', 'L2'), label('@string/maximumLabel'), v('TextView', 'K2')]), v('CheckBox', 'N2', '@string/rated', extra=' android:enabled="false"'), v('CheckBox', 'M2', '@string/private_game', extra=' android:enabled="false"'), v('Button', 'T2', '@string/remove_seek')])
L['dlg_message'] = root([v('WebView', 'web_dialog_message', h='0dp', extra=' android:layout_weight="1"'), buttons(('btn_dialog_confirm_action', '@string/ok'), ('btn_dialog_cancel_action', '@string/cancel'))], scroll=False)
L['dialog_new_game'] = root([v('Spinner', 'new_game_server'), v('Spinner', 'new_game_color'), label('@string/minutes'), edit('new_game_depth', True), label('@string/increment'), edit('new_game_time', True), v('CheckBox', 'new_game_rated', '@string/rated'), group('LinearLayout', 'new_game_options', [label('@string/minimumLabel'), edit('new_game_min_rating', True), label('@string/maximumLabel'), edit('new_game_max_rating', True)]), v('CheckBox', 'new_game_hint', '@string/timed'), v('CheckBox', 'new_game_undo', '@string/takebacks'), buttons(('new_game_start_button', '@string/start'), ('new_game_cancel_button', '@string/cancel'))])
L['dlg_new_game'] = root([edit('editTextNewEditEngine'), edit('editTextNewEditName'), v('Spinner', 'spinnerNewVal1'), v('Spinner', 'spinnerNewVal2'), buttons(('buttonNewOK', '@string/ok'), ('buttonNewCancel', '@string/cancel'))])
L['dialog_new_local_game'] = root([label('@string/color_white'), v('Spinner', 'new_local_white'), label('@string/color_black'), v('Spinner', 'new_local_black'), v('CheckBox', 'new_local_random', '@string/random_colors'), v('CheckBox', 'new_local_timed', '@string/timed'), label('@string/minutes'), edit('new_local_minutes', True), label('@string/increment'), edit('new_local_increment', True), v('CheckBox', 'new_local_training', '@string/training_mode'), buttons(('new_local_start', '@string/start'), ('new_local_cancel', '@string/cancel'))])
L['dialog_offer_detail'] = root([v('TextView', 'offer_user'), v('TextView', 'offer_color'), v('CheckBox', 'offer_timed', '@string/timed', extra=' android:enabled="false"'), group('LinearLayout', 'offer_time_layout', [label('@string/minutes'), v('TextView', 'offer_minutes'), label('@string/increment'), v('TextView', 'offer_increment')]), v('CheckBox', 'offer_rated', '@string/rated', extra=' android:enabled="false"'), v('CheckBox', 'offer_private', '@string/private_game', extra=' android:enabled="false"'), v('Button', 'offer_accept', '@string/withdraw')])
L['dlg_opacity'] = root([label('@string/board_size_editor_portrait'), v('Spinner', 'opacitySpinEditBrdPort'), label('@string/board_size_editor_landscape'), v('Spinner', 'opacitySpinEditBrdLand'), label('@string/board_size_openings_portrait'), v('Spinner', 'opacitySpinOpenBrdPort'), label('@string/board_size_openings_landscape'), v('Spinner', 'opacitySpinOpenBrdLand'), v('Button', 'buttonOpacityDone', '@string/close')])
L['dialog_book_info'] = root([v('TextView', 'book_file_name'), label('@string/name'), edit('book_name'), label('@string/author'), edit('book_author'), label('@string/description'), edit('book_description'), buttons(('book_save_button', '@string/save'), ('book_cancel_button', '@string/cancel'))])
L['dialog_save_game'] = root([edit('save_game_name'), v('Spinner', 'save_game_engine'), v('Spinner', 'save_game_level'), v('Spinner', 'save_game_book'), buttons(('save_game_save_button', '@string/save'), ('save_game_cancel_button', '@string/cancel'))])
L['dialog_board_settings'] = root([v('CheckBox', i, t) for i, t in (('F0', '@string/show_analysis'), ('x0', '@string/show_material'), ('C0', '@string/show_timer'), ('A0', '@string/show_captures'), ('B0', '@string/show_opening_name'), ('G0', '@string/show_threats'), ('D0', '@string/show_opening_book'), ('z0', '@string/show_coordinates'), ('y0', '@string/move_sound'), ('E0', '@string/highlight_moves'))] + [v('Button', 'w0', '@string/close')])
L['dlg_editplayer'] = root([edit('editTextInput'), buttons(('buttonPlrOK', '@string/ok'), ('buttonPlrClear', '@string/clear'), ('buttonPlrCancel', '@string/cancel'))])
L['dialog_detail_info'] = root([v('WebView', 'infoDialogWebView', h='0dp', extra=' android:layout_weight="1"'), v('CheckBox', 'infoDialogCheckBox', '@string/infoDialogCheckBoxLabel'), buttons(('infoDialogPrimaryButton', None), ('infoDialogSecondaryButton', None))], scroll=False)
L['dialog_color_scheme'] = root([v('Spinner', 'color_scheme_spinner'), buttons(('color_scheme_ok', '@string/ok'), ('color_scheme_cancel', '@string/cancel'))])
L['dialog_username'] = root([edit('username_edit'), buttons(('username_ok', '@string/ok'), ('username_cancel', '@string/cancel'))])
# Spinner rows whose root the adapters cast to TextView
for name in ('item_spinner', 'item_number', 'item_string'):
    L[name] = text_root()
for name in ('spinner_dropdown_item', 'item_spinner_dropdown', 'item_string_dropdown'):
    L[name] = text_root(extra=' android:minHeight="48dp"')
L['list_item_text'] = text_root('@android:id/text1')
L['list_item_text_dropdown'] = text_root('@android:id/text1', ' android:minHeight="48dp"')
# Adapter rows
L['list_item_dismissable'] = root([v('TextView', 'dismissable_text', w='0dp', extra=' android:layout_weight="1"'), v('ImageButton', 'dismissable_close', w='wrap_content', extra=' android:src="@android:drawable/ic_menu_close_clear_cancel"')], 'horizontal', False)
L['list_item_single'] = root([v('TextView', 'dismissable_text')], scroll=False)
L['list_item_detailed_challenge'] = root([v('TextView', i) for i in ('challenge_first', 'challenge_second', 'challenge_summary', 'challenge_color', 'challenge_status', 'challenge_timestamp')], scroll=False)
L['list_item_detailed_seek'] = root([v('TextView', i) for i in ('seek_name', 'seek_rating', 'seek_color', 'seek_status', 'seek_speed', 'seek_time_control', 'seek_timestamp')], scroll=False)
L['list_item_deletable_book'] = root([group('LinearLayout', 'book_header', [v('TextView', 'book_header_text')]), group('LinearLayout', None, [v('TextView', 'book_name', w='0dp', extra=' android:layout_weight="1"'), v('ImageButton', 'book_delete', w='wrap_content', extra=' android:src="@android:drawable/ic_menu_delete"')], 'horizontal')], scroll=False)
L['list_item_single_book'] = root([v('TextView', 'book_label')], scroll=False)
L['list_item_deletable'] = root([group('LinearLayout', 'library_header', [v('TextView', 'library_header_text')]), group('LinearLayout', None, [v('TextView', 'library_name', w='0dp', extra=' android:layout_weight="1"'), v('ImageButton', 'library_delete', w='wrap_content', extra=' android:src="@android:drawable/ic_menu_delete"')], 'horizontal')], scroll=False)
L['list_item_single_wide'] = root([v('TextView', 'library_label')], scroll=False)
L['list_item_grouped_dropdown'] = root([v('TextView', 'HEADER_TEXT'), v('TextView', 'DESCRIPTION_TEXT')], scroll=False)
L['list_item_simple'] = root([v('TextView', '@android:id/text1')], scroll=False)
L['list_item_icon_text'] = root([v('ImageView', 'ICON_IMAGE', w='32dp', h='32dp'), v('TextView', 'ICON_TITLE_TEXT')], 'horizontal', False)
L['list_item_icon'] = root([v('ImageView', 'icon_image', w='32dp', h='32dp'), v('TextView', 'icon_label')], 'horizontal', False)
L['list_item_usage_bar'] = root([v('TextView', 'usage_title'), v('TextView', 'usage_percent'), group('LinearLayout', None, [v('View', 'usage_bar_left', w='0dp', h='8dp', extra=' android:background="#4CAF50"'), v('View', 'usage_bar_right', w='0dp', h='8dp', extra=' android:background="#9E9E9E"')], 'horizontal')], scroll=False)
L['list_item_section_dropdown'] = root([v('TextView', 'GROUP_HEADER_TEXT'), group('LinearLayout', 'ROW_VIEW', [v('ImageView', 'ICON_VIEW', w='32dp', h='32dp'), v('TextView', 'ITEM_TITLE_TEXT', w='0dp', extra=' android:layout_weight="1"'), v('ImageButton', 'ACTION_BUTTON', w='wrap_content', extra=' android:src="@android:drawable/ic_menu_close_clear_cancel"')], 'horizontal')], scroll=False)
L['list_item_section'] = root([v('ImageView', 'ICON_VIEW', w='32dp', h='32dp'), v('TextView', 'HEADER_TITLE_TEXT')], 'horizontal', False)
L['list_item_server'] = root([v('ImageView', 'serverIcon', w='32dp', h='32dp'), v('TextView', 'serverName')], 'horizontal', False)
L['list_item_connected_server'] = root([v('ImageView', 'connectedServerIcon', w='32dp', h='32dp'), v('TextView', 'connectedServerName', w='0dp', extra=' android:layout_weight="1"'), v('TextView', 'connectedServerStatus', w='wrap_content'), v('ImageView', 'connectedStatusIcon', w='16dp', h='16dp')], 'horizontal', False)
L['list_item_three_rows'] = root([v('TextView', i) for i in ('three_rows_first', 'three_rows_second', 'three_rows_third')], scroll=False)

os.makedirs(os.path.join(RES, 'layout'), exist_ok=True)
# spinner_item is the shell part's file as well (same bytes, so both parts can carry it)
with open(os.path.join(RES, 'layout', 'spinner_item.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<TextView xmlns:android="http://schemas.android.com/apk/res/android"\n    android:layout_width="match_parent" android:layout_height="wrap_content" android:padding="4dp" />\n')
for name, xml in L.items():
    with open(os.path.join(RES, 'layout', name + '.xml'), 'w') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n' + xml + '\n')

# Names the code reads that are no file names
ALIAS = {
    'n0': 'dialog_analysis_setup', 'I0': 'spinner_item', 'H0': 'spinner_dropdown_item',
    'o0': 'dialog_file_details', 'F0': 'dialog_free_server', 'A0': 'dialog_seek_info',
    'j': 'dialog_board_settings', 'detailInfoDialog': 'dialog_detail_info',
    'sumi_simple_spinner_item': 'item_spinner', 'sumi_simple_spinner_dropdown_item': 'item_spinner_dropdown',
    'numberItem': 'item_number', 'numberItemCompact': 'item_number',
    'STRING_ITEM': 'item_string', 'STRING_DROPDOWN_ITEM': 'item_string_dropdown',
    'GROUPED_DROPDOWN_ITEM': 'list_item_grouped_dropdown',
    'SIMPLE_LIST_ITEM': 'list_item_simple', 'ICON_TEXT_ITEM': 'list_item_icon_text',
    'SECTION_SPINNER_ITEM': 'list_item_section', 'SECTION_SPINNER_DROPDOWN_ITEM': 'list_item_section_dropdown',
    'serverItem': 'list_item_server', 'connectedServerItem': 'list_item_connected_server',
}
with open(os.path.join(RES, 'values', 'layouts_dialogs.xml'), 'w') as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<!-- Layout names the dialogs and adapters read that a file cannot have (build/res_dialogs.py). -->\n<resources>\n')
    for k, t in ALIAS.items():
        f.write('    <item type="layout" name="%s">@layout/%s</item>\n' % (k, t))
    f.write('</resources>\n')
