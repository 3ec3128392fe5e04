package measurement;

import android.util.Log;

import java.util.concurrent.FutureTask;

/**
 * A future task that reports failed measurement jobs.
 */
final class LoggingFutureTask extends FutureTask {
    /**
     * FutureTask runs the runnable and, on success, yields defaultResult.
     */
    LoggingFutureTask(MeasurementExecutor executor, Runnable runnable, Object defaultResult) {
        super(runnable, defaultResult);
        this.executor = executor;
    }

    // Passes the failure to the dispatcher's uncaught exception handler, if there is one.
    @Override
    protected final void setException(Throwable throwable) {
        // If the dispatcher has a handler, it gets the failure on the thread that ran the job.
        Thread.UncaughtExceptionHandler handler = Dispatcher.getUncaughtExceptionHandler(executor.dispatcher);
        if (null != handler) {
            handler.uncaughtException(Thread.currentThread(), throwable);
        } else if (Log.isLoggable("GAv4", 6)) {
            String prefix = "MeasurementExecutor: job failed with ";
            String text = String.valueOf(throwable);
            StringBuilder sb = new StringBuilder(text.length() + 37);
            sb.append(prefix);
            sb.append(text);
        }
        // This runs whether or not there is a handler, so get() on the future still reports the
        // failure.
        super.setException(throwable);
    }

    // The executor.
    final MeasurementExecutor executor;
}
