/*
 * UCI engine that runs inside the native library instead of talking over text streams. Each
 * instance takes a random id, registers a listener on a shared NativeChessEngine, keeps only
 * responses carrying that id, and posts them to a Handler so UciEngine's line parsing runs on that
 * handler's thread. Options arrive from getOptions as comma-separated records and are merged into
 * the settings, and a user-set value is written back through setOption. Native calls run under a
 * lock supplied by the caller. After destroy clears the native reference, they return without
 * doing anything.
 */
package com.calvelix.chess.engine;

import android.content.Context;
import android.os.Handler;

import app.engine.EngineLog;
import app.engine.SearchLimits;

import app.engine.options.ButtonOption;
import app.engine.options.CheckOption;
import app.engine.options.ComboOption;
import app.engine.options.EngineConfig;
import app.engine.options.SpinOption;
import app.engine.options.StringOption;
import app.engine.options.UciOption;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import chess.ChessNotation;
import chess.Move;

public class NativeUciEngine extends UciEngine {

    /**
     * A random UUID keeps instances that share one NativeChessEngine apart, both for native calls
     * and for routing responses.
     */
    private final String engineId = UUID.randomUUID().toString();
    private final Handler handler;
    /**
     * Supplied by the caller, so several engines on the same native object can share it and their
     * native calls do not interleave.
     */
    private final Object lock;
    private NativeChessEngine nativeEngine;

    private final NativeChessEngine.ResponseListener responseListener = new NativeChessEngine.ResponseListener() {
        @Override
        public void onReceiveResponse(String engineId, String message) {
            // Responses for other ids are dropped. Matching ones are posted to the handler, so
            // onEngineOutput runs on the handler's thread in the order the lines arrived, not on
            // the native callback thread.
            if (engineId.equals(NativeUciEngine.this.engineId)) {
                NativeUciEngine.this.handler.post(() -> dispatchOutput(message));
            }
        };

        private void dispatchOutput(String message) {
            NativeUciEngine.this.onEngineOutput(message);
        }
    };

    public NativeUciEngine(EngineConfig engineSettings, NativeChessEngine nativeChessEngine, Object lock, Handler handler) {
        super(engineSettings);
        this.nativeEngine = nativeChessEngine;
        this.lock = lock;
        this.handler = handler;
    }

    private void handleButton(String[] parameters) {
        // Expects exactly two tokens, type and name. An unknown button is added to the settings; a
        // known one is taken off the stale list and never re-sent.
        if (parameters.length == 2) {
            final String name = parameters[1];
            ButtonOption buttonOption = this.settings.getButtonOption(name);
            if (buttonOption == null) {
                buttonOption = new ButtonOption(name);
                this.settings.addOption(buttonOption);
            } else {
                removeOption(buttonOption);
            }
        }
    }

    private void handleCheck(String[] parameters) {
        // Expects type, name and default. Only the exact text "true" gives a true default. A known
        // option is taken off the stale list and re-sent if the user set a value.
        if (parameters.length == 3) {
            final String name = parameters[1];
            UciOption checkOption = this.settings.getCheckOption(name);
            if (checkOption != null) {
                removeOption(checkOption);
                if (checkOption.isSpecified()) {
                    applyOption(checkOption);
                }
            } else {
                this.settings.addOption(new CheckOption(name, parameters[2].equals("true")));
            }
        }
    }

    private void handleCombo(String[] parameters) {
        // The record is type, name, default, then the choices, so more than four tokens means at
        // least two choices. For example, "combo,Style,Normal,Solid,Normal,Risky" gives name
        // Style, default Normal and choices Solid, Normal and Risky.
        if (parameters.length > 4) {
            final String name = parameters[1];
            UciOption comboOption = this.settings.getComboOption(name);
            if (comboOption != null) {
                removeOption(comboOption);
                if (comboOption.isSpecified()) {
                    applyOption(comboOption);
                }
            } else{
                List<String> list = new ArrayList<>(Arrays.asList(parameters).subList(3, parameters.length));
                this.settings.addOption(new ComboOption(name, parameters[2], list.toArray(new String[0])));
            }
        }
    }

    /**
     * Sends the value through the native setOption call instead of a text command, logging it in
     * UCI form. Once destroy has cleared the native reference, it does nothing.
     */
    @Override
    protected void applyOption(UciOption option) {
        synchronized (lock) {
            if (this.nativeEngine == null) {
                return;
            }
            if (EngineLog.isLogging()) {
                EngineLog.log(this.settings, String.format("< setoption name %s value %s", option.getName(), option.getValue()));
            }
            this.nativeEngine.setOption(this.engineId, option.getName(), option.getValue());
        }
    }

    @Override
    protected boolean loadEngine(Context context) {
        // Start the engine and read options from the engine command
        synchronized (lock) {
            if (nativeEngine == null) {
                return false;
            }
            // The listener is registered before acquireEngine, so responses the native side sends
            // for this id from then on are delivered.
            nativeEngine.addListener(responseListener);
            nativeEngine.acquireEngine(this.engineId);

            this.settings.setName(nativeEngine.getName());
            this.settings.setAuthor(nativeEngine.getAuthor());

            // parseOptions may call applyOption, which locks the same monitor again. Java monitors
            // are reentrant, so this does not deadlock.
            parseOptions(nativeEngine.getOptions(engineId));
        }
        return true;
    }

