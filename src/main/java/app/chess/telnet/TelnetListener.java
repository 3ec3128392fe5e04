/*
 * Receives TelnetConnection callbacks: each text line, an I/O error, and connection close.
 */
package app.chess.telnet;

public interface TelnetListener
{
  void onLine(String line);
  void onError(Exception ex);
  void onClosed();
}
