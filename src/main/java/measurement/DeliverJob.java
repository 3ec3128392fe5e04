/*
 * Delivers one measurement. It first calls the tracker's onReady and then notifies every dispatch
 * listener. Only after that does it check that it runs on a worker thread and that the measurement
 * is submitted. It then sends to each distinct sender URI once, using the first sender that lists
 * it.
 */
package measurement;

import android.net.Uri;

import telemetry.Checks;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The runnable that delivers a measurement to its senders.
 */
final class DeliverJob implements Runnable {
    DeliverJob(Dispatcher dispatcher, Measurement measurement) {
        this.dispatcher = dispatcher;
        this.measurement = measurement;
    }

    @Override
    public final void run() {
        measurement.getTracker().onReady(measurement);
        Iterator iterator = Dispatcher.getDispatchListeners(dispatcher).iterator();
        while (iterator.hasNext()) {
            ((DispatchListener) iterator.next()).onDispatch();
        }
        Measurement measurement = this.measurement;
        // These checks run after onReady and the listeners, so those calls still happen when a
        // check then fails.
        Checks.checkWorkerThread("deliver should be called from worker thread");
        Checks.checkState(measurement.isSubmitted(), "Measurement must be submitted");
        List<HitSender> senders = measurement.getHitSenders();
        if (!senders.isEmpty()) {
            // Each URI is sent to only once.
            Set hashSet = new HashSet();
            for (HitSender HitSender : senders) {
                Uri uri = HitSender.getUri();
                // With senders A, B and C whose URIs are u1, u1 and u2, A and C send while B is
                // skipped.
                if (!hashSet.contains(uri)) {
                    hashSet.add(uri);
                    HitSender.send(measurement);
                }
            }
        }
    }

    // The dispatcher.
    final Dispatcher dispatcher;
    // The measurement to deliver.
    final Measurement measurement;
}
