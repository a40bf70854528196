// Stand-in for the host platform: background tasks on a thread pool.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Tasks run on daemon pool threads; the request context is one shared field, so they see the
 * caller's. {@link #awaitIdle()} lets the host's part wait for them.
 */
public class ThreadPools {
	private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "kd-pool");
		t.setDaemon(true);
		return t;
	});
	private static final Object LOCK = new Object();
	private static int pending;
	private static Throwable failure;

	private ThreadPools() {
	}

	public static void executeOnceIncludeRequestContext(String name, Runnable task) {
		synchronized (LOCK) {
			pending++;
		}
		POOL.execute(() -> {
			try {
				task.run();
			} catch (Throwable e) {
				System.err.println("[task " + name + "] " + e);
				synchronized (LOCK) {
					if (failure == null) {
						failure = e;
					}
				}
			} finally {
				synchronized (LOCK) {
					pending--;
					LOCK.notifyAll();
				}
			}
		});
	}

	/**
	 * Waits (at most a minute) until every submitted task has finished. Throws if one failed
	 * since the last call, or on time-out.
	 */
	public static void awaitIdle() {
		long end = System.nanoTime() + TimeUnit.MINUTES.toNanos(1);
		synchronized (LOCK) {
			try {
				while (pending > 0) {
					long left = end - System.nanoTime();
					if (left <= 0) {
						throw new IllegalStateException(pending + " task(s) still running");
					}
					TimeUnit.NANOSECONDS.timedWait(LOCK, left);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted", e);
			}
			Throwable f = failure;
			failure = null;
			if (f != null) {
				throw new IllegalStateException("background task failed: " + f, f);
			}
		}
	}
}
