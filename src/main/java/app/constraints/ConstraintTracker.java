/*
 * Holds one shared value of type T and notifies a set of listeners about it, starting and stopping
 * the subclass's tracking as the listener count moves between zero and one. The first addListener
 * builds the state with createInitialState and then calls onFirstListenerAdded. The last
 * removeListener calls onLastListenerRemoved. setState skips values equal to the current one, and
 * otherwise posts a notification to the listeners present at that moment on the TaskRunner's
 * executor. All changes to the listener set and the state happen under one lock.
 */
package app.constraints;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import listeners.ConstraintListener;
import executors.TaskRunner;
import logging.Logger;

public abstract class ConstraintTracker<T> {
    private static final String TAG = Logger.tagWithPrefix("ConstraintTracker");

    T state;
    protected final Context appContext;
    protected final TaskRunner taskExecutor;
    private final Object lock = new Object();
    /**
     * LinkedHashSet ignores duplicate listeners and keeps the order they were added in, which is
     * the order notifications are sent.
     */
    private final Set<ConstraintListener<T>> listeners = new LinkedHashSet<>();

    ConstraintTracker(Context context, TaskRunner taskExecutor) {
        this.appContext = context.getApplicationContext();
        this.taskExecutor = taskExecutor;
    }

    public void addListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            if (listeners.add(listener)) {
                if (listeners.size() == 1) {
                    state = createInitialState();
                    Logger.get().debug(TAG, String.format("%s: initial state = %s",
                            getClass().getSimpleName(), state));
                    onFirstListenerAdded();
                }
                // A newly added listener gets the current state at once, on the caller's thread
                // and still under the lock. A duplicate add gets nothing.
                listener.onConstraintChanged(state);
            }
        }
    }

    public void removeListener(ConstraintListener<T> listener) {
        synchronized (lock) {
            if (listeners.remove(listener)) {
                if (listeners.isEmpty()) {
                    onLastListenerRemoved();
                }
            }
        }
    }

    public void setState(T newState) {
        synchronized (lock) {
            if (state == newState || state != null && state.equals(newState)) {
                return;
            }
            state = newState;
            // Copying the set lets listeners be added or removed while the posted task iterates.
            final List<ConstraintListener<T>> snapshot = new ArrayList<>(listeners);
            taskExecutor.getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    for (ConstraintListener<T> listener : snapshot) {
                        listener.onConstraintChanged(state);
                    }
                }
            });
        }
    }

    public abstract T createInitialState();

    public abstract void onFirstListenerAdded();

    public abstract void onLastListenerRemoved();
}