    private void parseOptions(String[] options) {
        // Every current option starts out as stale. Each handler removes the options the native
        // side reports, and whatever is still in the list after the loop is removed from the
        // settings.
        this.options = this.settings.getOptions();

        for (String option : options) {
            // The type is the first comma-separated token. The five checks are independent, and
            // records of any other type are ignored.
            final String[] tokens = option.split(",");
            if (tokens.length != 0) {
                String type = tokens[0];
                if (type.equals("spin")) {
                    handleSpin(tokens);
                }
                if (type.equals("check")) {
                    handleCheck(tokens);
                }
                if (type.equals("string")) {
                    handleString(tokens);
                }
                if (type.equals("action")) {
                    handleButton(tokens);
                }
                if (type.equals("combo")) {
                    handleCombo(tokens);
                }
            }
        }

        // Remove options we haven't seen, they are stale
        if (this.options != null) {
            for (UciOption option : this.options) {
                this.settings.removeOption(option);
            }
        }
    }

    private void handleSpin(String[] parameters) {
        // Expects five tokens. Tokens 2 to 4 go straight into the SpinOption positions that
        // UciEngine fills with min, max and default, so the native record must use that order. A
        // non-numeric token throws NumberFormatException out of parseOptions.
        if (parameters.length == 5) {
            final String name = parameters[1];
            UciOption spinOption = this.settings.getSpinOption(name);
            if (spinOption != null) {
                removeOption(spinOption);
                if (spinOption.isSpecified()) {
                    applyOption(spinOption);
                }
            } else {
                this.settings.addOption(new SpinOption(name, Integer.parseInt(parameters[2]), Integer.parseInt(parameters[3]), Integer.parseInt(parameters[4])));
            }
        }
    }

    private void handleString(String[] parameters) {
        // Expects type, name and default. Known options are taken off the stale list and re-sent
        // if the user set a value.
        if (parameters.length == 3) {
            final String name = parameters[1];
            UciOption stringOption = this.settings.getStringOption(name);
            if (stringOption != null) {
                removeOption(stringOption);
                if (stringOption.isSpecified()) {
                    applyOption(stringOption);
                }
            } else {
                this.settings.addOption(new StringOption(name, parameters[2]));
            }
        }
    }

    @Override
    public void destroy() {
        // Unregisters the listener and releases the native engine for this id. Clearing the
        // reference makes every later native call return without doing anything. The inherited
        // release hook is not called.
        synchronized (lock) {
            nativeEngine.removeListener(responseListener);
            nativeEngine.releaseEngine(this.engineId);
            nativeEngine = null;
        }
    }

    /**
     * Returns true at once without waiting on the latch. Clearing started stops onEngineOutput
     * from treating later lines as option declarations.
     */
    @Override
    public boolean awaitTermination(long time) {
        this.started = false;
        return true;
    }

    @Override
    protected boolean ponderHit() {
        synchronized (lock) {
            if (nativeEngine == null) {
                return false;
            }
            return nativeEngine.ponderHit(this.engineId);
        }
    }

    @Override
    protected boolean startThinking(String boardFen, List<Move> moveList, SearchLimits limits, boolean ponder, boolean isOptimizationEnabled) {
        synchronized (lock) {
            if (nativeEngine == null) {
                return false;
            }

            // The moves are turned into strings by ChessNotation.getSanList, and the limits are
            // unpacked in the order the native signature expects. After destroy this returns
            // false.
            return nativeEngine.startThinkingUsingMoves(
                    this.engineId,
                    boardFen,
                    ChessNotation.getSanList(moveList),
                    ponder,
                    limits.isInfinite(),
                    limits.getDepth(),
                    limits.getNodes(),
                    limits.getMoveTime(),
                    limits.getWhiteTime(),
                    limits.getBlackTime(),
                    limits.getWhiteIncrement(),
                    limits.getBlackIncrement(),
                    limits.getSkillLevel(),
                    isOptimizationEnabled);
        }
    }

    @Override
    protected void stopThinking() {
        synchronized (lock) {
            if (nativeEngine == null) {
                return;
            }
            if (EngineLog.isLogging()) {
                EngineLog.log(this.settings, "< stopthinking");
            }
            nativeEngine.stopThinking(this.engineId);
        }
    }

    /**
     * Button presses are not forwarded to the native library.
     */
    @Override
    public void setOptions(ButtonOption buttonOption) {
        // Not used by the native engine
    }

    /**
     * Text commands that still reach this method, such as the uci command sent by the inherited
     * initEngine, are discarded. Options go through applyOption and searches through the overrides
     * above.
     */
    @Override
    protected void dispatchCommand(String command) {
        // Commands are sent directly to the native library
    }
}
