/*
 * A Future that also lets callers register a Runnable to be run on a given Executor.
 */
package futures;

import com.google.errorprone.annotations.DoNotMock;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

@DoNotMock(value="Use the methods in Futures (like immediateFuture) or SettableFuture")
public interface ListenableFuture<V>
extends Future<V> {
    public void addListener(Runnable listener, Executor executor);
}
