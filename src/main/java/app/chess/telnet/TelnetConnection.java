package app.chess.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * Reads telnet data from the socket on the thread that calls run and passes the text to the
 * listener, split at carriage returns. Negotiation replies go straight to the socket output, not
 * through writer.
 */
public class TelnetConnection implements Runnable
{
  private static final String TAG = TelnetConnection.class.getSimpleName();
  private final byte optionCode = 3;
  private TelnetListener listener;
  final byte[] buffer = new byte[256];
  private Socket socket;
  private InputStream input;
  private OutputStream output;
  private boolean verbose;
  private TelnetOutputStream writer;
  private TelnetInputStream reader;


  public TelnetConnection(Socket socket, boolean verbose, TelnetListener listener) throws IOException
  {
    this.listener = listener;
    this.socket = socket;
    this.input = socket.getInputStream();
    this.output = socket.getOutputStream();
    this.writer = new TelnetOutputStream(output);
    this.reader = new TelnetInputStream(input, this);
    this.verbose = verbose;
  }

  /**
   * Called by the input stream after an 0xff byte. It reads the option byte from the raw stream,
   * so that byte is never returned as data, and it answers any WILL, WONT, DO or DONT with 0xff, a
   * reply command and the same option.
   */
  public void negotiateOption(int option) throws IOException
  {
    // Option 3 is accepted, every other option is refused
    switch(option)
    {
      case 0xfb: //251
      case 0xfc: //252
      case 0xfd: //253
      case 0xfe: //254
        int nextOption = input.read();
        // If the stream ends after the command byte, the command gets no answer.
        if(nextOption == -1)
          break;
        output.write(0xff);
        if(nextOption == 0x03)
        {
          // For option 3, DO is answered WILL, WILL is answered DO, WONT is answered DONT and
          // DONT is answered WONT.
          output.write(option == 0xfd ? 0xfb : option == 0xfb ? 0xfd : option == 0xfc ? 0xfe : 0xfc);
        }
        else
        {
          // In a refusal, DO and DONT get WONT, WILL and WONT get DONT.
          output.write((option == 0xfd || option == 0xfe) ? 0xfc : 0xfe);
        }
        output.write((byte)nextOption);
        break;
      default:
        break;
    }
  }

  protected void notifyLine(String data)
  {
    if(listener != null)
      listener.onLine(data);
  }

  protected void processLines(String buf)
  {
    // Only "\r" splits lines, so a following "\n" stays in the text. For example, "a\r\nb" gives
    // "a" and "\nb". Trailing empty strings are dropped by split.
    String[] lines = buf.split("\r");
    for(String s : lines)
      notifyLine(s);
  }

  public void send(String message) throws IOException
  {
    byte[] bytes = message.getBytes();
    writer.write(bytes, 0, bytes.length);
  }

  public void sendBytes(byte[] data) throws IOException
  {
    writer.write(data, 0, data.length);
  }

  @Override
  public void run()
  {
    try
    {
      int len = 0;
      byte[] data = new byte[1053];
      StringBuilder builder = new StringBuilder();
      long lastChange = System.currentTimeMillis();
      do
      {
        // Whole lines are flushed before the read can block. The text after the last "\r" may be
        // a line that is still arriving, so the read waits at most 200 ms for the rest of it, and
        // the text is flushed as it is once the peer stays quiet (a prompt has no terminator).
        if(reader.available() == 0)
        {
          int end = builder.lastIndexOf("\r") + 1;
          if(end > 0)
          {
            processLines(builder.substring(0, end));
            builder.delete(0, end);
          }
        }
        socket.setSoTimeout(builder.length() > 0 ? 200 : 0);
        // The reader returns -1 both at end of stream and after a telnet command, so -1 alone does
        // not mean the peer closed.
        try
        {
          len = reader.read(data, 0, data.length);
        }
        catch(SocketTimeoutException ex)
        {
          len = 0;
        }
        if(len > 0)
        {
          builder.append(new String(data, 0, len));
        }
        else if(builder.length() > 0)
        {
          processLines(builder.toString());
          builder = new StringBuilder();
        }
        long now = System.currentTimeMillis();
        // Give up after 30 seconds without any data
        if(len == -1)
        {
          // lastChange moves on every read that does not return -1, so the loop ends only after
          // reads keep returning -1 for more than 30000 ms.
          if(now - lastChange > 30000)
            break;
        }
        else
        {
          lastChange = now;
        }

      } while(!socket.isClosed());
      if(!socket.isClosed())
        socket.close();
      if(listener != null)
        listener.onClosed();
    }
    catch (IOException ex)
    {
      // An IOException from reading or closing reports onError, and onClosed is then not called.
      if(listener != null)
        listener.onError(ex);
    }
  }
}
