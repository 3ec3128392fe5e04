/*
 * Lets the user build a chess position: a board view, a palette of twelve piece buttons, four
 * checkboxes, a turn button, an erase button and a move-number field all edit one BoardView model
 * held in chessGame. Board presses arrive through onCellPressed and palette clicks through
 * selectPiece, while each control handler writes into chessGame and then calls refreshControls,
 * which reads the model back into the checkboxes, buttons and field. The model is built in
 * onCreate from saved state, from a "fenString" argument or empty, and onSaveInstanceState stores
 * it under the keys onCreate reads. A FEN sub menu copies or pastes position text through the
 * clipboard, and toolbar and options-menu clicks share onOptionsItemSelected.
 */
package app.boards;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ActionProvider;
import androidx.core.view.MenuItemCompat;

import app.chess.ClipboardUtil;
import app.chess.DrawableIds;
import app.chess.GameAction;
import app.chess.LayoutIds;
import app.chess.MenuIds;
import app.chess.StringIds;
import app.chess.ViewIds;

import app.board.BoardView;

import app.bundle.BoardBundler;
import app.bundle.BoardBundlerFactory;

import chess.ChessNotation;
import chess.PieceColor;
import chess.GameSnapshot;
import chess.Piece;

import com.calvelix.chess.canvas.CanvasChessBoardView;

import app.dialog.NewGameDialog3;

import java.util.HashMap;
import java.util.Map;

import app.board.BoardListener;

import app.chess.main.BaseChessActivity;

import app.display.AppMode;
import app.display.Preferences;

/**
 * Acts as the board's listener for cell presses and as the toolbar's menu listener, so both input
 * routes land in this class.
 */
public class BoardSetupFragment extends BaseFragment implements BoardListener, Toolbar.OnMenuItemClickListener {

    private static final String TAG = BoardSetupFragment.class.getSimpleName();

    /**
     * Supplies the FEN menu item with a sub menu instead of an action view, and handles clicks on
     * both of that sub menu's items itself.
     */
    public class FenMenuProvider extends ActionProvider implements MenuItem.OnMenuItemClickListener {
        public FenMenuProvider(Context context) {
            super(context);
        }

        /**
         * Returning true makes the menu framework call onPrepareSubMenu before the sub menu is
         * shown.
         */
        @Override
        public boolean hasSubMenu() {
            return true;
        }

        @Override
        public View onCreateActionView() {
            // No action view; the item opens a sub menu
            return null;
        }

