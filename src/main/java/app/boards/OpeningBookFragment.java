/*
 * Shows an opening-book screen: a board, the book moves for the current position as a
 * percentage-bar list, and matching yellow arrows on the board. reloadBookMoves is the central
 * step: it reads the current book's entries for chessBoard's root, fills bookMoves and bookArrows,
 * then refreshBookView pushes the move text, list items and arrows into the views. Taps on list
 * rows or board squares, the add/remove buttons and FEN loading change chessBoard and then reload;
 * flipping also reloads. onCreate must build chessBoard before onCreateView hands it to the board
 * view, and onSaveInstanceState writes it back. Importing a book runs through a document picker,
 * onActivityResult and a naming dialog before the book is registered.
 */
package app.boards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import com.calvelix.chess.canvas.CanvasChessBoardView;

import app.chess.ClipboardUtil;
import app.chess.DrawableIds;
import app.chess.GameAction;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.chess.main.BaseChessActivity;

import app.search.BookMove;
import app.search.BookSource;
import app.search.OpeningBook;
import app.search.OpeningBookManager;

import app.ui.adapters.PercentageBarAdapter;

import app.bundle.BoardBundler;
import app.bundle.BoardBundlerFactory;

import app.overlay.BorderStyle;

import board.Arrow;
import app.board.BoardListener;

import chess.BookFormat;
import chess.Board;
import chess.BoardFactory;
import chess.ChessNotation;
import chess.Move;
import chess.MoveComment;

import app.display.AppMode;
import app.display.Preferences;

