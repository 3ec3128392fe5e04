/*
 * Runs a UCI chess engine as a child process started from the configured executable path, passing
 * each line of its standard output to the inherited onEngineOutput handler. loadEngine starts the
 * process along with two threads: one reads stdout line by line, and the other reads and discards
 * stderr. dispatchCommand writes newline-terminated commands to stdin while a process exists. Both
 * release and a best move that arrives after a stop request tear the engine down through
 * stopThreads.
 */
package com.calvelix.chess.engine;

import android.content.Context;

import app.engine.options.EngineConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class UciProcessEngine extends UciEngine
{
    /**
     * Set to null on teardown, and dispatchCommand treats null as the sign that commands must be
     * dropped.
     */
    private Process process;
    private Thread thread;
    private BufferedReader reader;
    private BufferedReader errorReader;
    private BufferedWriter writer;

    public UciProcessEngine(EngineConfig settings)
    {
        super(settings);
    }

    /**
     * Does nothing unless a reader thread was created. Destroying the process ends its output, so
     * the reader thread's readLine returns null or throws and that thread finishes.
     */
    private void stopThreads()
    {
        if (thread != null) {
            thread.interrupt();

            if (process != null) {
                process.destroy();
                process = null;
            }

            try {
                reader.close();
                writer.close();
            }
            catch (IOException ignored) {}
        }
    }

    /**
     * Runs on the reader thread. After stdout ends it waits for stderr to end, then closes all
     * three streams and clears process.
     */
    private void runReader()
    {
        String text;

        try {
            while ((text = reader.readLine()) != null) {
                onEngineOutput(text);
            }
        }
        catch (IOException ignored) {}

        try {
            // drain the error stream until the process exits
            while(errorReader.readLine() != null) {
            }

            reader.close();
            writer.close();
            errorReader.close();
            process = null;
        }
        catch (IOException ignored) {}
    }

    private boolean startProcess()
    {
        try
        {
            // exec(String) splits the path on whitespace, so any spaces in it separate arguments.
            process = Runtime.getRuntime().exec(settings.getExecutablePath());
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));

            final BufferedReader err = errorReader;
            // Stderr is read continuously so the engine cannot stall on a full error pipe.
            new Thread(() -> {
                try {
                    while (err.readLine() != null) {
                    }
                }
                catch (IOException ignored) {}
            }, settings.getName() + "-stderr").start();

            thread = new Thread(this::runReader, settings.getName());
            thread.start();

            return true;
        }
        catch (IOException e) {
            // A launch failure is rethrown unchecked, so this method never returns false.
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void dispatchCommand(String command)
    {
        // Commands are silently dropped while no process is running.
        if ((process != null) && (writer != null)) {
            try {
                writer.write(command + '\n');
                // Flushing sends the command now instead of leaving it in the writer's buffer.
                writer.flush();
            }
            catch (IOException e) {
                throw new RuntimeException(String.format("Unable to send UCI command: " + command), e);
            }
        }
    }

    @Override
    protected void release()
    {
        super.release();
        stopThreads();
    }

    @Override
    protected boolean loadEngine(Context context)
    {
        return startProcess();
    }

    @Override
    protected void onBestMove(String move, String ponder)
    {
        super.onBestMove(move, ponder);

        // The final best move is passed on through super first, and only then does teardown run.
        if (stopRequested)
            stopThreads();
    }


}
