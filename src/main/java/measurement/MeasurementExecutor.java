/*
 * Runs measurement jobs one at a time on a single thread, queued in an unbounded
 * LinkedBlockingQueue. Because the core thread may time out, the worker stops after a minute
 * without work and is created again for the next job. Runnables given to submit are wrapped in
 * LoggingFutureTask, so failed jobs reach the dispatcher's handler.
 */
package measurement;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RunnableFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/*
A specific ThreadPoolExecutor for the dispatcher.
 */
final class MeasurementExecutor extends ThreadPoolExecutor {
    public MeasurementExecutor(Dispatcher dispatcher) {
        super(1, 1, 1L, TimeUnit.MINUTES, new LinkedBlockingQueue());
        this.dispatcher = dispatcher;
        setThreadFactory(new MeasurementThreadFactory(null));
        allowCoreThreadTimeOut(true);
    }

    @Override
    protected final <T> RunnableFuture<T> newTaskFor(Runnable runnable, T defaultValue) {
        return new LoggingFutureTask(this, runnable, defaultValue);
    }

    // The dispatcher.
    final Dispatcher dispatcher;
}
