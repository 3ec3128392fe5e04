/*
 * Wraps a stream so that outgoing data cannot be read as telnet commands.
 */
package app.chess.telnet;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes data to a telnet peer: a 0xff byte, which would start a telnet command, is sent twice.
 * Each write is passed on in one piece and flushed.
 */
public class TelnetOutputStream extends FilterOutputStream
{
  public TelnetOutputStream(OutputStream out)
  {
    super(out);
  }

  @Override
  public void write(int b) throws IOException
  {
    // A single byte goes through the array path, so it is escaped as well.
    write(new byte[] { (byte)b }, 0, 1);
  }

  @Override
  public synchronized void write(byte[] data, int off, int len) throws IOException
  {
    // In the worst case every byte is 0xff, so twice len always fits; for example, {0x41, 0xff}
    // becomes {0x41, 0xff, 0xff} with n = 3.
    byte[] escaped = new byte[len * 2];
    int n = 0;
    for(int i = off; i < off + len; i++)
    {
      escaped[n++] = data[i];
      if(data[i] == (byte)0xff)
        escaped[n++] = data[i];
    }
    out.write(escaped, 0, n);
    out.flush();
  }
}