        @Override
        public void onPrepareSubMenu(SubMenu subMenu) {

            // onPrepareSubMenu can run on every opening, so the sub menu is cleared first; without
            // this the copy and paste items would be added again each time.
            subMenu.clear();

            subMenu.add(0, ViewIds.ID_MENU_COPY_FEN, 0, StringIds.MENU_COPY_FEN)
                    .setIcon(DrawableIds.FEN_ICON)
                    .setOnMenuItemClickListener(this);

            subMenu.add(0, ViewIds.ID_MENU_PASTE_FEN, 0, StringIds.MENU_PASTE_FEN)
                    .setIcon(DrawableIds.FEN_ICON)
                    .setOnMenuItemClickListener(this);
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == ViewIds.ID_MENU_COPY_FEN) {
                // Copy and paste are both gated by the same GameAction, and nothing happens if the
                // check fails.
                if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_FEN_CLIPBOARD, true)) {

                    analytics.trackEvent("board_setup_event", "copy_fen_clipboard");

                    // The copied text is whatever chessGame.getLabel() returns for the current
                    // position.
                    ClipboardUtil.copyText(getContext(), getContext().getString(StringIds.CLIPBOARD_LABEL), chessGame.getLabel());
                    showToast(getString(StringIds.FEN_COPIED), Toast.LENGTH_SHORT);
                }
            }
            else if (item.getItemId() == ViewIds.ID_MENU_PASTE_FEN) {
                if (services.checkFeatureAllowed(getActivity(), GameAction.COPY_FEN_CLIPBOARD, true)) {

                    analytics.trackEvent("board_setup_event", "load_fen_clipboard");

                    // A null clipboard result skips parsing and goes straight to the invalid-FEN
                    // message in the else branch.
                    String fen = ClipboardUtil.pasteText(getContext());
                    if (fen != null) {
                        try {
                            chessGame.placePiece(fen, null, null);
                            refreshControls();
                            showToast(getString(StringIds.FEN_LOADED), Toast.LENGTH_SHORT);
                        }
                        catch (Exception ex) {
                            // When parsing throws, the model goes through canMove(null, null), the
                            // same call the Clear menu item makes, before the invalid-FEN message
                            // is shown.
                            chessGame.canMove(null, null);
                            showMessageLater(getString(StringIds.FEN_INVALID));
                        }
                    }
                    else {
                        showMessageLater(getString(StringIds.FEN_INVALID));
                    }
                }
            }
            // Returns true for any item, so every click on this sub menu counts as handled.
            return true;
        }
    }

    private CanvasChessBoardView boardView;
    private BoardView chessGame;
    /**
     * True from the first erase-button click until the next board press or the next erase-button
     * click.
     */
    private boolean eraseMode = false;
    /**
     * Piece.NONE means nothing is selected; the next board press then picks up the piece on that
     * square.
     */
    private Piece selectedPiece = Piece.NONE;
    /**
     * Filled in onCreateView and used only by selectPiece to restyle the palette.
     */
    private Map<Piece, ImageButton> pieceButtons;

    private CheckBox whiteKingsideCheck;
    private CheckBox whiteQueensideCheck;
    private CheckBox blackKingsideCheck;
    private CheckBox blackQueensideCheck;
    private Button turnButton;
    private Button eraseButton;
    private EditText moveNumberField;

    private Toolbar toolbar;

    public BoardSetupFragment() {
        super();
    }

    /**
     * Integer division by 8 gives the row index, so squares 16 to 23 (row 2) and 40 to 47 (row 5)
     * pass; square 20 gives 20 / 8 = 2 and returns true, square 12 gives 1 and returns false.
     */
    private boolean isEnPassantRank(int square) {
        return (square / 8 == 2 || square / 8 == 5);
    }

    private final View.OnClickListener pieceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            onPieceButtonClick(v);
        }
    };

    /**
     * Palette buttons carry their Piece as a tag, set in onCreateView; a view without a Piece tag
     * is ignored.
     */
    private void onPieceButtonClick(View view) {
        if (view.getTag() != null && view.getTag() instanceof Piece) {
            selectPiece((Piece) view.getTag());
        }
    }

    /**
     * Each checkbox handler passes the new checked state to a chessGame setter and then refreshes,
     * so the box ends up showing what the matching canCastle getter reports afterwards.
     */
    private void onWhiteKingsideChanged(CompoundButton buttonView, boolean isChecked) {
        chessGame.setVisible(isChecked);
        refreshControls();
    }

    private void onWhiteQueensideChanged(CompoundButton buttonView, boolean isChecked) {
        chessGame.setEnabled(isChecked);
        refreshControls();
    }

    private void onBlackKingsideChanged(CompoundButton buttonView, boolean isChecked) {
        chessGame.setLocked(isChecked);
        refreshControls();
    }

    private void onBlackQueensideChanged(CompoundButton buttonView, boolean isChecked) {
        chessGame.setHidden(isChecked);
        refreshControls();
    }

    /**
     * Flips the side shown on the turn button by setting the opposite of the current mode.
     */
    private void onTurnClick(View v) {
        chessGame.setMode(chessGame.getMode().opposite());
        refreshControls();
    }

    /**
     * A first click only enters erase mode and the button shows the select-square prompt; a second
     * click cancels by calling setX(-1) and leaving the mode.
     */
    private void onEraseClick(View v) {
        if (!eraseMode) {
            eraseMode = true;
        }
        else {
            chessGame.setX(-1);
            eraseMode = false;
        }
        refreshControls();
    }

    /**
     * Marks the chosen button by shrinking its padding to 4dp while the others get 8dp; at a
     * density of 2.0 that is 8px against 16px. Passing Piece.NONE leaves every button at 8dp.
     */
    private void selectPiece(Piece piece) {

        selectedPiece = piece;

        for(Piece p : pieceButtons.keySet()) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, p == selectedPiece? 4 : 8, getResources().getDisplayMetrics());
            ImageButton button = pieceButtons.get(p);
            if (button != null) {
                button.setPadding(padding, padding, padding, padding);
                button.invalidate();
            }
        }
    }

    /**
     * Writes the model's state into every control; since listeners are already attached, each
     * checkbox or field value that changes here also runs its handler.
     */
    @SuppressLint("SetTextI18n")
    private void refreshControls() {

        whiteKingsideCheck.setChecked(chessGame.canCastleWhiteKingside());
        whiteQueensideCheck.setChecked(chessGame.canCastleWhiteQueenside());
        blackKingsideCheck.setChecked(chessGame.canCastleBlackKingside());
        blackQueensideCheck.setChecked(chessGame.canCastleBlackQueenside());

        String turnDesc = getString(chessGame.getMode() == PieceColor.WHITE ? StringIds.WHITE : StringIds.BLACK);

        turnButton.setText(getString(StringIds.TURN_FORMAT, turnDesc));

        // Shows the square name for getNodeCount() unless it is -1, in which case the NONE string
        // is used; erase mode then overrides both with the prompt.
        String eraseDesc = chessGame.getNodeCount() != -1 ? ChessNotation.squareName(chessGame.getNodeCount()) : getString(StringIds.NONE);

        if (eraseMode) {
            eraseDesc = getString(StringIds.SELECT_SQUARE);
        }

        eraseButton.setText(getString(StringIds.ERASE_FORMAT, eraseDesc));

        // Setting this text fires the field's TextWatcher, which passes the parsed number to
        // chessGame.setDelay.
        moveNumberField.setText(Integer.toString(chessGame.getMoveNumber()));
    }

    /**
     * Called on each menu creation, so a new FenMenuProvider is attached every time.
     */
    private void attachFenMenu(Menu menu) {
        MenuItemCompat.setActionProvider(menu.findItem(ViewIds.ID_MENU_FEN), new FenMenuProvider(getActivity()));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the fragment takes part in options-menu creation.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // The "chessBoardType" and "chessBoard" keys must match those written in
        // onSaveInstanceState; the type names the bundler that can rebuild the saved snapshot.
        if (savedInstanceState != null) {
            String bundleType = savedInstanceState.getString("chessBoardType");
            if (bundleType != null) {
                BoardBundler boardBundler = BoardBundlerFactory.ofName(bundleType);
                GameSnapshot snapshot = boardBundler.fromBundle(savedInstanceState.getBundle("chessBoard"));
                chessGame = new BoardView(snapshot);
            }
            else {
                chessGame = new BoardView();
            }
        }
        else {
            chessGame = new BoardView();
            // A fresh fragment may start from a FEN string passed in its arguments; without one
            // the board starts from a new BoardView.
            if (getArguments() != null && getArguments().containsKey("fenString")) {
                chessGame.placePiece(getArguments().getString("fenString"), null, null);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,  inflater);
        // The FEN menu is only set up under a BaseChessActivity whose drawer is closed.
        if (getActivity() instanceof BaseChessActivity) {
            if (!((BaseChessActivity) getActivity()).isDrawerOpen()) {
                // When the layout has its own toolbar, its menu was already inflated in
                // onCreateView; otherwise the setup menu is inflated into the options menu.
                if (toolbar != null) {
                    attachFenMenu(toolbar.getMenu());
                }
                else {
                    inflater.inflate(MenuIds.MENU_ID_BOARD_SETUP, menu);
                    attachFenMenu(menu);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,  Bundle savedInstanceState) {

        final View view = inflater.inflate(LayoutIds.LAYOUT_ID_BOARD_SETUP_FRAGMENT, container, false);

        // board view
        boardView = view.findViewById(ViewIds.BOARD_ID_CHESS_BOARD);
        // chessGame comes from onCreate, so the model outlives this view and is simply rebound
        // whenever the view is recreated.
        boardView.setGame(chessGame, false, true, Preferences.getOpacity(getActivity(), AppMode.EDITOR));
        boardView.setCanApplyMove(true);
        boardView.setListener(this);

        // palette buttons
        ImageButton whitePawnButton = view.findViewById(ViewIds.BUTTON_ID_WHITE_PAWN);
        ImageButton whiteKnightButton = view.findViewById(ViewIds.BUTTON_ID_WHITE_KNIGHT);
        ImageButton whiteBishopButton = view.findViewById(ViewIds.BUTTON_ID_WHITE_BISHOP);
        ImageButton whiteRookButton = view.findViewById(ViewIds.BUTTON_ID_WHITE_ROOK);
        ImageButton whiteQueenButton = view.findViewById(ViewIds.BUTTON_ID_WHITE_QUEEN);
        ImageButton whiteKingButton = view.findViewById(ViewIds.BUTTON_ID_WHITE_KING);
        ImageButton blackPawnButton = view.findViewById(ViewIds.BUTTON_ID_BLACK_PAWN);
        ImageButton blackKnightButton = view.findViewById(ViewIds.BUTTON_ID_BLACK_KNIGHT);
        ImageButton blackBishopButton = view.findViewById(ViewIds.BUTTON_ID_BLACK_BISHOP);
        ImageButton blackRookButton = view.findViewById(ViewIds.BUTTON_ID_BLACK_ROOK);
        ImageButton blackQueenButton = view.findViewById(ViewIds.BUTTON_ID_BLACK_QUEEN);
        ImageButton blackKingButton = view.findViewById(ViewIds.BUTTON_ID_BLACK_KING);

        // The tags are what onPieceButtonClick reads back to know which piece a button stands for.
        whitePawnButton.setTag(Piece.WHITE_PAWN);
        whiteKnightButton.setTag(Piece.WHITE_KNIGHT);
        whiteBishopButton.setTag(Piece.WHITE_BISHOP);
        whiteRookButton.setTag(Piece.WHITE_ROOK);
        whiteQueenButton.setTag(Piece.WHITE_QUEEN);
        whiteKingButton.setTag(Piece.WHITE_KING);
        blackPawnButton.setTag(Piece.BLACK_PAWN);
        blackKnightButton.setTag(Piece.BLACK_KNIGHT);
        blackBishopButton.setTag(Piece.BLACK_BISHOP);
        blackRookButton.setTag(Piece.BLACK_ROOK);
        blackQueenButton.setTag(Piece.BLACK_QUEEN);
        blackKingButton.setTag(Piece.BLACK_KING);

        // Maps each piece to its button so selectPiece can restyle all twelve.
        pieceButtons = new HashMap<>();
        pieceButtons.put(Piece.WHITE_PAWN, whitePawnButton);
        pieceButtons.put(Piece.WHITE_KNIGHT, whiteKnightButton);
        pieceButtons.put(Piece.WHITE_BISHOP, whiteBishopButton);
        pieceButtons.put(Piece.WHITE_ROOK, whiteRookButton);
        pieceButtons.put(Piece.WHITE_QUEEN, whiteQueenButton);
        pieceButtons.put(Piece.WHITE_KING, whiteKingButton);
        pieceButtons.put(Piece.BLACK_PAWN, blackPawnButton);
        pieceButtons.put(Piece.BLACK_KNIGHT, blackKnightButton);
        pieceButtons.put(Piece.BLACK_BISHOP, blackBishopButton);
        pieceButtons.put(Piece.BLACK_ROOK, blackRookButton);
        pieceButtons.put(Piece.BLACK_QUEEN, blackQueenButton);
        pieceButtons.put(Piece.BLACK_KING, blackKingButton);

        // controls
        whiteKingsideCheck = view.findViewById(ViewIds.CHECK_ID_WHITE_KINGSIDE);
        whiteQueensideCheck = view.findViewById(ViewIds.CHECK_ID_WHITE_QUEENSIDE);
        blackKingsideCheck = view.findViewById(ViewIds.CHECK_ID_BLACK_KINGSIDE);
        blackQueensideCheck = view.findViewById(ViewIds.CHECK_ID_BLACK_QUEENSIDE);
        moveNumberField = view.findViewById(ViewIds.EDIT_ID_MOVE_NUMBER);

        eraseButton = view.findViewById(ViewIds.BUTTON_ID_ERASE);
        turnButton = view.findViewById(ViewIds.BUTTON_ID_TURN);

        // handlers
        whitePawnButton.setOnClickListener(pieceClickListener);
        whiteKnightButton.setOnClickListener(pieceClickListener);
        whiteBishopButton.setOnClickListener(pieceClickListener);
        whiteRookButton.setOnClickListener(pieceClickListener);
        whiteQueenButton.setOnClickListener(pieceClickListener);
        whiteKingButton.setOnClickListener(pieceClickListener);
        blackPawnButton.setOnClickListener(pieceClickListener);
        blackKnightButton.setOnClickListener(pieceClickListener);
        blackBishopButton.setOnClickListener(pieceClickListener);
        blackRookButton.setOnClickListener(pieceClickListener);
        blackQueenButton.setOnClickListener(pieceClickListener);
        blackKingButton.setOnClickListener(pieceClickListener);

        whiteKingsideCheck.setOnCheckedChangeListener((b, c) -> onWhiteKingsideChanged(b, c));
        whiteQueensideCheck.setOnCheckedChangeListener((b, c) -> onWhiteQueensideChanged(b, c));
        blackKingsideCheck.setOnCheckedChangeListener((b, c) -> onBlackKingsideChanged(b, c));
        blackQueensideCheck.setOnCheckedChangeListener((b, c) -> onBlackQueensideChanged(b, c));

        turnButton.setOnClickListener(v -> onTurnClick(v));
        eraseButton.setOnClickListener(v -> onEraseClick(v));

        // Only afterTextChanged acts; the other two callbacks are empty.
        moveNumberField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable text) {
                try {
                    // Empty, non-numeric or out-of-int-range text such as "", "12a" or
                    // "99999999999" throws NumberFormatException and leaves the model unchanged.
                    chessGame.setDelay(Integer.parseInt(moveNumberField.getText().toString()));
                }
                catch (NumberFormatException ex) {
                    // Nothing to do
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // The toolbar is optional in the layout; when present, its clicks go through
        // onMenuItemClick.
        toolbar = view.findViewById(ViewIds.TOOLBAR_ID);
        if (toolbar != null) {
            toolbar.getMenu().clear();
            toolbar.inflateMenu(MenuIds.MENU_ID_BOARD_SETUP);
            toolbar.setOnMenuItemClickListener(this);
        }

        // Runs after every widget is found and every listener attached, so the controls start out
        // matching the model.
        refreshControls();

        return view;
    }

    @Override
    protected String getScreenName() {
        return "BOARD_SETUP";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Resets the board view when the view hierarchy is torn down, while chessGame itself stays
        // in the fragment.
        if (boardView != null) {
            boardView.reset();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == ViewIds.ID_MENU_ANALYSIS) {
            // The analysis dialog opens only when isInCheck() returns true; otherwise the
            // invalid-position message is shown.
            if (chessGame.isInCheck()) {
                new NewGameDialog3(getActivity(), services, chessGame.getLabel()).show();
            }
            else {
                showMessageRes(StringIds.POSITION_INVALID);
            }
            return true;
        }
        else if (item.getItemId() == ViewIds.ID_MENU_CLEAR) {
            // The Clear item makes the same canMove(null, null) call used after a failed paste,
            // then refreshes the controls.
            chessGame.canMove(null, null);
            refreshControls();
            return true;
        }
        else if (item.getItemId() == ViewIds.ID_MENU_EMPTY) {
            // The Empty item calls reloadPosition and refreshes the controls.
            chessGame.reloadPosition();
            refreshControls();
            return true;
        }
        // Unknown items return false so that other handlers can process them.
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundler is chosen from the board, and its type name is stored so that onCreate can
        // pick the same bundler on restore.
        BoardBundler boardBundler = BoardBundlerFactory.ofBoard(chessGame);
        outState.putString("chessBoardType", boardBundler.getType());
        outState.putBundle("chessBoard", boardBundler.toBundle(chessGame.getRules()));
    }

    @Override
    public void onCellPressed(Object context, int square) {

        // Erase mode stores the pressed square through setX only on rows 2 and 5: square 44 (row
        // 5) is kept, while square 12 becomes -1. Either way the mode ends.
        if (eraseMode) {
            chessGame.setX(!isEnPassantRank(square) ? -1 : square);
            eraseMode = false;
            refreshControls();
        }
        else if (selectedPiece == Piece.NONE) {
            // With nothing selected, the press picks up the piece on the square; setDepth(square)
            // runs only if that square was occupied.
            selectPiece(chessGame.getPieceAt(square));
            if (selectedPiece != Piece.NONE) {
                chessGame.setDepth(square);
            }
        }
        else if (chessGame.getPieceAt(square) != Piece.NONE) {
            selectPiece(chessGame.getPieceAt(square));
            chessGame.setDepth(square);
        }
        else {
            // An empty square receives the selected piece, which stays selected for further
            // presses; the controls are not refreshed on this path.
            chessGame.setPiece(selectedPiece, square);
        }
    }

    /**
     * Releases and drags are ignored; only presses edit the position.
     */
    @Override
    public void onCellReleased(Object context) {

    }

    @Override
    public void onCellDragged(Object context, int square) {

    }

    /**
     * Toolbar clicks reuse the options-menu handling so both menus act the same.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return onOptionsItemSelected(item);
    }
}
