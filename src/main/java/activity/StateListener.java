/*
 * Callback for named state events that carry up to two values, either of which may be null,
 * delivered on ActivityBase's Handler thread.
 */
package activity;

public interface StateListener
{
    void onStateEvent(String name, Object value0, Object value1);
}
