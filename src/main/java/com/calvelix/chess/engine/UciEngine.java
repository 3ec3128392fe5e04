/*
 * Speaks the UCI text protocol on top of ChessEngine: outgoing commands are built as strings and
 * handed to the abstract dispatchCommand, and engine output comes back line by line through
 * onEngineOutput. While started is set, each line is matched against id and option patterns and
 * merged into the settings; a known option is re-sent if the user had set a value. uciok, info and
 * bestmove lines are routed whatever the state. At startup, initEngine sends uci, and the uciok
 * reply clears started, signals the latch and removes every option the engine did not report
 * again.
 */
package com.calvelix.chess.engine;

import android.content.Context;

import app.chess.AnalyticsTracker;

import app.engine.EngineConfigurator;
import app.engine.EngineInfoBuilder;
import app.engine.EngineLog;
import app.engine.MessageType;
import app.engine.SearchLimits;

import app.engine.options.ButtonOption;
import app.engine.options.CheckOption;
import app.engine.options.ComboOption;
import app.engine.options.EngineConfig;
import app.engine.options.SpinOption;
import app.engine.options.StringOption;
import app.engine.options.UciOption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import chess.ChessNotation;
import chess.Move;

public abstract class UciEngine extends ChessEngine {
    private final static String TAG = "d";
    /**
     * Group 1 is author or name, and group 2 is the rest of the line.
     */
    private final Pattern idPattern = Pattern.compile("id (author|name) (.*)");
    /**
     * Groups are the name, then default, min and max, in that order; numbers may be negative.
     */
    private final Pattern spinPattern = Pattern.compile("option name (.*) type spin default (-?\\d+) min (-?\\d+) max (-?\\d+)");
    private final Pattern checkPattern = Pattern.compile("option name (.*) type check default (true|false)");
    private final Pattern stringPattern = Pattern.compile("option name (.*) type string default (.*)");
    private final Pattern buttonPattern = Pattern.compile("option name (.*) type button");
    /**
     * The lazy default stops at the first " var"; the choices themselves are cut out by hand in
     * parseComboOption.
     */
    private final Pattern comboPattern = Pattern.compile("option name (.*) type combo default (.*?) var");

    /**
     * Options not yet confirmed by the engine. It is filled from the settings when an id line
     * arrives, and each reported option is taken off it. Whatever remains at uciok is removed from
     * the settings. It stays null until the first id line.
     */
    protected List<UciOption> options = null;

