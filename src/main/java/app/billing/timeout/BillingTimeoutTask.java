/*
 * When run, cancels the Future with interruption if it is still pending, logs a warning, then runs
 * the optional timeout action.
 */
package app.billing.timeout;

import java.util.concurrent.Future;
import android.util.Log;

public final class BillingTimeoutTask implements Runnable {
   public final Future future;
   public final Runnable timeoutAction;
   
   @Override
   public final void run() {
      Future future = this.future;
      Runnable timeoutAction = this.timeoutAction;
      // A future that has already finished or been cancelled is left alone, so the timeout action
      // fires only when this task does the cancelling.
      if (!future.isDone() && !future.isCancelled()) {
         future.cancel(true);
         Log.w("BillingClient", "Async task is taking too long, cancel it!");
         if (timeoutAction != null) {
            timeoutAction.run();
         }
      }
   }
   
   public BillingTimeoutTask(Future future, Runnable runnable) {
      this.future = future;
      this.timeoutAction = runnable;
   }
}
