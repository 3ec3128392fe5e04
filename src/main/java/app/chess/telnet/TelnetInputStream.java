/*
 * Strips telnet commands from a socket stream. A doubled 0xff becomes one data byte, and any other
 * byte after 0xff goes to the owning TelnetConnection for option negotiation.
 */
package app.chess.telnet;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TelnetInputStream extends FilterInputStream
{
  private TelnetConnection connection;

  public TelnetInputStream(InputStream in, TelnetConnection connection)
  {
    super(in);
    this.connection = connection;
  }

  public int read() throws IOException
  {
    int ch = in.read();
    switch(ch)
    {
      case -1:
        return -1;
      case 0xff: //255
        // 0xff starts a telnet command, a doubled 0xff is a literal byte
        int nextOption = in.read();
        if(nextOption == -1)
          return -1;
        if(nextOption == 0xff)
          return 0xff;
        connection.negotiateOption(nextOption);
        return -1;
      default:
        return ch;
    }
  }

  public int read(byte[] buf, int off, int len) throws IOException
  {
    int i = 0;
    int ch = read();
    if(ch == -1)
      return -1;
    do
    {
      buf[off + i++] = (byte)ch;
      // Stops at len bytes, at the buffer end, or as soon as the wrapped stream has nothing
      // buffered, so only the first read can block; a later -1 ends the copy without being stored.
      if(i + off >= buf.length || i + off >= off + len || in.available() <= 0)
        break;
      ch = read();
    } while(ch != -1);
    return i;
  }
}
