/*
 * A Binder whose getServer hands a bound client the ChessServer that the service provides.
 */
package app.chess.server;

import android.os.Binder;

public abstract class ServerBinder extends Binder {
    public abstract ChessServer getServer();
}
