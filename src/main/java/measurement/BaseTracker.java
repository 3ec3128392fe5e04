/*
 * Base class for trackers. The constructor requires a non-null Dispatcher, starts an empty
 * listener list, then builds a Measurement bound to this tracker and config. notifyListeners calls
 * onMeasurement on each registered listener. DeliverJob calls onReady on a measurement's tracker
 * before delivery.
 */
package measurement;

import config.TrackerConfig;

import telemetry.Checks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The base tracker implementation.
 */
public class BaseTracker<T extends BaseTracker> {
    protected BaseTracker(Dispatcher dispatcher, TrackerConfig config) {
        Checks.checkNotNull(dispatcher);
        this.dispatcher = dispatcher;
        listeners = new ArrayList<MeasurementListener>();
        // The Measurement is initialized before being assigned, so the field never holds one that
        // has not been initialized.
        Measurement measurement = new Measurement(this, config);
        measurement.initialize();
        this.measurement = measurement;
    }

    /**
     * Notifies all listeners.
     */
    protected final void notifyListeners(Measurement measurement) {
        Iterator<MeasurementListener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onMeasurement();
        }
    }

    /**
     * Not implemented in this class.
     */
    protected void onReady(Measurement measurement) {
        throw null;
    }

    protected final Dispatcher getDispatcher() {
        return dispatcher;
    }

    // The dispatcher.
    private final Dispatcher dispatcher;
    // The measurement this tracker creates.
    protected final Measurement measurement;
    private final List<MeasurementListener> listeners;
}
