/*
 * Checks the latch's timed await: false while closed, true once another thread signals, still true
 * on later awaits, and false again after reset closes it.
 */
package app.chess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BooleanLatchTest {
	@Test
	public void opensWhenSignalledAndClosesOnReset() throws Exception {
		final BooleanLatch latch = new BooleanLatch(false);
		assertFalse(latch.await(20));

		Thread signaller = new Thread(new Runnable() {
			@Override
			public void run() {
				latch.signal();
			}
		});
		signaller.start();
		assertTrue(latch.await(5000));
		signaller.join();
		assertTrue(latch.await(1));

		latch.reset();
		assertFalse(latch.await(20));
	}
}
