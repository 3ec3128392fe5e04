/*
 * Wraps a telnet connection so that each outgoing line is encoded by encodeTimeseal before it is
 * written. The constructor sends an encoded greeting as soon as the connection is set up. send
 * strips line breaks and encodes the rest. notifyLine answers lines containing "[G]" with a fixed
 * encoded reply instead of passing them to the listener.
 */
package app.game;

import app.chess.AnalyticsTracker;
import app.chess.telnet.TelnetConnection;
import app.chess.telnet.TelnetListener;

import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Random;

public class TimesealConnection extends TelnetConnection {
    private static final String tag = TimesealConnection.class.getSimpleName();
    private static final byte[] TIMESTAMP_BANNER = "Timestamp (FICS) v1.0 - programmed by Sam Sample.".getBytes();
    private final Random random = new Random();

    public TimesealConnection(Socket socket, boolean keepAlive, TelnetListener callback) throws IOException {
        super(socket, keepAlive, callback);
        super.sendBytes(encodeTimeseal("TIMESTAMP|openseal|Running on an operating system|"));
    }

    // Appends the time since midnight, pads to 12-byte blocks, scrambles each block and XORs it with the banner
    private byte[] encodeTimeseal(String timeseal) {
        byte[] insertData = new byte[2];
        Calendar cal = Calendar.getInstance();
        long time = cal.getTimeInMillis();
        // Calendar fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND, so the
        // difference below is milliseconds since local midnight, cut to at most seven digits by
        // the modulo.
        cal.set(11, 0);
        cal.set(12, 0);
        cal.set(13, 0);
        cal.set(14, 0);
        long seconds = (time - cal.getTimeInMillis()) % 10000000;
        StringBuilder sb = new StringBuilder();
        sb.append(timeseal);
        sb.append((char) 24);
        sb.append(seconds);
        sb.append((char) 25);
        // Pads to whole 12-byte blocks: 30 characters become 36.
        while (sb.length() % 12 != 0) {
            sb.append('1');
        }
        byte[] bs = sb.toString().getBytes();
        byte[] data = new byte[bs.length + insertData.length];
        System.arraycopy(bs, 0, data, 0, bs.length);
        // Inside each block, bytes 0 and 11, 2 and 9, and 4 and 7 swap places.
        for (int i = 0; i < bs.length; i += 12) {
            swapBytes(data, i, i + 11);
            swapBytes(data, i + 2, i + 9);
            swapBytes(data, i + 4, i + 7);
        }
        for (int j = 0; j < bs.length; j++) {
            byte[] bArr = TIMESTAMP_BANNER;
            // The +0 and +length leave j % length unchanged, so the banner index wraps over its
            // length.
            data[j] = (byte) (((data[j] | 128) ^ bArr[((j + 0) + bArr.length) % bArr.length]) - 32);
        }
        data[bs.length] = Byte.MIN_VALUE;
        data[bs.length + 1] = 10;
        return data;
    }

    /**
     * XOR swap: p and q must differ, since equal indices would zero the byte; each call above
     * passes distinct ones.
     */
    private void swapBytes(byte[] data, int p, int q) {
        data[q] = (byte) (data[q] ^ data[p]);
        data[p] = (byte) (data[p] ^ data[q]);
        data[q] = (byte) (data[q] ^ data[p]);
    }

    @Override
    protected void notifyLine(String line) {
        if (line.contains("[G]")) {
            try {
                send(new String(new byte[]{2, 57}));
            } catch (IOException ex) {
                AnalyticsTracker.reportError(tag, "Unexpected exception whilst sending timeseal ping response", ex);
            }
        } else {
            super.notifyLine(line);
        }
    }

    @Override
    public void send(String data) throws IOException {
        // Line breaks are removed because the encoder appends its own terminating byte 10 after
        // the encoded blocks.
        super.sendBytes(encodeTimeseal(data.replace("\r", "").replace("\n", "")));
    }
}
