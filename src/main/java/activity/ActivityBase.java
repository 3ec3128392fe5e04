/*
 * Base for activity helpers that hold the host Activity, a Handler and an analytics-tracker
 * instance, and fan out state events and text messages to registered listeners. Listeners sit in
 * two lists without duplicates. Each notify call copies the current list and posts one Runnable
 * per listener to the Handler, so delivery happens later, in posting order, on the Handler's
 * thread rather than inside the caller. Toasts go through the same Handler. saveState and
 * restoreState are hooks that subclasses extend by calling super first.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.google.common.collect.Lists;

import app.chess.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public abstract class ActivityBase
{
    protected final Activity activity;
    protected final AnalyticsTracker preferences;
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object. Every listener callback and every toast runs on that thread.
     */
    protected final Handler handler;
    private final List<MessageListener> messageListeners = new ArrayList<>();
    private final List<StateListener> stateListeners = new ArrayList<>();

    protected ActivityBase(Activity activity)
    {
        this.activity = activity;
        this.handler = new Handler();
        this.preferences = AnalyticsTracker.getInstance(activity);
    }

    public void addStateListener(StateListener listener)
    {
        // A listener that is already registered, judged by equals, is not added again. A listener
        // added twice therefore gets each event once, and one remove call unregisters it.
        if (!stateListeners.contains(listener))
        {
            stateListeners.add(listener);
        }
    }

    public void addMessageListener(MessageListener listener)
    {
        if (!messageListeners.contains(listener))
        {
            messageListeners.add(listener);
        }
    }

    public Bundle saveState()
    {
        // Returns a fresh empty Bundle that subclasses fill after calling super.
        return new Bundle();
    }
    public void restoreState(Bundle state)
    {

    }

    /**
     * Sends the event with both values null. Only the two-value form below actually posts
     * anything.
     */
    protected void notifyState(String name)
    {
        notifyStateValue(name, null);
    }

    protected void notifyStateValue(String name, Object value)
    {
        notifyStateValues(name, value, null);
    }

    protected void notifyStateValues(String name, Object value0, Object value1)
    {
        // Iterates over a copy taken now, so adding or removing listeners does not change who
        // receives this event. A listener removed after this call but before its posted Runnable
        // runs still receives it.
        for (StateListener listener : Lists.newArrayList(stateListeners))
        {
            handler.post(() -> dispatchState(listener, name, value0, value1));
        }
    }

    protected void notifyMessage(String message)
    {
        for (MessageListener listener : Lists.newArrayList(messageListeners))
        {
            handler.post(() -> dispatchMessage(listener, message));
        }
    }

    public void removeStateListener(StateListener listener)
    {
        stateListeners.remove(listener);
    }
    public void removeMessageListener(MessageListener listener)
    {
        messageListeners.remove(listener);
    }

    private static void dispatchState(StateListener listener, String name, Object value0, Object value1)
    {
        listener.onStateEvent(name, value0, value1);
    }

    private static void dispatchMessage(MessageListener listener, String message)
    {
        listener.onMessage(message);
    }

    /**
     * Posting defers creation of the Toast to the Handler's thread, whatever thread calls this.
     */
    protected void showToastDeferred(String message, int duration)
    {
        handler.post(() -> showToast(message, duration));
    }

    private void showToast(String message, int duration)
    {
        // Does nothing when there is no activity or application context. Exceptions thrown while
        // creating or showing the Toast are caught here instead of escaping the posted Runnable.
        if (activity != null && activity.getApplicationContext() != null)
        {
            try
            {
                Toast.makeText(activity.getApplicationContext(), message, duration).show();
            }
            catch (Exception e)
            {
                new StringBuilder().append("Unable to show toast: ").append(e.getMessage());
            }
        }
    }
}
