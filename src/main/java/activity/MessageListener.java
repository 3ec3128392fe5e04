/*
 * Callback for text messages that ActivityBase posts to its Handler thread.
 */
package activity;

public interface MessageListener
{
    void onMessage(String message);
}