import app.dialog.NewGameDialog3;
import app.dialog.PlayerNameDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class OpeningBookFragment extends BaseFragment implements BoardListener, androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {
    private static final String TAG = OpeningBookFragment.class.getSimpleName();
    private Board chessBoard;
    private boolean boardFlipped = false;
    private CanvasChessBoardView boardView;
    private PercentageBarAdapter bookAdapter;
    /**
     * Filled in step with bookArrows, one arrow per move in the same order; onCellPressed also
     * searches it to resolve square taps.
     */
    private final List<BookMove> bookMoves = new ArrayList<>();
    private final List<Arrow> bookArrows = new ArrayList<>();
    private androidx.appcompat.widget.Toolbar toolbar;
    private TextView statusText;

    /**
     * The picker accepts any MIME type; request code 1 is the value onActivityResult checks for.
     */
    private void openFileChooser() {
        Intent intent = new Intent(android.content.Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(intent, 1);
    }

    /**
     * The cast relies on this being attached only to the PlayerNameDialog built in
     * onActivityResult; the book is registered only when that dialog was not cancelled.
     */
    private void onImportDismissed(OpeningBook book, DialogInterface dialog) {
        PlayerNameDialog d = (PlayerNameDialog)dialog;
        if (!d.isCancelled()) {
            OpeningBookManager.registerBook(getActivity(), book);
        }
    }

    private void onBookMoveClick(AdapterView parent, View itemView, int position, long id) {
        // Positions outside the adapter's range leave the board and the list untouched.
        if (position < 0 || position >= bookAdapter.getCount()) {
            return;
        }
        BookMove bookMove = bookAdapter.getItem(position);
        if (bookMove != null) {
            // Plays the chosen book move on the board; the list is reloaded afterwards even if the
            // row held no item.
            chessBoard.assignSquare(bookMove.getMove(), null, true);
        }
        reloadBookMoves();
    }

    private void onRemoveClick(View view) {
        // Holding the board's lock keeps the undo loop, the reset and the reload from interleaving
        // with other code that locks the same board object.
        synchronized (chessBoard) {
            // Undo every move, then reset the board
            while (chessBoard.applyEdit(false));
            chessBoard.reset();
            reloadBookMoves();
        }
    }

    private void onAddClick(View view) {
        synchronized (chessBoard) {
            // Calls applyEdit once with true, the opposite flag from the undo loop in
            // onRemoveClick, then reloads the book moves for the new position.
            chessBoard.applyEdit(true);
            reloadBookMoves();
        }
    }

    private void reloadBookMoves() {
        try {
            // Both lists are cleared first, so if readEntries throws or returns null the views are
            // refreshed with no moves and no arrows.
            bookMoves.clear();
            bookArrows.clear();
            List<BookMove> pvMoves = OpeningBookManager.readEntries(OpeningBookManager.getCurrentBook(), chessBoard.getRoot());
            if (pvMoves != null) {
                for (BookMove bookMove : pvMoves) {
                    bookMoves.add(bookMove);
                    app.move.Move m = new app.move.Move(bookMove.getMove().getFrom(), bookMove.getMove().getTo());
                    // Alpha scales with the move's weight: a weight of 0.5 gives (int)127.5 = 127,
                    // a half-transparent yellow, while 1.0 gives 255, fully opaque.
                    int yellow = Color.argb((int)(bookMove.getWeight() * 255.0), 255, 255, 0);
                    bookArrows.add(new Arrow(m, BorderStyle.ARROW, yellow));
                }
            }
        } catch (IOException e) {
            showException(e);
        }
        refreshBookView();
    }

    /**
     * The refresh item is always hidden, and the FEN submenu appears only while a current book is
     * set; both submenus are supplied by the action providers attached below.
     */
    private void addBookMenuItems(Menu menu) {
        MenuItem openItem = menu.findItem(ViewIds.opening_book_game_menu);
        MenuItem refreshItem = menu.findItem(ViewIds.opening_book_refresh);
        MenuItem loadItem = menu.findItem(ViewIds.opening_book_load);

        refreshItem.setVisible(false);

        MenuItem settingsItem = menu.findItem(ViewIds.opening_book_fen_menu);
        settingsItem.setVisible(OpeningBookManager.getCurrentBook() != null);

        MenuItemCompat.setActionProvider(openItem, new StartGameMenu(getActivity()));
        MenuItemCompat.setActionProvider(settingsItem, new CopyFenMenu(getActivity()));
    }

    /**
     * Supplies a one-item submenu for starting a game; the submenu is cleared and rebuilt each
     * time it is prepared, so items never pile up.
     */
    public class StartGameMenu extends ActionProvider implements MenuItem.OnMenuItemClickListener {

        public StartGameMenu(Context context) {
            super(context);
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {

            subMenu.clear();
            subMenu.add(0, ViewIds.start_game_from_position, 0, StringIds.start_game_from_position).setIcon(DrawableIds.ic_start_game).setOnMenuItemClickListener(this);
        }

        public boolean onMenuItemClick(MenuItem menuItem) {
            if (menuItem.getItemId() == ViewIds.start_game_from_position) {
                // The board's label is passed to the new-game dialog as the starting position, the
                // same value CopyFenMenu copies as FEN.
                if (services.checkFeatureAllowed(getActivity(), GameAction.START_GAME_FROM_POSITION, true)) {
                    Dialog dlg = new NewGameDialog3(getActivity(), services, chessBoard.getLabel());
                    dlg.show();
                }
            }
            // Returns true for any item, so the click is always consumed here.
            return true;
        }
    }

    /**
     * Supplies a submenu with copy and load entries that move the position between the board and
     * the clipboard.
     */
    public class CopyFenMenu extends ActionProvider implements MenuItem.OnMenuItemClickListener {

        public CopyFenMenu(Context context) {
            super(context);
        }

        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public View onCreateActionView() {
            return null;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {
            subMenu.clear();
            subMenu.add(0, ViewIds.copy_fen, 0, StringIds.copy_fen).setIcon(DrawableIds.ic_clipboard).setOnMenuItemClickListener(this);
            subMenu.add(0, ViewIds.load_fen, 0, StringIds.load_fen).setIcon(DrawableIds.ic_clipboard).setOnMenuItemClickListener(this);
        }

        public boolean onMenuItemClick(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == ViewIds.copy_fen) {
                if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_FEN_CLIPBOARD, true)) {
                    analytics.trackEvent("opening_book_event", "copy_fen_clipboard");
                    ClipboardUtil.copyText(getContext(), getContext().getString(StringIds.clipboard_label), chessBoard.getLabel());
                    showToast(getString(StringIds.fen_copied), Toast.LENGTH_SHORT);
                }
            } else if (itemId == ViewIds.load_fen) {
                // Loading is gated by the same COPY_FEN_CLIPBOARD action as copying.
                if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_FEN_CLIPBOARD, true)) {
                    analytics.trackEvent("opening_book_event", "load_fen_clipboard");
                    String fen = ClipboardUtil.pasteText(getContext());
                    if (fen != null) {
                        try {
                            // Any exception while placing the pasted FEN skips the reload and
                            // success toast and shows the load error instead.
                            chessBoard.placePiece(fen, null, null);
                            reloadBookMoves();
                            showToast(getString(StringIds.fen_loaded), Toast.LENGTH_SHORT);
                        } catch (Exception ex) {
                            showMessageLater(getString(StringIds.fen_load_error));
                        }
                    } else {
                        showMessageLater(getString(StringIds.clipboard_empty));
                    }
                }
            }
            return true;
        }
    }

    private void refreshBookView() {
        // The empty array only gives toArray its element type.
        String[] p = new String[0];
        List<String> players = new ArrayList<>();
        List<Move> moves = chessBoard.getPlayers();
        for (Move m : moves) {
            players.add(m.getSan());
        }
        p = players.toArray(p);
        // Formats the played moves' SAN as HTML, passing whether the screen is in portrait so the
        // text can be laid out for that orientation.
        MoveComment mc = ChessNotation.formatHtmlMoves(0, p, null, getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        statusText.setText(Html.fromHtml(mc.getText()));
        bookAdapter.setItems(bookMoves);
        bookAdapter.notifyDataSetChanged();
        boardView.setOpeningBookArrows(bookArrows);
        boardView.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so the host knows this fragment contributes menu items.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
        // A saved board is restored only when a bundler type was saved with it; a bundle without a
        // type falls back to a fresh board.
        if (savedInstanceState != null && savedInstanceState.containsKey("chessBoard")) {
            String type = savedInstanceState.getString("chessBoardType");
            if (type != null) {
                BoardBundler bi = app.bundle.BoardBundlerFactory.ofName(type);
                chessBoard = chess.BoardFactory.createWithRules(bi.fromBundle(savedInstanceState.getBundle("chessBoard")));
            } else {
                chessBoard = chess.BoardFactory.createInRange(null, null);
            }
        } else {
            chessBoard = chess.BoardFactory.createInRange(null, null);
        }
        if (savedInstanceState != null && savedInstanceState.containsKey("boardFlipped")) {
            boardFlipped = savedInstanceState.getBoolean("boardFlipped");
        }
        // The FEN argument is applied after any restored board, so it is applied again every time
        // the fragment is recreated with these arguments.
        if (getArguments() != null) {
            if (getArguments().containsKey("fenString")) {
                String fen = getArguments().getString("fenString");
                chessBoard.placePiece(fen, null, null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Menu items are added only when hosted by BaseChessActivity with its drawer closed; with
        // a toolbar they go into the toolbar's menu, inflated in onCreateView, instead of the
        // options menu.
        if (getActivity() instanceof BaseChessActivity) {
            if (!((BaseChessActivity)getActivity()).isDrawerOpen()) {
                if (toolbar != null) {
                    Menu tbMenu = toolbar.getMenu();
                    addBookMenuItems(tbMenu);
                } else {
                    inflater.inflate(MenuIds.opening_book_menu, menu);
                    addBookMenuItems(menu);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.fragment_opening_book, container, false);
        LinearLayout controlLayout = view.findViewById(ViewIds.opening_book_controls);
        boardView = view.findViewById(ViewIds.opening_book_board);
        // The view draws the same chessBoard instance this fragment edits, with the piece opacity
        // preference for openings mode.
        boardView.setGame(chessBoard, boardFlipped, true, Preferences.getOpacity(getActivity(), AppMode.OPENINGS));
        boardView.setCanApplyMove(true);
        boardView.setListener(this);
        bookAdapter = new PercentageBarAdapter(getActivity());
        ListView bookListView = view.findViewById(ViewIds.opening_book_moves_list);
        bookListView.setAdapter(bookAdapter);
        bookListView.setDivider(null);
        bookListView.setDividerHeight(0);
        bookListView.setOnItemClickListener((parent, itemView, position, id) -> onBookMoveClick(parent, itemView, position, id));
        // The toolbar is optional in the layout; its menu is cleared before inflating so that
        // recreating the view does not duplicate items, and its clicks go through onMenuItemClick
        // to onOptionsItemSelected.
        toolbar = view.findViewById(ViewIds.toolbar);
        if (toolbar != null) {
            Menu menu = toolbar.getMenu();
            menu.clear();
            toolbar.inflateMenu(MenuIds.opening_book_menu);
            toolbar.setOnMenuItemClickListener(this);
        }
        statusText = view.findViewById(ViewIds.opening_book_moves_text);
        ImageButton removeButton = view.findViewById(ViewIds.opening_book_remove);
        ImageButton addButton = view.findViewById(ViewIds.opening_book_add);
        TextView warningText = view.findViewById(ViewIds.opening_book_warning);
        removeButton.setOnClickListener(v -> onRemoveClick(v));
        addButton.setOnClickListener(v -> onAddClick(v));
        // The controls and the warning are mutually exclusive and chosen once, when the view is
        // created, from whether a current book is set.
        controlLayout.setVisibility(OpeningBookManager.getCurrentBook() != null ? View.VISIBLE : View.GONE);
        warningText.setVisibility(OpeningBookManager.getCurrentBook() != null ? View.GONE : View.VISIBLE);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Null when the view was never created.
        if (boardView != null) {
            boardView.reset();
        }
    }

    @Override
    protected String getScreenName() {
        return "OPENING_BOOK";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Refresh is only tracked; its menu item is hidden by addBookMenuItems.
        if (itemId == ViewIds.opening_book_refresh) {
            analytics.trackEvent("opening_book_event", "refresh");
            return true;
        } else if (itemId == ViewIds.opening_book_load) {
            analytics.trackEvent("opening_book_event", "load");
            openFileChooser();
            return true;
        } else if (itemId == ViewIds.opening_book_flip) {
            analytics.trackEvent("opening_book_event", "flip_board");
            // Flipping changes only the view's orientation; the reload redraws the same book moves
            // and arrows.
            boardFlipped = !boardFlipped;
            boardView.setBoardFlipped(boardFlipped);
            reloadBookMoves();
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        hideProgressLater();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start keeps the list in step with the current book, which can change
        // while the fragment is not visible.
        reloadBookMoves();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The bundler is picked from the board itself, and its type string is saved so onCreate
        // can pick the matching bundler with ofName.
        BoardBundler bi = app.bundle.BoardBundlerFactory.ofBoard(chessBoard);
        savedInstanceState.putBundle("chessBoard", bi.toBundle(chessBoard.getRules()));
        savedInstanceState.putString("chessBoardType", bi.getType());
        savedInstanceState.putBoolean("boardFlipped", boardFlipped);
    }

    @Override
    public void onCellPressed(Object sender, int index) {
        // Collects the book moves that start or end on the tapped square; for example, if two book
        // moves leave the same square, the list holds two and nothing is played.
        List<BookMove> moveList = new ArrayList<>();
        for (BookMove bookMove : bookMoves) {
            if (bookMove.getMove().getFrom() == index || bookMove.getMove().getTo() == index) {
                moveList.add(bookMove);
            }
        }
        // Play the book move only when the square belongs to exactly one of them
        if (moveList.size() == 1) {
            chessBoard.assignSquare(moveList.get(0).getMove(), null, true);
        } else {
            return;
        }
        reloadBookMoves();
    }

    @Override
    public void onCellDragged(Object sender, int index) {

    }

    @Override
    public void onCellReleased(Object sender) {
        // Only redraws, so a dragged piece that was not played returns to its square on screen.
        boardView.invalidate();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // Matches the request code used by openFileChooser; a cancelled picker or a result with no
        // URI does nothing.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            Uri uri = resultData.getData();
            if (uri == null) {
                return;
            }
            // The display name is the last path segment, so a path of /a/b/book.bin gives
            // book.bin; a path with no slash is used whole.
            String path = uri.getPath();
            String displayName = path;
            if (path != null && path.contains("/")) {
                displayName = path.substring(path.lastIndexOf("/") + 1);
            }
            // The book is marked as Polyglot format whatever file was picked.
            OpeningBook book = new OpeningBook(BookSource.SD_CARD, OpeningBookManager.importBook(getActivity(), uri, displayName), displayName);
            book.setType(BookFormat.POLYGLOT);
            PlayerNameDialog dlg = new PlayerNameDialog(getActivity(), services, book);
            // The book is registered only after the naming dialog closes without being cancelled.
            dlg.setOnDismissListener(d -> onImportDismissed(book, d));
            dlg.show();
        }
    }

}
