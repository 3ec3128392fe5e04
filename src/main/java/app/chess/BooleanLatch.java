/*
 * Reusable signal flag: signal sets it and wakes every waiter; await returns at once if set, else
 * waits once up to the timeout; reset clears it.
 */
package app.chess;

/**
 * Reusable latch.
 */
public class BooleanLatch {
	private volatile boolean signaled = false;
	private final Object lock = new Object();

	public BooleanLatch(boolean signaled) {
		this.signaled = signaled;
	}
	
	public void reset() {
		this.signaled = false;
	}
	
	public void signal() {
		synchronized (lock) {
			signaled = true;
			lock.notifyAll();
		}
	}
	
	public boolean await(long timeout) throws InterruptedException {
		synchronized (lock) {
			if (signaled) {
				return true;
			}
			lock.wait(timeout);
			return signaled;
		}
	}
}
