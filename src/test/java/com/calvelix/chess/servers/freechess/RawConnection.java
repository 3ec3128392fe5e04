/*
 * Opens a second client socket to a local port and reads it through TimesealConnection on a daemon
 * thread, which hands each line to onLine and so to a queue. A test calls send to issue commands
 * and expect to block until a queued line matches a regex. guest runs the guest login exchange and
 * records the assigned name. Every socket goes into one static list, so closeAll in a teardown
 * ends all readers of all instances at once.
 */
package com.calvelix.chess.servers.freechess;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.chess.telnet.TelnetListener;
import app.game.TimesealConnection;

/**
 * A second client of the stand-in server, through the app's own timeseal connection: sends
 * commands and waits for the lines it expects.
 */
class RawConnection implements TelnetListener {
    /**
     * Filled by the reader thread through onLine and drained only by expect; being unbounded, the
     * reader never blocks on add.
     */
    private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Static, so it spans every instance and every test until closeAll clears it.
     */
    private static final List<Socket> open = new ArrayList<>();
    private final TimesealConnection connection;
    /**
     * Set only by guest; it stays null for a connection built with the constructor alone.
     */
    String name;

    RawConnection(int port) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        open.add(socket);
        connection = new TimesealConnection(socket, false, this);
        Thread reader = new Thread(connection);
        // Daemon, so a reader still blocked on the socket cannot keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Closes every connection opened so far, so that no reader waits out the server's close.
     */
    static void closeAll() throws IOException {
        for (Socket socket : open) {
            socket.close();
        }
        open.clear();
    }

    static RawConnection guest(int port) throws IOException {
        RawConnection client = new RawConnection(port);
        client.expect("login: ");
        client.send("guest");
        // Group 1 takes the word characters between the quotes, and the login continues under that
        // name.
        client.name = client.expect("Press return to enter the server as \"(\\w+)\"").group(1);
        // The empty line answers the prompt to press return.
        client.send("");
        client.expect("Starting FICS session as " + client.name);
        return client;
    }

    void send(String command) throws IOException {
        connection.send(command);
    }

    /**
     * Skips lines until one matches, failing after ten seconds.
     */
    Matcher expect(String regex) {
        Pattern pattern = Pattern.compile(regex);
        // Ten-second deadline; polling in 100 ms steps rechecks it at least that often.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                String line = lines.poll(100, TimeUnit.MILLISECONDS);
                // Lines that fail to match are consumed and lost, so a later expect can never see
                // a line an earlier one skipped.
                if (line != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        return m;
                    }
                }
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag, then falls through to fail.
            Thread.currentThread().interrupt();
        }
        fail("No line matching " + regex);
        // Never reached because fail throws, but the method must still return a value.
        return null;
    }

    @Override
    public void onLine(String line) {
        lines.add(line);
    }

    @Override
    public void onError(Exception ex) {
    }

    @Override
    public void onClosed() {
    }
}