    public UciEngine(EngineConfig engineSettings) {
        super(engineSettings);
    }
    private void parseComboOption(String line) {
        final Matcher matcher = this.comboPattern.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 2) {
            return;
        }
        UciOption option = this.settings.getComboOption(matcher.group(1));
        if (option == null) {
            List<String> values = new ArrayList<String>();

            // Each "var" found is a choice boundary. Text from 4 characters after the previous one
            // ("var" plus a space) up to 1 before the next one is a choice. For "default Normal
            // var Solid var Risky", Solid is added in the loop and Risky by the final substring.
            int lastIndex = -1;
            while (true) {
                int newIndex = line.indexOf("var", lastIndex != -1 ? lastIndex + 4 : 0);
                if (newIndex == -1) {
                    break;
                }
                if (lastIndex != -1) {
                    values.add(line.substring(lastIndex + 4, newIndex - 1));
                }
                lastIndex = newIndex;
            }
            // And add the last one
            if (lastIndex != -1) {
                values.add(line.substring(lastIndex + 4));
            }

            ComboOption comboOption = new ComboOption(matcher.group(1), matcher.group(2), values.toArray(new String[0]));
            this.settings.addOption(comboOption);
        } else {
            // Known option: it is taken off the stale list and re-sent if the user set a value.
            removeOption(option);
            if (option.isSpecified()) {
                applyOption(option);
            }
        }
    }

    private void parseIdLine(String line) {
        final Matcher matcher = this.idPattern.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 2) {
            return;
        }
        if (matcher.group(1).equals("author")) {
            this.settings.setAuthor(matcher.group(2));
        } else if (matcher.group(1).equals("name")) {
            this.settings.setName(matcher.group(2));
        }
        // Runs for both the name line and the author line, so the stale list is taken from the
        // settings again before the option lines that follow.
        this.options = this.settings.getOptions();
    }

    private void parseSpinOption(String line) {
        final Matcher matcher = this.spinPattern.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 4) {
            return;
        }
        UciOption option = this.settings.getSpinOption(matcher.group(1));
        if (option != null) {
            removeOption(option);
            if (option.isSpecified()) {
                applyOption(option);
            }
        } else {
            // Arguments go in as name, min, max, default. For example, "option name Hash type spin
            // default 16 min 1 max 1024" gives SpinOption("Hash", 1, 1024, 16).
            this.settings.addOption(new SpinOption(
                    matcher.group(1),
                    Integer.parseInt(matcher.group(3)),
                    Integer.parseInt(matcher.group(4)),
                    Integer.parseInt(matcher.group(2))));
        }
    }

    private void parseStringOption(String line) {
        final Matcher matcher = this.stringPattern.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 2) {
            return;
        }
        UciOption option = this.settings.getStringOption(matcher.group(1));
        if (option != null) {
            removeOption(option);
            if (option.isSpecified()) {
                applyOption(option);
            }
        } else {
            this.settings.addOption(new StringOption(matcher.group(1), matcher.group(2)));
        }
    }

    /**
     * Every line goes through all six parsers while started, and each parser returns without
     * effect when its pattern is not found.
     */
    private void parseOption(String message) {
        parseIdLine(message);
        parseSpinOption(message);
        parseButtonOption(message);
        parseCheckOption(message);
        parseStringOption(message);
        parseComboOption(message);
    }

    private void parseBestMove(String message) {
        // Splits on single spaces. "bestmove e2e4 ponder e7e5" reports e2e4 with ponder e7e5, and
        // "bestmove e2e4" reports e2e4 with a null ponder. A lone "bestmove" reports nothing.
        final String[] parts = message.split(" ");
        String ponder = null;
        if (parts.length >= 2) {
            if (parts.length >= 4 && parts[2].equals("ponder")) {
                String tempPonder = parts[3];
                ponder = tempPonder;
            }
            // Drop the bestmove and just pass the move
            onBestMove(parts[1], ponder);
        }
    }

    private void parseInfo(String message) {
        // Keyword cases read their value with ++i, and the trailing i++ then moves past it.
        // Unknown tokens are skipped one at a time by that same increment.
        final String[] parts = message.split("\\s+");
        int i = 0;
        final EngineInfoBuilder infoBuilder = new EngineInfoBuilder();
        while (i < parts.length) {
            switch (parts[i]) {
                case "pv":
                    try {
                        // Every remaining token is taken as a move. If all of them parse, the loop
                        // leaves i at the end and parsing finishes.
                        while (++i < parts.length) {
                            final Move move = ChessNotation.parseSimpleAlgebraic(parts[i]);
                            infoBuilder.getMoves().add(move);
                        }
                    } catch (Exception ex) {
                        AnalyticsTracker.reportError(TAG, "Unable to parse UCI response PV. Value=" + message, ex);
                    }
                    // The token that failed to parse is examined again as a keyword
                    continue;
                case "score":
                    // For "score cp 35 nodes 100", i moves to cp and then 35, the score becomes
                    // 35, and i++ lands on nodes before the continue. A mate score also sets the
                    // mate flag, even when its number fails to parse. Any other word after score
                    // still marks hasScore true but sets no value.
                    i++;
                    if (parts[i].equals("cp")) {
                        try {
                            infoBuilder.setScore(Integer.parseInt(parts[++i]));
                        } catch (NumberFormatException ex) {
                            AnalyticsTracker.reportError(TAG, "Unable to parse UCI response CP. Value=" + parts[i], ex);
                        }
                    } else if (parts[i].equals("mate")) {
                        try {
                            infoBuilder.setScore(Integer.parseInt(parts[++i]));
                        } catch (NumberFormatException ex) {
                            AnalyticsTracker.reportError(TAG, "Unable to parse UCI response Mate. Value=" + parts[i], ex);
                        }
                        infoBuilder.setMate(true);
                    }
                    infoBuilder.setHasScore(true);
                    i++;
                    continue;
                case "depth":
                    try {
                        infoBuilder.setDepth(Integer.parseInt(parts[++i]));
                    } catch (NumberFormatException ex) {
                        AnalyticsTracker.reportError(TAG, "Unable to parse UCI response Depth. Value=" + parts[i], ex);
                    }
                    break;
                case "hashfull":
                    try {
                        infoBuilder.setHashFull(Integer.parseInt(parts[++i]));
                    } catch (NumberFormatException ex) {
                        AnalyticsTracker.reportError(TAG, "Unable to parse UCI response Hashfull. Value=" + parts[i], ex);
                    }
                    break;
                case "nps":
                    try {
                        // Values beyond int range throw NumberFormatException, which is reported,
                        // and nps is left unset.
                        infoBuilder.setNodesPerSecond(Integer.parseInt(parts[++i]));
                    } catch (NumberFormatException ex) {
                        AnalyticsTracker.reportError(TAG, "Unable to parse UCI response NPS. Value=" + parts[i], ex);
                    }
                    break;
                case "time":
                    try {
                        infoBuilder.setTimeMillis(Integer.parseInt(parts[++i]));
                    } catch (NumberFormatException ex) {
                        AnalyticsTracker.reportError(TAG, "Unable to parse UCI response Time. Value=" + parts[i], ex);
                    }
                    break;
                case "nodes":
                    try {
                        infoBuilder.setNodes(Long.parseLong(parts[++i]));
                    } catch (NumberFormatException ex) {
                        AnalyticsTracker.reportError(TAG, "Unable to parse UCI response Nodes. Value=" + parts[i], ex);
                    }
                    break;
            }
            i++;
        }
        // The builder itself is sent, even when no field was parsed.
        notifyListeners(MessageType.INFO, infoBuilder);
    }

    /**
     * Lines are logged first. Option parsing happens only between startLogging and uciok, while
     * routing by prefix happens at any time.
     */
    protected void onEngineOutput(String message) {
        if (EngineLog.isLogging()) {
            EngineLog.log(this.settings, "> " + message);
        }
        if (started) {
            parseOption(message);
        }
        if (message.startsWith("uciok")) {
            onUciOk();
        } else if (message.startsWith("info")) {
            parseInfo(message);
        } else if (message.startsWith("bestmove")) {
            parseBestMove(message);
        }
    }

    /**
     * Clearing started ends option parsing, and the signal releases awaitTermination. Only options
     * the engine did not report since the last id line are then removed.
     */
    private void onUciOk() {
        this.started = false;
        this.waiter.signal();
        // Clear stale options
        if (this.options != null) {
            for (UciOption option : this.options) {
                this.settings.removeOption(option);
            }
        }
    }

    protected abstract void dispatchCommand(String command);

    protected void applyOption(UciOption option) {
        sendOption(option, option.getValue());
    }

    /**
     * Only takes the option off the stale list so it survives the uciok cleanup; the settings are
     * not touched.
     */
    protected void removeOption(UciOption option) {
        if (this.options != null) {
            this.options.remove(option);
        }
    }

    private void sendCommand(String command) {
        if (EngineLog.isLogging()) {
            EngineLog.log(this.settings, "< " + command);
        }
        dispatchCommand(command);
    }

    private void sendSkillLevel(int skillLevel) {
        // Sent only when the settings contain a skill-level option, as a setoption carrying the
        // requested level.
        if (this.settings.hasSkillLevel()) {
            final UciOption option = this.settings.getSkillLevelOption();
            sendOption(option, Integer.toString(skillLevel));
        }
    }

    private void sendOption(UciOption option, String value) {
        sendCommand(String.format("setoption name %s value %s", option.getName(), value));
    }

    @Override
    public void setState(EngineConfig engineConfig) {
        // Settings are replaced first, so each re-sent option is logged against the new
        // configuration. Only options with a user-set value are sent.
        super.setState(engineConfig);
        // Send options to engine
        for (UciOption option : engineConfig.getOptions()) {
            if (option.isSpecified()) {
                applyOption(option);
            }
        }
    }

    @Override
    protected void initEngine(Context context) {
        // Start the engine and get its options
        sendCommand("uci");
    }

    @Override
    protected boolean ponderHit() {
        sendCommand("ponderhit");
        return true;
    }

    @Override
    protected boolean startThinking(String boardFen,
                                    List<Move> moveList,
                                    SearchLimits limits,
                                    boolean ponder,
                                    boolean isOptimizationEnabled) {
        // The skill level is set before the position, and the position before go, since go starts
        // the search.
        sendSkillLevel(limits.getSkillLevel());
        sendCommand(buildPositionCommand(boardFen, moveList));
        sendCommand(buildGoCommand(limits, ponder, isOptimizationEnabled));
        return true;
    }

    @Override
    protected void stopThinking() {
        sendCommand("stop");
    }

    private String buildPositionCommand(String boardFen, List<Move> moveList) {
        final StringBuilder sb = new StringBuilder();
        sb.append("position");
        // A null FEN or the standard start FEN becomes startpos. Any other FEN, even the start
        // position with other move counters, is sent in full. For example, moves e2e4 and e7e5
        // give "position startpos moves e2e4 e7e5".
        if (boardFen == null || boardFen.equals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1")) {
            sb.append(" startpos");
        } else {
            sb.append(" fen ");
            sb.append(boardFen);
        }
        if (moveList != null && moveList.size() > 0) {
            sb.append(" moves ");
            int count = 0;
            for (Move move : moveList) {
                if (count > 0) {
                    sb.append(" ");
                }
                sb.append(move.toUci());
                count++;
            }
        }
        return sb.toString();
    }

    private String buildGoCommand(SearchLimits limits, boolean ponder, boolean isOptimizationEnabled) {
        // Parameters come out in HashMap iteration order, not insertion order. Flag parameters
        // stored with a null value are written as a bare keyword, so ponder with a movetime of
        // 1000 gives "go ponder movetime 1000" with the two parts in either order.
        final Map<String, String> params = new HashMap<>();
        fillGoParams(params, limits, ponder, isOptimizationEnabled);
        final StringBuilder sb = new StringBuilder();
        sb.append("go ");
        int i = 0;
        for (String name : params.keySet()) {
            if (i > 0) {
                sb.append(" ");
            }
            final String value = params.get(name);
            sb.append(name);
            if (value != null) {
                sb.append(" ");
                sb.append(value);
            }
            i++;
        }
        return sb.toString();
    }

    private void fillGoParams(Map<String, String> params, SearchLimits limits, boolean ponder, boolean isOptimizationEnabled) {
        // Precedence is infinite, then movetime, then clock times, and finally infinite as the
        // fallback, so the map always holds a time control. A clock time on either side sends all
        // four clock values, zeros included. For example, a white time of 60000 with black at 0
        // sends "btime 0".
        if (ponder) {
            params.put("ponder", null);
        }
        if (limits.isInfinite()) {
            params.put("infinite", null);
        } else if (limits.getMoveTime() > 0) {
            params.put("movetime", Long.toString(limits.getMoveTime()));
        } else if (limits.getWhiteTime() > 0 || limits.getBlackTime() > 0) {
            params.put("wtime", Long.toString(limits.getWhiteTime()));
            params.put("btime", Long.toString(limits.getBlackTime()));
            params.put("winc", Long.toString(limits.getWhiteIncrement()));
            params.put("binc", Long.toString(limits.getBlackIncrement()));
        } else {
            // Default to use infinite
            params.put("infinite", null);
        }
        // Depth and node limits are added on top of whichever time control was chosen.
        if (limits.getDepth() > 0) {
            params.put("depth", Long.toString(limits.getDepth()));
        }
        if (limits.getNodes() > 0) {
            params.put("nodes", Long.toString(limits.getNodes()));
        }
        // -1 means no skill limit. Otherwise EngineConfigurator.apply receives the map together
        // with the settings and limits.
        if (limits.getSkillLevel() != -1) {
            addSkillLevelParams(params, limits);
        }
    }

    private void addSkillLevelParams(Map<String, String> params, SearchLimits limits) {
        EngineConfigurator.apply(this.settings, params, limits);
    }

    private void parseButtonOption(String line) {
        final Matcher matcher = this.buttonPattern.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 1) {
            return;
        }
        // A new button is added; a known one is only taken off the stale list and is not re-sent.
        ButtonOption option = this.settings.getButtonOption(matcher.group(1));
        if (option == null) {
            ButtonOption buttonOption = new ButtonOption(matcher.group(1));
            this.settings.addOption(buttonOption);
        } else {
            removeOption(option);
        }
    }

    private void parseCheckOption(String line) {
        final Matcher matcher = this.checkPattern.matcher(line);
        if (!matcher.find() || matcher.groupCount() != 2) {
            return;
        }
        UciOption option = this.settings.getCheckOption(matcher.group(1));
        if (option != null) {
            removeOption(option);
            if (option.isSpecified()) {
                applyOption(option);
            }
        } else {
            // The pattern only admits true or false, so the comparison gives the declared default.
            this.settings.addOption(new CheckOption(matcher.group(1), matcher.group(2).equals("true")));
        }
    }

    @Override
    public void setOptions(ButtonOption buttonOption) {
        // Sends setoption without a value, the UCI form for pressing a button.
        sendCommand(String.format("setoption name %s", buttonOption.getName()));
    }
}
