/*
 * Writes games as PGN text: a block of tag lines, then the move text, then the final result. Every
 * public entry point ends in writeGameRecord, and a saved BaseGame is first turned into a
 * GameRecord. Files are opened through the ContentResolver in "wa" (write and append) mode, while
 * shareGame copies the text to the clipboard instead. Move text is built in a TextBuilder by
 * writeMove and writeVariation, which call each other to nest side lines in parentheses.
 */
package app.pgn;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.chess.ClipboardUtil;
import app.chess.StringIds;

import app.chess.game.BaseGame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

public class PgnWriter {

    /**
     * Collects move text and inserts a newline once the current line grows past 80 characters.
     */
    private static class TextBuilder {

        private final StringBuilder buffer;
        /**
         * Buffer offset where the current line begins, updated after each inserted newline.
         */
        private int lineLength;


        public TextBuilder() {
            this.buffer = new StringBuilder();
            this.lineLength = 0;
        }

        private void wrapLine() {
            // wrap line if line is > 80 characters
            if (buffer.length() - lineLength > 80) {
                buffer.append("\n");
                lineLength = buffer.length();
            }
        }

        public void appendNumber(int number) {
            buffer.append(number);
            wrapLine();
        }

        public void appendText(String text) {
            buffer.append(text);
            wrapLine();
        }

        @Override
        public String toString() {
            return buffer.toString();
        }

    }

    public static void writeGames(Context context, Iterable<GameRecord> games, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        // In "wa" mode each game is added after any existing content; the null check turns a
        // provider that returns no stream into an IOException.
        try (OutputStream outputStream = resolver.openOutputStream(uri, "wa")) {
            if (outputStream == null) {
                throw new IOException("Unable to open file for writing: " + uri.getPath());
            }

            try (PrintWriter writer = new PrintWriter(outputStream)) {
                for (GameRecord game: games) {
                    writeGameRecord(writer, game);
                }
                writer.flush();
            }
        }
    }

    public static void writeGame(Context context, GameRecord game, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try (OutputStream outputStream = resolver.openOutputStream(uri, "wa")) {
            if (outputStream == null) {
                throw new IOException("Unable to open file for writing: " + uri.getPath());
            }

            try (PrintWriter writer = new PrintWriter(outputStream)) {
                writeGameRecord(writer, game);
                writer.flush();
            }
        }
    }

    public static void shareGame(Context context, BaseGame game) throws IOException {
        // The text is built in memory and put on the clipboard, and the finally block closes the
        // writer and the stream even when building or copying throws.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(outputStream);

        try {
            printSavedGame(writer, game);
            writer.flush();
            ClipboardUtil.copyText(context, context.getString(StringIds.SHARE_TITLE), outputStream.toString());
        } finally {
            writer.close();
            outputStream.close();
        }
    }

    public static void writeSavedGame(Context context, BaseGame game, Uri uri) throws IOException {
        ContentResolver resolver = context.getContentResolver();
        try (OutputStream outputStream = resolver.openOutputStream(uri, "wa")) {
            if (outputStream == null) {
                throw new IOException("Unable to open file for writing: " + uri.getPath());
            }

            try (PrintWriter writer = new PrintWriter(outputStream)) {
                printSavedGame(writer, game);
                writer.flush();
            }
        }
    }

    /**
     * When the move has side lines, its own comment is not written here but handed to each side
     * line, which prints it only after that line's own non-empty pre-comment.
     */
    private static void writeVariation(Move move, TextBuilder out) {
        out.appendText(move.getAlgebraic());

        if (move.getVariations().size() > 0) {
            for (Variation variation : move.getVariations()) {
                writeMove(variation, false, move.getComment(), out);
            }
        } else if (move.getComment() != null && !move.getComment().isEmpty()) {
            out.appendText(" { ");
            out.appendText(move.getComment());
            out.appendText(" }");
        }
    }

    /**
     * A null move list writes nothing, not even the pre-comment; a side line (isMainLine false) is
     * wrapped in parentheses.
     */
    private static void writeMove(Variation variation, boolean isMainLine, String previousComment, TextBuilder out) {
        int initialMoveNumber = variation.getInitialMoveNumber();
        List<Move> moves = variation.getRawMoves();

        if (moves == null) {
            return;
        }

        // Turns the initial value into a full-move number: 0 or 1 gives 1, and 4 or 5 gives 3.
        int currentMoveNumber = (variation.getInitialMoveNumber() / 2) + 1;
        int i = 0;

        // write a pre-comment (if available)
        if (variation.getComment() != null && !variation.getComment().isEmpty()) {
            out.appendText(" { ");
            out.appendText(variation.getComment());
            if (previousComment != null && !previousComment.isEmpty()) {
                out.appendText(" ");
                out.appendText(previousComment);
            }
            out.appendText(" }");
        }

        if (!isMainLine) {
            out.appendText(" ( ");
        }

        while (i < moves.size()) {
            // the beginning of each move - ## {white} {black}
            if (i > 0) {
                out.appendText(" ");
            }

            out.appendNumber(currentMoveNumber);

            // only print ... for odd number starts
            if (initialMoveNumber % 2 != 0 && i == 0) {
                out.appendText("...");
            } else {
                out.appendText(". ");

                Move move = moves.get(i);
                writeVariation(move, out);
                i++;
            }

            // The second move of a pair, or the first move when the line started with "...".
            if (i < moves.size()) {
                out.appendText(" ");

                Move move = moves.get(i);
                writeVariation(move, out);
                i++;

                // always increment on black turn
                currentMoveNumber++;
            }
        }

        if (!isMainLine) {
            out.appendText(" )");
        }
    }

    private static void printSavedGame(Writer writer, BaseGame game) throws IOException {
        GameRecord gameRecord = game.createGameRecord();
        writeGameRecord(writer, gameRecord);
    }

    /**
     * Writes a leading newline and eight tag lines (the Elo tags are left out), then a blank line,
     * then the moves with the final result on the same line.
     */
    private static void writeGameRecord(Writer writer, GameRecord game) throws IOException {
        GameInfo info = game.getInfo();

        writeNewline(writer);
        writeTag(writer, "Event", info.getEvent());
        writeTag(writer, "Site", info.getSite());
        writeTag(writer, "Date", info.getDateString());
        writeTag(writer, "Round", info.getRound());
        writeTag(writer, "White", info.getWhite());
        writeTag(writer, "Black", info.getBlack());
        writeTag(writer, "Result", info.getResult());
        writeTag(writer, "FEN", info.getFen());

        writeNewline(writer);
        TextBuilder out = new TextBuilder();
        // The record itself is the main line, so it gets no parentheses and no carried-over
        // comment.
        writeMove(game, true, null, out);
        writeText(writer, out.toString());
        writeResult(writer, info.getFinalResult());
    }

    private static void writeNewline(Writer writer) throws IOException {
        writer.write("\n");
    }

    private static void writeText(Writer writer, String text) throws IOException {
        writer.write(text);
    }

    private static void writeResult(Writer writer, String result) throws IOException {
        // The leading space keeps the result on the same line, right after the last move.
        writer.write(String.format(" %s\n", result));
    }

    private static void writeTag(Writer writer, String tag, String value) throws IOException {
        // Produces a line such as [Round ""] when the tag is absent, since getTag returns an empty
        // string.
        writer.write(String.format("[%s \"%s\"]\n", tag, value));
    }
}
